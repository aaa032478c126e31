package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import org.jdom2.Element;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * If an external application (cvs, for example) is managing files
 * on disk, they aren't under FCS control. Normally, when a file
 * is checked in, it's given a new name and put in the vault. This
 * class interface is intended to take it from there;
 * implementations should provide a stream for outputting to,
 * and read the files from the speficied location when
 * a request to get the file is received.
 */
public interface ExternalFileSource
{
     /**
     * Get a stream for writing a file check in stream to
     * an external app.
     */
    public OutputStream getCheckinStream(FcsContext ctx, Location loc, String objName) throws FcsException;

    /**
     * Get a stream for reading a file check out stream from
     * an external app.
     */
    public InputStream getCheckoutStream(FcsContext ctx, Location loc) throws FcsException;

    /**
     * Done with external application integration.
     */
    public void transportDone() throws FcsException;

    /**
     * When Done, checkin is complete. This returns the hash name.
     */
    public String checkinEnd() throws FcsException;

    /**
     * Initialize any settings specific to this integration
     */
    public void init(Location info, Element params);


    /**
     * get the raw size of the content.
     */
    public long getContentSize();
}
