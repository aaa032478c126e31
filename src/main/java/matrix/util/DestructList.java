/*
 * Vector holding Destructable items, with typed add and indexed get wrappers.
 */
package matrix.util;

import java.util.Vector;

public class DestructList extends Vector {
  final static String RCSID = "$Id: DestructList.java.rca 1.5 Wed Oct 22 16:49:10 2008 jdoe Experimental jdoe $";

	public DestructList (int initialCap, int capacityIncrement)
  {
		super(initialCap, capacityIncrement);
	}

	public DestructList (int initialCap)
  {
		super(initialCap);
	}

	public DestructList ()
  {
		super();
	}

	public void addDestructable (Destructable destructable)
  {
		super.addElement(destructable);
	}

	public Destructable getElement (int index)
  {
		// An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException; an element that is
		// not Destructable throws ClassCastException here.
		return (Destructable)super.elementAt(index);
	}
}
