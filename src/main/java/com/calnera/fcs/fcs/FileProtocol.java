/*
 * Protocol over the local file system, resolving names against the location directory _dir. open
 * and createNew select the current file in _file and drop any stream references. The buffered
 * streams are opened lazily on that file and closed by closeFile. createHardLink links the current
 * file to a newly generated name, using the Unix or Windows toolkit chosen by File.separator and
 * creating the parent directory first. supportHardLink reports true to match.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcslargefile.common.FcsFSTk;
import com.calnera.client.fcslargefile.common.FcsUnixFSTk;
import com.calnera.client.fcslargefile.common.FcsWinFSTk;
import com.calnera.fcs.common.FcsException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import matrix.db.Environment;

public class FileProtocol extends Protocol 
{
	/**
	 * The current file. It is set by open, createNew and remove, and it is the source of
	 * createHardLink.
	 */
	File _file = null;
	private OutputStream _outputStream;
	private InputStream _inputStream;

	public               FileProtocol(FcsContext context,Location location)
	{
		super(context,location);
	}
    public OutputStream  getOutputStream() throws FcsException
    {
		try {
            if (null == _outputStream) {
                // Opened once per selected file and reused on later calls. FileOutputStream
                // truncates an existing file.
                _outputStream = new BufferedOutputStream(new FileOutputStream(_file));
            }
	        return _outputStream;
        }
        catch(IOException e) {
            throw new FcsException(e.getMessage());
        }        
    }
    public InputStream   getInputStream() throws FcsException
    {
		try {
            if (null == _inputStream) {            
                _inputStream = new BufferedInputStream(new FileInputStream(_file));
            }
	        return _inputStream;
        }
        catch(FileNotFoundException e) {
            // A missing file is given code 404, which handleError then uses as the HTTP status.
            throw new FcsException(e.getMessage(),404);
        }        
        catch(Exception e) {
            throw new FcsException(e.getMessage());
        }        
    }
    public void         open(String fileName) throws FcsException
    {
		// The previous streams are dropped without being closed, so closeFile has to run first if
		// they were used.
		_file = new File(_dir,fileName);
        _outputStream = null;
        _inputStream = null;
    }

    protected void       createNew(String fileName) throws FcsException
    {
        try {
            File file = new File(_dir,fileName);
            // Refuses an existing name. Otherwise it creates an empty file and makes it current.
            if(file.exists()) {
                throw new FcsException("Failed to create file");
            }
	        OutputStream stream = new FileOutputStream(file);            
            stream.close();

            _file = file;
            _outputStream = null;
            _inputStream = null;
        }
        catch(IOException e) {
            throw new FcsException(e.getMessage());
        }        
    }

    public long          size(String fileName) throws FcsException
    {
        // File.length gives 0 for a missing file rather than throwing.
        return (new File(_dir,fileName)).length();
    }

    protected boolean     exists(String fileName) throws FcsException
    {
        return (new File(_dir,fileName)).exists();
    }

    protected boolean     checkAndCreateDir(String path) throws FcsException
    { 
        try {
            File dir = new File(_dir,path);
	        // The mkdirs result is ignored. Success is judged by isDirectory, so an already
	        // existing directory counts as success.
	        dir.mkdirs();
	        return dir.isDirectory();
        }
        catch(Exception e) {
            throw new FcsException(e);
        }
    }
    public void          remove(String fileName) throws FcsException
    {
        // check for existence before deleting
        if(this.exists(fileName)) {
            // A missing file is a no-op. An existing one becomes the current file and must delete,
            // or FcsException is thrown.
            _file = new File(_dir,fileName);
            if (!_file.delete()) {
                throw new FcsException("Failed to delete");
            }
        }
    }
    public void          closeFile() throws FcsException
    {
        try {
            // The streams are closed but not nulled. open and createNew reset them.
            if (_outputStream != null) _outputStream.close();
            if (_inputStream != null) _inputStream.close();
        }
        catch(Exception e) {
            FcsServlet.handleException(e);
        }        
    }
    public void          closeProtocol() throws FcsException
    {
        closeFile();
    }
    protected String     createHardLink(String filePath, String parentPath) throws FcsException
    { 
        String newPath = null;
        if (_file != null && _file.exists() ) {
            String fileSep = File.separator;
            FcsFSTk fsTkObj = null;

            if (fileSep.equals("/")) {
                fsTkObj = new FcsUnixFSTk();
            } else {
                fsTkObj = new FcsWinFSTk();
            }
            String srcPath = _file.getAbsolutePath();
            String absPath =null;
            try {
                int tries = 0;
                // look for an unused name whose parent directory can be created
                while (true) {
                    // Each try asks getNewName for a candidate. The candidate is accepted only if
                    // its parent directory can be made and the name is not taken.
                    newPath = getNewName(filePath);
                    // Outside the isJava environment, slashes become backslashes before taking the
                    // parent. The parent is turned back to forward slashes for checkAndCreateDir.
                    File newF = new File(Environment.isJava() ? newPath : newPath.replace('/', '\\'));
                    String finalParentDir = newF.getParent().replace('\\', '/'); 
                    if(checkAndCreateDir( finalParentDir )) {
                        if (!exists(newPath)) {
                            break;
                        }
                    }   
                    // Trace with MAX_ATTEMPTS 3: failed candidates leave tries at 0, 1 and 2, each
                    // below 3, so the loop continues. The fourth failure finds 3 < 3 false and
                    // throws, which means MAX_ATTEMPTS + 1 candidates are tried.
                    if(tries++ < MAX_ATTEMPTS) {
                        continue;
                    }
                    throw new FcsException("unable to create a hard link");
                }
                try {
                    // The link target is resolved against parentPath, while the checks above
                    // resolved the name against _dir.
                    File newFile = new File(parentPath,newPath);
                    absPath = newFile.getAbsolutePath();
                    fsTkObj.createLink(srcPath, absPath);
                }
                catch(Exception e) {
                    throw new FcsException(e.getMessage());
                }

            } catch (Exception e) {
                // An FcsException passes through unchanged and any other exception is wrapped.
                if (e instanceof FcsException) {
                    throw (FcsException)e;
                }
                else {
                    throw new FcsException(e);
                }
            }
        } else {
            // Thrown when no file has been selected or the selected file does not exist.
            throw new IllegalArgumentException("No underlying file yet !");
        }

        return newPath;
     }

     protected boolean supportHardLink()
     {
        return true;
     }

}
