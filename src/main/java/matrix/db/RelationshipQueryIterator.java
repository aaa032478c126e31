package matrix.db;

import com.calnera.jdl.bosQuery;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import matrix.util.MatrixException;

/**
 * The connections a RelationshipQuery finds, with their selects.
 */
public class RelationshipQueryIterator implements AutoCloseable {
	private bosQuery _query;
	private final short _pageSize;
	private final LinkedList<Map<String, List<String>>> _page = new LinkedList<>();

	RelationshipQueryIterator(bosQuery query, short pageSize) {
		_query = query;
		_pageSize = pageSize;
	}

	/**
	 * Fetches the next page when the current one is used up; false once closed.
	 */
	public boolean hasNext() throws MatrixException {
		if (_page.isEmpty() && _query != null)
			_page.addAll(_query.fetch(_pageSize));
		return !_page.isEmpty();
	}

	public RelationshipWithSelect next() throws MatrixException {
		if (!hasNext())
			throw new NoSuchElementException();
		return new RelationshipWithSelect(_page.removeFirst());
	}

	public void close() throws MatrixException {
		_query = null;
		_page.clear();
	}
}
