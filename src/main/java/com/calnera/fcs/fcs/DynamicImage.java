package com.calnera.fcs.fcs;

import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the (first) file of a checkout ticket inline, with the mime type of its name.
 */
public class DynamicImage implements Dispatche
{
    public DynamicImage() {
    }

    public JobReceipt doIt(FcsServlet servlet, String action, FcsContext context, HttpServletRequest request, HttpServletResponse response) throws FcsException {
        List<CheckoutData> requests = Checkout.readTicket(context, request).getCheckoutRequests();
        Checkout.send(context, request, response, requests.subList(0, Math.min(1, requests.size())), false);
        return null;
    }
}
