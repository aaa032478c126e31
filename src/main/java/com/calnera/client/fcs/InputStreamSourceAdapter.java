/*
 * Every call goes straight to the wrapped source, so the iteration state and the file name and
 * format rules of InputStreamSource_2 rest wholly on that source.
 */
package com.calnera.client.fcs;

import java.io.IOException;
import java.io.InputStream;

/**
 * Presents an InputStreamSource as an InputStreamSource_2.
 */
public class InputStreamSourceAdapter implements InputStreamSource_2 {
    private final InputStreamSource _source;

    /**
     * A null source is not refused here; it fails on the first call.
     */
    public InputStreamSourceAdapter(final InputStreamSource source) {
        _source = source;
    }

    public boolean hasNext() {
        return _source.hasNext();
    }

    public String getFileName() {
        return _source.getFileName();
    }

    public InputStream getInputStream() throws IOException {
        return _source.getInputStream();
    }

    public String getFormat() {
        return _source.getFormat();
    }

    public void next() {
        _source.next();
    }
}
