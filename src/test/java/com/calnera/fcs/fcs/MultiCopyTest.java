/*
 * Tests the multiCopy endpoint, which copies stored files from location src into location dst
 * under new hash names and answers a receipt. Each FileCopyData lists source files, and its
 * embedded map chooses where the bytes come from. They can come from this server, from another
 * started server through an embedded checkout ticket, or from a media URL under FdlUrl. ticket()
 * writes the source files and sets up both locations, and check() compares every receipt response
 * with FILES and the copy in dst. The static block must run before the first multiCopy, so that
 * ThreeChannels is the chooser in use.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.TestServer;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FileCopyData;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.util.Security;

import matrix.db.TicketParam;

/** /multiCopy: files copied into a destination location under new hash names, from this or another server. */
class MultiCopyTest {
    static {
        // read once, when the first multiCopy loads MCopyService
        System.setProperty("ematrix.fcs.channel_number_chooser", ThreeChannels.class.getName());
    }

    /** Three channels for a copy item with a media URL. */
    public static class ThreeChannels implements ChannelNumberChooser {
        public int getNumberOfChannel(String srcFileName, String destFormat, String destOid, long fileSize, String fdlUrl) {
            // Only copy items with a media URL get three channels, so only the media-URL test
            // copies over several channels.
            return fdlUrl == null ? 1 : 3;
        }
    }

    @TempDir
    Path src;
    @TempDir
    Path dst;

    /**
     * The two contents differ in length, so a size or a copy mixed up between them would fail
     * check().
     */
    private static final Map<String, byte[]> FILES = Map.of("one", "first file".getBytes(StandardCharsets.UTF_8),
        "two", "second file, longer".getBytes(StandardCharsets.UTF_8));

    /** A copy request of the named source files (stored as aa/bb/NAME.bin) with the embedded ticket map given. */
    private static FileCopyData copy(Map<String, String> embedded, String dbChecksum, boolean warnOnly, String... names) throws Exception {
        FileCopyData data = new FileCopyData("src", null, "dst", "dst");
        for (String n : names) {
            // The file is named NAME.txt at aa/bb/NAME.bin with its true length, and the last flag
            // is true exactly when a db checksum is given.
            data.addToFilesMap(n + ".txt", "aa/bb/" + n + ".bin", FILES.get(n).length, "boid", "generic", dbChecksum, warnOnly, dbChecksum != null);
        }
        data.setEmbededTicket(new HashMap<>(embedded));
        return data;
    }

    private JobTicket ticket(String type) throws Exception {
        // Both source files are written on every call, so any test's requests find them.
        Files.createDirectories(src.resolve("aa/bb"));
        for (String n : FILES.keySet()) {
            Files.write(src.resolve("aa/bb/" + n + ".bin"), FILES.get(n));
        }
        JobTicket ticket = CommonFunctions.createTicket(null, type, new TicketParam());
        // The ticket's FCS URL is the started test server, which the same-server test passes back
        // as the embedded "url".
        ticket.setFcsURL(TestServer.start() + "/servlet/fcs");
        CommonFunctions.addLocation(ticket, TicketCoreTest.fileLocation("src", src));
        CommonFunctions.addLocation(ticket, TicketCoreTest.fileLocation("dst", dst));
        return ticket;
    }

    /** A checkout ticket of the other server for the named source files. */
    private String checkoutTicket(String handler, String... names) throws Exception {
        JobTicket ticket = ticket("checkout");
        ticket.setStreamHandlerType(handler);
        for (String n : names) {
            // One checkout request per name; handler is null or "zip" and sets the ticket's stream
            // handler type.
            ticket.addRequest(new CheckoutData("src", "src", "aa/bb/" + n + ".bin", n + ".txt", "", FILES.get(n).length, false));
        }
        return ticket.getExportStr();
    }

    private static TestServer.Answer post(JobTicket ticket) throws Exception {
        return TestServer.postForm(TestServer.fcs("multiCopy"), Map.of("jobTicket", ticket.getExportStr()));
    }

    /** Checks each copy in dst against its source, by the file name in the receipt. */
    private void check(TestServer.Answer a, int count) throws Exception {
        assertEquals(200, a.status, a.text());
        List<Element> responses = new JobReceipt(a.text().trim()).getResponses();
        assertEquals(count, responses.size());
        for (Element e : responses) {
            CheckinResponse r = new CheckinResponse(e);
            // The receipt name "one.txt" maps back to the FILES key "one"; the size is compared as
            // text, and the copy is read from dst by its hash name.
            byte[] expected = FILES.get(r.getFileName().replace(".txt", ""));
            assertEquals(Integer.toString(expected.length), r.getSize());
            assertArrayEquals(expected, Files.readAllBytes(dst.resolve(r.getHashName())));
        }
    }

    @Test
    void multiCopyFromThisServer() throws Exception {
        JobTicket ticket = ticket("multiCopy");
        ticket.addRequest(copy(Map.of("url", ticket.getFcsURL()), null, false, "one", "two"));
        check(post(ticket), 2);
    }

    @Test
    void multiCopyFromAnotherServerWhateverItsAnswer() throws Exception {
        String other = TestServer.startOther() + "/servlet/fcs";
        JobTicket ticket = ticket("multiCopy");
        ticket.addCKSumCHK(true);
        Map<String, String> both = Map.of("url", other, "__fcs__jobTicket", checkoutTicket(null, "one", "two"));
        ticket.addRequest(copy(both, null, false, "one", "two"));
        // the same embedded ticket again: it is refreshed for every request after the first
        ticket.addRequest(copy(both, null, false, "one", "two"));
        ticket.addRequest(copy(Map.of("url", other, "__fcs__jobTicket", checkoutTicket("zip", "one", "two")), null, false, "one", "two"));
        ticket.addRequest(copy(Map.of("url", other, "__fcs__jobTicket", checkoutTicket(null, "two")), null, false, "two"));
        // Seven responses: two for each of the first three requests and one for the last.
        check(post(ticket), 7);
    }

    @Test
    void multiCopyOverSeveralChannelsFromAMediaUrl() throws Exception {
        JobTicket ticket = ticket("multiCopy");
        ticket.addCKSumCHK(true);
        // Same list layout as in MediaTest's url, with an expiration of 600000 ms, ten minutes
        // from now.
        ArrayList<Object> arg = new ArrayList<>(List.of(TicketCoreTest.fileLocation("src", src), "", "aa/bb/two.bin", "two.txt",
            (long) FILES.get("two").length, System.currentTimeMillis(), 600000L, false));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeObject(arg);
        }
        String media = TestServer.startOther() + "/servlet/fcs/media?arg="
            + URLEncoder.encode(Mime64.encode(Security.encrypt(bytes.toByteArray())), StandardCharsets.UTF_8);
        // The FdlUrl entry gives the media URL on the other server, which ThreeChannels answers
        // with three channels.
        ticket.addRequest(copy(Map.of("url", "http://elsewhere", "FdlUrl", media), null, false, "two"));
        // the media URL is refreshed for every request after the first; zipped ranges here
        ticket.addRequest(copy(Map.of("url", "http://elsewhere", "FdlUrl", media, "zip", "true"), null, false, "two"));
        // One response per request, each holding the copy of two.txt.
        check(post(ticket), 2);
    }

    @Test
    void remoteMultiCopyFailsOnABadDbChecksumUnlessWarnOnlyAndOnAFailedCheckout() throws Exception {
        String other = TestServer.startOther() + "/servlet/fcs";
        JobTicket warn = ticket("multiCopy");
        warn.addRequest(copy(Map.of("url", other, "__fcs__jobTicket", checkoutTicket(null, "one")), "0badc0de", true, "one"));
        // With warnOnly true the mismatching db checksum does not stop the copy, and check()
        // passes.
        check(post(warn), 1);

        JobTicket strict = ticket("multiCopy");
        strict.addRequest(copy(Map.of("url", other, "__fcs__jobTicket", checkoutTicket(null, "one")), "0badc0de", false, "one"));
        // The same mismatch without warnOnly makes the whole multiCopy answer 400.
        assertEquals(400, post(strict).status);

        JobTicket missing = ticket("multiCopy");
        missing.addRequest(copy(Map.of("url", other, "__fcs__jobTicket", checkoutTicket(null, "two")), null, false, "two"));
        // The source is deleted after the checkout ticket is built, so the other server's checkout
        // fails; that failure reaches the multiCopy as a 404 answer whose text contains "404".
        Files.delete(src.resolve("aa/bb/two.bin"));
        TestServer.Answer a = post(missing);
        assertEquals(404, a.status, a.text());
        assertTrue(a.text().contains("404"), a.text());
    }
}
