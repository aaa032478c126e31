/*
 * Fixed snapshot of a job's time stamp and id used to register jobs with Kiosk, with equality
 * decided by the id alone.
 */
package com.calnera.fcs.common;

public final class JobProxy
{
	final long _timeStamp;
	final long _id;
	
	public JobProxy(JobBase job, long timeWarp)
	{
		// timeWarp is subtracted, so a warp of 100 turns stamp 5000 into 4900.
		_timeStamp = job.getTimeStamp() - timeWarp;
		_id = job.getId();
	}

	public JobProxy(long timeStamp, long id)
	{
		_timeStamp = timeStamp;
		_id = id;
	}
	
	@Override
    public boolean equals(Object obj)
	{
		boolean res = false;
		
		if (obj != null && obj instanceof JobProxy)
		{
			JobProxy j = (JobProxy)obj;
			res = _id == j._id;
		}
		
		return res;
	}
	
}
