package matrix.db;

import matrix.util.List;
import matrix.util.MatrixException;

/**
 *  This class represents a list of <code>ContentDelta</code> structures.
 *
 *  @exclude
 */
public final class ContentDeltaList extends List<ContentDelta>
{
	
    // Does nothing; the given delta is not added to the list.
    void addAll(ContentDelta delta)
        throws MatrixException
    {
	 	// Never throws the declared MatrixException, even when delta is null.
	 	return;
    }
}
