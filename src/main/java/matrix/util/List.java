package matrix.util;

import java.util.Vector;

/**
 * A list of T, to be extended by the typed lists.
 */
public class List<T> extends Vector<T> {
	public List() {
		super();
	}
}
