/*
 * Carries a file ping request as an XML element tree under the root tag filePing. The first
 * constructor writes hashName, fileName, size and path as child elements of the root made
 * available by RequestData. The second wraps an already parsed root. Each getter reads its value
 * back from that root by the same element name, so writer and reader stay paired through these
 * names.
 */
package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

/**
 * The FilePingData object holds the information necessary to complete
 * a file ping request.
 */
public final class FilePingData
extends
    RequestData
{
  // +-------------------------------------+
  // |                                     |
  // |             constructor             |
  // |                                     |
  // +-------------------------------------+
  public FilePingData(String locationName,
                      String storeName,
                      String hashName,
                      String fileName,
                      String path,
                      long fileSize)
  {
    super(locationName,storeName);
    // Values are stored as children of the root made available by the superclass.
    Element root = getRoot();
    MxXMLUtils.setElementValue(root,"hashName",hashName);
    MxXMLUtils.setElementValue(root,"fileName",fileName);
    MxXMLUtils.setElementValue(root,"size",fileSize);
    MxXMLUtils.setElementValue(root,"path",path);
  }
  
  public FilePingData(Element root)
  {
    super(root);
  }
  
  // +-------------------------------------+
  // |                                     |
  // |             getHashName             |
  // |                                     |
  // +-------------------------------------+
  public String getHashName()
  {
    return MxXMLUtils.getElementValue(getRoot(),"hashName");
  }
  
  public String getFileName()
  {
    return MxXMLUtils.getElementValue(getRoot(),"fileName");
  }
  
  public long getFileSize()
  {
    // The size is parsed back as a long, so a ping built with fileSize 2048 returns 2048 here.
    return MxXMLUtils.getElementValueLong(getRoot(),"size");
  }
  
  public String getPath()
  {
    return MxXMLUtils.getElementValue(getRoot(),"path");
  }

  // +-------------------------------------+
  // |                                     |
  // |             getRootTag              |
  // |                                     |
  // +-------------------------------------+
  public String getRootTag()
  {
    return "filePing";
  }
}
