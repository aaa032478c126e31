/*
 * Authenticator that answers every credential request with one fixed user name and password. It
 * uses the pair given to the constructor when both are non-null, and the class constants
 * otherwise.
 */
package com.calnera.fcs.common;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class SimpleAuthenticator extends Authenticator {
	private final static String USERNAME = "creator";
	private final static String PASSWORD = "";

	private String _username = null;
	private String _password = null;

	public SimpleAuthenticator(String username, String password) {
		_username = username;
		_password = password;
	}

	public SimpleAuthenticator() {

	}

	public PasswordAuthentication getPasswordAuthentication() {
		if (_username != null && _password != null) {
			return new PasswordAuthentication(_username,
					_password.toCharArray());
		} else {
			return new PasswordAuthentication(USERNAME, PASSWORD.toCharArray());
		}
	}
}
