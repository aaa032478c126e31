package matrix.db;

import com.calnera.jdl.bosQuery;

/**
 * The business objects a Query finds, with their selects.
 */
public class QueryIterator extends QueryIteratorBase<BusinessObjectWithSelect> {
	QueryIterator(bosQuery query, short pageSize) {
		super(query, pageSize, BusinessObjectWithSelect::new);
	}
}
