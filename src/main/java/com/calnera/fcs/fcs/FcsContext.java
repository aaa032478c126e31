/*
 * Holds the per-job state of one servlet request: the items being transferred and the current one,
 * the active protocol, the request's cookies, the job ticket and receipt, extra user parameters,
 * the checksum flag, a lazily made workspace directory and an optional check-in keep-alive thread.
 * Stream code such as the external file source reads the current item, the cookie string and the
 * checksum flag from it. dispose releases everything in order: it stops the keep-alive thread,
 * closes the protocol and then deletes the workspace directory; finalize also calls it.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;
import com.calnera.jdl.Cookie;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Since tracking file names post checkin is a common pattern, and since
 * a single FCS job can contain many files, I've written the FcsContext
 * class to track this stuff.
 */
public class FcsContext
{
    /**
     * Active protocol and the id it was registered under; getProtocol closes it when a different
     * id is asked for.
     */
    private Protocol    _protocol;
    private ArrayList<Item>     _items = new ArrayList<Item>();
    private String      _errorPage = "";
    /**
     * Raw Cookie header of the request, forwarded unchanged on outgoing connections; _cookies
     * holds the parsed form.
     */
    private String     _cookiesStr = null;
    private Cookie[]    _cookies = null;
    private String      _protocolId;
    private HttpServletResponse _resp;
    private HttpServletRequest _req;
    private JobTicket      _ticket;
    private JobReceipt     _receipt;
    private Item        _currentItem;
    /**
     * Created on the first getWorkspaceDir call and deleted by dispose.
     */
    private File       _workspaceDir;
    private ArrayList<UserParam>  _userParams = new ArrayList<UserParam>();
    private boolean _syncChecksumEnabled = false; // default no checksum
    private KeepAliveThread checkinKeepAliveThread = null;

    /**
     * Name and value pair; equals compares both, which lets addUserParam skip an exact duplicate
     * while keeping the same name with a different value.
     */
    public static class UserParam
    {
        private String _name;
        private String _value;
        public UserParam(String n, String v)
        {
            _name = n;
            _value = v;
        }

        public String getName()
        {
            return _name;
        }

        public String getValue()
        {
            return _value;
        }

        public boolean equals(Object obj)
        {
            UserParam param = (UserParam)obj;
            return _name.equals(param._name) &&
                   _value.equals(param._value);
        }
    }

    public FcsContext()
    {
    }

    /**
     * Needs a non-null request; the no-argument constructor leaves request, response and cookies
     * null.
     */
    public FcsContext(HttpServletRequest req, HttpServletResponse resp)
    {
        _req = req;
        _resp = resp;
        convertCookies(_req.getCookies());
        _cookiesStr = _req.getHeader("Cookie");
    }

    public void setTicket(JobTicket ticket)
    {
        _ticket = ticket;
    }

    public void setReceipt(JobReceipt receipt)
    {
        _receipt = receipt;
    }

    /**
     * When the request has no cookies, _cookies stays null rather than empty, so callers of
     * getCookies must allow for that.
     */
    private void convertCookies(javax.servlet.http.Cookie[] servletCookies)
    {
        if (servletCookies == null) {
            return; // nothing to emit
        }

        ArrayList<Cookie> goodCookies = new ArrayList<Cookie>();

        for (int i = 0; i < servletCookies.length; i++)
        {
            // Servlet cookies which begin with a $ are protocol items, not cookies.
            if (servletCookies[i].getName().charAt(0) != '$')
            {
                goodCookies.add(new Cookie(servletCookies[i].getDomain(),
                                           servletCookies[i].getName(),
                                           servletCookies[i].getValue()));
            }
        }
        _cookies = new Cookie[goodCookies.size()];
        goodCookies.toArray(_cookies);
    }

    /**
     * Appends the item and makes it current, so getCurrentItem returns the last item added until
     * setCurrent moves it.
     */
    public void addNewItem(Item item)
    {
        _currentItem = item;
        _items.add(item);
    }

    public ArrayList<Item> getItems()
    {
        return _items;
    }

    public Item getCurrentItem()
    {
        return _currentItem;
    }

    /**
     * Set the current protocol handler for the job.
     */
    public void setProtocol(String id, Protocol p)
    {
        _protocolId = id;
        _protocol = p;
    }

    /**
     * Get the protocol associated with the ID passed in. When the
     * passed in id doesn't match, it will close the extant protocol.
     * By default, the first protocol is used for the whole job.
     */
    public Protocol getProtocol(String id)
    {
        // After setProtocol("a", p), getProtocol("a") or getProtocol(null) returns p, while
        // getProtocol("b") closes p, clears both fields and returns null, so the caller must then
        // set a new protocol.
        if (id != null && !id.equals(_protocolId)) {
            disposeProtocol();
        }
        return _protocol;
    }

    public Protocol getProtocol()
    {
        return getProtocol(null);
    }

    public String encodeURL(String rspText)
    {
        return _resp.encodeURL(rspText);
    }

    /**
     * Attempt to dispose the protocol and remove all the downloaded files.
     */
    public void dispose()
    {
        stopCheckinKeepAliveThread();
        disposeProtocol();
        removeDir(_workspaceDir);
    }

    private void disposeProtocol()
    {
        // A failure closing the protocol is only logged, so dispose still goes on to remove the
        // workspace.
        try {
            if (_protocol != null) {
                _protocol.closeProtocol();
                _protocolId = null;
                _protocol = null;
            }
        }
        catch (Exception ex) {
            Logger.log(ex);
        }
    }


    private void removeDir(File dir)
    {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] subObjs = dir.listFiles();
        for (int i = 0; i < subObjs.length; i++)
        {
            File file = subObjs[i];
            if (file.isDirectory()) {
                removeDir(file);
            }
            file.delete();
        }
        dir.delete();
    }

    public void setErrorPage(String url)
    {
        _errorPage = url;
    }

    public String getErrorPage()
    {
        return _errorPage;
    }

    public Cookie[] getCookies()
    {
        return _cookies;
    }

    public String getCookiesString()
    {
        return _cookiesStr;
    }

    public void setCookiesString(String cookiesValue) {
       _cookiesStr = cookiesValue;
    }


    /**
     * You shouldn't need to get to the response object, but sometimes, just
     * once, you might. This supports that, but hopefully it won't be needed.
     */
    public HttpServletResponse getResponseObject()
    {
        return _resp;
    }

    /**
     * You should not use this. But you can.
     */
    public HttpServletRequest getRequestObject()
    {
        return _req;
    }

    public JobTicket getTicket()
    {
        return _ticket;
    }

    public JobReceipt getReceipt()
    {
        return _receipt;
    }

    public void setCurrent(Item i)
    {
        _currentItem = i;
    }


    /**
     * Read by the external file source to decide whether to request and compute network checksums.
     */
    public void setSyncChecksum(boolean enable) {
        _syncChecksumEnabled = enable;
    }

    public boolean syncChecksum() {
        return _syncChecksumEnabled;
    }

    public String getWorkspaceDir()
    {
        // Made once per context under the workspace root, named fcs followed by
        // Resources.nextRand(); later calls return the same path.
        if (_workspaceDir == null)
        {
            _workspaceDir = new File(Resources.getWorkspaceRoot() +
                                     File.separator +
                                     "fcs" + Resources.nextRand());
            _workspaceDir.mkdirs();
        }
        return _workspaceDir.getAbsolutePath();
    }

    public void finalize()
    {
        dispose();
    }

    /**
     * Logs each parameter and adds it unless an equal name and value pair is already held.
     */
    public void addUserParam(String name, String value)
    {
        Logger.log(this,"User Parameter Name:"+name+" Value:"+value);
        UserParam param = new UserParam(name, value);
        if (!_userParams.contains(param)) {
            _userParams.add(param);
        }
    }

    public ArrayList<UserParam> getExtraUserParams()
    {
        return _userParams;
    }
    public String getFcsURL()
    {
        // Returns null when no ticket is set; getTenant has no such check and needs a ticket with
        // MCS info.
        return _ticket == null ? null : _ticket.getFcsURL();
    }
    public String getTenant()
    {
        return _ticket.getMCSInfo().getTenant();
    }
    /**
     * Must run before startCheckinKeepAliveThread, which does nothing while no thread has been
     * made; the period comes from Resources.
     */
    public void initCheckinKeepAliveThread(PrintWriter w){
      checkinKeepAliveThread = new KeepAliveThread(Resources.getCheckinKeepAlivePeriod());
      checkinKeepAliveThread.setPrintWriter(w);
    }
    public void startCheckinKeepAliveThread(){
      if(checkinKeepAliveThread != null){
         checkinKeepAliveThread.start();
      }
    }
    public void stopCheckinKeepAliveThread(){
      if(checkinKeepAliveThread != null){
         checkinKeepAliveThread.stopThread();
      }
    }
}
