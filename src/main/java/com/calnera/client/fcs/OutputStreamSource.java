package com.calnera.client.fcs;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands out the stream for the next file of a checkout; isZip is true when the stream takes a zip
 * archive of the files.
 */
public interface OutputStreamSource {
    OutputStream getNextOutputStream(String name, boolean isZip) throws IOException;
}
