/*
 * Carries an HTTP response code with an FcsException message; the constructor sets the code, so
 * the field's 200 default is always replaced.
 */
package com.calnera.fcs.common;

public class FcsResponseCodeException extends FcsException {

	private static final long serialVersionUID = 1L;

	/** HTTP response code corresponding to exception */
	private int _code = 200;
	
	public FcsResponseCodeException(final int code, final String message) {
		super(message);
		_code = code;
	}
	
	public int getCode() {
		return _code;
	}

	public void setCode(final int code) {
		_code = code;
	}
}
