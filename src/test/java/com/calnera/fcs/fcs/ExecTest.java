/*
 * Drives the /exec servlet with a ticket whose single ExecData request names a method of
 * TestPrograms, then reads the method's return value out of the job receipt. exec() builds the
 * ticket, optionally sets the FCS URL and the ticket's MCS cookie string, and optionally sends a
 * Cookie header with the request. The tests cover a run without a context, an exception returned
 * as the value, and which logged-in session the program sees when several are offered.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calnera.fcs.TestKernel;
import com.calnera.fcs.TestPrograms;
import com.calnera.fcs.TestServer;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.ExecData;
import com.calnera.fcs.common.ExecResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import matrix.db.TicketParam;
import matrix.util.JPOInvocationParams;

/** /exec: a program named in the ticket, with no context or with a context on this server. */
class ExecTest {
    /**
     * Runs TestPrograms.method through /exec and answers the ExecResponse value. contextConnect,
     * fcsUrl, ticketCookies and requestCookies may be null.
     */
    private static Object exec(String method, String contextConnect, String fcsUrl, String ticketCookies, String requestCookies) throws Exception {
        // A null contextConnect becomes an empty string, which the tests use to mean no
        // application server.
        JobTicket ticket = CommonFunctions.createTicket(null, "exec", new TicketParam(contextConnect == null ? "" : contextConnect));
        if (fcsUrl != null) {
            ticket.setFcsURL(fcsUrl);
        }
        if (ticketCookies != null) {
            ticket.getMCSInfo().setCookieString(ticketCookies);
        }
        // The invocation uses {"a"} as constructor arguments and {"b","c"} as method arguments
        // with a String return type; describe joins them as "a/b,c/" followed by the user or "no
        // context".
        ticket.addRequest(new ExecData(new JPOInvocationParams(TestPrograms.class.getName(), new String[] {"a"}, method, new String[] {"b", "c"}, String.class)));
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        if (requestCookies != null) {
            headers.put("Cookie", requestCookies);
        }
        byte[] form = ("jobTicket=" + URLEncoder.encode(ticket.getExportStr(), "UTF-8")).getBytes(StandardCharsets.UTF_8);
        TestServer.Answer a = TestServer.send("POST", TestServer.fcs("exec"), headers, form);
        assertEquals(200, a.status, a.text());
        // Only the first response is read; its return data is either the method's String or the
        // Throwable it raised.
        return new ExecResponse(new JobReceipt(a.text().trim()).getResponses().get(0)).getReturnData();
    }

    @Test
    void execRunsTheProgramWithoutAContext() throws Exception {
        assertEquals("a/b,c/no context", exec("describe", null, null, null, null));
        Object failed = exec("fail", null, null, null, null);
        // A failing program still gives HTTP 200, and its exception comes back as the return data.
        assertTrue(failed instanceof Throwable && failed.toString().contains("boom"), String.valueOf(failed));
    }

    @Test
    void execConnectsToTheApplicationServerAsMCSInfoTries() throws Exception {
        String base = TestServer.start();
        String alice = TestKernel.login("alice", "secret");
        String bob = TestKernel.login("bob", "hunter2");
        // the logged-in browser session first, then the ticket's cookies, then the request's
        assertEquals("a/b,c/alice", exec("describe", base, base + "/servlet/fcs", bob, alice));
        // Without an FCS URL the ticket's cookies win over the request's.
        assertEquals("a/b,c/bob", exec("describe", base, null, bob, alice));
        assertEquals("a/b,c/alice", exec("describe", base, null, null, alice));
        // With no cookies at all, the application server answers 401 and that error comes back as
        // a Throwable value.
        Object refused = exec("describe", base, null, null, null);
        assertTrue(refused instanceof Throwable && refused.toString().contains("HTTP 401"), String.valueOf(refused));
    }
}
