package com.calnera.client.fcs;

import com.calnera.client.fcs.http.FcsBadDBChecksumException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Computes the MD5 digest (lowercase hex) of every byte written. With a non-empty expected value,
 * close() closes the stream and then compares the digest with it; a mismatch throws
 * FcsBadDBChecksumException.
 */
public class FcsCheckSumOutputStream extends FilterOutputStream {
    private final MessageDigest _digest = FcsCheckSumInputStream.newDigest();
    private final String _expected;
    private boolean _checked = false;

    public FcsCheckSumOutputStream(final OutputStream out) {
        this(out, null);
    }

    public FcsCheckSumOutputStream(final OutputStream out, final String expected) {
        super(out);
        _expected = expected;
    }

    @Override
    public void write(final int b) throws IOException {
        out.write(b);
        _digest.update((byte) b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        out.write(b, off, len);
        _digest.update(b, off, len);
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (_checked || _expected == null || _expected.isEmpty()) {
            return;
        }
        _checked = true;
        final String actual = getDigestInHEX();
        if (!actual.equalsIgnoreCase(_expected)) {
            throw new FcsBadDBChecksumException("Bad DB checksum: expected " + _expected + ", computed " + actual);
        }
    }

    /** The digest of the bytes written so far; the stream can go on afterwards. */
    public String getDigestInHEX() {
        return FcsCheckSumInputStream.hex(_digest);
    }
}
