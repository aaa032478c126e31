package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import org.jdom2.Element;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * If an external application (cvs, for example) is managing files
 * on disk, they aren't under FCS control. Normally, when a file
 * is checked in, it's given a new name and put in the vault. The
 * FCSStreamFilter writers get the file and post it to another content
 * provider.
 */
public interface FCSStreamFilter
{
     /**
     * Create a stream that writes to an external application
     * wrapping the passed in output stream.
     */
    public OutputStream getCheckinStream(FcsContext ctx, Location info, OutputStream out) throws FcsException;

    /**
     * Create a stream that reads from an external application
     * and returns an input stream.
     */
    public InputStream getCheckoutStream(FcsContext ctx, Location info, InputStream in) throws Exception;

    /**
     * Receives the location and this filter's configuration element.
     */
    public void init(Location info, Element params);
}
