package com.calnera.fcs.common;

import org.jdom2.Element;

// the common part for Request Response
public class RequestResponse implements XMLTags {

    protected Element _root;

    /**
     * response initing
     * 
     */
    public RequestResponse() {
        _root = new Element(RESPONSE_DATA_TAG);
    }

    /**
     * response parsing
     * 
     */
    public RequestResponse(Element element) {
        _root = element;
    }

    /**
     * return the root in XML format, this is for wire transport
     * 
     */
    public Element getRoot() {
        // Runs compute on every call so that subclass fields are written into the root just before
        // it is sent.
        compute();
        return _root;
    }

    /**
     * Hook for subclasses. It does nothing here.
     */
    protected void compute() {

    }
}
