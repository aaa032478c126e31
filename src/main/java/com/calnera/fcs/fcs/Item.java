package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsCheckSumInputStream;
import com.calnera.client.fcs.FcsCheckSumOutputStream;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CopyData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.MCSInfo;
import com.calnera.fcs.common.RequestData;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * All functions that relate to a single file
 */
public final class Item {
    /**
     * Location of file store
     */
    private Location _location;

    /**
     * Login name of VC user
     */
    private String _userName;

    /**
     * FCS name of file
     */
    private String _hashName;

    /**
     * Unmodified basename of file
     */
    private String _fileName;

    /**
     * Correlation id, lets different Items relating to a single file be tied together.
     */
    private String _corelationId = "";

    /**
     * Path where file is checked in, can be null
     */
    private String _path;

    /**
     * Request data for this file
     */
    private RequestData _request;

    /**
     * Actual size of file
     */
    private long _size = -1;

    /**
     * Context of conversation with client
     */
    private FcsContext _fcsContext;

    /**
     * Will the VC file associated wit this item be locked
     */
    private boolean _lock;

    /**
     * File format for the item (same FCS name can be associated with different formats)
     */
    private String _format;

    /**
     * Protocol which implments transport functions for item
     */
    private Protocol _prot;

    /**
     * Checksum stored in the database.
     */
    private String _DBchksum = "";

    /**
     * Wraps the raw protocol stream on checkout when the DB checksum is on, so its digest covers
     * the bytes as stored, before any filter decodes them.
     */
    private FcsCheckSumInputStream _fbis = null;

    /**
     * Wraps the raw protocol stream on checkin when the DB checksum is on, so its digest covers
     * the bytes as stored, after any filter has transformed them.
     */
    private FcsCheckSumOutputStream _fbos = null;

    /**
     * Server should compute a checksum and compare it with checksum that is stored in the database.
     */
    private boolean _computeDBChecksum = false;

    /**
     * A database checksum mismatch only produces a warning.
     */
    private boolean _DBchecksumWarnOnly = false;

    /**
     * Outermost checkout stream when the network checksum is on, so its digest covers exactly the
     * bytes handed to the client.
     */
    private FcsCheckSumInputStream _nbis = null;

    private FcsCheckSumOutputStream _nbos = null;

    /**
     * Server should calucalte and return network checksum
     */
    private boolean _computeNetworkChecksum = false;

    /**
     * For a new upload: hash name, file name and path stay null and size stays -1 until
     * getOutputStream or a setter fills them in.
     */
    private Item(Location location, FcsContext fcsContext, RequestData request, String userName) {
        _location = location;
        _fcsContext = fcsContext;
        _request = request;
        _userName = userName;
    }

    private Item(Location location, String path, String hashName, FcsContext fcsContext, long size, boolean lock,
            String userName) {
        this(location, path, hashName, fcsContext, size, lock, userName, null);
    }

    private Item(Location location, String path, String hashName, FcsContext fcsContext, long size, boolean lock,
            String userName, String fileName) {
        this(location, path, hashName, fcsContext, size, lock, userName, fileName, null);
    }

    /**
     * The DB checksum is null when reached through the shorter constructors, replacing the ""
     * default.
     */
    private Item(Location location, String path, String hashName, FcsContext fcsContext, long size, boolean lock,
            String userName, String fileName, String DBchecksum) {
        _location = location;
        _fcsContext = fcsContext;
        _path = path == null || path.equals("") ? null : path;// an empty path
                                                              // is stored as
                                                              // null
        _hashName = hashName;
        _size = size;
        _lock = lock;
        _userName = userName;
        _fileName = fileName;
        _DBchksum = DBchecksum;
    }

    public String getFileName() {
        return _fileName;
    }

    public String getHashName() {
        return _hashName;
    }

    /**
     * A non-null request must be a CheckinData here and in the two methods below, or the cast
     * throws ClassCastException.
     */
    public String getVcPath() {
        if (_request != null)
            return ((CheckinData) _request).getPath();
        return "";

    }

    public String getSpecifier() {
        if (_request != null)
            return ((CheckinData) _request).getSpecifier();
        return "";

    }

    public String getSpecifierType() {
        if (_request != null)
            return ((CheckinData) _request).getSpecifierType();
        return "";

    }

    /**
     * Get the qualifier.
     * 
     * @return Qualifier or null
     */
    public String getQualifier() {
        return getInterfaceRequestData();
    }

    /**
     * get the Comment of a checkin request
     * 
     */
    public String getComment() {
        String c = null;
        if (_request != null && _request instanceof CheckinData) {
            c = ((CheckinData) _request).getComment();
        }
        return c;
    }

    /**
     * Get the lock state of the item.
     * 
     * @return true if item should be locked or false.
     */
    public boolean getLock() {
        return _lock;
    }

    /**
     * Get the path of the file.
     * 
     * @return path of file.
     */
    public String getPath() {
        return _path;
    }

    /**
     * Get user name.
     * 
     * @return user name.
     */
    public String getUserName() {
        return _userName;
    }

    public void setSize(long sizeParam) {
        _size = sizeParam;
    }

    public void setDBCheckSum(String DBchecksum) {
        _DBchksum = DBchecksum;
    }

    public void computeDBChecksum(boolean on) {
        _computeDBChecksum = on;
    }

    public void computeNetworkChecksum(boolean on) {
        _computeNetworkChecksum = on;
    }

    public boolean isDBChecksum() {
        return _computeDBChecksum;
    }

    public boolean isNetworkChecksum() {
        return _computeNetworkChecksum;
    }

    public void dBchecksumWarnOnly(boolean on) {
        _DBchecksumWarnOnly = on;
    }

    public boolean isDBChecksumWarnOnly() {
        return _DBchecksumWarnOnly;
    }

    public String getDBCheckSum() {
        return _DBchksum;
    }

    /**
     * Null unless getInputStream has run with the DB checksum enabled; the same holds for the
     * three methods below and their streams.
     */
    public String getDBCheckSumFromInputStream() {
        String chkSum = null;
        if (_fbis != null)
            chkSum = _fbis.getDigestInHEX();
        return chkSum;
    }

    public String getNetworkCheckSumFromInputStream() {
        String chkSum = null;
        if (_nbis != null)
            chkSum = _nbis.getDigestInHEX();
        return chkSum;
    }

    public String getDBCheckSumFromOutputStream() {
        String chkSum = null;
        if (_fbos != null)
            chkSum = _fbos.getDigestInHEX();
        return chkSum;
    }

    public String getNetworkCheckSumFromOutputStream() {
        String chkSum = null;
        if (_nbos != null)
            chkSum = _nbos.getDigestInHEX();
        return chkSum;
    }

    /**
     * Return the interface request data of a checkin request, or the
     * embedded ticket map of a copy request.
     */

    public String getInterfaceRequestData() {
        // Returns null with no request, or when the request is neither a CheckinData nor a
        // CopyData.
        String iData = null;
        if (_request != null) {
            if (_request instanceof CheckinData) {
                iData = ((CheckinData) _request).getInterfaceRequestData();
            }
            if (_request instanceof CopyData) {
                iData = ((CopyData) _request).getEmbededTicketMapString();
            }
        }
        return iData;
    }

    /**
     * Get current size of file.
     * 
     * @return size of file (or -1)
     */
    public long getSize() {
        // A negative size means unknown. The store is asked once and the answer cached; on failure
        // it stays -1, so the next call asks again.
        if (_size < 0) {
            try {
                _size = getProtocol().size(_hashName);
            } catch (Exception e) {
                // size stays unknown
            }
        }
        return _size;
    }

    /**
     * Get maximum possible size of file.
     * 
     * @return size of file
     */
    public long getMaxSize() {
        // A failed store lookup counts as 0. For example, with _size -1 and a stored size of 500
        // the result is 500, and with _size 800 it is 800.
        long fsSize = 0;
        try {
            fsSize = getProtocol().size(_hashName);
        } catch (Exception ex) {
            // protocol does not exist
        }
        return Math.max(fsSize, _size);
    }

    /**
     * Get the protocol this item will be using.
     * 
     * @return Protocol
     * @throws FcsException
     */
    public Protocol getProtocol() throws FcsException {
        // Double-checked under the shared context, so that concurrent Items for one location
        // create a single Protocol. All Items sharing the context and location name share that
        // Protocol and whatever file it has open.
        final String loc = _location.getName();

        if (_fcsContext.getProtocol(loc) == null) {
            synchronized (_fcsContext) {
                if (_fcsContext.getProtocol(loc) == null) {
                    _fcsContext.setProtocol(loc, Protocol.getProtocol(_fcsContext, _location));
                }
            }
        }

        return _fcsContext.getProtocol(loc);
    }

    /**
     * Transport is done.
     * 
     * @throws FcsException
     *             when any error occurs
     */
    public void transportDone() throws FcsException {
        // Only external protocols need a completion call; for any other protocol this does
        // nothing.
        Protocol prot = getProtocol();
        if (prot instanceof ExternalProtocol) { // this is the external checkout
                                                // case
            ((ExternalProtocol) prot).transportDone();
        }
    }

    /**
     * get a stream to which data can be written to.
     * 
     * @param fileName
     *            file name.
     * @throws FcsException
     *             when any error occurs
     * @return OutputStream
     */
    public OutputStream getOutputStream(String fileName) throws FcsException {
        // Order matters: create() assigns the hash name and must precede getOutputStream() on the
        // same protocol, with no other Item of the shared protocol in between. Written bytes pass
        // through the network checksum, then the filter, then the DB checksum, then storage.
        try {
            OutputStream outs = null;
            _fileName = fileName;

            Protocol prot = getProtocol();

            synchronized (prot) {
                _hashName = prot.create(fileName);

                outs = prot.getOutputStream();
            }

            FCSStreamFilter filter = getFilter();
            // The DB checksum has to be enabled and set before this call, since the stream is
            // chosen only here.
            if (_computeDBChecksum) {
                _fbos = new FcsCheckSumOutputStream(outs, _DBchksum);
                outs = _fbos;
            }
            if (filter != null) {
                outs = filter.getCheckinStream(_fcsContext, _location, outs);
            }
            if (_computeNetworkChecksum) {
                _nbos = new FcsCheckSumOutputStream(outs);
                outs = _nbos;
            }

            return outs;
        } catch (Exception e) {
            // Every failure, including an FcsException, is wrapped in a new FcsException.
            throw new FcsException(e);
        }

    }

    private FCSStreamFilter getFilter() {
        return _location.getFilter();
    }

    /**
     * Remove the current item.
     * 
     * @throws FcsException
     */
    public void remove() throws FcsException {
        getProtocol().remove(_hashName);
    }

    /**
     * The range is applied on top of all layers, so start and maxCount count bytes as the client
     * sees them, after filtering.
     */
    public InputStream getInputStream(long start, long maxCount) throws FcsException {
        return new RangeFilterInputStream(getInputStream(), start, maxCount);
    }

    /**
     * Get data stream.
     * 
     * @throws FcsException
     *             when any error occurs
     * @return InputStream
     */
    public InputStream getInputStream() throws FcsException {
        try {
            // open() must come before getInputStream(), with no other Item of the shared protocol
            // in between, since the protocol keeps the opened file as state. The layering mirrors
            // checkout in getOutputStream: storage, then the DB checksum, then the filter, then the
            // network checksum.
            InputStream ins;
            Protocol prot = getProtocol();
            synchronized (prot) {
                prot.open(_hashName);
                ins = prot.getInputStream();
            }

            FCSStreamFilter filter = getFilter();
            if (_computeDBChecksum) {
                _fbis = new FcsCheckSumInputStream(ins, _DBchksum);
                ins = _fbis;
            }
            if (filter != null) {
                ins = filter.getCheckoutStream(_fcsContext, _location, ins);
            }
            if (_computeNetworkChecksum) {
                _nbis = new FcsCheckSumInputStream(ins);
                ins = _nbis;
            }

            return ins;
        } catch (FcsException e) {
            // FcsException passes through unchanged; other exceptions keep only their message, not
            // their cause.
            throw e;
        } catch (Exception e) {
            throw new FcsException(e.getMessage());
        }

    }

    /**
     * check the file physical path. If OK, return true. If not, return false.
     * 
     * @throws FcsException
     *             when any error occurs
     * @return boolean
     */
    public boolean verifyFile() throws FcsException {
        _prot = getProtocol();
        return _prot.exists(_hashName);
    }

    /**
     * Builds a fresh Location on every call, re-reading location info from the ticket and
     * re-creating its external source and filter.
     */
    static Location getLocation(FcsContext fcsContext, RequestData request) throws FcsException {
        return new Location(fcsContext, request.getLocationName());
    }

    public static Item newItem(Location location, RequestData request, FcsContext fcsContext, String userName)
            throws FcsException {
        return new Item(location, fcsContext, request, userName);
    }

    public static Item newItem(MCSInfo user, RequestData request, FcsContext fcsContext) throws FcsException {
        return newItem(getLocation(fcsContext, request), request, fcsContext, user.getUserName());
    }

    public static Item getItem(Location location, String hashName, FcsContext fcsContext, long size,
            String userName, String path, String fileName) throws FcsException {
        return new Item(location, path, hashName, fcsContext, size, false, userName, fileName);
    }

    public static Item getItem(Location location, String hashName, FcsContext fcsContext, long size,
            String userName) throws FcsException {
        return new Item(location, null, hashName, fcsContext, size, false, userName);
    }

    public static Item getItem(Location location, String hashName, FcsContext fcsContext, String fileName,
            long size, String userName) throws FcsException {
        return new Item(location, null, hashName, fcsContext, size, false, userName, fileName);
    }

    public static Item getItem(Location location, String hashName, FcsContext fcsContext, long size,
            String userName, String path) throws FcsException {
        return new Item(location, path, hashName, fcsContext, size, false, userName);
    }

    public static Item getItem(MCSInfo user, RequestData request, String path, String hashName, FcsContext fcsContext,
            long size, boolean lock) throws Exception {
        return new Item(getLocation(fcsContext, request), path, hashName, fcsContext, size, lock, user
                .getUserName());
    }

    public void setHashName(String hashName) {
        _hashName = hashName;
    }

    
    public String getFormat() {
        return _format;
    }

    public void setFormat(String format) {
        this._format = format;
    }

    

    public void setCorelationID(String cid) {
        _corelationId = cid;
    }

    public String getCorelationID() {
        return _corelationId;
    }

    public void setFileAndHashNames(String fileName, String hashName) {
        this._fileName = fileName;
        this._hashName = hashName;
    }

    /**
     * -1 for a non-external protocol and for any failure, including failing to obtain the
     * protocol.
     */
    public long getContentSize() {
        // 1. get the Protocol
        // 2. if it's an ExternalProtocol
        // 3. return its content size
        try {
            Protocol protocol = getProtocol();
            if (protocol instanceof ExternalProtocol) {
                ExternalProtocol externalProtocol = (ExternalProtocol) protocol;
                return externalProtocol.getContentSize();
            } else {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }
    
}
