package matrix.db;

import com.dassault_systemes.platform.util.KNLDeprecated;
import com.calnera.jdl.bosLattice;
import com.calnera.jdl.bosLatticeAttrbSt;
import com.calnera.jdl.bosVaultSt;

import matrix.util.MatrixException;

/**
 * The <code>Vault</code> class represents a lattice.  Lists of lattices are
 * obtained by calling one of the <code>getVaults</code> methods.
 */
public final class Vault extends ErrorObject<Vault>
{
  /**
   * The attributes of the opened lattice.
   */
	private bosLatticeAttrbSt _attribs = null;
	/**
	 * Zero unless the name-and-server constructor is used.
	 */
	private int _server = 0;
	
  
  /**
   * Constructs a new <code>Vault</code> object from a name and a transaction flag.
   * @param name    the name of the <code>Vault</code> that is to be constructed
   * @param trans   <code>true</code> if a transaction is active, <code>false</code> otherwise
   */
  public Vault(String name, boolean trans)
  {
    super(name, trans);
    	_server = 0;
  }

  /**
   * Constructs a new <code>Vault</code> object from a name.
   * @param name  the name of the <code>Vault</code> that is to be constructed
   */
  public Vault(String name)
  {
    super(name, false);
    _server = 0;
  }
 
  /**
   * Constructs a new <code>Vault</code> object from a name and a server number
   * @param name    the name of the <code>Vault</code> that is to be constructed
   * @param server  the server number
   */
  public Vault(String name, int server) {
		// Unlike the other constructors, this one uses the single-argument superclass constructor.
		super(name);
		_server = server;
  }
  
  public int getServer() {
		return _server;
	}

  
  /**
   * Gets a list of lattices.
   * @param context matrix.db.Context to use for this operation.
   * @param trans   <code>true</code> if a transaction is active, <code>false</code> otherwise.  
   * @return        matrix.db.VaultList of existing lattices.
   * @throws        MatrixException if error occurs on server
   */
  public static VaultList getVaults(Context context, boolean trans) 
    throws MatrixException
  {
    return getVaults(context, trans, false);
  }

  /**
   * Gets a list of lattices.
   * @param context matrix.db.Context to use for this operation.
   * @param trans   <code>true</code> if a transaction is active, <code>false</code> otherwise.  
   * @param hidden  not used; hidden lattices are never requested explicitly.
   * @return        matrix.db.VaultList of existing lattices.
   * @throws        MatrixException if error occurs on server
   * 
   * @deprecated since 24x-FD01
   */
  @Deprecated(since = "24x-FD01", forRemoval = true)
  public static VaultList getVaults(Context context, 
                                    boolean trans,
                                    boolean hidden) 
    throws MatrixException
  {
	  KNLDeprecated.check(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN);
	  // The hidden argument is ignored; false is always passed on.
	  return getVaults(context, trans, false, null);
  }
  
  /**
   * Gets a list of lattices.
   * @param context matrix.db.Context to use for this operation.
   * @param trans   <code>true</code> if a transaction is active, <code>false</code> otherwise.  
   * @param hidden  <code>true</code> to show hidden lattices, <code>false</code> otherwise.
   * @param partition - the virtual partition in which lattices are to be fetched
   * @return        matrix.db.VaultList of existing lattices.
   * @throws        MatrixException if error occurs on server
   * 
   * @deprecated since 24x-FD01
   */
  @Deprecated(since = "24x-FD01", forRemoval = true)
  public static VaultList getVaults(Context context, 
                                  boolean trans,
                                  boolean hidden,
                                  String   partition) 
		  throws MatrixException
		  {
	  KNLDeprecated.check(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN);
	  bosVaultSt[] vaults;

		  try
		  {
		    // A new lattice handle is allocated on every call; it is not cached on any Vault.
		    bosLattice lat = context.getInterface().allocLattice(context.getSession());

		    // When trans is true, listAll is used and partition is ignored, so partition applies
		    // only outside a transaction.
		    if (trans) {
		      // Hidden lattices are also requested whenever the hidden-lattice deprecation
		      // category is active, whatever the hidden argument says.
		      vaults = lat.listAll(context.getSession(), hidden || KNLDeprecated.isDeprecated(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN));
		    } else if (partition!=null) {
		      vaults = lat.listInPartition(context.getSession(), partition, hidden || KNLDeprecated.isDeprecated(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN));
		    } else {
		      vaults = lat.list(context.getSession(), hidden || KNLDeprecated.isDeprecated(KNLDeprecated.Category.MX_DEPRECATE_HIDDEN));
		    }
		    return VaultList.create(vaults);
		  }
		  catch(Exception e)
		  {
		    throw new MatrixException(e);
		  }
		  }

  /**
   * Gets a lattice's description.
   * @param context matrix.db.Context to use for this operation.  
   * @return        the description.
   */
  public String getDescription(Context context) 
    throws MatrixException
  {
    // _attribs is set only by open and cleared by close. This method, getHost and getPath
    // therefore throw NullPointerException unless the lattice is open. The context argument is
    // unused.
    return _attribs.description;
  }

  /**
   * Gets a lattice's host name.
   * @param context matrix.db.Context to use for this operation.
   * @return        the host name.
   */
  public String getHost(Context context)
    throws MatrixException
  {
    return _attribs.host;
  }

  /**
   * Gets a lattice's path.
   * @param context matrix.db.Context to use for this operation.  
   * @return        the path.
   */
  public String getPath(Context context)
    throws MatrixException
  {
    return _attribs.path;
  }

  /**
   * Always returns 0.
   * @param context matrix.db.Context to use for this operation.  
   * @return        0.
   * 
   * @deprecated since R427
   */
  @Deprecated(since = "R427", forRemoval = true) 
  public short getNumberOfContainers(Context context)
    throws MatrixException
  {
	  return 0;
  }

  /**
   * Open a lattice.
   * @param context matrix.db.Context to use for this operation.  
   * @throws        MatrixException if error occurs on server
   */
  @Override
  public void open(Context context)
    throws MatrixException
  {
    try
    {
      _attribs = getVault(context).open(context.getSession(), getName());
    }
    catch(Exception e)
    {
      throw new MatrixException(e);
    }
  }

  /**
   * Close an open lattice.
   * @param context matrix.db.Context to use for this operation.  
   */
  @Override
  public void close(Context context)
    throws MatrixException
  {
    // Dropping the cached handle makes the next open allocate a new one through getVault.
    setObject(null);
    _attribs = null;
  }

  /**
   * Not implemented; always throws.
   * @param context matrix.db.Context to use for this operation.  
   * @throws        MatrixException always
   */
  public void remove(Context context)
    throws MatrixException
  {
    throw new MatrixException("not implemented");
  }

  /**
   * Not implemented; always throws.
   * @param context matrix.db.Context to use for this operation.
   * @throws        MatrixException always
   */
  public void update(Context context)
    throws MatrixException
  {
    throw new MatrixException("not implemented");
  }

  /**
   * Allocates the lattice handle once and caches it with setObject; later calls reuse it until
   * close.
   */
  private bosLattice getVault(Context context)
    throws Exception
  {
    bosLattice lat = (bosLattice) getObject();
    if (lat == null) {
      lat = context.getInterface().allocLattice(context.getSession());
      setObject(lat);
    }
    return lat;
  }


  @Override
  protected String getClassName() {
    return  "vault";
  }
}
