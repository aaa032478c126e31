// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The body of a posted XML request, read through a buffer.
 */
public class MatrixBufferedInputStream extends BufferedInputStream {
	public MatrixBufferedInputStream(InputStream in) {
		super(in);
	}
}
