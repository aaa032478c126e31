package com.calnera.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

/**
 * A streamed multipart/form-data upload over HTTP: form fields, one file part, more fields.
 */
public class MxHttpMultipartUploadConnection {
    public MxHttpMultipartUploadConnection(final URL url) {
    }

    public String getBoundary() {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }

    public void setRequestProperty(final String name, final String value) {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }

    public void setAuth(final String user, final String password) {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }

    public void setAuthType(final String authType) {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }

    public void setContentLength(final long length) {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }

    public void setArgs(final Map<String, String> args) {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }

    public void setRequestParams(final Map<String, String> headers) {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }

    /** Sends the form fields, opens the file part and returns its body stream. */
    public OutputStream beginUpload(final String fileName) throws IOException {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }

    public void writeln(final String line) throws IOException {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }

    public void emitArg(final String name, final String value) throws IOException {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }

    /** Ends the multipart body, sends it and returns the body of the answer. */
    public String finishUpload() throws IOException {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }
}
