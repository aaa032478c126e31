package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;

import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ExternalProtocol class is a Protocol which doesn't talk to any local disk,
 * but instead to some external application, managed by an ExternalFileSource.
 */
public class ExternalProtocol extends Protocol
{
    /**
     * Set by create, open or createNew, and used as the object name when the first check-in stream
     * is opened.
     */
    private String _fName;
    private ExternalProtocolCheckinHandler _checkinHandler;

    /**
     * To avoid using a temporary disk file, an output stream is passed
     * directly to the calling Servlet. When the file is closed,
     * checkinComplete tells the external app that we're done.
     */
    public class ExternalProtocolCheckinHandler extends FilterOutputStream
    {
        public ExternalProtocolCheckinHandler(OutputStream s)
        {
            super(s);
        }

        /**
         * Ends the upload and stores the returned hash name on the current item. It must run only
         * after all file data has been written through this stream.
         */
        public void checkinComplete() throws FcsException
        {
            String hashName = _info.getExternalIntegration().checkinEnd();
            _ctx.getCurrentItem().setHashName(hashName);
        }
    }

    public ExternalProtocol(FcsContext ctx, Location info)
    {
        super(ctx, info);
    }

    /**
     * There is no local file, so the size is reported as 0.
     */
    public long size(String filename) throws FcsException
    {
        return 0;
    }

    public String create(String objName) throws FcsException
    {
        _fName = objName;
        return "";
    }

    /**
     * Done with external application integration.
     */
    public void transportDone() throws FcsException
    {
        _info.getExternalIntegration().transportDone();
    }

    /**
     * get raw size from bridge
     */
    public long getContentSize() {
        return _info.getExternalIntegration().getContentSize();
    }


    public OutputStream getOutputStream() throws FcsException
    {
        try {
            // The external check-in stream is opened once per check-in. Later calls return the
            // same handler until closeFile clears it.
            if (null == _checkinHandler)
            {
                OutputStream s = _info.getExternalIntegration().getCheckinStream(_ctx, _info, _fName);
                _checkinHandler = new ExternalProtocolCheckinHandler(s);
            }
            return _checkinHandler;
        } catch (Exception ex)
        {
            throw new FcsException(ex);
        }
    }

    public InputStream getInputStream() throws FcsException
    {
        try {
            return _info.getExternalIntegration().getCheckoutStream(_ctx, _info);
        } catch (Exception ex)
        {
            throw new FcsException(ex);
        }
    }

    public void remove(String objName) throws FcsException
    {
    }

    public void open(String objName) throws FcsException
    {
        _fName = objName;
    }

    protected void createNew(String objName) throws FcsException
    {
        _fName = objName;
    }

    /**
     * The external application owns storage, so every object is treated as present.
     */
    protected boolean exists(String objName) throws FcsException
    {
        return true;
    }

    protected boolean checkAndCreateDir(String dirName) throws FcsException
    {
        return false;
    }

    public void closeProtocol() throws FcsException
    {
        closeFile();
    }

    public void closeFile() throws FcsException
    {
        // A second close, or a close with no check-in open, does nothing. Clearing the handler
        // lets the next check-in open a fresh stream.
        if (null != _checkinHandler)
        {
            _checkinHandler.checkinComplete();
            _checkinHandler = null;
        }
    }

    protected String createHardLink(String oldObjName, String newObjName) throws FcsException
    {
        throw new IllegalArgumentException("ExternalProtocol can't hardlink");
    }

    protected boolean supportHardLink()
    {
        return false;
    }
}
