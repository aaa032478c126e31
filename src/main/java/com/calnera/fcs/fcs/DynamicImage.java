package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DynamicImage implements Dispatche
{
    public DynamicImage() {
    }

    public JobReceipt doIt(FcsServlet servlet, String action, FcsContext context, HttpServletRequest request, HttpServletResponse response) throws FcsException {
        throw new UnsupportedOperationException("not yet: Check-in and check-out over HTTP: checkin, checkout, dynamicImage, mcsEmulation");
    }
}
