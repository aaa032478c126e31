/*
 * Reads multipart checkin request lines and decodes them with a chosen charset. The charset is the
 * constructor argument, falling back to the server's file.encoding, and is overridden by the
 * x-MxEncoding header when present. readLine joins the raw chunks of one line before decoding,
 * then drops the trailing line break.
 */
package com.calnera.fcs.fcs;

import com.calnera.servlet.MultipartInputStreamHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

class CheckinMultipartInputStreamHandler extends MultipartInputStreamHandler {
        
    /**
     * Charset used in readLine to decode every line; it is set once in the constructor.
     */
    protected String userCharset;
    
    public CheckinMultipartInputStreamHandler(HttpServletRequest request, 
                                              String boundary, 
                                              long contentLength) throws IOException {
        // With no charset given, the server default applies unless the header supplies one.
        this(request, boundary, contentLength, null);
    }

    public CheckinMultipartInputStreamHandler(HttpServletRequest request, 
                                              String boundary, 
                                              long contentLength,
                                              String charset) throws IOException {
        // The superclass reads from the request body using the given boundary and content length.
        super(request.getInputStream(), boundary, contentLength);
        
        // Get the user charset:
        // 1. The charset given to the constructor, or else the
        //    file.encoding of the server.
        // 2. If the x-MxEncoding header is present, it overrides
        //    the charset from step 1.
        this.userCharset = charset;
        if (userCharset == null) {
            userCharset = System.getProperty("file.encoding");
        }
        
        String headerCharset = request.getHeader("x-MxEncoding");
        if (headerCharset != null && headerCharset.length() > 0) {
            // A header value found in EncodingTable is mapped to its Java name; any other value is
            // used as given.
            userCharset = getJavaEncoding(headerCharset);
        }
    }

    @Override
    public String readLine() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int bytesRead;
        
        // A read that fills buf completely means the line may go on, so reading continues until a
        // shorter read or the end of the stream.
        do {
            bytesRead = super.readLine(buf, 0, buf.length);
    		if (bytesRead != -1) 
		    { 
			    bytes.write(buf, 0, bytesRead);
    		}
        } while (bytesRead == buf.length);
        // decoded once, so that a character split between two reads stays whole
        StringBuffer buffer = new StringBuffer(bytes.toString(userCharset));

    	// An empty result means nothing was read, which is reported as null. Otherwise the last
    	// two characters are taken as CRLF, so "abc\r\n" yields "abc".
    	if (buffer.length() == 0)
	    	return null;

        // strip the trailing CRLF
        buffer.setLength(buffer.length() - 2);
    	return buffer.toString();
    }
    /**
     * CHARACTER_SETS and JAVA_ENCODINGS are parallel lists: the index of the header name in the
     * first list selects the Java encoding in the second.
     */
    private static String getJavaEncoding(String characterSet) {
        String javaEncoding = characterSet;
        int index = EncodingTable.CHARACTER_SETS.indexOf(characterSet);
        if (index != -1) {
            javaEncoding = EncodingTable.JAVA_ENCODINGS.get(index);
        }
        return javaEncoding;
    }
}
