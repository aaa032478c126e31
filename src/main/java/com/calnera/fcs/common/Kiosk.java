package com.calnera.fcs.common;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.fcs.FcsContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
      A utility used to help ensure requests are only processed once
*/
public class Kiosk
{

/**
* Agents that keep track of agent list
*/
private static HashMap<String, Agent> agents = new HashMap<String, Agent>();

    /**
    * synch object
    */
    private static Object cleanupLock = new Object();

    /**
    * This is used when clearing out the task list of old records
    */
    private static final JobProxyComparator DATE_COMPARATOR = new JobProxyComparator(true);

    /**
    * WARNING: Don't use this directly, use getProcessedCount()
    */
    private static int processedCount = 0;

/**
 * A job counts as punched when it is expired or already on the agent's processed list. The expiry
 * test runs first, so the list is not searched for an expired job.
 */
private static boolean isPunched(FcsContext context, JobProxy t)
{
    return (isExpired(context, t) || beenSeen(context, t));
}

/**
 * Get the time diff for this job kiosk
 * @param context
 * @return diff
 */
protected static long getTimeDiff(FcsContext context)
{
    return getAgent(context).getTimeDiff();
}

/**
 * Checks if the job is expired
 *
 * @param context The context under which we're working
 * @param t   The job to check
 * @return true if the job expired
 */
protected static boolean isExpired(FcsContext context, JobProxy t)
{
    // With expiration checks turned off, no job is ever reported expired here, and the version
    // test below is also skipped.
    if (Resources.doExpirationCheck() == false)
    {
        return false;
    }

    long timeDiff = getTimeDiff(context);

    //When the time diff is negative, tickets created by R215 or an earlier
    //version are not checked for expiration.
    if(timeDiff < 0 && context != null)
    {
        JobTicket ticket = context.getTicket();
        if(ticket != null)
        {
            try
            {
                // If either version string fails to parse, the exception is swallowed and the
                // normal age check below runs.
                FcsVersion r215Version = new FcsVersion("FCS_1.fcs_7.R215");
                FcsVersion ticketVersion = new FcsVersion(ticket.getFcsVersionString());
                //If we're later than that then just move on with the
                //regular expiration logic.
                if((FcsVersion.compareMajorTo(r215Version, ticketVersion) >= 0) &&
                   (FcsVersion.compareMinorTo(r215Version, ticketVersion) >= 0))
                {
                    return false;
                }
            }
            catch(Exception e)
            {
                //if this doesn't work we'll just fall through
            }
        }
    }

    //compensate for the clock difference between the client and the
    //FCS server
    long currTime = Resources.getCurrTime() - timeDiff;
    // Example: server time 10,000 ms and time diff -2,000 give currTime 12,000. A ticket stamped
    // 9,000 then has a span of 3,000.
    long span = currTime - t._timeStamp;

    long maxage = getJobMaxAgeMillis();
    // The comparison is strict, so a span exactly equal to the max age is still accepted. A
    // negative span never expires here.
    boolean isExpired = (span > maxage);

    if (isExpired)
    {
        StringWriter ss = new StringWriter();
        PrintWriter pp = new PrintWriter(ss);



        pp.println("Ticket is expired");
        pp.println("Time Diff: " + getTimeDiff(context));
        pp.println("Ticket time: " + t._timeStamp);
        pp.println("Now: " + currTime);
        pp.println("Span (adjusted ticket time): " + span);
        pp.println("Max Ticket Age: " + maxage);
        pp.close();
        Logger.log(context, ss.toString());
    }
    return isExpired;
}

/**
 * Checks if the ticket has been seen before
 *
 * @param context The context under which we're working
 * @param t  The job to check
 * @return true if the ticket has already been processed
 */
private static boolean beenSeen(FcsContext context, JobProxy t)
{

    // The list is skipped only for a null context with receipt unicity checks off. Any non-null
    // context is always looked up, even one without a ticket.
    if(context == null && !Resources.doReceiptUnicityCheck())
    {
        //assume it is a receipt and therefore ok
        return false;
    }

    // Id 0 cannot be matched, so such jobs are never reported as duplicates.
    if (t._id == 0)
    {
        //Again - can't check id so assume ok;
        return false;
    }

    List al = getProcessedList(context);
    // Matching uses the list's contains, and therefore JobProxy.equals.
    boolean beenSeen = al.contains(t);

    if (beenSeen)
    {
        Logger.log(context, "The Job has already been processed");
        Logger.log(context, "Agent: " + getAgent(context).getContextStr());
        Logger.log(context, "Agent ticket list");
        for (Iterator iter = al.iterator(); iter.hasNext();)
        {
            JobProxy proxy = (JobProxy) iter.next();
            // Items are logged with a null context, so they stay at plain DEBUG whatever the
            // ticket's debug flag.
            Logger.log(null, "Item: " + "id=" + proxy._id + " timeStamp=" + proxy._timeStamp);
        }
    }

    return beenSeen;
}

/**
 * get the list of processed tickets for this agent
 * @param context The context under which we're working
 * @return List of processed tickets
 */
private static List<JobProxy> getProcessedList(FcsContext context)
{
    return getAgent(context).getProcessedList();
}

/**
 * This is called after a job has completed successfully,
 * it makes a final check to make sure the job is not expired
 * and has not been punched before, then adds it to the
 * processed list.  Every so often expired entries are
 * cleared out of the list.
 *
 * @param context The context under which we're working
 * @param t   The job to punch
 * @param info The info used to find the kiosk
 *
 * @exception FcsException - thrown if the job has already
 *            been processed or is expired
 */
public static void punchIt(FcsContext context, JobProxy t, MCSInfo info)
      throws FcsException
{
    //final check to make sure job is not expired or in the punched list
    if (isPunched(context, t))
	{
        //if expired or already been punched then throw exception
        throw new FcsException("Job has already been processed or is expired");
	}

    // The list belongs to the agent for the context's MCS id and is shared by every job with that
    // id.
    List al = getProcessedList(context);

    synchronized (cleanupLock)
    {
	    // This check is repeated under cleanupLock, so of two concurrent punches of the same proxy
	    // only one adds it. The other gets the same exception as above.
	    if (!isPunched(context, t))
		{
		synchronized(cleanupLock)
        {
		    al.add(t);
		}
		}
	    else
		{
		throw new FcsException("Job has already been processed or is expired");
		}

	    // processedCount is one static counter across all agents, but the cleanup below trims only
	    // the current context's agent list.
	    processedCount++;
        }

    int cleanupCount = Resources.getTicketCleanupCount();

    if (getProcessedCount() >= cleanupCount)
    {
        // The count is read again inside the lock, so only one of several threads crossing the
        // threshold runs the cleanup and resets the counter.
        synchronized (cleanupLock)
        {
            //sort the tickets
            if (processedCount >= cleanupCount)
            {
                Logger.log(null, "Starting list cleanup with " + al.size() + " items on list");
                Collections.sort(al, DATE_COMPARATOR);
                // Cutoff example: server time 100,000 ms, time diff 0 and max age 60,000 ms give
                // 40,000.
                long cutoff = Resources.getCurrTime() - getTimeDiff(context) - getJobMaxAgeMillis();
                // This proxy only carries the cutoff time for the comparator. Id -1 is never added
                // to the list.
                JobProxy cutoffKey = new JobProxy(cutoff, -1);
                //use the comparator to find the cutoff point!
                int index = Collections.binarySearch(al, cutoffKey, DATE_COMPARATOR);
                // binarySearch returns the index if found, else -(insertion point) - 1. Either
                // way from is the number of entries older than the cutoff. Example: insertion
                // point 3 returns -4, which gives from = 3.
                int from = (index < 0) ? -index - 1 : index;
                // Nothing is removed when from is 0.
                if (from > 0)
                {
                    try
                    {
                        // The subList end is exclusive, so entries 0 to from-1 are removed.
                        List sublist = al.subList(0, from);
                        //remember - sublist is a view, so by clearing this out we'll
                        //clear out any items that have expired
                        sublist.clear();
                    }
                    catch (Throwable e)
                    {
                        //just eat it
                    }
                }
                // The counter is added to the agent's total before it is reset.
                getAgent(context).addProcessedCount(processedCount);
                processedCount = 0;

                Logger.log(null, "Ending list cleanup with " + al.size() + " items on list");
            }
        }
    }
}

/**
 * This is called after a job has completed abnormally.
 * in this case we remove the proxy from the list
 *
 * @param context The context under which we're working
 * @param t   The job proxy to unpunch
 *
 * @exception FcsException - declared for callers
 */
public static void unPunchIt(FcsContext context, JobProxy t)
    throws FcsException
{
    // A proxy that is not on the list is ignored without error.
    List al = getProcessedList(context);

    if(al.contains(t))
    {
        synchronized(cleanupLock)
        {
            al.remove(t);
        }
    }
}

/**
 * Return the max job age in milliseconds
 *
 * @return the max ticket age multiplied by 1000
 */
private static long getJobMaxAgeMillis()
{
    // Seconds become milliseconds, e.g. 300 gives 300,000. The long literal keeps the product in
    // long arithmetic.
    return Resources.getMaxTicketAge() * 1000L;
}

/**
 * @return Map<String Agents>
 */
public static HashMap<String, Agent> getAgents()
{
	// This is the live shared map, not a copy.
	return agents;
}

/**
 * get the agent associated with the ticket
 * @param context The context under which we're working
 * @return Agent for the ticket/mcs
 */
private static Agent getAgent(FcsContext context)
{
    MCSInfo info = null;
    // Without a context or ticket, the blank MCSInfo below is used instead.
    if (context != null && context.getTicket() != null)
    {
        info = context.getTicket().getMCSInfo();
    }
    return getAgent(info, context);
}

/**
 * get the agent associated with this mcs
 * @param context The context under which we're working
 * @param info The MCS
 *
 * @return Agent for the receipt/mcs
 */
private static Agent getAgent(MCSInfo info, FcsContext context)
{
    //in the event we do not have an info..
    if (info == null)
    {
        info = new MCSInfo();
    }

    //agents are shared per id, otherwise we may have many agents
    String id = info.getID();
    if (id == null)
    {
        //use receipts if mcs not found
        id = "receipts";
    }

    // Looked up and added under the map's lock, so no agent is made twice for one id and no read
    // meets a put. The agent keeps the first context seen.
    synchronized (agents)
    {
        if (agents.containsKey(id) == false)
        {
            agents.put(id, new Agent(context, info));
        }
        return agents.get(id);
    }
}

/**
 * get the processed count
 * @return int count
 */
private static synchronized int getProcessedCount()
{
    return processedCount;
}

/**
 * Checks if a timestamp is expired
 *
 * @param context servlet or server context
 * @param timestamp   The timestamp to check
 * @param maxAge   How long should we accept the ticket for processing
 * @param isTicket if set to true - then a timestamp that is always in the future
 *        is not considered an expired ticket.  This is the typical behavior of a calling
 *        client that is ahead of the server clock.
 * @return true if the job expired
 */
public static boolean isExpired(FcsContext context, long timestamp, long maxAge, boolean isTicket)
{
    if (Resources.doExpirationCheck() == false)
    {
        return false;
    }

    //compensate for the clock difference between the client and the
    //FCS server
    long timeDiff = getTimeDiff(context);

    //skip future tickets
    if(isTicket && timeDiff < 0)
    {
        //this is a future ticket
        return false;
    }

    long currTime = Resources.getCurrTime() - timeDiff;
    // The span is absolute, so a timestamp too far ahead also expires. Example: currTime 10,000,
    // timestamp 25,000 and maxAge 5,000 give span 15,000, so it is expired. maxAge must use
    // the same unit as the timestamps.
    long span = Math.abs(currTime - timestamp);

    return span > maxAge;
}
}
