package com.calnera.servlet;

import com.calnera.fcs.common.Resources;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

/**
 * The web app's login state, contexts and texts.
 */
public class Framework {

	/**
	 * The character encoding of the web app's pages: the setting that Resources.getEncoding
	 * reads, UTF-8 by default. It is the same for every request.
	 */
	public static String getCharacterEncoding(HttpServletRequest request) {
		return Resources.getEncoding();
	}

	public static boolean isLoggedIn(HttpServletRequest request) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public static Context getMainContext(HttpSession session) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public static Locale getLocale(String language) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public static String format(Context context, String bundle, String key) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public static Context getFrameContext(HttpServletRequest request, String sessionId) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}
}
