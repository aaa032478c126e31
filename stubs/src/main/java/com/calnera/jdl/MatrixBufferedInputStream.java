// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a posted XML request.
 */
public class MatrixBufferedInputStream extends InputStream {
	public MatrixBufferedInputStream(InputStream in) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public int read() throws IOException {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}
}
