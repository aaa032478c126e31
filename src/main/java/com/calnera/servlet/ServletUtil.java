package com.calnera.servlet;

import java.io.IOException;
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
	 * A file name for a quoted header value: printable ASCII stays, every other byte of its UTF-8
	 * form and the characters " % \ are sent as %XX.
	 */
	public static String encodeFileName(HttpServletRequest request, String fileName) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (byte b : fileName.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c >= 0x20 && c < 0x7f && c != '"' && c != '%' && c != '\\') {
				sb.append((char) c);
			} else {
				sb.append(String.format("%%%02X", c));
			}
		}
		return sb.toString();
	}

	public static String encodeUTF8(String s) {
		throw new UnsupportedOperationException("not yet: Storage jobs on file locations, media URLs and the FcsService API");
	}
}
