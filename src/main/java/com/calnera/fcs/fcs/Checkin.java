package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Checkin implements Dispatche
{
    public Checkin() {
    }

    public JobReceipt doIt(FcsServlet servlet, String action, FcsContext context, HttpServletRequest request, HttpServletResponse response) throws FcsException {
        throw new UnsupportedOperationException("not yet: Check-in and check-out over HTTP: checkin, checkout, dynamicImage, mcsEmulation");
    }

    public Item fileStart(FcsMultipartRequest request, String fileName) throws IOException, FcsException {
        throw new UnsupportedOperationException("not yet: Check-in and check-out over HTTP: checkin, checkout, dynamicImage, mcsEmulation");
    }

    public void fileEnd(Item item) throws IOException, FcsException {
        throw new UnsupportedOperationException("not yet: Check-in and check-out over HTTP: checkin, checkout, dynamicImage, mcsEmulation");
    }
}
