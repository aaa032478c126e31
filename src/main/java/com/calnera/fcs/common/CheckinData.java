package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

/**
 * Data for checkin request
 */
public class CheckinData extends RequestData {

  protected CheckinData(String locationName, String storeName) {
    super(locationName, storeName);
    MxXMLUtils.setElementValue(getRoot(), "vcindex", 0L);
  }
  /**
   * Construct checkin data for system generated raw collections.
   * @param locationName the name of the location in fcs
   * @param storeName the name of the store
   * @param interfaceRequestData interface request data
   */
  public CheckinData(String locationName, String storeName, String interfaceRequestData) {
    this(locationName, storeName, interfaceRequestData, false);
  }
  
  //Constructor that includes the DBChecksum option
  public CheckinData(String locationName, String storeName, String interfaceRequestData, boolean dbChecksumEnabled) {
    super(locationName, storeName);
    Element root = getRoot();
    MxXMLUtils.setElementValue(root, "interfaceRequestData", interfaceRequestData);
    MxXMLUtils.setElementValue(root, "dbChecksumEnabled", dbChecksumEnabled);
  }

  /**
   * Construct checkin data
   * @param locationName the name of the location in fcs
   * @param storeName the name of the store
   * @param format the format to perform checkin
   * @param boid the boid of the object for which this operation is executed
   * @param fileName actual file name for use in override case
   * @param append whether to append to existing collection or new collection
   * @param unlock whether to unlock the object after performing checkin
   * @param interfaceRequestData interface request data
   * @param dbChecksumEnabled whether to save checksum in MCS
   */
  public CheckinData(String locationName, String storeName, String format, String boid, String fileName, String corelationID, boolean append, boolean unlock,
    boolean override, String interfaceRequestData, boolean dbChecksumEnabled) {
    super(locationName, storeName);
    Element root = getRoot();
    MxXMLUtils.setElementValue(root, "boid", boid);
    MxXMLUtils.setElementValue(root, "format", format);
    MxXMLUtils.setElementValue(root, "corelation", corelationID);
    MxXMLUtils.setElementValue(root, "append", append);
    MxXMLUtils.setElementValue(root, "unlock", unlock);
    MxXMLUtils.setElementValue(root, "overide", override);
    MxXMLUtils.setElementValue(root, "vcindex", 0L);
    MxXMLUtils.setElementValue(root, "fileName", fileName);
    MxXMLUtils.setElementValue(root, "interfaceRequestData", interfaceRequestData);
    MxXMLUtils.setElementValue(root, "dbChecksumEnabled", dbChecksumEnabled);
  }
  
  /**
   * Construct checkin data
   * @param locationName the name of the location in fcs
   * @param storeName the name of the store
   * @param format the format to perform checkin
   * @param boid the boid of the object for which this operation is executed
   * @param fileName actual file name for use in override case
   * @param append whether to append to existing collection or new collection
   * @param unlock whether to unlock the object after performing checkin
   * @param interfaceRequestData interface request data
   */
  public CheckinData(String locationName, String storeName, String format, String boid, String fileName, boolean append, boolean unlock,
    boolean override, String interfaceRequestData) {
    this(locationName, storeName, format, boid, fileName, "", append, unlock, override, interfaceRequestData, false);
  }
  
  /**
   * Construct checkin data
   * @param locationName the name of the location in fcs
   * @param storeName the name of the store
   * @param boid the boid of the object for which this operation is executed
   * @param vcindex the vcindex of the file
   * @param unlock whether to unlock the object after performing checkin
   * @param override whether to override existing native file or new native file
   * @param path path of the file to be checked in
   * @param specifier specifier
   * @param specifierType  specifier type
   * @param interfaceRequestData interface request data
   */
  public CheckinData(String locationName, String storeName, String boid, String corelationID, long vcindex, boolean unlock,
    boolean override, String path, String specifier, String specifierType, String interfaceRequestData, String comment, String fileName, boolean dbChecksumEnabled) {
    super(locationName, storeName);
    Element root = getRoot();
    MxXMLUtils.setElementValue(root, "boid", boid);
    MxXMLUtils.setElementValue(root, "vcindex", vcindex);
    MxXMLUtils.setElementValue(root, "format", "");
    MxXMLUtils.setElementValue(root, "corelation", corelationID);
    MxXMLUtils.setElementValue(root, "append", true);
    MxXMLUtils.setElementValue(root, "unlock", unlock);
    MxXMLUtils.setElementValue(root, "overide", override);
    MxXMLUtils.setElementValue(root, "path", path);
    MxXMLUtils.setElementValue(root, "specifierTag", specifier);
    MxXMLUtils.setElementValue(root, "specifierTypeTag", specifierType);
    MxXMLUtils.setElementValue(root, "interfaceRequestData", interfaceRequestData);
    MxXMLUtils.setElementValue(root, "comment", comment);
    MxXMLUtils.setElementValue(root, "dbChecksumEnabled", dbChecksumEnabled);
  }

  /**
   * Construct checkin data
   * @param locationName the name of the location in fcs
   * @param storeName the name of the store
   * @param boid the boid of the object for which this operation is executed
   * @param vcindex the vcindex of the file
   * @param unlock whether to unlock the object after performing checkin
   * @param override whether to override existing native file or new native file
   * @param path path of the file to be checked in
   * @param specifier specifier
   * @param specifierType  specifier type
   * @param interfaceRequestData interface request data
   */
  public CheckinData(String locationName, String storeName, String boid, long vcindex, boolean unlock,
    boolean override, String path, String specifier, String specifierType, String interfaceRequestData, String comment, String fileName) {
    this(locationName, storeName, boid, "", vcindex, unlock, override, path, specifier, specifierType, interfaceRequestData, comment, fileName, false);

  }

  public CheckinData(Element e) {
    super(e);
  }

  public boolean isUnlock() {
    return MxXMLUtils.getElementValueBoolean(getRoot(), "unlock");
  }

  public boolean isAppend() {
    return MxXMLUtils.getElementValueBoolean(getRoot(), "append");
  }
  
  public boolean isOverride() {
    return MxXMLUtils.getElementValueBoolean(getRoot(), "overide");
  }

  public String getFormat() {
    return MxXMLUtils.getElementValue(getRoot(), "format");
  }

  public String getBusinessObjectID() {
    return MxXMLUtils.getElementValue(getRoot(), "boid");
  }

  public long getVcIndex() {
    return MxXMLUtils.getElementValueLong(getRoot(), "vcindex");
  }

  public String getPath() {
    return MxXMLUtils.getElementValue(getRoot(), "path");
  }

  public String getSpecifier() {
    return MxXMLUtils.getElementValue(getRoot(), "specifierTag");
  }

  public String getSpecifierType() {
    return MxXMLUtils.getElementValue(getRoot(), "specifierTypeTag");
  }

  public String getQualifier() {
    return MxXMLUtils.getElementValue(getRoot(), "interfaceRequestData");
  }

  public String getInterfaceRequestData() {
    return MxXMLUtils.getElementValue(getRoot(), "interfaceRequestData");
  }


  public String getComment() {
    return MxXMLUtils.getElementValue(getRoot(), "comment");
  }
  public String getRootTag() {
    return "checkin";
  }

  public String getStore() {
    return MxXMLUtils.getElementValue(getRoot(), "store");
  }

  public void setComment(String comment) {
    MxXMLUtils.setElementValue(getRoot(), "comment", comment);
  }
  
  public String getFileName() {
    return MxXMLUtils.getElementValue(getRoot(), "fileName");
  }

  public void setFormat(String format) {
    MxXMLUtils.setElementValue(getRoot(), "format", format);
  }
  
  public String getCorelationID() {
    return MxXMLUtils.getElementValue(getRoot(), "corelation");
  }

  public void setCorelationID(String corelationID) {
    MxXMLUtils.setElementValue(getRoot(), "corelation", corelationID);
  }

  public boolean getDBChecksumOn() {
    return MxXMLUtils.getElementValueBoolean(getRoot(), "dbChecksumEnabled");
  }
}
