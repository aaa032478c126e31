// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encoding of values sent in XML replies and headers.
 */
public class MatrixXMLSerializable {
	/**
	 * The UTF-8 bytes of s in Base64, on one line, so the value fits in an HTTP header.
	 */
	public static String encodeMime64String(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
