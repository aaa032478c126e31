/*
 * Hands out one storage output stream per file map item of a file copy request, in order. The
 * constructor resolves the target location and copies the request's map items into a list. Each
 * getNextOutputStream call consumes the next item, creates a new Item and registers it with the
 * context, and records that Item's hash name on the map item so callers can read it back through
 * getMapItem.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FileCopyData;
import com.calnera.fcs.common.FileMapItem;
import com.calnera.fcs.common.FileMapItemIterator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Supplies an output stream for each file map item of a file copy request.
 */
public final class MCopyOutputStreamSource implements OutputStreamSource {
    private ArrayList<FileMapItem> _mapItems;

    private int index = 0;

    private FcsContext _fcsContext;

    private FileCopyData _requestData;

    Location _location;

    public MCopyOutputStreamSource(FcsContext fcsContext, FileCopyData requestData) throws FcsException {
        this._fcsContext = fcsContext;
        this._requestData = requestData;
        this._mapItems = new ArrayList<FileMapItem>(33);
        String locationName = null;
        String storeName = null;        
        if (null != this._fcsContext && null != this._requestData) {
           
            locationName = requestData.getLocationName();            
            storeName = requestData.getStore();
            
            // A non-empty location name takes precedence over a store name; if both are null or
            // empty, or the context or request is null, _location stays null.
            if (null != locationName && locationName.length() > 0 ) {
                _location = new Location(fcsContext, locationName);
                
             } else if (null != storeName && storeName.length() > 0) {
                _location = new Store(fcsContext, storeName);
            } 
        }
        if (null != requestData) {
            FileMapItemIterator i = new FileMapItemIterator(requestData);
            while (i.hasNext()) {
                FileMapItem f = i.next();
                _mapItems.add(f);
            }
        }
        
    }

    public OutputStream getNextOutputStream(String fileName, boolean isZip) throws IOException {
        // index counts the calls made so far; a call beyond the number of map items throws
        // IOException, so with two items the third call fails.
        if (index >= 0 && _mapItems.size() > index) {
           final FileMapItem mapItem = this._mapItems.get(index++);
            
           try {
                final Item newItem = Item.newItem(_location, _requestData, _fcsContext, "");                
                _fcsContext.addNewItem(newItem);
                
                // Checksum settings must be applied before getOutputStream, because that call
                // decides whether to wrap the stream in a DB checksum stream.
                if (mapItem.getDbCheckSumEnabled()) {	
                	newItem.computeDBChecksum(true);
                	newItem.setDBCheckSum(mapItem.getDbChecksum());
                	newItem.dBchecksumWarnOnly(mapItem.getDbCheckSumWarnOnly());
                }
                // getOutputStream assigns the Item's hash name, so the hash name is read only
                // after this call.
                final OutputStream outs = newItem.getOutputStream(fileName);
                
                // This set the hash name.
				mapItem.setDestHashName(newItem.getHashName());
				
                return outs;
            } catch (FcsException ex) {
                throw new IOException(ex.getMessage());
            }
        } else {
            throw new IOException("Index out of bounds for file : " + fileName + ", too many call to getNextOutputStream");
        }
    }

    public FileMapItem getMapItem(int itemIndex) {
        if (itemIndex >= 0 && _mapItems.size() > itemIndex) {
           return this._mapItems.get(itemIndex);
            
        }
        return null;
    }
}
