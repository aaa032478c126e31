package com.calnera.fcs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The kernel stand-in's users file for tests (alice/secret, bob/hunter2), logins to the test
 * server's MatrixXMLServlet, and program calls as the stand-in reads them.
 */
public final class TestKernel {
    private TestKernel() {
    }

    /** Points the setting ematrix.kernel.users at the test users file. */
    public static void useTestUsers() {
        System.setProperty("ematrix.kernel.users", Path.of("src/test/resources/kernel-users.properties").toAbsolutePath().toString());
    }

    public static String servlet() throws Exception {
        useTestUsers();
        return TestServer.start() + "/servlet/MatrixXMLServlet";
    }

    public static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Logs in with a GET and answers the web session cookie, e.g. "JSESSIONID=node0...". */
    public static String login(String user, String password) throws Exception {
        TestServer.Answer a = TestServer.send("GET", servlet(), Map.of("Authorization", basic(user, password)), null);
        return cookie(a, "JSESSIONID");
    }

    /** The name=value of the cookie that the answer sets, or null. */
    public static String cookie(TestServer.Answer a, String name) {
        List<String> set = a.conn.getHeaderFields().get("Set-Cookie");
        for (String c : set == null ? List.<String>of() : set) {
            if (c.startsWith(name + "=")) {
                return c.split(";", 2)[0];
            }
        }
        return null;
    }

    /** A program call on TestPrograms as posted to MatrixXMLServlet. */
    public static byte[] call(String method, String... args) {
        StringBuilder sb = new StringBuilder("<call program=\"" + TestPrograms.class.getName() + "\" method=\"" + method + "\">");
        for (String arg : args) {
            sb.append("<methodArg>").append(arg).append("</methodArg>");
        }
        return sb.append("</call>").toString().getBytes(StandardCharsets.UTF_8);
    }
}
