package matrix.db;

import matrix.util.StringList;

/**
 * The data of an object's selects; a select with many values gives a list.
 */
public class SelectHolder {
	public StringList getSelectDataList(String select) {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}
}
