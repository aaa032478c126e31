package com.calnera.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Session values and the encoding of names sent to browsers.
 */
public class ServletUtil {

	public static Object getSessionValue(HttpSession session, String key) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public static void putSessionValue(HttpSession session, String key, Object value) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public static String encodeFileName(HttpServletRequest request, String fileName) throws IOException {
		throw new UnsupportedOperationException("not yet: Storage jobs on file locations, media URLs and the FcsService API");
	}

	public static String encodeUTF8(String s) {
		throw new UnsupportedOperationException("not yet: Storage jobs on file locations, media URLs and the FcsService API");
	}
}
