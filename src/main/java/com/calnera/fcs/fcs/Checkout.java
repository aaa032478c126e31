package com.calnera.fcs.fcs;

import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the files of a checkout ticket as the response: one file as its bytes, several as
 * multipart/mixed, or one zip when the ticket asks for it.
 */
public class Checkout implements Dispatche
{
    public Checkout() {
    }

    public JobReceipt doIt(FcsServlet servlet, String action, FcsContext context, HttpServletRequest request, HttpServletResponse response) throws FcsException {
        JobTicket ticket = readTicket(context, request);
        send(context, request, response, ticket.getCheckoutRequests(), FcsServlet.getParamBoolean(request, "attachment", false));
        return null;
    }

    static JobTicket readTicket(FcsContext context, HttpServletRequest request) throws FcsException {
        context.setErrorPage(FcsServlet.getParam(request, "failurePage", ""));
        return new JobTicket(FcsServlet.getParam(request, "jobTicket", null), context);
    }

    /**
     * Items are only made current, not added to the context, so a failure never removes a
     * stored file.
     */
    static void send(FcsContext context, HttpServletRequest request, HttpServletResponse response,
                     List<CheckoutData> requests, boolean attachment) throws FcsException {
        boolean networkChecksum = "true".equalsIgnoreCase(request.getHeader("networkcheckoutchecksum"));
        JobTicket ticket = context.getTicket();
        try {
            // the last argument turns the network checksum footer on (see HttpOutputHandler)
            OutputStreamHandler handler = OutputStreamHandler.getHandler(context, request, response,
                                                                         requests.size() > 1, attachment, networkChecksum);
            for (CheckoutData cd : requests) {
                Item item = Item.getItem(ticket.getMCSInfo(), cd, cd.getPath(), cd.getHashName(), context, cd.getFileSize(), cd.getLock());
                context.setCurrent(item);
                item.setDBCheckSum(cd.getDBChecksum());
                if (cd.getDBChecksumOn()) {
                    item.computeDBChecksum(true);
                }
                item.dBchecksumWarnOnly(cd.getDBChecksumWarnOnly());
                if (networkChecksum) {
                    item.computeNetworkChecksum(true);
                }
                handler.next(context, cd.getFileName());
                item.getProtocol().closeFile();
                item.transportDone();
            }
            handler.finish();
        }
        catch (Exception e) {
            FcsServlet.handleException(e);
        }
    }
}
