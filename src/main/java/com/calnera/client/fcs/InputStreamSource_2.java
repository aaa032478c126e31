package com.calnera.client.fcs;

import java.io.IOException;
import java.io.InputStream;

/**
 * A source of streams to check in, one per check-in request of the ticket, in order. The caller
 * reads each stream to its end, does not close it, and calls next() once its response is added.
 */
public interface InputStreamSource_2 {
    boolean hasNext();

    /** Client file name; a Windows path before it is dropped by the caller. */
    String getFileName();

    InputStream getInputStream() throws IOException;

    /** Format of the current stream; must equal the request's format when the request has one. */
    String getFormat();

    void next();
}
