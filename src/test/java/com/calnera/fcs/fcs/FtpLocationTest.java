/*
 * Runs check-in, check-out, file ping and delete through an FTP location backed by an Apache
 * FtpServer on loopback, once plain and once with explicit TLS. startFtp creates the store
 * directory under a temporary home, creates a key pair with keytool when TLS is wanted, and
 * registers one user with write permission. The test then points a bosLocationSt at the listener's
 * real port and, between check-in and delete, checks out two files by HTTP and by the Java API
 * with and without the zip handler. The server is stopped in finally.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.jdom2.Element;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import com.calnera.client.fcs.InputStreamSource_2;
import com.calnera.fcs.TestServer;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.DeleteData;
import com.calnera.fcs.common.FilePingData;
import com.calnera.fcs.common.FilePingResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.jdl.bosLocationSt;

import matrix.db.TicketParam;

/**
 * Check-in, check-out, file ping and delete on an ftp and an ftps (explicit TLS) location served by an
 * FTP server started here. The FTPS key pair is made by keytool; the client's default trust manager
 * (commons-net) checks only the certificate's dates, so the client needs no trust store.
 */
class FtpLocationTest {
    @TempDir
    Path home;

    private static final byte[] CONTENT = "stored over FTP".getBytes(StandardCharsets.UTF_8);

    private FtpServer startFtp(boolean tls) throws Exception {
        Files.createDirectories(home.resolve("store"));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 picks a free port; the real one is read from the started listener.
        listener.setPort(0);
        if (tls) {
            Path keys = home.resolve("keys.p12");
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keyalg", "RSA", "-alias", "ftp", "-dname", "CN=127.0.0.1", "-validity", "2",
                    "-keystore", keys.toString(), "-storepass", "secret1", "-keypass", "secret1")
                    .redirectErrorStream(true).start();
            // The merged output is read before waitFor so a full pipe cannot stall keytool, and it
            // becomes the failure message.
            String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, keytool.waitFor(), said);
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keys.toFile());
            ssl.setKeystorePassword("secret1");
            ssl.setKeyPassword("secret1");
            listener.setSslConfiguration(ssl.createSslConfiguration());
            // Explicit TLS: the client connects in plain text on the same port and upgrades the
            // connection.
            listener.setImplicitSsl(false);
        }
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("fcs");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // Write permission is needed for the check-in upload and for delete.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    private JobTicket ticket(String type, bosLocationSt loc) throws Exception {
        JobTicket ticket = CommonFunctions.createTicket(null, type, new TicketParam());
        CommonFunctions.addLocation(ticket, loc);
        return ticket;
    }

    @ParameterizedTest
    @ValueSource(strings = { "ftp", "ftps" })
    void ftpLocationStoresChecksOutPingsAndDeletes(String protocol) throws Exception {
        FtpServer server = startFtp("ftps".equals(protocol));
        try {
            bosLocationSt loc = new bosLocationSt();
            loc.locationName = "ftp1";
            loc.protocol = protocol;
            loc.hostName = "127.0.0.1";
            // The location's port is a string, taken from the listener named default.
            loc.port = Integer.toString(((DefaultFtpServer) server).getListener("default").getPort());
            loc.ftpUser = "fcs";
            loc.ftpPassword = "secret";
            // pathName is relative to the FTP user's home, so stored files land under home/store.
            loc.pathName = "store";

            JobTicket checkin = ticket("checkin", loc);
            checkin.addRequest(new CheckinData("ftp1", "ftp1", ""));
            checkin.addRequest(new CheckinData("ftp1", "ftp1", ""));
            // The streams carry no format and the requests an empty one; the second file,
            // "second", is stored only to be checked out later.
            String receipt = FcsService.checkin(checkin.getExportStr(),
                    (InputStreamSource_2) new Streams.Source(new String[] {"a.txt", null, "stored over FTP"}, new String[] {"b.txt", null, "second"}));
            List<Element> responses = new JobReceipt(receipt).getResponses();
            CheckinResponse stored = new CheckinResponse(responses.get(0));
            String hash = stored.getHashName();
            String hashB = new CheckinResponse(responses.get(1)).getHashName();
            assertEquals(Long.toString(CONTENT.length), stored.getSize());
            // The hash name is relative to the location, so the bytes are read from home/store.
            assertArrayEquals(CONTENT, Files.readAllBytes(home.resolve("store").resolve(hash)));

            // two files, each finished before the next FTP command: multipart and zip over HTTP,
            // per-file and zip through the Java API
            for (String handler : new String[] {null, "zip"}) {
                // Each handler gets two identical tickets, one posted over HTTP and one passed to
                // the Java API, so neither path reuses a ticket.
                String[] tickets = new String[2];
                for (int i = 0; i < 2; i++) {
                    JobTicket checkout = ticket("checkout", loc);
                    if (handler != null) {
                        checkout.setStreamHandlerType(handler);
                    }
                    checkout.addRequest(new CheckoutData("ftp1", "ftp1", hash, "a.txt", "", CONTENT.length, false));
                    // 6 is the length of "second".
                    checkout.addRequest(new CheckoutData("ftp1", "ftp1", hashB, "b.txt", "", 6, false));
                    tickets[i] = checkout.getExportStr();
                }
                TestServer.Answer http = TestServer.postForm(TestServer.fcs("checkout"), Map.of("jobTicket", tickets[0]));
                assertEquals(200, http.status, http.text());
                Map<String, ByteArrayOutputStream> api = new LinkedHashMap<>();
                FcsService.checkout(tickets[1], (name, zip) -> api.computeIfAbsent(name, n -> new ByteArrayOutputStream()));
                if (handler == null) {
                    // 15 is the length of CONTENT, the first file.
                    assertTrue(http.text().contains("Content-length: 15\r\n\r\nstored over FTP\r\n"), http.text());
                    assertTrue(http.text().contains("filename=\"b.txt\"\r\nContent-length: 6\r\n\r\nsecond\r\n"), http.text());
                    // The API writes one stream per file, and the map keeps them in request order.
                    assertEquals("[stored over FTP, second]", api.values().toString());
                } else {
                    assertEquals(List.of("a.txt=stored over FTP", "b.txt=second"), unzip(http.body));
                    // With the zip handler the API writes a single stream, so only the first map
                    // value is read.
                    assertEquals(List.of("a.txt=stored over FTP", "b.txt=second"), unzip(api.values().iterator().next().toByteArray()));
                }
            }

            JobTicket ping = ticket("fileping", loc);
            ping.addRequest(new FilePingData("ftp1", "ftp1", hash, "a.txt", "", CONTENT.length));
            TestServer.Answer pinged = TestServer.postForm(TestServer.fcs("fileping"), Map.of("jobTicket", ping.getExportStr()));
            assertEquals(200, pinged.status, pinged.text());
            // The ping reports that the file stored over FTP exists.
            assertTrue(new FilePingResponse(new JobReceipt(pinged.text().trim()).getResponses().get(0)).getExisten());

            JobTicket delete = ticket("delete", loc);
            delete.addRequest(new DeleteData("ftp1", "ftp1", hash));
            TestServer.Answer deleted = TestServer.postForm(TestServer.fcs("delete"), Map.of("jobTicket", delete.getExportStr()));
            assertEquals(200, deleted.status, deleted.text());
            // Delete removes the file on the FTP server's disk.
            assertFalse(Files.exists(home.resolve("store").resolve(hash)));
        } finally {
            server.stop();
        }
    }

    /**
     * Renders each zip entry as name=content in entry order, so a whole archive compares as one
     * list.
     */
    private static List<String> unzip(byte[] zip) throws Exception {
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.add(e.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
