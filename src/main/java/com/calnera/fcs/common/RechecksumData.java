/*
 * Rechecksum request for one file, held as a JDOM element whose root tag is rechecksum. One
 * constructor builds that element from location, store, hash name, file name, size and path. The
 * other wraps a received element, and the getters read those children back.
 */
package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

public class RechecksumData extends RequestData {
	/**
	 * request initing
	 * 
	 */
	public RechecksumData(String locationName, String storeName,
			String hashName, String fileName, String path, long fileSize) {
		// The base constructor names the new root through getRootTag(). That works before this
		// body runs because the override only returns a constant.
		super(locationName, storeName);

		Element root = getRoot();

		MxXMLUtils.setElementValue(root, HASH_NAME_TAG, hashName);
		MxXMLUtils.setElementValue(root, FILE_NAME_TAG, fileName);
		MxXMLUtils.setElementValue(root, SIZE_TAG, fileSize);
		MxXMLUtils.setElementValue(root, PATH_TAG, path);
	}

	/**
	 * request parsing
	 * 
	 */
	public RechecksumData(Element element) {
		// The element must already have a parent, since the base class records its index among the
		// parent's children as the sequence.
		super(element);
	}

	/**
	 * generated attributes
	 */
	public String getHashName() {
		return MxXMLUtils.getElementValue(getRoot(), HASH_NAME_TAG);
	}

	public String getFileName() {
		return MxXMLUtils.getElementValue(getRoot(), FILE_NAME_TAG);
	}

	public long getFileSize() {
		return MxXMLUtils.getElementValueLong(getRoot(), SIZE_TAG);
	}

	public String getPath() {
		return MxXMLUtils.getElementValue(getRoot(), PATH_TAG);
	}

	public String getRootTag() {
		return RECHECKSUM_DATA_TAG;
	}

}
