/*
 * Unit tests for the shared codecs, all run in memory without a server. They cover Mime64 text
 * encoding, FcsVersion parsing and ordering, and streams that compare a hex digest of their bytes
 * with an expected one. MxXMLUtils element reads and writes on a JDOM element are tested as well.
 */
package com.calnera.client.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

import com.calnera.client.fcs.http.FcsBadDBChecksumException;
import com.calnera.util.MxXMLUtils;

/** The encoding rules that every ticket and stored file rests on. */
class CodecRulesTest {
    /**
     * Fixed content whose digest the checksum test computes at run time instead of writing it out.
     */
    private static final byte[] DATA = "some stored bytes".getBytes(StandardCharsets.UTF_8);

    @Test
    void mime64HasNoLineBreaksAndDecodesAroundWhiteSpace() {
        // 300 zero bytes encode to 400 characters, long enough that a line-wrapping encoder would
        // have broken the text.
        byte[] big = new byte[300];
        String text = Mime64.encode(big);
        assertFalse(text.contains("\n") || text.contains("\r"));
        // The decoder gets the text split after 76 characters with CRLF, plus a leading space and
        // a trailing newline, and must still return the same bytes.
        String wrapped = " " + text.substring(0, 76) + "\r\n" + text.substring(76) + "\n";
        assertArrayEquals(big, Mime64.decode(wrapped));
    }

    @Test
    void versionsParseCompareAndRejectBadStrings() {
        FcsVersion r215 = new FcsVersion("FCS_1.fcs_7.R215");
        FcsVersion current = FcsVersion.getCurrentVersion();
        // The running version must be newer than R215 in its major or its minor part.
        assertTrue(FcsVersion.compareMajorTo(current, r215) > 0 || FcsVersion.compareMinorTo(current, r215) > 0);
        // A string without the expected prefixed form is rejected with a RuntimeException, and so
        // is null.
        assertThrows(RuntimeException.class, () -> new FcsVersion("1.7.215"));
        assertThrows(RuntimeException.class, () -> new FcsVersion(null));
    }

    @Test
    void checksumStreamsVerifyOnlyAnExpectedValue() throws Exception {
        // With an empty expected value the stream only computes the digest, so reading everything
        // succeeds and gives the reference hex.
        FcsCheckSumInputStream plain = new FcsCheckSumInputStream(new ByteArrayInputStream(DATA), "");
        plain.readAllBytes();
        String digest = plain.getDigestInHEX();

        InputStream good = new FcsCheckSumInputStream(new ByteArrayInputStream(DATA), digest);
        assertArrayEquals(DATA, good.readAllBytes());
        // A non-matching expected value makes reading to the end throw.
        InputStream bad = new FcsCheckSumInputStream(new ByteArrayInputStream(DATA), "0123");
        assertThrows(FcsBadDBChecksumException.class, bad::readAllBytes);

        // The output side checks when closed rather than on each write, so only close throws for
        // the wrong value.
        FcsCheckSumOutputStream out = new FcsCheckSumOutputStream(new ByteArrayOutputStream(), digest);
        out.write(DATA);
        out.close();
        assertEquals(digest, out.getDigestInHEX());
        FcsCheckSumOutputStream wrong = new FcsCheckSumOutputStream(new ByteArrayOutputStream(), "0123");
        wrong.write(DATA);
        assertThrows(FcsBadDBChecksumException.class, wrong::close);
    }

    @Test
    void elementValuesHaveDefaultsAndAreReplaced() throws Exception {
        Element root = new Element("ticket");
        // Missing elements give defaults: an empty string, -1 and false.
        assertEquals("", MxXMLUtils.getElementValue(root, "none"));
        assertEquals(-1, MxXMLUtils.getElementValueLong(root, "none"));
        assertFalse(MxXMLUtils.getElementValueBoolean(root, "none"));

        MxXMLUtils.setElementValue(root, "size", 5L);
        MxXMLUtils.setElementValue(root, "size", 7L);
        // Setting the same name twice replaces the child instead of adding a second one.
        assertEquals(1, root.getChildren("size").size());
        assertEquals(7, MxXMLUtils.getElementValueLong(root, "size"));

        HashMap<String, String> map = new HashMap<>();
        map.put("url", "http://127.0.0.1/x");
        // A map stored as an element value reads back equal to the original.
        MxXMLUtils.setElementValue(root, "embededTicketMap", map);
        assertEquals(map, MxXMLUtils.getElementValueObject(root, "embededTicketMap"));
    }
}
