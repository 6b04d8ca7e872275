package com.brirodor.server.plugin.macro;

import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.project.BadProjectException;
import com.brirodor.server.project.ServerProject;
import com.brirodor.server.project.ServerProjectConsumer;
import com.brirodor.server.project.ServerProjectNotFoundException;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.project.ServerProjectPoolEvent;
import com.brirodor.server.project.ServerProjectPoolEventListener;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;
import com.brirodor.shared.util.CopyException;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Passes the transactions it receives to other server projects.
 */
public final class MacroPlugin extends AbstractPlugin<Void>
    implements ServerProjectPoolEventListener, ServerProjectConsumer {

  private static final String CFG_PROJECT = "Project";

  private static final String CFG_DEFAULT_PROJECT = "DefaultProject";
  
  private static final String CFG_TARGET_VARIABLES = "TargetVariables";

  private static final String CFG_THREAD_COUNT = "ThreadCount";

  private static final String CFG_QUEUE_SIZE = "QueueSize";

  private static final String CFG_SINGLE_INSTANCE = "SingleInstance";

  /**
   * 0 means transactions are processed on the caller's thread.
   */
  private static final int DEF_THREAD_COUNT = 0;

  /**
   * 1 means a direct hand-off between caller and consumer thread.
   */
  private static final int DEF_QUEUE_SIZE = 1;

  /** Pool of server projects. */
  private final ServerProjectPool mPool = ServerProjectPool.getInstance();

  // --------------------------------------------------------------------------
  // Object Variables
  // --------------------------------------------------------------------------

  /** Parameter holding the name of the server project. */
  private final Parameter mServerProjectNameParameter;

  /** Default server project name. May be null. */
  private final String mDefaultServerProjectName;
  
  private final Parameter[] mParams;
  
  private final String[] mTargetVariables;
  
  private final int mTargetVariableCount;

  /** Number of threads. */
  private final int mThreadCount;

  /** Maximum number of transactions waiting in the queue. */
  private final int mQueueSize;

  /** 
   * Tells if the configuration instances are shared. 
   */
  private final boolean mSingleInstance;

  /** 
   * Tells if this macro plugin synchronizes static data with one server project. 
   * If true, uses a single server project for all the transactions.
   */
  private final boolean mIsStaticSync;

  // --------------------------------------------------------------------------
  // Object Variables - Shared across Instances (if enabled)
  // --------------------------------------------------------------------------

  /** Default transaction consumer (if ThreadCount = 0). */
  private TransactionConsumer mTrxConsumer;

  /** Blocking queue to hold the transactions in progress. */
  private BlockingQueue<Transaction> mQueue;

  /** Array of transaction consumers (Runnables). */
  private TransactionConsumer[] mTrxConsumers;

  /** Array of transaction consumer threads which run all the consumers. */
  private Thread[] mTrxConsumerThreads;

  /** Counts how many consumer threads are still alive. */
  private AtomicInteger mTrxConsumerThreadCount;
  
  /** Reusable server project in static sync mode, otherwise null. */
  private ServerProject mStaticServerProject;
  
  /** Revision of the above reusable server project. */
  private int mStaticServerProjectRevision;
  
  // --------------------------------------------------------------------------
  // Constructor and Factory Methods
  // --------------------------------------------------------------------------

  /**
   * Constructor.
   *
   * @param pConfig configuration
   * @param pParams additional parameters passed to the macro plugin
   * @throws ConfigurationException if the configuration is not correct
   */
  public MacroPlugin(PluginConfiguration pConfig, Object... pParams) throws ConfigurationException {
    super(pConfig);

    // setup target variables and validate number of parameters
    mTargetVariables = pConfig.getTrimmedCsvValues(CFG_TARGET_VARIABLES);
    mTargetVariableCount = mTargetVariables.length;
    // With target variables configured there must be one parameter per variable. Without them, at
    // most one parameter is allowed, and it names the server project.
    if ((mTargetVariableCount > 0 && pParams.length != mTargetVariableCount) 
        || (mTargetVariableCount == 0 && pParams.length > 1)) {
      throw new ConfigurationException("the number of parameters (" + pParams.length + ") "
          + "does not match the number of " + CFG_TARGET_VARIABLES + " (" + mTargetVariableCount + ")");
    }
    
    // Empty when no target variables are configured. A single parameter then names the project and
    // is not stored here.
    mParams = new Parameter[mTargetVariableCount];
    for (int i = 0; i < mTargetVariableCount; i++) {
      mParams[i] = new Parameter(pParams[i]);
    }
    
    // setup name of server project
    mServerProjectNameParameter = (mTargetVariableCount == 0 && pParams.length == 1) 
        ? new Parameter(pParams[0])
        : new Parameter(pConfig.getTrimmedRequiredValue(CFG_PROJECT));
        
    // A literal project name is fixed, so no default is needed.
    if (mServerProjectNameParameter.isLiteral()) {
      mDefaultServerProjectName = null;
    } else {
      String vDefaultValue = pConfig.getTrimmedValue(CFG_DEFAULT_PROJECT);
      // Surrounding quotes are stripped, so "\"Fallback\"" becomes Fallback. The length check
      // keeps a lone quote character from being cut to nothing.
      if (vDefaultValue != null && vDefaultValue.length() >= 2
          && vDefaultValue.startsWith("\"") 
          && vDefaultValue.endsWith("\"")) {
        vDefaultValue = vDefaultValue.substring(1, vDefaultValue.length() - 1);
      }
      mDefaultServerProjectName = vDefaultValue;
    }

    // setup number of threads and size of blocking queue
    mThreadCount = pConfig.getValue(CFG_THREAD_COUNT, DEF_THREAD_COUNT);
    if (mThreadCount < 0) {
      throw new ConfigurationException("invalid " + pConfig.getParameter(CFG_THREAD_COUNT) + ": "
          + mThreadCount);
    }

    mQueueSize = pConfig.getValue(CFG_QUEUE_SIZE, DEF_QUEUE_SIZE);
    if (mQueueSize < 0) {
      throw new ConfigurationException("invalid " + pConfig.getParameter(CFG_QUEUE_SIZE) + ": "
          + mQueueSize);
    }

    // Setup single instance
    mSingleInstance = pConfig.getValue(CFG_SINGLE_INSTANCE, false);

    // Setup synchronization type
    mIsStaticSync = mThreadCount == 0 
        && mServerProjectNameParameter.getLiteralValue() != null;
    
    // Initialize plug-in
    initialize();

    // Listen to server project pool
    ServerProjectPool.addEventListener(this);
  }

  /**
   * Returns a new instance of this macro plugin.
   */
  @Override
  public MacroPlugin copy() throws CheckedPluginException, InterruptedException {
    MacroPlugin plugin = (MacroPlugin) super.copy();

    // Initialize plug-in
    if (!mSingleInstance) {
      // With mSingleInstance set, the copy gets no consumers, threads or listener registration of
      // its own.
      plugin.initialize();

      // Copy static server project
      if (mIsStaticSync) {
        ServerProject vProject = getStaticServerProject();
        if (vProject != null) {
          try {
            // Each instance owns its static project. The recorded revision lets
            // getReusableWithDefault detect when it is outdated.
            plugin.mStaticServerProject = vProject.copy();
            plugin.mStaticServerProjectRevision = plugin.mStaticServerProject.getRevision();
          } catch (CopyException e) {
            // An interrupt during copying is rethrown as itself rather than wrapped.
            if (e.getCause() instanceof InterruptedException) {
              throw (InterruptedException) e.getCause();
            } else {
              throw new CheckedPluginException(
                  "could not create a new instance of Macro plug-in: " + e.getMessage());
            }
          }
        }
      }

      // Listen to server project pool
      ServerProjectPool.addEventListener(plugin);
    }

    return plugin;
  }

  /**
   * Initialize this plug-in.
   */
  private void initialize() {
    if (mThreadCount == 0) {
      mTrxConsumer = new TransactionConsumer(0);
    } else {
      // Choose the best strategy to buffer the transactions
      switch (mQueueSize) {
      // Queue size 0 gives an unbounded queue, 1 gives a direct hand-off with no buffering, and
      // larger values a bounded buffer.
      case 0:
        mQueue = new LinkedBlockingQueue<Transaction>();
        break;
      case 1:
        mQueue = new SynchronousQueue<Transaction>();
        break;
      default:
        mQueue = new ArrayBlockingQueue<Transaction>(mQueueSize);
        break;
      }

      // Start the transaction consumer threads
      mTrxConsumers = new TransactionConsumer[mThreadCount];
      mTrxConsumerThreads = new Thread[mThreadCount];
      // Created before the consumers, whose constructors increment it, so the count reaches
      // mThreadCount before any thread starts.
      mTrxConsumerThreadCount = new AtomicInteger();

      for (int i = 0; i < mThreadCount; i++) {
        mTrxConsumers[i] = new TransactionConsumer(i);
        mTrxConsumerThreads[i] = new Thread(mTrxConsumers[i], "[" + getName() + "] "
            + TransactionConsumer.class.getSimpleName() + "(" + i + ")");
      }

      // Start all the threads only after successful initialization of all threads
      for (int i = 0; i < mThreadCount; i++) {
        // Started only after every consumer and thread exists, so a failure while building them
        // leaves no thread running.
        mTrxConsumerThreads[i].start();
      }
    }
  }

  // --------------------------------------------------------------------------
  // Method
  // --------------------------------------------------------------------------

  @Override
  public Void onProcess(Transaction pTrx) throws CheckedPluginException, InterruptedException {
    // Set only when ThreadCount is 0, so the transaction is processed on the caller's thread.
    if (mTrxConsumer != null) {
      try {
        mTrxConsumer.consume(pTrx);
      } catch (CheckedPluginException e) {
        handleError(pTrx, e.getMessage());
      }
    } else if (mTrxConsumerThreadCount.get() == 0) {
      // All consumer threads have exited, so nothing would ever take from the queue.
      handleError(pTrx, "no consumer thread running");
    } else {
      // The queued copy is processed after onProcess returns, so the consumer thread works on its
      // own copy.
      Transaction vAsyncTrx = pTrx.copy(Transaction.CopyStrategy.ASYNC_PROCESSING);

      try {
        // Blocks while the queue is full, or until a consumer takes the transaction when the queue
        // size is 1.
        mQueue.put(vAsyncTrx);
        // Once queued, the copy belongs to the consumer thread that terminates it. Clearing the
        // local keeps the finally block from terminating it as well.
        vAsyncTrx = null;
      } finally {
        // Reached only when put failed, e.g. on interrupt, so the copy would otherwise never be
        // terminated.
        if (vAsyncTrx != null) {
          vAsyncTrx.terminate();
        }
      }

      // Literal parameters have no variable to mark.
      if (!mServerProjectNameParameter.isLiteral()) {
        pTrx.setConsumed(mServerProjectNameParameter.getVariableName());
      }
      
      for (Parameter p : mParams) {
        if (!p.isLiteral()) {
          pTrx.setConsumed(p.getVariableName());
        }
      }
    }

    return null;
  }

  @Override
  public void terminate() {
    super.terminate();

    // Remove event listener
    ServerProjectPool.removeEventListener(this);

    // Terminate resources
    if (!mSingleInstance || this == mModel) {
      // Terminate reusable server project
      ServerProject vProject = getStaticServerProject();
      // Only a project that is not its own model is terminated.
      if (vProject != null && vProject != vProject.getModel()) {
        vProject.terminate();
      }

      // Wait for all the transaction consumers to finish processing
      try {
        // Buffered transactions up to the current pool revision get a chance to finish before the
        // threads are interrupted.
        waitUntilFinish(mPool.getRevision());
      } catch (TimeoutException e) {
        logError("reached timeout while waiting to finish processing buffered transactions");
      } catch (InterruptedException e) {
        logError("interrupted while waiting to finish processing buffered transactions");
      }

      // Stop the consumer threads
      if (mTrxConsumerThreads != null) {
        for (Thread t : mTrxConsumerThreads) {
          if (t != null) {
            // The interrupt ends the blocking take, and join waits until the thread has
            // decremented the live count.
            t.interrupt();

            try {
              t.join();
            } catch (InterruptedException e) {
              logError("failed interrupting thread " + t.getName());
            }
          }
        }
      }

      // If the queue is not empty, terminate all the remaining transactions
      if (mQueue != null && !mQueue.isEmpty()) {
        logError("timeout reached while terminating, could not process the last " 
            + mQueue.size() + " transactions from the queue");

        Transaction vTrx;
        // Transactions still queued are copies owned by this plugin, so they are terminated here.
        while ((vTrx = mQueue.poll()) != null) {
          vTrx.terminate();
        }
      }
    }
  }

  @Override
  public ServerProject getStaticServerProjectModel() {
    // Copies report the static project of the model.
    return ((MacroPlugin) mModel).getStaticServerProject();
  }

  /**
   * @return the Reusable associated to this macro plugin
   */
  private ServerProject getStaticServerProject() {
    if (!mIsStaticSync) {
      return null;
    } else {
      // mIsStaticSync implies mThreadCount == 0, so mTrxConsumer exists here. Its lock also guards
      // the refresh in getReusableWithDefault and in onEvent.
      mTrxConsumer.mLock.lock();
      try {
        return mStaticServerProject;
      } finally {
        mTrxConsumer.mLock.unlock();
      }
    }
  }
  
  // --------------------------------------------------------------------------
  // Notification Methods
  // --------------------------------------------------------------------------

  @Override
  public void onEvent(ServerProjectPoolEvent pEvent, Map<String, ServerProject> pProjects)
      throws EventException {
    ServerProject vServerProject = pProjects.get(getServerProject());
    boolean vContainsThisPlugin = vServerProject != null 
        && vServerProject.getPlugins().contains(this);

    switch (pEvent) {
    case BEFORE_UPDATE:
      if (vContainsThisPlugin) {
        String vStaticServerProjectName = mServerProjectNameParameter.getLiteralValueAsString();

        // Null when the project name comes from a variable.
        if (vStaticServerProjectName != null && !pProjects.containsKey(vStaticServerProjectName)) {
          throw new EventException(new BadProjectException(getServerProject(), "invalid plugin '"
              + getName() + "': server project '" + vStaticServerProjectName + "' not found"));
        }

        if (mDefaultServerProjectName != null 
            && !pProjects.containsKey(mDefaultServerProjectName)) {
          throw new EventException(new BadProjectException(getServerProject(), "invalid plugin '"
              + getName() + "': server project '" + mDefaultServerProjectName + "' not found"));
        }
      }
      break;
    case AFTER_UPDATE_MACROS:
      if (vContainsThisPlugin && mIsStaticSync) {
        String vStaticServerProjectName = mServerProjectNameParameter.getLiteralValueAsString();

        // A target that is this project itself or already among its dependent projects is neither
        // copied nor linked.
        if (!vStaticServerProjectName.equals(getServerProject())
            && !vServerProject.getDependentProjects().contains(vStaticServerProjectName)) {
          ServerProject vStaticServerProject = pProjects.get(vStaticServerProjectName);
          
          if (vStaticServerProject == null) {
            throw new EventException(new BadProjectException(getServerProject(), "invalid plugin '"
                + getName() + "': server project '" + vStaticServerProjectName + "' not found"));
          }
          
          ServerProject vOldStaticServerProject = getStaticServerProject();
          
          // Check if reusable is outdated
          if (vOldStaticServerProject == null 
              || vOldStaticServerProject.getRevision() != vStaticServerProject.getRevision()) {

            try {
              // The copy is made before taking the lock, so consumers are not blocked during
              // copying.
              ServerProject vNewStaticServerProject = vStaticServerProject.copy();
              
              mTrxConsumer.mLock.lock();
              try {
                // Save reusable or re-use the new one (in use by another thread)
                if (mStaticServerProject == vOldStaticServerProject) {
                  mStaticServerProject = vNewStaticServerProject;
                  mStaticServerProjectRevision = mStaticServerProject.getRevision();
                } else {
                  mPool.reuse(vNewStaticServerProject);
                  vOldStaticServerProject = null;
                }
              } finally {
                mTrxConsumer.mLock.unlock();
              }
              
              // Re-use old server project (not in use anymore)
              if (vOldStaticServerProject != null) {
                mPool.reuse(vOldStaticServerProject);
              }
            } catch (CopyException e) {
              throw new EventException(e.getCause());
            }
          }

          // Add sentinel
          mStaticServerProject.getDependentProjects().add(getServerProject());

          // Add members of the parent project (dependencies must be transitive)
          mStaticServerProject.getDependentProjects().addAll(vServerProject.getDependentProjects());
        }
      }
      break;
    case WAIT_UNTIL_PREVIOUS_FINISH:
    case WAIT_UNTIL_FINISH:
      // Synchronous mode never buffers transactions, so there is nothing to wait for.
      if (mThreadCount > 0) {
        int vCurrentRevision = mPool.getRevision();
        try {
          // WAIT_UNTIL_PREVIOUS_FINISH waits for older revisions only. With the pool at revision 7
          // it waits for 6 and below.
          waitUntilFinish(pEvent == ServerProjectPoolEvent.WAIT_UNTIL_FINISH 
              ? vCurrentRevision 
              : vCurrentRevision - 1);
        } catch (TimeoutException e) {
          throw new EventException(e);
        } catch (InterruptedException e) {
          throw new EventException(e);
        }
      }
      break;
    }
  }

  /**
   * Wait until all the transactions submitted before a certain 
   * server project pool revision have been processed.
   * 
   * @param pRevision the revision to wait
   * @throws TimeoutException in case of timeout
   * @throws InterruptedException in case of interrupt
   */
  private void waitUntilFinish(int pRevision) throws TimeoutException, InterruptedException {
    // A revision of 0 or less has nothing to wait for. This happens for the previous revision of
    // revision 1.
    if (pRevision > 0) {
      // Calculate timeout for waiting
      final long vTimeout = System.currentTimeMillis() + 60 * 1000;

      // isFinished receives the time left until the 60 second deadline and throws once it is used
      // up. Between polls the thread sleeps 500 ms.
      while (!isFinished(pRevision, vTimeout - System.currentTimeMillis())) {
        Thread.sleep(500);
      }
    }
  }

  /**
   * Tests if all transactions have been processed up to and including a certain 
   * server project pool revision.
   * 
   * @param pRevision the revision to wait
   * @param pTimeout the time which is allowed to wait for a response
   * @return true if all transactions have been processed, otherwise false
   */
  private boolean isFinished(int pRevision, long pTimeout) throws TimeoutException,
      InterruptedException {
    if (pTimeout <= 0) {
      throw new TimeoutException();
    }

    // Without live consumer threads nothing in the queue will ever be processed, so waiting is
    // pointless.
    if (mTrxConsumerThreadCount == null || mTrxConsumerThreadCount.get() == 0) {
      return true;
    }

    // Wait for all consumers to not be locked anymore (busy/terminating)
    int iLock = 0;
    try {
      for (; iLock < mTrxConsumers.length; iLock++) {
        // Holding every consumer lock means no consumer is inside consume, so the queue and
        // revision checks below see a stable state.
        if (!mTrxConsumers[iLock].mLock.tryLock(pTimeout, TimeUnit.MILLISECONDS)) {
          throw new TimeoutException();
        }
      }

      // Check if the queued transactions are done
      for (Transaction t : mQueue.toArray(new Transaction[0])) {
        if (t != null && t.getServerProjectPoolRevision() <= pRevision) {
          return false;
        }
      }

      // Check if the consumers are done
      for (TransactionConsumer c : mTrxConsumers) {
        // Idle consumers hold Integer.MAX_VALUE, so they never count as pending for any revision.
        if (c.mCurrentTrxRevision <= pRevision) {
          return false;
        }
      }

      return true;
    } finally {
      // Unlock all the locks used to consume messages
      for (int i = 0; i < iLock; i++) {
        mTrxConsumers[i].mLock.unlock();
      }
    }
  }

  /**
   * Transaction consumer (Runnable). When run in a thread it consumes the
   * transactions from <code>mQueue</code>, otherwise <code>consume(Transaction)</code>
   * is called directly.
   */
  private class TransactionConsumer implements Runnable {

    private final int mIndex;

    /** Lock used for thread safe handling the transactions. */
    private final Lock mLock;

    /** Pool revision of the transaction in progress, Integer.MAX_VALUE if idle. */
    private volatile int mCurrentTrxRevision = Integer.MAX_VALUE;

    /**
     * Constructor.
     *
     * @param pIndex index of the consumer in the array.
     */
    private TransactionConsumer(int pIndex) {
      mIndex = pIndex;

      // Increase the number of alive consumers
      if (mTrxConsumerThreadCount != null) {
        // Only threaded consumers are counted. In synchronous mode the counter is still null.
        mTrxConsumerThreadCount.incrementAndGet();
      }

      // Use a fair lock to make sure no transaction is blocked and 
      // processed in an out of order fashion
      mLock = new ReentrantLock(mThreadCount > 0);
    }

    @Override
    public void run() {
      try {
        while (true) {
          Transaction vTrx = mQueue.take();
          try {
            // Set before consume takes the lock, so isFinished still sees a transaction that has
            // left the queue but is waiting for the lock.
            mCurrentTrxRevision = vTrx.getServerProjectPoolRevision();

            try {
              consume(vTrx);
            } finally {
              // Reset in finally so a failing transaction does not leave the consumer looking
              // busy.
              mCurrentTrxRevision = Integer.MAX_VALUE;
            }
          } catch (CheckedPluginException e) {
            logError(vTrx, "error in thread (" + mIndex + "): " + e.getMessage());
          } catch (InterruptedException e) {
            logError(vTrx, "error in thread (" + mIndex + "): interrupted");
            // Rethrown so the outer catch ends the loop.
            throw e;
          } finally {
            // Runs for every outcome, as the consumer owns the queued copy.
            vTrx.terminate();
          }
        }
      } catch (InterruptedException e) {
        logDebug("thread (" + mIndex + ") interrupted");
      } finally {
        // Once this reaches zero, onProcess rejects transactions instead of queueing them.
        mTrxConsumerThreadCount.decrementAndGet();
      }
    }

    private void consume(Transaction pTrx) throws CheckedPluginException, InterruptedException {
      // Synchronize sending
      mLock.lockInterruptibly();
      try {
        // Determine argument value
        String vStaticServerProjectName = mServerProjectNameParameter
            .getValueAsString(pTrx);
        if (vStaticServerProjectName == null) {
          if (mDefaultServerProjectName == null) {
            throw new CheckedPluginException("value of variable '" 
                + mServerProjectNameParameter.getVariableName() 
                + "' is null or variable not found, missing quotes in configuration?");
          } else {
            // Use default value
            vStaticServerProjectName = mDefaultServerProjectName;
          }
        }
        
        // The CUC name is restored after handling, whatever happens to it inside the target
        // project.
        String cucName = pTrx.getCucName();
   
        // Send a transaction associated with the designated server project
        try {
          
          // Save/replace target variable with parameter's value
          for (int i = 0; i < mTargetVariableCount; i++) {
            Object pValue = mParams[i].getValue(pTrx);
            // A null value removes the target variable rather than setting it to null.
            if (pValue != null) {
              pTrx.set(mTargetVariables[i], pValue);
            } else {
              pTrx.removeVariable(mTargetVariables[i]);
            }
          }
          
          final int vRevision = pTrx.getServerProjectPoolRevision();
          final ServerProject vReusable = getReusableWithDefault(vStaticServerProjectName, vRevision);
          try {
            // Enable deadlock detection for this macro plug-in at this point, 
            // if all the following conditions are satisfied:
            //   1) no static synchronization (!mIsStaticSync);
            //   2) single-threading (mThreadCount == 0).
            if (!mIsStaticSync && mThreadCount == 0) {
              // Checked only when this call runs synchronously against a pool reusable.
              mPool.checkLocalVarDeadlock(mLogMsgPrefix, pTrx.getLockedProviders(), 
                  getServerProject(), vReusable, vRevision);
            }

            vReusable.handleTrx(pTrx);
          } finally {
            // Never re-use the static sync reusable
            if (vReusable != mStaticServerProject) {
              // Pool reusables go back after each transaction, while the static project stays with
              // this plugin.
              mPool.reuse(vReusable);
            }
          }
        } catch (ServerProjectNotFoundException e) {
          throw new CheckedPluginException(e.getMessage());
        } finally {   
          // Remove target variables
          for (int i = 0; i < mTargetVariableCount; i++) {
            // Target variables are removed even on failure, so they never leak into later plugins.
            pTrx.removeVariable(mTargetVariables[i]);
          }
          
          // Reset CUC name
          pTrx.setCucName(cucName);
        }
      } finally {
        mLock.unlock();
      }
    }
    
    /**
     * The reusable associated with the given project name and the given revision.<br/><br/>
     * 
     * In case of static sync mode, the current reusable is returned
     * if the given revision matches the revision of the current reusable. <br/><br/>
     * 
     * In case of the default project is used, the new reusable associated with the
     * default project is returned.
     * 
     * @param pStaticServerProjectName the server project name
     * @param pRevision the revision of the reusable
     * @return the reusable
     * @throws ServerProjectNotFoundException if neither the project nor the default project exists
     * @throws InterruptedException in case of interrupt
     */
    private ServerProject getReusableWithDefault(String pStaticServerProjectName, int pRevision) 
        throws ServerProjectNotFoundException, InterruptedException {
      // With a static project at revision 5, a transaction at revision 5 reuses it and one at 6
      // refreshes it. One at 4 falls through and gets its own reusable from the pool.
      if (mStaticServerProject != null) {
        if (mStaticServerProjectRevision == pRevision) {
          return mStaticServerProject;
        } else if (mStaticServerProjectRevision < pRevision) {
          // Dynamically refresh the reusable
          mPool.reuse(mStaticServerProject);
          mStaticServerProject = mPool.getReusable(pStaticServerProjectName, pRevision);
          mStaticServerProjectRevision = pRevision;
          
          return mStaticServerProject;
        }
      }
      
      try {
        return mPool.getReusable(pStaticServerProjectName, pRevision);
      } catch (ServerProjectNotFoundException e) {
        // Use default server project, if possible
        if (mDefaultServerProjectName != null 
            && !mDefaultServerProjectName.equals(pStaticServerProjectName)) {
          return mPool.getReusable(mDefaultServerProjectName, pRevision);
        } else {
          throw e;
        }
      } 
    }
  }
}
