package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;
import org.jdom2.Element;
import com.calnera.servlet.Framework;
import com.calnera.util.MxXMLUtils;

import javax.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.db.JPO;
import matrix.util.JPOInvocationParams;

/**
* This class is used to maintain an MCS.  An mcs is a particular user
* on the mcs.  An mcs handles processing of jobs and their statuses
* and is for all intents and purposes a webpage.
*/
public class MCSInfo implements XMLTags
{

public static final String GLOBAL_TENANT = "global";

    private static final long serialVersionUID = 1L;

/**
 * The mcsInfo element
 */
private Element _root;

/**
 * Create a blank MCSInfo.
 */
public MCSInfo()
{
    _root = new Element("mcs");
}

/**
 * Create an MCSInfo using the specified xml root element
 *
 * @param root The elemnt to use in creating this MCSInfo
 */
public MCSInfo(Element root)
{
    _root = root;
}

/**
 * Create a state that indicates whether or not
 * the calling agent is a browser (if it's not then it's
 * probably the servlet).
 *
 * @return true if it's a browser
 */
public boolean isBrowserAgent()
{
    String url = getURL();
    // Any non-empty url marks a browser agent; null or "" does not.
    return (url != null && (!url.equals("")));
}

/**
 * Set the username
 *
 * @param user  The username for this MCS
 */
public void setUserName(String user)
{
    MxXMLUtils.setElementValue(_root, "username", user);
}

/**
 * Get the username
 *
 * @return The username specified in the message
 */
public String getUserName()
{
    return MxXMLUtils.getElementValue(_root, "username");
}

/**
 * Get the unique id for this mcs.
 *
 * @return The unique ID that identifies this mcs
 */
public String getID()
{
    // The id is read from the context connect string; the "id" element written by setID is not
    // consulted.
    return getContextConnect();
}

/**
 * Get the target page for this request
 *
 * @return Target page
 */
public String getTargetPage()
{
    return MxXMLUtils.getElementValue(_root, "targetPage");
}

/**
 * Get the error page for the job being processed
 *
 * @return Page to display when an error occurs
 */
public String getErrorPage()
{
    return MxXMLUtils.getElementValue(_root, "errorPage");
}

/**
 * Get the page to use to display job status while processing
 *
 * @return The page for processing
 */
public String getProcessingPage()
{
    return MxXMLUtils.getElementValue(_root, "processingPage");
}

/**
 * Get the context connect parameter - used to connect
 * to eMatrix
 *
 * @return The connection string to eMatrix
 */
public String getContextConnect()
{
    return MxXMLUtils.getElementValue(_root, "contextConnect");
}
public String getCookieString()
{
    return MxXMLUtils.getElementValue(_root, "cookies");
}

public String getURL(String page)
{
    return MxXMLUtils.buildURL(getURL(), page);
}
public String getURL()
{
    return MxXMLUtils.getElementValue(_root, "url");
}

/**
 * Set the unique id for this client
 *
 * @param id The id of the client - typically the host:port
 */
public void setID(String id)
{
    MxXMLUtils.setElementValue(_root, "id", id);
}
public void setURL(String url)
{
    MxXMLUtils.setElementValue(_root, "url", url);
}

/**
 * Set the target page for this request
 */
public void setTargetPage(String targetPage)
{
    MxXMLUtils.setElementValue(_root, "targetPage", targetPage);
}

/**
 * Set the processing page for this request. The processing page
 * is displayed to notify the viewing mcs that the job is currently
 * being processed.
 */
public void setProcessingPage(String processingPage)
{
    MxXMLUtils.setElementValue(_root, "processingPage", processingPage);
}

/**
 * Set the cookie string if using fcs cookies without
 * a valid context
 *
 * @param cookies The preformed cookie string
 */
public void setCookieString(String cookies)
{
    MxXMLUtils.setElementValue(_root, "cookies", cookies);
}

/**
 * Set the error page for the request.
 */
public void setErrorPage(String errorPage)
{
    MxXMLUtils.setElementValue(_root, "errorPage", errorPage);
}

/**
 * Set the connection string for eMatrix
 */
public void setContextConnect(String contextConnect)
{
    MxXMLUtils.setElementValue(_root, "contextConnect", contextConnect);
}

/**
 * Get the URL to the target page.
 * @return target url
 */
public String getTargetURL()
{
    return getURL(getTargetPage());
}
/**
 * Get the URL to the error page.
 * @return error URL
 */
public String getErrorURL()
{
    return getURL(getErrorPage());
}
/**
 * Get the URL to the processing page.
 * @return Processing URL
 */
public String getProcessingURL()
{
    return getURL(getProcessingPage());
}
/**
 * Get the root element.
 * @return xml parent
 */
public Element getRoot()
{
    return _root;
}

/**
 * Return a serialized version of this mcs info
 *
 * @return  xml attached to this mcs
 */
@Override
public String toString()
{
    return MxXMLUtils.toString(_root, false);
}

/**
 * Connect to eMatrix
 *
 * @return a connected eMatrix context
 * @exception Exception if not able to connect
 */
public Context connect(FcsContext context) throws Exception
{
    // A null cookieStr means the last fallback in the static connect sets no extra cookies.
    return MCSInfo.connect(getContextConnect(),
                           getCookieString(),
                           context,
                           null);
}

/**
 * Connect to eMatrix, reusing the logged in browser context,
 * the cookie string or the request cookies when possible.
 *
 * @return a connected eMatrix context, or null if no connection string is given
 */
public static Context connect(
    String contextConnect,
    String cookies,
    FcsContext context,
    String cookieStr)
    throws Exception
{

    Context ctx = null;

    //Note: By checking the fcsurl against the macs info url we can
    //now determine if we're trying to log back into the same context
    //that we originate from - otherwise we won't do it...
    String fcsurl = context.getFcsURL();
    // context is dereferenced above, so it must be non-null even when the connect string is empty.
    // An empty connect string always returns null.
    if (Resources.isNull(contextConnect))
    {
        return null;
    }

    String domain = contextConnect;

    // The browser's main context is reused only when the FCS url starts with the connect string
    // and the request is logged in.
    if (!Resources.isNull(fcsurl) && fcsurl.startsWith(domain))
    {
        HttpServletRequest req = context.getRequestObject();
        if (req != null)
        {
            //reuse the main context if the browser is already logged in
            if (Framework.isLoggedIn(req))
            {
                ctx = Framework.getMainContext(req.getSession(true));
            }
        }
    }

    // Attempts run in order: main context, then cookie string, then request cookies, then a plain
    // connect. Only the plain connect lets its failure reach the caller.
    if (ctx == null && cookies != null && !cookies.equals(""))
    {
        Context temp = new Context(contextConnect);
        temp.getSession().setCookieString(cookies);
        try
        {
            temp.connect();
            ctx = temp;
        }
        catch (Exception ignore)
        {
            //not able to connect -
        }
    }

    if (contextConnect != null && !"".equals(contextConnect))
    {
        //need to conect as guest just incase we didnt have any
        //context to use and so need to connect to ematrix.

        //ok -  first we will try connecting with the receipt context
        if (ctx == null && context != null)
        {
            Context temp = new Context(contextConnect);
            temp.getSession().setCookies(context.getCookies());
            try
            {
                temp.connect();
                ctx = temp;
            }
            catch(Exception e)
            {
                //failed to connect
            }
        }

        if (ctx == null)
        {
            Context temp = new Context(contextConnect);
            if(cookieStr != null && !cookieStr.equals(""))
            {
                // set the cookie
                temp.setCookies(cookieStr);
            }
            // Unlike the earlier attempts, a failure here propagates as this method's exception.
            temp.connect();
            ctx = temp;
        }
    }

    if (ctx != null)
    {
        // Whatever context was found, including the reused main context, is replaced by a
        // connected "MCSInfo" frame context.
        ctx = ctx.getFrameContext("MCSInfo");
        ctx.connect();
    }
    return ctx;
}

/**
 * Execute a java program using the jpo invocation object. Generally used for running
 * a non-context based jpo.
 *
 * @param req The servlet request
 * @param contextConnect The connection to eMatrix
 * @param cookies The cookie string to pass into eMatrix
 * @param inv     The JPO invocation object
 * @return        Result of execution of JPO as an object
 * @exception FcsException if not able to run JPO
 */
public static Object execJPO(
    HttpServletRequest req,
    String contextConnect,
    String cookies,
    JPOInvocationParams inv)
    throws FcsException
{
    MCSInfo info = new MCSInfo();
    info.setContextConnect(contextConnect);
    info.setCookieString(cookies);
    // The FcsContext is built from the request with null as its second argument.
    return info.execJPO(new FcsContext(req, null), inv);
}

/**
 * Generally the safest way to call from the servlets from a browser page.
 * Simply specify the JPO invocation parameters from your browser interface
 * to call any JPO.
 *
 * @param context context
 * @param inv The JPO invocation object (see JPO.invoke)
 * @return object returned from execution of the JPO
 * @exception FcsException If an exception occurs during
 *            execution of the JPO
  */
public Object execJPO(FcsContext context, JPOInvocationParams inv)
    throws FcsException
{
    Context ctx = null;
    try
    {
        // Every failure, connect included, is wrapped in FcsException.
        ctx = connect(context);
        return JPO.invoke(ctx,
                          inv.getProgName(),
                          inv.getConstructArgs(),
                          inv.getMethodName(),
                          inv.getMethodArgs(),
                          inv.getReturnClass());
    }
    catch (Throwable t)
    {
        throw new FcsException(t);
    }
    finally
    {
        if (ctx != null)
        {
            try
            {
                // The context is destroyed after every call. An exception here replaces the
                // returned value or any earlier exception.
                ctx.destroy();
            }
            catch (Exception e)
            {
                throw new FcsException(e);
            }
        }
    }
}

/**
 * Execute a JPO call based on the JPO Invocation parameters passed in.
 *
 * @param context Context under which we are working
 * @param inv JPO Invocation parameters
 * @return object returned from execution of the JPO
 * @exception FcsException if not able to run JPO
 */
public Object execJPOLocal(FcsContext context, JPOInvocationParams inv)
    throws FcsException
{
    Object o = null;
    Context ctx = null;

    try
    {

        ctx = this.connect(context);

        if (ctx == null)
        {

            // Always put back a non null context
            ctx = Context.NULL_CONTEXT;
        }

        // With no connect string, the JPO runs against NULL_CONTEXT.
        o = JPO.invokeLocal(ctx, inv);
    }
    catch (Throwable t)
    {

        // FcsException is rethrown unchanged so it is not wrapped twice.
        if (t instanceof FcsException)
        {
            throw (FcsException) t;
        }
        else
        {
            throw new FcsException(t);
        }
    }
    finally
    {
        // A context connected for this call is destroyed after it, as in execJPO; NULL_CONTEXT
        // and the logged-in browser's main context stay.
        HttpServletRequest req = context.getRequestObject();
        if (ctx != null && ctx != Context.NULL_CONTEXT
            && (req == null || ctx != Framework.getMainContext(req.getSession(false))))
        {
            try
            {
                ctx.destroy();
            }
            catch (Exception e)
            {
                throw new FcsException(e);
            }
        }
    }

    return o;
}

/**
 * Get the tenant for this mcs
 * @return current tenant
 */
public String getTenant()
{
    return MxXMLUtils.getElementValue(_root, "tenant");
}
/**
 * Set the tenant for this mcs
 * @param tenant new tenant
 */
public void setTenant(String tenant)
{
    MxXMLUtils.setElementValue(_root, "tenant", tenant);
}
}
