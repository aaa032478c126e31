/*
 * Carries out file-transfer jobs described by ticket strings: checkout to a local directory or to
 * caller-supplied output streams, checkin from input streams, server-side copy, delete, running a
 * JPO, and a dispatcher for the other ticket types. Each job parses its ticket into a JobTicket
 * bound to an FcsContext, resolves every request to an Item, marks that item current on the
 * context and moves bytes with TransportUtil or FcsClient. Public entry points create their own
 * FcsContext and dispose it in a finally block. Package-level methods take a context from the
 * caller. Failures reach the caller as FcsException through handleError, and checkin removes the
 * items it already wrote when a later step fails.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.InputStreamSource;
import com.calnera.client.fcs.InputStreamSourceAdapter;
import com.calnera.client.fcs.InputStreamSource_2;
import com.calnera.client.fcs.LocalFileSource;
import com.calnera.client.fcs.Mime64;
import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.client.fcs.http.FcsBadDBChecksumException;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.CopyData;
import com.calnera.fcs.common.DeleteData;
import com.calnera.fcs.common.ExecData;
import com.calnera.fcs.common.ExecResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.common.TransportUtil;
import org.jdom2.Element;
import com.calnera.servlet.ServletUtil;
import com.calnera.util.MxXMLUtils;
import com.calnera.util.MxZipEntry;
import com.calnera.util.MxZipOutputStream;
import com.calnera.util.Security;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import matrix.util.JPOInvocationParams;
import matrix.util.StringUtils;

/**
 * Has only static methods and one nested stream source, so it keeps no state between calls; all
 * per-job state lives in the FcsContext and JobTicket passed along.
 */
public class FcsService {
    /**
     * Writes each checkout request to rootDirPath/path/stem plus extension, where the stem is the
     * hash name up to its first dot and the extension is the file name from its first dot. For
     * example, path "a", hash name "x1.tmp" and file name "doc.tar.gz" give root/a/x1.tar.gz. A
     * failing request is reported to local.fileError and the loop moves on to the next request, so
     * one bad file does not stop the rest.
     */
    public static void localCheckout(final JobTicket ticket, final LocalFileSource local, final String rootDirPath) throws FcsException {
        final FcsContext context = ticket.getContext();
        final Iterator ckoFileIterator = ticket.getCheckoutRequests().iterator();
        CheckoutData checkoutData = null;
        while (ckoFileIterator.hasNext()) {
            try {
                checkoutData = (CheckoutData) ckoFileIterator.next();
                // The item is built from the ticket's MCS info plus the request's size and lock,
                // and is set as current so the context tracks the file being served.
                final Item item = Item.getItem(ticket.getMCSInfo(), checkoutData, checkoutData.getPath(), checkoutData.getHashName(), context, checkoutData.getFileSize(), checkoutData.getLock());
                context.setCurrent(item);
                final StringBuffer filePath = new StringBuffer();
                filePath.append(rootDirPath);
                filePath.append(File.separator);
                filePath.append(checkoutData.getPath());
                filePath.append(File.separator);
                String hashName = checkoutData.getHashName();
                int dotIdx;
                // Only the part of the hash name before its first dot is kept; a hash name without
                // a dot is used whole.
                if ((dotIdx = hashName.indexOf('.')) != -1) {
                    hashName = hashName.substring(0, dotIdx);
                }
                filePath.append(hashName);
                // This check runs before mkdirs so that no directory is created outside the root;
                // the second check below covers the final path once the extension from the file
                // name has been appended.
                checkWithinDirectory(rootDirPath, filePath.toString());
                final File targetFile = new File(filePath.toString());
                // The return value of mkdirs is not checked; if the directory cannot be created,
                // the FileOutputStream below throws and the request goes through the error branch.
                targetFile.getParentFile().mkdirs();
                final String fileName = checkoutData.getFileName();
                if ((dotIdx = fileName.indexOf('.')) != -1) {
                    filePath.append(fileName.substring(dotIdx));
                }
                checkWithinDirectory(rootDirPath, filePath.toString());
                final FileOutputStream fileOutputStream = new FileOutputStream(filePath.toString());
                final BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                // Closing in finally releases the file even when transport throws; that exception
                // still reaches the outer catch and is passed to fileError.
                try {
                    TransportUtil.transport(item.getInputStream(), bos);
                    bos.flush();
                }
                finally {
                    bos.close();
                }
                // The listener hears of the file only after every byte has been written and the
                // stream closed.
                local.fileAvailable(filePath.toString());
            }
            catch (Exception e) {
                // The map stays empty only when no request has been read yet; otherwise it carries
                // path, file name and hash name so the listener can tell which file failed.
                final HashMap fcsMetaData = new HashMap(3);
                if (checkoutData != null) {
                    fcsMetaData.put("path", checkoutData.getPath());
                    fcsMetaData.put("filename", checkoutData.getFileName());
                    fcsMetaData.put("hashname", checkoutData.getHashName());
                }
                local.fileError(fcsMetaData, e);
                // FcsException failures go only to the listener, while any other exception is also
                // logged; either way the loop carries on with the next request.
                if (e instanceof FcsException) {
                    continue;
                }
                Logger.log(e);
            }
        }
    }

    // Writes each requested stream as a file below the given directory
    static class LocalOutputStreamSource implements OutputStreamSource {
        private final String _path;

        public LocalOutputStreamSource(final String path) {
            _path = path;
        }

        @Override
        public OutputStream getNextOutputStream(final String name, final boolean isZip) throws IOException {
            // The name is joined to the base directory and checked, so a name such as "../x" is
            // rejected with an IOException; the isZip flag does not change anything, and the
            // caller owns and must close the returned stream.
            final String filePath = _path + File.separator + name;
            checkWithinDirectory(_path, filePath);
            return new FileOutputStream(filePath);
        }
    }

    /**
     * Throws IOException unless filePath resolves to a location strictly inside baseDir. Both
     * paths are made canonical, so ".." segments are resolved before the prefix comparison. For
     * example, base "/data/root" and target "/data/root/../etc/p" become "/data/root/" and
     * "/data/etc/p", which fails the prefix test.
     */
    private static void checkWithinDirectory(final String baseDir, final String filePath) throws IOException {
        // The canonical form drops a trailing separator, so one is added back; without it a
        // sibling such as "/data/rootx/f" would pass the prefix test against "/data/root".
        String basePath = new File(baseDir + File.separator).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        final String targetPath = new File(filePath).getCanonicalPath();
        // An equal length means the target is the base directory itself, which is not accepted as
        // a file path.
        if (!targetPath.startsWith(basePath) || targetPath.length() == basePath.length()) {
            throw new IOException("File path is outside of directory " + baseDir + ": " + filePath);
        }
    }
    
    /**
     * Parses the ticket with a fresh context and disposes that context in finally, even when
     * parsing or the checkout fails.
     */
    public static void localCheckout(final String ticketStr, final LocalFileSource local, final String rootDirPath) throws FcsException {
        final FcsContext context = new FcsContext();
        try {
            final JobTicket ticket = new JobTicket(ticketStr, context);
            localCheckout(ticket, local, rootDirPath);
        }
        finally {
            context.dispose();
        }
    }
    
    /**
     * Requests the whole of each file (both bounds -1); the context created here is disposed by
     * checkoutInternal's finally block.
     */
    public static void checkout(final String ticketStr, final OutputStreamSource outSrc) throws FcsException {
        final FcsContext context = new FcsContext();
        final JobTicket ticket = new JobTicket(ticketStr, context);
        checkoutInternal(ticket, context, outSrc, -1L, -1L);
    }
    
    /**
     * start and end are byte offsets, end inclusive, with -1 meaning that bound is not given;
     * checkoutInternal disposes the caller's context when it finishes.
     */
    public static void checkoutMedia(final FcsContext context, final String ticketStr, final OutputStreamSource outSrc, final long start, final long end) throws FcsException {
        final JobTicket ticket = new JobTicket(ticketStr, context);
        checkoutInternal(ticket, context, outSrc, start, end);
    }
    
    /**
     * Streams every checkout request either as entries of one zip (stream handler type "zip") or
     * as separate streams obtained from outStreamSource, one per request. The zip stream is opened
     * on the first item, named through OutputStreamHandler with needZip true when the ticket holds
     * more than one request, and closed after the last entry. Any exception is turned into
     * FcsException by handleError, and the context is disposed in every case.
     */
    static void checkoutInternal(final JobTicket ticket, final FcsContext context, final OutputStreamSource outStreamSource, final long start, final long end) throws FcsException {
        final Iterator iterator = ticket.getCheckoutRequests().iterator();
        final boolean needZip = ticket.getCheckoutRequests().size() > 1;
        boolean doZip = "zip".equals(ticket.getStreamHandlerType());
        MxZipOutputStream zipOut = null;
        boolean ckSumChk = ticket.doCKSumCHK();
        try {
            while (iterator.hasNext()) {
                CheckoutData checkoutData = (CheckoutData) iterator.next();
                String outStreamName = checkoutData.getFileName();
                Item item = Item.getItem(ticket.getMCSInfo(), checkoutData, checkoutData.getPath(), checkoutData.getHashName(), context, checkoutData.getFileSize(), checkoutData.getLock());
                context.setCurrent(item);
                // The ticket's DB checksum is always stored on the item, but it is computed only
                // when the request turns it on; the network checksum is computed when the ticket
                // asks for checksum checking.
                item.setDBCheckSum(checkoutData.getDBChecksum());
                if (checkoutData.getDBChecksumOn()) {
                    item.computeDBChecksum(true);
                }
                if (ckSumChk) {
                    item.computeNetworkChecksum(true);
                }
                if (doZip) {
                    if (zipOut == null) {
                        final String zipFileName = OutputStreamHandler.getZipFileName(ticket, outStreamName, needZip);
                        zipOut = new MxZipOutputStream(outStreamSource.getNextOutputStream(zipFileName, true));
                    }
                    String itemPath = item.getPath();
                    // A non-empty item path is kept as a folder inside the zip, so path "docs" and
                    // file "a.txt" become the entry "docs/a.txt".
                    if (itemPath != null && !itemPath.equals("")) {
                        outStreamName = itemPath + "/" + outStreamName;
                    }
                    // When the request header is "true" (any case), the whole entry name, path
                    // included, is Mime64-encoded from its UTF-8 bytes.
                    if (context.getRequestObject() != null && "true".equalsIgnoreCase(context.getRequestObject().getHeader("__fcs_zip_encode_filenames__"))) {
                        outStreamName = Mime64.encode(outStreamName.getBytes("UTF8"));
                    }
                    final MxZipEntry zipEntry = new MxZipEntry(outStreamName);
                    long startSize = 0L;
                    long endSize = item.getSize();
                    // -1 for start or end means that bound is not given. The entry size is the
                    // requested range, whose end is inclusive, for example start 100 and end 500
                    // give 401; with no range it is the full item size.
                    if (start != -1L) {
                        startSize = start;
                    }
                    if (end != -1L) {
                        endSize = end + 1;
                    }
                    zipEntry.setSize(endSize - startSize);
                    zipEntry.setMethod(ZipEntry.DEFLATED);
                    zipOut.putNextEntry(zipEntry);
                    InputStream inputStr = null;
                    // With no bounds the whole stream is read; if only one bound is given, the
                    // ranged call receives -1 for the other.
                    if (start == -1L && end == -1L) {
                        inputStr = item.getInputStream();
                    }
                    else {
                        inputStr = item.getInputStream(start, end);
                    }
                    try {
                        TransportUtil.transport(inputStr, zipOut);
                    }
                    catch (FcsBadDBChecksumException e) {
                        if (!item.isDBChecksumWarnOnly()) {
                            throw new IOException("Error in the checkout of " + checkoutData.getFileName(), e);
                        }
                        Logger.log(e.getMessage() + " for file " + checkoutData.getFileName(), Logger.WARN);
                    }
                    zipOut.closeEntry();
                }
                else {
                    // Outside zip mode each request gets its own stream, named by the request's
                    // file name.
                    final OutputStream out = outStreamSource.getNextOutputStream(outStreamName, false);
                    InputStream inputStr = null;
                    if (start == -1L && end == -1L) {
                        inputStr = item.getInputStream();
                    }
                    else {
                        inputStr = item.getInputStream(start, end);
                    }
                    try {
                        TransportUtil.transport(inputStr, out);
                    }
                    catch (FcsBadDBChecksumException e) {
                        if (!item.isDBChecksumWarnOnly()) {
                            throw new IOException("Error in the checkout of " + checkoutData.getFileName(), e);
                        }
                        Logger.log(e.getMessage() + " for file " + checkoutData.getFileName(), Logger.WARN);
                    }
                    // After the data, a footer part named checksumfooter is written in ISO-8859-1
                    // with the network checksum followed by CRLF; nothing is added when the
                    // checksum is null.
                    if (item.isNetworkChecksum()) {
                        final String checksum = item.getNetworkCheckSumFromInputStream();
                        if (checksum != null) {
                            Logger.log(context, "Adding Network Checksum footer : " + checksum);
                            out.write("--\r\n".getBytes("ISO-8859-1"));
                            out.write("Content-Disposition: form-data; name=\"checksumfooter\"\r\n".getBytes("ISO-8859-1"));
                            final String csform = checksum + "\r\n";
                            out.write(csform.getBytes("ISO-8859-1"));
                        }
                    }
                    // Each plain stream is closed per request, whereas the zip stream stays open
                    // across entries until the loop ends.
                    out.close();
                }
                // The item's protocol file is closed after each request, in both modes.
                item.getProtocol().closeFile();
            }
            // The zip stream is closed once, after all entries have been written.
            if (doZip) {
                zipOut.close();
            }
        }
        catch (Exception e) {
            handleError(e);
        }
        finally {
            context.dispose();
        }
    }
    
    /**
     * Wraps the older InputStreamSource in an adapter so both overloads share checkinInternal;
     * returns the receipt's export string and disposes the context afterwards.
     */
    public static String checkin(final String checkinTicketStr, final InputStreamSource inputStrSource) throws FcsException {
        final FcsContext context = new FcsContext();
        try {
            final InputStreamSource_2 wrapper = new InputStreamSourceAdapter(inputStrSource);
            return checkinInternal(context, checkinTicketStr, wrapper).getExportStr();
        }
        finally {
            context.dispose();
        }
    }
    
    /**
     * Same as the overload above but takes an InputStreamSource_2 directly, with no adapter.
     */
    public static String checkin(final String checkinTicketStr, final InputStreamSource_2 inputStrSource) throws FcsException {
        final FcsContext context = new FcsContext();
        try {
            return checkinInternal(context, checkinTicketStr, inputStrSource).getExportStr();
        }
        finally {
            context.dispose();
        }
    }
    
    /**
     * Copies every file of the checkoutTicket request parameter into the single new item of the
     * checkinTicket request parameter, zipping them when there is more than one. The checkout side
     * is parsed with its own context, which is disposed in finally; the checkin side and the
     * returned receipt use the caller's context. Any other number of checkin requests than one is
     * rejected.
     */
    static JobReceipt checkoutAndCheckin(final FcsContext fcsContext) throws FcsException {
        final FcsContext context = new FcsContext();
        final String checkoutTicketStr = FcsServlet.getParam(fcsContext.getRequestObject(), "checkoutTicket", null);
        final String checkinTicketStr = FcsServlet.getParam(fcsContext.getRequestObject(), "checkinTicket", null);
        try {
            final JobTicket checkoutTicket = new JobTicket(checkoutTicketStr, context);
            final JobTicket checkinTicket = new JobTicket(checkinTicketStr, fcsContext);
            final JobReceipt jobReceipt = new JobReceipt(checkinTicket, fcsContext);
            final List checkinRequests = checkinTicket.getCheckinRequests();
            if (checkinRequests.size() != 1) {
                throw new FcsException("Only one checkin target is supported");
            }
            final CheckinData checkinData = (CheckinData) checkinRequests.get(0);
            final Item item = Item.newItem(checkinTicket.getMCSInfo(), checkinData, fcsContext);
            fcsContext.addNewItem(item);
            // No file name is passed for the new item; its name appears in the receipt as
            // outFileName.
            final OutputStream out = item.getOutputStream(null);
            // Counts the bytes written through the zip stream
            final FcsOutputStream fcsOut = new FcsOutputStream(out);
            ZipOutputStream zipOut = null;
            final List checkoutRequests = checkoutTicket.getCheckoutRequests();
            // For several sources the output name is replaced by a zip name derived from the
            // checkout ticket's output file name.
            final boolean needZip = checkoutRequests.size() > 1;
            String outFileName = checkoutTicket.getOutputFileName();
            if (needZip) {
                outFileName = OutputStreamHandler.getZipFileName(checkoutTicket, outFileName, true);
                zipOut = new ZipOutputStream(fcsOut);
            }
            // The check runs after zip naming, so in either mode the final name must be non-empty.
            if (outFileName == null || outFileName.equals("")) {
                throw new FcsException("Must set outFileName in the checkin ticket");
            }
            final Iterator iterator = checkoutRequests.iterator();
            long totalCopied = 0L;
            while (iterator.hasNext()) {
                final CheckoutData cod = (CheckoutData) iterator.next();
                String path = cod.getPath();
                if (null != path && !path.equals("")) {
                    // A non-empty path is UTF-8 encoded through ServletUtil before the source item
                    // is located with it.
                    path = ServletUtil.encodeUTF8(path);
                }
                // Each source is found by its own location name under the checkout context, using
                // the checkin ticket's user name.
                final Item srcItem = Item.getItem(new Location(context, cod.getLocationName()), cod.getHashName(), context, cod.getFileSize(), checkinTicket.getMCSInfo().getUserName(), path);
                context.setCurrent(srcItem);
                String outputFilename = cod.getFileName();
                final InputStream inputStr = srcItem.getInputStream();
                if (needZip) {
                    final String itemPath = srcItem.getPath();
                    if (itemPath != null && !itemPath.equals("")) {
                        outputFilename = itemPath + "/" + outputFilename;
                    }
                    final ZipEntry zipEntry = new ZipEntry(outputFilename);
                    // ZipOutputStream compares the bytes written to a DEFLATED entry with a
                    // declared size when the entry is closed, so this size must match what the
                    // source stream actually yields.
                    zipEntry.setSize(srcItem.getSize());
                    zipEntry.setMethod(ZipEntry.DEFLATED);
                    zipOut.putNextEntry(zipEntry);
                    TransportUtil.transport(inputStr, zipOut);
                    zipOut.closeEntry();
                }
                else {
                    // Bytes are summed only in plain mode; in zip mode the total comes from the
                    // counting stream instead.
                    final long copied = TransportUtil.transport(inputStr, out);
                    totalCopied += copied;
                }
                inputStr.close();
                out.flush();
            }
            if (needZip) {
                zipOut.close();
                // The count is read after the zip is closed, so it is the size of the whole zip as
                // written, not the sum of the source file sizes.
                totalCopied = fcsOut.getNumBytes();
            }
            final CheckinResponse checkinRsp = new CheckinResponse(checkinData, item.getHashName(), outFileName, totalCopied, item.getComment());
            jobReceipt.addResponse(checkinRsp);
            out.close();
            return jobReceipt;
        }
        catch (Exception e) {
            handleError(e);
            return null;
        }
        finally {
            if (context != null) {
                context.dispose();
            }
        }
    }
    
    /**
     * Pairs each stream from inputStrSrc, in order, with the next checkin request of the ticket,
     * writes it to a new item and adds a CheckinResponse to the receipt. A stream with no request
     * left raises FcsException. Every new item is registered on the context before writing, which
     * lets the catch block remove all of them if any step fails.
     */
    static JobReceipt checkinInternal(final FcsContext context, final String checkinTicketStr, final InputStreamSource_2 inputStrSrc) throws FcsException {
        final JobTicket ticket = new JobTicket(checkinTicketStr, context);
        final JobReceipt jobReceipt = new JobReceipt(ticket, context);
        final Iterator iterator = ticket.getCheckinRequests().iterator();
        try {
            while (inputStrSrc.hasNext()) {
                final String inFileNameFullPath = inputStrSrc.getFileName();
                // A Windows-style path is cut at its last backslash, and File.getName then drops
                // any remaining platform path, so "C:\dir\a.txt" becomes "a.txt".
                final int index = inFileNameFullPath.lastIndexOf("\\");
                String inFileName = inFileNameFullPath;
                if (index != -1) {
                    inFileName = inFileName.substring(index + 1);
                }
                final InputStream inputStream = inputStrSrc.getInputStream();
                // The input stream is fetched before this check; a name that ends in a backslash
                // strips down to "" and is rejected here.
                if (inFileName == null || inFileName.equals("")) {
                    throw new FcsException("Missing File name");
                }
                final File f = new File(inFileName);
                inFileName = f.getName();
                if (!iterator.hasNext()) {
                    throw new FcsException("Can't find the request data for this file stream");
                }
                final CheckinData checkinData = (CheckinData) iterator.next();
                final Item item = Item.newItem(ticket.getMCSInfo(), checkinData, context);
                if (checkinData.getDBChecksumOn()) {
                    item.computeDBChecksum(true);
                }
                final String requestFormat = checkinData.getFormat();
                final String streamFormat = inputStrSrc.getFormat();
                // A format given in the request must equal the stream's format, otherwise the
                // stream's format is used. For example, a request for "generic" with a "pdf"
                // stream fails, while an empty request format takes "pdf".
                if (!Resources.isNull(requestFormat) && !requestFormat.equals(streamFormat)) {
                    throw new FcsException("The format specified in input stream source doesn't match the format specified in the request");
                }
                item.setFormat(Resources.isNull(requestFormat) ? streamFormat : requestFormat);
                // Registering the item before its output stream is opened puts it in the list the
                // rollback below walks.
                context.addNewItem(item);
                final OutputStream outputStream = item.getOutputStream(inFileName);
                final long transportedAmount = TransportUtil.transport(inputStream, outputStream);
                // The recorded size is the number of bytes actually transported, not any size
                // given in the request.
                item.setSize(transportedAmount);
                outputStream.flush();
                item.getProtocol().closeFile();
                // A null file name after writing is treated as a request with no matching stream.
                if (item.getFileName() == null) {
                    throw new FcsException("The request does not contain the stream for this request");
                }
                final CheckinResponse checkinResponse = new CheckinResponse(checkinData, item.getHashName(), item.getFileName(), item.getSize(), item.getComment(), item.getFormat(), item.getCorelationID(), item.getDBCheckSumFromOutputStream());
                jobReceipt.addResponse(checkinResponse);
                // The source advances only after the response has been added, so a failure leaves
                // the receipt without that file.
                inputStrSrc.next();
            }
            return jobReceipt;
        }
        catch (Exception e) {
            // Remove the files already written for this ticket
            try {
                // Cleanup errors are swallowed so that the exception rethrown by handleError is
                // the one that caused the failure; each item is removed only when
                // ematrix.fcs.delete.file is true (the default), and the deletion is logged with
                // that flag either way.
                context.getProtocol().closeFile();
                final Iterator<Item> it = context.getItems().iterator();
                while (it.hasNext()) {
                    final Item item = it.next();
                    try {
                        if (Resources.get("ematrix.fcs.delete.file", true)) {
                            item.remove();
                        }
                        Logger.logFileDelete(context, item.getUserName(), null, null, item.getFileName(), item.getFormat(), item.getHashName(), Resources.get("ematrix.fcs.delete.file", true));
                    }
                    catch (Exception ex) {}
                }
            }
            catch (Exception ex) {}
            handleError(e);
            return null;
        }
    }
    
    /**
     * Runs each copy request from a source location to a destination location and returns a
     * receipt with one CheckinResponse per request. The source side uses a second context carrying
     * the caller's cookies and the ticket, while the destination items use the caller's context.
     * Per request it decides whether either end is external, tries a hard link for large copies
     * within the same location, and otherwise streams the bytes. The keep-alive thread and the
     * second context are released in finally.
     */
    static JobReceipt copyInternal(final FcsContext context, final String copyTicketStr) throws FcsException {
        FcsContext copyFcsContext = null;
        final long keepAlivePeriod = Resources.getKeepAlivePeriod();
        KeepAliveThread keepAliveThread = null;
        try {
            // The keep-alive thread runs only when a positive period is configured and a response
            // exists to write through.
            if (keepAlivePeriod > 0L && context.getResponseObject() != null) {
                keepAliveThread = new KeepAliveThread(keepAlivePeriod);
                final PrintWriter printWriter = context.getResponseObject().getWriter();
                keepAliveThread.setPrintWriter(printWriter);
                keepAliveThread.start();
            }
            final JobTicket ticket = new JobTicket(copyTicketStr, context);
            final JobReceipt jobReceipt = new JobReceipt(ticket, context);
            final Iterator iterator = ticket.getCopyRequests().iterator();
            copyFcsContext = new FcsContext();
            copyFcsContext.setCookiesString(context.getCookiesString());
            copyFcsContext.setTicket(ticket);
            while (iterator.hasNext()) {
                final CopyData copyData = (CopyData) iterator.next();
                final HashMap internalMap = copyData.getEmbededTicketMap();
                final String thisURL = ticket.getFcsURL();
                final String url = (String) internalMap.get("url");
                // The destination counts as external when the embedded ticket map has a url and
                // this ticket has no FCS URL.
                final boolean dstIsExternal = !Resources.isNull(url) && Resources.isNull(thisURL);
                String tUrl = url;
                if (tUrl == null) {
                    tUrl = "";
                }
                Protocol srcProtocol = null;
                final Location srcLocation = new Location(context, copyData.getSrcLocationName(), false);
                final Location dstLocation = new Location(copyFcsContext, copyData.getLocationName(), false);
                // The network checksum footers of external sides follow the ticket's or the request's syncchecksum
                context.setSyncChecksum(ticket.doCKSumCHK() || copyData.getSyncChecksum());
                copyFcsContext.setSyncChecksum(context.syncChecksum());
                if (dstIsExternal) {
                    dstLocation.forceExternal();
                }
                else if (!Resources.isNull(tUrl) && (!tUrl.startsWith(thisURL) || Resources.isNull(thisURL))) {
                    // Otherwise the source is forced external when the embedded url is set and
                    // either does not start with this ticket's URL or this URL is empty; the
                    // request's hash name then becomes the embedded ticket map string.
                    srcLocation.forceExternal();
                    copyData.setHashName(copyData.getEmbededTicketMapString());
                }
                // A size of -1 means the source size is unknown, which chooses the open-ended
                // transport below.
                final long fileSize = copyData.getSrcFileSize();
                final Item srcItem = Item.getItem(srcLocation, copyData.getSrcHashName(), copyFcsContext, copyData.getSrcFileName(), fileSize, ticket.getMCSInfo().getUserName());
                final Item dstItem = Item.newItem(dstLocation, copyData, context, ticket.getMCSInfo().getUserName());
                copyFcsContext.setCurrent(srcItem);
                context.setCurrent(dstItem);
                context.addNewItem(dstItem);
                boolean transportMedia = true;
                if (Resources.getDebug()) {
                    final long threshold = Resources.getHardLinkThreshold();
                    Logger.log(context, "copyInternal, hard-link threshold:" + threshold);
                    Logger.log(context, "src URL " + tUrl);
                    Logger.log(context, "dest URL " + thisURL);
                }
                // Large files copied within the same location are hard-linked instead of transported
                if (!dstIsExternal && srcLocation.getName().equals(dstLocation.getName()) && Resources.getHardLinkThreshold() >= 0L) {
                    final long threshold = Resources.getHardLinkThreshold();
                    // The file must be strictly larger than the threshold. With a threshold of
                    // 1000, a 1000-byte file is transported and a 1001-byte file gets a hard link;
                    // a negative threshold disables hard links.
                    if (fileSize > threshold) {
                        Logger.log(context, "Intra FCS copy, create a hardlink");
                        long timeStamp = System.currentTimeMillis();
                        transportMedia = false;
                        final String fileName = copyData.getSrcFileName();
                        String hardLink = null;
                        try {
                            srcProtocol = srcItem.getProtocol();
                            // If the protocol has no hard-link support or creating the link
                            // throws, transportMedia goes back to true and the file is streamed
                            // instead; on success the destination takes the source file name, with
                            // the link as its hash name.
                            if (srcProtocol.supportHardLink()) {
                                srcProtocol.open(copyData.getSrcHashName());
                                hardLink = srcProtocol.createHardLink(fileName, dstLocation.getPath());
                                dstItem.setFileAndHashNames(fileName, hardLink);
                            }
                            else {
                                Logger.log(context, "src protocol does not support harlink !");
                                transportMedia = true;
                            }
                        }
                        catch (Throwable t) {
                            Logger.log(context, "Hard link creation failed " + t.getMessage());
                            transportMedia = true;
                        }
                        timeStamp = System.currentTimeMillis() - timeStamp;
                        Logger.log(context, "file size:" + copyData.getSrcFileSize() + " hardlink elapse:" + timeStamp);
                    }
                }
                if (transportMedia) {
                    Logger.log(context, "FCS performs network file copy");
                    long timeStamp = System.currentTimeMillis();
                    final InputStream inputStream = srcItem.getInputStream();
                    final OutputStream oStr = dstItem.getOutputStream(copyData.getSrcFileName());
                    final long srcFileSize = copyData.getSrcFileSize();
                    // With a known size FcsClient transports exactly that many bytes and any other
                    // count is an error; with an unknown size the transport runs to the end of the
                    // stream.
                    if (srcFileSize != -1L) {
                        Logger.log(context, "internalCopy transport " + srcFileSize + " for file " + copyData.getSrcFileName());
                        final long transportCount = FcsClient.transport(null, inputStream, oStr, srcFileSize);
                        if (transportCount != srcFileSize) {
                            throw new FcsException("copyInternal file data size does not match file metadata size");
                        }
                        dstItem.setSize(transportCount);
                    }
                    else {
                        final long transportedAmount = TransportUtil.transport(inputStream, oStr);
                        dstItem.setSize(transportedAmount);
                    }
                    // Both items are told the transfer is done before the streams are closed and
                    // the destination file is released.
                    srcItem.transportDone();
                    dstItem.transportDone();
                    inputStream.close();
                    oStr.flush();
                    dstItem.getProtocol().closeFile();
                    timeStamp = System.currentTimeMillis() - timeStamp;
                    Logger.log(context, "file size:" + copyData.getSrcFileSize() + " copy elapse:" + timeStamp);
                }
                long fileSizeUsed = 0L;
                String hashName = null;
                // For an external destination the hash name holds a receipt export string, and the
                // hash and size reported to the caller are read from its first response.
                if (dstIsExternal) {
                    final JobReceipt receipt = new JobReceipt(dstItem.getHashName());
                    final List rcpNodes = receipt.getResponses();
                    final CheckinResponse rcp = new CheckinResponse((Element) rcpNodes.get(0));
                    hashName = rcp.getHashName();
                    fileSizeUsed = Long.parseLong(rcp.getSize());
                }
                else {
                    hashName = dstItem.getHashName();
                    fileSizeUsed = dstItem.getSize();
                }
                // The response uses the source file name and an empty string for its last
                // argument, for both hard links and streamed copies.
                final CheckinResponse checkinResponse = new CheckinResponse(copyData, hashName, copyData.getSrcFileName(), fileSizeUsed, dstItem.getComment(), "");
                jobReceipt.addResponse(checkinResponse);
            }
            return jobReceipt;
        }
        catch (Exception e) {
            handleError(e);
            return null;
        }
        finally {
            if (copyFcsContext != null) {
                copyFcsContext.dispose();
            }
            if (keepAliveThread != null) {
                keepAliveThread.stopThread();
            }
        }
    }
    
    /**
     * Always throws: an FcsException is rethrown as it is, and anything else is wrapped, so the
     * "return null" lines after its calls are never reached.
     */
    private static void handleError(final Exception e) throws FcsException {
        if (e instanceof FcsException) {
            throw (FcsException)e;
        }
        throw new FcsException(e);
    }
    
    /**
     * Runs only the first exec request of the ticket through the MCS info's execJPOLocal. Any
     * Throwable from the call, including a failed cast of the result, is stored in an
     * ExecResponse, so after the ticket parses the receipt always holds exactly one response.
     */
    static JobReceipt execInternal(final FcsContext context, final String execTicketStr) throws FcsException {
        final JobTicket ticket = new JobTicket(execTicketStr, context);
        final List execRequests = ticket.getExecRequests();
        final JobReceipt jobReceipt = new JobReceipt(ticket, context);
        final ExecData execData = (ExecData) execRequests.get(0);
        try {
            final JPOInvocationParams jpoParams = execData.getInvocationParams();
            // Constructor arguments are each followed by ", " (a null array adds one ", "), while
            // method arguments are joined without a trailing separator; for example, method args x
            // and y log as "method args: x, y".
            String loggingMSG = "execInternal: class: " + jpoParams.getClassName() + ", " + "prog: " + jpoParams.getProgName() + ", constructor args: ";
            final String[] constructArgs = jpoParams.getConstructArgs();
            if (null != constructArgs) {
                for (int i = 0; i < constructArgs.length; ++i) {
                    loggingMSG = loggingMSG + constructArgs[i] + ", ";
                }
            }
            else {
                loggingMSG = loggingMSG + ", ";
            }
            loggingMSG = loggingMSG + "method: " + jpoParams.getMethodName() + ", method args: ";
            final String[] methodArgs = jpoParams.getMethodArgs();
            if (null != methodArgs) {
                for (int j = 0; j < methodArgs.length; ++j) {
                    if (j < methodArgs.length - 1) {
                        loggingMSG = loggingMSG + methodArgs[j] + ", ";
                    }
                    else {
                        loggingMSG = loggingMSG + methodArgs[j];
                    }
                }
            }
            Logger.log(context, loggingMSG);
            // The result must be Serializable; a ClassCastException here lands in the Throwable
            // catch and is returned as the response.
            final Serializable retObj = (Serializable)ticket.getMCSInfo().execJPOLocal(context, jpoParams);
            final ExecResponse response = new ExecResponse(retObj);
            jobReceipt.addResponse(response);
        }
        catch (Throwable t) {
            final ExecResponse response = new ExecResponse(t);
            jobReceipt.addResponse(response);
        }
        return jobReceipt;
    }
    
    /**
     * Chooses the handler by exact, case-sensitive ticket type. Some handlers return null because
     * they write to the response themselves (fcsInit, ping) or produce no receipt (delete).
     */
    static JobReceipt sendTicketInternal(final String ticketType, final FcsContext context, final String ticketStr) throws FcsException {
        if ("copy".equals(ticketType)) {
            return copyInternal(context, ticketStr);
        }
        if ("exec".equals(ticketType)) {
            return execInternal(context, ticketStr);
        }
        if ("delete".equals(ticketType)) {
            return deleteInternal(context, ticketStr);
        }
        if ("about".equals(ticketType)) {
            return new About().doIt(context);
        }
        if ("checkoutAndCheckin".equals(ticketType)) {
            return checkoutAndCheckin(context);
        }
        if ("fcsInit".equals(ticketType)) {
            return fcsInit(context, ticketStr);
        }
        if ("checkinLF".equals(ticketType)) {
            return CheckinLargeFile.checkinLFInternal(context, ticketStr);
        }
        if ("checkoutLF".equals(ticketType)) {
            return CheckoutLargeFile.checkoutLFInternal(context, ticketStr);
        }
        if ("ping".equals(ticketType)) {
            return ping(context);
        }
        if ("rechecksum".equals(ticketType)) {
            return Rechecksum.rechecksumInternal(context, ticketStr);
        }
        if ("liststorage".equals(ticketType)) {
            return ListStorage.listStorageInternal(context, ticketStr);
        }
        if ("fileping".equals(ticketType)) {
            return FilePing.filePingInternal(context, ticketStr);
        }
        if ("multiCopy".equals(ticketType)) {
            return MCopyService.processMCopy(context, ticketStr);
        }
        // An unknown type is only logged as a warning and answered with the "about" receipt, not
        // with an error.
        Logger.log("Unsupported service requested " + ticketType, Logger.WARN);
        return new About().doIt(context);
    }
    
    /**
     * Puts the server time into an fcsInit element, deflates the XML, encrypts it, Mime64-encodes
     * it and writes it to the response as one line. It returns null, so sendTicket looks in the
     * context's extra user params for a result instead.
     */
    private static JobReceipt fcsInit(final FcsContext context, final String ticketStr) throws FcsException {
        try {
            final Element root = new Element("fcsInit");
            long serverTime = 0L;
            try {
                // Remote versions not newer than this one get the old server time format
                final FcsVersion r215Version = new FcsVersion("FCS_1.fcs_7.R215");
                // Any exception while reading the fcsversion header or comparing versions falls
                // back to the current time format.
                final FcsVersion remoteFcsVersion = new FcsVersion(context.getRequestObject().getHeader("fcsversion"));
                // Both the major and the minor comparison must be zero or above before the old
                // time format is chosen.
                if (FcsVersion.compareMajorTo(r215Version, remoteFcsVersion) >= 0 && FcsVersion.compareMinorTo(r215Version, remoteFcsVersion) >= 0) {
                    serverTime = Resources.getOldCurrTime();
                }
                else {
                    serverTime = Resources.getCurrTime();
                }
            }
            catch (Exception e) {
                serverTime = Resources.getCurrTime();
            }
            MxXMLUtils.setElementValue(root, "mcsServerTime", serverTime);
            byte[] buffer = MxXMLUtils.deflate(MxXMLUtils.toString(root, false));
            buffer = Security.encrypt(buffer);
            final PrintWriter out = context.getResponseObject().getWriter();
            out.println(Mime64.encode(buffer));
        }
        catch (Exception ex) {
            handleError(ex);
        }
        return null;
    }
    
    public static String sendTicket(final String ticketType, final String ticketStr) throws FcsException {
        return sendTicket(ticketType, ticketStr, null);
    }
    
    /**
     * Copies the non-null-named user params into a new context, runs the ticket and returns the
     * receipt's export string. When the handler returns no receipt, the value of the
     * "__lffcs__SENDTICKET_RESPONSE" extra user param is returned with all line breaks removed;
     * the last matching param wins, and the result is "" when none matches.
     */
    public static String sendTicket(final String ticketType, final String ticketStr, final HashMap<String, String> userParams) throws FcsException {
        final FcsContext context = new FcsContext();
        try {
            if (null != userParams) {
                final Set<Map.Entry<String, String>> mapEntries = userParams.entrySet();
                final Iterator<Map.Entry<String, String>> it = mapEntries.iterator();
                while (it.hasNext()) {
                    final Map.Entry<String, String> entry = it.next();
                    final String userParamName = entry.getKey();
                    final String userParamValue = entry.getValue();
                    if (null != userParamName) {
                        context.addUserParam(userParamName, userParamValue);
                    }
                }
            }
            String ticketRcpStr = "";
            final JobReceipt rcp = sendTicketInternal(ticketType, context, ticketStr);
            if (rcp != null) {
                ticketRcpStr = rcp.getExportStr();
                Logger.log(context, "sendTicket return receipt: \r\n" + rcp.toString());
            }
            else {
                final ArrayList<FcsContext.UserParam> extraUserParams = context.getExtraUserParams();
                for (int i = 0; i < extraUserParams.size(); ++i) {
                    final FcsContext.UserParam userParam = extraUserParams.get(i);
                    if ("__lffcs__SENDTICKET_RESPONSE".equals(userParam.getName())) {
                        ticketRcpStr = StringUtils.replaceAll(userParam.getValue(), "\r\n|\r|\n", "");
                        Logger.log(context, "sendTicket return: \r\n" + ticketRcpStr);
                    }
                }
            }
            return ticketRcpStr;
        }
        finally {
            context.dispose();
        }
    }
    
    /**
     * Runs deleteInternal with its own context, which is disposed afterwards; the result is always
     * null because deleteInternal returns no receipt.
     */
    public static JobReceipt delete(final String deleteTicketStr) throws FcsException {
        final FcsContext context = new FcsContext();
        try {
            return deleteInternal(context, deleteTicketStr);
        }
        finally {
            context.dispose();
        }
    }
    
    /**
     * Looks up each delete request's item with size 0 and removes it only when
     * ematrix.fcs.delete.file is true (the default); each request is logged with that flag whether
     * or not the file was removed.
     */
    static JobReceipt deleteInternal(final FcsContext context, final String deleteTicketStr) throws FcsException {
        try {
            final JobTicket ticket = new JobTicket(deleteTicketStr, context);
            final Iterator it = ticket.getDeleteRequests().iterator();
            while (it.hasNext()) {
                final DeleteData data = (DeleteData) it.next();
                final Location loc = Item.getLocation(context, data);
                final Item item = Item.getItem(loc, data.getHashName(), context, 0L, ticket.getMCSInfo().getUserName());
                if (Resources.get("ematrix.fcs.delete.file", true)) {
                    item.remove();
                }
                Logger.logFileDelete(context, item.getUserName(), null, Item.getLocation(context, data).getName(), null, null, item.getHashName(), Resources.get("ematrix.fcs.delete.file", true));
            }
            return null;
        }
        catch (Exception e) {
            handleError(e);
            return null;
        }
    }
    
    /**
     * Writes one "System Current Time" line to the response and returns no receipt; an IOException
     * from getting the writer is wrapped in FcsException.
     */
    static JobReceipt ping(final FcsContext context) throws FcsException {
        try {
            final PrintWriter out = context.getResponseObject().getWriter();
            out.println("System Current Time: " + Resources.getCurrTime());
            return null;
        }
        catch (IOException e) {
            throw new FcsException(e);
        }
    }
}
