package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

/**
 * Request for a storage listing, kept as child elements of the request's root element.
 */
public class ListStorageData extends RequestData
{

/**
 * The age is stored under "timeStamp". The getters read the same tags, so
 * both sides must change together.
 */
public ListStorageData(String location, 
        String storeId,
        String prefix,
        String path,
        String nextEntry,
        long targetSize,
        long age)
{
    super(location, storeId);
    Element r = getRoot();

    MxXMLUtils.setElementValue(r, "nextEntry", nextEntry);
    MxXMLUtils.setElementValue(r, "size", targetSize);
    MxXMLUtils.setElementValue(r, "timeStamp", age);
    MxXMLUtils.setElementValue(r, "path", path);
    MxXMLUtils.setElementValue(r, "prefix", prefix);
}

/**
 * Create a new handler
 *
 * @param root the root element
 */
public ListStorageData(Element root)
{
    // Wraps a received element; all values are read from it as sent.
    super(root);
}

/**
 * Get the name of the next file to process
 *
 * @return the name of the next file to process
 */
public String getNextEntry()
{
    return MxXMLUtils.getElementValue(getRoot(), "nextEntry");
}

/**
 * Get the prefix being listed
 *
 * @return the prefix being listed
 */
public String getPrefix()
{
    return MxXMLUtils.getElementValue(getRoot(), "prefix");
}

/**
 * The min size for the target (may be bigger)
 *
 * @return the min size for the target (may be bigger)
 */
public long getTargetSize()
{
    return MxXMLUtils.getElementValueLong(getRoot(), "size");
}

/**
 * Get the min age in seconds
 *
 * @return the min age in seconds
 */
public long getAge()
{
    // Reads the "timeStamp" element, which the constructor fills from the age argument.
    return MxXMLUtils.getElementValueLong(getRoot(), "timeStamp");
}

/**
 * Get the root node for the prefix that is being looked at
 * @return Path for prefix
 */
public String getPath()
{
    return MxXMLUtils.getElementValue(getRoot(), "path");
}

/**
 * Get the name of the xml root element
 *
 * @return the name of the xml root element
 */
@Override
public String getRootTag()
{
    return "listStorage";
}
}
