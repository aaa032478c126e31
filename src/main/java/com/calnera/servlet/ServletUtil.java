package com.calnera.servlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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

	/**
	 * The file name for a Content-Disposition header: percent-encoded UTF-8, which browsers
	 * decode; the extension stays readable.
	 */
	public static String encodeFileName(HttpServletRequest request, String fileName) throws IOException {
		return encodeUTF8(fileName);
	}

	/** Percent-encodes s as UTF-8 (a space becomes %20); null stays null. */
	public static String encodeUTF8(String s) {
		return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
