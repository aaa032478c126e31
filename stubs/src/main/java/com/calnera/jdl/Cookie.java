// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

/**
 * A browser cookie handed to a kernel session.
 */
public class Cookie {
	public String domain;
	public String name;
	public String value;

	public Cookie(String domain, String name, String value) {
		this.domain = domain;
		this.name = name;
		this.value = value;
	}
}
