/*
 * Describes a copy of an existing file to another location, reusing the checkin request layout.
 * The destination location and store go to the parent. The source hash name, file name, size and
 * location, plus boid and format, become child elements. The request is sent under the "copy" root
 * tag.
 */
package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

import java.util.HashMap;

public class CopyData extends CheckinData {
  public final static String SRC_LOCATION_NAME_TAG = "srcLocation";

  public CopyData(String srcLocationName, String extra, String destLocationName, String destStoreName, String srcFileName, String srcHashName, long srcFileSize, HashMap thisCtxArgs, String boid, String format) throws FcsException {
    // The protected parent constructor also sets vcindex to 0.
    super(destLocationName, destStoreName);
    Element root = getRoot();
    setHashName(srcHashName);
    MxXMLUtils.setElementValue(root, "fileName", srcFileName);
    MxXMLUtils.setElementValue(root, "size", srcFileSize);
    MxXMLUtils.setElementValue(root, SRC_LOCATION_NAME_TAG, srcLocationName);
    MxXMLUtils.setElementValue(root, "boid", boid);
    MxXMLUtils.setElementValue(root, "format", format);
    // Copies always append to the existing collection.
    MxXMLUtils.setElementValue(root, "append", true);
    setEmbededTicket(thisCtxArgs);
  }

  public CopyData(Element e) {
    super(e);
  }

  /**
   * @return the name of the source location from which file will be copied.
   */
  public String getSrcLocationName() {
    return MxXMLUtils.getElementValue(getRoot(), SRC_LOCATION_NAME_TAG);
  }

  /**
   * Shares the fileName element with the inherited getFileName().
   */
  public String getSrcFileName() {
    return MxXMLUtils.getElementValue(getRoot(), "fileName");
  }

  @Override
  public String getRootTag() {
    return "copy";
  }

  public long getSrcFileSize() {
    return MxXMLUtils.getElementValueLong(getRoot(), "size");
  }

  public String getSrcHashName() {
    return MxXMLUtils.getElementValue(getRoot(), "hashName");
  }


  public void setHashName(String hashName) {
    MxXMLUtils.setElementValue(getRoot(), "hashName", hashName);
  }

  public boolean getSyncChecksum() {
    return MxXMLUtils.getElementValueBoolean(getRoot(), "syncchecksum");
  }

}
