package matrix.db;

import com.calnera.jdl.bosQuery;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

import matrix.util.MatrixException;

/**
 * What QueryIterator and RelationshipQueryIterator share: the rows a query finds, with their
 * selects, each made into a T.
 */
abstract class QueryIteratorBase<T> implements AutoCloseable {
	private bosQuery _query;
	private final short _pageSize;
	private final Function<Map<String, List<String>>, T> _toItem;
	private final LinkedList<Map<String, List<String>>> _page = new LinkedList<>();

	QueryIteratorBase(bosQuery query, short pageSize, Function<Map<String, List<String>>, T> toItem) {
		_query = query;
		_pageSize = pageSize;
		_toItem = toItem;
	}

	/**
	 * Fetches the next page when the current one is used up; false once closed.
	 */
	public boolean hasNext() throws MatrixException {
		if (_page.isEmpty() && _query != null)
			_page.addAll(_query.fetch(_pageSize));
		return !_page.isEmpty();
	}

	public T next() throws MatrixException {
		if (!hasNext())
			throw new NoSuchElementException();
		return _toItem.apply(_page.removeFirst());
	}

	public void close() throws MatrixException {
		_query = null;
		_page.clear();
	}
}
