/*
 * Protocol over an mxFtp client that the constructor connects using the location's protocol, host,
 * port, user, password and path. File operations delegate to the client by name. The streams are
 * created lazily on the client, and closeFile closes and clears them before closing the client's
 * current file. closeProtocol disconnects. Client exceptions pass through
 * FcsServlet.handleException, so they surface as FcsException.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Resources;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import matrix.util.mxFtp;

public class FtpProtocol extends Protocol 
{
	private mxFtp           _client = null;
	private matrix.util.FtpOutputStream _outputStream;
	private matrix.util.FtpInputStream  _inputStream;

	public                  FtpProtocol(
									FcsContext	    context,
									Location        location
									) throws Exception
	{
		super(context,location);

        _client = new mxFtp();
        if(_client == null) {
            throw new FcsException("Can't load dependent ftp library");
        }
        // {protocol://}, hostName, hostPort, userName,  password,  hostDir
        _client.connect(location.getProtocol(),
                        location.getHostName(),
                        location.getPort(),
                        location.getUserName(),
                        location.getPassword(),
                        location.getPath(),
                        Resources.getFtpDebug());
	}

    public mxFtp             getClient()
    {
        return _client;
    }

    public void          closeProtocol() throws FcsException
    {
        try {
            _client.disconnect();
        }
        catch(Exception e) {
            FcsServlet.handleException(e);
        }
    }
    public void          closeFile() throws FcsException 
    {
        try {
            if(_outputStream != null) {
                _outputStream.close();
                _outputStream = null;
            }
            if(_inputStream != null) {
                _inputStream.close();
                _inputStream = null;
            }
            // Runs after both streams are closed, so the client's file is closed last.
            _client.close();
        }
        catch(Exception e) {
            FcsServlet.handleException(e);
        }        
    }
    public OutputStream  getOutputStream() throws FcsException 
    {
        if(_outputStream == null) {
            // Created on first use and reused until closeFile or open clears it.
            _outputStream = new matrix.util.FtpOutputStream(getClient());
        }
        return _outputStream;
    }

    public InputStream   getInputStream() throws FcsException 
    {
	    if(_inputStream == null) {
            _inputStream = new matrix.util.FtpInputStream(getClient());
        }
        return _inputStream;
    }

    public void          open(String fileName) throws FcsException 
    {
        // References are dropped without closing before the client switches to the new file.
        _outputStream = null;
        _inputStream = null;
        try {
		    _client.open(fileName);
        }
        catch(Exception e) {
            FcsServlet.handleException(e);
        }
    }

    protected void        createNew(String fileName) throws FcsException 
    {
        try {
    	    _client.create(fileName);
        }
        catch(Exception e) {
            FcsServlet.handleException(e);
        }
    }

    protected boolean     checkAndCreateDir(String path) throws FcsException 
    {
        try {
    	    mkdirs(path);
            // Success is judged by isDir afterwards, because mkdirs swallows every error.
            return _client.isDir(path);
        }
        catch(Exception e) {
            FcsServlet.handleException(e);
        }
        return false;
    }

    /**
     * Recursive. Trace for "a/b/c" when no part exists: the calls recurse down to "a", then mkdir
     * runs for "a", "a/b" and "a/b/c" as they return. Backslashes from File.getParent are turned
     * back into '/'.
     */
    private boolean        mkdirs(String path) 
    {
        try {
            if(_client.isDir(path) == false) {
                String parent = new File(path).getParent();
                if(parent != null) {
                    mkdirs(parent.replace('\\','/')); 
                }
            }
            // mkdir is also called when the path already is a directory. Any exception it throws
            // there is swallowed and false is returned.
            _client.mkdir(path);
            return true;
        } catch(Exception e) { }
        return false;
    }

    protected boolean     exists(String fileName) throws FcsException 
    {
        try {
    	    return _client.exists(fileName);
        }
        catch(Exception e) {
            // handleException always throws, so the return below is not reached through this
            // catch.
            FcsServlet.handleException(e);
        }
        return false;
    }
    public long            size(String fileName) throws FcsException 
    {
        try {
    	    return _client.size(fileName);
        }
        catch(Exception e) {
            FcsServlet.handleException(e);
        }
        return -1;
    }
    public void            remove(String fileName) throws FcsException 
    {
        // check for existence before deleting
        if (exists(fileName)) {
            try {
                _client.remove(fileName);
            }
            catch(Exception e) {
                FcsServlet.handleException(e);
            }
        }
    }
     
    protected String     createHardLink(String filePath, String parentPath) throws FcsException 
    {
        // Always throws. supportHardLink returns false to match.
        throw new IllegalArgumentException("FtpProtocol can't create hard link");

    }

    protected boolean supportHardLink()
    {
        return false;
    }

}
