package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;
import com.calnera.servlet.MultipartInputStreamHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

/**
 * This class extends the default MultipartRequest. It adds the ability to
 * call a Checkin object per file. This gives a spot to do something
 * with the data coming in. In particular, this supports writing
 * that incoming stream to another location, for example, another
 * Protocol of some sort.
 */
public class FcsMultipartRequest extends MultipartRequest
{
    private final Checkin _checkinHandler;
    private final FcsContext _context;

    public FcsMultipartRequest(FcsContext ctx,
                               HttpServletRequest req,
                               Checkin handler)
                        throws IOException
    {
        super(req, -1);
        _context = ctx;
        _checkinHandler = handler;
    }

    protected void readAndSaveFile(MultipartInputStreamHandler in,
                                   String boundary,
                                   String line)
        throws FcsException, UnsupportedEncodingException, IOException
    {
        // OK, so we've gotten the line that's the filename. Use it.
        Item item = _checkinHandler.fileStart(this, line);
        if (item == null)
        {
            // The file is to be dropped: read up to the next boundary
            // without outputting anything, so the rest of the stream
            // can still be read correctly.
            byte[] ba = new byte[100*1024];
            int byteRead;
            // Each read stops at end of line or when the 100 KB buffer is full. The cheap "--"
            // byte test runs before the line is decoded for the boundary comparison.
            while ((byteRead = in.readLine(ba, 0, ba.length)) != -1)
            {
                if (byteRead > 2 && ba[0] == '-' && ba[1] == '-' && new String(ba, 0, byteRead, getStringEncoding()).startsWith(boundary))
                {
                    break;
                }
            }
            // Reaching end of input without a boundary means the request was truncated.
            if (byteRead == -1)
            {
                throw new IOException("Corrupted data stream, can't find boundary");
            }
        }
        else {
            OutputStream os = new BufferedOutputStream(item.getOutputStream(line));
            long bytes = super.readAndSaveFile(in, boundary, os, false);
            // The size and checksums are recorded before fileEnd, so the handler sees them.
            item.setSize(bytes);
            if ( item.isDBChecksum() ) {
                String checkSum = item.getDBCheckSumFromOutputStream();
                if (null != checkSum) {
                  Logger.log(_context, "Checksum: " + item.getFileName() + ", " +
                                       item.getHashName() + " Checksum=" + checkSum );
                }
            }

            if ( item.isNetworkChecksum() ) {
               String checkSum = item.getNetworkCheckSumFromOutputStream();
               if (null != checkSum) {
                  // These fields are overwritten per file, so with several files only the last
                  // file's checksum and hash name remain.
                  _cachedChecksum = checkSum;
                  _cachedHashname = item.getHashName();
               }
            }
            _checkinHandler.fileEnd(item);
        }
    }

    /**
     * Reads the whole multipart request.
     */
    public void doIt() throws IOException, FcsException
    {
        readRequest();
    }

    protected String getStringEncoding()
    {
        return Resources.getEncoding();
    }
}
