/*
 * Tests /copy when one side of the copy is reached over HTTP rather than as a local directory.
 * ticket() names two temporary directories, here and there, and turns checksum checks on. post()
 * adds a CopyData request whose map holds the remote URL and an embedded ticket for the remote
 * side, and copy() asserts success and returns the copy's hash name so the test can read the
 * stored bytes. The remote side is either a second FCS server or a bare HttpServer that returns a
 * fixed reply; the latter must be stopped in finally.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.fcs.TestServer;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.CopyData;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import com.sun.net.httpserver.HttpServer;

import matrix.db.TicketParam;

/** /copy with one side on another server, network checksum footers on. */
class ExternalCopyTest {
    @TempDir
    Path here;
    @TempDir
    Path there;

    private static final byte[] CONTENT = "copied between servers".getBytes(StandardCharsets.UTF_8);

    /** A ticket naming the location "here" (this server) and "there" (the other server's directory). */
    private JobTicket ticket(String type) throws Exception {
        JobTicket ticket = CommonFunctions.createTicket(null, type, new TicketParam());
        CommonFunctions.addLocation(ticket, TicketCoreTest.fileLocation("here", here));
        CommonFunctions.addLocation(ticket, TicketCoreTest.fileLocation("there", there));
        // Turning checksum checks on makes the copy verify network checksum footers when the
        // remote side sends them.
        ticket.addCKSumCHK(true);
        return ticket;
    }

    /** Posts a copy of the file from one location to the other. */
    private TestServer.Answer post(JobTicket ticket, String from, String to, String url, JobTicket remote) throws Exception {
        // The embedded ticket travels under the __fcs__jobTicket key so the remote endpoint can
        // run it.
        HashMap<String, String> map = new HashMap<>(Map.of("url", url, "__fcs__jobTicket", remote.getExportStr()));
        // cc/dd/c.bin is the stored path of the source file, c.txt the file name and
        // CONTENT.length the expected size.
        ticket.addRequest(new CopyData(from, null, to, to, "c.txt", "cc/dd/c.bin", CONTENT.length, map, "boid", "generic"));
        return TestServer.postForm(TestServer.fcs("copy"), Map.of("jobTicket", ticket.getExportStr()));
    }

    /** Posts a copy, answers the hash name of the copy. */
    private String copy(JobTicket ticket, String from, String to, String url, JobTicket remote) throws Exception {
        TestServer.Answer a = post(ticket, from, to, url, remote);
        assertEquals(200, a.status, a.text());
        // The copy answers with a check-in style response; its size is a decimal string and its
        // hash name is relative to the destination location.
        CheckinResponse r = new CheckinResponse(new JobReceipt(a.text().trim()).getResponses().get(0));
        assertEquals(Integer.toString(CONTENT.length), r.getSize());
        return r.getHashName();
    }

    @Test
    void copyFromAnotherServersUrl() throws Exception {
        Files.createDirectories(there.resolve("cc/dd"));
        Files.write(there.resolve("cc/dd/c.bin"), CONTENT);
        JobTicket checkout = ticket("checkout");
        checkout.addRequest(new CheckoutData("there", "there", "cc/dd/c.bin", "c.txt", "", CONTENT.length, false));
        JobTicket ticket = ticket("copy");
        // Setting this server's FCS URL makes it pull the file from the remote URL, then store it
        // locally.
        ticket.setFcsURL(TestServer.start() + "/servlet/fcs");
        // The remote URL points at the other server's checkout servlet, which runs the embedded
        // checkout ticket for location there.
        String hash = copy(ticket, "there", "here", TestServer.startOther() + "/servlet/fcs/checkout", checkout);
        // The hash name resolves under here, the destination.
        assertArrayEquals(CONTENT, Files.readAllBytes(here.resolve(hash)));
    }

    @Test
    void copyToAnotherServerAsAMultipartCheckin() throws Exception {
        Files.createDirectories(here.resolve("cc/dd"));
        Files.write(here.resolve("cc/dd/c.bin"), CONTENT);
        JobTicket checkin = ticket("checkin");
        checkin.addRequest(new CheckinData("there", "there", ""));
        // no fcsUrl: the destination is the URL of the embedded map
        String hash = copy(ticket("copy"), "here", "there", TestServer.startOther() + "/servlet/fcs/checkin", checkin);
        // The copy is read back from there, since the file was pushed to the other server's
        // check-in.
        assertArrayEquals(CONTENT, Files.readAllBytes(there.resolve(hash)));
    }

    /** Another server that answers every check-out with these headers and body. */
    private static HttpServer other(Map<String, String> headers, byte[] body) throws IOException {
        // Port 0 picks a free port; tests read the real one from getAddress().getPort().
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            // The request body is drained before replying, and every request gets the same headers
            // and body.
            exchange.getRequestBody().readAllBytes();
            headers.forEach(exchange.getResponseHeaders()::add);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        return other;
    }

    @Test
    void aWrongChecksumFooterFailsTheCopyFromAnotherServer() throws Exception {
        // Same footer layout as the server produces on checkout, but its checksum does not match
        // CONTENT.
        String footer = "--\r\nContent-Disposition: form-data; name=\"checksumfooter\"\r\n" + "0".repeat(32) + "\r\n";
        // The networkcheckoutchecksum reply header announces that a footer follows the file bytes.
        HttpServer other = other(Map.of("Content-Type", "text/plain", "networkcheckoutchecksum", "true",
                "Content-Disposition", "attachment; filename=\"c.txt\""), (new String(CONTENT, StandardCharsets.UTF_8) + footer).getBytes(StandardCharsets.UTF_8));
        try {
            JobTicket ticket = ticket("copy");
            ticket.setFcsURL(TestServer.start() + "/servlet/fcs");
            TestServer.Answer a = post(ticket, "there", "here", "http://127.0.0.1:" + other.getAddress().getPort() + "/", ticket("checkout"));
            // The mismatch fails the copy with 400 and the text "Network Checksum Failed".
            assertEquals(400, a.status, a.text());
            assertTrue(a.text().contains("Network Checksum Failed"), a.text());
        } finally {
            other.stop(0);
        }
    }

    @Test
    void aGzipAnswerFromAnotherServerIsUnpacked() throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(CONTENT);
        }
        // The stub returns gzip data named c.txt.gz; the stored copy equals CONTENT, so the copy
        // unpacks it before storing.
        HttpServer other = other(Map.of("Content-Type", "application/gzip", "Content-Disposition", "attachment; filename=\"c.txt.gz\""), gz.toByteArray());
        try {
            JobTicket ticket = ticket("copy");
            ticket.setFcsURL(TestServer.start() + "/servlet/fcs");
            String hash = copy(ticket, "there", "here", "http://127.0.0.1:" + other.getAddress().getPort() + "/", ticket("checkout"));
            assertArrayEquals(CONTENT, Files.readAllBytes(here.resolve(hash)));
        } finally {
            other.stop(0);
        }
    }
}
