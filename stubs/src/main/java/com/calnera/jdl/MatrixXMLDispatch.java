// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

/**
 * Runs the call posted as XML for a session and writes the XML reply.
 */
public class MatrixXMLDispatch {
	/**
	 * Returns the identity the call established, or null.
	 */
	public static bosContext dispatch(MatrixSession session, MatrixBufferedInputStream in, Writer out, OutputStream rawOut, Map<String, Object> state) throws Exception {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}
}
