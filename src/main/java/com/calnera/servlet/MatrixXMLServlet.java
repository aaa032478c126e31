package com.calnera.servlet;

import com.calnera.jdl.MatrixBufferedInputStream;
import com.calnera.jdl.MatrixSession;
import com.calnera.jdl.MatrixXMLDispatch;
import com.calnera.jdl.MatrixXMLSerializable;
import com.calnera.jdl.bosContext;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Dispatches XML requests posted by clients against a Context kept in the web session. The login
 * context is stored under "mainSession". Each extra client session gets its own holder, keyed by
 * its mx-sessionID, in the CONTEXT_MAP session attribute.
 */
public final class MatrixXMLServlet extends FrameworkServlet {

	private static final long serialVersionUID = 1L;
	private static final String MAIN_SESSION_KEY = "mainSession";

	/**
	 * Pairs a context with the map handed to MatrixXMLDispatch on each call. Both fields are
	 * transient, so a serialized holder comes back with a null context and map.
	 */
	public static final class FrameContextHolder implements Serializable{
		private static final long serialVersionUID = 1L;
		private final transient Context _context;
		private final transient Map<String, Object> _map;

		/**
		 * Starts with an empty map, so dispatch state is private to this holder.
		 */
		public FrameContextHolder(Context context) {
			this(context, new HashMap<String, Object>());
		}

		/**
		 * The map is used as given, so holders built on the same map share dispatch state.
		 */
		public FrameContextHolder(Context context, Map<String, Object> map) {
			_context = context;
			_map = map;
		}

		public Context getContext() {
			return _context;
		}

		public Map<String, Object> getHashtable() {
			return _map;
		}

		public void disconnect() throws MatrixException {
			_context.disconnect();
		}
	}

	/**
	 * Guards only the first creation of CONTEXT_MAP. It is one lock per servlet instance, shared
	 * by all web sessions.
	 */
	private final Object lock = new Object();

	public String getServletInfo() {
		return "Matrix XML dispatcher";
	}

	/**
	 * The whole reply is built in memory first. This lets the content length be set, and lets a
	 * failure anywhere be answered with an XML exception body instead of a partial reply.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// the response output stream is written only after the response writer has been flushed
		ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream();
		BufferedWriter responseWriter = new BufferedWriter(new OutputStreamWriter(outputByteStream, "UTF8"));
		try {
			FrameContextHolder holder;
			Context context;
			bosContext identity;
			// cookieNull stays true until a MatrixOneLoginTime cookie is seen. hasLoginTime turns
			// false only when that cookie holds the literal "null" that logout writes.
			boolean hasLoginTime = true;
			boolean cookieNull = true;
			Cookie[] cookies = request.getCookies();
			// check if the cookie is available , if it is set the flag
			// check if the cookie time value is null, if it is, clear the login time flag
			if (cookies != null && cookies.length > 0) {
				for (int i = 0; i < cookies.length; i++) {
					// Exact, case-sensitive name match. Only the first such cookie is read.
					if (cookies[i].getName().compareTo("MatrixOneLoginTime") == 0) {
						cookieNull = false;
						if (cookies[i].getValue().compareTo("null") == 0)
							hasLoginTime = false;
						break;
					}
				}
			}
			// getSession(false) never creates a session, so webSession may be null here.
			HttpSession webSession = request.getSession(false);
			Context loginContext = getMainContext(webSession);
			if (loginContext == null) {
				// isLoggedIn may establish the session, so the session and the main context are
				// both read again afterwards.
				isLoggedIn(request, true);
				if (getDebug()) {
					debug("Cookie:<<" + request.getHeader("Cookie") + ">>");
				}
				webSession = request.getSession(false);
				loginContext = getMainContext(webSession);
				// Locale and language both come from the mx-SchemaAlias header.
				loginContext.setLocale(Framework.getLocale(request.getHeader("mx-SchemaAlias")));
				loginContext.setLanguage(request.getHeader("mx-SchemaAlias"));
				// mark the loginContext as having been constructed from xml
				loginContext.setCustomData("XML_ADK_CALL", "true");
				/* Check for session consistancy */
				if (!cookieNull) {
					// A fresh login while the cookie still holds a time means the earlier session
					// ended without a logout, which is reported as a timeout. A cookie holding
					// "null" marks a clean logout and lets the new login through.
					if (hasLoginTime)
						throw new ServletException(Framework.format(loginContext, "ServletStringResourceBundle", "SessionTimedOut"));
				}
			} else {
				// only write the custom data field if it isn't already in place
				if (!"true".equals(loginContext.getCustomData("XML_ADK_CALL"))) {
					// access to the custom data is synchronized on the context
					synchronized (loginContext) {
						// mark the loginContext as having been constructed from xml
						loginContext.setCustomData("XML_ADK_CALL", "true");
					}
				}
			}

			// if mx-logout is true, then send a cookie value with null in time field
			// else, if no login time is recorded yet, send it with the current system time.
			// Store this cookie as SECURE if the underlying incoming request is SECURE.
			String mx_logout = request.getHeader("mx-logout");
			// Only the exact header value "true" counts as a logout.
			if (mx_logout != null && mx_logout.equals("true")) {
				Cookie cookie = new Cookie("MatrixOneLoginTime", "null");
				cookie.setSecure(request.isSecure());
				response.addCookie(cookie);
			} else {
				if (cookieNull || !hasLoginTime) {
					// Spaces become '/' and colons become '-' in the time text, so 12:30:05 is
					// sent as 12-30-05. A cookie is only written when none was seen or after a
					// logout, which keeps the first login time.
					Cookie cookie = new Cookie("MatrixOneLoginTime", Calendar.getInstance().getTime().toString().replace(' ', '/').replace(':', '-'));
					cookie.setSecure(request.isSecure());
					response.addCookie(cookie);
				}
			}

			boolean close = false;
			String sessionIdFromHeader = request.getHeader("mx-sessionID");
			String mainSessionID = loginContext.getSessionNoCheck().getSessionId();

			String mx_finalizing = request.getHeader("mx-finalizing");
			// Closing happens only when mx-finalizing is exactly "true".
			if (mx_finalizing != null) {
				if (mx_finalizing.equals("true")) {
					close = true;
				}
			}
			Map<String, FrameContextHolder> contextMap = getContextMap(webSession);

			// A header id that differs from the main session gets its own context. The check and
			// insert run under the map's lock, so concurrent requests with the same id end up
			// sharing one holder.
			if (sessionIdFromHeader != null && !mainSessionID.equals(sessionIdFromHeader)) {
				synchronized (contextMap) {
					if (!contextMap.containsKey(sessionIdFromHeader)) {
						context = Framework.getFrameContext(request, sessionIdFromHeader);
						//first make sure the SessionId of that context is actually the sessionIdFromHeader
						context.getSession().setSessionId(sessionIdFromHeader);
						//next - create the "parent" FrameContextHolder.
						contextMap.put(sessionIdFromHeader, new FrameContextHolder(context));
					}
					holder= contextMap.get(sessionIdFromHeader);
				}
			} else {
				if (sessionIdFromHeader != null) {
					loginContext.getSession(false, true).getSessionId();
				}
				// The main session path builds a new holder on every request. The session-stored
				// "ematrix.hashtable" map is reused, so dispatch state survives between requests,
				// and the holder replaces any earlier MAIN_SESSION_KEY entry.
				Map<String, Object> h = getHashtable(webSession);
				if (h == null) {
					h = new HashMap<String, Object>();
					setHashtable(webSession, h);
				}
				holder = new FrameContextHolder(loginContext, h);
				synchronized (contextMap) {
					contextMap.put(MAIN_SESSION_KEY, holder);
				}
			}
			//We have a context now.
			context = holder.getContext();
			if (context == null)
				throw new Exception("Context is null, can't complete the call");

			// Requests that share a context run their dispatch one at a time. The context is
			// connected before it is used.
			synchronized (context) {
				context.setLocal(false);
				context.connect();
				identity = MatrixXMLDispatch.dispatch(context.getSession(), new MatrixBufferedInputStream(request.getInputStream()), responseWriter, outputByteStream, holder.getHashtable());
			}
			// A non-null result carries the identity the dispatched call established. It is copied
			// onto the session so later requests on this context see the same identity.
			if (identity != null) {
				MatrixSession session = context.getSession();
				session.setTenant(identity.get_tenant());
				session.setTenantUid(identity.get_tenantUid());
				session.setUserName(identity.get_user());
				session.setPassword(identity.get_password());
				session.setVault(identity.get_lattice());
				session.setClientHost(identity.get_clienthost());
				session.setIPAddress(identity.get_ipaddress());
				session.setMACAddress(identity.get_macaddress());
				session.setCustomData(identity.get_customData());
				session.setRole(identity.get_role());
				// global origin trace setting or the context's own:
				session.setOriginTrace(Context.getOriginTraceAll() || context.getOriginTrace());
			}

			// Both headers are Base64 (MIME) encoded. The trace flag is sent as the text "true" or
			// "false".
			response.setHeader("mx-username", MatrixXMLSerializable.encodeMime64String(context.getUser()));
			response.setHeader("mx-origintrace", MatrixXMLSerializable.encodeMime64String(context.getSession().getOriginTrace() ? "true" : "false"));

			// release the holder when the client signals it is finalizing
			if (close) {
				// The holder is disconnected before it is removed. Once no holders remain in the
				// map, the whole web session is invalidated.
				holder.disconnect();
				if (sessionIdFromHeader != null && !mainSessionID.equals(sessionIdFromHeader)) {
					synchronized (contextMap) {
						if (contextMap.containsKey(sessionIdFromHeader)) {
							contextMap.remove(sessionIdFromHeader);
						}
					}
				}else {
					synchronized (contextMap) {
						contextMap.remove(MAIN_SESSION_KEY);
					}
				}
				// The size is read outside the map's lock.
				if (contextMap.size() == 0) {
					webSession.invalidate();
				}
			}
		}
		catch (Exception e) {
			// Every failure lands here, including the ServletException for a timed-out session.
			// The client receives it as an <exception> body, with no error status set.
			responseWriter.write("<?xml version=\"1.0\"?>");
			responseWriter.write("<exception>" + e.getMessage() + "</exception>");
		}
		// BufferedWriter holds characters until it is flushed. Without the flush, size() would
		// undercount and the body would be cut short.
		responseWriter.flush();
		response.setContentType("text/xml");
		// The length is in bytes of the UTF-8 output, not in characters.
		response.setContentLength(outputByteStream.size());
		outputByteStream.writeTo(response.getOutputStream());
	}

	/**
	 * Per-session dispatch map used by the main session holder.
	 */
	private static Map<String, Object> getHashtable(HttpSession session) {
		return (Map) ServletUtil.getSessionValue(session, "ematrix.hashtable");
	}

	private static void setHashtable(HttpSession session, Map<String, Object> map) {
		ServletUtil.putSessionValue(session, "ematrix.hashtable", map);
	}

	/**
	 * Does nothing when there is no session.
	 */
	protected static void removeHashtable(HttpSession session) {
		if (session != null)
			session.removeAttribute("ematrix.hashtable");
	}

	// map of frame context holders kept in the web session, created on first use
	private Map<String, FrameContextHolder> getContextMap(HttpSession session) {
		// Double-checked creation: an unlocked read first, then a second read under the lock so
		// two first requests cannot each store a separate map.
		Map contextMap = (Map) ServletUtil.getSessionValue(session, "CONTEXT_MAP");
		if(contextMap == null) {
			synchronized (lock) {
				contextMap = (Map) ServletUtil.getSessionValue(session, "CONTEXT_MAP");
				if(contextMap == null) {
					contextMap = new HashMap<>();
					ServletUtil.putSessionValue(session, "CONTEXT_MAP", contextMap);
				}
			}
		}
			return contextMap;
	}

	/**
	 * A GET only probes the login. Without one, it answers 401 with a Basic challenge and a past
	 * Expires date so the reply is not cached.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (isLoggedIn(request)) {
			PrintWriter pw = new PrintWriter(response.getOutputStream());
			pw.println("<html>");
			pw.println("<head>");
			pw.println("<title>Matrix XML Servlet</title>");
			pw.println("</head>");
			pw.println("new session ok");
			pw.println("</html>");
			pw.flush();
		}
		else {
			response.setHeader("WWW-Authenticate", "Basic realm=\"eMatrix\"");
			response.setHeader("Expires", "Tues, 01 Jan 1980 00:00:00 GMT");
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
}
