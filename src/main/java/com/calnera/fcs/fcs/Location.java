/*
 * Describes one storage location: its host, credentials, path, protocol, port, URL and path
 * prefix, plus an optional external file source and stream filter that are created by reflection.
 * The ticket-based constructors read the location's XML element from the context's ticket into a
 * bosLocationSt, then call applyLocationInfo, which copies the values into the fields and builds
 * the plug-ins. The bosLocationSt constructor works the other way: it serializes a bosLocationSt
 * into a new XML element and sets nothing else, so only getRoot reflects what it was given.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.common.XMLTags;
import com.calnera.jdl.bosLocationSt;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import com.calnera.util.MxXMLUtils;
import com.calnera.util.Security;

import java.io.StringReader;

import matrix.util.StringUtils;

/**
 * A class containing info about a storage location.
 */
public class Location implements XMLTags {

    public static final String LOCAL_LOCATION = "localFcsDefaultLocation";

    /**
     * Location name
     */
    protected String _name;

    protected FcsContext _fcsContext;

    /**
     * XML form of the location, either read from the ticket or built from a bosLocationSt; getRoot
     * returns it unchanged.
     */
    Element _root;

    private String _hostName, _ftpUser, _ftpPassword, _path, _protocol, _port;

    private boolean _isSingleDir;

    /**
     * Same as the three-argument constructor with forceExternal false, so the location is external
     * only if its XML says so.
     */
    public Location(FcsContext fcsContext, String locName) throws FcsException {
        this(fcsContext, locName, false);
    }

    public Location(FcsContext fcsContext, String locName, boolean forceExternal) throws FcsException {
        try {
            _fcsContext = fcsContext;
            _name = locName;

            // Reads the location element from the ticket into _info; applyLocationInfo then copies
            // it into the fields and loads the external source and filter. Any failure becomes an
            // FcsException.
            _root = fcsContext.getTicket().getLocationInfo(locName);
            
            _info = new bosLocationSt();
            _info.locationName=MxXMLUtils.getElementValue(_root, "locationName");
            _info.hostName=MxXMLUtils.getElementValue(_root, "hostName");
            _info.ftpUser=MxXMLUtils.getElementValue(_root, "ftpUser");
            // The stored password is Mime64 text of encrypted bytes, so it is decoded, decrypted,
            // then read as UTF-8; the bosLocationSt constructor writes this form.
            byte[] password = Security.deCrypt(Mime64.decode(MxXMLUtils.getElementValue(_root, "ftpPassword")));
            _info.ftpPassword=new String(password, 0, password.length, "UTF8");
            _info.pathName=MxXMLUtils.getElementValue(_root, "path");
            _info.protocol=MxXMLUtils.getElementValue(_root, "protocol");
            _info.port=MxXMLUtils.getElementValue(_root, "port");
            _info.isExternal=MxXMLUtils.getElementValueBoolean(_root, "isExternal");
            _info.externalClassName=MxXMLUtils.getElementValue(_root, "externalClassName");
            _info.isExternal=MxXMLUtils.getElementValueBoolean(_root, "isExternal");
            _info.filterImplClass=MxXMLUtils.getElementValue(_root, "filterImplClass");
            _info.fcsURL=MxXMLUtils.getElementValue(_root, "fcsURL");
            _info.externalParams=MxXMLUtils.getElementValue(_root, "externalParams");
            _info.pathPrefix=MxXMLUtils.getElementValue(_root, "pathPrefix");
            
            applyLocationInfo(forceExternal);
        } catch (Exception e) {
            throw new FcsException(e);
        }

    }
    
    public Location(bosLocationSt info) throws Exception{
    	_root = new Element("value");
    	MxXMLUtils.setElementValue(_root, "locationName", info.locationName);
    	MxXMLUtils.setElementValue(_root, "hostName", info.hostName);
    	MxXMLUtils.setElementValue(_root, "ftpUser", info.ftpUser);
    	// Reverses the ticket constructor's decoding: the password's bytes in the platform default
    	// charset are encrypted, then Mime64 encoded; a null ftpPassword throws
    	// NullPointerException here.
    	MxXMLUtils.setElementValue(_root, "ftpPassword", Mime64.encode(Security.encrypt(info.ftpPassword.getBytes())));
    	
        String path = info.pathName;
        // Backslashes become forward slashes, so a\b\c is stored as a/b/c; a path that
        // Resources.isNull accepts is stored as given.
        if (!Resources.isNull(path)) {
            path = StringUtils.replace(path, "\\", "/");
        }
    	
    	MxXMLUtils.setElementValue(_root, "path", path);
    	MxXMLUtils.setElementValue(_root, "protocol", info.protocol);
    	MxXMLUtils.setElementValue(_root, "port", info.port);
    	MxXMLUtils.setElementValue(_root, "isExternal", info.isExternal);
    	MxXMLUtils.setElementValue(_root, "externalClassName", info.externalClassName);
    	MxXMLUtils.setElementValue(_root, "isExternal", info.isExternal);
    	MxXMLUtils.setElementValue(_root, "filterImplClass", info.filterImplClass);
    	MxXMLUtils.setElementValue(_root, "fcsURL", info.fcsURL);
    	MxXMLUtils.setElementValue(_root, "externalParams", info.externalParams);
    	MxXMLUtils.setElementValue(_root, "pathPrefix", info.pathPrefix);
    }

    private ExternalFileSource _externalFileSource = null;
    private FCSStreamFilter _filter;
    private String _url;

    /**
     * Values parsed from the ticket; only the ticket-based constructor sets this, and
     * applyLocationInfo reads it and may set its isExternal flag.
     */
    bosLocationSt _info;
    private String _pathPrefix;
    
    /**
     * Copies the parsed values into the fields first, so the plug-ins' init calls, which receive
     * this Location, can already read them. A non-empty externalParams is parsed once as XML and
     * feeds both plug-ins; a parse error, or a class that fails to load, instantiate or cast,
     * becomes an FcsException.
     */
    private void applyLocationInfo(boolean forceExternal) throws FcsException {
        _path = _info.pathName;
        _hostName = _info.hostName;
        _ftpUser = _info.ftpUser;
        _ftpPassword = _info.ftpPassword;
        _protocol = _info.protocol;
        _port = _info.port;
        _isSingleDir = _info.isSingleDir;
        _url = _info.fcsURL;
        _pathPrefix=_info.pathPrefix;
        
        // Forcing writes into _info, so the flag stays set for later calls of this method.
        if (forceExternal) {
            _info.isExternal = true;
        }
        String externalClassName = _info.externalClassName;
        try {
            Document root = null;
            Element externalParamsElement = null;
            if (_info.externalParams != null && !"".equals(_info.externalParams)) {
                root = new SAXBuilder().build(new StringReader(_info.externalParams));
            }

            // For an external location, an implementationClass under the externalParams child
            // overrides externalClassName, and an empty name falls back to ExternalFileSourceImpl;
            // for example, isExternal true with empty externalParams and an empty
            // externalClassName yields ExternalFileSourceImpl.
            if (_info.isExternal) {
                if (root != null) {
                    externalParamsElement = root.getRootElement().getChild("externalParams");
                    if (externalParamsElement != null) {
                        externalClassName = MxXMLUtils.getElementValue(externalParamsElement, "implementationClass");
                    }

                }
                if ("".equals(externalClassName)) {
                    externalClassName = ExternalFileSourceImpl.class.getName();
                }
            }

            // A non-empty class name loads a source even when the location is not external; init
            // gets the externalParams child, or a new empty element of that name when none was
            // found.
            if (!"".equals(externalClassName)) {
                if (externalParamsElement == null) {
                    externalParamsElement = new Element("externalParams");
                }

                _externalFileSource = (ExternalFileSource) Class.forName(externalClassName).newInstance();
                _externalFileSource.init(this, externalParamsElement);
            }

            // The filter class is created through its no-argument constructor and initialized with
            // the filterParams child of the parsed params, or with an empty filterParams element
            // when there is none.
            if (_info.filterImplClass != null && !"".equals(_info.filterImplClass)) {

                if (_info.filterImplClass != null && !"".equals(_info.filterImplClass)) {
                    Element filterparamsElement = null;
                    if (root != null) {
                        filterparamsElement = root.getRootElement().getChild("filterParams");
                    }

                    if (filterparamsElement == null) {
                        filterparamsElement = new Element("filterParams");
                    }

                    _filter = (FCSStreamFilter) Class.forName(_info.filterImplClass).newInstance();
                    
                    if (root != null) {
                        filterparamsElement = root.getRootElement().getChild("filterParams");
                    }

                    if (filterparamsElement == null) {
                        filterparamsElement = new Element("filterParams");
                    }

                    _filter.init(this, filterparamsElement);
                }                
            }

        } catch (Exception e) {
            throw new FcsException(e);
        }

    }

    /**
     * Factory equivalent to the three-argument constructor.
     */
    public static Location get(FcsContext fcsContext, String locationName, boolean forceExternal) throws Exception {
        return new Location(fcsContext, locationName, forceExternal);
    }

    /**
     * Get the ftp password.
     * 
     * @return users ftp password.
     */
    public String getPassword() {
        return _ftpPassword;
    }

    public String getPort() {
        return _port;
    }
    /**
     * Get the ftp user name.
     * 
     * @return users ftp login.
     */
    public String getUserName() {
        return _ftpUser;
    }

    /**
     * Gets the hostname where the files reside
     */
    public String getHostName() {
        return _hostName;
    }

    /**
     * Get the locations name.
     * 
     * @return name.
     */
    public String getName() {
        return _name;
    }

    /**
     * Get the locations path.
     * 
     * @return path of location.
     */
    public String getPath() {
        return _path;
    }
    /**
     * Get the value of Protocol
     * 
     * @return value of Protocol.
     */
    public String getProtocol() {
        return _protocol;
    }

    /**
     * true for all files in the VC living in the same directory
     */
    public boolean isSingleDirectory() {
        return _isSingleDir;
    }


    public ExternalFileSource getExternalIntegration() {
        return _externalFileSource;
    }

    public FCSStreamFilter getFilter() {
        return _filter;
    }
    
    public String getURL() {
        return _url;
    }
    
    /**
     * Re-runs applyLocationInfo, which replaces the external source and filter with new instances.
     * It needs _info, which only the ticket-based constructor sets.
     */
    public void forceExternal() throws FcsException {
        applyLocationInfo(true);
    }

    public void setPath(String path) {
        this._path = path;
    }
    
    public Element getRoot(){
    	return _root;
    }
    
    public String getPrefix(){
        return _pathPrefix;
    }
}
