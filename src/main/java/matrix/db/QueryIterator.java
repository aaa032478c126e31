package matrix.db;

import matrix.util.MatrixException;

/**
 * The business objects a Query finds, with their selects.
 */
public class QueryIterator implements AutoCloseable {
	public boolean hasNext() throws MatrixException {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public BusinessObjectWithSelect next() throws MatrixException {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public void close() throws MatrixException {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}
}
