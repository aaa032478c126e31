package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

/**
 * The data of an object's selects; a select with many values gives a list.
 */
public class SelectHolder {
	private final Map<String, List<String>> _data;

	SelectHolder(Map<String, List<String>> data) {
		_data = data;
	}

	/**
	 * The first value of a select; null when it was not selected.
	 */
	String getSelectData(String select) {
		List<String> values = _data.get(select);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/**
	 * All values of a select; null when it was not selected.
	 */
	public StringList getSelectDataList(String select) {
		List<String> values = _data.get(select);
		if (values == null)
			return null;
		StringList list = new StringList();
		list.addAll(values);
		return list;
	}
}
