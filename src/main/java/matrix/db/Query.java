package matrix.db;

import com.calnera.jdl.bosQuery;

import java.io.IOException;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A query for business objects.
 */
public class Query {
	private String _vaultPattern;
	private String _where;

	public Query() {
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
	public QueryIterator getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		try {
			return new QueryIterator(new bosQuery("businessObject", _vaultPattern, _where, selects), pageSize);
		} catch (IOException | IllegalArgumentException e) {
			throw new MatrixException(e.getMessage());
		}
	}
}
