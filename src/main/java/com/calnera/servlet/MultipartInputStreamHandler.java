package com.calnera.servlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a multipart body line by line, up to the expected content length (below 0: to the end
 * of the stream).
 */
public class MultipartInputStreamHandler {

	protected byte[] buf = new byte[8 * 1024];

	private final InputStream in;
	private final long totalExpected;
	private long totalRead = 0;
	private final byte[] inBuf = new byte[64 * 1024];
	private int inPos = 0;
	private int inEnd = 0;

	public MultipartInputStreamHandler(InputStream in, String boundary, long contentLength) throws IOException {
		this.in = in;
		this.totalExpected = contentLength;
	}

	/**
	 * The next line without its line end, decoded as ISO-8859-1, or null at the end.
	 */
	public String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		int result;
		do {
			result = readLine(buf, 0, buf.length);
			if (result != -1) {
				sb.append(new String(buf, 0, result, "ISO-8859-1"));
			}
		} while (result == buf.length);
		if (sb.length() == 0) {
			return null;
		}
		int len = sb.length();
		if (len >= 2 && sb.charAt(len - 2) == '\r') {
			sb.setLength(len - 2);
		} else if (sb.charAt(len - 1) == '\n') {
			sb.setLength(len - 1);
		}
		return sb.toString();
	}

	/**
	 * Reads up to len bytes, stopping after a '\n', and returns the count, or -1 at the end.
	 */
	public int readLine(byte[] b, int off, int len) throws IOException {
		if (totalExpected >= 0 && totalRead >= totalExpected) {
			return -1;
		}
		if (totalExpected >= 0) {
			len = (int) Math.min(len, totalExpected - totalRead);
		}
		int count = 0;
		while (count < len) {
			if (inPos == inEnd) {
				inEnd = in.read(inBuf, 0, inBuf.length);
				inPos = 0;
				if (inEnd <= 0) {
					inEnd = 0;
					break;
				}
			}
			byte c = inBuf[inPos++];
			b[off + count++] = c;
			if (c == '\n') {
				break;
			}
		}
		if (count == 0) {
			return -1;
		}
		totalRead += count;
		return count;
	}
}
