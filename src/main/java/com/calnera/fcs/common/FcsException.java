package com.calnera.fcs.common;

import javax.servlet.http.HttpServletResponse;

/**
 * The FcsException class defined a general exception condition to be
 * globally defined for use with the FCS library between packages.
 **/
public class FcsException extends Exception
{
  private static final long serialVersionUID = 1L;
/**
 * The code defaults to 400 Bad Request unless a constructor or setCode changes it.
 */
private int _code = HttpServletResponse.SC_BAD_REQUEST;
  /**
   * Constructor - The exception string must be provided
   * @param s the text to be returned on getMessage().
   */
  public FcsException(String s)
  {
  	super(s);
  	// Every constructor logs the exception when it is created, so building one without throwing it
  	// still writes to the log.
  	Logger.log(this);
  }
  /**
   * Constructor - The exception string and code must be provided
   * @param s the text to be returned on getMessage().
   */
  public FcsException(String s, int code)
  {
  	super(s);
  	Logger.log(this);
  	_code = code;
  }
  /**
   * Constructor - Another throwable must be provided
   * @param t the Throwable that caused this exception.
   */
  public FcsException(Throwable t)
  {
  	super(t);
  	Logger.log(this);
  }
  
  public FcsException(Throwable t, int code) {
	 super(t);
	 Logger.log(this);
	 this._code = code;
 }

  /**
   * Constructor - Both a string and an exception must be provided
   * @param s the text to be returned on getMessage().
   * @param e the Exception that caused this exception.
   */
   public FcsException(String s, Exception e)
   {
    super(s,e);
    Logger.log(this);
   }
   
  /**
   * Constructor - Another throwable must be provided
   * @param e the Exception that caused this exception.
   */
   public FcsException(Exception e)
   {
    super(e);
    Logger.log(this);
   }

public int getCode() {
	return _code;
}

public void setCode(int code) {
	this._code = code;
}
   
}
