package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckoutLargeFile implements Dispatche
{
    public CheckoutLargeFile() {
    }

    public JobReceipt doIt(FcsServlet servlet, String action, FcsContext context, HttpServletRequest request, HttpServletResponse response) throws FcsException {
        throw new UnsupportedOperationException("not yet: Large files staged on the server: checkinLF and checkoutLF");
    }

    public static JobReceipt checkoutLFInternal(FcsContext context, String ticketStr) throws FcsException {
        throw new UnsupportedOperationException("not yet: Large files staged on the server: checkinLF and checkoutLF");
    }
}
