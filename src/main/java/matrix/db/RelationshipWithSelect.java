/*
 * Wraps one connection's select map in a SelectHolder; getSelectData answers a select's first
 * value, and the holder also gives all values.
 */
package matrix.db;

import java.util.List;
import java.util.Map;

/**
 * A connection with the data of its selects.
 */
public class RelationshipWithSelect implements ObjectWithSelect {
	private final SelectHolder _holder;

	RelationshipWithSelect(Map<String, List<String>> data) {
		_holder = new SelectHolder(data);
	}

	public String getSelectData(String select) {
		return _holder.getSelectData(select);
	}

	public SelectHolder getSelectHolder() {
		return _holder;
	}
}
