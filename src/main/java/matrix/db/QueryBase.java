package matrix.db;

import com.calnera.jdl.bosQuery;

import java.io.IOException;
import java.util.function.BiFunction;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * What Query and RelationshipQuery share: a query for one kind of kernel object.
 */
abstract class QueryBase<I> {
	private final String _kind;
	private final BiFunction<bosQuery, Short, I> _newIterator;
	private String _vaultPattern;
	private String _where;

	QueryBase(String kind, BiFunction<bosQuery, Short, I> newIterator) {
		_kind = kind;
		_newIterator = newIterator;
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
	public I getIterator(Context context, StringList selects, short pageSize) throws MatrixException {
		try {
			return _newIterator.apply(new bosQuery(_kind, _vaultPattern, _where, selects), pageSize);
		} catch (IOException | IllegalArgumentException e) {
			throw new MatrixException(e.getMessage());
		}
	}
}
