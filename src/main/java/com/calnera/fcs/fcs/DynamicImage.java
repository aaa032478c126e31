package com.calnera.fcs.fcs;

import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.Resources;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the one image file of a checkout ticket inline, with its image mime type.
 */
public class DynamicImage implements Dispatche
{
    public DynamicImage() {
    }

    public JobReceipt doIt(FcsServlet servlet, String action, FcsContext context, HttpServletRequest request, HttpServletResponse response) throws FcsException {
        List<CheckoutData> requests = Checkout.readTicket(context, request).getCheckoutRequests();
        if (requests.size() != 1) {
            throw new FcsException("dynamicImage needs a ticket with one file");
        }
        String fileName = requests.get(0).getFileName();
        String mimeType = Resources.getMimeType(fileName);
        if (mimeType == null || !mimeType.startsWith("image/")) {
            throw new FcsException("Not an image file: " + fileName);
        }
        Checkout.send(context, request, response, requests, false);
        return null;
    }
}
