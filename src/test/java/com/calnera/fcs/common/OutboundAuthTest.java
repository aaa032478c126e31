/*
 * Tests that FcsClient.sendTicket succeeds against a local HTTP server that demands Basic
 * authentication. It tries each way PortabilityUtils can install a default Authenticator: a class
 * named by a setting, a plain or encrypted credentials file below the install directory, or a
 * fixed user and password. Settings are system properties. PortabilityUtils remembers its choice
 * in a static isSet flag, so each test clears that flag by reflection before setting up again.
 * reset clears the properties and the default Authenticator after each test. Without a matching
 * credential, the server's 401 reaches the caller as an FcsResponseCodeException.
 */
package com.calnera.fcs.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.client.fcs.FcsClient;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

/** Outbound calls answer a server's Basic challenge with what PortabilityUtils.setUpAuth installs. */
class OutboundAuthTest {
    /**
     * A fresh directory per test, given as MX_MATRIXINSTALL, whose etc subdirectory holds the
     * credentials file.
     */
    @TempDir
    Path install;

    /**
     * Every setting a test may set; reset clears them all.
     */
    private static final String[] SETTINGS = {"MX_HTTP_CLIENT_AUTHENTICATION_CLASS", "MX_HTTP_DEFAULT_CLIENT_AUTHENTICATION",
        "MX_ENCRYPT_NETWORK_CREDENTIALS", "MX_MATRIXINSTALL"};

    /** The first entry is for another realm, the second for the test server's. */
    private static final String CREDENTIALS = "<credentials><auth>"
        + entry("other", "nobody", "wrong") + entry("fcs", "peer", "pw") + "</auth></credentials>";

    private static String entry(String prompt, String user, String password) {
        return "<entry><host>127.0.0.1</host><port>*</port><prompt>" + prompt + "</prompt><protocol>*</protocol>"
            + "<scheme>basic</scheme><site>*</site><url>*</url><type>server</type>"
            + "<username>" + user + "</username><password>" + password + "</password></entry>";
    }

    /** An extension authenticator named by MX_HTTP_CLIENT_AUTHENTICATION_CLASS. */
    public static class PeerAuthenticator extends Authenticator {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            // Answers peer/pw to any challenge, whatever the host or realm.
            return new PasswordAuthentication("peer", "pw".toCharArray());
        }
    }

    @AfterEach
    void reset() throws Exception {
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
        // Clearing the JVM-wide default Authenticator keeps the next test from answering with this
        // one's.
        Authenticator.setDefault(null);
    }

    /** Lets PortabilityUtils choose again, as in a new JVM. */
    private static void forgetChoice() throws Exception {
        // Reaches the private static field by name, so renaming it in PortabilityUtils breaks
        // these tests.
        Field isSet = PortabilityUtils.class.getDeclaredField("isSet");
        isSet.setAccessible(true);
        isSet.set(null, false);
    }

    private static void setUpAuthAfresh() throws Exception {
        forgetChoice();
        PortabilityUtils.setUpAuth(null);
    }

    /** Posts to a new server that asks for Basic credentials peer/pw, and answers its body. */
    private static String callBasicServer() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request must carry Basic credentials for realm fcs matching peer/pw; otherwise the
        // handler is not reached and the client sees 401.
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }).setAuthenticator(new BasicAuthenticator("fcs") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return "peer".equals(user) && "pw".equals(password);
            }
        });
        server.start();
        try {
            // sendTicket returns the answer body, so "hello" shows the challenge was met.
            return FcsClient.sendTicket("fcsInit", "", "http://127.0.0.1:" + server.getAddress().getPort() + "/", null, null, null);
        } finally {
            // stop(0) ends the server without waiting, whether the call returned or threw.
            server.stop(0);
        }
    }

    @Test
    void authenticatorClassNamedBySettingAnswersTheChallenge() throws Exception {
        System.setProperty("MX_HTTP_CLIENT_AUTHENTICATION_CLASS", PeerAuthenticator.class.getName());
        setUpAuthAfresh();
        assertEquals("hello", callBasicServer());
    }

    @Test
    void credentialsFileBelowTheInstallDirectoryAnswersTheChallenge() throws Exception {
        Path etc = Files.createDirectories(install.resolve("etc"));
        // The first entry's realm, other, does not match, so the second entry, peer/pw, has to be
        // chosen.
        Files.writeString(etc.resolve(FcsAuthenticator.CREDENTIALSFILENAME), CREDENTIALS);
        System.setProperty("MX_HTTP_DEFAULT_CLIENT_AUTHENTICATION", "true");
        System.setProperty("MX_MATRIXINSTALL", install.toString());
        setUpAuthAfresh();
        assertEquals("hello", callBasicServer());

        // The encrypted file, made with exportEncrypted, is read when the setting asks for it.
        FcsCredentials plain = new FcsCredentials(etc.resolve(FcsAuthenticator.CREDENTIALSFILENAME).toString(), false);
        // The encrypted copy is written beside the plain file, and the plain file is then deleted,
        // so only the encrypted one can answer the next challenge.
        plain.exportEncrypted(etc.resolve(FcsAuthenticator.ENCRYPTEDCREDENTIALSFILENAME).toString());
        Files.delete(etc.resolve(FcsAuthenticator.CREDENTIALSFILENAME));
        System.setProperty("MX_ENCRYPT_NETWORK_CREDENTIALS", "true");
        setUpAuthAfresh();
        assertEquals("hello", callBasicServer());

        // exportPlain writes the decrypted text back.
        new FcsCredentials(etc.resolve(FcsAuthenticator.ENCRYPTEDCREDENTIALSFILENAME).toString(), true)
            .exportPlain(etc.resolve("back.xml").toString());
        // The decrypted text must equal the original string exactly.
        assertEquals(CREDENTIALS, Files.readString(etc.resolve("back.xml")));
    }

    @Test
    void simpleAuthenticatorAnswersTheChallenge() throws Exception {
        // The recorded choice is cleared before the fixed peer/pw pair is installed.
        forgetChoice();
        PortabilityUtils.setSimpleAuthentication("peer", "pw");
        assertEquals("hello", callBasicServer());
    }

    @Test
    void withoutAuthenticationOrASuitableCredentialTheCallFailsWith401() throws Exception {
        // With no settings, nothing answers the challenge, so the call ends in a 401.
        setUpAuthAfresh();
        FcsResponseCodeException none = assertThrows(FcsResponseCodeException.class, OutboundAuthTest::callBasicServer);
        assertEquals(401, none.getCode());

        Path etc = Files.createDirectories(install.resolve("etc"));
        // With the realm entry renamed to elsewhere, no entry matches realm fcs, and the result is
        // again 401.
        Files.writeString(etc.resolve(FcsAuthenticator.CREDENTIALSFILENAME), CREDENTIALS.replace(">fcs<", ">elsewhere<"));
        System.setProperty("MX_HTTP_DEFAULT_CLIENT_AUTHENTICATION", "true");
        System.setProperty("MX_MATRIXINSTALL", install.toString());
        setUpAuthAfresh();
        assertEquals(401, assertThrows(FcsResponseCodeException.class, OutboundAuthTest::callBasicServer).getCode());
    }
}
