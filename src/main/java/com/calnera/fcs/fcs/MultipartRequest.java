package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.servlet.MultipartInputStreamHandler;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a multipart/form-data request; readAndSaveFile is called for each file part.
 */
public class MultipartRequest
{
    private static final String NOT_YET = "not yet: Check-in and check-out over HTTP: checkin, checkout, dynamicImage, mcsEmulation";

    protected String _cachedChecksum;
    protected String _cachedHashname;

    public MultipartRequest(HttpServletRequest request, int maxPostSize) throws IOException {
        throw new UnsupportedOperationException(NOT_YET);
    }

    protected void readRequest() throws IOException, FcsException {
        throw new UnsupportedOperationException(NOT_YET);
    }

    protected void readAndSaveFile(MultipartInputStreamHandler in, String boundary, String fileName) throws IOException, FcsException {
        throw new UnsupportedOperationException(NOT_YET);
    }

    protected long readAndSaveFile(MultipartInputStreamHandler in, String boundary, OutputStream out, boolean close) throws IOException, FcsException {
        throw new UnsupportedOperationException(NOT_YET);
    }

    protected String getStringEncoding() {
        throw new UnsupportedOperationException(NOT_YET);
    }
}
