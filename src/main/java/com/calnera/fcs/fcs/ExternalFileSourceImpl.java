/*
 * Streams file content to and from an external application over HTTP for the file service. A
 * check-in opens a multipart upload in getCheckinStream, and the caller writes the content into
 * it. transportDone then appends a checksum footer when checksums are on, and checkinEnd finishes
 * the upload and returns the hash name. A check-out posts form-encoded arguments from
 * getCheckoutStream and returns the response body, which may be checksum-wrapped and unpacked;
 * transportDone then compares the digest with a value read after the content. Both directions take
 * their URL, form arguments and extra headers from makeMap, which reads the configuration element
 * given to init, so init must run first.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsCheckSumInputStream;
import com.calnera.client.fcs.FcsCheckSumOutputStream;
import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;
import org.jdom2.Element;
import com.calnera.util.MxHttpMultipartUploadConnection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class ExternalFileSourceImpl implements ExternalFileSource
{
    /**
     * Multipart upload opened by getCheckinStream; checkinEnd needs it and fails with "Connection
     * is null" when no check-in stream was opened.
     */
    private MxHttpMultipartUploadConnection _conn;
    protected Location _info;
    //varaibles used for checksum
    protected OutputStream _out;
    /**
     * Check-out response stream, checksum-wrapped when the server asked for it; transportDone
     * takes the digest and the trailing lines from it.
     */
    protected InputStream _in;
    private Element _params;
    /**
     * Prefix that marks a parameter as an HTTP header rather than a form argument; makeMap strips
     * it, so __HEADER__X-Foo becomes header X-Foo.
     */
    private static String HEADER_VARIABLE = "__HEADER__";
    /**
     * Multipart boundary of the current upload, empty until getCheckinStream runs; writeFormField
     * uses it for the checksum footer.
     */
    protected String  _boundary = "";

    /**
     * Set from the networkcheckoutchecksum response header; transportDone verifies the check-out
     * digest only when this is true.
     */
    private boolean _responseWithChecksum = false;
    /**
     * Raw size from the MxContentSize response header, or -1 when the header is absent or no
     * check-out has run.
     */
    private long _contentSize = -1;
    /**
     * Get a stream for writing a file check in stream to
     * an external app.
     */
    public OutputStream getCheckinStream(FcsContext ctx,
                                         Location info,
                                         String objName)
        throws FcsException
    {
        try {
            // The user name is encoded with Resources.encode before it becomes a form argument,
            // while the comment is passed unchanged.
            Item current = ctx.getCurrentItem();
            //user, comment
            String user = Resources.encode(current.getUserName());
            String comment = current.getComment();

            //others
            HashMap[] combinedRequestParams = makeMap("checkinParams",
                                                      current.getInterfaceRequestData());
            // Element 0 holds form arguments and element 1 holds HTTP headers, both built by
            // makeMap.
            HashMap args = combinedRequestParams[0];
            HashMap requestParams = combinedRequestParams[1];
            // getParamValue also removes url from the arguments, so it is not sent as a form
            // field; user and comment are put afterwards and override any configured or
            // request-supplied values with those keys.
            String realUrl = getParamValue(args, "url");
            if (realUrl == null) {
                throw new FcsException("Missing URL in the request parameters");
            }
            args.put("user", user);
            args.put("comment", comment);

            _conn = new MxHttpMultipartUploadConnection(new URL(realUrl));
            _boundary = _conn.getBoundary();

            //setting cookies
            String cookies = ctx.getCookiesString();
            if (null != cookies && 0 < cookies.length()) {
                _conn.setRequestProperty("Cookie", cookies);
            }

            if(ctx.syncChecksum()) {
                _conn.setRequestProperty("networkcheckinchecksum", "true");
            }

            //XXX:  some external application may have user name itself
            _conn.setAuth(info.getUserName(), info.getPassword());
            //authentication type
            _conn.setAuthType((String)args.get("authType"));

            _conn.setContentLength(-1);

            // authType is read above but not removed, so it is still among the arguments sent
            // here.
            _conn.setArgs(args);

            //add the request's headers
            _conn.setRequestParams(requestParams);


            // The returned stream writes the file part of the multipart body; when checksums are
            // on it is wrapped so transportDone can read the digest of exactly the bytes the
            // caller wrote.
            _out = _conn.beginUpload(objName);
            if ( ctx.syncChecksum() ) {
                _out = new FcsCheckSumOutputStream(_out);
            }
            return _out;
        } catch (Exception ex) {
            FcsServlet.handleException(ex);
            // never executes
            return null;
        }
    }

    /**
     * Uses the current item's file name. The name is null when there is no current item, and that
     * only disables the currentIsZip test.
     */
    public InputStream getCheckoutStream(FcsContext ctx,
                                         Location info)
        throws FcsException
    {
        String objName = null;
        Item current = ctx.getCurrentItem();
        if (null != current) {
            objName = current.getFileName();
        }
        return getCheckoutStream(ctx, info, objName);
    }

    /**
     * Get a stream for reading a file check out stream from
     * an external app.
     */
    public InputStream getCheckoutStream(FcsContext ctx,
                                         Location info,
                                         String objName)
        throws FcsException
    {
        try {
        Item current = ctx.getCurrentItem();
        // makeMap treats the item's hash name as Mime64-encoded serialized map data, the same form
        // as the check-in request data.
        HashMap[] combinedRequestParams = makeMap("checkoutParams",
            current.getHashName());
        HashMap args = combinedRequestParams[0];
        HashMap requestParams = combinedRequestParams[1];
        String realUrl = getParamValue(args, "url");
        if (realUrl == null)  {
            throw new FcsException("Missing URL in the request parameters");
        }

        // lock, user and the other arguments travel in the POST body, not in the URL.
        if (current.getLock()) {
            args.put("lock", "true");
        }

        args.put("user", Resources.encode(current.getUserName()));

        URL url = new URL(realUrl);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("User-Agent","Enovia/MatrixOne");
        conn.setRequestProperty("fcsversion", FcsVersion.getCurrentVersionString());

        if(ctx.syncChecksum()) {
            conn.setRequestProperty("networkcheckoutchecksum", "true");
        }

        String userCookies = ctx.getCookiesString();
        if (null != userCookies && 0 < userCookies.length())
        {
            conn.setRequestProperty("Cookie","" + userCookies);
        }
        //adding request's header
        for (Iterator headerKeys =  requestParams.keySet().iterator();
                headerKeys.hasNext();
                )
        {
            // Headers from configuration and request data, already stripped of their prefix, are
            // copied onto the connection.
            String hdr = (String) headerKeys.next();
            conn.setRequestProperty(hdr,
                                    (String)requestParams.get(hdr));
        }

        // Encode user/password.
        //XXX: user name and password may be present in common side as well
        String auser = info.getUserName();
        String apassword = info.getPassword();
        // Basic authentication is added when either the location's user name or password is set;
        // the user:password pair is Mime64-encoded.
        if ((auser != null) || (apassword != null)) {
            conn.setRequestProperty("Authorization", "Basic " + Mime64.encode((auser + ":" + apassword).getBytes()));
        }

        // always force connect
        conn.connect();

        OutputStream out = conn.getOutputStream();
        // Writes the arguments as a form-encoded body in HashMap iteration order, each value
        // encoded with Resources.encode: arguments lock=true and user=bob give lock=true&user=bob,
        // followed by CRLF.
        int i = 0;
        for (Iterator keys = args.keySet().iterator(); keys.hasNext(); )
        {
            String key = (String) keys.next();
            String line = ((i > 0) ? "&" : "") +
                key + "=" + Resources.encode((String)args.get(key));
            out.write(line.getBytes("UTF8"));
            i++;
        }
        out.write("\r\n".getBytes("UTF8"));
        _in  = conn.getInputStream();
        // Any status other than 200 ends in the catch block and is passed to
        // FcsServlet.handleException.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("Request failed - ");
        }
        conn.getContentType().trim();

        // The server signals with the same header name that it appended a checksum, and only then
        // is the body wrapped for digesting.
        _responseWithChecksum = "true".equals(
                               conn.getHeaderField("networkcheckoutchecksum"));

        if(_responseWithChecksum) {
           _in = new FcsCheckSumInputStream(_in);
        }

        // in is the checksum-wrapped stream; the unzip branch below unpacks it.
        InputStream in = _in;

        //get object content size from http header
        String contentSize = conn.getHeaderField("MxContentSize");
        // Reset on each call so that a check-out without the header reports -1 rather than an
        // earlier size; a non-numeric value throws and goes to the catch block.
        _contentSize = -1;
        if ( null != contentSize ) {
           _contentSize = Long.parseLong(contentSize);
        }
        //from content header to get object's name
        String contentDisposition = conn.getHeaderField("Content-Disposition");
        // Extracts a quoted file name: for attachment; filename="a.zip" the text after filename=
        // and its opening quote is a.zip", and dropping the last character gives a.zip. The
        // characters are turned back into ISO-8859-1 bytes and decoded as UTF-8, so a UTF-8 name
        // sent in the header comes out intact.
        int offset = contentDisposition.indexOf("filename=");
        String orgName = contentDisposition.substring(offset + "filename=".length()+1);
        String rawName = orgName.substring(0, orgName.length() - 1);
        String receivedName = new String(rawName.getBytes("ISO-8859-1"), "UTF8");
        Logger.log(ctx, "ExternalFileSource recieve file name <" + receivedName + ">");
        Logger.log(ctx, "ExternalFileSource Item file name <"+objName+">");

        // If the received file name is a zip/gz and either the current item
        // is not one, or the server zipped it, unpack the gzip data or the
        // first zip entry.
        boolean unzip = receivedName.endsWith("zip") || receivedName.endsWith("gz");
        // Without an item file name, currentIsZip stays false, so any zip or gz download is
        // unpacked.
        boolean currentIsZip = false;
        if (objName != null) {
           currentIsZip = objName.endsWith("zip") || objName.endsWith("gz");
        }

        boolean serverZip = false;
        String fcsServerZipHeader = conn.getHeaderField("__fcs_server_zip__");
        if (null != fcsServerZipHeader) {
           serverZip = "true".equals(fcsServerZipHeader);
        }
        // A received report.txt.gz for item report.txt is unpacked with GZIP, while a received
        // a.zip for item a.zip stays packed unless __fcs_server_zip__ is true. The zip branch
        // moves to the first entry, so reads return only that entry's bytes. Unpacking wraps in,
        // not _in, so the checksum still covers the bytes as received.
        if ((unzip && !currentIsZip) || (unzip && serverZip)) {
            if (receivedName.endsWith("gz")) {
                in = new GZIPInputStream(in);
            } else {
                in = new ZipInputStream(in);
                ((ZipInputStream)in).getNextEntry();
            }

        }
        return in;

        } catch (Exception ex) {
            FcsServlet.handleException(ex);
            return null;
        }
    }
    /**
     * Returns the value and removes the key, so a consumed parameter is not sent again; returns
     * null when the key is absent.
     */
    private String getParamValue(Map m, String key)
    {
        if (!m.containsKey(key)) {
            return null;
        }
        String v = (String)m.get(key);
        m.remove(key);
        return v;
    }

    /**
     * Combines the arguments under the tagname child of the configuration element with a map
     * deserialized from the Mime64-encoded userData. Each name starting with __HEADER__ goes into
     * the header map without its prefix, and every other name goes into the argument map.
     * Request-data entries are put after configuration entries, so the request wins when both have
     * the same key.
     */
    private HashMap[] makeMap(String tagname, String userData) throws Exception
    {
        HashMap args = new HashMap();
        //request's http header name/values
        HashMap requestParams = new HashMap();

        ByteArrayInputStream bis = new ByteArrayInputStream(Mime64.decode(userData));
        ObjectInputStream ois = newMapInputStream(bis);


        // A missing tagname child is allowed, and then only the request data is used.
        Element param = _params.getChild(tagname);
        if (param != null) {
            for (Iterator e2 = param.getChildren("param").iterator(); e2.hasNext(); ) {

               Element e = (Element) e2.next();
                //adding http header's values
               String name = e.getAttributeValue("name").trim();
               if ( name.startsWith(HEADER_VARIABLE) ) {
                 requestParams.put(name.substring(HEADER_VARIABLE.length()), e.getTextTrim());
               } else {
                 args.put(name, e.getTextTrim());
               }
            }
        }
        //others
        HashMap m = (HashMap)ois.readObject();
        Set keys = m.keySet();
        for (Iterator i = keys.iterator(); i.hasNext();) {
              String key = (String)i.next();
              if ( key.startsWith(HEADER_VARIABLE) ) {
                  //adding http header's values
                 requestParams.put(key.substring(HEADER_VARIABLE.length()), m.get(key));
              } else {
                 args.put(key, m.get(key));
              }
        }

        return new HashMap[]{args, requestParams};
    }

    /**
     * Object stream that only reads a map of string names and values.
     */
    private static ObjectInputStream newMapInputStream(InputStream in) throws IOException
    {
        // Resolves only the HashMap, LinkedHashMap and String classes; any other class description
        // or a dynamic proxy raises InvalidClassException, so readObject in makeMap fails instead
        // of building that object.
        return new ObjectInputStream(in) {
            protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
                String n = desc.getName();
                if (!n.equals(HashMap.class.getName()) &&
                    !n.equals(LinkedHashMap.class.getName()) &&
                    !n.equals(String.class.getName())) {
                    throw new InvalidClassException(n, "Unexpected class in request data");
                }
                return super.resolveClass(desc);
            }

            protected Class<?> resolveProxyClass(String[] interfaces)
                throws IOException, ClassNotFoundException
            {
                throw new InvalidClassException("Unexpected proxy class in request data");
            }
        };
    }
    /**
     * When Done, checkin is complete. This returns the hash name.
     */
    public String checkinEnd() throws FcsException
    {
        // A blank line closes the file part and a doneWithFile argument set to true is added; the
        // value returned by finishUpload is the one ExternalProtocol stores as the item's hash
        // name.
        try {
                if (_conn == null) {
                    throw new Exception("Connection is null");
                }

                _conn.writeln("");
                _conn.emitArg(FcsClient.resolveFcsParam("doneWithFile"),
                          "true");
                return _conn.finishUpload();

        } catch (Exception ex)
        {
            FcsServlet.handleException(ex);
            // never executes
            return null;
        }
    }


    /**
     * Initialize any settings specific to this integration
     */
    public void init(Location info, Element params) {
        // Only the configuration element is kept, and makeMap reads it on every request; the
        // location is not stored because each stream method receives its own.
        _params = params;
    }

    public long getContentSize() {
        return _contentSize;
    }

    /**
     * Done with external application integration.
     */
    public void transportDone() throws FcsException {
        // For a check-in, appends a checksumfooter form field holding the hex digest of the bytes
        // written to _out, into the same multipart body that checkinEnd later completes. For a
        // check-out, checks the digest against the response trailer.
        try {
           //get checksum
            if ( null != _out && _out instanceof FcsCheckSumOutputStream) {
              String checksum =
                    ((FcsCheckSumOutputStream)_out).getDigestInHEX();
              //checksum footer
              writeFormField(_out, _boundary, "checksumfooter", checksum);
            }

            //verify the checksum
            if ( null != _in && _in instanceof FcsCheckSumInputStream && _responseWithChecksum) {
              // The digest is taken before the trailing lines are read, so they are not part of
              // it; the third line read must equal it, and any mismatch is passed to
              // handleException.
              String responseChecksum =
                    ((FcsCheckSumInputStream)_in).getDigestInHEX();
              //skip content
              BufferedReader responseStream = new BufferedReader(
                          new InputStreamReader(_in)
              );
              String line = responseStream.readLine();
              line = responseStream.readLine();
              line = responseStream.readLine();
              if (!responseChecksum.equals(line)) {
                 throw new Exception("Network Checksum Failed");
              }
            }

        } catch (Exception ex)
        {
            FcsServlet.handleException(ex);
        }
    }

    /**
     * Writes one multipart form field: CRLF, --boundary, the Content-Disposition line, a blank
     * line and the value, each ended by CRLF and encoded as UTF-8.
     */
    private static void writeFormField(OutputStream out, String boundary, String name, String value) throws Exception
    {
        writeln(out, "");
        writeln(out, "--" + boundary);
        writeln(out, "Content-Disposition: form-data; name=\"" + name + "\"");
        writeln(out, "");
        writeln(out, value);
    }
    private static void writeln(OutputStream out, String s) throws Exception
    {
        out.write(s.getBytes("UTF8"));
        out.write("\r\n".getBytes("UTF8"));
    }

}
