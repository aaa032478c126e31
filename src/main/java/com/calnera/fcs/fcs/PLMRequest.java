/*
 * Turns one request message into a file-transfer job. The message is either plain XML after a
 * "::IsNotEncrypted::" marker or encrypted text that is decrypted first, and the constructor
 * records its id and timeStamp with Kiosk.punchIt. action() reads the "action" element and hands
 * off to the delete, checkout or preCheckin handler; each builds a JobTicket from the shared
 * _root. Delete sends its ticket at once through FcsClient and returns null, while checkout and
 * preCheckin return the ticket to the caller. getLocation resolves the "location" element, and
 * addUrl sets the ticket's FCS URL from that location and _baseURL.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.DeleteData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobProxy;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Kiosk;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.common.XMLTags;
import com.calnera.jdl.bosLocationSt;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import com.calnera.util.MxXMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import matrix.db.FcsSupport;
import matrix.db.TicketParam;

/**
 * Handles an XML request, encrypted or plain, carrying a preCheckin,
 * checkout or delete action.
 */

public class PLMRequest implements XMLTags {
	/**
	 * Root of the parsed request XML, set once in the constructor and read by every handler.
	 */
	Element _root;

	/**
	 * Passed to FcsSupport.getURL by addUrl, and used by getLocation when a location has no fcsURL
	 * of its own.
	 */
	private final String _baseURL;

	public PLMRequest(FcsContext ctx, String baseURL, String msg)
			throws IOException, Exception {
		_baseURL = baseURL;

		String xmlString;
		// support both encrypted and plain requests

		if (!msg.startsWith("::IsNotEncrypted::")) {
			//
			// request is encoded basicly as base64 - need to remove CRLF
			//
			while (msg.length() > 0 && (msg.charAt(msg.length() - 1) == '\r' || msg.charAt(msg.length() - 1) == '\n'))
				msg = msg.substring(0, msg.length() - 1);

			StringBuffer sb = new StringBuffer();
			PLMIndexCryptTools.Decrypt(msg, sb);
			xmlString = sb.toString();
		} else {
			// Everything after the marker is the XML, so "::IsNotEncrypted::<a/>" yields "<a/>".
			xmlString = msg.substring("::IsNotEncrypted::".length());
		}

		SAXBuilder builder = new SAXBuilder();
		// With external general entities, external parameter entities and external DTD loading
		// turned off, the parser will not fetch outside resources named in the request XML.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringReader sReader = new StringReader(xmlString);

		Document xmlDoc = builder.build(sReader);
		_root = xmlDoc.getRootElement();
		Logger.log(ctx, MxXMLUtils.toString(_root, false));

		// Get some vitals
		long id = MxXMLUtils.getElementValueLong(_root, "id");
		// The id and timeStamp are read as longs and registered through Kiosk.punchIt before any
		// action is run.
		long timeStamp = MxXMLUtils.getElementValueLong(_root, "timeStamp");
		JobProxy jpData = new JobProxy(timeStamp, id);
		Kiosk.punchIt(ctx, jpData, null);
	}

	public com.calnera.fcs.common.JobTicket action() throws Exception {
		String val = MxXMLUtils.getElementValue(_root, "action");
		// The match ignores case, so "CHECKOUT" selects checkout; any other value ends in
		// FcsException("Missing action").
		if ("preCheckin".compareToIgnoreCase(val) == 0) {
			return handlePreCheckin();
		} else if ("checkout".compareToIgnoreCase(val) == 0) {
			return handleCheckout();
		} else if ("delete".compareToIgnoreCase(val) == 0) {
			return handleDelete();
		} else {
			throw new FcsException("Missing action");
		}
	}

	/***********************************************************/
	// Delete request
	/***********************************************************/
	private JobTicket handleDelete() throws Exception {
		// All receipt elements go into one ticket; each receipt's text is parsed into a
		// JobReceipt, and each of its responses becomes a DeleteData keyed by its hash name.
		JobTicket ticket = CommonFunctions.createTicket(null, "delete",
				new TicketParam());
		boolean addedURL = false;
		List receiptList = _root.getChildren("receipt");
		Iterator iter = receiptList.iterator();
		while (iter.hasNext()) {
			Element e = (Element) iter.next();
			JobReceipt receipt = new JobReceipt(e.getText());
			// The location comes from the root, not from the receipt, so every receipt resolves
			// the same location; addLocation still runs once for each receipt.
			String target = MxXMLUtils.getElementValue(_root, "location");
			bosLocationSt locationObj = getLocation(target);

			CommonFunctions.addLocation(ticket, locationObj);
			// Only the first receipt's location sets the ticket URL.
			if (!addedURL) {
				addUrl(ticket, locationObj);
				addedURL = true;
			}
			Iterator iter2 = receipt.getResponses().iterator();
			while (iter2.hasNext()) {
				CheckinResponse response = new CheckinResponse(
						(Element) iter2.next());
				DeleteData data = new DeleteData(target, target, response
						.getHashName());
				ticket.addRequest(data);
			}
		}
		// The delete ticket is sent here, so the caller of action() gets null for deletes.
		FcsClient.sendTicket("delete", ticket.getExportStr(), null, null, null,
				null);
		return null;
	}

	/***********************************************************/
	// Checkout request
	/***********************************************************/
	private JobTicket handleCheckout() throws Exception {
		JobTicket ticket = CommonFunctions.createTicket(null, "checkout",
				new TicketParam());

		boolean addedURL = false;
		List receiptList = _root.getChildren("receipt");
		Iterator iter = receiptList.iterator();
		String streamHandler = MxXMLUtils.getElementValue(_root,
				"streamHandler");
		String outFileName = MxXMLUtils.getElementValue(_root, "outFileName");
		// The stream handler type and output file name are set only when streamHandler is
		// non-empty; otherwise outFileName is ignored.
		if (streamHandler != null && !"".equals(streamHandler)) {
			ticket.setStreamHandlerType(streamHandler);
			ticket.setOutputFileName(outFileName);
		}

		// Number of requests
		int count = (int) MxXMLUtils.getElementValueLong(_root, "count");

		while (iter.hasNext()) {
			Element e = (Element) iter.next();
			JobReceipt receipt = new JobReceipt(e.getText());
			String target = MxXMLUtils.getElementValue(_root, "location");
			bosLocationSt node = getLocation(target);

			CommonFunctions.addLocation(ticket, node);

			if (!addedURL) {
				addUrl(ticket, node);
				addedURL = true;
			}
			Iterator iter2 = receipt.getResponses().iterator();
			while (iter2.hasNext()) {
				CheckinResponse response = new CheckinResponse(
						(Element) iter2.next());
				// Each checkout request uses the response's hash name, file name and size, with
				// the target location in both location arguments.
				CheckoutData data = new CheckoutData(target, target, response
						.getHashName(), response.getFileName(), "", new Long(
						response.getSize()).longValue(), false);
				ticket.addRequest(data);
			}
		}
		return ticket;
	}

	/**
	 * Throws FcsException when Resources knows no such location, and writes _baseURL into the
	 * returned object's fcsURL when that field is null or empty.
	 */
	private bosLocationSt getLocation(String location) throws Exception {
		bosLocationSt locationObj = Resources.getLocalLocation(location);
		if (locationObj == null) {
			throw new FcsException(
					"Can't find resource bundle for location:" + location);
		}
		if (locationObj.fcsURL == null || "".equals(locationObj.fcsURL)) {
			locationObj.fcsURL = _baseURL;
		}
		return locationObj;
	}

	/***********************************************************/
	// Precheckin request
	/***********************************************************/
	private JobTicket handlePreCheckin() throws Exception {
		JobTicket ticket = CommonFunctions.createTicket(null, "checkin",
				new TicketParam());

		String target = MxXMLUtils.getElementValue(_root, "location");

		// preCheckin adds count CheckinData requests with no hash name, so count 3 gives three
		// requests and count 0 gives a ticket with none.
		int count = (int) MxXMLUtils.getElementValueLong(_root, "count");
		bosLocationSt node = getLocation(target);

		addUrl(ticket, node);
		CommonFunctions.addLocation(ticket, node);
		for (int i = 0; i < count; i++) {
			CheckinData data = new CheckinData(target, target, null, false);
			ticket.addRequest(data);
		}
		return ticket;
	}

	/**
	 * The URL comes from FcsSupport.getURL, given the ticket's action ("checkin", "checkout" or
	 * "delete"), the location node and _baseURL.
	 */
	private void addUrl(JobTicket ticket, bosLocationSt node) throws Exception {
		ticket.setFcsURL(FcsSupport.getURL(null, ticket.getAction(), false,
				node, _baseURL));
	}
}
