package com.calnera.client.fcs;

import java.io.IOException;
import java.io.InputStream;

/**
 * The first form of a source of streams to check in. FcsService wraps it with
 * InputStreamSourceAdapter.
 */
public interface InputStreamSource {
    boolean hasNext();

    String getFileName();

    InputStream getInputStream() throws IOException;

    String getFormat();

    void next();
}
