package matrix.db;

/**
 * A query for business objects.
 */
public class Query extends QueryBase<QueryIterator> {
	public Query() {
		super("businessObject", QueryIterator::new);
	}
}
