package matrix.db;

import com.calnera.jdl.bosQuery;

/**
 * The connections a RelationshipQuery finds, with their selects.
 */
public class RelationshipQueryIterator extends QueryIteratorBase<RelationshipWithSelect> {
	RelationshipQueryIterator(bosQuery query, short pageSize) {
		super(query, pageSize, RelationshipWithSelect::new);
	}
}
