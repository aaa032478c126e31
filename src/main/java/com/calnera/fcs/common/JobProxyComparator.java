/*
 * Orders JobProxy snapshots ascending, either by time stamp or by id, as fixed at construction.
 */
package com.calnera.fcs.common;

import java.util.Comparator;

final class JobProxyComparator implements Comparator<JobProxy>
{
	boolean _checkDate = false;
	
	public JobProxyComparator(boolean compareObjectDate)
	{
		_checkDate = compareObjectDate;
	}

	public int compare(JobProxy o1, JobProxy o2)
	{
		int ret;
		long val1, val2;
		
		if (_checkDate)
		{
			val1 = o1._timeStamp;
			val2 = o2._timeStamp;
		}
		else
		{
			val1 = o1._id;
			val2 = o2._id;
		}

		// Comparing with > and < avoids the overflow that subtracting two longs into an int result
		// could cause.
		if (val1 > val2)
		{
			ret = 1;
		}
		else if (val1 < val2)
		{
			ret = -1;
		}
		else
		{
			ret = 0;
		}

		return ret;
	}	
}
