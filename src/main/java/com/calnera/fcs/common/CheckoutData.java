/*
 * Carries a checkout request. The file's hash name, name, size, path, lock flag and checksum
 * settings are stored as children of the RequestData root and read back by the getters. An
 * instance built from received XML therefore answers the same way.
 */
package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

public class CheckoutData extends RequestData {
  public CheckoutData(String locationName, String storeName, String hashName, String fileName, String path, long fileSize, boolean lock){
    // Short form with no checksum and both checksum flags off.
    this(locationName, storeName, hashName, fileName, path, fileSize, lock, null, false, false);
  }
  
  public CheckoutData(String locationName, String storeName, String hashName, String fileName, String path, long fileSize, boolean lock, String checksum, boolean dbChecksumEnabled, boolean dbChecksumWarnOnly) {
    super(locationName, storeName);
    Element root = getRoot();
    MxXMLUtils.setElementValue(root, "hashName", hashName);
    MxXMLUtils.setElementValue(root, "fileName", fileName);
    MxXMLUtils.setElementValue(root, "size", fileSize);
    MxXMLUtils.setElementValue(root, "path", path);
    MxXMLUtils.setElementValue(root, "lock", lock);
    // A null checksum is passed straight to the XML helper, as the short constructor does.
    MxXMLUtils.setElementValue(root, "dbchecksum", checksum);
    MxXMLUtils.setElementValue(root, "dbChecksumEnabled", dbChecksumEnabled);
    // Stored separately from dbChecksumEnabled, so the two flags are set independently.
    MxXMLUtils.setElementValue(root, "dbchecksumwarnonly", dbChecksumWarnOnly);
  }

  public CheckoutData(Element e) {
    super(e);
  }

  public String getHashName() {
    return MxXMLUtils.getElementValue(getRoot(), "hashName");
  }
  
  public String getFileName() {
    return MxXMLUtils.getElementValue(getRoot(), "fileName");
  }
  
  public long getFileSize() {
    return MxXMLUtils.getElementValueLong(getRoot(), "size");
  }
  
  public boolean getLock() {
    return MxXMLUtils.getElementValueBoolean(getRoot(), "lock");
  }
  
  public String getPath() {
    return MxXMLUtils.getElementValue(getRoot(), "path");
  }

  public String getRootTag() {
    return "checkout";
  }
  
  public String getDBChecksum() {
    return MxXMLUtils.getElementValue(getRoot(), "dbchecksum");
  }
  
  public boolean getDBChecksumWarnOnly() {
    return MxXMLUtils.getElementValueBoolean(getRoot(), "dbchecksumwarnonly");
  }

  public boolean getDBChecksumOn() {
    return MxXMLUtils.getElementValueBoolean(getRoot(), "dbChecksumEnabled");
  }
}
