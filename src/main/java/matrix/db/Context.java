package matrix.db;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.Resources;
import com.calnera.jdl.Kernel;
import com.calnera.jdl.MatrixSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * A session with the kernel: this JVM's kernel stand-in, or a remote application server.
 *
 * A host that is empty or not an http(s) URL means the stand-in: connect logs the session's user
 * in with its password. An http(s) URL is the base URL of an application server reached through
 * its MatrixXMLServlet: connect sends the session's cookies (or, without cookies, its user and
 * password as Basic credentials) and fails unless the server answers that the session is logged
 * in. The cookies the server sets are kept for later calls.
 */
public class Context {
	/**
	 * Handed to programs that run without any connection.
	 */
	public static final Context NULL_CONTEXT = new Context();

	private static final String SERVLET_PATH = "/servlet/MatrixXMLServlet";

	/** null for the kernel stand-in */
	private String _host;
	private final MatrixSession _session = new MatrixSession(this);
	private final Map<String, String> _customData = new HashMap<String, String>();
	private Locale _locale;
	private String _language;
	private boolean _connected;

	private Context() {
	}

	public Context(String host) {
		if (host != null && host.matches("(?i)https?://.*")) {
			_host = host;
		}
	}

	/**
	 * The setting ematrix.kernel.origin_trace: every session traces its origin.
	 */
	public static boolean getOriginTraceAll() {
		return Resources.get("ematrix.kernel.origin_trace", false);
	}

	public boolean getOriginTrace() {
		return _session.getOriginTrace();
	}

	public void setLocale(Locale locale) {
		_locale = locale;
	}

	public Locale getLocale() {
		return _locale;
	}

	public void setLanguage(String language) {
		_language = language;
	}

	public void setCustomData(String key, String value) {
		_customData.put(key, value);
	}

	public String getCustomData(String key) {
		return _customData.get(key);
	}

	public MatrixSession getSession() {
		return _session;
	}

	/**
	 * The stand-in keeps one session per context, so there is nothing to create or check.
	 */
	public MatrixSession getSession(boolean flag1, boolean flag2) {
		return _session;
	}

	public MatrixSession getSessionNoCheck() {
		return _session;
	}

	/**
	 * Has no effect: a stand-in context always runs its calls in this JVM, a remote one always
	 * on its host.
	 */
	public void setLocal(boolean local) {
	}

	/**
	 * Does nothing on a context that is already connected. A connected session has a session id.
	 */
	public void connect() throws MatrixException {
		if (_connected) {
			return;
		}
		if (_host == null) {
			boolean ok;
			try {
				ok = Kernel.login(_session.getUserName(), _session.getPassword());
			} catch (IOException e) {
				throw new MatrixException(e);
			}
			if (!ok) {
				throw new MatrixException("Login failed for user " + _session.getUserName());
			}
		} else if (!send(null).contains("new session ok")) {
			throw new MatrixException("Not logged in at " + _host);
		}
		if (_session.getSessionId() == null) {
			_session.setSessionId(Kernel.newSessionId());
		}
		_connected = true;
	}

	public void disconnect() throws MatrixException {
		_connected = false;
	}

	public void destroy() throws MatrixException {
		disconnect();
	}

	/**
	 * A new, not yet connected context on the same host with this context's identity, cookies,
	 * locale and custom data. The name is only a label; the frame gets its own session id when it
	 * connects.
	 */
	public Context getFrameContext(String name) throws MatrixException {
		Context frame = new Context(_host);
		frame._session.copyIdentity(_session);
		frame._customData.putAll(_customData);
		frame._locale = _locale;
		frame._language = _language;
		return frame;
	}

	public String getUser() {
		return _session.getUserName();
	}

	/**
	 * The raw Cookie header sent to a remote host.
	 */
	public void setCookies(String cookies) {
		_session.setCookieString(cookies);
	}

	/**
	 * Writes to the kernel stand-in's trace.
	 */
	public void printTrace(String category, String message) {
		Kernel.trace(category, message);
	}

	boolean isRemote() {
		return _host != null;
	}

	/**
	 * Sends a GET (body null) or a POST of the XML body to the host's MatrixXMLServlet and
	 * answers the reply text. Any answer but 200 fails.
	 */
	String send(byte[] body) throws MatrixException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(_host + SERVLET_PATH).openConnection();
			String cookies = _session.getCookieString();
			if (cookies != null && !cookies.isEmpty()) {
				conn.setRequestProperty("Cookie", cookies);
			} else if (_session.getUserName() != null) {
				String credentials = _session.getUserName() + ":" + _session.getPassword();
				conn.setRequestProperty("Authorization", "Basic " + Mime64.encode(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body);
				}
			}
			int status = conn.getResponseCode();
			keepCookies(conn);
			if (status != HttpURLConnection.HTTP_OK) {
				throw new MatrixException("HTTP " + status + " from " + _host + SERVLET_PATH);
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new MatrixException(e);
		}
	}

	private void keepCookies(HttpURLConnection conn) {
		Map<String, String> jar = new LinkedHashMap<String, String>();
		String cookies = _session.getCookieString();
		if (cookies != null) {
			for (String pair : cookies.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					jar.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
		boolean changed = false;
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String value : header.getValue()) {
					for (HttpCookie c : HttpCookie.parse(value)) {
						jar.put(c.getName(), c.getValue());
						changed = true;
					}
				}
			}
		}
		if (changed) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> c : jar.entrySet()) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(c.getKey()).append('=').append(c.getValue());
			}
			_session.setCookieString(sb.toString());
		}
	}

	/**
	 * The tenant of the context's session; "" while it carries none.
	 */
	public String getTenant() {
		return _session.getTenant() == null ? "" : _session.getTenant();
	}
}
