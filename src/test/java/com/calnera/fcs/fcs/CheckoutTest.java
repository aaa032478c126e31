/*
 * Exercises the checkout and dynamicImage servlets over HTTP against a temporary directory used as
 * a file store. Each request gets a fresh ticket from ticket(), which rewrites two known files
 * under ab/cd, registers the directory as location store1, adds the given checkout requests and
 * returns the exported ticket string that is posted as the jobTicket form field. The assertions
 * cover the headers and body of a single-file reply, multipart/mixed and zip replies for several
 * files, and zip entry names chosen by Accept-Language. They also cover the fcsversion-dependent
 * 2011zip handler, database checksum refusal and warning with a network footer, and inline image
 * replies.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.fcs.TestServer;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.JobTicket;

import matrix.db.TicketParam;

/** checkout and dynamicImage through the real web.xml. */
class CheckoutTest {
    /**
     * A is 12 bytes including its own CRLF, which is why the multipart checks expect
     * Content-length: 12; B is 6 bytes.
     */
    private static final byte[] A = "first file\r\n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] B = "second".getBytes(StandardCharsets.UTF_8);
    /**
     * An MD5-shaped hex string that is not the MD5 of A, so any checkout told to verify it sees a
     * mismatch.
     */
    private static final String BAD_MD5 = "3d9c2f8f2f3a0d0b6c4b3d1c7e4f0a11";

    @TempDir
    Path store;

    /**
     * The files are rewritten on every call, so each ticket reads the same bytes whatever an
     * earlier request did. A null handler leaves the ticket's stream handler unset; with several
     * files that yields a multipart/mixed reply in these tests.
     */
    private String ticket(String handler, CheckoutData... requests) throws Exception {
        Files.createDirectories(store.resolve("ab/cd"));
        Files.write(store.resolve("ab/cd/a.bin"), A);
        Files.write(store.resolve("ab/cd/b.bin"), B);
        // The ticket type "checkout" must match the servlet the string is posted to.
        JobTicket ticket = CommonFunctions.createTicket(null, "checkout", new TicketParam());
        CommonFunctions.addLocation(ticket, TicketCoreTest.fileLocation("store1", store));
        if (handler != null) {
            ticket.setStreamHandlerType(handler);
        }
        for (CheckoutData cd : requests) {
            ticket.addRequest(cd);
        }
        // The export string is what the servlet parses back into a ticket, so every request must
        // be added before this call.
        return ticket.getExportStr();
    }

    /**
     * Both location names are store1, the hash name is the stored path relative to that location,
     * the relative path is empty and the size is the real byte count.
     */
    private static CheckoutData file(String hash, String name, long size) {
        return new CheckoutData("store1", "store1", hash, name, "", size, false);
    }

    @Test
    void checkoutSendsOneFileAsItsBytes() throws Exception {
        // With attachment=true the reply is sent as application/octet-stream with an attachment
        // disposition, whatever the file name says.
        TestServer.Answer a = TestServer.postForm(TestServer.fcs("checkout"),
                Map.of("jobTicket", ticket(null, file("ab/cd/a.bin", "a.txt", A.length)), "attachment", "true"));
        assertEquals(200, a.status, a.text());
        assertArrayEquals(A, a.body);
        assertEquals("application/octet-stream", a.header("Content-Type"));
        assertEquals("attachment; filename=\"a.txt\"", a.header("Content-Disposition"));
        assertEquals(String.valueOf(A.length), a.header("MxContentSize"));

        // Without the attachment field the content type follows the file name (a.txt gives
        // text/plain) and the disposition becomes inline; a fresh ticket is built rather than
        // reposting the first.
        TestServer.Answer inline = TestServer.postForm(TestServer.fcs("checkout"),
                Map.of("jobTicket", ticket(null, file("ab/cd/a.bin", "a.txt", A.length))));
        assertTrue(inline.header("Content-Type").startsWith("text/plain"), inline.header("Content-Type"));
        assertEquals("inline; filename=\"a.txt\"", inline.header("Content-Disposition"));
    }

    @Test
    void severalFilesComeAsMultipartOrZip() throws Exception {
        // Each part ends its headers with the file name and Content-length, then a blank line, the
        // bytes and a CRLF. For A that puts A's own CRLF directly before the separator CRLF, hence
        // the doubled line ending in the expected text.
        TestServer.Answer mixed = TestServer.postForm(TestServer.fcs("checkout"),
                Map.of("jobTicket", ticket(null, file("ab/cd/a.bin", "a.txt", A.length), file("ab/cd/b.bin", "b.txt", B.length))));
        assertEquals(200, mixed.status, mixed.text());
        assertTrue(mixed.header("Content-Type").startsWith("multipart/mixed; boundary=mx"));
        assertTrue(mixed.text().contains("filename=\"a.txt\"\r\nContent-length: 12\r\n\r\nfirst file\r\n\r\n"), mixed.text());
        assertTrue(mixed.text().contains("filename=\"b.txt\"\r\nContent-length: 6\r\n\r\nsecond\r\n"), mixed.text());

        TestServer.Answer zip = TestServer.postForm(TestServer.fcs("checkout"),
                Map.of("jobTicket", ticket("zip", file("ab/cd/a.bin", "a.txt", A.length), file("ab/cd/b.bin", "b.txt", B.length))));
        assertEquals(200, zip.status, zip.text());
        // A zip reply is marked by the __fcs_server_zip__ header, and its entries keep request
        // order and the requested file names.
        assertEquals("true", zip.header("__fcs_server_zip__"));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body))) {
            ZipEntry e = in.getNextEntry();
            assertEquals("a.txt", e.getName());
            assertArrayEquals(A, in.readAllBytes());
            assertEquals("b.txt", in.getNextEntry().getName());
            assertArrayEquals(B, in.readAllBytes());
        }

        // a zh-CN client (any case) gets the entry names in the simplified Chinese code page
        String name = "\u7b80\u4f53.txt";
        // send is used instead of postForm so the Accept-Language header can be set; the form body
        // is therefore URL-encoded by hand.
        TestServer.Answer cn = TestServer.send("POST", TestServer.fcs("checkout"),
                Map.of("Content-Type", "application/x-www-form-urlencoded", "Accept-Language", "zh-CN,zh;q=0.9"),
                ("jobTicket=" + URLEncoder.encode(ticket("zip", file("ab/cd/a.bin", name, A.length)), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // Decoding the entry name as GBK gives back the original Chinese name only if the server
        // wrote it in that code page.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(cn.body), Charset.forName("GBK"))) {
            assertEquals(name, in.getNextEntry().getName());
        }

        // 2011zip: one zip for a client that sends its fcsversion, multipart/mixed for any other
        for (boolean versioned : new boolean[] {true, false}) {
            // Each pass builds its own ticket with the 2011zip handler and two files; only the
            // fcsversion header differs between passes.
            String body = "jobTicket=" + URLEncoder.encode(ticket("2011zip", file("ab/cd/a.bin", "a.txt", A.length),
                    file("ab/cd/b.bin", "b.txt", B.length)), "UTF-8");
            Map<String, String> headers = new HashMap<>(Map.of("Content-Type", "application/x-www-form-urlencoded"));
            if (versioned) {
                headers.put("fcsversion", FcsVersion.getCurrentVersionString());
            }
            TestServer.Answer a = TestServer.send("POST", TestServer.fcs("checkout"), headers, body.getBytes(StandardCharsets.UTF_8));
            assertEquals(200, a.status, a.text());
            // Both directions are checked: the versioned client gets the zip marker and no
            // multipart type, the other gets multipart and no marker.
            assertEquals(versioned, "true".equals(a.header("__fcs_server_zip__")));
            assertEquals(!versioned, a.header("Content-Type").startsWith("multipart/mixed"));
        }
    }

    @Test
    void dbChecksumFailsOrWarnsAndNetworkFooterFollows() throws Exception {
        // The extra arguments set BAD_MD5 as the expected checksum and turn checking on; with the
        // last flag false a mismatch refuses the checkout with HTTP 400.
        CheckoutData bad = new CheckoutData("store1", "store1", "ab/cd/a.bin", "a.txt", "", A.length, false, BAD_MD5, true, false);
        TestServer.Answer refused = TestServer.postForm(TestServer.fcs("checkout"), Map.of("jobTicket", ticket(null, bad)));
        assertEquals(400, refused.status);
        assertTrue(refused.text().contains("Error in the checkout of a.txt"), refused.text());
        // The refusal must not touch the store, so the source file is checked after the error.
        assertTrue(Files.exists(store.resolve("ab/cd/a.bin")), "a failed checkout keeps the stored file");

        // The same request with the last flag true turns the mismatch into a warning, and the file
        // is still sent.
        CheckoutData warn = new CheckoutData("store1", "store1", "ab/cd/a.bin", "a.txt", "", A.length, false, BAD_MD5, true, true);
        // The networkcheckoutchecksum request header asks for a checksum footer, so send is used
        // to add it alongside the form content type.
        TestServer.Answer warned = TestServer.send("POST", TestServer.fcs("checkout"),
                Map.of("Content-Type", "application/x-www-form-urlencoded", "networkcheckoutchecksum", "true"),
                ("jobTicket=" + java.net.URLEncoder.encode(ticket(null, warn), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, warned.status, warned.text());
        assertEquals("true", warned.header("networkcheckoutchecksum"));
        // Full-text equality shows the body is exactly A followed by a form-data part named
        // checksumfooter; that part carries the MD5 of the bytes actually sent, not BAD_MD5.
        assertEquals("first file\r\n--\r\nContent-Disposition: form-data; name=\"checksumfooter\"\r\n" + Streams.md5(A) + "\r\n", warned.text());

        // with several files the warned one is sent whole and the answer goes on
        TestServer.Answer both = TestServer.postForm(TestServer.fcs("checkout"), Map.of("jobTicket", ticket(null,
                new CheckoutData("store1", "store1", "ab/cd/a.bin", "a.txt", "", A.length, false, BAD_MD5, true, true), file("ab/cd/b.bin", "b.txt", B.length))));
        assertEquals(200, both.status, both.text());
        assertTrue(both.text().contains("Content-length: 12\r\n\r\nfirst file\r\n\r\n"), both.text());
        assertTrue(both.text().contains("Content-length: 6\r\n\r\nsecond\r\n"), both.text());
    }

    @Test
    void dynamicImageServesOneImageInline() throws Exception {
        // dynamicImage ignores attachment=true: it answers inline with a type taken from the name
        // b.png, although the bytes are plain text.
        TestServer.Answer a = TestServer.postForm(TestServer.fcs("dynamicImage"),
                Map.of("jobTicket", ticket(null, file("ab/cd/b.bin", "b.png", B.length)), "attachment", "true"));
        assertEquals(200, a.status, a.text());
        assertEquals("image/png", a.header("Content-Type"));
        assertEquals("inline; filename=\"b.png\"", a.header("Content-Disposition"));
        assertArrayEquals(B, a.body);
    }
}
