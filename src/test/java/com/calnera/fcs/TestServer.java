package com.calnera.fcs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The real web app (src/main/webapp/WEB-INF/web.xml) in an embedded Jetty on a free loopback
 * port, shared by the tests of one JVM, and a small HTTP client for them.
 */
public final class TestServer {
    private static Server server;
    private static String base;
    private static Server other;
    private static String otherBase;

    private TestServer() {
    }

    /** Starts the web app once and answers its base URL, e.g. http://127.0.0.1:PORT */
    public static synchronized String start() throws Exception {
        if (server == null) {
            server = new Server();
            base = launch(server);
        }
        return base;
    }

    /** Starts a second instance of the web app once, on another port: the other side of server-to-server jobs. */
    public static synchronized String startOther() throws Exception {
        if (other == null) {
            other = new Server();
            otherBase = launch(other);
        }
        return otherBase;
    }

    private static String launch(Server s) throws Exception {
        ServerConnector connector = new ServerConnector(s);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        s.addConnector(connector);
        WebAppContext webapp = new WebAppContext();
        webapp.setContextPath("/");
        webapp.setResourceBase("src/main/webapp");
        webapp.setDescriptor("src/main/webapp/WEB-INF/web.xml");
        webapp.setParentLoaderPriority(true);
        s.setHandler(webapp);
        s.start();
        return "http://127.0.0.1:" + connector.getLocalPort();
    }

    /** The URL of a file-server action. */
    public static String fcs(String action) throws Exception {
        return start() + "/servlet/fcs/" + action;
    }

    /** An HTTP answer: status, headers and body. */
    public static final class Answer {
        public final int status;
        public final HttpURLConnection conn;
        public final byte[] body;

        Answer(HttpURLConnection conn) throws IOException {
            this.conn = conn;
            this.status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            this.body = in == null ? new byte[0] : in.readAllBytes();
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return conn.getHeaderField(name);
        }
    }

    /** Sends a request with the given headers and body (null for none). */
    public static Answer send(String method, String url, Map<String, String> headers, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(false);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        }
        return new Answer(conn);
    }

    /** Posts form fields, URL-encoded. */
    public static Answer postForm(String url, Map<String, String> fields) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return send("POST", url, Map.of("Content-Type", "application/x-www-form-urlencoded"),
                sb.toString().getBytes(StandardCharsets.UTF_8));
    }

}
