package com.calnera.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Session values and the encoding of names sent to browsers.
 */
public class ServletUtil {

	/** The session attribute, null when absent. */
	public static Object getSessionValue(HttpSession session, String key) {
		return session.getAttribute(key);
	}

	public static void putSessionValue(HttpSession session, String key, Object value) {
		session.setAttribute(key, value);
	}

	public static String encodeFileName(HttpServletRequest request, String fileName) throws IOException {
		throw new UnsupportedOperationException("not yet: Storage jobs on file locations, media URLs and the FcsService API");
	}

	public static String encodeUTF8(String s) {
		throw new UnsupportedOperationException("not yet: Storage jobs on file locations, media URLs and the FcsService API");
	}
}
