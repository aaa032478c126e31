/*
 * Builds the reply to a checkin. The constructors keep the stored file's hash name, name, size,
 * comment, optional format, correlation ID and checksum alongside the originating CheckinData.
 * compute() writes these, together with fields copied from the request, into the XML root. The
 * getters read only from that root, so they return what compute() wrote or what the Element
 * constructor loaded.
 */
package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

/**
 * Response to checkin request
 */
public class CheckinResponse extends RequestResponse {
  private String _fileName, _hashName;
  private long _fileSize;
  CheckinData _requestData;
  private String _comment;
  private String _format;
  private String _corelationId;
  private String _chksum;

  public CheckinResponse(CheckinData requestData, String hashName, String fileName, long fileSize, String comment) {
    // An empty format makes compute() fall back to the request's format.
    this(requestData, hashName, fileName, fileSize, comment, "");
  }

  public CheckinResponse(CheckinData requestData, String hashName, String fileName, long fileSize, String comment, String format) {
    // Takes the correlation ID from the request, so requestData must not be null here.
    this(requestData, hashName, fileName, fileSize, comment, format, requestData.getCorelationID());
  }

  public CheckinResponse(CheckinData requestData, String hashName, String fileName, long fileSize, String comment, String format, String corelationID) {
    // With no checksum given, the dbchecksum element is set to null.
    this(requestData, hashName, fileName, fileSize, comment, format, corelationID, null);
  }

  public CheckinResponse(CheckinData requestData, String hashName, String fileName, long fileSize, String comment, String format, String corelationID, String chksum) {
    _fileName = fileName;
    _hashName = hashName;
    _fileSize = fileSize;
    _requestData = requestData;
    _comment = comment;
    _format = format;
    _corelationId = corelationID;
    _chksum = chksum;
  }

  /**
   * Built from received XML; the private fields stay unset, and the values come from the element's
   * children through the getters.
   */
  public CheckinResponse(Element e) {
    super(e);
  }

  protected void compute() {
    MxXMLUtils.setElementValue(_root, "id", _requestData.getRequestID());
    MxXMLUtils.setElementValue(_root, "hashName", _hashName);
    MxXMLUtils.setElementValue(_root, "fileName", _fileName);
    MxXMLUtils.setElementValue(_root, "size", _fileSize);
    MxXMLUtils.setElementValue(_root, "comment", _comment);
    MxXMLUtils.setElementValue(_root, "boid", _requestData.getBusinessObjectID());
    // Only the exact empty string triggers the fallback; a null _format is written as is. Example:
    // "" with request format "generic" writes "generic".
    MxXMLUtils.setElementValue(_root, "format", !"".equals(_format) ? _format : _requestData.getFormat());
    // Same rule for the correlation ID, with the request's value as fallback.
    MxXMLUtils.setElementValue(_root, "corelation", !"".equals(_corelationId) ? _corelationId : _requestData.getCorelationID());
    MxXMLUtils.setElementValue(_root, "append", _requestData.isAppend());
    MxXMLUtils.setElementValue(_root, "unlock", _requestData.isUnlock());
    MxXMLUtils.setElementValue(_root, "overide", _requestData.isOverride());
    MxXMLUtils.setElementValue(_root, "location", _requestData.getLocationName());
    MxXMLUtils.setElementValue(_root, "store", _requestData.getStoreName());
    MxXMLUtils.setElementValue(_root, "vcindex", _requestData.getVcIndex());
    MxXMLUtils.setElementValue(_root, "dbchecksum", _chksum);
  }

  public String getRequestID() {
    return MxXMLUtils.getElementValue(_root, "id");
  }

  public String getHashName() {
    return MxXMLUtils.getElementValue(_root, "hashName");
  }

  public String getFileName() {
    return MxXMLUtils.getElementValue(_root, "fileName");
  }

  /**
   * Returns the size as the text written by compute(), not as a number.
   */
  public String getSize() {
    return MxXMLUtils.getElementValue(_root, "size");
  }
  
  public String getBusinessObjectID() {
    return MxXMLUtils.getElementValue(_root, "boid");
  }

  public String getFormat() {
    return MxXMLUtils.getElementValue(_root, "format");
  }
  
  public String getCorelationID() {
    return MxXMLUtils.getElementValue(_root, "corelation");
  }

  public boolean getAppend() {
    return MxXMLUtils.getElementValueBoolean(_root, "append");
  }

  public boolean getUnlock() {
    return MxXMLUtils.getElementValueBoolean(_root, "unlock");
  }
  
  public boolean getOverride() {
    return MxXMLUtils.getElementValueBoolean(_root, "overide");
  }

  public String getLocation() {
    return MxXMLUtils.getElementValue(_root, "location");
  }

  /**
   * Also returned as text rather than a long.
   */
  public String getVcIndex() {
    return MxXMLUtils.getElementValue(_root, "vcindex");
  }
  
  public String getStore() {
    return MxXMLUtils.getElementValue(_root, "store");
  }


  public String getChecksum() {
    return MxXMLUtils.getElementValue(_root, "dbchecksum");
  }
}
