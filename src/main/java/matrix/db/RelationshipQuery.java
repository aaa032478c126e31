package matrix.db;

import com.calnera.jdl.bosQuery;

import java.io.IOException;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A query for connections.
 */
public class RelationshipQuery {
	private String _vaultPattern;
	private String _where;

	public RelationshipQuery() {
	}

	public void setVaultPattern(String pattern) {
		_vaultPattern = pattern;
	}

	public void setWhereExpression(String where) {
		_where = where;
	}

	/**
	 * Runs the query on the kernel; the iterator fetches its rows pageSize at a time.
	 */
	public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		try {
			return new RelationshipQueryIterator(new bosQuery("relationship", _vaultPattern, _where, selects), pageSize);
		} catch (IOException | IllegalArgumentException e) {
			throw new MatrixException(e.getMessage());
		}
	}
}
