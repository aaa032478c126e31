package matrix.db;

import matrix.util.MatrixException;

/**
 * The connections a RelationshipQuery finds, with their selects.
 */
public class RelationshipQueryIterator implements AutoCloseable {
	public boolean hasNext() throws MatrixException {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public RelationshipWithSelect next() throws MatrixException {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public void close() throws MatrixException {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}
}
