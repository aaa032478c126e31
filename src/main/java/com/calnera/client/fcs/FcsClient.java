package com.calnera.client.fcs;

import com.calnera.client.fcs.http.FcsBadDBChecksumException;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResponseCodeException;
import com.calnera.fcs.common.FcsSecurity;
import com.calnera.util.MxXMLUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Client side of the file server protocol.
 */
public class FcsClient {
    /** Prefix of the request parameters reserved for the file server. */
    private static final String FCS_PARAM_PREFIX = "__fcs__";

    /**
     * The wire name of a reserved parameter, for example jobTicket gives __fcs__jobTicket. Such
     * parameters are not copied into a job's user parameters.
     */
    public static String resolveFcsParam(final String name) {
        return FCS_PARAM_PREFIX + name;
    }

    /**
     * Posts a ticket as the jobTicket parameter to url, or to the ticket's fcsUrl plus "/" and the
     * ticket type when url is null, and returns the body of the answer. The answer's fcsversion
     * header is put into responseInfo under "ds_fcsversion". An answer other than 200 fails with
     * its code and message.
     */
    public static String sendTicket(final String ticketType, final String ticketStr, String url, final String cookies,
            final Map<String, Object> responseInfo, final Map<String, String> extraFcsParams) throws IOException, FcsException, JDOMException {
        if (url == null) {
            Element ticket = new SAXBuilder().build(new StringReader(
                    MxXMLUtils.inflate(FcsSecurity.deCrypt(Mime64.decode(ticketStr))))).getRootElement();
            url = MxXMLUtils.getElementValue(ticket, "fcsUrl") + "/" + ticketType;
        }
        HttpURLConnection conn = post(url, ticketStr, cookies, extraFcsParams, null);
        checkAnswer(conn, HttpURLConnection.HTTP_OK);
        if (responseInfo != null && conn.getHeaderField("fcsversion") != null) {
            responseInfo.put("ds_fcsversion", conn.getHeaderField("fcsversion"));
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Copies at most size bytes, fewer when in ends first, and returns the count copied. Neither
     * stream is closed; a monitor, when given, is told of each block.
     */
    public static long transport(final StatusMonitor2 monitor, final InputStream in, final OutputStream out, final long size) throws IOException {
        final byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int count;
        while (total < size && (count = in.read(buffer, 0, (int) Math.min(buffer.length, size - total))) != -1) {
            out.write(buffer, 0, count);
            total += count;
            if (monitor != null) {
                monitor.updateStatus(count);
            }
        }
        return total;
    }

    /**
     * Checks out the files of a ticket from the checkout action of another file server (fcsUrl is
     * its file-service URL) into the stream source, one stream per file, whether the answer is one
     * file, multipart/mixed or a zip. The options are sent as request headers
     * (networkcheckoutchecksum, dbcheckoutchecksumwarnonly). With closeEach, each file's stream is
     * closed once written; a bad DB checksum on close is then only a warning when
     * dbcheckoutchecksumwarnonly is true. mcsUrl is not used.
     */
    public static void checkout(final String jobTicket, final String fcsUrl, final String cookies, final Map<String, String> extraFcsParams,
            final OutputStreamSource outSrc, final String mcsUrl, final StatusMonitor2 monitor, final boolean closeEach,
            final Map<String, String> options) throws IOException, FcsException {
        HttpURLConnection conn = post(fcsUrl + "/checkout", jobTicket, cookies, extraFcsParams, options);
        checkAnswer(conn, HttpURLConnection.HTTP_OK);
        boolean warnOnly = options != null && "true".equals(options.get("dbcheckoutchecksumwarnonly"));
        boolean footer = "true".equals(conn.getHeaderField("networkcheckoutchecksum"));
        String type = conn.getContentType() == null ? "" : conn.getContentType();
        if (monitor != null) {
            monitor.start(headerLong(conn, "__total_bytes__"), (int) headerLong(conn, "__file_count__"));
        }
        try (InputStream in = new BufferedInputStream(conn.getInputStream())) {
            if ("true".equals(conn.getHeaderField("__fcs_server_zip__"))) {
                ZipInputStream zip = new ZipInputStream(in);
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    receiveFile(zip, entry.getName(), Long.MAX_VALUE, outSrc, monitor, null, closeEach, warnOnly);
                }
            } else if (type.toLowerCase().startsWith("multipart/mixed")) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
                for (String line; (line = readLine(in)) != null && !line.equals(boundary + "--");) {
                    if (!line.equals(boundary)) {
                        continue;
                    }
                    String name = null;
                    long size = -1;
                    for (String h; (h = readLine(in)) != null && h.length() > 0;) {
                        if (h.toLowerCase().startsWith("content-disposition:")) {
                            name = fileName(h);
                        } else if (h.toLowerCase().startsWith("content-length:")) {
                            size = Long.parseLong(h.substring("content-length:".length()).trim());
                        }
                    }
                    receiveFile(in, name, size, outSrc, monitor, footer ? in : null, closeEach, warnOnly);
                }
            } else {
                long size = headerLong(conn, "MxContentSize");
                receiveFile(in, fileName(conn.getHeaderField("Content-Disposition")), size < 0 ? Long.MAX_VALUE : size, outSrc,
                        monitor, footer ? in : null, closeEach, warnOnly);
            }
        }
        if (monitor != null) {
            monitor.end();
        }
    }

    /**
     * Fetches one file of a media URL as byte ranges over at most the given number of channels:
     * range i goes into outs[i] (closed when written); then ins[0..] are joined in order into the
     * stream source. With zip, the server is asked for zipped ranges. The options are sent as
     * request headers.
     */
    public static void checkoutRange(final String mediaUrl, final String cookies, final OutputStreamSource outSrc, final String fileName,
            final String mcsUrl, final StatusMonitor2 monitor, final long fileSize, final List<OutputStream> outs,
            final List<InputStream> ins, final int channels, final boolean zip, final Map<String, String> options) throws IOException, FcsException {
        final int n = (int) Math.max(1, Math.min(channels, fileSize));
        final long part = fileSize / n;
        for (int i = n; i < channels; i++) {
            outs.get(i).close();
            ins.get(i).close();
        }
        if (monitor != null) {
            monitor.start(fileSize, 1);
            monitor.startFile(fileName, fileSize);
        }
        List<Thread> threads = new ArrayList<Thread>();
        final Exception[] failure = new Exception[1];
        for (int i = 0; i < n; i++) {
            final long first = i * part;
            final long last = i == n - 1 ? fileSize - 1 : first + part - 1;
            final OutputStream out = outs.get(i);
            Thread t = new Thread(() -> {
                try {
                    fetchRange(mediaUrl, cookies, n > 1 ? first : -1, last, out, zip, options);
                } catch (Exception e) {
                    synchronized (failure) {
                        failure[0] = e;
                    }
                }
            });
            threads.add(t);
            t.start();
        }
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while fetching " + fileName, e);
            }
        }
        if (failure[0] instanceof FcsException) {
            throw (FcsException) failure[0];
        } else if (failure[0] != null) {
            throw new IOException(failure[0].getMessage(), failure[0]);
        }
        OutputStream out = outSrc.getNextOutputStream(fileName, false);
        try {
            for (int i = 0; i < n; i++) {
                transport(monitor, ins.get(i), out, Long.MAX_VALUE);
                ins.get(i).close();
            }
        } finally {
            closeFile(out, fileName, monitor, options != null && "true".equals(options.get("dbcheckoutchecksumwarnonly")));
        }
        if (monitor != null) {
            monitor.endFile();
            monitor.end();
        }
    }

    /** Fetches bytes first..last of a media URL (the whole file when first is -1) into out and closes it. */
    private static void fetchRange(final String mediaUrl, final String cookies, final long first, final long last, final OutputStream out,
            final boolean zip, final Map<String, String> options) throws IOException, FcsException {
        HttpURLConnection conn = open(mediaUrl, cookies, options);
        if (first >= 0) {
            conn.setRequestProperty("Range", "bytes=" + first + "-" + last);
        }
        if (zip) {
            conn.setRequestProperty("__fcs_server_zip__", "true");
        }
        checkAnswer(conn, first >= 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK);
        try (InputStream in = new BufferedInputStream(conn.getInputStream())) {
            long size = last - Math.max(first, 0) + 1;
            if ("true".equals(conn.getHeaderField("__fcs_server_zip__"))) {
                ZipInputStream unzip = new ZipInputStream(in);
                unzip.getNextEntry();
                copyChecked(unzip, out, Long.MAX_VALUE, null, null);
            } else {
                copyChecked(in, out, size, "true".equals(conn.getHeaderField("networkcheckoutchecksum")) ? in : null, null);
            }
        } finally {
            out.close();
        }
    }

    /** Writes one file of an answer into the next stream of the source. */
    private static void receiveFile(final InputStream in, final String name, final long size, final OutputStreamSource outSrc,
            final StatusMonitor2 monitor, final InputStream footer, final boolean closeEach, final boolean warnOnly) throws IOException {
        if (monitor != null) {
            monitor.startFile(name, size);
        }
        OutputStream out = outSrc.getNextOutputStream(name, false);
        try {
            copyChecked(in, out, size, footer, monitor);
        } finally {
            if (closeEach) {
                closeFile(out, name, monitor, warnOnly);
            }
        }
        if (monitor != null) {
            monitor.endFile();
        }
    }

    /**
     * Copies size bytes (or to the end); with a footer stream, then reads the network-checksum
     * footer (a boundary line, a Content-Disposition line, the digest) and compares.
     */
    private static void copyChecked(final InputStream in, final OutputStream out, final long size, final InputStream footer,
            final StatusMonitor2 monitor) throws IOException {
        FcsCheckSumOutputStream digest = new FcsCheckSumOutputStream(out);
        long count = transport(monitor, in, digest, size);
        if (size != Long.MAX_VALUE && count != size) {
            throw new IOException("Answer ended after " + count + " of " + size + " bytes");
        }
        if (footer != null) {
            readLine(footer);
            readLine(footer);
            String expected = readLine(footer);
            if (expected == null || !expected.trim().equalsIgnoreCase(digest.getDigestInHEX())) {
                throw new IOException("Network Checksum Failed");
            }
        }
    }

    private static void closeFile(final OutputStream out, final String name, final StatusMonitor2 monitor, final boolean warnOnly) throws IOException {
        try {
            out.close();
        } catch (FcsBadDBChecksumException e) {
            if (!warnOnly) {
                throw e;
            }
            if (monitor != null) {
                monitor.warn(e.getMessage() + " for file " + name);
            }
        }
    }

    /** Posts the ticket as the jobTicket parameter, with the extra parameters, to url. */
    private static HttpURLConnection post(final String url, final String jobTicket, final String cookies,
            final Map<String, String> extraFcsParams, final Map<String, String> options) throws IOException {
        StringBuilder body = new StringBuilder(resolveFcsParam("jobTicket")).append('=').append(URLEncoder.encode(jobTicket, "UTF-8"));
        if (extraFcsParams != null) {
            for (Map.Entry<String, String> e : extraFcsParams.entrySet()) {
                body.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection conn = open(url, cookies, options);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        return conn;
    }

    private static HttpURLConnection open(final String url, final String cookies, final Map<String, String> options) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("fcsversion", FcsVersion.getCurrentVersionString());
        if (cookies != null && cookies.length() > 0) {
            conn.setRequestProperty("Cookie", cookies);
        }
        if (options != null) {
            for (Map.Entry<String, String> e : options.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        return conn;
    }

    /** An answer other than the expected one fails with its code and message (the body's text when there is one). */
    private static void checkAnswer(final HttpURLConnection conn, final int expected) throws IOException, FcsException {
        int code = conn.getResponseCode();
        if (code != expected) {
            String text = null;
            InputStream err = conn.getErrorStream();
            if (err != null) {
                text = new String(err.readAllBytes(), "UTF-8").trim();
                err.close();
            }
            throw new FcsResponseCodeException(code, code + " " + (text == null || text.isEmpty() ? conn.getResponseMessage() : text));
        }
    }

    private static long headerLong(final HttpURLConnection conn, final String name) {
        String value = conn.getHeaderField(name);
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The filename="..." of a Content-Disposition value, its ISO-8859-1 text read as UTF-8. */
    private static String fileName(final String disposition) throws IOException {
        if (disposition == null || disposition.indexOf("filename=") < 0) {
            return null;
        }
        String name = disposition.substring(disposition.indexOf("filename=") + "filename=".length()).trim();
        if (name.startsWith("\"")) {
            name = name.substring(1, name.indexOf('"', 1));
        }
        return new String(name.getBytes("ISO-8859-1"), "UTF-8");
    }

    /** A line without its CR LF, read as ISO-8859-1; null at the end. */
    private static String readLine(final InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            sb.append((char) b);
        }
        if (b == -1 && sb.length() == 0) {
            return null;
        }
        int len = sb.length();
        return len > 0 && sb.charAt(len - 1) == '\r' ? sb.substring(0, len - 1) : sb.toString();
    }
}
