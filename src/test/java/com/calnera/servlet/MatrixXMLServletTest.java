/*
 * Tests the XML servlet served by TestKernel. A GET checks Basic login and answers 401 without
 * valid credentials. A POST runs a named program call whose result or exception comes back as XML.
 * The web session cookie set by a first authenticated call is enough for later calls. Extra
 * session ids sent in the mx-sessionID header get their own context, and finalizing or logging out
 * ends contexts. post builds the header map from name and value pairs.
 */
package com.calnera.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.calnera.fcs.TestKernel;
import com.calnera.fcs.TestServer;

/** MatrixXMLServlet: the login probe (GET) and program calls (POST) on the kernel stand-in. */
class MatrixXMLServletTest {
    /**
     * Headers come as alternating names and values. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static TestServer.Answer post(byte[] call, String... headers) throws Exception {
        Map<String, String> h = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) {
            h.put(headers[i], headers[i + 1]);
        }
        return TestServer.send("POST", TestKernel.servlet(), h, call);
    }

    /**
     * The servlet sends its mx- header values as Base64 of UTF-8 text.
     */
    private static String decode(String mime64) {
        return new String(Base64.getDecoder().decode(mime64), StandardCharsets.UTF_8);
    }

    @Test
    void getProbesTheLogin() throws Exception {
        TestServer.Answer none = TestServer.send("GET", TestKernel.servlet(), null, null);
        assertEquals(401, none.status);
        // The challenge tells the client to answer with Basic credentials.
        assertEquals("Basic realm=\"eMatrix\"", none.header("WWW-Authenticate"));

        TestServer.Answer ok = TestServer.send("GET", TestKernel.servlet(), Map.of("Authorization", TestKernel.basic("alice", "secret")), null);
        assertEquals(200, ok.status);
        assertTrue(ok.text().contains("new session ok"), ok.text());

        TestServer.Answer wrong = TestServer.send("GET", TestKernel.servlet(), Map.of("Authorization", TestKernel.basic("alice", "wrong")), null);
        // Known user with the wrong password is refused like no credentials at all.
        assertEquals(401, wrong.status);
    }

    @Test
    void postRunsAProgramCall() throws Exception {
        TestServer.Answer first = post(TestKernel.call("user"), "Authorization", TestKernel.basic("alice", "secret"));
        assertEquals(200, first.status);
        // A program call answers XML, with the call's result inside result tags.
        assertTrue(first.header("Content-Type").startsWith("text/xml"));
        assertTrue(first.text().contains("<result>alice</result>"), first.text());
        assertEquals("alice", decode(first.header("mx-username")));
        assertEquals("false", decode(first.header("mx-origintrace")));
        // The login-time cookie is set on the first authenticated call.
        assertNotNull(TestKernel.cookie(first, "MatrixOneLoginTime"));

        // the web session now holds the login: its cookie alone is enough
        TestServer.Answer again = post(TestKernel.call("user"), "Cookie", TestKernel.cookie(first, "JSESSIONID"));
        assertTrue(again.text().contains("<result>alice</result>"), again.text());
    }

    @Test
    void extraSessionIdsGetTheirOwnContextUntilFinalized() throws Exception {
        String web = TestKernel.login("bob", "hunter2");
        String main = post(TestKernel.call("session"), "Cookie", web).text();
        // Same web session but a different holder id. The session call answers that id as its
        // result, not the main context's.
        TestServer.Answer other = post(TestKernel.call("session"), "Cookie", web, "mx-sessionID", "other");
        assertTrue(other.text().contains("<result>other</result>"), other.text());
        assertNotEquals(main, other.text());
        assertEquals("bob", decode(other.header("mx-username")));

        // finalizing the extra holder keeps the web session; finalizing the main one ends it
        post(TestKernel.call("user"), "Cookie", web, "mx-sessionID", "other", "mx-finalizing", "true");
        assertTrue(post(TestKernel.call("user"), "Cookie", web).text().contains("<result>bob</result>"));
        post(TestKernel.call("user"), "Cookie", web, "mx-finalizing", "true");
        String after = post(TestKernel.call("user"), "Cookie", web).text();
        assertTrue(after.contains("<exception>Not logged in</exception>"), after);

        // finalizing with the main session's own id ends the web session too
        web = TestKernel.login("bob", "hunter2");
        // The regex keeps only the text between the result tags, which is the main context's own
        // id.
        main = post(TestKernel.call("session"), "Cookie", web).text().replaceAll("(?s).*<result>(.*)</result>.*", "$1");
        post(TestKernel.call("user"), "Cookie", web, "mx-sessionID", main, "mx-finalizing", "true");
        after = post(TestKernel.call("user"), "Cookie", web).text();
        assertTrue(after.contains("<exception>Not logged in</exception>"), after);
    }

    @Test
    void failuresLogoutAndTimeout() throws Exception {
        String web = TestKernel.login("alice", "secret");
        String failed = post(TestKernel.call("fail"), "Cookie", web).text();
        // A failing program call still answers, with the exception's class and message in the
        // body.
        assertTrue(failed.contains("<exception>java.lang.IllegalStateException: boom</exception>"), failed);

        TestServer.Answer logout = post(TestKernel.call("user"), "Cookie", web, "mx-logout", "true");
        // Logging out sets the login-time cookie to the text null.
        assertEquals("MatrixOneLoginTime=null", TestKernel.cookie(logout, "MatrixOneLoginTime"));

        // a fresh login while the login-time cookie still holds a time
        TestServer.Answer timedOut = post(TestKernel.call("user"), "Authorization", TestKernel.basic("alice", "secret"),
                "Cookie", "MatrixOneLoginTime=Thu/Dec/17/10-00-00/UTC/2026");
        // A login-time cookie that holds a time makes the servlet answer with the timeout
        // exception, even though the credentials are correct.
        assertTrue(timedOut.text().contains("<exception>Your session has timed out. Please log in again.</exception>"), timedOut.text());
    }
}
