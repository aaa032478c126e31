package matrix.db;

import com.calnera.jdl.bosNameValueSt;
import com.calnera.jdl.bosTransactionInfoSt;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.ParamsBase;

/**
 * Fluent holder of the flags and name/value data sent when a transaction starts; every setter
 * returns this so calls can be chained. It also runs tasks inside a transaction through exec and
 * start.
 */
public final class TransactionParameters
{
  private boolean     _update        = false;
  private boolean     _historyOff    = false;
  private boolean     _triggerOff    = false;
  private boolean 		_allTriggersOff = false;
  private String      _ceStamp       = null;
  private boolean     _nowait         = false;
  private Map<String, String> _data          = null;
  private Map<String, String> _auditinfomap  = new HashMap<String, String>();
  private boolean	  _lowPriorityEvents;
  /**
   * Number of successful execForCommit calls between intermediate commits. It must not be zero,
   * because execForCommit takes the count modulo this value.
   */
  private int 		  _commitSize = 1000;
  /**
   * Set by start. The inner transaction reads these same parameters again when it restarts after
   * an intermediate commit.
   */
  private SelfClosingTransaction	_activeTransaction;
  private TransactionListener.TransactionListenerFunctional _listener;  

  /**     
   * Constructor
   *
   * @deprecated
   */
  @Deprecated
  public TransactionParameters() {
  }

  /** 
   * Constructor
   *
   * @param update
   * @param historyOff - whether to suspend history recording. example history off.
   * @param triggerOff - whether to suspend firing of business object triggers.
   * @param ceStamp
   * @param data
   * 
   * @deprecated
   */
  @Deprecated
  public TransactionParameters(boolean     update,
                               boolean     historyOff,
                               boolean     triggerOff,
                               String      ceStamp,
                               Map<String, String> data)
  {
    _update          = update;
    _historyOff      = historyOff;
    _triggerOff      = triggerOff;
    _ceStamp         = ceStamp;
    _data            = data;
  }

  /** 
   * Constructor
   *
   * @param update
   * @param historyOff - whether to suspend history recording. example history off.
   * @param triggerOff - whether to suspend firing of business object triggers.
   * @param allTriggersOff  - whether to suspend firing of triggers
   * @param ceStamp
   * @param data
   * 
   * @deprecated
   */
  @Deprecated
  public TransactionParameters(boolean     update,
          boolean     historyOff,
          boolean     triggerOff,
          boolean     allTriggersOff,
          String      ceStamp,
          Map<String, String> data)
  {
		_update          = update;
		_historyOff      = historyOff;
		_triggerOff      = triggerOff;
		_allTriggersOff  = allTriggersOff;
		_ceStamp         = ceStamp;
		_data            = data;
  }

  public TransactionParameters setUpdate(boolean update) {
    _update = update;
    return this;
  }
  
  public boolean getUpdate() {
    return _update;
  }

  /**
   * @param historyOff - whether to suspend history recording
   */
  public TransactionParameters setHistoryOff(boolean historyOff) {
		_historyOff = historyOff;
		return this;
	}
  
  public TransactionParameters setHistoryOff()
  {
    return setHistoryOff(true);
  }
  
  /**
   * @return whether to suspend history recording
   */
  public boolean getHistoryOff() {
		return _historyOff;
	}

  /**
   * @param triggerOff - whether to suspend firing of business object triggers.
   */
  public TransactionParameters setTriggerOff(boolean triggerOff) {
		_triggerOff = triggerOff;
		return this;
	}
  
  /**
   * @return whether to suspend firing of business object triggers.
   */
  public boolean getTriggerOff() {
		return _triggerOff;
	}

  public TransactionParameters setTriggerOff() 
  {
    return setTriggerOff(true);
  }

  /**
   * @param allTriggersOff  - whether to suspend firing of triggers
   */
	public TransactionParameters setAllTriggersOff(boolean allTriggersOff) {
		_allTriggersOff = allTriggersOff;
		return this;
	}
	
  /**
   * @return whether to suspend firing of triggers
   */
	public boolean getAllTriggersOff() {
		return _allTriggersOff;
	}

  public TransactionParameters setCeStamp(String ceStamp) {
		_ceStamp = ceStamp;
		return this;
	}

  public String getCeStamp() {
	return _ceStamp;
    }

	public boolean isNoWait() {
		return _nowait;
	}

	public TransactionParameters setNoWait(boolean nowait) {
		_nowait = nowait;
		return this;
	}

  public TransactionParameters addData(String key, String value) {
    if (_data == null) {
      _data = new HashMap<String, String>();
    }
    
    _data.put(key, value);
    return this;
  }
  
  /**
   * When ctx is non-null, the whole parameter set, not only this key, is pushed to the live
   * session at once. With a null ctx the value is only stored here until the next start.
   */
  public TransactionParameters setData(Context ctx, String key, String value) throws MatrixException
  {
    addData(key, value);
    if ( ctx != null )
    {
      try
      {
        ctx.getContext().setTransactionParameters(getBosTransactionInfoSt());
      } 
      catch(Exception e)
      {
        throw new MatrixException(e);
      }
    }
    return this;
  }

  /**
   * The key is kept with an empty value rather than dropped, so the next push carries it as "".
   * With no data map, nothing is changed or pushed, even if ctx is given.
   */
  public TransactionParameters removeKey(Context ctx, String key) throws MatrixException {

    if (_data != null      ) {
      _data.remove(key);
      _data.put(key, "");
      if ( ctx != null )
      {
        try {
        ctx.getContext().setTransactionParameters(getBosTransactionInfoSt());
        } 
        catch(Exception e)
        {
          throw new MatrixException(e);
        }
      }
    }
      return this;
  }
  
  public Map<String, String> getData() {
    return _data;
  }
  
  /**
   * Array order follows the map's key iteration order. A null or empty map gives a zero-length
   * array, not null. Audit info and commit size are not part of the result.
   */
  public bosTransactionInfoSt getBosTransactionInfoSt() {
    bosNameValueSt[] data = new bosNameValueSt[_data == null ? 0 : _data.size()];
                        
    if (_data != null) {
      int i = 0;
          for (String key : _data.keySet()) {
            data[i] = new bosNameValueSt(key, _data.get(key));
            i++;
      }
          }
    
    return new bosTransactionInfoSt(_update, _historyOff, _triggerOff, _ceStamp, _nowait, 
                                    data, _allTriggersOff, _lowPriorityEvents);
        }


  public TransactionParameters setData(Map<String, String> data) {
    _data = data;
    return this;
        }

  /**
   * Get default transaction parameters.
   */
  public static TransactionParameters getParams()
		{
    return new TransactionParameters();
  }

  @Override
  public TransactionParameters clone()
  {
    return (TransactionParameters) ParamsBase.clone(this);
	}
  
  @FunctionalInterface
  public static interface  Task<T> {
    public T exec() throws Exception;
  }

  @FunctionalInterface
  public static interface  VoidTask {
    public void exec() throws Exception;
  }
  
  /**
   * Runs the task in the caller's transaction if one is active; otherwise it starts one and
   * commits it. On failure, any active transaction is aborted, including one the caller started.
   */
  public <T> T exec(Context context, Task<T> task) throws MatrixException
  {
    try
    {
      // if client code did not already start the transaction, start one now
      boolean started = context.isTransactionActive();
      if (!started) 
        context.start(this);
      T t = task.exec();
      if (!started) 
        context.commit();
      return t;
    }
    catch(Throwable e)
    {
      if (context.isTransactionActive()) {
        try {
          context.abort();
        }
        catch(MatrixException me)
        {
          // The abort failure is attached as suppressed, so the task's own error is still the one
          // thrown.
          e.addSuppressed(me);
        }
      }
      throw MatrixException.wrapIfNeeded(e);
    }
  }
  
  /**
   * Same as exec, for callers that cannot declare checked exceptions; every failure is rethrown
   * wrapped in RuntimeException.
   */
  public <T> T lExec(Context context, Task<T> task)  
  {
    try {
      return exec(context, task);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void lExec(Context context, VoidTask  task)
  {
    try {
      exec(context, task);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  public void exec(Context context, VoidTask task) throws MatrixException
  {
    exec(context, () -> {task.exec(); return null;});
  }
  
  public TransactionParameters update()
  {
    return setUpdate(true);
  }
  
/**
 * Start a new transaction. Returns an <code>AutoCloseable</code> instance that will
 * commit the transaction when closed, or abort it if a task failed.
 * 
 * @param context the user context to use for the transaction
 * @return the new transaction
 * @throws MatrixException if it was not possible to start a new transaction
 */
  public SelfClosingTransaction start(Context context) throws MatrixException
  {
    // The listener is registered before context.start so it applies to this transaction. The
    // context's list is cleared right after, also when the start fails, so it does not carry
    // over to later starts.
    if (_listener != null) {
      context.registerTransactionListener(_listener);
    }
    try {
      context.start(this);
      _activeTransaction = new SelfClosingTransaction(context);
    } finally {
      context.clearTransactionListeners();
    }
    return _activeTransaction;
  }
  
  public TransactionParameters setCommitSize(int commitSize)
  {
    _commitSize = commitSize;
    return this;
  }

  
  /**
   * On close this commits unless an exec through this object failed, in which case it aborts. It
   * does nothing if the transaction is no longer active.
   */
  public class SelfClosingTransaction implements AutoCloseable
  {
    private Context _ctx;
    long _count = 0;
    private MatrixException _exception;
    
    public SelfClosingTransaction(Context context)
    {
      _ctx = context;
    }
    
    @Override
    public void close() throws Exception
    {
      if (_ctx.isTransactionActive())
      {
        // A recorded failure forces an abort even when the caller caught and handled the
        // exception.
        if (_exception == null) _ctx.commit();
        else _ctx.abort();
        
        matrix.db.TransactionListenerManager.clearList(_ctx);
      }
    }
    
    public void lExecForCommit(VoidTask task)
    {
      try
      {
        execForCommit(task);
      }
      catch (MatrixException e)
      {
        throw e.getRuntime();
      }
    }
    public void execForCommit(VoidTask task) throws MatrixException
    {
      execForCommit(() -> {task.exec(); return null;});
    }
    public <T> T lExecForCommit(Task<T> task)
    {
      try
      {
        return execForCommit(task);
      }
      catch (MatrixException e)
      {
        throw e.getRuntime();
      }
    }
    public <T> T execForCommit(Task<T> task) throws MatrixException
    {
      // The count rises only after the task returns normally, so a failing task does not advance
      // it. With a commit size of 1000, commits happen after the 1000th, 2000th and later tasks,
      // and each is followed by a restart with these same parameters.
      T t = exec(task);
      _count++;
      // commit and restart the transaction every _commitSize tasks
      if (_count % _commitSize == 0) 
      {
        _ctx.commit();
        _ctx.start(TransactionParameters.this);
      }
      return t;
    }
    public <T> T lExec(Task<T> task)
    {
      try
      {
        return exec(task);
      }
      catch (MatrixException e)
      {
        throw e.getRuntime();
      }
    }
    public void lExec(VoidTask task)
    {
      lExec (() -> {task.exec(); return null;});
    }
    public void exec(VoidTask task) throws MatrixException
    {
      exec(() -> {task.exec(); return null;});
    }
    public <T> T exec(Task<T> task)  throws MatrixException
    {
      try
      {
        return task.exec();
      }
      catch (Exception e)
      {
        // Kept so that close aborts later. It is never reset, so a single failure makes the whole
        // transaction abort.
        _exception = MatrixException.wrapIfNeeded(e);
        throw _exception;
      }
    }
    public long getCurrentCount()
    {
      return _count;
    }
    public int commitSize()
    {
      return _commitSize;
    }
  }

  public TransactionParameters registerTransactionListener(TransactionListener.TransactionListenerFunctional listener) {
    _listener = listener;
    return this;
  }
  public TransactionParameters setAllTriggersOff() {
    return setAllTriggersOff(true);
  }

  public TransactionParameters addAuditInfo(String key, String value) {
    _auditinfomap.put(key,  value);
    return this;
  }
  
  public Map<String, String> getAuditInfo() {
    return _auditinfomap;
  }
  
  public int getCommitSize()
  {
    return _commitSize;
  }
  
}
