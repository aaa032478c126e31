/*
 * Parses a multipart/form-data request body one part at a time, reading it line by line from the
 * request. The constructor checks the content type and takes the boundary. readRequest then skips
 * the preamble and calls readNextPart until the closing delimiter. Each method that consumes a
 * delimiter line records it in _lastBoundary, which is how the loop knows when to stop. Field
 * parts are collected into _parameters, and file parts go to readAndSaveFile, which discards them
 * here unless a subclass overrides it.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.servlet.MultipartInputStreamHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a multipart/form-data request; readAndSaveFile is called for each file part and the
 * other fields are kept as parameters. When a network checksum of the last file is cached, a
 * following checksumfooter field must match it.
 */
public class MultipartRequest
{
    /**
     * Compared, ignoring case and the field's surrounding whitespace, with the next checksumfooter
     * field, then cleared; null means no check is made.
     */
    protected String _cachedChecksum;
    protected String _cachedHashname;

    private final HttpServletRequest _request;
    private final String _boundary;
    /**
     * Insertion order keeps names in the order first seen; a repeated name adds a value to its
     * list.
     */
    private final Map<String, List<String>> _parameters = new LinkedHashMap<String, List<String>>();
    private String _lastBoundary = "";

    /** maxPostSize is not used: the only caller passes -1 (no limit). */
    public MultipartRequest(HttpServletRequest request, int maxPostSize) throws IOException {
        String type = request.getContentType();
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
            throw new IOException("Posted content type isn't multipart/form-data");
        }
        String boundary = headerValue(type, "boundary");
        if (boundary == null) {
            throw new IOException("Separation boundary was not specified");
        }
        _request = request;
        // Delimiter lines in the body are the header's boundary prefixed by "--"; the closing one
        // adds another "--".
        _boundary = "--" + boundary;
    }

    public String getParameter(String name) {
        List<String> values = _parameters.get(name);
        return values == null ? null : values.get(0);
    }

    public String[] getParameterValues(String name) {
        List<String> values = _parameters.get(name);
        return values == null ? null : values.toArray(new String[0]);
    }

    public Iterable<String> getParameterNames() {
        return _parameters.keySet();
    }

    protected void readRequest() throws IOException, FcsException {
        MultipartInputStreamHandler in = new CheckinMultipartInputStreamHandler(_request, _boundary,
                                                                                _request.getContentLengthLong(), getStringEncoding());
        String line;
        // Everything before the first delimiter line is preamble and is skipped; a body without
        // any delimiter fails.
        do {
            line = in.readLine();
            if (line == null) {
                throw new IOException("Corrupt form data: premature ending");
            }
        } while (!line.startsWith(_boundary));
        _lastBoundary = line;
        // A "--boundary--" line ends the body; readNextPart returning false also ends it, on an
        // empty line or end of input right after a delimiter.
        while (!_lastBoundary.startsWith(_boundary + "--")) {
            if (!readNextPart(in)) {
                break;
            }
        }
    }

    /**
     * Reads the part after a boundary; false when there is none.
     */
    private boolean readNextPart(MultipartInputStreamHandler in) throws IOException, FcsException {
        String line = in.readLine();
        if (line == null || line.length() == 0) {
            return false;
        }
        String name = null;
        String fileName = null;
        while (line != null && line.length() > 0) {
            // Headers end at the first empty line; only Content-Disposition is used, and other
            // headers such as Content-Type are read and ignored.
            if (line.toLowerCase().startsWith("content-disposition:")) {
                name = headerValue(line, "name");
                fileName = headerValue(line, "filename");
            }
            line = in.readLine();
        }
        if (line == null) {
            throw new IOException("Corrupt form data: premature ending");
        }
        if (fileName == null) {
            readParameter(in, name);
        } else {
            // browsers may send the client path: keep the last name only
            fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
            // For C:\dir\a.txt the last separator is at index 6, leaving a.txt. An empty name, as
            // with filename="" from a file field left blank, still has to be read past, so its
            // bytes go to a null stream.
            if (fileName.length() == 0) {
                readAndSaveFile(in, _boundary, OutputStream.nullOutputStream(), false);
            } else {
                readAndSaveFile(in, _boundary, fileName);
            }
        }
        return true;
    }

    private void readParameter(MultipartInputStreamHandler in, String name) throws IOException, FcsException {
        StringBuilder value = new StringBuilder();
        boolean first = true;
        String line = in.readLine();
        // Lines are rejoined with CRLF, so a multi-line value keeps its breaks but loses the line
        // end before the delimiter.
        while (line != null && !line.startsWith(_boundary)) {
            if (!first) {
                value.append("\r\n");
            }
            value.append(line);
            first = false;
            line = in.readLine();
        }
        if (line == null) {
            throw new IOException("Corrupt form data: premature ending");
        }
        _lastBoundary = line;
        if (name == null) {
            return;
        }
        String text = value.toString();
        // A footer with no cached checksum passes. A mismatch aborts the whole request, and a
        // match clears the cache so a later footer is not checked against the same file.
        if (name.equals("checksumfooter") || name.equals("__fcs__checksumfooter")) {
            if (_cachedChecksum != null && !_cachedChecksum.equalsIgnoreCase(text.trim())) {
                throw new FcsException("Network Checksum Failed for " + _cachedHashname);
            }
            _cachedChecksum = null;
        }
        List<String> values = _parameters.get(name);
        if (values == null) {
            values = new ArrayList<String>();
            _parameters.put(name, values);
        }
        values.add(text);
    }

    protected void readAndSaveFile(MultipartInputStreamHandler in, String boundary, String fileName) throws IOException, FcsException {
        readAndSaveFile(in, boundary, OutputStream.nullOutputStream(), false);
    }

    /**
     * Copies the part's bytes up to the boundary, without the line end before it, to out and
     * flushes it; out is closed only when close is true. Returns the number of bytes.
     */
    protected long readAndSaveFile(MultipartInputStreamHandler in, String boundary, OutputStream out, boolean close) throws IOException, FcsException {
        byte[] b = new byte[100 * 1024];
        long total = 0;
        int pending = 0;  // held back line end: 1 = "\r", 2 = "\r\n"
        int n;
        boolean found = false;
        // A line's CRLF is held back because the one before the delimiter belongs to the
        // delimiter, not the data. For "ab\r\n" then "--B--\r\n", "ab" is written with pending 2,
        // the delimiter drops the CRLF and 2 is returned.
        while ((n = in.readLine(b, 0, b.length)) != -1) {
            // Only lines longer than two bytes that begin with "--" are decoded and tested, which
            // keeps the test off most data lines.
            if (n > 2 && b[0] == '-' && b[1] == '-') {
                String line = new String(b, 0, n, getStringEncoding());
                if (line.startsWith(boundary)) {
                    // A lone '\r' held back was not followed by '\n', so it is data and is kept.
                    if (pending == 1) {
                        out.write('\r');
                        total++;
                    }
                    _lastBoundary = line.trim();
                    found = true;
                    break;
                }
            }
            // A line split by the buffer after '\r' and continued by a bare '\n' forms one
            // held-back CRLF.
            if (pending == 1 && n == 1 && b[0] == '\n') {
                pending = 2;
                continue;
            }
            if (pending > 0) {
                out.write("\r\n".getBytes("ISO-8859-1"), 0, pending);
                total += pending;
                pending = 0;
            }
            int len = n;
            if (n >= 2 && b[n - 2] == '\r' && b[n - 1] == '\n') {
                len = n - 2;
                pending = 2;
            } else if (b[n - 1] == '\r') {
                len = n - 1;
                pending = 1;
            }
            out.write(b, 0, len);
            total += len;
        }
        if (!found) {
            throw new IOException("Corrupted data stream, can't find boundary");
        }
        out.flush();
        if (close) {
            out.close();
        }
        return total;
    }

    protected String getStringEncoding() {
        // ISO-8859-1 maps every byte to one char, so decoded lines keep their byte length and
        // delimiters compare byte for byte.
        return "ISO-8859-1";
    }

    /**
     * The value of name=value or name="value" in a header line, or null.
     */
    private static String headerValue(String line, String name) {
        // Requiring the start, ';' or whitespace before the name keeps "name" from matching inside
        // "filename". For form-data; name="a"; filename="x.txt", name gives a and filename gives
        // x.txt. A quoted value comes from group 2, an unquoted one from group 1 up to ';' or
        // whitespace, and case is ignored.
        Matcher m = Pattern.compile("(?i)(?:^|[;\\s])" + name + "\\s*=\\s*(\"([^\"]*)\"|[^;\\s]*)").matcher(line);
        if (!m.find()) {
            return null;
        }
        return m.group(2) != null ? m.group(2) : m.group(1);
    }
}
