package com.calnera.servlet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a multipart body line by line, up to the expected content length.
 */
public class MultipartInputStreamHandler {

	protected byte[] buf;

	public MultipartInputStreamHandler(InputStream in, String boundary, long contentLength) throws IOException {
		throw new UnsupportedOperationException("not yet: Check-in and check-out over HTTP: checkin, checkout, dynamicImage, mcsEmulation");
	}

	public String readLine() throws IOException {
		throw new UnsupportedOperationException("not yet: Check-in and check-out over HTTP: checkin, checkout, dynamicImage, mcsEmulation");
	}

	public int readLine(byte[] b, int off, int len) throws IOException {
		throw new UnsupportedOperationException("not yet: Check-in and check-out over HTTP: checkin, checkout, dynamicImage, mcsEmulation");
	}
}
