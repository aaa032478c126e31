// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

/**
 * Encoding of values sent in XML replies and headers.
 */
public class MatrixXMLSerializable {
	public static String encodeMime64String(String s) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}
}
