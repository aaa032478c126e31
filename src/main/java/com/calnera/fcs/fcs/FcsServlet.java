/*
 * Receives file-service HTTP requests, runs the handler chosen by the first path segment, and
 * writes the job receipt it returns back to the client. doGet forwards to doPost, which builds one
 * FcsContext per request, resolves the handler class (Generic when none is found), instantiates it
 * and calls doIt. If the receipt is not null, sendResponse writes it as a self-submitting HTML
 * form for browser agents or as plain text for other clients. Any Throwable closes the context's
 * current file, removes its items, and is reported through handleError. The context is disposed in
 * finally whatever the outcome. The static getParam helpers let every handler read a parameter
 * under its resolved name first and its plain name second.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.MCSInfo;
import com.calnera.fcs.common.MLCHandler;
import com.calnera.fcs.common.PortabilityUtils;
import com.calnera.fcs.common.Resources;
import com.calnera.servlet.Framework;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FcsServlet extends HttpServlet
{
    /**
     * Maps an action name, the first path segment, to the handler class instantiated for each
     * request; it is filled once by the static block and only read afterwards.
     */
    private static final HashMap<String,Class<? extends Dispatche>> dispatchTargets = new HashMap<String,Class<? extends Dispatche>>();
    /**
     * Characters that htmlRef replaces with numeric character references. The ints are compared
     * against chars, so a single quote becomes &#39;.
     */
    private static final int[] replaceChar = {'\'',34};

    static {
        dispatchTargets.put("checkout", Checkout.class);
        dispatchTargets.put("checkin", Checkin.class);
        dispatchTargets.put("dynamicImage", DynamicImage.class);
        dispatchTargets.put("media", Media.class);
        dispatchTargets.put("mcsEmulation", PLMIndexMcsEmulation.class);
        dispatchTargets.put("checkinLF", CheckinLargeFile.class);
        dispatchTargets.put("checkoutLF", CheckoutLargeFile.class);
        dispatchTargets.put("rechecksum", Rechecksum.class);
        dispatchTargets.put("fileping", FilePing.class);
    }

    public void init(ServletConfig config) throws ServletException {
        // Stores the servlet context in the static Resources holder so later lookups through
        // Resources can reach it.
        Resources.setServletContext(config.getServletContext());
    }
    /**
     * A NOOP method. HEAD is not supported
     */
    public void doHead(HttpServletRequest request, HttpServletResponse response) 
    {
    }
    /**
     * Process a request defaulting to doPost.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doPost(request, response);
    }
    /**
     * Process a request. Errors are not thrown; they are reported to the
     * failurePage if one is set, otherwise returned as text with the error details.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // The per-request state the handler fills: protocol, items, error page and receipt. The
        // catch block and finally both depend on it.
        FcsContext fcsContext = new FcsContext(request,response);
        
        PortabilityUtils.setUpAuth(null);
        // Starts as "" rather than null so that handleError's action.equals checks work even when
        // the failure happens before the path is read.
        String action = "";
        try {
            String agent = request.getHeader("User-Agent");
            // Only clients whose User-Agent contains "MatrixOne" have the fcsversion header they
            // sent passed to the warning check.
            if (null != agent && agent.indexOf("MatrixOne") != -1) {
                MLCHandler.doWarning(request.getHeader("fcsversion"));
            }

            // Set before dispatch. On an uncommitted error, handleError's reset() clears it again.
            response.addHeader("fcsversion", FcsVersion.getCurrentVersionString());

            action = request.getPathInfo();
            if (action == null) {
                handleError(null, request, response, "Missing action");
                return;
            }

            // Trace: path info "/checkout/a.txt" becomes "checkout/a.txt" and then "checkout". "/"
            // gives "", which has no table entry and so falls through to Generic.
            action = action.substring(1);
            int pos = action.indexOf("/");
            // pos > 0 keeps the whole remainder when there is no slash.
            if (pos > 0) {
                action = action.substring(0,pos);
            }

            // The built-in table entry, which is null for unknown names, is passed as the third
            // argument to the extension lookup under "ematrix.fcs.action". A null result falls
            // back to Generic.
            Class dispatchClass = Resources.findExtensionClass("ematrix.fcs.action",action,dispatchTargets.get(action));
            if (dispatchClass == null) {
                dispatchClass = Generic.class;
            }
            // Needs an accessible no-arg constructor. Instantiation failures reach the catch below
            // and are reported like any handler error.
            Dispatche fcsDispatch = (Dispatche)dispatchClass.newInstance();

            JobReceipt jobReceipt = fcsDispatch.doIt(this, action, fcsContext, request, response);
            // A null receipt means nothing further is written from here.
            if (jobReceipt != null) sendResponse(fcsContext,request,response,jobReceipt);
        }
        catch(Throwable e) {
            // Cleanup is best effort. Exceptions from closing or removing are swallowed so that
            // the original error is the one reported.
            try {
                // close the file and ensure the file for the current item is removed
                Protocol currentProtocol = fcsContext.getProtocol();
                if (currentProtocol != null) {
                    currentProtocol.closeFile();
                }
                for (Item item : fcsContext.getItems()) {
                    // Each item has its own try so one failed removal does not stop the rest.
                    try {
                        item.remove();
                    }
                    catch(Exception ignored) {}
                }                
            }
            catch(Exception ignore) {}
            if (e instanceof FcsException) {
                handleError(request, response, (FcsException)e, fcsContext, action);
            }
            else {
                // Wrapping gives handleError an FcsException with a message and a status code to
                // use.
                handleError(request, response, new FcsException(e), fcsContext, action);
            }
        }
        finally {
            // Runs after both success and failure, including after handleError has written the
            // error.
            fcsContext.dispose();
            fcsContext = null;
        }
    }
    public static boolean getParamBoolean(HttpServletRequest request,String key,boolean defaultValue)
    {
        // Only a case-insensitive "true" yields true. Another value such as "yes" or "1" yields
        // false, and a value Resources.isNull accepts yields defaultValue.
        String str  = getParam(request,key,"");
        if (Resources.isNull(str)) {
            return defaultValue;
        }
        return str.equalsIgnoreCase("true") ? true : false;
    }
    public static String getParam(HttpServletRequest request,String key, String defaultValue)
    {
        // First tries the name mapped by FcsClient.resolveFcsParam, then the key as given.
        // defaultValue is returned only when both look null to Resources.isNull.
        String value = request.getParameter(FcsClient.resolveFcsParam(key));
        // if there is an updated version of the param, then use it, otherwise backward compatibility.
        if (Resources.isNull(value)) {
            value = request.getParameter(key);
        }

        if (Resources.isNull(value)) {
            return defaultValue;
        }
        return value;
    }
    /**
     * Report an FcsException: redirect to the failurePage if one is set as an
     * http(s) or relative address, otherwise return the error as text.
     */
    protected void handleError(
                             HttpServletRequest   request,
                             HttpServletResponse  response,
                             FcsException fcsException,
                             FcsContext fcsContext,
                             String action)
        throws IOException, ServletException
    {
        // once the response is committed, only copy and checkin actions still report the error
        if(response.isCommitted() && !action.equals("copy") && !action.equals("multiCopy") && !action.equals("checkin")) {
            // Nothing can be written or reset for other actions once the response is committed, so
            // the error is dropped.
            return;
        }
 
        try {
            // As in sendResponse, the keep-alive thread is stopped before the output is touched.
            fcsContext.stopCheckinKeepAliveThread();
            String failurePage = fcsContext.getErrorPage();
            String mess = fcsException.getMessage();
            if(mess == null)
                mess = "Unknown error";
            // Example: message "Disk full" becomes "Disk full.", and the text branch sends "Error
            // Disk full.".
            String errMsg = mess + ".";
            if(response.isCommitted() == false) {
                // reset() clears the buffered body, headers and status so the error replaces any
                // partial output. It is skipped on a committed response, where the servlet API
                // would throw IllegalStateException.
                response.reset();
            }

            // Redirect only when a failure page is set and isWebAddress accepts it. Otherwise the
            // status-and-text branch runs.
            if(Resources.isNull(failurePage) == false && isWebAddress(failurePage)) {
                // The message is encoded once by Resources.encode. The whole URL is then encoded
                // again by URLEncoder, and the page's script removes that outer layer with
                // decodeURIComponent.
                String url = failurePage + "?ErrorMessage=" + Resources.encode(errMsg);

                if(getParamBoolean(request,"attachment",false)) {
                    // Adds requestPopup=true when the request's attachment parameter is true.
                    url = url + "&requestPopup=true";
                }
                String encodedURL = URLEncoder.encode(url, "UTF-8");

                StringBuffer buffer = new StringBuffer();
                appendLine (buffer, "<html>");
                appendLine(buffer, "<body>");
                appendLine (buffer, "<script>");
                appendLine (buffer, "document.location=decodeURIComponent('" + encodedURL + "');");
                appendLine (buffer, "</script>");
                appendLine (buffer, "</body>");
                appendLine (buffer,  "</html>");
                
                response.setContentType("text/html");
                response.getWriter().print(buffer.toString());

            } else {
                String htmlerrmsg = "Error " + errMsg;

                // Status comes from the exception, e.g. 404 when FileProtocol.getInputStream finds
                // no file.
                response.setStatus(fcsException.getCode());

                response.setContentType("text/html");
                try {
                    // getWriter throws IllegalStateException if getOutputStream was already used,
                    // so the catch falls back to the output stream.
                    response.getWriter().print(htmlerrmsg);
                }
                catch(Exception e)
                {
                    response.getOutputStream().println(htmlerrmsg);
                }
            }
        }
        catch(Exception ignored){}
    }

    /**
     * Report a malformed request as a 400 error.
     */
    protected void handleError(
                        FcsContext fcsContext, HttpServletRequest request, HttpServletResponse response, String message)
        throws IOException, ServletException
    {
        // doPost calls this with a null context when the path info is missing. sendError then
        // commits a 400 response carrying the message.
        Logger.log(fcsContext, message);
        response.setContentType("text/plain");        // set to error        
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, message);
    }
    /**
     * Return a JobReceipt Object to the client via either an HTML form POST
     * or plain text.
     */
    private void sendResponse(
                        FcsContext fcsContext,
                        HttpServletRequest  request,
                        HttpServletResponse response,
                        JobReceipt  jobReceipt) throws Exception
    {
        Logger.log(fcsContext,"FcsServlet is done, returning receipt");
        String receiptStr = jobReceipt.getExportStr();

        Logger.log(fcsContext,jobReceipt.toString());
        fcsContext.stopCheckinKeepAliveThread();        // make sure the thread is stop before the output stream is got
        StringBuffer buffer = new StringBuffer();
        
        // browser agents get a self-submitting html form, other clients plain text
        MCSInfo mcsInfo = jobReceipt.getMCSInfo();
        String encoding = Framework.getCharacterEncoding(request);
        // The choice comes from the receipt's MCS info, not from this request's headers.
        if (mcsInfo.isBrowserAgent()){
            appendLine (buffer, "<html><body>");
            // The form posts back to the processing URL from the receipt. Field names are resolved
            // the same way getParam resolves them.
            appendLine (buffer, "<form action='" + mcsInfo.getProcessingURL() + "' method='post' name='responseForm'>");
            appendLine (buffer, "<input type='hidden' name='" + FcsClient.resolveFcsParam("jobReceipt") + "' value='" + receiptStr + "'>");
            appendLine (buffer, "<input type='hidden' name='" + FcsClient.resolveFcsParam("itemCount") + "' value='" + jobReceipt.getResponses().size() + "'>");

            for (FcsContext.UserParam param : jobReceipt.getExtraRequestParams()) {
                // Both name and value go through htmlRef so that a quote in them does not end the
                // single-quoted attribute.
                appendLine(buffer, "<input type='hidden' name='" + htmlRef(param.getName()) + "' value='" + htmlRef(param.getValue()) + "'>");
            }
            appendLine (buffer, "</form>");
            appendLine (buffer, "<script>");
            appendLine (buffer, "document.forms['responseForm'].submit();");
            appendLine (buffer, "</script>");
            appendLine (buffer, "</body></html>");
            // Only the HTML branch declares a charset in its content type.
            response.setContentType("text/html; charset=" + encoding);
        }else{
            appendLine(buffer,receiptStr);
            response.setContentType("text/plain");
        }
        // Length is the byte count of the body in the request's character encoding. For example,
        // "é" counts as two bytes in UTF-8 but one in ISO-8859-1.
        response.setContentLength(buffer.toString().getBytes(encoding).length);
        response.getWriter().print(buffer.toString());
    }

    private static void appendLine(StringBuffer buffer,String string)
    {
        // Each piece ends with "\n".
        buffer.append(string+"\n");
    }
    private static boolean isWebAddress(String url)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            // Dropping every char at or below the space removes blanks and control characters, so
            // a scheme split by them is judged as if it were joined.
            if (c > ' ') {
                sb.append(c);
            }
        }
        String s = sb.toString();
        int colon = s.indexOf(':');
        if (colon < 0) {
            return true;
        }
        // A '/', '?' or '#' before the first colon means the colon belongs to a path, query or
        // fragment, so the address is relative.
        for (int i = 0; i < colon; i++) {
            char c = s.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                return true;
            }
        }
        String scheme = s.substring(0, colon);
        return scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
    }
    /**
     * null gives "". Each char found in replaceChar becomes "&#" + its code + ";", e.g. "it's"
     * becomes "it&#39;s", and every other char is copied as is.
     */
    private String htmlRef(String in)
    {
        StringBuffer result = new StringBuffer();
        if (in != null) {
            for(int i=0;i<in.length();i++) {
                char ch = in.charAt(i);
                int j = 0;
                for(;j<replaceChar.length;j++) {
                    if(replaceChar[j] == ch) {
                        result.append("&#"+replaceChar[j]+";");
                        break;
                    }
                }
                // j reaches the array length only when no replacement matched this char.
                if(j == replaceChar.length) {
                    result.append(ch);
                }
            }
        }
        return result.toString();
    }

    /**
     * Always throws: an FcsException is rethrown unchanged and anything else is wrapped. Code
     * after a call to it inside a catch is therefore not reached through that catch.
     */
    public static void handleException(Exception exception) throws FcsException {
        if (exception instanceof FcsException) {
            throw (FcsException)exception;
        }
        else {
            throw new FcsException(exception);
        }
    }
}
