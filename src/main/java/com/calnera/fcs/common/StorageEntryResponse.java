/*
 * Wraps one storage entry as a storageEntry element holding its hash name, either built from a
 * hash name or taken from a parsed element. Unlike RequestResponse, getRoot() here never calls
 * compute(), so the root carries only what the constructor wrote.
 */
package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

public class StorageEntryResponse implements XMLTags {
    private String _hashName;

    Element _root=null;

    /**
     * response initing
     * 
     */

    public StorageEntryResponse(String hashName) {
        _hashName = hashName;
        _root =new Element(STORAGE_ENTRY_DATA_TAG);
        MxXMLUtils.setElementValue(_root, HASH_NAME_TAG, _hashName);
    }

    /**
     * compute
     * 
     */

    protected void compute() {
        MxXMLUtils.setElementValue(_root, HASH_NAME_TAG, _hashName);
    }

    /**
     * response parsing
     * 
     */
    public StorageEntryResponse(Element element) {
        _root=element;
    }

    /**
     * generated attributes
     */
    public String getEntry() {
        // Reads the element rather than the field, so it answers for both constructors.
        return MxXMLUtils.getElementValue(_root, HASH_NAME_TAG);
    }

    /**
     * return the root in XML format, this is for wire transport
     * 
     */
    public Element getRoot() {
        return _root;
    }
}
