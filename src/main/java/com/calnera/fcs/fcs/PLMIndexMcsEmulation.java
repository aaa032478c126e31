package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Issues tickets for an index client, as an application server would: the parameter msg carries
 * the client's message (see PLMRequest); the answer is the issued ticket's export string, or
 * nothing for delete, which this server runs at once.
 */
public class PLMIndexMcsEmulation implements Dispatche
{
    public PLMIndexMcsEmulation() {
    }

    public JobReceipt doIt(FcsServlet servlet, String action, FcsContext context, HttpServletRequest request, HttpServletResponse response) throws FcsException {
        String msg = FcsServlet.getParam(request, "msg", null);
        if (msg == null) {
            throw new FcsException("Missing msg");
        }
        // this web app's base URL: the request URL up to the context path
        String url = request.getRequestURL().toString();
        String baseURL = url.substring(0, url.length() - request.getRequestURI().length()) + request.getContextPath();
        try {
            JobTicket ticket = new PLMRequest(context, baseURL, msg).action();
            response.setContentType("text/plain");
            if (ticket != null) {
                response.getWriter().println(ticket.getExportStr());
            }
        }
        catch (Exception e) {
            FcsServlet.handleException(e);
        }
        return null;
    }
}
