package com.calnera.client.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FcsResponseCodeException;
import com.calnera.fcs.common.FcsSecurity;
import com.calnera.util.MxXMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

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
        StringBuilder body = new StringBuilder(resolveFcsParam("jobTicket")).append('=').append(URLEncoder.encode(ticketStr, "UTF-8"));
        if (extraFcsParams != null) {
            for (Map.Entry<String, String> e : extraFcsParams.entrySet()) {
                body.append('&').append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("fcsversion", FcsVersion.getCurrentVersionString());
        if (cookies != null && cookies.length() > 0) {
            conn.setRequestProperty("Cookie", cookies);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new FcsResponseCodeException(code, code + " " + conn.getResponseMessage());
        }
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
     * Checks out the files of a ticket from another file server into the stream source.
     */
    public static void checkout(final String jobTicket, final String fcsUrl, final String cookies, final Map<String, String> extraFcsParams,
            final OutputStreamSource outSrc, final String mcsUrl, final StatusMonitor2 monitor, final boolean b,
            final Map<String, String> options) throws IOException {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }

    /**
     * Fetches one file of a media URL as byte ranges over several channels, then joins them.
     */
    public static void checkoutRange(final String mediaUrl, final String cookies, final OutputStreamSource outSrc, final String fileName,
            final String mcsUrl, final StatusMonitor2 monitor, final long fileSize, final List<OutputStream> outs,
            final List<InputStream> ins, final int channels, final boolean zip, final Map<String, String> options) throws IOException {
        throw new UnsupportedOperationException("not yet: Server to server: multiCopy, external copies, clock sync, outbound authentication, FTP storage");
    }
}
