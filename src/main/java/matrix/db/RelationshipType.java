package matrix.db;

import static com.dassault_systemes.platform.util.KNLDeprecated.check;
import static com.dassault_systemes.platform.util.KNLDeprecated.isDeprecated;
import static com.dassault_systemes.platform.util.KNLDeprecated.Category.MX_DEPRECATE_HIDDEN;

import com.calnera.jdl.bosProgramSt;
import com.calnera.jdl.bosRelationshipType;
import com.calnera.jdl.bosRelationshipTypeAttrbSt;
import com.calnera.jdl.bosRelationshipTypeSt;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 *	This class represents the underlying description of a relationship type
 *	in the MatrixOne database.  This represents a relationship's type
 *	description, NOT a particular relationship connection in the database.
 */

public class RelationshipType extends DerivableType {
	/**
	 * Detail structure loaded by open() or lazily by the context-taking getters, and cleared by
	 * close(). The getters without a context read it directly, so on an object not built from a
	 * list they need open() first.
	 */
	private bosRelationshipTypeAttrbSt _attribs = null;

	/**
	 *	Represents a cardinality of one.
	 */
	public static final int CARDINALITY_ONE = 0;

	/**
	 *	Represents a cardinality of many.
	 */
	public static final int CARDINALITY_MANY = 1;

	/**
	 *	Represents a Revision Action of none.
	 */
	public static final int REVISION_NONE = 0;

	/**
	 *	Represents a Revision Action of float.
	 */
	public static final int REVISION_FLOAT = 1;

	/**
	 *	Represents a Revision Action of replicate.
	 */
	public static final int REVISION_REPLICATE = 2;

	private String _toMeaning;
	private String[] _toTypes;
	private boolean _toAll;
	private String _fromMeaning;
	private String[] _fromTypes;
	private boolean _fromAll;
	private boolean _hasAttributes;
	/**
	 * Set only by the structure constructor. When true, the from/to meanings, allowed types, "all"
	 * flags and hasAttributes come from the list entry and are never reloaded; description,
	 * revision and cardinality still need _attribs.
	 */
	private boolean _constructedFromList = false;

	/**
	 *	Creates an empty object.
	 */
	public RelationshipType () {
	}

	/**
	 *  Construct a relationship given a name.
	 *  @param name The relationship type name.
	 */
	public RelationshipType (String name) {
		// The name must be non-null. Interning lets equal type names share a single String
		// instance.
		super(name.intern());
	}

	/**
	 * Used for list results. It copies the summary fields so the common getters need no extra
	 * database round trip.
	 */
	RelationshipType (bosRelationshipTypeSt structure) {

		// Interned here for the same reason as in the name constructor. The structure's hidden
		// flag goes to the base class.
		super(structure.name.intern(), structure.isHidden);

		_fromMeaning = structure.fromMeaning;
		_fromTypes = structure.fromTypes;
		_fromAll = structure.fromAll;

		_toMeaning = structure.toMeaning;
		_toTypes = structure.toTypes;
		_toAll = structure.toAll;

		_hasAttributes = structure.hasAttributes;

		// Marks that the summary fields above are authoritative, so the getters never consult
		// _attribs for them.
		_constructedFromList = true;
	}



	/**
     *	Retrieves all the relationship types in the database.
     *	@param context The context to use.
     *	@exception MatrixException if operation fails
     * @return a RelationshipTypeList
     */
      public static RelationshipTypeList getRelationshipTypes (Context context)
        throws MatrixException
	{
		// By default hidden types are left out unless the hidden category is deprecated.
		return getRelationshipTypes(context, false);
	}

	/**
	 * Retrieves all the relationship types in the database
	 * @param context The context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @exception MatrixException if operation
	 * @return the relationship types in the database
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	  public static RelationshipTypeList getRelationshipTypes (Context context,
			boolean hidden) throws MatrixException {

		// Runs before any database access so the deprecation policy for hidden-type access is
		// applied even when the listing then fails.
		check(MX_DEPRECATE_HIDDEN);
		try {
			bosRelationshipTypeSt[] structure = context.getInterface()
					.allocRelationshipType(context.getSession()).list(
							context.getSession(), hidden
									|| isDeprecated(MX_DEPRECATE_HIDDEN));
			// Every entry in the result is built from a structure, so each one has
			// _constructedFromList set.
			return new RelationshipTypeList(structure);
		} catch (Exception error) {
			throw new MatrixException(error);
		}
	}

    /**
     *	Retrieves all the relationship types in the database.
     *	@param context The context to use.
     *	@exception MatrixException if operation fails
     * @return a RelationshipTypeList
     */
      public static RelationshipTypeList list (Context context)
        throws MatrixException
	{
		// Same as getRelationshipTypes(context).
		return getRelationshipTypes(context);
	}


    /**
     * Returns true if this type has any attributes.
     * @param context The context to use.
     * @exception MatrixException if operation fails.
     * @return boolean whether there are attributes
     */
      public boolean hasAttributes (Context context)
        throws MatrixException
    {
		// Only the list constructor sets this. An object built from a name reads it from its
		// entry in the list of relationship types, hidden ones included.
		if (!_constructedFromList) {
			try {
				for (bosRelationshipTypeSt structure : getRelationshipType(context).list(context.getSession(), true)) {
					if (structure.name.equals(getName()))
						_hasAttributes = structure.hasAttributes;
				}
			} catch (Exception error) {
				throw new MatrixException(error);
			}
		}
		return _hasAttributes;
	}

    /**
     * Returns the English Description for the Relationship Type
     * @param context The context to use.
     * @return the name's description.
     * @exception MatrixException if operation fails.
     */
      public String getDescription (Context context)
        throws MatrixException {
    	try {
			// Description is never part of the list entry, so even list-built objects open the
			// definition here, without hidden types.
			if (_attribs == null)
				_attribs = getRelationshipType(context).open(context.getSession(), getName(), false);
		}
    	catch (Exception ex) {
    		throw new MatrixException(ex);
    	}

        return _attribs.description;
    }

    /**
     * Gets whether all types on the 'to' side of this relationship are
     * allowed.  If false, then only theALLOWED TYPES are allowed.
     * @exception MatrixException if operation fails.
     * @return boolean
     */
    public boolean getToAllTypesAllowed() throws MatrixException {
    	// List-built objects answer from their own copy without touching _attribs. Other objects
    	// need open() to have run first.
    	if (_constructedFromList)
    		return _toAll;

    	return _attribs.toAll;
    }

    /**
	 * Gets whether all types on the 'to' side of this relationship are
	 * allowed. If false, then only the ALLOWED TYPES are allowed.
	 * @return boolean - indicates if all types are allowed
	 * @param context
	 *            The context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @throws MatrixException
	 *             if operation fails
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	public boolean getToAllTypesAllowed(Context context, boolean hidden)
			throws MatrixException
			{

		check(MX_DEPRECATE_HIDDEN);
		if (_constructedFromList)
			return _toAll;

		try {
			// Reload when nothing is cached or the cache was loaded under a different hidden flag.
			// The stored flag is the effective one, so a deprecated hidden category makes it true
			// whatever the caller passed.
			if (_attribs == null || _hidden != hidden) {
				_attribs = getRelationshipType(context).open(context.getSession(), getName(),
						hidden || isDeprecated(MX_DEPRECATE_HIDDEN));

				_hidden = hidden || isDeprecated(MX_DEPRECATE_HIDDEN);
			}
		} catch (Exception error) {
			throw new MatrixException(error);
		}

		return _attribs.toAll;

	}
    /**
     * Gets a BusinessTypeList object containing all the business types on the 'to'
     * side of this relationship.  This list represents only the TOALLOWED types,
     * not the TOALL types.
     * @param context The context to use.
     * @return the business types to which this can connect.
     * @exception MatrixException if operation fails.
     */
      public BusinessTypeList getToTypes (Context context)
        throws MatrixException
    {
    	String[] names;

    	// List-built objects use their cached names. Others load the definition once and reuse it.
    	if (_constructedFromList)
    		names = _toTypes;
    	else {
    		try {
            	if (_attribs == null)
    				_attribs = getRelationshipType(context).open(context.getSession(), getName(), false);
        	}
        	catch (Exception ex) {
        		throw new MatrixException(ex);
        	}

        	names = _attribs.toTypes;
    	}

        // Sized to the name count. Each entry is tied to the context's current vault. An empty
        // name array gives an empty list.
        BusinessTypeList typelist = new BusinessTypeList (names.length);
        for (int i=0; i < names.length; i++)
            typelist.add(new BusinessType (names[i], context.getVault()));

        return typelist;
   }

    /**
	 * Gets a BusinessTypeList object containing all the business types on the
	 * 'to' side of this relationship. This list represents only the TOALLOWED
	 * types, not the TOALL types.
	 * @param context
	 *            the context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @return the business types to which this can connect
	 * @exception MatrixException
	 *                if operation fails
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	public BusinessTypeList getToTypes(Context context, boolean hidden)
			throws MatrixException {

		check(MX_DEPRECATE_HIDDEN);

		String[] names;

		if (_constructedFromList)
			names = _toTypes;
		else {
			try {
				// Same reload rule as the other deprecated getters: reload if uncached or loaded
				// under a different hidden flag.
				if (_attribs == null || _hidden != hidden) {
					_attribs = getRelationshipType(context).open(context.getSession(),
							getName(), hidden || isDeprecated(MX_DEPRECATE_HIDDEN));
					_hidden = hidden || isDeprecated(MX_DEPRECATE_HIDDEN);
				}
			} catch (Exception error) {
				throw new MatrixException(error);
			}
			// Only the explicitly allowed types. Whether every type is allowed comes from
			// getToAllTypesAllowed.
			names = _attribs.toTypes;
		}

		BusinessTypeList typelist = new BusinessTypeList(names.length);
		for (int i = 0; i < names.length; i++) {
			typelist.add(new BusinessType(names[i], context.getVault()));
		}

		return typelist;

	}

    /**
     * Returns the relationship type's 'to' direction meaning.
     * @exception MatrixException if operation fails.
     * @return String
     */
    public String getToMeaning()
        throws MatrixException
    {
    	// Other objects need _attribs loaded by open() or a context-taking getter.
    	if (_constructedFromList)
    		return _toMeaning;

        return _attribs.toMeaning;
	}

    /**
	 * Returns the relationship type's 'to' direction meaning.
	 *
	 * @param context
	 *            the context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @return String - instance of relationship to meaning
	 * @throws MatrixException
	 *             if operation fails
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	  public String getToMeaning(Context context, boolean hidden)
			throws MatrixException {
		check(MX_DEPRECATE_HIDDEN);
		if (_constructedFromList)
			return _toMeaning;

		try {
			if (_attribs == null || _hidden != hidden) {
				_attribs = getRelationshipType(context).open(context.getSession(),
						getName(), hidden || isDeprecated(MX_DEPRECATE_HIDDEN));

				_hidden = hidden || isDeprecated(MX_DEPRECATE_HIDDEN);
			}
		} catch (Exception error) {
			throw new MatrixException(error);
		}
		return _attribs.toMeaning;

	}

    /**
     * Gets the relationship type's 'to' revision condition.  The condition
     * gives the action to be performed if the 'from' side of the relationship
     * does a minor revision.
     * @exception MatrixException if operation fails.
     * @return int
     *
     * @see #REVISION_NONE
     * @see #REVISION_FLOAT
     * @see #REVISION_REPLICATE
     */
      public int getToUponRevision ()
        throws MatrixException
	{
        // Never filled from the list entry, so this needs open() or a context-taking getter to
        // have loaded _attribs first, even on list-built objects.
        return _attribs.toRevision;
	}

    /**
	 * Gets the relationship type's 'to' revision condition. The condition
	 * gives the action to be performed if the 'from' side of the relationship
	 * does a minor revision.
	 * @param context
	 *            the context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @return int the revision value
	 * @throws MatrixException
	 *             if operation fails
	 *
	 * @see #REVISION_NONE
	 * @see #REVISION_FLOAT
	 * @see #REVISION_REPLICATE
	 *
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	public int getToUponRevision(Context context, boolean hidden)
			throws MatrixException {

		check(MX_DEPRECATE_HIDDEN);
		try {
			// There is no list-built shortcut here, because revision rules are never part of the
			// list entry.
			if (_attribs == null || _hidden != hidden) {
				_attribs = getRelationshipType(context).open(context.getSession(),
						getName(), hidden || isDeprecated(MX_DEPRECATE_HIDDEN));
				_hidden = hidden || isDeprecated(MX_DEPRECATE_HIDDEN);
			}
		} catch (Exception error) {
			throw new MatrixException(error);
		}
		return _attribs.toRevision;

	}

    /**
     * Gets the relationship type's 'to' side cardinality.  This value determines
     * how many relationships of this type can emanate from the 'to' side of
     * this relationship.
     * @exception MatrixException if operation fails.
     * @return int
     *         @see #CARDINALITY_ONE
     *         @see #CARDINALITY_MANY
     */
    public int getToCardinality()
        throws MatrixException
    {
        // Compare against CARDINALITY_ONE and CARDINALITY_MANY. The value is only available once
        // _attribs has been loaded.
        return _attribs.toMany;
	}

    /**
	 * Gets the relationship type's 'to' side cardinality. This value determines
	 * how many relationships of this type can emanate from the 'to' side of
	 * this relationship.
	 * @param context
	 *            the context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @return int
	 * @throws MatrixException
	 *             if operation fails
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	 public int getToCardinality(Context context, boolean hidden)
			throws MatrixException {
		check(MX_DEPRECATE_HIDDEN);
		try {
			if (_attribs == null || _hidden != hidden) {
				_attribs = getRelationshipType(context).open(context.getSession(),
						getName(), hidden || isDeprecated(MX_DEPRECATE_HIDDEN));
				_hidden = hidden || isDeprecated(MX_DEPRECATE_HIDDEN);
			}
		} catch (Exception error) {
			throw new MatrixException(error);
		}
		return _attribs.toMany;

	}

    /**
     * Gets whether all types on the 'from' side of this relationship are
     * allowed.  If false, then only the ALLOWED TYPES are allowed.
     * @exception MatrixException if operation fails.
     * @return boolean
     */
    public boolean getFromAllTypesAllowed () throws MatrixException {
    	// Same precondition as the 'to' side: objects not built from a list need _attribs loaded
    	// first.
    	if (_constructedFromList)
    		return _fromAll;

    	return _attribs.fromAll;
	}

    /**
	 * Gets whether all types on the 'from' side of this relationship are
	 * allowed. If false, then only the ALLOWED TYPES are allowed.
	 *
	 * @param context
	 *            the context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @return boolean - indicates if all types are allowed
	 * @throws MatrixException
	 *             if operation fails
	 *
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	 public boolean getFromAllTypesAllowed(Context context, boolean hidden)
			throws MatrixException {
		check(MX_DEPRECATE_HIDDEN);
		if (_constructedFromList)
			return _fromAll;

		try {
			if (_attribs == null || _hidden != hidden) {
				_attribs = getRelationshipType(context).open(context.getSession(),
						getName(), hidden || isDeprecated(MX_DEPRECATE_HIDDEN));
				_hidden = hidden || isDeprecated(MX_DEPRECATE_HIDDEN);
			}
		} catch (Exception error) {
			throw new MatrixException(error);
		}
		return _attribs.fromAll;

	}

    /**
     * Gets a BusinessTypeList object containing all the business types on the 'from'
     * side of this relationship.  This list represents only the FROMALLOWED types,
     * not the FROMALL types.
     * @param context The context to use.
     * @return BusinessTypeList the business types to which this can connect.
     * @exception MatrixException if operation fails.
     */
      public BusinessTypeList getFromTypes (Context context)
        throws MatrixException
    {
    	String[] names;

    	if (_constructedFromList)
    		names = _fromTypes;
    	else {
    		try {
            	if (_attribs == null)
    				_attribs = getRelationshipType(context).open(context.getSession(), getName(), false);
        	}
        	catch (Exception ex) {
        		throw new MatrixException(ex);
        	}

        	names = _attribs.fromTypes;
    	}

        // Sized to the name count and bound to the context's vault, as on the 'to' side.
        BusinessTypeList typelist = new BusinessTypeList (names.length);
        for (int i=0; i < names.length; i++)
            typelist.add(new BusinessType (names[i], context.getVault()));

        return typelist;
	}

    /**
	 * Gets a BusinessTypeList object containing all the business types on the
	 * 'from' side of this relationship. This list represents only the
	 * FROMALLOWED types, not the FROMALL types.
	 * @param context
	 *            the context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @return BusinessTypeList the business types to which this can connect
	 * @exception MatrixException
	 *                if operation fails
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	public BusinessTypeList getFromTypes(Context context, boolean hidden)
			throws MatrixException {
		check(MX_DEPRECATE_HIDDEN);
		String[] names;

		if (_constructedFromList)
			names = _fromTypes;
		else {
			try {
				if (_attribs == null || _hidden != hidden) {
					_attribs = getRelationshipType(context).open(context.getSession(),
							getName(), hidden || isDeprecated(MX_DEPRECATE_HIDDEN));
					_hidden = hidden || isDeprecated(MX_DEPRECATE_HIDDEN);
				}
			} catch (Exception error) {
				throw new MatrixException(error);
			}

			names = _attribs.fromTypes;
		}

		BusinessTypeList typelist = new BusinessTypeList(names.length);
		for (int i = 0; i < names.length; i++)
			typelist.add(new BusinessType(names[i], context.getVault()));

		return typelist;

	}

    /**
     * Returns the relationship type's 'from' direction meaning.
     * @exception MatrixException if operation fails.
     * @return String
     */
    public String getFromMeaning()
        throws MatrixException
    {
    	// Falls back to _attribs, which open() must have loaded for objects not built from a list.
    	if (_constructedFromList)
    		return _fromMeaning;

        return _attribs.fromMeaning;
	}

    /**
	 * Returns the relationship type's 'from' direction meaning.
	 *
	 * @param context
	 *            the context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @return String the contents of the field FROMMEANING
	 * @throws MatrixException
	 *             if operation fails.
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	   public String getFromMeaning(Context context, boolean hidden)
			throws MatrixException {

		check(MX_DEPRECATE_HIDDEN);

		if (_constructedFromList)
			return _fromMeaning;

		try {
			if (_attribs == null || _hidden != hidden) {
				_attribs = getRelationshipType(context).open(context.getSession(),
						getName(), hidden || isDeprecated(MX_DEPRECATE_HIDDEN));

				_hidden = hidden || isDeprecated(MX_DEPRECATE_HIDDEN);
			}
		} catch (Exception error) {
			throw new MatrixException(error);
		}
		return _attribs.fromMeaning;

	}

    /**
     * Gets the relationship type's 'from' revision condition.  The condition
     * gives the action to be performed if the 'to' side of the relationship
     * does a minor revision.
     * @exception MatrixException if operation fails.
     * @return int
     * @see #REVISION_NONE
     * @see #REVISION_FLOAT
     * @see #REVISION_REPLICATE
     */
      public int getFromUponRevision ()
        throws MatrixException
	{
        // Compare against the REVISION_ constants. Like the 'to' side, this needs _attribs to be
        // loaded already.
        return _attribs.fromRevision;
	}

    /**
	 * Gets the relationship type's 'from' revision condition. The condition
	 * gives the action to be performed if the 'to' side of the relationship
	 * does a minor revision.
	 * @param context
	 *            the context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @return int
	 * @throws MatrixException if operation fails.
	 *	@see #REVISION_NONE
	 *	@see #REVISION_FLOAT
	 *	@see #REVISION_REPLICATE
	 *
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	  public int getFromUponRevision(Context context, boolean hidden)
			throws MatrixException {

		check(MX_DEPRECATE_HIDDEN);
		try {
			if (_attribs == null || _hidden != hidden) {
				_attribs = getRelationshipType(context).open(context.getSession(),
						getName(), hidden || isDeprecated(MX_DEPRECATE_HIDDEN));
				_hidden = hidden || isDeprecated(MX_DEPRECATE_HIDDEN);
			}
		} catch (Exception error) {
			throw new MatrixException(error);
		}
		return _attribs.fromRevision;

	}

    /**
     * Gets the relationship type's 'from' side cardinality.  This value determines
     * how many relationships of this type can emanate from the 'from' side of
     * this relationship.
     *	@exception MatrixException if operation fails.
     *	@return int
     *	@see #CARDINALITY_ONE
     *	@see #CARDINALITY_MANY
     */
    public int getFromCardinality()
        throws MatrixException
    {
        // Needs _attribs loaded already; the list constructor does not supply cardinality.
        return _attribs.fromMany;
	}

    /**
	 * Gets the relationship type's 'from' side cardinality. This value
	 * determines how many relationships of this type can emanate from the 'from'
	 * side of this relationship.
	 * @param context
	 *            the context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @return int
	 * @throws MatrixException if operation fails.
	 *	@see #CARDINALITY_ONE
	 *	@see #CARDINALITY_MANY
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	public int getFromCardinality(Context context, boolean hidden)
			throws MatrixException {

		check(MX_DEPRECATE_HIDDEN);
		try {
			if (_attribs == null || _hidden != hidden) {
				_attribs = getRelationshipType(context).open(context.getSession(),
						getName(), hidden || isDeprecated(MX_DEPRECATE_HIDDEN));
				_hidden = hidden || isDeprecated(MX_DEPRECATE_HIDDEN);
			}
		} catch (Exception error) {
			throw new MatrixException(error);
		}
		return _attribs.fromMany;

	}

    /**
     * Opens this relationship type so that detailed attribute
     * information can be retrieved.
     * @param context The context to use.
     * @exception MatrixException if operation fails.
     */
    @Override
    public void open (Context context)
        throws MatrixException
	{
		// Plain open loads without hidden types unless the hidden category is deprecated.
		open(context, false);
	}

    /**
	 * Opens this relationship type so that detailed attribute information can be
	 * retrieved.
	 * @param context
	 *            the context to use
	 * @param hidden
	 *            whether hidden types are included
	 * @throws MatrixException
	 *             if operation fails.
	 *
	 *
	 * @Deprecated
	 */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	public void open(Context context, boolean hidden) throws MatrixException {

		check(MX_DEPRECATE_HIDDEN);

		// Records the caller's flag as given, while the load below may widen it to include hidden
		// types.
		_hidden = hidden;

		try {
			_attribs = getRelationshipType(context).open(context.getSession(), getName(), hidden || isDeprecated(MX_DEPRECATE_HIDDEN));
			// Taken from the loaded definition, and forced true once the hidden category is
			// deprecated. The getters for attributes, methods and forms pass this flag on.
			_isHidden = _attribs.isHidden || isDeprecated(MX_DEPRECATE_HIDDEN);
		} catch (Exception error) {
			throw new MatrixException(error);
		}
	}

    /**
     * Closes this relationship type and releases the cached data.
     * @param context The context to use.
     * @exception MatrixException the operation failed
     */
      @Override
      public void close (Context context)
        throws MatrixException
	{
        // Releases the handle and the detail cache together. Afterwards the getters without a
        // context only work on list-built objects, for the fields the list supplied.
        setObject(null);
        _attribs = null;
	}

    /**
     * Not supported for relationship types.
     * @param context The context to use.
     * @exception MatrixException always thrown - not implemented
     */
      public void remove (Context context)
        throws MatrixException
	{
        // Always throws, so relationship types cannot be removed through this class.
        throw new MatrixException ("not implemented");
	}

    /**
     * Not supported for relationship types.
     * @param context the context to use.
     * @exception MatrixException always thrown - not implemented
     */
      public void update (Context context)
        throws MatrixException
	{
        // Always throws, so relationship types cannot be changed through this class.
        throw new MatrixException ("not implemented");
	}


    //
    // procedures unique to the common base interface
    //
    private bosRelationshipType getRelationshipType(Context context)
        throws Exception
    {
        // The database handle is allocated once per object and kept through setObject. close()
        // drops it, so the next call allocates a fresh one.
        bosRelationshipType relType = (bosRelationshipType)getObject();
        if (relType == null) {
            relType = context.getInterface().allocRelationshipType(context.getSession());
            setObject(relType);
        }
        return relType;
    }

	/**
	 *
	 * Return TRUE if object was constructed from a list, which means
	 * fewer fields are available locally.
	 * @return whether this object was constructed from a list
	 */
	public boolean hasExtraData() {
		// True means the object was built from a list entry and holds the summary fields locally.
		return _constructedFromList;
	}

    /**
     *	Retrieves all of this relationship's parent relationship types.
     *  @param context The context to use.
     *  @exception MatrixException if operation fails
     *  @return StringList
     */
      @Override
      public StringList getParents (Context context)
        throws MatrixException
	{
		try {
            // Parents are queried with _hidden, the flag recorded by open() or the deprecated
            // getters, not with _isHidden.
            return StringList.create(getRelationshipType(context).getParents(context.getSession(),
                    getName(), _hidden));
		}
    	catch (Exception ex) {
    		throw MatrixException.wrapIfNeeded(ex);
    	}
	}

    /**
     *	Retrieves all of this relationship's child relationship types.
     *	@param context The context to use.
     *	@exception MatrixException if operation fails
	 *  @return RelationshipTypeList
     */
      public RelationshipTypeList getChildren (Context context)
        throws MatrixException
	{
    	try {
			// Also filtered by _hidden. The children come back as list entries, so they carry only
			// summary data until opened.
			bosRelationshipTypeSt[] children = getRelationshipType(context).getChildren(
					context.getSession(), getName(), _hidden);
			return new RelationshipTypeList(children);
		} catch (Exception error) {
			throw new MatrixException(error);
		}
	}

    /**
     *	Determines if this CommonBase has children or not.
     *	@param context The context to use.
     *	@exception MatrixException if operation fails
     */
      @Override
      public boolean hasChildren (Context context)
        throws MatrixException
	{
    	try {
    		// Always asks the database. The field is refreshed as a side effect rather than used
    		// as a cache.
    		_hasChildren = getRelationshipType(context).hasChildren(context.getSession(), getName());
	    	return _hasChildren;
		} catch (Exception error) {
			throw new MatrixException(error);
		}
	}


    /**
     *	Retrieves this relationship type's attribute types.
	 *	@param  context The context to use.
     *	@exception MatrixException if operation fails
	 *  @return AttributeTypeList
     */
      @Override
      public AttributeTypeList getAttributeTypes (Context context)
        throws MatrixException
	{
		// Uses the hidden flag of the loaded definition and goes through the deprecated overload,
		// so its deprecation check runs here too.
		return getAttributeTypes(context, _isHidden);
	}

    /**
     *	Retrieves this relationship type's attribute types.
     *	@param  context The context to use.
     *  @param  hidden  if true, get hidden attributes.
     *	@exception MatrixException if operation fails
	 *  @return AttributeTypeList
	 *
	 *	@Deprecated use {@link #getAttributeTypes(Context)} instead.
     */
	@Deprecated(since = "24x-FD01", forRemoval = true)
	 public AttributeTypeList getAttributeTypes(Context context, boolean hidden)
			throws MatrixException {

		check(MX_DEPRECATE_HIDDEN);
		try {
			// With the hidden category deprecated, hidden attributes are always included.
			String[] names = getRelationshipType(context).getAttributes(
					context.getSession(), getName(),
					hidden || isDeprecated(MX_DEPRECATE_HIDDEN));
			// Only attribute names are returned. Each AttributeType is built from its name alone.
			AttributeTypeList types = new AttributeTypeList(names.length);
			for (int i = 0; i < names.length; i++) {
				types.add(new AttributeType(names[i]));
			}

			return types;
		} catch (Exception error) {
			throw new MatrixException(error);
		}
	}

	/**
	 * Gets a list of all programs on this type.
	 * @param context the context to use
	 * @return ProgramList
	 * @throws MatrixException if operation fails
	 */
      @Override
      public ProgramList getMethods(Context context)
        throws MatrixException {
		// Includes closed programs by default.
		return getMethods(context, true);
	}

	/**
	 * Gets a list of all programs on this type.
	 * @param context the context
	 * @param withClosed if true includes closed programs
	 * @return ProgramList
	 * @throws MatrixException if operation fails
	 */
      @Override
      public ProgramList getMethods(Context context, boolean withClosed)
        throws MatrixException {

		try {
			// Filtered by _isHidden, which stays at its default until open() or the list
			// constructor sets it.
			bosProgramSt[] list = getRelationshipType(context).getMethods(
					context.getSession(), getName(), _isHidden, withClosed);

			ProgramList methods = new ProgramList(list.length);
			for (int i = 0; i < list.length; i++)
				methods.add(new Program(list[i]));

			return methods;

		} catch (Exception exc) {
			throw new MatrixException(exc);
		}

    }

	/**
	 * Gets a list of all forms on this object.
	 * @param context
	 * @return FormList
	 * @throws MatrixException
	 *
	 * @Deprecated
	 */
	@Override
	@Deprecated(forRemoval = true)
	public FormList getForms(Context context) throws MatrixException {

		try {
			// Includes global forms and does not bypass the MQL trigger.
			return getFormList(context, _isHidden,true,false);
		} catch (Exception error) {
			throw new MatrixException(error);
		}
	}


    /**
	 * Retrieves a list of forms associated with this relationship type.
	 *
	 * @param context
	 *            The context to use
	 * @param hidden
	 *            whether hidden forms are included
	 * @param global
	 *            TRUE to include global forms, application, and mql
	 * @param bypass
	 *            TRUE to bypass MQL trigger
	 * @exception MatrixException
	 *                if operation fails
	 *	@return FormList
	 *
	 * @Deprecated
	 */
	@Override
	@Deprecated(since = "24x-FD01", forRemoval = true)
	public FormList getFormList(Context context, boolean hidden,
			boolean global, boolean bypass) throws MatrixException {

		check(MX_DEPRECATE_HIDDEN);

		try {
			// Hidden forms are always included once the hidden category is deprecated.
			return new FormList(getRelationshipType(context).getForms(
					context.getSession(), getName(),
					hidden || isDeprecated(MX_DEPRECATE_HIDDEN), global,
					bypass));
		} catch (Exception error) {
			throw new MatrixException(error);
		}

    }

	/**
	 * This will return a boolean value of true if the Relationship type is
	 * abstract other return will be false.
	 * @param context
	 * @return boolean
	 * @throws MatrixException
	 */

	@Override
	public boolean isAbstract(Context context) throws MatrixException {
		// Stays false only when no result arrives, and in that case the exception is rethrown
		// instead.
		boolean isAbstract = false;
		try {
			isAbstract = getRelationshipType(context).isAbstract(context.getSession(),
					this.getName());
		} catch (Exception error) {
			throw new MatrixException(error);
		}
		return isAbstract;
	}

	/**
	 * Returns a list of all UniqueKey objects for this relationship type.
	 * If getChildren is true, then includes all UniqueKey objects
	 * for all children of this type.
	 *
	 * @param	context the context to use
	 * @param	getChildren if true, get all Unique Key objects for all Children
	 *
	 * @return	UniqueKeyList - empty if no Unique Keys present
	 * @throws	MatrixException
	 */
	public UniqueKeyList getUniqueKeys(Context context, boolean getChildren) throws MatrixException {
		try {
			// The name alone identifies the type. When getChildren is true, keys of child types
			// are included too.
			return UniqueKey.getUniqueKeys(context, this.getName(), true, getChildren);
		} catch (Exception error) {
			throw new MatrixException(error);
		}
	}

	/**
	 * @return	class name "relationship"
	 */
    @Override
    protected String getClassName() { return "relationship"; }
}
