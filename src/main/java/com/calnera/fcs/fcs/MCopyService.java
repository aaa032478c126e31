/*
 * Runs a copy job described by a ticket string and returns a receipt holding one checkin response
 * per copied file. For each file copy request, the source URL embedded in the request is compared
 * with the ticket's own FCS URL. When they match, the file is copied locally between locations on
 * this server. Otherwise it is fetched remotely through FcsClient: over several parallel range
 * channels when an FDL URL is present and the shared channel chooser asks for more than one, or as
 * a single checkout otherwise. The channel chooser is picked once at class load, and a keep-alive
 * thread may write to the response while the job runs.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsClient;
import com.calnera.client.fcs.StatusMonitor2;
import com.calnera.client.fcs.http.FcsBadDBChecksumException;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.FileCopyData;
import com.calnera.fcs.common.FileMapItem;
import com.calnera.fcs.common.FileMapItemIterator;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.MCSInfo;
import com.calnera.fcs.common.MediaRequestData;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.common.TransportUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MCopyService
{  
    /**
     * Shared by every call to processMCopy. The static block below sets it once and it is never
     * null afterwards, since each failure path falls back to DefaultChannelNumberChooser.
     */
    static ChannelNumberChooser cnc;
    static
    {
	final String sCNC = Resources.getChannelNumberChooser();
	//Read Extra Paramater with ChannelNumberChooser and instancie it
        if((sCNC != null) && (sCNC.length() != 0))
        {
	    try
	    {
		// asSubclass throws ClassCastException if the named class is not a ChannelNumberChooser.
		// That, like any Throwable from the constructor lookup or from the trial call with null
		// arguments and size 0, lands in the catch and selects the default chooser before any copy
		// uses it.
		final Class cd = Class.forName(sCNC);
		final Class<ChannelNumberChooser> nCNCClass = cd.asSubclass(ChannelNumberChooser.class) ;
		final Constructor<ChannelNumberChooser> nCNCConstructor  = nCNCClass.getDeclaredConstructor();
		cnc = nCNCConstructor.newInstance();
		//Test cnc is OK
		cnc.getNumberOfChannel(null, null, null, 0, null);
	    }
	    catch (Throwable t)
	    {
		Logger.log(t);
		Logger.log("Error when instancing "+sCNC+"\nUse Default ChannelNumberChooser",Logger.ERROR);
		cnc=new DefaultChannelNumberChooser();
	    }
        }
	else
	{
	    // A null or empty setting also selects the default chooser.
	    cnc=new DefaultChannelNumberChooser();;
	}
    }
    //Status monitor that only logs the download progress
    static final class fakeMonitor implements StatusMonitor2
    {
	public void start(long totalBytes, int fileCount)
	{
	    Logger.log("Client", null, "Synchronisation download start for "+fileCount+" files ("+totalBytes+" Bytes)", Logger.DEBUG);
	}
	/**
	 @param fileName file name
	 @param size size in Bytes
	 */
	public void startFile(String fileName, long size)
	{
	    Logger.log("Client", null, "file download start for "+fileName+" ("+size+" Bytes)", Logger.DEBUG);
	}
	public void endFile()
	{
	    Logger.log("Client", null, "file download end", Logger.DEBUG);
	}
	public void updateStatus(int bytes)
	{
	    Logger.log("Client", null, "Download of "+bytes+" Bytes", Logger.TRACE);
	}
	public void end()
	{
	    Logger.log("Client", null, "Synchronisation download end", Logger.DEBUG);
	}
	public void debug(String msg)
	{
	    Logger.log("Client", null, msg, Logger.DEBUG);
	}
	public void info(String msg)
	{
	    Logger.log("Client", null, msg, Logger.INFO);
	}
	public void warn(String msg)
	{
	    Logger.log("Client", null, msg, Logger.WARN);
	}
    }
    /**
     * A single instance is shared by every remote checkout. Its methods only write to the log, so
     * it carries no per-job state.
     */
    private static final fakeMonitor _monitor = new fakeMonitor();
    
    /**
     * On success, returns the receipt. Any exception raised during the job is rethrown as an
     * FcsException through handleError, so a failed job returns no receipt. The finally block
     * still disposes the checkout context and stops the keep-alive thread.
     */
    public static JobReceipt processMCopy(FcsContext currContext, String ticketStr) throws FcsException
    {
        long fcsServerKeepAlive = Resources.getKeepAlivePeriod();
        KeepAliveThread kat = null;
        FcsContext checkoutContext = null;

        JobTicket ticket=null;
        
        
        JobReceipt jobReceipt=null;
        
        try
        {
            // The keep-alive thread starts only when a positive period is configured and a
            // response object exists. It is given the response writer so it can emit output while
            // the copy runs.
            if ((fcsServerKeepAlive > 0) && (currContext.getResponseObject() != null))
            {
                kat = new KeepAliveThread(fcsServerKeepAlive);
                kat.setPrintWriter(currContext.getResponseObject().getWriter());
                kat.start();
            }
            
            ticket = new JobTicket(ticketStr,currContext);
            jobReceipt = new JobReceipt(ticket,currContext);
            Logger.log(currContext,"MCopy processing");
            final String sCurrentFcsUrl= ticket.getFcsURL();
            Iterator i = ticket.getFileCopyRequests().iterator();


            // Carries the request's cookies and ticket. It is disposed in the finally block
            // whether or not the loop finishes.
            checkoutContext = new FcsContext();
            checkoutContext.setCookiesString(currContext.getCookiesString());
            checkoutContext.setTicket(ticket);
            final boolean cksumCHK=ticket.doCKSumCHK();
            if(cksumCHK==true)
            {
                Logger.log(currContext,"MCopy performing CKSUM Check");
            }
            //Tickets are refreshed for every copy after the first one
            boolean bTicketRefresh = false;
            while (i.hasNext())
            {
                //We get MCS url, destination for remote copy
                FileCopyData data = (FileCopyData) i.next();
                // Built per request from that request's file map. The remote checkout writes into
                // it, and the response loop further down reads its map items back.
                MCopyOutputStreamSource mcoss = new MCopyOutputStreamSource(currContext,data);
                HashMap<String,String> hm=data.getEmbededTicketMap();
                // Both values come from the embedded ticket map. sourceUrl must be present for the
                // URL comparison below; a missing one ends the whole job as an FcsException.
                String sourceUrl= hm.get("url");
                String fdlUrl= hm.get("FdlUrl");
                
                //We do remote copy is and only if source and destination FCS are different 
                if(sourceUrl.equals(sCurrentFcsUrl) ||  sourceUrl.startsWith(sCurrentFcsUrl))
                {
                	Logger.log(currContext,"MCopy src FCS URL matches dest FCS URL doing local file copy");
                	// The local copy adds its own checkin responses to the receipt, so this branch
                	// does not reach the response loop below.
                	_localCopy(data, currContext,ticket.getMCSInfo(),jobReceipt);
                    
                }
                else
                {
                	Logger.log(currContext,"MCopy doing remote file copy");
                	//Remote copy is required
                	String cookies=currContext.getCookiesString();
                	String MCSInfoURL = ticket.getMCSInfo().getURL();
                    
                    String jobTicket = hm.get(FcsClient.resolveFcsParam("jobTicket"));
                    Map<String,String> additionalFcsParam= null;

                    HashMap<String,String> otherOptionsMap=new HashMap<String,String>();
                    // Only the first map item's warn-only flag is sent, so every file in this
                    // request's remote checkout shares it.
                    otherOptionsMap.put("dbcheckoutchecksumwarnonly",Boolean.toString(mcoss.getMapItem(0).getDbCheckSumWarnOnly()));
                    if(cksumCHK==true)
                    {
                        otherOptionsMap.put("networkcheckoutchecksum", Boolean.TRUE.toString());
                    }
                    final int channelNumber;
                    // The multichannel path needs a non-empty FDL URL and a chooser result above
                    // one. The name, format, oid and size of the first map item decide the count.
                    // For example, a result of 4 opens four item streams below, while a result of
                    // 0 or 1 falls to the single checkout. channelNumber is only assigned once the
                    // first test passes, so it is read only inside this branch.
                    if(!Resources.isNull(fdlUrl) && ((channelNumber=cnc.getNumberOfChannel(mcoss.getMapItem(0).getSrcFileName(), mcoss.getMapItem(0).getDestFormat(), mcoss.getMapItem(0).getDestOid(), mcoss.getMapItem(0).getFileSize(), fdlUrl)) > 1))
                    {
                	Logger.log(currContext,"Multichannel Mcopy with "+channelNumber+"channels");
                	if(bTicketRefresh)
                	{
                	    fdlUrl=MediaRequestData.refresh(fdlUrl);
                	}
                	final ArrayList<Item> theItems=new ArrayList<Item>(channelNumber);
                	final ArrayList<OutputStream> theOuts=new ArrayList<OutputStream>(channelNumber);
                	final ArrayList<InputStream> theIns=new ArrayList<InputStream>(channelNumber);
                	// Each channel gets its own new Item in the destination location, registered
                	// with the context. Its output and input streams go to checkoutRange as
                	// parallel lists indexed by channel number.
                	for(int channel=0;channel<channelNumber;channel++)
                	{
                	    final Item iItem=Item.newItem(mcoss._location, data, currContext, "");
                	    theItems.add(iItem);
                	    currContext.addNewItem(iItem);
                	    theOuts.add(iItem.getOutputStream(""));
                	    theIns.add(iItem.getInputStream());
                	}
                	FcsClient.checkoutRange(fdlUrl,
                		cookies,
                		mcoss,
                		mcoss.getMapItem(0).getSrcFileName(),
                		MCSInfoURL,
                		_monitor,
                		mcoss.getMapItem(0).getFileSize(),
                		theOuts,
                		theIns, 
                		channelNumber,
                		hm.get("zip") != null,
                		otherOptionsMap);
                	// The per-channel items are removed once checkoutRange has returned.
                	for(int channel=0;channel<channelNumber;channel++)
                	{
                	    theItems.get(channel).remove();
                	}
                    }
                    else
                    {
                	if(bTicketRefresh)
                	{
                	    jobTicket=JobTicket.refresh(jobTicket);
                	}
                	// Single-stream checkout from the source URL. additionalFcsParam is null here,
                	// so otherOptionsMap carries all extra options.
                	FcsClient.checkout(	jobTicket, 
                		sourceUrl, 
                		cookies, 
                		additionalFcsParam, 
                		mcoss,
                		MCSInfoURL, 
                		_monitor,
                		true,
                		otherOptionsMap);
                    }
                	
                	// Walks the map items from index 0 until getMapItem returns null, adding one
                	// response per item. For example, items 0 and 1 present with 2 null give two
                	// responses. The destination hash name is the one recorded on the item during
                	// the checkout.
                	int iCountFile=0;
                	FileMapItem fmi;
                	//Add a checkin response for each copied file
                	while((fmi = mcoss.getMapItem(iCountFile++))!= null)
                	{
                	    String srcFileName= fmi.getSrcFileName();
                	    long fileSize = fmi.getFileSize();
                	    String hashName = fmi.getDestHashName();
                	    CheckinData ckInData=fmi.getCheckinData(data.getLocationName(), data.getStoreName());
                	    CheckinResponse response=new CheckinResponse(ckInData,hashName,srcFileName,fileSize, "","");
                	    jobReceipt.addResponse(response);
                	}
                }
                // Set after every request, local or remote, so each later remote copy refreshes
                // its job ticket or FDL URL.
                bTicketRefresh = true;
            }
            
        }
        catch (Exception t)
        {
        	handleError(t);
        }
        finally
        {
            if(checkoutContext != null)
            {
                checkoutContext.dispose();
            }
            if (kat != null)
            {
                kat.stopThread();
            }  
        }
        Logger.log(currContext,"MCopy done ...");
        return jobReceipt;
    }
    
    
    
    /**
     * Always throws. An FcsException passes through unchanged and keeps its own details; any other
     * exception is wrapped in a new one.
     */
    private static void handleError(Exception t) throws FcsException
    {
        if (t instanceof FcsException)
        {
            throw (FcsException) t;
        }
        else
        {
            throw new FcsException(t);
        }
    }

    /*************************************************************************************************************************************************** 
     * Copy file from local FCS between Location
     * Does Checkin into different Location
     * @param data file data 
     * @param currContext fcsrcontext
     * @param mcsInfo MCS info
     * @param jobReceipt JobReceipt
     * @throws FcsException : If it fails to copy files to target MCS
     **/ 
    private static void _localCopy(FileCopyData data, FcsContext currContext,MCSInfo mcsInfo, JobReceipt jobReceipt) throws FcsException
    {
        JobTicket ticket = currContext.getTicket();
        FcsContext checkoutContext = new FcsContext();
        checkoutContext.setCookiesString(currContext.getCookiesString());
        checkoutContext.setTicket(ticket);
        // The source location is opened with the caller's context and the destination with a
        // separate checkout context that carries the same cookies and ticket. The items below are
        // paired the other way round: the source item uses the checkout context and the
        // destination item uses the caller's context.
        Location fromLocation = new Location(currContext, data.getSrcLocationName(), false);
        Location toLocation = new Location(checkoutContext, data.getLocationName(), false);

        FileMapItemIterator map = new FileMapItemIterator(data);

        try
        {
            // For each map item, a new destination item is created and the source item is looked
            // up by its source hash name. Each is made current on its context before the bytes are
            // copied.
            while (map.hasNext())
            {
                FileMapItem item = map.next();
                //checkin in dest location
                Item toItem = Item.newItem(toLocation, data, currContext, mcsInfo.getUserName());
                //checkout in src Location
                Item fromItem = Item.getItem(fromLocation, item.getSrcHashName(), checkoutContext, item.getSrcFileName(), item.getFileSize(), mcsInfo.getUserName());
                checkoutContext.setCurrent(fromItem);
                currContext.setCurrent(toItem);

                currContext.addNewItem(toItem);

                String srcFileName= item.getSrcFileName();
                long fileSize = item.getFileSize();
                
                try
                {
                    InputStream in = fromItem.getInputStream();
                    OutputStream output = toItem.getOutputStream(item.getSrcFileName());
		    // The number of bytes actually transported becomes the destination size. The response
		    // below still reports the size stated in the map item.
		    long written = TransportUtil.transport(in, output);
		    toItem.setSize(written);
		    in.close();
		    // Closing the output can raise a database checksum mismatch. That fails the job unless
		    // the destination item is set to warn only, in which case the mismatch is logged and
		    // the copy counts as done.
		    try 
		    {
			output.close();
		    } catch(FcsBadDBChecksumException e) {
			// Don't error if only supposed to warn
			if(!toItem.isDBChecksumWarnOnly())
			{
			    throw new FcsException("Error in the checkout of " + srcFileName , e);
			}
			else
			{
			    Logger.log(e.getMessage() + " for file " + srcFileName, Logger.WARN);
			}
		    }
                } catch (IOException e) {
                    // An I/O error from either stream ends the whole local copy. Responses already
                    // added for earlier items stay in the receipt.
                    throw new FcsException(e);
                }
                String hashName = toItem.getHashName();
                CheckinData ckInData=item.getCheckinData(data.getLocationName(), data.getStoreName());
                CheckinResponse response=new CheckinResponse(ckInData,hashName,srcFileName,fileSize, "","");
                jobReceipt.addResponse(response);
            }
        }
        finally
        {
            // The checkout context made in this method is disposed even when a copy fails.
            checkoutContext.dispose();
        }
    }
}
