package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The handler of one FcsServlet action. Implementers need a public no-arg constructor.
 */
public interface Dispatche
{
    /**
     * Runs the action and returns the receipt to send, or null when the response is already
     * written.
     */
    public JobReceipt doIt(FcsServlet servlet, String action, FcsContext context,
                           HttpServletRequest request, HttpServletResponse response) throws FcsException;
}
