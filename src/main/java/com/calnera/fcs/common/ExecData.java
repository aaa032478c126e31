package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

import matrix.util.JPOInvocationParams;

public class ExecData extends RequestData {
  /**
   * Create ExecData for execution of JPO
   * @param jpoParams the JPO invocation parameters
   * @throws Exception
   */
  public ExecData(JPOInvocationParams jpoParams) throws Exception {
    super("", "");

    MxXMLUtils.setElementValue(getRoot(), "execArgs", jpoParams);
  }

  /**
   * Derived from superclass.
   * @see RequestData(Element)
   */
  public ExecData(Element e) {
    super(e);
  }

  public JPOInvocationParams getInvocationParams() {
    return (JPOInvocationParams)MxXMLUtils.getElementValueObject(getRoot(), "execArgs");
  }

  public String getRootTag() {
    return "execData";
  }
}
