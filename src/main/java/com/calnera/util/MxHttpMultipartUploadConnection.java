/*
 * Builds and sends a multipart/form-data POST over an HttpURLConnection. Callers set headers,
 * credentials and fields first, because beginUpload reads them all when it opens the connection.
 * They then write the file's bytes to the stream it returns and call finishUpload, which closes
 * the body, checks the status and returns the answer.
 */
package com.calnera.util;

import com.calnera.client.fcs.Mime64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A streamed multipart/form-data upload over HTTP: form fields, one file part, more fields.
 */
public class MxHttpMultipartUploadConnection {
    private final URL _url;
    /**
     * A random UUID with its hyphens removed makes a boundary unlikely to occur in the file's
     * bytes.
     */
    private final String _boundary = "----MxBoundary" + UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> _headers = new HashMap<String, String>();
    private Map<String, String> _args = new HashMap<String, String>();
    private String _user;
    private String _password;
    private String _authType;
    private HttpURLConnection _conn;
    private OutputStream _out;

    public MxHttpMultipartUploadConnection(final URL url) {
        _url = url;
    }

    public String getBoundary() {
        return _boundary;
    }

    public void setRequestProperty(final String name, final String value) {
        _headers.put(name, value);
    }

    public void setAuth(final String user, final String password) {
        _user = user;
        _password = password;
    }

    /** Only Basic (the default when null) is sent with the request; other types are left to the JVM's Authenticator. */
    public void setAuthType(final String authType) {
        _authType = authType;
    }

    /** Not used: the body is always sent chunked (the only caller passes -1, unknown). */
    public void setContentLength(final long length) {
    }

    public void setArgs(final Map<String, String> args) {
        // The caller's map itself is kept, and it is read only when beginUpload runs.
        _args = args;
    }

    public void setRequestParams(final Map<String, String> headers) {
        _headers.putAll(headers);
    }

    /** Sends the form fields, opens the file part and returns its body stream. */
    public OutputStream beginUpload(final String fileName) throws IOException {
        _conn = (HttpURLConnection) _url.openConnection();
        _conn.setRequestMethod("POST");
        _conn.setDoOutput(true);
        _conn.setUseCaches(false);
        // Chunked streaming sends the body as it is written instead of buffering it to learn its
        // length.
        _conn.setChunkedStreamingMode(64 * 1024);
        _conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + _boundary);
        // Caller headers are set after Content-Type, so a header of that name replaces it.
        for (Map.Entry<String, String> h : _headers.entrySet()) {
            _conn.setRequestProperty(h.getKey(), h.getValue());
        }
        // Set after the caller headers, so Basic credentials replace any Authorization header
        // given there; a null password counts as empty.
        if (_user != null && _user.length() > 0 && (_authType == null || "basic".equalsIgnoreCase(_authType))) {
            String token = _user + ":" + (_password == null ? "" : _password);
            _conn.setRequestProperty("Authorization", "Basic " + Mime64.encode(token.getBytes(StandardCharsets.UTF_8)));
        }
        _out = _conn.getOutputStream();
        for (Map.Entry<String, String> a : _args.entrySet()) {
            // Fields go before the file part, each as its own part ending in CRLF.
            emitArg(a.getKey(), a.getValue());
        }
        writeln("--" + _boundary);
        writeln("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"");
        writeln("Content-Type: application/octet-stream");
        writeln("");
        return _out;
    }

    public void writeln(final String line) throws IOException {
        _out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
    }

    public void emitArg(final String name, final String value) throws IOException {
        writeln("--" + _boundary);
        writeln("Content-Disposition: form-data; name=\"" + name + "\"");
        writeln("");
        writeln(value == null ? "" : value);
    }

    /** Ends the multipart body, sends it and returns the body of the answer. */
    public String finishUpload() throws IOException {
        writeln("--" + _boundary + "--");
        _out.close();
        // Asking for the code completes the request; any status other than 200 fails with the code
        // and message.
        int code = _conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("Upload to " + _url + " failed: " + code + " " + _conn.getResponseMessage());
        }
        try (InputStream in = _conn.getInputStream()) {
            // The answer is read as UTF-8 with surrounding whitespace trimmed.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
    }
}
