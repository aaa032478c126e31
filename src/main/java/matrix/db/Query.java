package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A query for business objects.
 */
public class Query {
	public Query() {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public void setVaultPattern(String pattern) {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public void setWhereExpression(String where) {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}
}
