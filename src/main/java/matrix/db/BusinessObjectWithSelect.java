package matrix.db;

/**
 * A business object with the data of its selects.
 */
public class BusinessObjectWithSelect implements ObjectWithSelect {
	public String getSelectData(String select) {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public SelectHolder getSelectHolder() {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}
}
