/*
 * Builds queries of kind "relationship"; their iterators yield RelationshipWithSelect rows.
 */
package matrix.db;

/**
 * A query for connections.
 */
public class RelationshipQuery extends QueryBase<RelationshipQueryIterator> {
	public RelationshipQuery() {
		super("relationship", RelationshipQueryIterator::new);
	}
}
