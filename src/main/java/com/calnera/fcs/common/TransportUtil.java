package com.calnera.fcs.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TransportUtil
{
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Copies in to out until the end of in and returns the number of bytes copied. Neither
     * stream is flushed or closed; that is left to the caller.
     */
    public static long transport(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[BUFFER_SIZE];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
            total += count;
        }
        return total;
    }
}
