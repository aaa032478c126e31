/*
 * Streams checked-out file content into the HTTP response. In multi-file mode the response is
 * multipart/mixed: each next call writes a part header and the file bytes, and finish writes the
 * closing boundary. In single-file mode next sets the response headers instead. next also fills in
 * a missing DB checksum, accepts a checksum mismatch when the item is warn-only, and can append a
 * network checksum part.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.http.FcsBadDBChecksumException;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.common.TransportUtil;
import com.calnera.servlet.ServletUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class HttpOutputHandler extends OutputStreamHandler
{
    /**
     * Multipart boundary: "mx" followed by the current time in milliseconds, set only in
     * multi-file mode.
     */
    private String              _boundary   = "";
    protected boolean           _networkChecksumOn = false;

    public HttpOutputHandler(HttpServletRequest      req, 
                             HttpServletResponse     resp, 
                             boolean                 multiFile, 
                             FcsContext              fcsContext,
                             boolean                 attachment,
                             boolean                 isNetWorkChecksumOn) 
    {
        super(req,resp, multiFile, fcsContext,attachment);

        if(_multiFile) {
            _boundary = "mx" + new Date().getTime();
            // Set here because the multipart type covers the whole response and must be in place
            // before any part is written.
            _resp.setContentType("multipart/mixed; boundary=" + _boundary);
        }
        _networkChecksumOn = isNetWorkChecksumOn;
        if(_networkChecksumOn) {
            // Tells the client that network checksums are switched on for this response.
            _resp.setHeader("networkcheckoutchecksum", Boolean.toString(true));
        }
    }

    public void                           next(FcsContext fcsContext, String fileName) throws Exception 
    {
		String encodedName = ServletUtil.encodeFileName(_req, fileName);
        Item currentItem = fcsContext.getCurrentItem();

        if(_multiFile) {
            writeln();
            writeln("--" + _boundary);
            writeln("Content-type: " + getMimeType(encodedName));
            writeln("Content-Disposition: " + (_attachment ? "attachment" : "inline") + "; filename=\"" + encodedName + "\"");
            // The part length is the item's getMaxSize, which the multi-file size check below also
            // compares against.
            writeln("Content-length: " + currentItem.getMaxSize());
            writeln();
        } else {
            // util to determine if the content type should include the
            // filename in it.
            boolean showContentNameInHdr = Resources.get(
                    "ematrix.fcs.content_type_with_file_name", false);
            if (showContentNameInHdr) {
                // The name parameter is added only when "ematrix.fcs.content_type_with_file_name"
                // is set; it defaults to false.
                _resp.setContentType(getMimeType(encodedName) + "; name=\""
                        + encodedName + "\"");
            } else {
                _resp.setContentType(getMimeType(encodedName));
            }

            _resp.setHeader("MxContentSize", Long.toString(currentItem.getMaxSize()));
            _resp.setHeader("Content-Disposition", (_attachment ? "attachment" : "inline") + "; filename=\"" + encodedName + "\"");
        }
        // An empty DB checksum is computed before streaming starts.
        if("".equals(currentItem.getDBCheckSum())) {
            currentItem.computeDBChecksum(false);
        }
        InputStream inStream = currentItem.getInputStream();
        long bytes = 0;
        try {
            bytes = TransportUtil.transport(inStream,getOut());
        }
        catch(FcsBadDBChecksumException e) {
            if(currentItem.isDBChecksumWarnOnly()) {
                Logger.log(e.getMessage() + " for file " + encodedName,Logger.WARN);
                // the mismatch is found at the end of the stored data, so all of it was sent
                bytes = currentItem.getMaxSize();
            }
            else {
                // Without warn-only the mismatch aborts the checkout and names the file.
                throw new FcsException("Error in the checkout of " + encodedName, e);
            }
        }

        Logger.log(fcsContext,"Sending " + bytes + " bytes for file " + encodedName);

        if (_multiFile) {
            // Only multi-file mode checks that the byte count matches metadata. The throw happens
            // after the bytes were already written.
            if (bytes != currentItem.getMaxSize()) {
                throw new FcsException("File " + encodedName + " at " + currentItem.getHashName() + " size does not match metadata file size!");                
            }
        }

        if(currentItem.isNetworkChecksum()) {
            String footer = currentItem.getNetworkCheckSumFromInputStream();
            if(footer != null) {
                Logger.log(fcsContext,"Adding Network Checksum footer : "+footer);
                // In single-file mode _boundary is empty, so the separator line is just "--".
                writeln("--" + _boundary);
                writeln("Content-Disposition: form-data; name=\"checksumfooter\"");
                writeln(footer);
            }
        }
    }
    public void                                         finish() throws IOException
    {
        if(_multiFile) {
            writeln();
            writeln("--" + _boundary + "--");
        }
        // Closes the output whether single-file or multi-file.
        _out.close();
    }    

    private void                   writeln() throws IOException
    {
        writeln("");
    }
    private void   writeln(String s) throws IOException
    {
        // Lines end with CRLF and are written as ISO-8859-1 bytes. Characters outside that set
        // become '?' under String.getBytes.
        s = s + "\r\n";
        byte[] buf = s.getBytes("ISO-8859-1");
        getOut().write(buf);
    }
}
