/*
 * Holds an FCS job as a JDOM element tree that travels between client and server as a
 * Mime64-encoded, encrypted, deflated XML string. The string constructor undoes those layers in
 * turn, parses the XML, and takes the MCS info, id and time stamp from it; the other constructors
 * build a fresh tree with MCS info and the current FCS version. Id and time stamp live both in
 * fields and in child elements of the root, so setters update both, and getRootToExport fills in
 * any still -1 before getExportStr serializes the tree. punchIt and unPunchIt register and
 * unregister a JobProxy snapshot of id and time stamp with Kiosk, while subclasses supply the root
 * name and item count.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.fcs.FcsContext;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import com.calnera.util.MxXMLUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;

public abstract class JobBase implements Serializable, XMLTags
{
	private static final long serialVersionUID = 1L;
	/**
	 * The job's whole state as XML; nearly every accessor reads or writes a child element of this
	 * root.
	 */
	protected Element _root;
	protected MCSInfo _mcsInfo;
	/**
	 * -1 means not yet known; getRootToExport replaces it from the tree or with a random value.
	 */
	private long _id = -1;
	protected long _timeStamp = -1;
	/**
	 * Null for jobs built without a context, such as receipts parsed from a string;
	 * getRootToExport passes it to Kiosk.getTimeDiff.
	 */
	protected FcsContext _fcsContext;

	/**
	 * getRootName is called here before any subclass field is set, so overrides must return a
	 * constant.
	 */
	public JobBase(String request, FcsContext ctx, boolean fromVault) throws FcsException
	{
		super();
		
		if (request == null || request.equals(""))
		{
			throw new FcsException(getRootName() + " is null");
		}
		
		String innerXML = null;
		
		try
		{
			// The request arrives from client deflated, crypted and mimed.
			byte[] params = Mime64.decode(request);
            byte[] clearData = FcsSecurity.deCrypt(params);
            innerXML = MxXMLUtils.inflate(clearData);
		}
		catch(Exception e)
		{
			if (request != null && ! request.equals(""))
			{
				int MAX = 1000;

				// Only a bounded prefix of a long request goes into the message, which keeps the
				// exception text short for large payloads.
				if (request.length() > MAX)
				{
					request = "(Truncated to 1000 characters)" + request.substring(0, MAX - 1);
				}

				throw new FcsException(e.getMessage() + "; FCS Bad " + getRootName() + "\n" + request);
			}
			else
				throw new FcsException(e.getMessage() + "; FCS Empty " + getRootName());
		}
		
		SAXBuilder b = new SAXBuilder();

		Document d;
		try
		{
			d = b.build(new StringReader(innerXML));
		}
		catch (Exception e)
		{
			// A null or empty inflate result takes the Empty branch; any other text is bounded the
			// same way as the request above.
			if (innerXML != null && ! innerXML.equals(""))
			{
				int MAX = 1000;
				
				if (innerXML.length() > MAX)
				{
					innerXML = "(Truncated to 1000 characters)" + innerXML.substring(0, MAX - 1);
				}
				
				throw new FcsException(e.getMessage() + "; FCS Bad " + getRootName() + "\n" + innerXML);
			}
			else
				throw new FcsException(e.getMessage() + "; FCS Empty " + getRootName());
		}
		_root = d.getRootElement();
		
		_mcsInfo = new MCSInfo(_root.getChild("mcs"));
		
		_fcsContext = ctx;
		// Only browser agents get the error page set on the context; a null context, as JobReceipt
		// passes, skips this.
		if (ctx != null && _mcsInfo.isBrowserAgent())
		{
		   ctx.setErrorPage(_mcsInfo.getErrorURL());
		}
		
		// A missing id reads back as -1 and is stored as 0, so a parsed job gets a random id in
		// getRootToExport only if setId(-1) is called later, as JobTicket.refresh does.
		_id = MxXMLUtils.getElementValueLong(_root, "id");
        if (_id == -1)
        {
        	_id = 0;
        }
		
		// Chosen in order: newTimeStamp as is, otherwise timeStamp plus the delta from Resources,
		// otherwise the current time; timeStamp 5000 with a delta of 100 gives 5100.
		_timeStamp = MxXMLUtils.getElementValueLong(_root, "newTimeStamp");
		if (_timeStamp == -1)
		{
			_timeStamp = MxXMLUtils.getElementValueLong(_root, "timeStamp");
	        if (_timeStamp == -1)
	        {
	        	_timeStamp = Resources.getCurrTime();
	        }
	        else
	        {
	        	_timeStamp += Resources.R215TimeStampDelta();
	        }
		}
		
		// toString reads the tree through getRoot, not getRootToExport, so logging changes
		// nothing.
		Logger.log(ctx, toString());
	}
	
	/**
	 * A clone of the given MCS element is added, so the tree it came from is left untouched.
	 */
	public JobBase(MCSInfo mcsInfo, FcsContext ctx)
	{
		super();
		
		_root = new Element(getRootName());
		_mcsInfo = mcsInfo;
		_root.addContent(_mcsInfo.getRoot().clone());
		_fcsContext = ctx;
		
		setFcsVersionString(FcsVersion.getCurrentVersionString());
	}
	
	/**
	 * No context is set here, so _fcsContext stays null.
	 */
	public JobBase(Element mcs)
	{
		super();
		
		_root = new Element(getRootName());
		_mcsInfo = new MCSInfo(mcs);
		_root.addContent(_mcsInfo.getRoot().clone());
		
		setFcsVersionString(FcsVersion.getCurrentVersionString());
	}
	
	public JobBase()
	{
		super();
	
		_root = new Element(getRootName());
		_mcsInfo = new MCSInfo();
		// The new MCSInfo is not shared with another job, so its root is attached directly instead
		// of a clone.
		_root.addContent(_mcsInfo.getRoot());
		
		setFcsVersionString(FcsVersion.getCurrentVersionString());
	}
	
	abstract protected String getRootName();
	
	public MCSInfo getMCSInfo()
	{
		return _mcsInfo;
	}
	
	public String getExportStr() throws FcsException
	{
		return getExportStr(true);
	}

	/**
	 * Reverses the parsing constructor: serialize the tree from getRootToExport, deflate,
	 * optionally encrypt, then Mime64-encode; any failure along the way is wrapped in an
	 * FcsException.
	 */
	public String getExportStr(boolean isEncrypted) throws FcsException
	{
		try
		{
			byte[] outputBytes = MxXMLUtils.deflate(MxXMLUtils.toString(getRootToExport(), true));
			if (isEncrypted)
			{
				outputBytes = FcsSecurity.encrypt(outputBytes);
			}
			
			String exportStr;
			
			// Unencrypted exports carry a marker preamble.
			if (isEncrypted)
			{
				exportStr = "";
			}
			else
			{
				exportStr = "::IsNotEncrypted::";
			}
			
			exportStr += Mime64.encode(outputBytes);
			
			return exportStr;
		}
		catch (Exception e)
		{
			throw new FcsException(e);
		}
	}
	
	abstract protected int getItemsCount() throws FcsException;
	
	public String toString()
	{
		return MxXMLUtils.toString(getRoot(), false);
	}
	
	/**
	 * Falls back to FcsVersion's pre-version string when Resources.isNull reports no fcsVersion
	 * value in the tree.
	 */
	public String getFcsVersionString()
	{
		String version = MxXMLUtils.getElementValue(_root, "fcsVersion");
		if (Resources.isNull(version))
		{
			version = FcsVersion.getPreVersionString();
		}
		
		return version;
	}
	
	private void setFcsVersionString(String version)
	{
		MxXMLUtils.setElementValue(_root, "fcsVersion", version);
	}
	
	/**
	 * The string is parsed before the tree is touched, so a non-numeric id throws
	 * NumberFormatException and leaves field and element unchanged.
	 */
	public void setId(String id)
	{
		_id = new Long(id).longValue();
		MxXMLUtils.setElementValue(_root, "id", id);
	}
	
	public void setId(long id)
	{
		_id = id;
		MxXMLUtils.setElementValue(_root, "id", _id);
	}

	public long getId()
	{
		return _id;
	}

	/**
	 * Writes newTimeStamp rather than timeStamp; the parsing constructor reads newTimeStamp first.
	 */
	public void setTimeStamp(String timeStamp)
	{
	    _timeStamp = new Long(timeStamp).longValue();
	    MxXMLUtils.setElementValue(_root, "newTimeStamp", timeStamp);
	}

	public void setTimeStamp(long timeStamp)
	{
	    _timeStamp = timeStamp;
	    MxXMLUtils.setElementValue(_root, "newTimeStamp", _timeStamp);
	}

	public long getTimeStamp()
	{
		return _timeStamp;
	}
	
	/**
	 * Fills in whatever is still -1 before handing out the tree, so calling it changes both fields
	 * and elements.
	 */
	public Element getRootToExport()
	{
		if (_timeStamp == -1)
		{
			_timeStamp = MxXMLUtils.getElementValueLong(_root, "newTimeStamp");
		}

		// With no stamp at all, the field gets the plain current time while the elements get the
		// Kiosk time difference: current 10000, old time 9000 and diff 200 write newTimeStamp 9800
		// and timeStamp 9200 and keep 10000 in the field.
		if (_timeStamp == -1)
		{
		     long timediff = Kiosk.getTimeDiff(_fcsContext);

		     _timeStamp = Resources.getCurrTime();
		     MxXMLUtils.setElementValue(_root, "newTimeStamp", _timeStamp - timediff);
		     MxXMLUtils.setElementValue(_root, "timeStamp", Resources.getOldCurrTime() + timediff);
		}

		if (_id == -1)
		{
			_id = MxXMLUtils.getElementValueLong(_root, "id");
		}
		
		// If we still don't have a real id, generate and store one.
		if (_id == -1)
		{
			// The random id is written to the tree as well, so a parser of the exported string
			// sees the same value.
			_id = Resources.nextRand();
			MxXMLUtils.setElementValue(_root, "id", _id);
		}

		return _root;
	}

	/**
	 * The live tree, with no id or time stamp filled in; serializers use getRootToExport instead.
	 */
	public Element getRoot()
	{
		return _root;
	}
	
	protected void punchIt(FcsContext context) throws FcsException
	{
		// Restamping has to come before the JobProxy is built, because the proxy copies time stamp
		// and id when constructed.
		if (isDelayTimestamp())
		{
			_timeStamp = Resources.getCurrTime() - Kiosk.getTimeDiff(context);
			MxXMLUtils.setElementValue(_root, "newTimeStamp", _timeStamp);
		}
			
		JobProxy job = new JobProxy(this, 0);
		Kiosk.punchIt(context, job, _mcsInfo);
		MLCHandler.doWarning(this);
	}

	protected void unPunchIt(FcsContext context) throws FcsException
	{
		// JobProxy.equals compares only ids, so this fresh proxy matches the one made by punchIt
		// even if the time stamp has changed since.
		JobProxy job = new JobProxy(this, 0);
		Kiosk.unPunchIt(context, job);
	}
	
	public static HashMap<String, Agent> getAgents()
	{
		return Kiosk.getAgents();
	}
	
	public boolean isDelayTimestamp()
	{
		// Stored in the tree, so the flag travels with exported jobs.
		return MxXMLUtils.getElementValueBoolean(_root, "delayTimestamp");
	}
	
	public void setDelayTimestamp(boolean delayTS)
	{
		MxXMLUtils.setElementValue(_root, "delayTimestamp", delayTS);
	}
}
