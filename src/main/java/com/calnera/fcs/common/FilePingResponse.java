/*
 * Answers a file ping with a hash name, a file name and whether the file exists. The first
 * constructor keeps those values in fields, and compute writes them into _root as hashName,
 * fileName and filePingValue. The second constructor wraps a parsed root, and the getters read the
 * same three elements back. Because the getters read _root and not the fields, they only see
 * values once compute has run or a parsed root was supplied.
 */
package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

/**
 * Response to a file ping request, telling whether the file exists.
 */
public final class FilePingResponse extends RequestResponse
{
  private String _fileName;
  private String _hashName;
  // a member denting the originating request data
  FilePingData _requestData;
  /**
   * _exist is written as filePingValue, the element that getExisten reads.
   */
  private boolean _exist;
  
  // +--------------------------------------------------+
  // |                                                  |
  // |                  Constructor                     |
  // |                                                  |
  // +--------------------------------------------------+
  public FilePingResponse(FilePingData requestData,String hashName,String fileName, boolean exist)
  {
    super();
    _fileName=fileName;
    _hashName=hashName;
    _requestData=requestData;
    _exist = exist;
  }

  /**
   * Copies the fields into _root, the only place the getters look.
   */
  protected void compute()
  {
    MxXMLUtils.setElementValue(_root,"hashName",_hashName);
    MxXMLUtils.setElementValue(_root,"fileName",_fileName);
    MxXMLUtils.setElementValue(_root,"filePingValue",_exist);
  }

  // +-------------------------------------+
  // |                                     |
  // |               constructor           |
  // |                                     |
  // +-------------------------------------+
  ///////////////////////////////////////////////////////////////////////////
  public FilePingResponse(Element root)
  {
    super(root);
  }

 // +-------------------------------------+
  // |                                     |
  // |            getHashName              |
  // |                                     |
  // +-------------------------------------+
  public String getHashName()
  {
    return MxXMLUtils.getElementValue(_root,"hashName");
  }
 // +-------------------------------------+
  // |                                     |
  // |            getFileName              |
  // |                                     |
  // +-------------------------------------+
  public String getFileName()
  {
    return MxXMLUtils.getElementValue(_root,"fileName");
  }
  
  // +-------------------------------------+
  // |                                     |
  // |            getExisten              |
  // |                                     |
  // +-------------------------------------+
  public boolean getExisten()
  {
    // Reads filePingValue as a boolean, which is the value compute wrote from _exist.
    return MxXMLUtils.getElementValueBoolean(_root,"filePingValue");
  }

 
}
