package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

import java.util.HashMap;

// The common part for request
abstract public class RequestData implements XMLTags {
	private int _sequence;

	/**
	 * Parse Element to fill CMV objects
	 * 
	 * @param el
	 */
	public RequestData(Element el) {
		_req = el;
		// el must already have a parent. The sequence is its index among all of the parent's
		// children, so a third child gives 2.
		_sequence = _req.getParentElement().getChildren().indexOf(_req);
	}

	public int getSequence() {
		return _sequence;
	}

	/**
	 * Create a new Element to present this CMV
	 */
	public RequestData(String locationName, String storeName) {
		// getRootTag is a subclass override that runs before the subclass constructor body, so it
		// may use no subclass fields.
		_req = new Element(getRootTag());
		setLocationName(locationName);
		MxXMLUtils.setElementValue(getRoot(), STORE_NAME_TAG, storeName);
	}

	// get unique request ID
	public String getRequestID() {
		// Returns the trimmed text of the id child.
		return _req.getChildTextTrim(ID_TAG);
	}

	// return the root of XML element
	public Element getRoot() {
		return _req;
	}

	public String getLocationName() {
		return MxXMLUtils.getElementValue(getRoot(), LOCATION_NAME_TAG);
	}

	public void setLocationName(String locationName) {
		MxXMLUtils.setElementValue(_req, LOCATION_NAME_TAG, locationName);
	}

	public String getStoreName() {
		return MxXMLUtils.getElementValue(getRoot(), STORE_NAME_TAG);
	}

	abstract public String getRootTag();

	public void setEmbededTicket(HashMap<String, String> map) throws FcsException {
		try {
			MxXMLUtils.setElementValue(getRoot(), EMBEDED_TICKET_MAP_TAG, map);
		} catch (Exception e) {
			throw new FcsException(e);
		}
	}

	public HashMap<String, String> getEmbededTicketMap() {
		// This is an unchecked cast, so the object held in the element must be a HashMap.
		return (HashMap) MxXMLUtils.getElementValueObject(getRoot(),
				EMBEDED_TICKET_MAP_TAG);
	}

	public String getEmbededTicketMapString() {
		return MxXMLUtils.getElementValue(getRoot(), EMBEDED_TICKET_MAP_TAG);
	}

	// protected data members
	protected Element _req;
}
