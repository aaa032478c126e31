package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

import java.io.Serializable;

public class ExecResponse extends RequestResponse {
  private Object _ret;

  public ExecResponse(Object ret) {
    _ret = ret;
  }

  protected void compute() {
    try {
      MxXMLUtils.setElementValue(_root, "execResponse", ((Serializable)(_ret)));
    } catch(Exception e) {
      // the caller gets the failure as the returned value, as for a failed program
      try {
        MxXMLUtils.setElementValue(_root, "execResponse", e);
      } catch(Exception e2) {
      }
    }
  }

  public ExecResponse(Element e) {
    super(e);
  }

  public Object getReturnData() {
    return MxXMLUtils.getElementValueObject(_root, "execResponse");
  }
}
