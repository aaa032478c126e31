package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

import java.util.List;

public class LsStorageResponse extends RequestResponse
{

ListStorageData _requestData;

/**
 * _requestData is set only here; when built from XML it stays null.
 */
public LsStorageResponse(ListStorageData data)
{
    _requestData = data;
}
/**
 * Create a ls storage response from the xml
 *
 * @param element the root element
 */
public LsStorageResponse(Element element)
{
    super(element);
}

/**
 * Get the next entry to process (null if done)
 *
 * @return the next entry to process (null if done)
 */
public String getNextEntry()
{
    return MxXMLUtils.getElementValue(_root, "nextEntry");
}

/**
 * Return the storage entry elements
 *
 * @return the storageEntry child elements
 */
public List<Element> getEntries()
{
    // Only direct children named "storageEntry" are returned. addEntry does not check names, so
    // other elements added there are not returned.
    return _root.getChildren("storageEntry");
}

/**
 * Add an entry
 *
 * @param e
 */
public void addEntry(Element e)
{
    _root.addContent(e);
}

/**
 * Set the next entry
 *
 * @param nextEntry
 */
public void setNextEntry(String nextEntry)
{
    MxXMLUtils.setElementValue(_root, "nextEntry", nextEntry);
}
}
