package matrix.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the file open on an mxFtp client.
 */
public class FtpOutputStream extends OutputStream {
	public FtpOutputStream(mxFtp client) {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public void write(int b) throws IOException {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}
}
