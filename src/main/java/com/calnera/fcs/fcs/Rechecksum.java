/*
 * Dispatcher command that recomputes stored checksums for each rechecksum request in a job ticket.
 * doIt takes the failure page and the "jobTicket" parameter from the servlet request and passes
 * the ticket text to rechecksumInternal. That method parses the ticket, resolves each request to
 * an Item, makes the Item current on the context and reads it fully through RechecksumHandler. It
 * then adds a RechecksumResponse with the computed checksum to ctx.getReceipt() and logs it. The
 * receipt from the context is returned, and any exception comes out wrapped in a new FcsException.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.RechecksumData;
import com.calnera.fcs.common.RechecksumResponse;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Rechecksum implements Dispatche {
    public static JobReceipt rechecksumInternal(FcsContext ctx, String ticketStr) throws FcsException
    {
        try {
            JobTicket ticket = new JobTicket(ticketStr, ctx);
            new JobReceipt(ticket, ctx);
            List requests = ticket.getRechecksumRequests();
            for (Iterator iter = requests.iterator(); iter.hasNext();) {
                RechecksumData rechecksumData = (RechecksumData) iter.next();
                // The item is looked up from the ticket's MCS info by the request's path, hash
                // name and file size.
                Item item = Item.getItem(ticket.getMCSInfo(), rechecksumData,
                        rechecksumData.getPath(), rechecksumData.getHashName(), ctx,
                        rechecksumData.getFileSize(), false);
                ctx.setCurrent(item);
                RechecksumHandler.fillChecksum(ctx, item);

                ctx.getReceipt().addResponse(
                        new RechecksumResponse(rechecksumData, item.getHashName(), rechecksumData
                                .getFileName(), item.getDBCheckSumFromInputStream()));
                Logger.log(ctx,
                        "Rechecksum: " + rechecksumData.getFileName() + ", "
                                + rechecksumData.getHashName() + " Checksum="
                                + item.getDBCheckSumFromInputStream());
            }
            return ctx.getReceipt();
        } catch (Exception ex2) {
            // Every failure is wrapped here, FcsException included.
            throw new FcsException(ex2);
        }

    }
    public JobReceipt doIt(FcsServlet servlet, String command, FcsContext ctx,
            HttpServletRequest req, HttpServletResponse resp) throws FcsException
    {
        // The failure page defaults to "" and the ticket to null when the parameters are absent.
        ctx.setErrorPage(FcsServlet.getParam(req, "failurePage", ""));
        String ticketStr = FcsServlet.getParam(req, "jobTicket", null);
        return rechecksumInternal(ctx, ticketStr);
    }
}
