package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

/**
 * Data for checkin request
 */
public class CheckinData extends RequestData {

  protected CheckinData(String contentType, String locationName) {
    super(contentType, locationName);
    MxXMLUtils.setElementValue(getRoot(), "vcindex", 0L);
  }
  /**
   * Construct checkin data for system generated raw collections.
   * @param contentType the content type of the file to be checked in
   * @param locationName the name of the location in fcs
   * @param interfaceRequestData interface request data
   */
  public CheckinData(String contentType, String locationName, String interfaceRequestData) {
    this(contentType, locationName, interfaceRequestData, false);
  }
  
  //Constructor that includes the DBChecksum option
  public CheckinData(String contentType, String locationName, String interfaceRequestData, boolean dbChecksumEnabled) {
    super(contentType, locationName);
    Element root = getRoot();
    MxXMLUtils.setElementValue(root, "interfaceRequestData", interfaceRequestData);
    MxXMLUtils.setElementValue(root, "dbChecksumEnabled", dbChecksumEnabled);
  }

  /**
   * Construct checkin data
   * @param contentType the content type of the file to be checked in
   * @param locationName the name of the location in fcs
   * @param format the format to perform checkin
   * @param boid the boid of the object for which this operation is executed
   * @param fileName actual file name for use in overide case
   * @param append whether to append to existing collection or new collection
   * @param unlock whether to unlock the object after performing checkin
   * @param interfaceRequestData interface request data
   * @param dbChecksumEnabled whether to save checksum in MCS
   */
  public CheckinData(String contentType, String locationName, String format, String boid, String fileName, String corelationID, boolean append, boolean unlock,
    boolean overide, String interfaceRequestData, boolean dbChecksumEnabled) {
    super(contentType, locationName);
    Element root = getRoot();
    MxXMLUtils.setElementValue(root, "boid", boid);
    MxXMLUtils.setElementValue(root, "format", format);
    MxXMLUtils.setElementValue(root, "corelation", corelationID);
    MxXMLUtils.setElementValue(root, "append", append);
    MxXMLUtils.setElementValue(root, "unlock", unlock);
    MxXMLUtils.setElementValue(root, "overide", overide);
    MxXMLUtils.setElementValue(root, "vcindex", 0L);
    MxXMLUtils.setElementValue(root, "fileName", fileName);
    MxXMLUtils.setElementValue(root, "interfaceRequestData", interfaceRequestData);
    MxXMLUtils.setElementValue(root, "dbChecksumEnabled", dbChecksumEnabled);
  }
  
  /**
   * Construct checkin data
   * @param contentType the content type of the file to be checked in
   * @param locationName the name of the location in fcs
   * @param format the format to perform checkin
   * @param boid the boid of the object for which this operation is executed
   * @param fileName actual file name for use in overide case
   * @param append whether to append to existing collection or new collection
   * @param unlock whether to unlock the object after performing checkin
   * @param interfaceRequestData interface request data
   */
  public CheckinData(String contentType, String locationName, String format, String boid, String fileName, boolean append, boolean unlock,
    boolean overide, String interfaceRequestData) {
    this(contentType, locationName, format, boid, fileName, "", append, unlock, overide, interfaceRequestData, false);
  }
  
  /**
   * Construct checkin data
   * @param contentType the content type of the file to be checked in
   * @param locationName the name of the location in fcs
   * @param boid the boid of the object for which this operation is executed
   * @param vcindex the vcindex of the file
   * @param unlock whether to unlock the object after performing checkin
   * @param overide whether to overide existing native file or new native file
   * @param path path of the file to be checked in
   * @param specifier specifier
   * @param specifierType  specifier type
   * @param interfaceRequestData interface request data
   */
  public CheckinData(String contentType, String locationName, String boid, String corelationID, long vcindex, boolean unlock,
    boolean overide, String path, String specifier, String specifierType, String interfaceRequestData, String comment, String fileName, boolean dbChecksumEnabled) {
    super(contentType, locationName);
    Element root = getRoot();
    MxXMLUtils.setElementValue(root, "boid", boid);
    MxXMLUtils.setElementValue(root, "vcindex", vcindex);
    MxXMLUtils.setElementValue(root, "format", "");
    MxXMLUtils.setElementValue(root, "corelation", corelationID);
    MxXMLUtils.setElementValue(root, "append", true);
    MxXMLUtils.setElementValue(root, "unlock", unlock);
    MxXMLUtils.setElementValue(root, "overide", overide);
    MxXMLUtils.setElementValue(root, "path", path);
    MxXMLUtils.setElementValue(root, "specifierTag", specifier);
    MxXMLUtils.setElementValue(root, "specifierTypeTag", specifierType);
    MxXMLUtils.setElementValue(root, "interfaceRequestData", interfaceRequestData);
    MxXMLUtils.setElementValue(root, "comment", comment);
    MxXMLUtils.setElementValue(root, "dbChecksumEnabled", dbChecksumEnabled);
  }

  /**
   * Construct checkin data
   * @param contentType the content type of the file to be checked in
   * @param locationName the name of the location in fcs
   * @param boid the boid of the object for which this operation is executed
   * @param vcindex the vcindex of the file
   * @param unlock whether to unlock the object after performing checkin
   * @param overide whether to overide existing native file or new native file
   * @param path path of the file to be checked in
   * @param specifier specifier
   * @param specifierType  specifier type
   * @param interfaceRequestData interface request data
   */
  public CheckinData(String contentType, String locationName, String boid, long vcindex, boolean unlock,
    boolean overide, String path, String specifier, String specifierType, String interfaceRequestData, String comment, String fileName) {
    this(contentType, locationName, boid, "", vcindex, unlock, overide, path, specifier, specifierType, interfaceRequestData, comment, fileName, false);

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
