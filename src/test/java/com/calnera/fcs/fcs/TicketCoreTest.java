/*
 * Tests the ticket-handling jobs through the test server. ping and fcsInit report the server's
 * time, and fileping tells, for each request, whether its stored file exists. The servlet must
 * refuse a missing action, a malformed ticket and a ticket sent twice. fileLocation and
 * filePingTicket build the locations and tickets, and the other storage tests reuse fileLocation.
 * The clean-up test shortens ticket ageing through system properties and clears them in finally.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.TestServer;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.FilePingData;
import com.calnera.fcs.common.FilePingResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.jdl.bosLocationSt;
import com.calnera.util.MxXMLUtils;
import com.calnera.util.Security;

import matrix.db.TicketParam;

/** The jobs the ticket core carries: ping, fcsInit, fileping, and the front door's error paths. */
class TicketCoreTest {
    @TempDir
    Path store;

    /**
     * A file-protocol location rooted at dir; requests refer to it by this name.
     */
    static bosLocationSt fileLocation(String name, Path dir) {
        bosLocationSt loc = new bosLocationSt();
        loc.locationName = name;
        loc.protocol = "file";
        loc.pathName = dir.toString();
        return loc;
    }

    /**
     * Writes a 3-byte stored file, then asks about it and about a hash never written. Each call
     * builds a new ticket, so repeated calls give distinct tickets even though the file is simply
     * rewritten.
     */
    private String filePingTicket() throws Exception {
        Files.createDirectories(store.resolve("ab/cd"));
        Files.write(store.resolve("ab/cd/stored.bin"), new byte[] {1, 2, 3});
        JobTicket ticket = CommonFunctions.createTicket(null, "fileping", new TicketParam());
        CommonFunctions.addLocation(ticket, fileLocation("store1", store));
        ticket.addRequest(new FilePingData("store1", "store1", "ab/cd/stored.bin", "stored.bin", "", 3));
        ticket.addRequest(new FilePingData("store1", "store1", "ab/cd/missing.bin", "missing.bin", "", 3));
        return ticket.getExportStr();
    }

    @Test
    void pingAnswersTheServerTime() throws Exception {
        // Taken before the request, so any correct server time is at least this value.
        long before = System.currentTimeMillis();
        TestServer.Answer a = TestServer.send("GET", TestServer.fcs("ping"), null, null);
        assertEquals(200, a.status);
        String text = a.text().trim();
        assertTrue(text.startsWith("System Current Time: "), text);
        assertTrue(Long.parseLong(text.substring("System Current Time: ".length())) >= before);
    }

    @Test
    void fcsInitAnswersTheEncryptedServerTime() throws Exception {
        long before = System.currentTimeMillis();
        HashMap<String, Object> info = new HashMap<>();
        // sendTicket fills info with details of the answer, including the server's version string.
        String answer = FcsClient.sendTicket("fcsInit", "", TestServer.fcs("fcsInit"), null, info, null);
        assertEquals(FcsVersion.getCurrentVersionString(), info.get("ds_fcsversion"));
        // Undoes the answer's encoding in reverse order: Base64 decoding, then decryption, then
        // inflating to XML text.
        String xml = MxXMLUtils.inflate(Security.deCrypt(Mime64.decode(answer)));
        Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
        assertEquals("fcsInit", root.getName());
        assertTrue(MxXMLUtils.getElementValueLong(root, "mcsServerTime") >= before);
    }

    @Test
    void filePingTellsWhichFilesExist() throws Exception {
        TestServer.Answer a = TestServer.postForm(TestServer.fcs("fileping"), Map.of("jobTicket", filePingTicket()));
        assertEquals(200, a.status, a.text());
        assertTrue(a.header("Content-Type").startsWith("text/plain"));
        // Responses follow the order of the requests, so the first is the stored file and the
        // second the missing one.
        List<Element> responses = new JobReceipt(a.text().trim()).getResponses();
        assertEquals(2, responses.size());
        assertTrue(new FilePingResponse(responses.get(0)).getExisten());
        assertFalse(new FilePingResponse(responses.get(1)).getExisten());
        assertEquals("stored.bin", new FilePingResponse(responses.get(0)).getFileName());
        assertEquals("missing.bin", new FilePingResponse(responses.get(1)).getFileName());
    }

    @Test
    void frontDoorRefusesBadRequests() throws Exception {
        // A request to the servlet path with no action gives 400.
        TestServer.Answer missing = TestServer.send("GET", TestServer.start() + "/servlet/fcs", null, null);
        assertEquals(400, missing.status);
        assertTrue(missing.text().contains("Missing action"), missing.text());

        // Text that does not parse as a ticket is refused with 400 before any job runs.
        TestServer.Answer bad = TestServer.postForm(TestServer.fcs("fileping"), Map.of("jobTicket", "not a ticket"));
        assertEquals(400, bad.status);
        assertTrue(bad.text().contains("FCS Bad ticket"), bad.text());

        String ticket = filePingTicket();
        assertEquals(200, TestServer.postForm(TestServer.fcs("fileping"), Map.of("jobTicket", ticket)).status);
        // The same ticket under the prefixed field name is still recognised and refused, so the
        // processed-ticket check covers both field names.
        TestServer.Answer again = TestServer.postForm(TestServer.fcs("fileping"), Map.of("__fcs__jobTicket", ticket));
        assertEquals(400, again.status);
        assertTrue(again.text().contains("Job has already been processed or is expired"), again.text());
    }

    @Test
    void cleanupDropsOnlyExpiredTicketsFromTheProcessedList() throws Exception {
        // Tickets older than two seconds count as expired, and the clean-up count is lowered to 1.
        System.setProperty("ematrix.fcs.ticket.max_age", "2");
        System.setProperty("ematrix.fcs.ticket.cleanup_count", "1");
        try {
            for (int i = 0; i < 2; i++) {
                // Two distinct tickets go into the processed list before they are left to expire.
                assertEquals(200, TestServer.postForm(TestServer.fcs("fileping"), Map.of("jobTicket", filePingTicket())).status);
            }
            // 2.5 s puts the two earlier tickets past the two-second limit.
            Thread.sleep(2500);
            // the clean-up after this ticket drops the expired ones before it, and keeps it
            String ticket = filePingTicket();
            assertEquals(200, TestServer.postForm(TestServer.fcs("fileping"), Map.of("jobTicket", ticket)).status);
            // The clean-up kept the new ticket in the processed list, so sending it again is still
            // refused.
            TestServer.Answer again = TestServer.postForm(TestServer.fcs("fileping"), Map.of("jobTicket", ticket));
            assertEquals(400, again.status);
            assertTrue(again.text().contains("Job has already been processed or is expired"), again.text());
        } finally {
            System.clearProperty("ematrix.fcs.ticket.max_age");
            System.clearProperty("ematrix.fcs.ticket.cleanup_count");
        }
    }
}
