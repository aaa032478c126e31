/*
 * Checks the clock difference that a kiosk agent records for a ticket's application server.
 * timeDiffAfterPing puts the server URL into the ticket's TicketParam and posts a fileping ticket.
 * It then reads the time difference from the agent that Kiosk keeps under that same URL.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.fcs.TestServer;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.FilePingData;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Kiosk;

import matrix.db.TicketParam;

/** The agent of a ticket's application server takes its clock difference from that server's fcsInit. */
class ClockSyncTest {
    @TempDir
    Path store;

    private long timeDiffAfterPing(String contextConnect) throws Exception {
        JobTicket ticket = CommonFunctions.createTicket(null, "fileping", new TicketParam(contextConnect));
        CommonFunctions.addLocation(ticket, TicketCoreTest.fileLocation("store1", store));
        // The pinged file does not exist; the test needs only the 200 reply and the agent the ping
        // leaves behind.
        ticket.addRequest(new FilePingData("store1", "store1", "ab/cd/none.bin", "none.bin", "", 1));
        TestServer.Answer a = TestServer.postForm(TestServer.fcs("fileping"), Map.of("jobTicket", ticket.getExportStr()));
        assertEquals(200, a.status, a.text());
        return Kiosk.getAgents().get(contextConnect).getTimeDiff();
    }

    @Test
    void agentTakesTheClockDifferenceFromTheApplicationServer() throws Exception {
        // The application server here is this same web app, so the clocks agree.
        long diff = timeDiffAfterPing(TestServer.start());
        // Up to five seconds of difference is accepted, to allow for request latency against the
        // same clock.
        assertTrue(diff >= 0 && diff < 5000, "time diff " + diff);
    }

    @Test
    void unreachableApplicationServerMeansClocksInSync() throws Exception {
        // A connection to port 1 on loopback is expected to fail, and the agent then records -1.
        assertEquals(-1, timeDiffAfterPing("http://127.0.0.1:1"));
    }
}
