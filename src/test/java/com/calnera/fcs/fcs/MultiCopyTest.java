package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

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
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FileCopyData;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import matrix.db.TicketParam;

/** /multiCopy: files copied into a destination location under new hash names. */
class MultiCopyTest {
    @TempDir
    Path src;
    @TempDir
    Path dst;

    private static final byte[] ONE = "first file".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TWO = "second file, longer".getBytes(StandardCharsets.UTF_8);

    private void storeSources() throws Exception {
        Files.createDirectories(src.resolve("aa/bb"));
        Files.write(src.resolve("aa/bb/one.bin"), ONE);
        Files.write(src.resolve("aa/bb/two.bin"), TWO);
    }

    /** A copy item list of the two source files, with the embedded ticket map given. */
    static FileCopyData copyOfBoth(String srcLocation, Map<String, String> embedded) throws Exception {
        FileCopyData data = new FileCopyData(srcLocation, null, "dst", "dst");
        data.addToFilesMap("one.txt", "aa/bb/one.bin", ONE.length, "boid1", "generic", "", false, false);
        data.addToFilesMap("two.txt", "aa/bb/two.bin", TWO.length, "boid2", "generic", "", false, false);
        data.setEmbededTicket(new HashMap<>(embedded));
        return data;
    }

    /** Posts a multiCopy ticket to this server and checks the copies in dst against the sources. */
    private void multiCopyAndCheck(JobTicket ticket) throws Exception {
        TestServer.Answer a = TestServer.postForm(TestServer.fcs("multiCopy"), Map.of("jobTicket", ticket.getExportStr()));
        assertEquals(200, a.status, a.text());
        List<Element> responses = new JobReceipt(a.text().trim()).getResponses();
        assertEquals(2, responses.size());
        byte[][] expected = {ONE, TWO};
        for (int i = 0; i < 2; i++) {
            CheckinResponse r = new CheckinResponse(responses.get(i));
            assertNotEquals("aa/bb/one.bin", r.getHashName());
            assertEquals(Integer.toString(expected[i].length), r.getSize());
            assertArrayEquals(expected[i], Files.readAllBytes(dst.resolve(r.getHashName())));
        }
    }

    private JobTicket multiCopyTicket() throws Exception {
        JobTicket ticket = CommonFunctions.createTicket(null, "multiCopy", new TicketParam());
        ticket.setFcsURL(TestServer.start() + "/servlet/fcs");
        CommonFunctions.addLocation(ticket, TicketCoreTest.fileLocation("src", src));
        CommonFunctions.addLocation(ticket, TicketCoreTest.fileLocation("dst", dst));
        return ticket;
    }

    @Test
    void multiCopyFromThisServer() throws Exception {
        storeSources();
        JobTicket ticket = multiCopyTicket();
        ticket.addRequest(copyOfBoth("src", Map.of("url", ticket.getFcsURL())));
        multiCopyAndCheck(ticket);
    }
}
