/*
 * Tests the media endpoint, which serves a stored file's bytes from an encrypted URL argument.
 * url() stores DATA in the per-test store and packs a list describing the file into the query
 * parameter arg. The list goes through serialization, deflate, Security.encrypt, Mime64 and
 * URL-encoding in that order. Each test then issues GET requests with different headers and checks
 * status, headers and body. The cases covered are cache headers and 304, byte ranges with 206 or
 * 416, expiry with 404 and refresh, zip wrapping, and the checksum footer.
 */
package com.calnera.fcs.fcs;

import static com.calnera.fcs.fcs.StorageJobsTest.DATA;
import static com.calnera.fcs.fcs.Streams.md5;
import static com.calnera.fcs.fcs.StorageJobsTest.put;
import static com.calnera.fcs.fcs.TicketCoreTest.fileLocation;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.TestServer;
import com.calnera.fcs.common.MediaRequestData;
import com.calnera.util.Security;

/** Media URLs: the file's bytes, with caching and byte ranges. */
class MediaTest {
    /**
     * One day in milliseconds; as the expiration it shows up as max-age=86400 seconds in
     * Cache-Control, and two of it puts a timestamp safely past that expiration.
     */
    private static final long DAY = 86_400_000L;

    @TempDir
    Path store;

    /** A media URL, built as MediaRequestData documents it. */
    private String url(long timeStamp, long expiration) throws Exception {
        put(store, "ab/cd/photo.bin", DATA);
        // The name "photo.png" is what makes the answer's Content-Type image/png; DATA.length is
        // boxed as a long to fill the size slot.
        ArrayList<Object> list = new ArrayList<>(List.of(fileLocation("store1", store), "", "ab/cd/photo.bin", "photo.png",
                (long) DATA.length, timeStamp, expiration, false));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ObjectOutputStream also closes the DeflaterOutputStream, which finishes the
        // deflate stream; bytes are read only after that, so the argument is complete.
        try (ObjectOutputStream out = new ObjectOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeObject(list);
        }
        String arg = Mime64.encode(Security.encrypt(bytes.toByteArray()));
        // The encoded argument is URL-encoded so that it survives intact as a query parameter
        // value.
        return TestServer.fcs("media") + "?arg=" + URLEncoder.encode(arg, StandardCharsets.UTF_8);
    }

    private String url() throws Exception {
        return url(System.currentTimeMillis(), DAY);
    }

    private static TestServer.Answer get(String url, Map<String, String> headers) throws Exception {
        return TestServer.send("GET", url, headers, null);
    }

    @Test
    void mediaAnswersTheFileWithCacheHeaders() throws Exception {
        TestServer.Answer a = get(url(), null);
        assertEquals(200, a.status, a.text());
        assertArrayEquals(DATA, a.body);
        assertEquals("image/png", a.header("Content-Type"));
        assertEquals("bytes", a.header("Accept-Ranges"));
        assertEquals(Media.MATRIX_ETAG, a.header("ETag"));
        assertEquals("max-age=86400, s-maxage=0", a.header("Cache-Control"));
        assertNotNull(a.header("Last-Modified"));
    }

    @Test
    void cacheValidatorsAnswerNotModified() throws Exception {
        assertEquals(304, get(url(), Map.of("If-None-Match", Media.MATRIX_ETAG)).status);
        // A date of 1970 as If-Modified-Since is also answered 304 here.
        assertEquals(304, get(url(), Map.of("If-Modified-Since", "Thu, 01 Jan 1970 00:00:00 GMT")).status);
    }

    @Test
    void rangesAnswerPartialContentOrRangeNotSatisfiable() throws Exception {
        int n = DATA.length;
        // Each row gives the Range header, the expected first byte and the expected last byte, the
        // last one inclusive: "bytes=3-" runs to n - 1, and "bytes=4-4" is a single byte.
        for (String[] c : new String[][] {{"bytes=3-", "3", String.valueOf(n - 1)}, {"bytes=4-4", "4", "4"}}) {
            TestServer.Answer a = get(url(), Map.of("Range", c[0]));
            assertEquals(206, a.status, c[0] + " " + a.text());
            int s = Integer.parseInt(c[1]), e = Integer.parseInt(c[2]);
            assertEquals(List.of("bytes " + s + "-" + e + "/" + n), a.conn.getHeaderFields().get("Content-Range"));
            // copyOfRange takes an exclusive end, hence e + 1; for "bytes=4-4" that is DATA[4]
            // alone.
            assertArrayEquals(Arrays.copyOfRange(DATA, s, e + 1), a.body, c[0]);
        }
        // "bytes=0-n" ends one past the last index n - 1, and "bytes=-5" is the suffix form; both
        // are answered 416 here.
        for (String range : List.of("bytes=0-" + n, "bytes=-5")) {
            TestServer.Answer a = get(url(), Map.of("Range", range));
            assertEquals(416, a.status, range);
            assertTrue(a.text().contains("the server cannot serve the requested byte range"), a.text());
        }
    }

    @Test
    void anExpiredUrlIsNotFoundUntilRefreshed() throws Exception {
        // Stamped two days ago with one day to live, this URL expired a day ago;
        // MediaRequestData.refresh turns it into one that is served again.
        String expired = url(System.currentTimeMillis() - 2 * DAY, DAY);
        TestServer.Answer a = get(expired, null);
        assertEquals(404, a.status);
        assertTrue(a.text().contains("the url has expired."), a.text());
        a = get(MediaRequestData.refresh(expired), null);
        assertEquals(200, a.status, a.text());
        assertArrayEquals(DATA, a.body);
    }

    @Test
    void zipAnswersOneArchiveAlsoForARange() throws Exception {
        for (String range : new String[] {null, "bytes=3-9"}) {
            // Map.of does not accept a null value, so the map without a range is built separately.
            Map<String, String> headers = range == null ? Map.of("__fcs_server_zip__", "true")
                    : Map.of("__fcs_server_zip__", "true", "Range", range);
            TestServer.Answer a = get(url(), headers);
            assertEquals(range == null ? 200 : 206, a.status, a.text());
            assertEquals("true", a.header("__fcs_server_zip__"));
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(a.body))) {
                ZipEntry entry = zip.getNextEntry();
                assertEquals("photo.png", entry.getName());
                // For "bytes=3-9" the entry holds DATA[3] to DATA[9], seven bytes, so the range
                // applies to the file's content inside a single photo.png entry.
                byte[] expected = range == null ? DATA : Arrays.copyOfRange(DATA, 3, 10);
                assertArrayEquals(expected, zip.readAllBytes());
                assertNull(zip.getNextEntry());
            }
        }
    }

    @Test
    void networkChecksumAddsTheFooter() throws Exception {
        TestServer.Answer a = get(url(), Map.of("networkcheckoutchecksum", "true"));
        assertEquals(200, a.status, a.text());
        assertEquals("true", a.header("networkcheckoutchecksum"));
        // The body is the file bytes followed by this footer with the MD5 of DATA; ISO-8859-1 maps
        // each byte to one char, so the bytes compare exactly as strings.
        String footer = "--\r\nContent-Disposition: form-data; name=\"checksumfooter\"\r\n" + md5(DATA) + "\r\n";
        assertEquals(new String(DATA, StandardCharsets.ISO_8859_1) + footer, new String(a.body, StandardCharsets.ISO_8859_1));
    }
}
