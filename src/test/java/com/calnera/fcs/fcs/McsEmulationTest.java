/*
 * Sends XML request messages to the mcsEmulation endpoint, either in plain text behind a
 * "::IsNotEncrypted::" prefix or encrypted and Mime64-encoded, and follows the tickets it answers
 * through the checkin and checkout endpoints. The class points the local store at a temporary
 * directory before any test and clears that setting after the last one. The first test chains the
 * steps in order: a preCheckin ticket, a multipart checkin, the receipt, checkout tickets in zip
 * and multipart form, and finally delete. The second test checks the errors for an unknown
 * location and for a message sent twice.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.TestServer;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.Resources;
import com.calnera.util.Security;

/** mcsEmulation, and the whole flow of an index client on the started web app. */
class McsEmulationTest {
    @TempDir
    static Path store;

    /** The local locations store in a temporary directory, not in the shared default store. */
    @BeforeAll
    static void localStore() {
        System.setProperty("ematrix.fcs.local_store", store.toString());
    }

    @AfterAll
    static void defaultLocalStore() {
        System.clearProperty("ematrix.fcs.local_store");
    }

    private static String message(String action, String location, String more) {
        // Each message gets a fresh id from Resources.nextRand and the current time; sending the
        // same text a second time is rejected as already processed.
        return "<request><id>" + Resources.nextRand() + "</id><timeStamp>" + System.currentTimeMillis() + "</timeStamp><action>"
                + action + "</action><location>" + location + "</location>" + more + "</request>";
    }

    private static TestServer.Answer emulate(String msg) throws Exception {
        return TestServer.postForm(TestServer.fcs("mcsEmulation"), Map.of("msg", msg));
    }

    @Test
    void indexClientFlowChecksInChecksOutAndDeletes() throws Exception {
        // A count of 2 matches the two files posted in the checkin below, and the answer body is
        // the checkin ticket.
        TestServer.Answer pre = emulate("::IsNotEncrypted::" + message("preCheckin", Location.LOCAL_LOCATION, "<count>2</count>"));
        assertEquals(200, pre.status, pre.text());
        String checkinTicket = pre.text().trim();

        // The first file ends in CRLF, so in the multipart checkout below its bytes appear as
        // "first\r\n" just before a blank line and the boundary.
        byte[] a = "first\r\n".getBytes(StandardCharsets.UTF_8);
        byte[] b = "second".getBytes(StandardCharsets.UTF_8);
        TestServer.Answer in = CheckinTest.post(Map.of(), CheckinTest.multipart("jobTicket", checkinTicket, "a.txt", a, "b.txt", b));
        assertEquals(200, in.status, in.text());
        String receipt = in.text().trim();
        List<Element> responses = new JobReceipt(receipt).getResponses();
        // The responses follow the order of the posted parts; each hash name is resolved inside
        // the temporary store.
        Path fileA = store.resolve(new CheckinResponse(responses.get(0)).getHashName());
        Path fileB = store.resolve(new CheckinResponse(responses.get(1)).getHashName());
        assertTrue(Files.exists(fileA) && Files.exists(fileB));

        // the encrypted form: Mime64 of Security.encrypt of the XML text
        String encrypted = Mime64.encode(Security.encrypt(message("checkout", Location.LOCAL_LOCATION,
                "<receipt>" + receipt + "</receipt><streamHandler>zip</streamHandler><outFileName>both.zip</outFileName>")
                .getBytes(StandardCharsets.UTF_8)));
        // The encrypted message is sent with a trailing CRLF, and the endpoint still accepts it.
        TestServer.Answer co = emulate(encrypted + "\r\n");
        assertEquals(200, co.status, co.text());
        String checkoutTicket = co.text().trim();
        TestServer.Answer zip = TestServer.postForm(TestServer.fcs("checkout"), Map.of("jobTicket", checkoutTicket));
        assertEquals(200, zip.status, zip.text());
        // The zip stream handler with outFileName makes the checkout answer one archive named
        // both.zip.
        assertTrue(zip.header("Content-Disposition").contains("both.zip"));

        // Without a stream handler the checkout answers a multipart body, in which each file's
        // bytes follow a blank line and come before a --mx boundary.
        TestServer.Answer one = TestServer.postForm(TestServer.fcs("checkout"), Map.of("jobTicket",
                emulate("::IsNotEncrypted::" + message("checkout", Location.LOCAL_LOCATION, "<receipt>" + receipt + "</receipt>")).text().trim()));
        assertEquals(200, one.status, one.text());
        assertTrue(one.text().contains("\r\n\r\nfirst\r\n\r\n--mx") && one.text().contains("\r\n\r\nsecond\r\n--mx"), one.text());

        TestServer.Answer del = emulate("::IsNotEncrypted::" + message("delete", Location.LOCAL_LOCATION, "<receipt>" + receipt + "</receipt>"));
        assertEquals(200, del.status, del.text());
        // Delete answers an empty body and removes both stored files.
        assertEquals("", del.text());
        assertFalse(Files.exists(fileA) || Files.exists(fileB));
    }

    @Test
    void unknownLocationAndReplayedMessageFail() throws Exception {
        TestServer.Answer unknown = emulate("::IsNotEncrypted::" + message("preCheckin", "nowhere", "<count>1</count>"));
        assertEquals(400, unknown.status);
        assertTrue(unknown.text().contains("Can't find resource bundle for location:nowhere"), unknown.text());

        String msg = "::IsNotEncrypted::" + message("preCheckin", Location.LOCAL_LOCATION, "<count>1</count>");
        // The first send of msg succeeds, so the identical second send fails only because it
        // repeats the message.
        assertEquals(200, emulate(msg).status);
        TestServer.Answer again = emulate(msg);
        assertEquals(400, again.status);
        assertTrue(again.text().contains("Job has already been processed or is expired"), again.text());
    }
}
