/*
 * Drives the storage jobs of the file server end to end. Each test writes files into temporary
 * directories that act as file-protocol locations, builds a job ticket from those locations and
 * request objects, and posts it as a form field to the test server. It then checks the parsed
 * receipt or the files left on disk. The ticket and post helpers carry every request, so a test
 * only states its locations and requests. Tests that change server behaviour through system
 * properties set them just before the calls and clear them in a finally block, so later tests see
 * the defaults.
 */
package com.calnera.fcs.fcs;

import static com.calnera.fcs.fcs.TicketCoreTest.fileLocation;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.TestServer;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.CopyData;
import com.calnera.fcs.common.DeleteData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.ListStorageData;
import com.calnera.fcs.common.LsStorageResponse;
import com.calnera.fcs.common.RechecksumData;
import com.calnera.fcs.common.RechecksumResponse;
import com.calnera.fcs.common.StorageEntryResponse;
import com.calnera.jdl.bosLocationSt;

import matrix.db.TicketParam;

/** The storage jobs on file locations, over HTTP through the real web.xml. */
class StorageJobsTest {
    /**
     * Twenty-two bytes of UTF-8. Several tests derive sizes and thresholds from DATA.length, so
     * changing the text changes those numbers too.
     */
    static final byte[] DATA = "stored bytes of a file".getBytes(StandardCharsets.UTF_8);

    /**
     * JUnit gives each test a fresh empty directory here, so files from one test never show up in
     * another test's listing or copy checks.
     */
    @TempDir
    Path store;
    /**
     * A second location root, so copies between locations land where the tests can check them
     * apart from the source.
     */
    @TempDir
    Path other;

    /** A Protocol whose hard links always fail, plugged in as the storage type "nolink". */
    public static class NoLinkProtocol extends FileProtocol {
        /**
         * Passes straight to FileProtocol, so only link creation differs from a plain file
         * location.
         */
        public NoLinkProtocol(FcsContext context, Location location) {
            super(context, location);
        }

        /**
         * Throwing here makes a same-location copy above the hard-link threshold take its
         * byte-copy path. The hard-link test checks this through a location whose protocol is
         * nolink.
         */
        protected String createHardLink(String filePath, String parentPath) throws FcsException {
            throw new FcsException("no hard links here");
        }
    }

    /**
     * Creates the parent folders first so hash names with subfolders, such as ab/cd/one.bin, can
     * be written. Returns the written path for later timestamp and identity checks.
     */
    static Path put(Path dir, String hash, byte[] data) throws Exception {
        Path p = dir.resolve(hash);
        Files.createDirectories(p.getParent());
        return Files.write(p, data);
    }

    /**
     * Adds every location before any request, then exports the ticket as the string sent in the
     * jobTicket field. Each request object must be a RequestData, or the cast throws
     * ClassCastException.
     */
    static String ticket(String action, List<bosLocationSt> locations, Object... requests) throws Exception {
        JobTicket t = CommonFunctions.createTicket(null, action, new TicketParam());
        for (bosLocationSt loc : locations) {
            CommonFunctions.addLocation(t, loc);
        }
        for (Object r : requests) {
            t.addRequest((com.calnera.fcs.common.RequestData) r);
        }
        return t.getExportStr();
    }

    /**
     * Fails with the response body as the message on any status but 200. Otherwise it parses the
     * trimmed body as a receipt and returns its response elements in order.
     */
    static List<Element> post(String action, Map<String, String> fields) throws Exception {
        TestServer.Answer a = TestServer.postForm(TestServer.fcs(action), fields);
        assertEquals(200, a.status, a.text());
        return new JobReceipt(a.text().trim()).getResponses();
    }

    @Test
    void rechecksumAnswersEachStoredFilesChecksum() throws Exception {
        put(store, "ab/cd/one.bin", DATA);
        String t = ticket("rechecksum", List.of(fileLocation("store1", store)),
                new RechecksumData("store1", "store1", "ab/cd/one.bin", "one.bin", "", DATA.length));
        List<Element> responses = post("rechecksum", Map.of("jobTicket", t));
        assertEquals(1, responses.size());
        // The server's checksum must equal the lower-case hex MD5 of DATA, and the hash and file
        // names are echoed from the request.
        assertEquals(Streams.md5(DATA), new RechecksumResponse(responses.get(0)).getChecksum());
        assertEquals("ab/cd/one.bin", new RechecksumResponse(responses.get(0)).getHashName());
        assertEquals("one.bin", new RechecksumResponse(responses.get(0)).getFileName());
    }

    @Test
    void deleteRemovesFilesUnlessTheSettingMakesItASimulation() throws Exception {
        Path one = put(store, "ab/cd/one.bin", DATA);
        Path two = put(store, "ab/cd/two.bin", DATA);
        String t = ticket("delete", List.of(fileLocation("store1", store)), new DeleteData("store1", "store1", "ab/cd/one.bin"));
        // Uses postForm directly because a successful delete answers an empty body, not a receipt
        // that post could parse.
        TestServer.Answer a = TestServer.postForm(TestServer.fcs("delete"), Map.of("jobTicket", t));
        assertEquals(200, a.status, a.text());
        assertEquals(0, a.body.length);
        assertFalse(Files.exists(one));

        // With this setting false, the delete job answers as before but leaves the file in place,
        // as the check on two.bin below proves.
        System.setProperty("ematrix.fcs.delete.file", "false");
        try {
            t = ticket("delete", List.of(fileLocation("store1", store)), new DeleteData("store1", "store1", "ab/cd/two.bin"));
            a = TestServer.postForm(TestServer.fcs("delete"), Map.of("jobTicket", t));
        } finally {
            // Cleared even if building or posting the ticket throws, so no later delete test runs
            // as a simulation.
            System.clearProperty("ematrix.fcs.delete.file");
        }
        assertEquals(200, a.status, a.text());
        assertEquals(0, a.body.length);
        assertTrue(Files.exists(two));
    }

    @Test
    void listStoragePagesThroughOldEnoughFilesEachOnce() throws Exception {
        // One hour ago, well past the 60 000 ms passed in each request. b/new keeps its current
        // time, and the expected list leaves it out.
        FileTime old = FileTime.fromMillis(System.currentTimeMillis() - 3600_000L);
        List<String> expected = List.of("a/1", "a/2", "b/c/3", "b/c/4", "d5");
        for (String name : expected) {
            Files.setLastModifiedTime(put(store, name, DATA), old);
        }
        put(store, "b/new", DATA);
        List<String> listed = new ArrayList<>();
        // An empty next entry starts the listing at the beginning. Each page's next entry is sent
        // back in the following request.
        String next = "";
        int pages = 0;
        do {
            // The ticket carries no locations. The directory to list is passed in the request
            // itself, with at most 2 entries per page.
            String t = ticket("liststorage", List.of(), new ListStorageData("store1", "store1", "", store.toString(), next, 2, 60_000L));
            LsStorageResponse page = new LsStorageResponse(post("liststorage", Map.of("jobTicket", t)).get(0));
            assertTrue(page.getEntries().size() <= 2);
            page.getEntries().forEach(e -> listed.add(new StorageEntryResponse(e).getEntry()));
            next = page.getNextEntry();
            pages++;
        } while (!next.isEmpty() && pages < 10);
        // The five old files must come back in this order, with none repeated across pages.
        assertEquals(expected, listed);
        // Five entries at two per page give pages of 2, 2 and 1, so the third page must end the
        // listing.
        assertEquals(3, pages);
    }

    /**
     * Builds a copy of one stored hash from location src to dst under the fixed file name a.txt.
     * The size argument is the size the request declares, not the stored size.
     */
    private String copyTicket(List<bosLocationSt> locs, String src, String dst, String hash, long size) throws Exception {
        return ticket("copy", locs, new CopyData(src, "", dst, dst, "a.txt", hash, size, new HashMap<String, String>(), "", ""));
    }

    /**
     * Reads only the first response, since each copy ticket carries one request.
     */
    private CheckinResponse copy(String ticket) throws Exception {
        return new CheckinResponse(post("copy", Map.of("jobTicket", ticket)).get(0));
    }

    @Test
    void copyToAnotherLocationStoresTheSameBytesUnderANewHash() throws Exception {
        put(store, "ab/cd/src.bin", DATA);
        CheckinResponse r = copy(copyTicket(List.of(fileLocation("src", store), fileLocation("dst", other)), "src", "dst", "ab/cd/src.bin", DATA.length));
        // The copy gets its own hash name rather than the source's, and its bytes are read back
        // from the destination root.
        assertNotEquals("ab/cd/src.bin", r.getHashName());
        assertEquals(String.valueOf(DATA.length), r.getSize());
        assertArrayEquals(DATA, Files.readAllBytes(other.resolve(r.getHashName())));
    }

    @Test
    void copyWithinOneLocationHardLinksAboveTheThresholdAndFallsBackToACopy() throws Exception {
        Path src = put(store, "ab/cd/src.bin", DATA);
        // Same directory as store1 but with protocol nolink, which the property set next maps to
        // NoLinkProtocol.
        bosLocationSt noLink = fileLocation("store1", store);
        noLink.protocol = "nolink";
        System.setProperty("ematrix.fcs.protocol.nolink", NoLinkProtocol.class.getName());
        try {
            // below 0: never a link
            Path plain = store.resolve(copy(copyTicket(List.of(fileLocation("store1", store)), "store1", "store1", "ab/cd/src.bin", DATA.length)).getHashName());
            // With no threshold property set, a same-location copy must be a separate file, not a
            // link to the source.
            assertFalse(Files.isSameFile(src, plain));
            // A threshold of 21 puts the 22-byte file above it, so the next copy must be a hard
            // link sharing the source's file.
            System.setProperty("ematrix.fcs.hardlink_threshold", String.valueOf(DATA.length - 1));
            Path link = store.resolve(copy(copyTicket(List.of(fileLocation("store1", store)), "store1", "store1", "ab/cd/src.bin", DATA.length)).getHashName());
            assertTrue(Files.isSameFile(src, link));
            // The same copy through the nolink location fails to link and must fall back to a
            // separate file.
            Path fallback = store.resolve(copy(copyTicket(List.of(noLink), "store1", "store1", "ab/cd/src.bin", DATA.length)).getHashName());
            assertFalse(Files.isSameFile(src, fallback));
            // All three ways must end with the same bytes as the source.
            for (Path p : List.of(plain, link, fallback)) {
                assertArrayEquals(DATA, Files.readAllBytes(p));
            }
        } finally {
            System.clearProperty("ematrix.fcs.hardlink_threshold");
            System.clearProperty("ematrix.fcs.protocol.nolink");
        }
    }

    @Test
    void copyFailsAndLeavesNothingWhenTheDataIsShorterThanItsSize() throws Exception {
        put(store, "ab/cd/src.bin", DATA);
        // Declares 32 bytes while only 22 are stored, so the copy runs out of data before reaching
        // the declared size.
        String t = copyTicket(List.of(fileLocation("src", store), fileLocation("dst", other)), "src", "dst", "ab/cd/src.bin", DATA.length + 10);
        TestServer.Answer a = TestServer.postForm(TestServer.fcs("copy"), Map.of("jobTicket", t));
        assertEquals(400, a.status);
        assertTrue(a.text().contains("copyInternal file data size does not match file metadata size"), a.text());
        // Files.walk also returns directories, so only regular files are counted. None may be left
        // in the destination after the failed copy.
        try (Stream<Path> files = Files.walk(other)) {
            assertEquals(0, files.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void checkoutAndCheckinStoresSeveralSourcesAsOneZipAndOneAsIs() throws Exception {
        byte[] second = "second source".getBytes(StandardCharsets.UTF_8);
        put(store, "ab/cd/one.bin", DATA);
        put(store, "ab/cd/two.bin", second);
        List<bosLocationSt> src = List.of(fileLocation("src", store));
        List<bosLocationSt> dst = List.of(fileLocation("dst", other));
        // Two sources in one checkout. The first has folder docs and the second none, which
        // decides the entry names inside the zip.
        String checkout = ticket("checkout", src,
                new CheckoutData("src", "src", "ab/cd/one.bin", "one.txt", "docs", DATA.length, false),
                new CheckoutData("src", "src", "ab/cd/two.bin", "two.txt", "", second.length, false));
        // The check-in request carries no file name; the server names the result, here a zip.
        String checkin = ticket("checkin", dst, new CheckinData("dst", "dst", ""));
        CheckinResponse r = new CheckinResponse(post("checkoutAndCheckin", Map.of("checkoutTicket", checkout, "checkinTicket", checkin)).get(0));
        assertTrue(r.getFileName().endsWith(".zip"), r.getFileName());
        Path zip = other.resolve(r.getHashName());
        // The reported size is the size of the zip as stored, not the sum of the source sizes.
        assertEquals(String.valueOf(Files.size(zip)), r.getSize());
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            // Reads each entry fully before moving on, keyed by its path in the archive.
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        assertEquals(2, entries.size());
        assertArrayEquals(DATA, entries.get("docs/one.txt"));
        assertArrayEquals(second, entries.get("two.txt"));

        // Built by hand rather than through ticket, because the output file name must be set on
        // the ticket itself.
        JobTicket one = CommonFunctions.createTicket(null, "checkout", new TicketParam());
        CommonFunctions.addLocation(one, src.get(0));
        one.addRequest(new CheckoutData("src", "src", "ab/cd/one.bin", "one.txt", "", DATA.length, false));
        one.setOutputFileName("copy.txt");
        checkin = ticket("checkin", dst, new CheckinData("dst", "dst", ""));
        r = new CheckinResponse(post("checkoutAndCheckin", Map.of("checkoutTicket", one.getExportStr(), "checkinTicket", checkin)).get(0));
        // With a single source, the stored file takes the output name and holds the source bytes
        // unzipped.
        assertEquals("copy.txt", r.getFileName());
        assertArrayEquals(DATA, Files.readAllBytes(other.resolve(r.getHashName())));
    }

    @Test
    void aboutAndUnknownActionsAnswerTheServerState() throws Exception {
        // The ticket's parameter names this server, so processing it puts the server under that
        // name in the agent list the about answer reports.
        String server = TestServer.start();
        JobTicket t = CommonFunctions.createTicket(null, "delete", new TicketParam(server));
        CommonFunctions.addLocation(t, fileLocation("store1", store));
        t.addRequest(new DeleteData("store1", "store1", "ab/cd/none.bin"));
        // Deleting a hash that does not exist still answers 200, and the processed ticket raises
        // the ticket count checked below.
        assertEquals(200, TestServer.postForm(TestServer.fcs("delete"), Map.of("jobTicket", t.getExportStr())).status);
        // An unknown action gets the same about receipt as the about action itself.
        for (String action : List.of("about", "noSuchAction")) {
            TestServer.Answer a = TestServer.send("GET", TestServer.fcs(action), null, null);
            assertEquals(200, a.status, a.text());
            Element about = new JobReceipt(a.text().trim()).getResponses().get(0);
            assertEquals(FcsVersion.getCurrentVersionString(), about.getChildText("version"));
            assertTrue(Long.parseLong(about.getChildText("ticketCount")) >= 1);
            // get throws if no agent element carries this server's name, which fails the test.
            Element agent = about.getChildren("agent").stream().filter(e -> server.equals(e.getAttributeValue("name"))).findFirst().get();
            assertTrue(agent.getChildren("item").stream().anyMatch(i -> "Current Items".equals(i.getAttributeValue("name"))));
            assertTrue(agent.getChildren("item").stream().anyMatch(i -> "Agent Connect String".equals(i.getAttributeValue("name"))
                    && server.equals(i.getText())));
        }
    }
}
