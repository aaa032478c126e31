package com.calnera.fcs.common;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.xpath.XPath;
import com.calnera.util.MxXMLUtils;
import com.calnera.util.Security;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance of this object holds credentials for authenticating with
 * remote servers, matched by host, port, prompt, protocol, scheme, site,
 * url and type.
 */
public class FcsCredentials {
    
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
   private String  _credentialsStr = null;
   private byte[]_credentialsBytes = null;
   
   //parsed credentials document
   private Document docXML = null;
   private static String AND = " and "; 
   
   /**
    * Constructor.  Loads the credentials from the given file, decrypting
    * its contents first if requested.
    * @param credentialsFileName -  the name of the credentials file
    * @param encrypt - true if the file contents are encrypted
    * @throws FcsException - if the credentials cannot be parsed
   
 **/
    public FcsCredentials(String credentialsFileName, boolean encrypt) throws Exception
    {
      
        byte[] fileContents = Resources.readFile(credentialsFileName);
        
        // new String uses the platform default charset; the export methods turn the text back into
        // bytes the same way.
        if(encrypt) _credentialsStr = new String(Security.deCrypt(fileContents));
        else _credentialsStr = new String(fileContents);
        Logger.log("Fcs FcsCredentials : credentials loaded");
        if(!validate())
        {
            throw new FcsException("FcsCredentials: Validate Credential Failed.");
        }
    }
    
 
   
    public boolean validate() {
    	try {
    		
    		//create document to build xpath later
    		if (docXML == null) {
    			SAXBuilder builder = new SAXBuilder();
    			// External general and parameter entities are turned off, so the parser does not
    			// pull in or expand outside content named in the credentials text.
    			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    			// The document is parsed only once and kept; later calls return true without
    			// parsing again.
    			docXML = builder.build(new StringReader(_credentialsStr));
    		}
    		return true;
    	}
    	catch (Exception e) {
    		// Any parse failure gives false. The constructor turns that into an FcsException.
    		return false;
    	}
    }
    
    // Builds an XPath string literal for the value, whatever quotes it holds
    private static String xpathLiteral(String value) {
    	// Example: O'Brien becomes "O'Brien". A value holding both quote kinds, a'b"c, becomes
    	// concat('a',"'",'b"c').
    	if (value.indexOf('\'') < 0) return "'" + value + "'";
    	if (value.indexOf('"') < 0) return "\"" + value + "\"";
    	return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }
    
    private String getExpression (String host, int port, String prompt, 
    		String protocol, String scheme, String site, String url, String type) {
    	
    	// Each criterion matches either a wildcard '*' entry or the given value. A null argument
    	// matches only wildcard entries.
    	StringBuffer b = new StringBuffer("//auth/*[");
    	b.append("(host='*'" 	+ ((host == null) ? "" : " or host=" 	+ xpathLiteral(host)) + ")");
    	b.append(AND);
    	// Port is an int, so it is always compared as its decimal text and has no null case.
    	b.append("(port='*'" 	+  " or port='" 	+ port 	+ "'" + ")");
    	b.append(AND);
    	
    	b.append("(prompt='*'" 	+ ((prompt == null) ? "" : " or prompt=" 	+ xpathLiteral(prompt)) + ")");
    	b.append(AND);
    	b.append("(protocol='*'" 	+ ((protocol == null) ? "" : " or protocol=" 	+ xpathLiteral(protocol)) + ")");
    	b.append(AND);
    	b.append("(scheme='*'" 	+ ((scheme == null) ? "" : " or scheme=" 	+ xpathLiteral(scheme)) + ")");
    	b.append(AND);
    	b.append("(site='*'" 	+ ((site == null) ? "" : " or site=" 	+ xpathLiteral(site)) + ")");
    	b.append(AND);
    	b.append("(url='*'" 	+ ((url == null) ? "" : " or url=" 	+ xpathLiteral(url)) + ")");
    	b.append(AND);
    	b.append("(type='*'" 	+ ((type == null) ? "" : " or type=" 	+ xpathLiteral(type)) + ")");

    	b.append ("]");

    	return b.toString();
    }
    
    /**
     * Finds the first credential matching the given criteria and returns
     * its user name and password.
     */
    public ArrayList getCredential(String host, int port, String prompt, 
    		String protocol, String scheme, String site, String url, String type) throws FcsException {
    	
    	String expression = getExpression (host, port, prompt, protocol, 
        		scheme, site, url, type);
    	Logger.log("Fcs FcsCredentials : xpath Expression = " + expression);
		try {
	        XPath xp = XPath.newInstance(expression);
	        // docXML was set by validate() in the constructor, so it is present here.
	        List results = xp.selectNodes(docXML);
			if (results.size() < 1)
				throw new FcsException("FcsCredentials: No Suitable Credential" +
						" for host = " + host + " port = " + port + " prompt = " 
						+ prompt + " protocol = " + protocol + " scheme = " + scheme
						+ " site = " + site
						+ " url = " + url 
						+ " type = " + type);
			// Several matches are only logged. The first match in document order is returned.
			if (results.size() > 1)
				Logger.log("FcsCredentials: Multiple Suitable Credentials.", Logger.WARN);
			//pick the first one and return
	        Element   root = (Element) results.get (0);
	        ArrayList retList = new ArrayList();
	        // The order of the list is fixed: user name at index 0, password at index 1.
	        retList.add(MxXMLUtils.getElementValue(root, USERNAME));
	        retList.add(MxXMLUtils.getElementValue(root, PASSWORD));
	        return retList;
		} catch (JDOMException e) {
			throw new FcsException(e);
		}
    }
    
    /**
     * Internal routine to hold the encryption mechanism. This takes 
     * the credentials bytes and encrypts them using the Security class.
     */
    
    private void encrypt() throws Exception 
    {
      // This uses Security.encrypt, not the custom-key FcsSecurity.encrypt.
      _credentialsBytes = Security.encrypt(_credentialsStr.getBytes());
    }    
    /**
     * Export the credentials to the provided file name. 
     * @param  credentialsFileName  the name of the credentials file
     * @throws Exception - if the file cannot be written
     */
     public void exportPlain(String credentialsFileName) throws Exception
     {
             // The decrypted text is written as it is.
             Resources.writeFile(credentialsFileName, _credentialsStr.getBytes());
    }
    /**
     * Export the encrypted credentials to the provided file name. 
     * @param  credentialsFileName  the name of the credentials file
     * @throws Exception - if the file cannot be written or
     * rethrown exception from encrypt()
     */
      public void exportEncrypted(String credentialsFileName) throws Exception
      {
      		// The encrypted bytes are made once and reused by later exports.
      		if (_credentialsBytes == null)
                encrypt();
            Resources.writeFile(credentialsFileName, _credentialsBytes);
      }
}
