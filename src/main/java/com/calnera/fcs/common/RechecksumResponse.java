/*
 * Response to a rechecksum request, carrying hash name, file name and a checksum value as children
 * of a response-data element. On the sending side the values wait in fields and are written into
 * the root only when compute() runs, which the base getRoot() triggers. On the receiving side a
 * parsed element is wrapped and its children are read directly.
 */
package com.calnera.fcs.common;

import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

public class RechecksumResponse extends RequestResponse {
    RechecksumData _requestData;
    private String _hashName;
    private String _chksum;
    private String _fileName;

    /**
     * response initing
     * 
     */
    public RechecksumResponse(RechecksumData rechecksumData, String hashName,String fileName, String dbchecksum) {
        _fileName = fileName;
        _hashName = hashName;
        _requestData = rechecksumData;
        _chksum = dbchecksum;
    }

    /**
     * compute
     * 
     */
    protected void compute() {
        MxXMLUtils.setElementValue(_root, HASH_NAME_TAG, _hashName);
        MxXMLUtils.setElementValue(_root, FILE_NAME_TAG, _fileName);
        MxXMLUtils.setElementValue(_root, DBCHECKSUM_TAG, _chksum);
    }

    /**
     * response parsing
     * 
     */
    public RechecksumResponse(Element element) {
        super(element);
    }

    /**
     * generated attributes
     */
    public String getHashName() {
        // On a locally built response these getters find the values only after getRoot() has run
        // compute().
        return MxXMLUtils.getElementValue(_root, HASH_NAME_TAG);
    }
    
    public String getFileName() {
        return MxXMLUtils.getElementValue(_root, FILE_NAME_TAG);
    }

    public String getChecksum() {
        return MxXMLUtils.getElementValue(_root, DBCHECKSUM_TAG);
    }
}
