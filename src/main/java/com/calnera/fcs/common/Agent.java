/*
 * Tracks one server connection for a context: it keeps the connect string and cookies, a list of
 * jobs in hand and a running count of cleaned-up items, and measures the clock offset to that
 * server. The constructor calls refreshTimeDiff once. That call sends an fcsInit ticket, decodes
 * the reply and stores local time minus the server time it reports. about() reports the connect
 * string and both counts.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.fcs.FcsContext;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import com.calnera.util.MxXMLUtils;
import com.calnera.util.Security;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import matrix.db.FcsSupport;

public class Agent {
  private List<JobProxy> _processedList = new ArrayList<JobProxy>();

  /**
   * Stays -1 until a refresh succeeds; a skipped or failed refresh leaves the previous value.
   */
  private long _timeDiff = -1;
  public String _contextStr;
  private String _cookiesStr;
  private long _processedCount = 0;
  private String _contextConnect = null;
  static boolean refreshOff = false;

  static {
    // When MX_FCSINIT_OFF is true, every refresh is skipped for all instances.
    refreshOff = Resources.get("MX_FCSINIT_OFF", false);
  }

  public Agent(FcsContext contextInfo, MCSInfo mcsInfo) {
    //allows this to run for non fcs data
    if(contextInfo == null)
      return;
    // The request in refreshTimeDiff uses _contextConnect; _contextStr starts with the same value
    // and is what about() and getContextStr() report.
    _contextStr = _contextConnect = mcsInfo.getContextConnect();
    _cookiesStr = contextInfo.getCookiesString();
    refreshTimeDiff();
  }

  public void addProcessedCount(int x) {
    _processedCount += x;
  }

  public long getTimeDiff() {
    return _timeDiff;
  }

  public List<JobProxy> getProcessedList() {
    return _processedList;
  }

  public HashMap<String,String> about() {
    HashMap<String,String> about = new HashMap<String,String>();
    about.put("Agent Connect String", _contextStr);
    about.put("Cleaned Up Items", _processedCount + "");
    about.put("Current Items", _processedList.size() + "");
    return about;
  }

  public String getContextStr() {
    return _contextStr;
  }

  public void refreshTimeDiff() {
    try {
      if(Resources.isNull(_contextConnect) || refreshOff)
        return;
      String retMsg = null;
      HashMap<String,Object> responseInfo = new HashMap<String,Object>();
      retMsg = FcsClient.sendTicket("fcsInit", "", _contextConnect + FcsSupport.SERVLET_PATH + "/fcsInit", _cookiesStr, responseInfo, null);
      // The reply is decoded, then decrypted, then inflated, in that order, to give the XML text
      // parsed below.
      retMsg = MxXMLUtils.inflate(Security.deCrypt(Mime64.decode(retMsg)));
      SAXBuilder builder = new SAXBuilder();
      Logger.log(retMsg);
      Element root = builder.build(new StringReader(retMsg)).getRootElement();
      String fcsServerVsn = (String)responseInfo.get("ds_fcsversion");
      try {
        FcsVersion r215Version = new FcsVersion("FCS_1.fcs_7.R215");
        FcsVersion fServerVsn = new FcsVersion(fcsServerVsn);// will throw exception, if not correct format
        // When both comparisons of the fixed reference version against the server's version are
        // non-negative, the older time source is used; otherwise the current one. Example: local
        // 1000 and mcsServerTime 940 give 60.
        if(FcsVersion.compareMajorTo(r215Version, fServerVsn) >= 0 &&
          FcsVersion.compareMinorTo(r215Version, fServerVsn) >= 0)
          _timeDiff = Resources.getOldCurrTime() - MxXMLUtils.getElementValueLong(root, "mcsServerTime");
        else
          _timeDiff = Resources.getCurrTime() - MxXMLUtils.getElementValueLong(root, "mcsServerTime");

      } catch(Exception e) {
        // A missing or malformed server version lands here and falls back to the current time
        // source.
        _timeDiff = Resources.getCurrTime() - MxXMLUtils.getElementValueLong(root, "mcsServerTime");
      }
      Logger.log("Time diff is: " + _timeDiff);
    } catch(Exception e) {
      Logger.log(e);
      Logger.log("Can't connect to: " + _contextConnect, Logger.WARN);
      Logger.log("Assuming that FCS and MCS clocks are in sync", Logger.WARN);
    }
  }

}
