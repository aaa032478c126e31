/*
 * Orders JobProxy objects ascending by time stamp or by id, as chosen at construction; other
 * argument types throw ClassCastException.
 */
package com.calnera.fcs.common;

import java.util.Comparator;

final class MyComparator implements Comparator {

	boolean _checkDate = false;

	public MyComparator(boolean checkDate) {
		this._checkDate = checkDate;
	}

	// Orders JobProxy instances by time stamp or by id.
	public int compare(Object o1, Object o2) {
		long val1;
		long val2;

		if (_checkDate) {
			val1 = ((JobProxy) o1)._timeStamp;
			val2 = ((JobProxy) o2)._timeStamp;
		} else {
			val1 = ((JobProxy) o1)._id;
			val2 = ((JobProxy) o2)._id;
		}
		// Explicit comparison keeps large longs from overflowing an int result; e.g. 5 against 9
		// gives -1.
		if (val1 > val2)
			return 1;
		else if (val1 < val2)
			return -1;

		return 0;
	}
}
