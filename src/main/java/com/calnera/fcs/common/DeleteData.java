/*
 * Describes a delete request: the hash name to delete is stored in the "delete" request's XML next
 * to the location and store kept by RequestData.
 */
package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

/**
 * Data for delete request
 */
public class DeleteData extends RequestData {
  public DeleteData(String locationName, String storeName, String hashName) {
    super(locationName, storeName);
    MxXMLUtils.setElementValue(getRoot(), "hashName", hashName);
  }

  public DeleteData(Element e) {
    super(e);
  }

  public String getHashName() {
    return MxXMLUtils.getElementValue(getRoot(), "hashName");
  }

  public String getRootTag() {
    return "delete";
  }
}
