/*
 * Computes an Item's checksum by turning on checksum computation, reading its input stream to the
 * end, and storing the result with setDBCheckSum.
 */
package com.calnera.fcs.fcs;

import java.io.IOException;
import java.io.InputStream;

public class RechecksumHandler {
    
	 private static final int BUFFSIZE = 1024 * 8;
	 
    public static void fillChecksum(FcsContext ctx, Item item) throws Exception
    {

        // Read the whole input stream so the checksum gets computed,
        // then store it on the item.
        item.computeDBChecksum(true);

        InputStream in = item.getInputStream();
        runStream(in);
        item.setDBCheckSum(item.getDBCheckSumFromInputStream());
    }
    /**
     * Reads in 8 KB chunks and returns the total byte count; the stream is closed in the finally
     * block even when a read fails.
     */
    private static long runStream(InputStream in) throws IOException
    {
        long bytesCopied = 0;

        byte[] buffer = new byte[BUFFSIZE];
        try {
            int bytesRead = in.read(buffer, 0, BUFFSIZE);
            // The loop also stops when a read returns 0, not only at -1.
            while (bytesRead > 0) {
                bytesCopied += bytesRead;
                bytesRead = in.read(buffer, 0, BUFFSIZE);
            }
        } finally {
            in.close();
        }

        return bytesCopied;
    }
}
