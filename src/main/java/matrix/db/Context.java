package matrix.db;

import com.calnera.jdl.MatrixSession;

import java.util.Locale;

import matrix.util.MatrixException;

/**
 * A session with the kernel: this JVM's kernel stand-in, or a remote application server.
 */
public class Context {
	/**
	 * Handed to programs that run without any connection.
	 */
	public static final Context NULL_CONTEXT = new Context();

	private Context() {
	}

	public Context(String host) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public static boolean getOriginTraceAll() {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public boolean getOriginTrace() {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public void setLocale(Locale locale) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public void setLanguage(String language) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public void setCustomData(String key, String value) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public String getCustomData(String key) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public MatrixSession getSession() {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public MatrixSession getSession(boolean flag1, boolean flag2) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public MatrixSession getSessionNoCheck() {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public void setLocal(boolean local) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public void connect() throws MatrixException {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public void disconnect() throws MatrixException {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public void destroy() throws MatrixException {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public Context getFrameContext(String name) throws MatrixException {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public String getUser() {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public void setCookies(String cookies) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public void printTrace(String category, String message) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	/**
	 * The tenant the context runs under; "" while it carries none.
	 */
	public String getTenant() {
		return "";
	}
}
