package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A query for connections.
 */
public class RelationshipQuery {
	public RelationshipQuery() {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public void setVaultPattern(String pattern) {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public void setWhereExpression(String where) {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}
}
