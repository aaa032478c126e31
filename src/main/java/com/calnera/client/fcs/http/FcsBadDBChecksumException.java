package com.calnera.client.fcs.http;

import java.io.IOException;

/**
 * The digest of a file's bytes differs from the checksum stored in the database.
 */
public class FcsBadDBChecksumException extends IOException {
    public FcsBadDBChecksumException(final String message) {
        super(message);
    }
}
