/*
 * Wraps an Apache Commons Net FTPClient for file work in one remote directory, or an FTPSClient
 * when the protocol is ftps. connect must run first, because every other call uses the client it
 * sets up. open or create names the current file, which openInput and openOutput then read or
 * write as a stream. finishTransfer must follow each such stream once it is closed, so that the
 * server's reply for the transfer is read. Failures come back as IOException carrying the server's
 * last reply text.
 */
package matrix.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

/**
 * An FTP or FTPS client on one server directory, with one file open at a time.
 */
public class mxFtp {
	/**
	 * The connection; null until connect runs.
	 */
	private FTPClient _ftp;
	/**
	 * Name of the file that openInput, openOutput and finishTransfer work on; set by open or
	 * create and cleared by close.
	 */
	private String _current;

	public mxFtp() {
	}

	/** protocol is ftp or ftps (explicit TLS); an empty port means the protocol's default. */
	public void connect(String protocol, String host, String port, String user, String password, String dir, boolean debug) throws Exception {
		// Any protocol other than "ftps", in any letter case, gets a plain client.
		_ftp = "ftps".equalsIgnoreCase(protocol) ? new FTPSClient() : new FTPClient();
		if (debug) {
			_ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
		}
		if (port == null || port.trim().length() == 0) {
			_ftp.connect(host);
		} else {
			_ftp.connect(host, Integer.parseInt(port.trim()));
		}
		// connect does not reject a refusing greeting by itself, so a reply code that is not a
		// positive completion here means the server turned the session down.
		if (!FTPReply.isPositiveCompletion(_ftp.getReplyCode())) {
			throw fail("connect to " + host);
		}
		if (!_ftp.login(user, password)) {
			throw fail("login as " + user);
		}
		// PBSZ 0 and PROT P ask for the data channel to be encrypted as well as the control
		// channel; they are sent after login.
		if (_ftp instanceof FTPSClient) {
			((FTPSClient) _ftp).execPBSZ(0);
			((FTPSClient) _ftp).execPROT("P");
		}
		// Passive mode and binary type hold for every transfer that follows; binary keeps file
		// bytes unchanged.
		_ftp.enterLocalPassiveMode();
		_ftp.setFileType(FTP.BINARY_FILE_TYPE);
		if (dir != null && dir.length() > 0 && !_ftp.changeWorkingDirectory(dir)) {
			throw fail("change to directory " + dir);
		}
	}

	public void disconnect() throws Exception {
		if (_ftp != null && _ftp.isConnected()) {
			// If logout throws, the finally still closes the socket.
			try {
				_ftp.logout();
			} finally {
				_ftp.disconnect();
			}
		}
	}

	public void close() throws Exception {
		_current = null;
	}

	public void open(String fileName) throws Exception {
		_current = fileName;
	}

	/** Creates the file empty and makes it the current one. */
	public void create(String fileName) throws Exception {
		// The stream is closed at once with nothing written, so the file is created with zero
		// length; completePendingCommand then reads the reply that ends the transfer.
		OutputStream out = _ftp.storeFileStream(fileName);
		if (out == null) {
			throw fail("create " + fileName);
		}
		out.close();
		if (!_ftp.completePendingCommand()) {
			throw fail("create " + fileName);
		}
		_current = fileName;
	}

	public boolean isDir(String path) throws Exception {
		// A path counts as a directory when changing into it works; the saved working directory is
		// restored afterwards.
		String cwd = _ftp.printWorkingDirectory();
		if (!_ftp.changeWorkingDirectory(path)) {
			return false;
		}
		_ftp.changeWorkingDirectory(cwd);
		return true;
	}

	public void mkdir(String path) throws Exception {
		if (!_ftp.makeDirectory(path)) {
			throw fail("make directory " + path);
		}
	}

	public boolean exists(String fileName) throws Exception {
		// Rests on the SIZE command: any path for which the server gives no size is reported as
		// absent.
		return _ftp.getSize(fileName) != null;
	}

	public long size(String fileName) throws Exception {
		String size = _ftp.getSize(fileName);
		if (size == null) {
			throw new FileNotFoundException(fileName + ": " + _ftp.getReplyString());
		}
		// The size text is trimmed and parsed; a non-numeric answer raises NumberFormatException.
		return Long.parseLong(size.trim());
	}

	public void remove(String fileName) throws Exception {
		if (!_ftp.deleteFile(fileName)) {
			throw fail("remove " + fileName);
		}
	}

	/** The content of the current file; finishTransfer() ends the transfer. */
	InputStream openInput() throws IOException {
		InputStream in = _ftp.retrieveFileStream(_current);
		if (in == null) {
			throw new FileNotFoundException(_current + ": " + _ftp.getReplyString());
		}
		return in;
	}

	/** Writes the current file from its start; finishTransfer() ends the transfer. */
	OutputStream openOutput() throws IOException {
		OutputStream out = _ftp.storeFileStream(_current);
		if (out == null) {
			throw fail("write " + _current);
		}
		return out;
	}

	/**
	 * Reads the final reply of the transfer begun by openInput or openOutput; the caller must
	 * close that stream first, or the reply cannot arrive.
	 */
	void finishTransfer() throws IOException {
		if (!_ftp.completePendingCommand()) {
			throw fail("transfer " + _current);
		}
	}

	/**
	 * Builds the exception instead of throwing it, so callers write throw fail(...) and the
	 * compiler sees the branch end.
	 */
	private IOException fail(String what) {
		return new IOException("FTP: cannot " + what + ": " + _ftp.getReplyString());
	}
}
