/*
 * A Vector-backed list of strings.
 */
package matrix.util;

/**
 * A list of strings.
 */
public class StringList extends List<String> {
	private static final long serialVersionUID = 1L;

	/**
	 * Adds the values in argument order; a null array fails, but null elements are kept.
	 */
	public static StringList asList(String... values) {
		StringList list = new StringList();
		for (String value : values)
			list.add(value);
		return list;
	}
}
