package com.calnera.fcs.fcs;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This is the base stream to go out of fcs.
 * Different sorts of services may like to know how many bytes have
 * gone out.
 * The default implementation does the counting
 */
public class FcsOutputStream extends BufferedOutputStream implements FcsOutput
{
    private long bytesWritten = 0;
    public FcsOutputStream(OutputStream s) throws java.io.IOException
    {
        super(s);
    }
    /**
     * Counts bytes accepted by the buffer, not bytes flushed to the underlying stream.
     * write(byte[]) reaches the three-argument write, so it is counted once.
     */
    public synchronized void write(int b) throws IOException
    {
        super.write(b);
        addBytes(1);
    }
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        super.write(b, off, len);
        addBytes(len);
    }
    protected void addBytes(int howmany) {
        bytesWritten += howmany;
    }
    public long getNumBytes()
    {
        return bytesWritten;
    }
}
