package matrix.db;

/**
 * A connection with the data of its selects.
 */
public class RelationshipWithSelect implements ObjectWithSelect {
	public String getSelectData(String select) {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public SelectHolder getSelectHolder() {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}
}
