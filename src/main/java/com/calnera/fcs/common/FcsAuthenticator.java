package com.calnera.fcs.common;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;

import matrix.db.Context;
import matrix.db.Environment;

public class FcsAuthenticator extends Authenticator {

  /**
   * private static final variable containing path of the credentials files.
   * The path is relative to MatrixOneInstall
   */
  private static final String CREDENTIALSFILEPATH = "etc";
  
  /** name of the credentials file in plain text mode. */
  public static final String CREDENTIALSFILENAME = "mxNetworkCredentials.xml";

  /** name of the credentials file in encrypted mode. */
  public static final String ENCRYPTEDCREDENTIALSFILENAME = "mxNetworkCredentials.epf";

  private FcsCredentials _credentials ;

  /**
   * MatrixOne install directory under which the credentials files are located
   */
  private String _matrixInstall = "";

  /**
   * Construtor takes 2 parameters. MATRIXINSTALL Environment variable 
   * and the encryption mode - whether plain text or encrypted. 
   * @param ctx Reference to the logged in user's context used to fetch MATRIXINSTALL environment variable.
   * @param encryption boolean value indicating whether network credentials is in plain text or encrypted.
   * @throws Exception Thrown in case of insufficient creidentials, faulty credentials.
   */
  public FcsAuthenticator(Context ctx, boolean encryption) throws Exception {
    if(ctx != null) {
      _matrixInstall = Environment.getValue(ctx, "MATRIXINSTALL");
      if(_matrixInstall == null)
        throw new FcsException("Environment Variable MATRIXINSTALL is undefined. It is needed by FcsAuthenticator.");
    } else {
      _matrixInstall = (String)Resources.getProperties().get("MX_MATRIXINSTALL");
      if(Resources.isNull(_matrixInstall))
        throw new FcsException("MX_MATRIXINSTALL is undefined. It is needed by FcsAuthenticator.");
    }
    _credentials =  new FcsCredentials(encryption ? getEncryptedCredentialsFileName() : getCredentialsFileName(), encryption);
  }

  /**
   * Overloaded constructor that takes the name of the file containing credentials
   * @param fileName Name of file containing credentials
   * @throws Exception Thrown in case of insufficient creidentials, faulty credentials.
   */
  public FcsAuthenticator(String fileName) throws Exception {
      _credentials = new FcsCredentials (fileName, false);  // Credentials file passed in plain text
  }

  /**
   * Get name of file containing credentials in encrypted mode
   * @return credentials file name
   * @throws Exception Thrown in case of insufficient creidentials
   */
  private String getEncryptedCredentialsFileName() throws Exception {
    return _matrixInstall + "/" + CREDENTIALSFILEPATH + "/" + ENCRYPTEDCREDENTIALSFILENAME;
  }

  /**
   * Get name of file containing credentials in plaintext mode
   * @return credentials file name
   * @throws Exception Thrown in case of insufficient creidentials
   */
  private String getCredentialsFileName() throws Exception {
    return _matrixInstall + "/" + CREDENTIALSFILEPATH + "/" + CREDENTIALSFILENAME;
  }

  /**
   * The method to be called by JVM. This method in-turn calls <code>_credentias</code> method
   * to retrive the appropriate credentials for the passed parameters.
   * @return PasswordAuthentication with valid username and password.
   * @see PasswordAuthentication
   */
  public PasswordAuthentication getPasswordAuthentication() {
    try {
      String host = getRequestingHost ();
      int port= getRequestingPort ();
      String prompt = getRequestingPrompt ();
      String protocol = getRequestingProtocol ();
      String scheme = getRequestingScheme ();
      String site = (getRequestingSite () == null) ? null : getRequestingSite ().toString ();
      String url = (getRequestingURL () == null) ? null : getRequestingURL ().toExternalForm ();
      String type = null;
      if (getRequestorType () == null)
        type = null;
      else if (getRequestorType () == RequestorType.SERVER)
        type = "server";
      else
        type = "proxy";
      
      ArrayList userpass = _credentials.getCredential (host, port, prompt, protocol, scheme, site, url, type);
      
      String username = (String) userpass.get (0);
      String password = (String) userpass.get (1);
      PasswordAuthentication pa = new PasswordAuthentication(username, password.toCharArray());
      Logger.log ("Fcs FcsAuthenticator : mapping  host = " + host + ", port = " + port + ", prompt = " + prompt + ", protocol = " + protocol + ", scheme = " + scheme + ", site = " + site + ", url = " + url + ", type = " + type + " to username=" + username);
      return(pa);
    } catch(Exception e) {
      return null;
    }
  }
}
