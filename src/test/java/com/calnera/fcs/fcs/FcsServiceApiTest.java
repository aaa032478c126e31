/*
 * Calls FcsService in-process, without HTTP, against temporary directories. Helpers come from
 * StorageJobsTest (put writes a file into a store and returns its path, ticket exports a ticket
 * built from locations and requests) and from TicketCoreTest.fileLocation. The tests cover
 * localCheckout into a root directory, including refusal of escaping paths and of a reused ticket.
 * They also cover checkout to one stream per file or one zip, checkin from either stream source
 * interface with removal of partial results on failure, and sendTicket, refresh and delete.
 */
package com.calnera.fcs.fcs;

import static com.calnera.fcs.fcs.StorageJobsTest.DATA;
import static com.calnera.fcs.fcs.StorageJobsTest.put;
import static com.calnera.fcs.fcs.StorageJobsTest.ticket;
import static com.calnera.fcs.fcs.TicketCoreTest.fileLocation;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.client.fcs.InputStreamSource;
import com.calnera.client.fcs.InputStreamSource_2;
import com.calnera.client.fcs.LocalFileSource;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.DeleteData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FilePingData;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.JobTicketXLife;

import matrix.db.TicketParam;

/** The public Java API, called in-process. */
class FcsServiceApiTest {
    /**
     * Second file content, distinct from DATA so each output can be told apart.
     */
    static final byte[] MORE = "more bytes".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path store;
    @TempDir
    Path root;

    /** Records what a local checkout reports. */
    static class Local implements LocalFileSource {
        final List<String> written = new ArrayList<>();
        final List<Map<String, String>> failed = new ArrayList<>();

        public void fileAvailable(String filePath) {
            written.add(filePath);
        }

        public void fileError(Map<String, String> metaData, Exception e) {
            failed.add(metaData);
        }
    }

    /**
     * The second request's relative path is the parameter, so a test can give it a path that
     * leaves the root.
     */
    private String checkoutTicket(String escapingPath) throws Exception {
        put(store, "ab/cd/abcdef.x1y", DATA);
        put(store, "ab/cd/ghijkl.x1y", MORE);
        return ticket("checkout", List.of(fileLocation("store1", store)),
                new CheckoutData("store1", "store1", "ab/cd/abcdef.x1y", "report.txt", "docs", DATA.length, false),
                new CheckoutData("store1", "store1", "ab/cd/ghijkl.x1y", "more.txt", escapingPath, MORE.length, false));
    }

    /**
     * Counts regular files at any depth; used to show that a failed check-in left nothing in the
     * store.
     */
    private long filesIn(Path dir) throws Exception {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).count();
        }
    }

    @Test
    void localCheckoutWritesBelowTheRootAndRefusesEscapingPaths() throws Exception {
        String t = checkoutTicket("../../escape");
        Local local = new Local();
        FcsService.localCheckout(t, local, root.toString());
        // The target is root, then the relative path, the hash directories and the hash base, with
        // the extension of the file name: docs with ab/cd/abcdef.x1y and report.txt gives
        // docs/ab/cd/abcdef.txt.
        Path written = root.resolve("docs/ab/cd/abcdef.txt");
        assertEquals(List.of(written.toString()), local.written);
        assertArrayEquals(DATA, Files.readAllBytes(written));
        // The escaping request goes to fileError with its hash name in the metadata, and nothing
        // is written outside the root.
        assertEquals(1, local.failed.size());
        assertEquals("ab/cd/ghijkl.x1y", local.failed.get(0).get("hashname"));
        assertFalse(Files.exists(root.resolve("../../escape")));

        // a used ticket is refused here, but JobTicketXLife takes it again
        assertThrows(FcsException.class, () -> FcsService.localCheckout(t, new Local(), root.toString()));
        Local again = new Local();
        JobTicketXLife.localCheckout(t, again, root.toString());
        assertEquals(List.of(written.toString()), again.written);
    }

    @Test
    void checkoutStreamsEachFileOrOneZipAndRefusesAWrongChecksum() throws Exception {
        Map<String, ByteArrayOutputStream> outs = new LinkedHashMap<>();
        // The callback gets the file name and a zip flag; computeIfAbsent gives one stream per
        // name and the LinkedHashMap keeps request order.
        FcsService.checkout(checkoutTicket(""), (name, isZip) -> outs.computeIfAbsent(name, n -> new ByteArrayOutputStream()));
        assertEquals(List.of("report.txt", "more.txt"), new ArrayList<>(outs.keySet()));
        assertArrayEquals(DATA, outs.get("report.txt").toByteArray());
        assertArrayEquals(MORE, outs.get("more.txt").toByteArray());

        JobTicket zipped = CommonFunctions.createTicket(null, "checkout", new TicketParam());
        CommonFunctions.addLocation(zipped, fileLocation("store1", store));
        zipped.addRequest(new CheckoutData("store1", "store1", "ab/cd/abcdef.x1y", "report.txt", "docs", DATA.length, false));
        zipped.addRequest(new CheckoutData("store1", "store1", "ab/cd/ghijkl.x1y", "more.txt", "", MORE.length, false));
        zipped.setStreamHandlerType("zip");
        List<Boolean> zipFlags = new ArrayList<>();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // With the zip handler the callback is asked once, with isZip true, for the single stream
        // that holds every file.
        FcsService.checkout(zipped.getExportStr(), (name, isZip) -> {
            zipFlags.add(isZip);
            return zip;
        });
        assertEquals(List.of(true), zipFlags);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
            // Entry names include the request's relative path, so report.txt in docs becomes
            // docs/report.txt.
            assertEquals("docs/report.txt", in.getNextEntry().getName());
            assertArrayEquals(DATA, in.readAllBytes());
            assertEquals("more.txt", in.getNextEntry().getName());
            assertArrayEquals(MORE, in.readAllBytes());
            assertNull(in.getNextEntry());
        }

        String wrong = ticket("checkout", List.of(fileLocation("store1", store)),
                new CheckoutData("store1", "store1", "ab/cd/abcdef.x1y", "report.txt", "", DATA.length, false, "00ff", true, false));
        FcsException e = assertThrows(FcsException.class, () -> FcsService.checkout(wrong, (name, isZip) -> new ByteArrayOutputStream()));
        assertTrue(e.getMessage().contains("Error in the checkout of report.txt"), e.getMessage());
    }

    /**
     * The first request has format generic and the others have an empty format, so the tests can
     * see format matching on the first file.
     */
    private String checkinTicket(int requests) throws Exception {
        List<Object> data = new ArrayList<>();
        data.add(new CheckinData("store1", "store1", "generic", "", "", false, false, false, ""));
        for (int i = 1; i < requests; i++) {
            data.add(new CheckinData("store1", "store1", "", "", "", false, false, false, ""));
        }
        return ticket("checkin", List.of(fileLocation("store1", store)), data.toArray());
    }

    @Test
    void checkinStoresTheStreamsInOrderThroughEitherSource() throws Exception {
        for (boolean first : new boolean[] {true, false}) {
            // Each array is file name, format, content; the cast picks which source interface
            // FcsService.checkin is given.
            Streams.Source s = new Streams.Source(new String[] {"C:\\docs\\a.txt", "generic", "first"}, new String[] {"b.txt", "other", "second"});
            String receipt = first ? FcsService.checkin(checkinTicket(2), (InputStreamSource) s)
                    : FcsService.checkin(checkinTicket(2), (InputStreamSource_2) s);
            List<Element> responses = new JobReceipt(receipt).getResponses();
            assertEquals(2, responses.size());
            String[][] expected = {{"a.txt", "generic", "first"}, {"b.txt", "other", "second"}};
            for (int i = 0; i < 2; i++) {
                CheckinResponse r = new CheckinResponse(responses.get(i));
                // A Windows path such as C:\docs\a.txt is reduced to its last segment, a.txt.
                assertEquals(expected[i][0], r.getFileName());
                assertEquals(expected[i][1], r.getFormat());
                // Size is the content length as a decimal string, for example "first" gives "5".
                assertEquals(String.valueOf(expected[i][2].length()), r.getSize());
                assertEquals(expected[i][2], Files.readString(store.resolve(r.getHashName())));
            }
        }
    }

    @Test
    void checkinFailsAsTheCodeSaysAndRemovesWhatItStored() throws Exception {
        String[] ok = {"a.txt", "generic", "first"};
        // Cases: one stream more than there are requests, an empty file name, and the format other
        // against the request's generic.
        Object[][] cases = {
            {new Streams.Source(ok, new String[] {"b.txt", "", "x"}), "Can't find the request data for this file stream"},
            {new Streams.Source(new String[] {"", "generic", "x"}), "Missing File name"},
            {new Streams.Source(new String[] {"a.txt", "other", "x"}), "doesn't match the format specified in the request"}};
        for (Object[] c : cases) {
            FcsException e = assertThrows(FcsException.class, () -> FcsService.checkin(checkinTicket(1), (InputStreamSource_2) c[0]));
            assertTrue(e.getMessage().contains((String) c[1]), e.getMessage());
            // In the first case the first stream was already stored, so an empty store shows it
            // was removed again.
            assertEquals(0, filesIn(store));
        }
    }

    @Test
    void sendTicketDeleteAndRefresh() throws Exception {
        Path file = put(store, "ab/cd/one.bin", DATA);
        String ping = ticket("fileping", List.of(fileLocation("store1", store)), new FilePingData("store1", "store1", "ab/cd/one.bin", "one.bin", "", DATA.length));
        assertEquals(1, new JobReceipt(FcsService.sendTicket("fileping", ping)).getResponses().size());
        // JobTicket.refresh turns the already used ping ticket into one that is accepted again.
        assertEquals(1, new JobReceipt(FcsService.sendTicket("fileping", JobTicket.refresh(ping))).getResponses().size());

        // delete answers null when the file is removed.
        assertNull(FcsService.delete(ticket("delete", List.of(fileLocation("store1", store)), new DeleteData("store1", "store1", "ab/cd/one.bin"))));
        assertFalse(Files.exists(file));
    }
}
