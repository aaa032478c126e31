package matrix.util;

/**
 * An FTP or FTPS client on one server directory, with one file open at a time.
 */
public class mxFtp {
	public mxFtp() {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public void connect(String protocol, String host, String port, String user, String password, String dir, boolean debug) throws Exception {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public void disconnect() throws Exception {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public void close() throws Exception {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public void open(String fileName) throws Exception {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public void create(String fileName) throws Exception {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public boolean isDir(String path) throws Exception {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public void mkdir(String path) throws Exception {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public boolean exists(String fileName) throws Exception {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public long size(String fileName) throws Exception {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}

	public void remove(String fileName) throws Exception {
		throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
	}
}
