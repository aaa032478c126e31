/*
 * Declares a single callback, internalDoIt, that handles a job ticket for a named action and
 * returns a job receipt, or fails with FcsException.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.FcsServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface InternalDispatche {

	public JobReceipt internalDoIt(JobTicket ticket,
			FcsServlet servlet, 
			String action,
			FcsContext fcsContext, HttpServletRequest req,
			HttpServletResponse resp) throws FcsException;
	
}
