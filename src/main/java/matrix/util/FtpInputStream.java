/*
 * Streams a download from an mxFtp client: the client's input opens on the first read, and close
 * ends it with finishTransfer.
 */
package matrix.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the file open on an mxFtp client.
 */
public class FtpInputStream extends InputStream {
	private final mxFtp _client;
	private InputStream _in;

	public FtpInputStream(mxFtp client) {
		_client = client;
	}

	public int read() throws IOException {
		return in().read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in().read(b, off, len);
	}

	/**
	 * Before any read, or on a second close, nothing is open, so no transfer is finished.
	 */
	public void close() throws IOException {
		if (_in != null) {
			_in.close();
			_in = null;
			_client.finishTransfer();
		}
	}

	private InputStream in() throws IOException {
		if (_in == null) {
			_in = _client.openInput();
		}
		return _in;
	}
}
