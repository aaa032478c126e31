package com.calnera.fcs.common;

import com.calnera.client.fcs.LocalFileSource;
import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.FcsService;
import com.calnera.fcs.fcs.FcsServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A ticket that hands its work to an InternalDispatche and unregisters itself from Kiosk when that
 * work fails with an FcsException; it also offers a static local checkout entry point.
 */
public class JobTicketXLife extends JobTicket
{
	public JobTicketXLife() throws FcsException
	{
		super();
	}

	public JobTicketXLife(String request, FcsContext fcsCtx) throws FcsException
	{
		super(request, fcsCtx);
	}
	
	public JobReceipt doIt(InternalDispatche internalDoer, FcsServlet servlet, String action, 
									FcsContext ctx, HttpServletRequest request, HttpServletResponse response) throws FcsException
	{
		try
		{
			return internalDoer.internalDoIt(this, servlet, action, ctx, request, response);
		}
		catch (FcsException ex)
		{
			// The constructor registered this ticket through punchIt, so a failed dispatch removes
			// that registration before the exception is rethrown.
			unPunchIt(ctx);
			throw ex;
		}
	}

	public static void localCheckout(String ticket, LocalFileSource fs, String action)
					throws FcsException
	{
		FcsContext ctx = new FcsContext();
		// fromVault true unregisters and registers the ticket again before FcsService runs the
		// checkout.
		JobTicket jobTicket = new JobTicket(ticket, ctx, true);
		FcsService.localCheckout(jobTicket, fs, action);
	}
}
