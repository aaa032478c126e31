package matrix.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the file open on an mxFtp client.
 */
public class FtpInputStream extends InputStream {
	public FtpInputStream(mxFtp client) {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public int read() throws IOException {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}
}
