/*
 * Streams an upload to an mxFtp client: the client's output opens on the first write, and close
 * ends it with finishTransfer.
 */
package matrix.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the file open on an mxFtp client.
 */
public class FtpOutputStream extends OutputStream {
	private final mxFtp _client;
	private OutputStream _out;

	public FtpOutputStream(mxFtp client) {
		_client = client;
	}

	public void write(int b) throws IOException {
		out().write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out().write(b, off, len);
	}

	/**
	 * Flushing before any write opens nothing.
	 */
	public void flush() throws IOException {
		if (_out != null) {
			_out.flush();
		}
	}

	public void close() throws IOException {
		if (_out != null) {
			_out.close();
			// A repeated close then does nothing, and a later write opens a new output.
			_out = null;
			_client.finishTransfer();
		}
	}

	private OutputStream out() throws IOException {
		if (_out == null) {
			_out = _client.openOutput();
		}
		return _out;
	}
}
