/*
 * A ticket job rooted at ticket whose request-data element holds typed requests such as checkin,
 * checkout or copy, plus settings like action, FCS URL, stream handler and known storage
 * locations. Parsing a ticket string registers it on the context and with Kiosk; with fromVault
 * set it is unregistered first and then registered afresh. Each typed getter walks request-data in
 * document order and wraps the children with one element name in the matching RequestData class.
 * refresh reparses a ticket, restamps it with the current time and clears its id so that export
 * assigns a new one.
 */
package com.calnera.fcs.common;

import com.calnera.fcs.fcs.FcsContext;
import com.calnera.fcs.fcs.Location;
import com.calnera.jdl.bosLocationSt;
import org.jdom2.Element;
import com.calnera.util.MxXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class JobTicket extends JobBase
{
	private static final long serialVersionUID = 1L;
	/**
	 * Maps request element names to the classes that wrap them; the names match those the typed
	 * getters below test for.
	 */
	private static HashMap<String, Class<? extends RequestData>> requestDataTypes = new HashMap<String, Class<? extends RequestData>>();
	/**
	 * Values for the streamHandler element set through setStreamHandlerType.
	 */
	public static final String STREAM_STREAM_HANDLER = "http";
	public static final String ZIP_STREAM_HANDLER = "zip";
	public static final String R2011ZIP_STREAM_HANDLER = "2011zip";
	/**
	 * Null when a parsed ticket has no request-data child, in which case the typed getters fail
	 * with the exception wrapped in FcsException.
	 */
	private Element _requests;
	/**
	 * Counts only tickets parsed from strings; the no-arg constructor leaves it alone.
	 */
	private static long _totalCount = 0;
	
	static
	{
		requestDataTypes.put("checkin", CheckinData.class);
		requestDataTypes.put("checkout", CheckoutData.class);
		requestDataTypes.put("copy", CopyData.class);
		requestDataTypes.put("delete", DeleteData.class);
		requestDataTypes.put("execData", ExecData.class);
		requestDataTypes.put("rechecksum", RechecksumData.class);
		requestDataTypes.put("listStorage", ListStorageData.class);
		requestDataTypes.put("filePing", FilePingData.class);
		requestDataTypes.put("multiCopy", FileCopyData.class);	
	}

	public JobTicket(String request, FcsContext fcsCtx) throws FcsException
	{
		this(request, fcsCtx, false);
	}

	protected JobTicket(String request, FcsContext fcsCtx, boolean fromVault) throws FcsException
	{
		super(request, fcsCtx, fromVault);
		_requests = getRoot().getChild("request-data");
		// The context must be non-null; it learns of the ticket before the ticket is registered
		// with Kiosk.
		fcsCtx.setTicket(this);
		// unPunchIt runs first so the registration punchIt then makes for this id is a fresh one
		// with the current time stamp.
		if (fromVault)
		{
			unPunchIt(fcsCtx);
		}
		punchIt(fcsCtx);
		_totalCount++;
	}
	
	/**
	 * Builds an empty ticket with its own request-data element for addRequest to fill; it is not
	 * registered with Kiosk or counted.
	 */
	public JobTicket() throws FcsException
	{
		super();
		
		_requests = new Element("request-data");
		getRoot().addContent(_requests);
	}
		
	public String getAction()
	{
		return _root.getChildTextTrim("action");
	}
	
	public void setAction(String action)
	{
		MxXMLUtils.setElementValue(_root, "action", action);
	}
	public String getStreamHandlerType()
	{
		return(MxXMLUtils.getElementValue(_root, "streamHandler"));
	}
	
	public void setStreamHandlerType(String streamHandler)
	{
		MxXMLUtils.setElementValue(_root, "streamHandler", streamHandler);
	}

	public String getOutputFileName()
	{
		return(MxXMLUtils.getElementValue(_root, "outFileName"));
	}
	
	public void setOutputFileName(String fileName)
	{
		MxXMLUtils.setElementValue(_root, "outFileName", fileName);
	}
	
	/**
	 * Joins FCS URL and action with a slash: fcsUrl base and action checkout give base/checkout. A
	 * null or empty fcsUrl gives null, while a missing action is joined as the text null.
	 */
	public String getActionURL()
	{
		String url;
		
		String fcsURL = getFcsURL();
		
		if (fcsURL == null || "".equals(fcsURL))
		{
			url = null;
		}
		else
		{
			url = getFcsURL() + "/" + getAction();
		}
		
		return url;
	}
	
	public String getFcsURL()
	{
		return MxXMLUtils.getElementValue(_root, "fcsUrl");
	}
	
	public void setFcsURL(String url)
	{
		MxXMLUtils.setElementValue(_root, "fcsUrl", url);
	}
	
	/**
	 * The request's root element is attached directly, so it must not already have a parent.
	 */
	public void addRequest(RequestData reqData)
	{
		_requests.addContent(reqData.getRoot());
	}
	
	/**
	 * Returns new CheckinData wrappers for each checkin child, in document order, skipping all
	 * other kinds; children checkin, copy, checkin give two entries. An FcsException from a
	 * wrapper passes through unchanged and any other exception is wrapped.
	 */
	@SuppressWarnings("unchecked")
	public List<CheckinData> getCheckinRequests() throws FcsException
	{
		try
		{
			List reqs = _requests.getChildren();
			// All children are an upper bound on matches, so the list never needs to grow.
			List<CheckinData> res = new ArrayList<CheckinData>(reqs.size());
			
			for (Iterator iReqs = reqs.iterator(); iReqs.hasNext(); )
			{
				Element req = (Element)iReqs.next();
				if (req.getName().equals("checkin"))
				{
					res.add(new CheckinData(req));
				}
			}
			
			return res;
		}
		catch (Exception ex)
		{
			if (ex instanceof FcsException)
			{
				throw (FcsException)ex;
			}
			
			throw new FcsException(ex);
		}
	}
	
	/**
	 * Same walk as getCheckinRequests, keeping listStorage children.
	 */
	@SuppressWarnings("unchecked")
	public List<ListStorageData> getListStorageRequests() throws FcsException
	{
		try
		{
			List reqs = _requests.getChildren();
			List<ListStorageData> res = new ArrayList<ListStorageData>(reqs.size());
			
			for (Iterator iReqs = reqs.iterator(); iReqs.hasNext(); )
			{
				Element req = (Element)iReqs.next();
				if (req.getName().equals("listStorage"))
				{
					res.add(new ListStorageData(req));
				}
			}
			
			return res;
		}
		catch (Exception ex)
		{
			if (ex instanceof FcsException)
			{
				throw (FcsException)ex;
			}
			
			throw new FcsException(ex);
		}
	}
	
	/**
	 * Same walk as getCheckinRequests, keeping checkout children.
	 */
	@SuppressWarnings("unchecked")
	public List<CheckoutData> getCheckoutRequests() throws FcsException
	{
		try
		{
			List reqs = _requests.getChildren();
			List<CheckoutData> res = new ArrayList<CheckoutData>(reqs.size());
			
			for (Iterator iReqs = reqs.iterator(); iReqs.hasNext(); )
			{
				Element req = (Element)iReqs.next();
				if (req.getName().equals("checkout"))
				{
					res.add(new CheckoutData(req));
				}
			}
			
			return res;
		}
		catch (Exception ex)
		{
			if (ex instanceof FcsException)
			{
				throw (FcsException)ex;
			}
			
			throw new FcsException(ex);
		}
	}
	
	/**
	 * Same walk as getCheckinRequests, keeping copy children.
	 */
	@SuppressWarnings("unchecked")
	public List<CopyData> getCopyRequests() throws FcsException
	{
		try
		{
			List reqs = _requests.getChildren();
			List<CopyData> res = new ArrayList<CopyData>(reqs.size());
			
			for (Iterator iReqs = reqs.iterator(); iReqs.hasNext(); )
			{
				Element req = (Element)iReqs.next();
				if (req.getName().equals("copy"))
				{
					res.add(new CopyData(req));
				}
			}
			
			return res;
		}
		catch (Exception ex)
		{
			if (ex instanceof FcsException)
			{
				throw (FcsException)ex;
			}
			
			throw new FcsException(ex);
		}
	}
	
	/**
	 * Same walk as getCheckinRequests, keeping delete children.
	 */
	@SuppressWarnings("unchecked")
	public List<DeleteData> getDeleteRequests() throws FcsException
	{
		try
		{
			List reqs = _requests.getChildren();
			List<DeleteData> res = new ArrayList<DeleteData>(reqs.size());
			
			for (Iterator iReqs = reqs.iterator(); iReqs.hasNext(); )
			{
				Element req = (Element)iReqs.next();
				if (req.getName().equals("delete"))
				{
					res.add(new DeleteData(req));
				}
			}
			
			return res;
		}
		catch (Exception ex)
		{
			if (ex instanceof FcsException)
			{
				throw (FcsException)ex;
			}
			
			throw new FcsException(ex);
		}
	}
	
	/**
	 * Same walk as getCheckinRequests, keeping children named execData.
	 */
	@SuppressWarnings("unchecked")
	public List<ExecData> getExecRequests() throws FcsException
	{
		try
		{
			List reqs = _requests.getChildren();
			List<ExecData> res = new ArrayList<ExecData>(reqs.size());
			
			for (Iterator iReqs = reqs.iterator(); iReqs.hasNext(); )
			{
				Element req = (Element)iReqs.next();
				if (req.getName().equals("execData"))
				{
					res.add(new ExecData(req));
				}
			}
			
			return res;
		}
		catch (Exception ex)
		{
			if (ex instanceof FcsException)
			{
				throw (FcsException)ex;
			}

			throw new FcsException(ex);
		}
	}
	
	/**
	 * Same walk as getCheckinRequests, keeping rechecksum children.
	 */
	@SuppressWarnings("unchecked")
	public List<RechecksumData> getRechecksumRequests() throws FcsException
	{
		try
		{
			List reqs = _requests.getChildren();
			List<RechecksumData> res = new ArrayList<RechecksumData>(reqs.size());
			
			for (Iterator iReqs = reqs.iterator(); iReqs.hasNext(); )
			{
				Element req = (Element)iReqs.next();
				if (req.getName().equals("rechecksum"))
				{
					res.add(new RechecksumData(req));
				}
			}
			
			return res;
		}
		catch (Exception ex)
		{
			if (ex instanceof FcsException)
			{
				throw (FcsException)ex;
			}

			throw new FcsException(ex);
		}
	}


	/**
	 * Same walk as getCheckinRequests, keeping filePing children.
	 */
	@SuppressWarnings("unchecked")
	public List<FilePingData> getFilePingRequests() throws FcsException
	{
		try
		{
			List reqs = _requests.getChildren();
			List<FilePingData> res = new ArrayList<FilePingData>(reqs.size());
			
			for (Iterator iReqs = reqs.iterator(); iReqs.hasNext(); )
			{
				Element req = (Element)iReqs.next();
				if (req.getName().equals("filePing"))
				{
					res.add(new FilePingData(req));
				}
			}
			
			return res;
		}
		catch (Exception ex)
		{
			if (ex instanceof FcsException)
			{
				throw (FcsException)ex;
			}

			throw new FcsException(ex);
		}
	}

	/**
	 * Same walk as getCheckinRequests, but children named multiCopy are the ones wrapped as
	 * FileCopyData.
	 */
	@SuppressWarnings("unchecked")
	public List<FileCopyData> getFileCopyRequests() throws FcsException
	{
		try
		{
			List reqs = _requests.getChildren();
			List<FileCopyData> res = new ArrayList<FileCopyData>(reqs.size());
			
			for (Iterator iReqs = reqs.iterator(); iReqs.hasNext(); )
			{
				Element req = (Element)iReqs.next();
				if (req.getName().equals("multiCopy"))
				{
					res.add(new FileCopyData(req));
				}
			}
			
			return res;
		}
		catch (Exception ex)
		{
			if (ex instanceof FcsException)
			{
				throw (FcsException)ex;
			}
			
			throw new FcsException(ex);
		}
	}
	
	protected String getRootName()
	{
		return "ticket";
	}
	
	public static long getTotalCount()
	{
		return _totalCount;
	}

	/**
	 * Returns the value child of the first location whose name matches; null when there is no
	 * locations element, no match, or the match has no value child.
	 */
	public Element getLocationInfo(String locationName) throws FcsException
	{
		Element retVal = null;

		Element locInfo = _root.getChild("locations");
		if (locInfo != null)
		{
			@SuppressWarnings("unchecked")
			List<Element> locationInfos = locInfo.getChildren("location");
			for (Element l : locationInfos)
			{
				String name = MxXMLUtils.getElementValue(l, "name");
				if (name.equals(locationName))
				{
					retVal = l.getChild("value");
					break;
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * A name already present is ignored, so adding the same location twice keeps the first entry.
	 */
	public void addLocation(final bosLocationSt locInfo) throws Exception
	{
		String locName = locInfo.locationName;
		if (getLocationInfo(locName) != null)
		{
			return;
		}
		
		Element location = new Element("location");
		MxXMLUtils.setElementValue(location, "name", locName);
		location.addContent(new Location(locInfo).getRoot());
		
		// The locations container is created on first use.
		Element locations = _root.getChild("locations");
		if (locations == null)
		{
			locations = new Element("locations");
			_root.addContent(locations);
		}
		
		locations.addContent(location);
	}
	
	/**
	 * Counts every request child whatever its kind, so two checkins and a copy give 3.
	 */
	@SuppressWarnings("unchecked")
    public int getItemsCount() throws FcsException
	{
		return _requests.getChildren().size();
	}
	
	public FcsContext getContext()
	{
		return _fcsContext;
	}

	public void setDebug(boolean debug)
	{
	    MxXMLUtils.setElementValue(_root, "debug", debug);
	}

	public boolean isDebug()
	{
	    return MxXMLUtils.getElementValueBoolean(_root, "debug");
	}

	public void setLocalFcs(boolean localFcs)
	{
	    MxXMLUtils.setElementValue(_root, "localFcs", localFcs);
	}

	public boolean isLocalFcs()
	{
	    return MxXMLUtils.getElementValueBoolean(_root, "localFcs");
	}
	
	/**
	 * Returned as the element's text, though the setter takes a long.
	 */
	public String getTotalTransferBytes() 
	{
		return MxXMLUtils.getElementValue(_root, "totalTransferBytes");
	}
	
	public void setTotalTransferBytes(long totalTransferBytes) 
	{
		MxXMLUtils.setElementValue(_root, "totalTransferBytes", totalTransferBytes);
	}
	
	public void setFileCount(int fileCount) 
	{
		MxXMLUtils.setElementValue(_root, "fileCount", fileCount);
	}
	
	public int getFileCount() 
	{
		return (int) MxXMLUtils.getElementValueLong(_root, "fileCount");
	}
	
	/**
	 * Reads the syncchecksum flag written by addCKSumCHK.
	 */
	public boolean doCKSumCHK()
	{
		return MxXMLUtils.getElementValueBoolean(_root, "syncchecksum");
	}
	
	public void addCKSumCHK(boolean check)
	{
		MxXMLUtils.setElementValue(_root, "syncchecksum", check);
	}

	// 
	// Refresh the time stamp in the ticket
	//
	public static String refresh(String ticket) throws FcsException
	{
		// Parses with a new context and fromVault true, so the ticket is unregistered and
		// registered again on the way in.
		FcsContext ctx = new FcsContext();
		JobTicket jobTicket = new JobTicket(ticket, ctx, true);

        // Both stamps are shifted back by the Kiosk time difference; setTimeStamp writes
        // newTimeStamp, which the parsing constructor reads first, so the refreshed string carries
        // this current time.
        jobTicket.setTimeStamp(Long.toString(Resources.getCurrTime() - Kiosk.getTimeDiff(ctx)));
    	MxXMLUtils.setElementValue(jobTicket._root, "timeStamp", Resources.getOldCurrTime() - Kiosk.getTimeDiff(ctx));

    	// Setting -1 makes getRootToExport, called by getExportStr, replace the id with a random
    	// one, so the refreshed ticket leaves with a new id.
    	jobTicket.setId(Long.toString(-1));
		return jobTicket.getExportStr();
	}
}
