// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

import java.io.Serializable;

/**
 * A file location or store: where its files are kept and how they are reached. Text fields are
 * "" until set.
 */
public class bosLocationSt implements Serializable {
	private static final long serialVersionUID = 1L;

	public String locationName = "";
	public String storeName = "";
	public String hostName = "";
	public String ftpUser = "";
	public String ftpPassword = "";
	public String pathName = "";
	public String protocol = "";
	public String port = "";
	public boolean isExternal;
	public String externalClassName = "";
	public String filterImplClass = "";
	public String fcsURL = "";
	public String externalParams = "";
	public String pathPrefix = "";
	public boolean isSingleDir;
	public boolean isStore;
}
