/*
 * Integration tests for the checkin action of the web app on the embedded TestServer. Each test
 * builds a job ticket whose CheckinData requests point at a temporary directory, then exports the
 * ticket into a multipart body with files as a client sends them. It posts that body and checks
 * the receipt and the stored files. Files are paired with the ticket's requests in order. The
 * tests also cover a mismatch, a missing ticket, a failed network checksum, the browser form and
 * error page, and the newlines sent while a slow body is read.
 */
package com.calnera.fcs.fcs;

import static com.calnera.fcs.fcs.Streams.md5;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.fcs.TestServer;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import matrix.db.TicketParam;

/** checkin through the real web.xml: multipart bodies as a client sends them. */
class CheckinTest {
    /**
     * Written between parts by multipart and named in the Content-Type header by post; both must
     * agree.
     */
    static final String BOUNDARY = "----fcsTestBoundary";
    /**
     * Holds CRLF itself, so the test shows that line breaks inside file content are not taken as
     * the part's end.
     */
    private static final byte[] A = "alpha\r\nline two\r\n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] B = "beta".getBytes(StandardCharsets.UTF_8);

    /**
     * New directory per test, used as location store1, so storedFiles counts only this test's
     * files.
     */
    @TempDir
    Path store;

    /** A multipart/form-data body: fields (name, value) and files (name "file", file name, bytes), in order. */
    static byte[] multipart(Object... parts) throws Exception {
        return multipart(StandardCharsets.UTF_8, parts);
    }

    /**
     * Parts come in pairs. A byte[] value makes a file part, and any other value makes a text
     * field. Only file part headers use cs, so a file name can go out in another charset while
     * fields stay UTF-8. Example: ("jobTicket", t, "a.txt", A) gives one field and then one file.
     */
    static byte[] multipart(Charset cs, Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i += 2) {
            out.write(("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (parts[i + 1] instanceof byte[]) {
                // The file name is sent behind a Windows path, and the tests expect only the base
                // name back, as in "a.txt".
                out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"C:\\docs\\" + parts[i]
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(cs));
                out.write((byte[]) parts[i + 1]);
            }
            else {
                out.write(("Content-Disposition: form-data; name=\"" + parts[i] + "\"\r\n\r\n" + parts[i + 1])
                        .getBytes(StandardCharsets.UTF_8));
            }
            // CRLF ends each part's content before the next boundary line.
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary carries the trailing "--" that ends the body.
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    static TestServer.Answer post(Map<String, String> headers, byte[] body) throws Exception {
        // Copied because callers pass immutable Map.of maps and the Content-Type must be added.
        Map<String, String> h = new HashMap<>(headers);
        h.put("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        return TestServer.send("POST", TestServer.fcs("checkin"), h, body);
    }

    private JobTicket ticket(CheckinData... requests) throws Exception {
        // A ticket for the checkin action whose location is store1 in the temporary directory;
        // each CheckinData becomes one request in the given order.
        JobTicket ticket = CommonFunctions.createTicket(null, "checkin", new TicketParam());
        CommonFunctions.addLocation(ticket, TicketCoreTest.fileLocation("store1", store));
        for (CheckinData cd : requests) {
            ticket.addRequest(cd);
        }
        return ticket;
    }

    private String twoRequests() throws Exception {
        // Two requests that differ only in the last flag, true then false; the first test shows a
        // checksum in the first file's response only.
        return ticket(new CheckinData("store1", "store1", null, true), new CheckinData("store1", "store1", null, false)).getExportStr();
    }

    private long storedFiles() throws Exception {
        // Files.walk holds open directory handles, so try-with-resources closes the stream.
        try (var s = Files.walk(store)) {
            return s.filter(Files::isRegularFile).count();
        }
    }

    @Test
    void checkinStoresEachFileAndAnswersTheReceipt() throws Exception {
        // The ticket travels here in field "__fcs__jobTicket" and elsewhere in "jobTicket"; the
        // server accepts both.
        TestServer.Answer a = post(Map.of(), multipart("__fcs__jobTicket", twoRequests(), "a.txt", A, "b.txt", B));
        assertEquals(200, a.status, a.text());
        assertTrue(a.header("Content-Type").startsWith("text/plain"));
        // The text is trimmed before parsing, since the body may begin with keep-alive newlines.
        List<Element> responses = new JobReceipt(a.text().trim()).getResponses();
        assertEquals(2, responses.size());
        CheckinResponse first = new CheckinResponse(responses.get(0));
        CheckinResponse second = new CheckinResponse(responses.get(1));
        assertEquals("a.txt", first.getFileName());
        assertEquals(String.valueOf(A.length), first.getSize());
        // The reported checksum equals Streams.md5 of the bytes sent.
        assertEquals(md5(A), first.getChecksum());
        // The file is stored under the hash name given in the receipt, not under a.txt.
        assertArrayEquals(A, Files.readAllBytes(store.resolve(first.getHashName())));
        assertEquals("b.txt", second.getFileName());
        assertTrue(second.getChecksum() == null || second.getChecksum().isEmpty());
        assertArrayEquals(B, Files.readAllBytes(store.resolve(second.getHashName())));
    }

    @Test
    void headerLinesAreReadInTheMxEncodingCharset() throws Exception {
        String name = "\u65e5\u672c.txt";
        // A non-ASCII file name written in Shift_JIS; only the x-MxEncoding header tells the
        // server which charset to read the part headers in.
        TestServer.Answer a = post(Map.of("x-MxEncoding", "Shift_JIS"), multipart(Charset.forName("Shift_JIS"), "jobTicket", twoRequests(), name, B));
        assertEquals(200, a.status, a.text());
        assertEquals(name, new CheckinResponse(new JobReceipt(a.text().trim()).getResponses().get(0)).getFileName());
    }

    @Test
    void moreFilesThanRequestsOrNoTicketFailAndRemoveWhatWasWritten() throws Exception {
        String one = ticket(new CheckinData("store1", "store1", null, false)).getExportStr();
        // One request and two files: the second file has no request to go with.
        TestServer.Answer tooMany = post(Map.of(), multipart("jobTicket", one, "a.txt", A, "b.txt", B));
        assertEquals(400, tooMany.status);
        assertTrue(tooMany.text().contains("Can't find the request data for this file stream"), tooMany.text());
        // The first file, already written before the second failed, is removed as well.
        assertEquals(0, storedFiles());

        // Without any ticket field, the body holds only a file, and the server answers 400.
        TestServer.Answer noTicket = post(Map.of(), multipart("a.txt", A));
        assertEquals(400, noTicket.status);
        assertTrue(noTicket.text().contains("ticket is null"), noTicket.text());
    }

    @Test
    void networkChecksumFooterMustMatch() throws Exception {
        Map<String, String> on = Map.of("networkcheckinchecksum", "true");
        // With networkcheckinchecksum set to true, a checksumfooter field after the file must
        // equal the md5 hex of that file's bytes.
        TestServer.Answer ok = post(on, multipart("jobTicket", twoRequests(), "a.txt", A, "checksumfooter", md5(A)));
        assertEquals(200, ok.status, ok.text());

        // The footer holds B's digest for A's content, so the check fails.
        TestServer.Answer bad = post(on, multipart("jobTicket", twoRequests(), "a.txt", A, "checksumfooter", md5(B)));
        assertEquals(400, bad.status);
        assertTrue(bad.text().contains("Network Checksum Failed"), bad.text());
        assertEquals(1, storedFiles(), "only the first check-in's file is left");
    }

    @Test
    void browserAgentGetsTheReceiptFormOrTheErrorPage() throws Exception {
        JobTicket ticket = ticket(new CheckinData("store1", "store1", null, false));
        // Setting the MCSInfo URL and pages makes the server answer as to a browser: an HTML form
        // posting the receipt to the URL joined with the processing page.
        ticket.getMCSInfo().setURL("http://app.example/app");
        ticket.getMCSInfo().setProcessingPage("done.jsp");
        ticket.getMCSInfo().setErrorPage("error.jsp");
        String export = ticket.getExportStr();
        // The objectId field holds an apostrophe to show that field values are copied into the
        // form with ' escaped as &#39;.
        TestServer.Answer form = post(Map.of(), multipart("jobTicket", export, "objectId", "it's", "a.txt", A));
        assertEquals(200, form.status, form.text());
        assertTrue(form.header("Content-Type").startsWith("text/html"));
        assertTrue(form.text().contains("<form action='http://app.example/app/done.jsp' method='post'"), form.text());
        assertTrue(form.text().contains("name='__fcs__itemCount' value='1'"), form.text());
        assertTrue(form.text().contains("name='objectId' value='it&#39;s'"), form.text());

        // Two files against one request fail, yet the browser still gets 200: a script sends it to
        // the URL-encoded error page with an ErrorMessage parameter.
        TestServer.Answer error = post(Map.of(), multipart("jobTicket", ticket.getExportStr(), "a.txt", A, "b.txt", B));
        assertEquals(200, error.status);
        assertTrue(error.text().contains("document.location=decodeURIComponent('http%3A%2F%2Fapp.example%2Fapp%2Ferror.jsp%3FErrorMessage%3D"),
                error.text());
    }

    @Test
    void keepAliveNewlinesPrecedeTheReceiptWhileTheBodyIsRead() throws Exception {
        // The period is set only for this test and is cleared in finally so that no other test
        // sees it.
        System.setProperty("ematrix.fcs.checkin.keep_alive_period", "20");
        try {
            byte[] body = multipart("jobTicket", twoRequests(), "a.txt", A);
            HttpURLConnection conn = (HttpURLConnection) new URL(TestServer.fcs("checkin")).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Chunked streaming sends the body as it is written; without it HttpURLConnection
            // would buffer everything, and the server would not see the pause.
            conn.setChunkedStreamingMode(64);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            try (OutputStream out = conn.getOutputStream()) {
                // All but the last 20 bytes go first, then a 300 ms pause, then the rest, so the
                // server is left waiting mid-body.
                out.write(body, 0, body.length - 20);
                out.flush();
                Thread.sleep(300);
                out.write(body, body.length - 20, 20);
            }
            assertEquals(200, conn.getResponseCode());
            String text = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A newline sent during the wait comes before the receipt, which trim removes before
            // parsing.
            assertTrue(text.startsWith("\n"), text);
            assertEquals(1, new JobReceipt(text.trim()).getResponses().size());
        }
        finally {
            System.clearProperty("ematrix.fcs.checkin.keep_alive_period");
        }
    }
}
