package matrix.db;

import com.dassault_systemes.platform.util.KNLDeprecated;
import com.calnera.jdl.bosBusinessInterface;
import com.calnera.jdl.bosBusinessTypeAttrbSt;
import com.calnera.jdl.bosBusinessTypeSt;
import com.calnera.jdl.bosProgramSt;

import java.util.Arrays;
import java.util.stream.Collectors;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * A BusinessInterface object is an abstracted representation of a Business Interface object in a MatrixOne database. BusinessInterface objects are not used as data objects on which actions are performed in a MatrixOne session. These objects are used to interrogate MatrixOne at the schema level.
 * 
 * <h2>Deprecated Methods</h2>
 * 
 * <p>Behavior surrounding the MX_DEPRECATE_HIDDEN deprecation has been deprecated.</p>
 * <p>The following methods have been deprecated:</p>
 * <ul>
 *   <li>{@link #getBusinessInterfaces(Context, boolean)}</li>
 *   <li>{@link #getBusinessInterfaces(Context, Vault, boolean)}</li>
 *   <li>{@link #getTopLevelBusinessInterfaces(Context, boolean)}</li>
 *   <li>{@link #getTopLevelBusinessInterfaces(Context, Vault, boolean)}</li>
 *   <li>{@link #getForms(Context)}</li>
 *   <li>{@link #getFormList(Context, boolean, boolean, boolean)}</li>
 * </ul>
 */

public final class BusinessInterface extends DerivableType 
{

    /**
     * Filled by open and cleared by close.
     */
    private bosBusinessTypeAttrbSt _attribs = null;

    public BusinessInterface(String name, Vault vault) 
    {
        super(name, vault);
    }

    /**
     * Same as the struct constructor, plus the vault that the lookups below pass by name.
     */
    public BusinessInterface(bosBusinessTypeSt st, Vault vault) 
    {
        this(st);
        _vault = vault;
    }

    public BusinessInterface(bosBusinessTypeSt st) 
    {
        // Takes the hidden, children and methods flags straight from the server struct.
        super(st.name, st.isHidden);
        _hasChildren = st.hasChildren;
        _hasMethods = st.hasMethods;
    }

    public Vault getVault() 
    {
        return _vault;
    }

    /**
     * Return a list of all business interfaces in the context vault.
     *
     * @param context The context from which to obtain a list of business interfaces.
     *        The vault associated with the context indicates which vault to search.
     * @return A business interface list.
     * @throws MatrixException if the operation fails.
     */
    public static BusinessInterfaceList getBusinessInterfaces(Context context) throws MatrixException 
    {
        // The hidden flag sent to the server is the deprecation state itself. Once
        // MX_DEPRECATE_HIDDEN is deprecated, hidden interfaces are always listed. Every item gets
        // the context vault.
        try 
        {
            Vault vault = context.getVault();
            bosBusinessTypeSt[] bizItfList = context.getInterface()
                .allocBusinessInterface(context.getSession())
                .list(context.getSession(), vault.getName(), KNLDeprecated.isDeprecated(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN));
            // Sized to the returned array, so an empty array gives an empty list.
            BusinessInterfaceList businessInterfaceList = new BusinessInterfaceList(bizItfList.length);
            for (int i = 0; i < bizItfList.length; i++) 
            {
                businessInterfaceList.add(new BusinessInterface(bizItfList[i], vault));
            }
            return businessInterfaceList;
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Return a list of all business interfaces in the context vault.
     *
     * Deprecated: will be removed in a future release.
     * Use {@link #getBusinessInterfaces(Context)}
     *
     * @param context The context from which to obtain a list of business interfaces.
     *        The vault associated with the context indicates which vault to search.
     * @param isHidden If true, get information about hidden Business Interfaces.
     * @return A business interface list.
     * @throws MatrixException if the operation fails.
     */
    @Deprecated(since = "24x-FD01", forRemoval = true)
    public static BusinessInterfaceList getBusinessInterfaces(Context context, boolean isHidden) throws MatrixException 
    {
    	// Checks first, then lists. Hidden interfaces are included whenever isHidden is true or
    	// the deprecation is active.
    	KNLDeprecated.check(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN);
    	
    	return getBusinessInterfaces(context, context.getVault(), isHidden || KNLDeprecated.isDeprecated(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN));
    }

    /**
     * Return a list of all business interfaces in the specified vault.
     *
     * @param context The context from which to obtain a list of business interfaces.
     * @param vaultName The name of the vault to search.
     * @return A business interface list.
     * @throws MatrixException if the operation fails.
     */
    public static BusinessInterfaceList getBusinessInterfaces(Context context, String vaultName) throws MatrixException 
    {
    	// The Vault is built from the name alone and shared by every returned item.
    	Vault vault = new Vault(vaultName);
        try 
        {
            bosBusinessTypeSt[] bizItfList = context.getInterface()
                .allocBusinessInterface(context.getSession())
                .list(context.getSession(), vault.getName(), KNLDeprecated.isDeprecated(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN));
            BusinessInterfaceList businessInterfaceList = new BusinessInterfaceList(bizItfList.length);
            for (int i = 0; i < bizItfList.length; i++) 
            {
                businessInterfaceList.add(new BusinessInterface(bizItfList[i], vault));
            }
            return businessInterfaceList;
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Return a list of all business interfaces in the specified vault.
     *
     * Deprecated: will be removed in a future release.
     * Use {@link #getBusinessInterfaces(Context,String)}
     *
     * @param context The context from which to obtain a list of business interfaces.
     * @param vault The vault to search.
     * @param isHidden If true, get information about hidden Business Interfaces.
     * @return A business interface list.
     * @throws MatrixException if the operation fails.
     */
    @Deprecated(since = "24x-FD01", forRemoval = true)
    public static BusinessInterfaceList getBusinessInterfaces(Context context, Vault vault, boolean isHidden)
            throws MatrixException 
    {
    	// Both the admin-vault and hidden deprecation checks run before any server call. Here
    	// isHidden is passed to the server as given.
    	KNLDeprecated.check(KNLDeprecated.Category.MX_ADMIN_VAULT);
    	KNLDeprecated.check(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN);
        try 
        {
            bosBusinessTypeSt[] bizItfList = context.getInterface()
                .allocBusinessInterface(context.getSession())
                .list(context.getSession(), vault.getName(), isHidden);
            BusinessInterfaceList businessInterfaceList = new BusinessInterfaceList(bizItfList.length);
            for (int i = 0; i < bizItfList.length; i++) 
            {
                businessInterfaceList.add(new BusinessInterface(bizItfList[i],vault));
            }
            return businessInterfaceList;
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Return the top-level (parentless) business interfaces in the context vault.
     *
     * @param context The context from which to obtain a list of the top-level business interfaces.
     *        The vault associated with the context indicates which vault to search.
     * @return A business interface list.
     * @throws MatrixException if the operation fails.
     */
    public static BusinessInterfaceList getTopLevelBusinessInterfaces(Context context) throws MatrixException 
    {
        // Resolves the context vault to its name and uses the name-based lookup.
        return getTopLevelBusinessInterfaces(context, context.getVault().getName());
    }

    /**
     * Return the top-level (parentless) business interfaces in the context vault.
     *
     * Deprecated: will be removed in a future release.
     * Use {@link #getTopLevelBusinessInterfaces(Context)}
     *
     * @param context The context from which to obtain a list of the top-level business interfaces.
     *        The vault associated with the context indicates which vault to search.
     * @param isHidden If true, get information about hidden Business Interfaces.
     * @return A business interface list.
     * @throws MatrixException if the operation fails.
     */
    @Deprecated(since = "24x-FD01", forRemoval = true)
    public static BusinessInterfaceList getTopLevelBusinessInterfaces(Context context, boolean isHidden) throws MatrixException 
    {
    	KNLDeprecated.check(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN);
    	return getTopLevelBusinessInterfaces(context, context.getVault(), isHidden || KNLDeprecated.isDeprecated(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN));
    }

    /**
     * Return the top-level (parentless) business interfaces in the specified vault.
     *
     * @param context The context from which to obtain a list of the top-level business interfaces.
     * @param vaultName The name of the vault to search.
     * @return A business interface list.
     * @throws MatrixException if the operation fails.
     */
    public static BusinessInterfaceList getTopLevelBusinessInterfaces(Context context, String vaultName) throws MatrixException 
    {
    	// listTopLevel takes vaultName directly. The Vault object is only attached to the results.
    	Vault vault = new Vault(vaultName);
        try 
        {
            bosBusinessTypeSt[] bizItfList = context.getInterface()
                .allocBusinessInterface(context.getSession())
                .listTopLevel(context.getSession(), vaultName, KNLDeprecated.isDeprecated(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN));
            BusinessInterfaceList businessInterfaceList = new BusinessInterfaceList(bizItfList.length);
            for (int i = 0; i < bizItfList.length; i++) 
            {
                businessInterfaceList.add(new BusinessInterface(bizItfList[i], vault));
            }
            return businessInterfaceList;
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Return the top-level (parentless) business interfaces in the specified vault.
     *
     * Deprecated: will be removed in a future release.
     * Use {@link #getTopLevelBusinessInterfaces(Context,String)}
     *
     * @param context The context from which to obtain a list of the top-level business interfaces.
     * @param vault The vault to search.
     * @param isHidden If true, get information about hidden Business Interfaces.
     * @return A business interface list.
     * @throws MatrixException if the operation fails.
     */
    @Deprecated(since = "24x-FD01", forRemoval = true)
    public static BusinessInterfaceList getTopLevelBusinessInterfaces(Context context, Vault vault,
            boolean isHidden) throws MatrixException 
    {
    	// Only the hidden deprecation is checked here, unlike the Vault variant of
    	// getBusinessInterfaces.
    	KNLDeprecated.check(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN);
        try 
        {
            bosBusinessTypeSt[] bizItfList = context.getInterface()
                .allocBusinessInterface(context.getSession())
                .listTopLevel(context.getSession(), vault.getName(), isHidden);
            BusinessInterfaceList businessInterfaceList = new BusinessInterfaceList(bizItfList.length);
            for (int i = 0; i < bizItfList.length; i++) 
            {
                businessInterfaceList.add(new BusinessInterface(bizItfList[i], vault));
            }
            return businessInterfaceList;
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Return a list of the specified business interface's parents.
     *
     * @param context The context in which to obtain a list of the specified business interface's parents.
     * @return A StringList indicating the names of the parent business interfaces.
     * @throws MatrixException - If the operation fails.
     */
    @Override
    public StringList getParents(Context context) throws MatrixException 
    {
		try 
		{
			// Parent names are looked up in this object's vault, using its own hidden flag.
			return Arrays.asList(getBusinessInterface(context).getParents(context.getSession(), getName(), _vault.getName(), _isHidden)).stream().collect(Collectors.toCollection(StringList::new));
		} 
		catch (Exception ex) 
		{
			throw MatrixException.wrapIfNeeded(ex);
		}
    }

    /**
     * Return a list of the specified business interface's children in the context vault.  The "isHidden" flag handed into the constructor determines whether or not hidden children are also returned.
     *
     * @param context The context from which to obtain a list of business interfaces.
     * @return A business interface list indicating the names of the children in the context vault.
     * @throws MatrixException if the operation fails.
     */
    public BusinessInterfaceList getChildren(Context context) throws MatrixException 
    {
        // Uses the context vault's name, not this object's vault.
        return getChildren(context, context.getVault().getName());
    }

    /**
     * Return a list of the specified business interface's children in the specified vault.  The "isHidden" flag handed into the constructor determines whether or not hidden children are also returned.
     *
     * @param context The context from which to obtain a list of the business interface's children.
     * @param vaultName The name of the vault to search.
     * @return A business interface list indicating the names of the children in the vault specified.
     * @throws MatrixException if the operation fails.
     */
    public BusinessInterfaceList getChildren(Context context, String vaultName) throws MatrixException 
    {
        // Whether hidden children are returned follows this object's _isHidden.
        try 
        {
            bosBusinessTypeSt[] bizItfList = (getBusinessInterface(context)).getChildren(context.getSession(), getName(), vaultName, _isHidden);
            int i = 0;
            BusinessInterfaceList retVal = new BusinessInterfaceList(bizItfList.length);
            while (i < bizItfList.length) 
            {
                retVal.add(new BusinessInterface(bizItfList[i], _vault));
                i++;
            }
            return retVal;
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Returns true if this business interface has children, otherwise returns false.
     *
     * @param context The context from which information about the children of this business interface is retrieved.
     * @return true if this business interface has children.
     * @throws MatrixException if the operation fails.
     */
    @Override
    public boolean hasChildren(Context context) throws MatrixException 
    {
        try 
        {
            // Asks the server each time and overwrites the flag set at construction.
            _hasChildren = getBusinessInterface(context).hasChildren(context.getSession(), getName(), _vault.getName());
            return _hasChildren;
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
    * Gets a string list of this business interface's attribute types.
    * Note: If this business interface derives from another business interface or business object, this method only return attributes directly associated with this business interface.  To get attributes type for the entire hierarchy, use one of the getAttributeTypes methods on Type or BusinessObject.
    *
    * @param context the context
    * @return a AttributeTypeList containing all the attribute types applicable to this business interface
    * @throws MatrixException if the operation fails
    */
    @Override
    public AttributeTypeList getAttributeTypes(Context context) throws MatrixException 
    {
        try 
        {
            // Only names come back. Each AttributeType is built from its name alone.
            String[] attributeNames = (getBusinessInterface(context)).getAttributes(context.getSession(), getName(), _vault.getName(), _isHidden);
            AttributeTypeList retVal = new AttributeTypeList(attributeNames.length);
            for (int i = 0; i < attributeNames.length; i++)
                retVal.add(new AttributeType(attributeNames[i]));
            return retVal;
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Retrieve a list of methods defined for the specified business interface.
     *
     * @param context The context in which to obtain a list of the methods associated with this business interface.
     * @return A list of methods.
     * @throws MatrixException - If the operation fails.
     */
    @Override
    public ProgramList getMethods(Context context) throws MatrixException 
    {
        // Inherited methods are included by default.
        return getMethods(context, true);
    }

    /**
     * Retrieve a list of methods defined for the specified business interface.
     *
     * @param context The context in which to obtain a list of the methods associated with this business interface.
     * @param inherited  If true, methods inherited from parent business interfaces are also retrieved.
     * @return A list of methods.
     * @throws MatrixException - If the operation fails.
     */
    @Override
    public ProgramList getMethods(Context context, boolean inherited) throws MatrixException 
    {
        try 
        {
            bosProgramSt[] programs = getBusinessInterface(context).getMethods(context.getSession(), getName(), _vault.getName(), _isHidden, inherited);
            int numPrograms = programs.length;
            ProgramList retVal = new ProgramList(numPrograms);
            for (int i = 0; i < numPrograms; i++)
                retVal.add(new Program(programs[i]));
            return retVal;
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Get a list of this business interface's forms.
     *
     * @param context The context in which to obtain a list of this business interface's forms.
     * @return A form list.
     * @throws MatrixException - If the operation fails.
     */
    @Override
    @Deprecated
    public FormList getForms(Context context) throws MatrixException 
    {
    	// Goes through getFormList, so the hidden deprecation check also runs here. Parent forms
    	// are included, child forms are not.
    	try
   		{
			return getFormList(context, this._isHidden, true, false);
        }
    	catch (Exception e) 
    	{
           throw new MatrixException(e);
        }
    }

    /**
     * Obtain a list of this business interface's forms.
     *
     * @param context The context in which to obtain a list of this business interface's forms.
     * @param showHiddenItems If true, return the hidden forms associated with this business interface.
     * @param includeParents If true, get the forms of this business interface's parents as well.
     * @param includeChildren If true, get the forms of this business interface's children as well.
     * @return A form list.
     * @throws MatrixException - If the operation fails.
     */    
    @Override
    @Deprecated
    public FormList getFormList(Context context, boolean showHiddenItems, boolean includeParents, boolean includeChildren)
            throws MatrixException 
    {
    	// The check runs before the server call, so it applies even when the call would fail.
    	KNLDeprecated.check(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN);
        try 
        {
            // showHiddenItems is passed as given, not this object's _isHidden.
            return new FormList(getBusinessInterface(context)
                .getForms(context.getSession(), getName(), _vault.getName(), 
		    showHiddenItems, includeParents, includeChildren));
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Indicates whether the business interface may be instantiated directly (concrete) or not (abstract).
     *
     * @param context The context in which to determine this information.
     * @return true if the business interface is abstract.
     * @throws MatrixException - If the operation fails.
     */
    @Override
    public boolean isAbstract(Context context) throws MatrixException 
    {
        // Asked of the server on every call. Nothing is cached.
        try 
        {
            return (getBusinessInterface(context)).isAbstract(context.getSession(), getName(), _vault.getName());
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Retrieve the find-like information of this business interface.
     *
     * @param context The context in which to obtain the information.
     * @return The find-like information.
     * @throws MatrixException if the operation fails.
     */
    public FindLikeInfo getFindLikeInfo(Context context) throws MatrixException 
    {
        // getVault() returns the same _vault the other lookups use.
        try 
        {
            return new FindLikeInfo(
                (getBusinessInterface(context))
                    .getFindLikeInfo(context.getSession(), 
                        getName(),
                        getVault().getName(),
                        _isHidden));
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Open this BusinessInterface object in the specified vault and then retrieve its related attribute set from the MatrixOne database.
     *
     * @param context The context to be associated with this BusinessInterface object.
     * @throws MatrixException - If the operation fails.
     */
    @Override
    public void open(Context context) throws MatrixException 
    {
        // Leaves _isHidden false after a successful open.
        open(context, false);
    }


    /**
     * Open this {@link BusinessInterface} object and retrieve its related attribute set from the MatrixOne database.
     *
     * @param context The context to be associated with this {@link BusinessInterface} object.
     * @param showHiddenItems    If true, assume the interface is hidden.
     * @throws MatrixException if the operation fails.
     */
    public void open(Context context, boolean showHiddenItems) throws MatrixException 
    {
    	// _isHidden and the child and method flags change only after the server open succeeds. On
    	// failure they keep their earlier values.
    	KNLDeprecated.check(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN);
        try 
        {
            _attribs = getBusinessInterface(context).open(context.getSession(), getName(), _vault.getName());
            _isHidden = showHiddenItems;
            super._hasChildren = _attribs.hasChildren;
            super._hasMethods = _attribs.hasMethods;
        } 
        catch (Exception e) 
        {
            throw new MatrixException(e);
        }
    }

    /**
     * Free memory associated with this BusinessInterface object.  After successfully calling this method, you cannot call any other methods of this object.
     *
     * @param context The context in which to close this BusinessInterface object.
     * @throws MatrixException if the operation fails.
     */
    @Override
    public void close(Context context) throws MatrixException 
    {
        // No server call is made. A later call that goes through getBusinessInterface allocates a
        // new JDL object, and _attribs stays null until open runs again.
        setObject(null);
        _attribs = null;
    }

   /**
    * Returns the JDL counterpart of this object. If the JDL object has not yet
    * been allocated, then one is now allocated and associated with the object.
    * @return JDL object counterpart of this object.
    * @throws Exception, in case of an error.
    */
    private bosBusinessInterface getBusinessInterface(Context context)
            throws Exception {
        // Allocated on first use and then reused for every later call on this object.
        bosBusinessInterface businessInterface =
                                                (bosBusinessInterface) getObject();
        if (businessInterface == null) {
            businessInterface = context.getInterface().allocBusinessInterface(
                    context.getSession());
            setObject(businessInterface);
        }
        return businessInterface;
    }

    @Override
    @Deprecated
    public String getImageName() {
   		// The vault's server is appended only when a vault is set.
   		if (_vault != null)
   			return "interface." + getName() + "." + _vault.getServer();
		else
			return "interface." + getName();
    }

    @Override
    protected String getClassName() {
        // Same "interface" prefix that getImageName uses.
        return "interface";
    }
}
