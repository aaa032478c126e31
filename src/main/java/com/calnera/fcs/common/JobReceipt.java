/*
 * A receipt job rooted at receipt that collects response-data elements as its responses. It is
 * either built from a ticket and registered on that ticket's context, or parsed from a client
 * string and registered with Kiosk at once.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;
import org.jdom2.Element;

import java.util.ArrayList;
import java.util.List;

public class JobReceipt extends JobBase
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * A shared RequestResponse that overrides nothing.
	 */
	public static final RequestResponse NULL_RESPONSE = new RequestResponse() {}; 
	
	public JobReceipt(String request) throws FcsException
	{
		super(request, null, false);
		
		// Extend the receipt lifetime beyond the ticket lifetime.
		long extra = (7200 - Resources.getMaxTicketAge()) * 1000;
		// With a maximum ticket age of 3600 the stamp moves forward by (7200 - 3600) * 1000 =
		// 3600000.
		_timeStamp += extra;
		
		// punchIt also gives the version warning.
		punchIt(null);
	}
	
	public JobReceipt(JobTicket ticket, FcsContext fcsCtx)
	{
		// The ticket's MCS info is cloned in, and the receipt registers itself on the context so
		// later steps can reach it.
		super(ticket.getMCSInfo(), fcsCtx);
		
		Element resps = new Element("fcs");
		_root.addContent(resps);
		
		fcsCtx.setReceipt(this);
	}
	 
	public String getTargetPage()
	{
		return _root.getChildTextTrim("targetPage");
	}
	
	public String getErrorPage()
	{
		return _root.getChildTextTrim("errorPage");
	}
	
	@SuppressWarnings("unchecked")
	public List<Element> getResponses()
	{
		return _root.getChildren("response-data");
	}
	
	public ArrayList<FcsContext.UserParam> getExtraRequestParams()
	{
		// Receipts parsed from a string have a null context, so this suits only receipts built
		// from a ticket.
		return _fcsContext.getExtraUserParams();
	}
	
	public void addResponse(RequestResponse response)
	{
		// A JDOM element can have only one parent, so the response root must not already be
		// attached elsewhere.
		_root.addContent(response.getRoot());
	}
	
	protected String getRootName()
	{
		return "receipt";
	}
	
	protected int getItemsCount()
	{
		return getResponses().size();
	}
}
