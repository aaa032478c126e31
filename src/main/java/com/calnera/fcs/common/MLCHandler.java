/*
 * Logs a warning when a version string or a job's version falls outside what the server accepts
 * compared with its current version. Each public doWarning substitutes the pre-version string for
 * a missing version and parses it. A parse failure logs an invalid-version warning and stops
 * there; otherwise the parsed version goes to a comparison routine. Nothing is thrown or returned,
 * and all output is at WARN level.
 */
package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsVersion;

/**
This class handles all of the MLC work
*/

public class MLCHandler
{


    /**
     This method is used to generate a warning if needed.
     The warning is only written to the log.
     @param fcsVersion FcsVersionString
    */

    public static void doWarning(String fcsVersion)
    {

	FcsVersion version = null;
	
	// A missing version is judged as the pre-version release, so an unversioned request can still
	// draw a release warning.
	if (Resources.isNull(fcsVersion))
	{
	    fcsVersion = FcsVersion.getPreVersionString();
	}
	 
	try
	{
	    version = new FcsVersion(fcsVersion);
	}
	catch (Exception e)
	{
	    // A version that cannot be parsed gets only this warning; no release comparison is made.
	    MLCHandler.doWarningInvalidVersion(fcsVersion);
	    return;
	}
			
	MLCHandler.doWarningFCSIncoming(version);

    }

    /**
     This method is used to generate a warning if needed.
     The warning is only written to the log.
     @param jobbase JobBase
    */

    public static void doWarning(JobBase jobbase)
    {	
	
	// Unlike a missing version string, a null job produces no log output at all.
	if (jobbase == null)
	{
	    return;
	}

	FcsVersion version = null;

	String fcsVersion = jobbase.getFcsVersionString();

	if (Resources.isNull(fcsVersion))
	{
	    fcsVersion = FcsVersion.getPreVersionString();
	}

	try
	{
	    version = new FcsVersion(fcsVersion);
	}
	catch (Exception e)
	{
	    MLCHandler.doWarningInvalidVersion(fcsVersion);
	    return;
	}
		
	MLCHandler.doWarningFCSJobBaseProcessing(version, jobbase);
	
    }




   /**
    * 
	* @param version String
    */
    private static void doWarningInvalidVersion(String version)
    {
	
	Logger.log("MLC Warning - Invalid Version String - " + version + ". ", Logger.WARN);
	
    }

    /**
     * 
	 * @param version FcsVersion
    */

    private static void doWarningFCSIncoming(FcsVersion version)
    {

	FcsVersion currVersion =FcsVersion.getCurrentVersion();   

	// A zero minor comparison means no warning, and the majors are not compared in that case.
	if (FcsVersion.compareMinorTo(currVersion, version) == 0)
	{
	}
	else if (FcsVersion.compareMajorTo(currVersion, version) == 0)
	{
	    // Within the same major, only a minor comparison of exactly 1 or -1 stays silent; any
	    // other value logs the warning.
	    if (Math.abs(FcsVersion.compareMinorTo(currVersion, version)) != 1)
	    {
	    StringBuilder message = new StringBuilder();
	    message.append("MLC Warning - Request received from unsupported Minor release. Request version is ");
            message.append(version.getVersionString());
	    message.append(". ");
	    message.append("Server version is ");
            message.append(currVersion.getVersionString());
	    message.append(". ");
	    Logger.log(message.toString(), Logger.WARN);
	    }
	}
	else
	{
	StringBuilder message = new StringBuilder();
	message.append("MLC Warning - Request received from unsupported Major release. Request version is ");
        message.append(version.getVersionString());
	message.append(". ");
	message.append("Server version is ");
        message.append(currVersion.getVersionString());
	message.append(". ");
	Logger.log(message.toString(), Logger.WARN);
	}

    }

    /**
	 * @param version FcsVersion
	 * @param jobbase JobBase
    */

    private static void doWarningFCSJobBaseProcessing(FcsVersion version, JobBase jobbase)
    {
	
	// The label names the job kind in the message. JobTicket is tested first, and any other
	// JobBase keeps the generic label.
	String type = "JobBase";
	
	if (jobbase instanceof JobTicket)
	{
	    type = "Ticket";
	}
	else if (jobbase instanceof JobReceipt)
	{
	    type = "Receipt";
	}	

	FcsVersion currVersion = FcsVersion.getCurrentVersion();   

	if (FcsVersion.compareMinorTo(currVersion, version) == 0)
	{
	}
	else if (FcsVersion.compareMajorTo(currVersion, version) == 0)
	{
	    // Direction matters: a ticket passes only at -1 and a receipt only at 1. For example, a
	    // ticket whose minor comparison gives 1 falls to the warning below.
	    if (FcsVersion.compareMinorTo(currVersion, version) == -1 && jobbase instanceof JobTicket )
	    {
		// ok - a ticket from the next minor release is accepted
	    }
	    else if (FcsVersion.compareMinorTo(currVersion, version) == 1 && jobbase instanceof JobReceipt  )
	    {
		// ok - a receipt from the previous minor release is accepted
	    }
	    else
	    {
	    StringBuilder message = new StringBuilder();
	    message.append("MLC Warning - ");
	    message.append(type);
	    message.append(" received from unsupported Minor release. ");
	    message.append(type);
	    message.append(" version is ");
            message.append(version.getVersionString());
	    message.append(". ");
	    message.append("Server version is ");
            message.append(currVersion.getVersionString());
	    message.append(". ");

		// The job is never null here because doWarning returns early on null; its text adds job
		// details to the message.
		if (jobbase != null)
		{
		    message.append(jobbase.toString());
		}

	    Logger.log(message.toString(), Logger.WARN);
	    }
	}
	else
	{	
	StringBuilder message = new StringBuilder();
	message.append("MLC Warning - ");
	message.append(type);
	message.append(" received from unsupported Major release. ");
	message.append(type);
	message.append(" version is ");
            message.append(version.getVersionString());
	message.append(". ");
	message.append("Server version is ");
            message.append(currVersion.getVersionString());
	message.append(". ");

	if (jobbase != null)
        {
            message.append(jobbase.toString());
        }

	Logger.log(message.toString(), Logger.WARN);
	}


    }

}
