package com.calnera.client.fcs;

import com.calnera.client.fcs.http.FcsBadDBChecksumException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Computes the MD5 digest (lowercase hex) of every byte read. With a non-empty expected value,
 * the digest is compared with it when the stream reaches its end, and a mismatch throws
 * FcsBadDBChecksumException. After a skip the digest no longer covers the whole stream, so it is
 * not compared.
 */
public class FcsCheckSumInputStream extends FilterInputStream {
    private final MessageDigest _digest = newDigest();
    private final String _expected;
    private boolean _skipped = false;
    private boolean _checked = false;

    public FcsCheckSumInputStream(final InputStream in) {
        this(in, null);
    }

    public FcsCheckSumInputStream(final InputStream in, final String expected) {
        super(in);
        _expected = expected;
    }

    @Override
    public int read() throws IOException {
        final int b = in.read();
        if (b >= 0) {
            _digest.update((byte) b);
        }
        else {
            checkAtEnd();
        }
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int n = in.read(b, off, len);
        if (n > 0) {
            _digest.update(b, off, n);
        }
        else if (n < 0) {
            checkAtEnd();
        }
        return n;
    }

    @Override
    public long skip(final long n) throws IOException {
        _skipped = true;
        return in.skip(n);
    }

    /** The digest of the bytes read so far; the stream can go on afterwards. */
    public String getDigestInHEX() {
        return hex(_digest);
    }

    private void checkAtEnd() throws FcsBadDBChecksumException {
        if (_checked || _skipped || _expected == null || _expected.isEmpty()) {
            return;
        }
        _checked = true;
        final String actual = getDigestInHEX();
        if (!actual.equalsIgnoreCase(_expected)) {
            throw new FcsBadDBChecksumException("Bad DB checksum: expected " + _expected + ", computed " + actual);
        }
    }

    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hex of a copy of the digest, so the original keeps accumulating. */
    static String hex(final MessageDigest digest) {
        try {
            return HexFormat.of().formatHex(((MessageDigest) digest.clone()).digest());
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
