package com.brirodor.server.project;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.elsatra.profile.Section;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.process.AbstractProcess;
import com.brirodor.server.process.ProcessException;
import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;
import com.brirodor.shared.util.CopyException;
import com.brirodor.shared.util.ReusableStack;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Loads and manages all ServerProjects. */
public class ServerProjectPool {
   
   // the object of the logger for this server part, which is used for all logging messages from this class.
   private static final Logger LOG = Logger.getLogger(ServerProjectPool.class);
   
   // The configuration sections of a project (refer configuration file project.ini)
   private static final String PRF_SECT_PROJECT = "Project";
   
   // The configuration key of a project (refer configuration file project.ini)
   private static final String CFG_PLUGINCLASS = "PluginClass";
   
   // The empty Map that is passed to fireEvent() when the event implies no return value
   private static final Map<String, ServerProject> EMPTY_MAP = Collections.emptyMap();
   
   // The maximum time in milliseconds to wait for the MacroPlugins of a ServerProjectPool to finish processing buffered transactions
   public static final long FINISH_TIMEOUT_MILLIS = 60L * 1000L;
   
   // Listeners on ServerProjectPool events like update
   private static final ServerProjectPoolEventSupport sEventSupport = new ServerProjectPoolEventSupport();
   
   // The only instance of this class
   private static ServerProjectPool sInstance = null;
   
   // The file name of the project configuration file
   private final String mProjectIni;
   
   // The capacity passed to every ReusableStack in mServerProjectCache
   private final int mCacheCapacity;
   
   // The time in millis after which cached ServerProjects expire.
   // If this value is 0, automatic clean up is disabled (the default value is 0 = disabled).
   private final long mCacheExpirationMillis;
   
   // The clean up scheduler ensures that the cache does not take up too much memory in long running server instances
   private final Scheduler mCleanupScheduler;
   
   // The currently loaded profile containing the project configuration (refer project.ini)
   private Profile mProfile;
   
   // All current projects
   private Map<String, ServerProject> mServerProjectModels;
   
   // After an update, two sets of project models coexist with old tasks still using old projects
   private Map<String, ServerProject> mOldServerProjectModels;
   
   // Increases with every update, a time stamp for projects and the whole pool
   private int mCurrentRevision;
   
   // Holds a ReusableStack containing the reusable ServerProjects for every ServerProject model
   private final Map<ServerProject, ReusableStack<ServerProject>> mServerProjectCache = new IdentityHashMap<ServerProject, ReusableStack<ServerProject>>();
   
   // Maps checked out ServerProjects to their project models
   private Map<ServerProject, ServerProject> mBorrowedServerProjects;
   
   // Contains ServerProject objects of mOldServerProjectModels which have not been returned yet
   private Map<ServerProject, ServerProject> mOldBorrowedServerProjects;
   
   // True during the execution of update() otherwise false
   private final AtomicBoolean mIsUpdating = new AtomicBoolean();
   
   // Holds the LocalVarDeadlockCheck objects per pool revision
   private final Map<Integer, LocalVarDeadlockCheck> mLocalVarDeadlockChecks = Collections.synchronizedMap(new HashMap<Integer, LocalVarDeadlockCheck>());
   
   /** Creates the one and only server project pool, starts it and loads the initial project configuration. */
   public static void startup(final Configuration configuration) throws ConfigurationException, InterruptedException {
      // The class lock only guards creation. start() and the initial non-strict update run outside
      // it, and getInstance() returns the pool before its first update has finished.
      synchronized (ServerProjectPool.class) {
         assert sInstance == null;
         sInstance = new ServerProjectPool(configuration);
      }
      sInstance.start();
      // Non-strict mode lets the server start with the projects that could be initialized,
      // skipping the failing ones.
      sInstance.update(false);
   }
   
   /**
    * Returns the one and only server project pool.
    * @return the pool, null if there is none
    */
   public static synchronized ServerProjectPool getInstance() {
      return sInstance;
   }
   
   /** Waits until all asynchronous MacroPlugins have finished processing buffered transactions in order to allow a shutdown. */
   public static void prepareShutdown() {
      final ServerProjectPool pool = getInstance();
      // Revision 0 means no update has ever installed projects, so there is nothing to wait for.
      if (null != pool && pool.getRevision() > 0) {
         try {
            // wait until there are no more pending transactions
            sEventSupport.fireEvent(ServerProjectPoolEvent.WAIT_UNTIL_FINISH, EMPTY_MAP, FINISH_TIMEOUT_MILLIS);
         }
         catch (final TimeoutException exc) {
            LOG.log(LogCode.DBG_WARN, "reached timeout while waiting for asynchronous MacroPlugins to finish processing buffered transactions");
         }
         catch (final InterruptedException exc) {
            LOG.log(LogCode.DBG_WARN, "interrupted while waiting for asynchronous MacroPlugins to finish processing buffered transactions");
         }
         catch (final EventException exc) {
            // Listener failures arrive wrapped in EventException, so the cause is examined to tell
            // a timeout or interruption apart from other errors.
            if (exc.getCause() instanceof TimeoutException) {
               LOG.log(LogCode.DBG_WARN, "reached timeout while waiting for asynchronous MacroPlugins to finish processing buffered transactions");
            }
            else if (exc.getCause() instanceof InterruptedException) {
               LOG.log(LogCode.DBG_WARN, "interrupted while waiting for asynchronous MacroPlugins to finish processing buffered transactions");
            }
            else {
               LOG.log(LogCode.DBG_ERROR, "while waiting for asynchronous MacroPlugins to finish processing buffered transactions: " + SysTool.getMessageOrStackTrace(exc));
            }
         }
      }
   }
   
   /** Frees all resources allocated by this class. */
   public static void shutdown() {
      final ServerProjectPool pool = getInstance();
      if (null != pool) {
         pool.terminate();
      }
      // The instance is cleared only after terminate() has finished, and the listeners are cleared
      // last.
      synchronized (ServerProjectPool.class) {
         sInstance = null;
      }
      sEventSupport.clear();
   }
   
   /** Registers a listener for events of ServerProjectPool. */
   public static void addEventListener(final ServerProjectPoolEventListener listener) {
      sEventSupport.add(listener);
   }
   
   /** Unregisters the specified listener so it will not receive events from ServerProjectPool any longer. */
   public static void removeEventListener(final ServerProjectPoolEventListener listener) {
      sEventSupport.remove(listener);
   }
   
   /** Initializes the object. */
   private ServerProjectPool(final Configuration configuration) throws ConfigurationException {
      mProjectIni = configuration.getTrimmedValue("ProjectConfig", "project.ini");
      mCacheCapacity = configuration.getValue("CacheCapacity", 0);
      // Negative capacity is rejected. The default 0 is passed unchanged to every ReusableStack.
      if (mCacheCapacity < 0) {
         throw new ConfigurationException("invalid " + configuration.getParameter("CacheCapacity") + ": " + mCacheCapacity);
      }
      final long cacheExpiration = configuration.getValue("CacheExpiration", 0L);
      if (cacheExpiration < 0) {
         throw new ConfigurationException("invalid " + configuration.getParameter("CacheExpiration") + ": " + cacheExpiration);
      }
      // CacheExpiration is given in seconds, for example 300 becomes 300000 ms. A value of 0
      // disables expiry and the cleanup scheduler.
      mCacheExpirationMillis = cacheExpiration * 1000L;
      if (cacheExpiration > 0) {
         // schedule a clean up process for the server project pool every cacheExpiration seconds
         final SchedulerConfiguration schedulerConfiguration = new SchedulerConfiguration("ServerProjectPool-CleanupScheduler");
         schedulerConfiguration.setPeriodTime(cacheExpiration);
         // The offset equals the period, so the first cleanup runs one full period after start,
         // not immediately.
         schedulerConfiguration.setPeriodOffset(cacheExpiration);
         schedulerConfiguration.setPeriodUnit(TimeUnit.SECONDS);
         mCleanupScheduler = new Scheduler(schedulerConfiguration, new CleanupProcess());
      }
      else {
         // automatic cleanup is disabled
         mCleanupScheduler = null;
      }
   }
   
   /** Starts the cleanup scheduler, if there is one. */
   private void start() throws ConfigurationException, InterruptedException {
      if (null != mCleanupScheduler) {
         try {
            mCleanupScheduler.start();
         }
         catch (final SchedulerException scheduleExc) {
            throw new ConfigurationException("could not start cleanup process for ServerProjectPool: " + scheduleExc.getMessage());
         }
      }
   }   
   
   /** Reloads the project configuration and notifies the operational event listeners of the CucPool. */
   public void update() throws ConfigurationException, InterruptedException {
      update(true);
      // This variant is strict, so any project failure aborts the update and keeps the previous
      // revision.
      CucPool.getInstance().notifyOperationalEventListeners();
   }   
   
/** Returns the profile of the config file project.ini. */
public synchronized Profile getProfile() {
   return mProfile;
}

/** Returns the current project pool revision. */
public synchronized int getRevision() {
   return mCurrentRevision;
}

/** Returns true if a project under this name exists in th pool otherwise false. */
public synchronized boolean exists(final String projectName) {
   return mServerProjectModels.containsKey(projectName);
}

   /**
    * Returns the names of all the running server projects.
    * Note that this is a live view of the pool's project map, which is replaced on every update.
    * @return The names of all the running server projects.
    */
public synchronized Set<String> getProjectNames() {
   // The returned set is tied to the map current at call time. It does not follow later updates
   // and becomes empty when terminate() clears that map.
   return mServerProjectModels.keySet();
}

   /**
    * Returns a temporary clone of a ServerProject of the current revision.
    * @param projectName      The name of the server project to get (as specified in the configuration file)
    * @return the server project
    * @throws ServerProjectNotFoundException
    * @throws InterruptedException
    */
   public ServerProject getReusable(final String projectName) throws ServerProjectNotFoundException, InterruptedException {
      return getReusable(projectName, getRevision());
   }   
   
   /**
    * Returns a temporary clone of a ServerProject.
    * The clone should be returned to the pool using reuse() as soon as it is not used any more.
    * @param projectName      The name of the server project to get (as specified in the configuration file)
    * @param revision         The pool revision to take the server project from, either the current or the previous one
    * @return the server project
    * @throws ServerProjectNotFoundException
    * @throws InterruptedException
    */
   public ServerProject getReusable(final String projectName, final int revision) throws ServerProjectNotFoundException, InterruptedException {
      // determine the model server project for this project name and revision
      final boolean isCurrent;
      final ServerProject projectModel;
      final ReusableStack<ServerProject> cachedStack;
      synchronized (this) {
         isCurrent = revision == mCurrentRevision;
         // Besides the current revision, only a lower revision is accepted, and only while an
         // update still holds the previous models and their borrowed map.
         if (!isCurrent && (revision > mCurrentRevision || null == mOldServerProjectModels || null == mOldBorrowedServerProjects)) {
            throw new ServerProjectNotFoundException("Server project '" + projectName + "' not found: invalid server cuc revision: " + revision + "(current revision: " + mCurrentRevision + ")");
         }
         projectModel = isCurrent ? mServerProjectModels.get(projectName) : mOldServerProjectModels.get(projectName);
         // The stack is resolved under the lock, but pop() runs outside it because it may have to
         // create a new copy, which can block or fail.
         cachedStack = null == projectModel ? null : mServerProjectCache.get(projectModel);
      }
      
      if (null == cachedStack) {
         // either the server project name is wrong or there is no cached stack for it in this revision
         throw new ServerProjectNotFoundException("Server project '" + projectName + "' not found");
      }
      final ServerProject projectClone;
      try {
         // try to pop a reusable clone from this stack, or if the stack is empty, create a copy first
         projectClone = cachedStack.pop();
      }
      catch (final CopyException exc) {
         // Interruption during copying is unwrapped so callers see an InterruptedException rather
         // than a not-found error.
         if (exc.getCause() instanceof InterruptedException) {
            throw (InterruptedException) exc.getCause();
         }
         throw new ServerProjectNotFoundException("could not create a new copy of server project '" + projectName + "' because of: " + exc.getMessage());
      }
      
      // keep the clone so we know where to put it back when it is done
      final boolean isModelRemoved;
      synchronized (this) {
         // This compares against the revision at this moment rather than isCurrent. If an update
         // ran during pop(), a clone of what was the current revision is recorded as old, so
         // update() waits for it before terminating its model.
         isModelRemoved = mServerProjectCache.get(projectModel) != cachedStack;
         if (!isModelRemoved) {
            if (revision == mCurrentRevision || null == mOldBorrowedServerProjects) {
               mBorrowedServerProjects.put(projectClone, projectModel);
            }
            else {
               mOldBorrowedServerProjects.put(projectClone, projectModel);
            }
         }
      }
      if (isModelRemoved) {
         // the model of this clone has been removed from the pool in the mean time
         projectClone.terminate();
         throw new ServerProjectNotFoundException("Server project '" + projectName + "' not found");
      }
      
      return projectClone;
   }
   
   /**
    * Puts this clone back to the pool of ServerProjects
    * @param projectClone     the copy of a server project which was requested by getReusable() and is not needed any more by the caller
    */
   public void reuse(final ServerProject projectClone) {
      // note: cachedStack may be null if its model has been removed from the cache in the mean time
      // (before this project requested by getReusable() was returned to this project pool).
      final ServerProject projectModel = projectClone.getModel();
      final ReusableStack<ServerProject> cachedStack;
      synchronized (this) {
         cachedStack = mServerProjectCache.get(projectModel);
      }
      
      // Return the clone to the stack outside of the pool's lock
      if (null != cachedStack) {
         // The push happens outside the pool lock. The cache is then checked again because
         // update() or terminate() may have removed this stack in between, and a clone pushed into
         // a detached stack would never be disposed.
         cachedStack.push(projectClone);
         // Make sure that the clone will be disposed if its model was removed from the cache 
         // while the clone was pushed.
         boolean projectCloneRemoved;
         synchronized (this) {
            projectCloneRemoved = mServerProjectCache.get(projectModel) == null;
         }
         if (projectCloneRemoved) {
            // the cache was cleaned up in the mean time or maybe this pool was terminated
            projectClone.terminate();
            // The stack is no longer in the cache, so clearing it here disposes whatever else was
            // pushed into it after its removal.
            cachedStack.clear();
         }
      }
      else {
         // the clone's model is already unused and we cannot adopt it to the pool
         projectClone.terminate();
      }
      
      synchronized (this) {
         // remove from the list of checked out clones
         final ServerProject removedClone = mBorrowedServerProjects.remove(projectClone);
         if (null == removedClone && null != mOldBorrowedServerProjects) {
            mOldBorrowedServerProjects.remove(projectClone);
            // wake up update() waiting for the old clones to be returned
            notifyAll();
         }
      }
   }
   
   /**
    * Determines the number of copies in the reusable stack of the specified revision of server project.
    * @param projectName      The name of the server project on which to determine the reusable stack
    * @param revision         The revision of the server project pool
    * @return the number of copies in stock, zero if the specified project does not belong to this pool
    */
   public int getStackSize(final String projectName, final int revision) {
      // determine the model server project for this project name and revision
      final ReusableStack<ServerProject> cachedStack;
      synchronized (this) {
         final boolean isCurrent = revision == mCurrentRevision;
         if (!isCurrent && (revision > mCurrentRevision || null == mOldServerProjectModels || null == mOldBorrowedServerProjects)) {
            // the server project does not exist in this revision
            return 0;
         }
         final ServerProject projectModel = isCurrent ? mServerProjectModels.get(projectName) : mOldServerProjectModels.get(projectName);
         cachedStack = null == projectModel ? null : mServerProjectCache.get(projectModel);
      }
      return null == cachedStack ? 0 : cachedStack.size();
   }
   
   /**
    * Checks, using the LocalVarDeadlockCheck of the given pool revision, whether an asynchronous macro call
    * could deadlock on local vars of the caller.
    * @param callerMacro      the macro which calls an asynchronous sub macro
    * @param localVarNames    the local variables of the macro <code>callerMacro</code>
    * @param macroName        the asynchronous macro to call
    * @param projectModel     the project of the asynchronous macro
    * @param projectRevision  the revision of the asynchronous macro
    * @throws InterruptedException
    */
   public void checkLocalVarDeadlock(final String callerMacro, final Set<String> localVarNames, final String macroName, final ServerProject projectModel, final int projectRevision) throws InterruptedException {
      // There is no entry for a revision whose update has not reached AFTER_UPDATE_MACROS, or
      // whose check was removed after the next update.
      final LocalVarDeadlockCheck check = mLocalVarDeadlockChecks.get(projectRevision);
      if (null != check) {
         check.check(callerMacro, localVarNames, macroName, projectModel);
      }
      else {
         LOG.log(LogCode.SRV_0825, callerMacro, projectModel, projectRevision, mLocalVarDeadlockChecks.keySet());
      }
   }
   
   /**
    * Compares the project configuration in the config file project.ini with the currently loaded profile and updates the project pool if needed.
    * @param strict           True - throw a configuration exception if any project cannot be initialized
    *                         False - skip the projects which cannot be initialized (used during startup)
    */
   private void update(final boolean strict) throws ConfigurationException, InterruptedException {
      // Reject an update while another one is running
      if (mIsUpdating.getAndSet(true)) {
         throw new ConfigurationException("an update of the project configuration is already running");
      }
      try {
         LOG.log(LogCode.SRV_1018);
         
         //Create the profile from the project configuration file
         //If this fails now, the old projects will take further requests
         final Profile newProfile = createProfile(mProjectIni);
   
         // Collect the project configurations from the config file
         final List<Configuration> configs = getProjectConfigurations(newProfile);
         
         final int projectCount = configs.size();
         // A load factor of 1.0 with capacity projectCount means at most projectCount entries fit
         // without a rehash.
         final Map<String, ServerProject> newServerProjects = new HashMap<String, ServerProject>(projectCount, 1.0f);
         // create a map "configuration section name" -> "server project name" which will be needed later
         final Map<String, String> serverProjectNames = new HashMap<String, String>(projectCount, 1.0f);
         // keep track of the information which projects are modified
         final Set<String> modifiedServerProjects = Collections.synchronizedSet(new HashSet<String>(projectCount, 1.0f));
         // the revision of the pool after this update
         final int newRevision = getRevision() + 1;
         
         boolean isSuccess = false;
         try {
         
            // Build a list of new project instances in parallel, one creator thread per project
            final Thread[] creatorThreads = new Thread[projectCount];
            for (int projectNum = 0; projectNum < projectCount; projectNum++) {
               final Configuration config = configs.get(projectNum);
               creatorThreads[projectNum] = new Thread("ServerProject '" + config.getName() + "' initializer") {
                  @Override
                  public void run() {
                     try {
                        // (re-)create the server project according to the configuration
                        final ServerProject createdProject = new ServerProject(config);
                        final String projectName = createdProject.getName();
                        // Creator threads run concurrently, so the duplicate-name check and insert
                        // must be atomic. Which section wins a duplicate depends on thread timing,
                        // and the loser is only logged.
                        synchronized (serverProjectNames) {
                           if (serverProjectNames.containsValue(projectName)) {
                              // another section already defines a project of this name
                              throw new ConfigurationException("duplicate Project = '" + projectName + "'");
                           }
                           serverProjectNames.put(config.getName(), projectName);
                        }
                        try {
                           // Determine the old server project
                           // note: mServerProjectModels is null on the initial update of this pool
                           final ServerProject oldProject = null == mServerProjectModels ? null : mServerProjectModels.get(projectName);
                           final ServerProject newProject;
                           // An unmodified project reuses the old model object. Because
                           // mServerProjectCache is identity keyed, its existing stack and pooled
                           // clones carry over to the new revision.
                           if (null == oldProject || oldProject.isModified(config)) {
                              newProject = createdProject;
                              // Disabled projects are neither loaded nor marked modified. They are
                              // put in the map so the strict count still matches, and removed
                              // after the join.
                              if (newProject.isEnabled()) {
                                 LOG.log(LogCode.SRV_1010, projectName);
                                 newProject.load();
                                 // modifiedServerProjects marks the models this update created and
                                 // therefore owns. Only these are terminated on failure.
                                 modifiedServerProjects.add(projectName);
                              }
                           }
                           else {
                              // the project is not modified, keep the current model
                              newProject = oldProject;
                           }
                           synchronized (newServerProjects) {
                              newServerProjects.put(projectName, newProject);
                           }
                        }
                        catch (final BadProjectException newProjectExc) {
                           LOG.log(LogCode.SRV_1011, newProjectExc.getProjectName(), newProjectExc.getMessage());
                        }
                        catch (final InterruptedException copyExc) {
                           LOG.log(LogCode.SRV_1014, projectName);
                        }
                     }
                     catch (final ConfigurationException creatorExc) {
                        // the project initialization failed because of a configuration problem
                        LOG.log(LogCode.SRV_1012, config.getSectionName(), creatorExc.getMessage());
                     }
                     catch (final Throwable excThrowable) {
                        // catch all Exceptions and Errors so that every failing creator thread gets logged
                        LOG.log(LogCode.SRV_1012, config.getSectionName(), SysTool.getStackTrace(excThrowable));
                     }
                  }
               };
               creatorThreads[projectNum].start();
            }
   
            // wait until all creator threads have finished
            try {
               for (final Thread projectCreator : creatorThreads) {
                  projectCreator.join();
               }
            }
            catch (final InterruptedException exc) {
               // interrupt all creator threads still running and await their completion
               for (final Thread creator : creatorThreads) {
                  creator.interrupt();
                  creator.join();
               }
               throw exc;
            }
            
            // check whether the initialization of the new pool succeeded
            if (strict && newServerProjects.size() != projectCount) {
               throw new ConfigurationException("could not initialize all server projects in project configuration file '" + mProjectIni + "'");
            }
   
            // remove the disabled server projects
            for (final Iterator<ServerProject> iterator = newServerProjects.values().iterator(); iterator.hasNext(); ) {
               final ServerProject serverProject = iterator.next();
               if (!serverProject.isEnabled()) {
                  iterator.remove();
               }
            }
            
            // run before-listeners on the created projects before they are inserted into the ServerProjects map
            while (newServerProjects.size() > 0) {
               try {
                  sEventSupport.fireEvent(ServerProjectPoolEvent.BEFORE_UPDATE, newServerProjects);
                  break;
               }
               catch (final EventException exc) {
                  if (exc.getCause() instanceof BadProjectException) {
                     final BadProjectException cause = (BadProjectException) exc.getCause();
                     final String projectName = cause.getProjectName();
                     LOG.log(LogCode.SRV_1011, projectName, cause.getMessage());
                     if (!strict && modifiedServerProjects.contains(projectName) && newServerProjects.containsKey(projectName)) {
                        // terminate the new ServerProject which cannot be installed and drop it from this update
                        // fireEvent is called again by the loop
                        ServerProject newProject = newServerProjects.remove(projectName);
                        newProject.terminate();
                     }
                     else {
                        throw new ConfigurationException("could not initialize all server projects in project configuration file '" + mProjectIni + "'");
                     }
                  }
                  else {
                     throw exc;
                  }
               }
            }
            
            // mProfile is assigned last in this block, so the finally below can tell whether
            // anything threw halfway. The comparison does not rely on a flag.
            synchronized (this) {
               final Map<ServerProject, ServerProject> borrowedBeforeSwap = mBorrowedServerProjects;
               try {
               
                  // update the project model container and fill it with the new project objects
                  mCurrentRevision = newRevision;
                  mOldServerProjectModels = mServerProjectModels;
                  mServerProjectModels = newServerProjects;
                  for (final ServerProject serverProject : newServerProjects.values()) {
                     serverProject.setRevision(mCurrentRevision);
                     ReusableStack<ServerProject> cachedStack = mServerProjectCache.get(serverProject);
                     if (null == cachedStack) {
                        // add a new stack for this model to the cache
                        cachedStack = new ReusableStack<ServerProject>(serverProject, 1, mCacheCapacity, mCacheExpirationMillis);
                        mServerProjectCache.put(serverProject, cachedStack);
                     }
                  }
   
                  // the clones checked out so far belong to the previous revision
                  mOldBorrowedServerProjects = mBorrowedServerProjects;
                  mBorrowedServerProjects = new IdentityHashMap<ServerProject, ServerProject>();
                  
                  // the profile is only set if everything above succeeded
                  mProfile = newProfile;
               }
               finally {
                  // An exception left the swap incomplete, so the previous revision, models and
                  // borrowed map are restored. isSuccess stays false, so the modified projects are
                  // terminated further down.
                  if (mProfile != newProfile) {
                     // roll back the changes made above
                     mCurrentRevision = newRevision - 1;
                     mBorrowedServerProjects = borrowedBeforeSwap;
                     mOldBorrowedServerProjects = null;
                     mServerProjectModels = mOldServerProjectModels;
                     mOldServerProjectModels = null;
                     for (final ServerProject serverProject : newServerProjects.values()) {
                        serverProject.setRevision(mCurrentRevision);
                        // remove the stacks of the newly loaded projects from the cache
                        if (modifiedServerProjects.contains(serverProject.getName())) {
                           final ReusableStack<ServerProject> cachedStack = mServerProjectCache.remove(serverProject);
                           if (null != cachedStack) {
                              cachedStack.clear();
                           }
                        }
                     }
                  }
               }
               isSuccess = true;
            }
         }
         catch (final CopyException exc) {
            if (exc.getCause() instanceof InterruptedException) {
               throw (InterruptedException) exc.getCause();
            }
            throw new ConfigurationException("failed initializing server projects from file '" + mProjectIni + "' because of: " + exc.getMessage());
         }
         catch (final EventException exc) {
            if (exc.getCause() instanceof InterruptedException) {
               throw (InterruptedException) exc.getCause();
            }
            throw new ConfigurationException("failed initializing server projects from file '" + mProjectIni + "' because of: " + SysTool.getMessageOrStackTrace(exc));
         }
         finally {
            if (!isSuccess) {
               // terminate the newly loaded projects, the unmodified ones are still the current models
               for (final ServerProject serverProject : newServerProjects.values()) {
                  if (modifiedServerProjects.contains(serverProject.getName())) {
                     serverProject.terminate();
                  }
               }
            }
         }
         
         // reset the dependencies between the projects
         for (final ServerProject serverProject : mServerProjectModels.values()) {
            serverProject.getDependentProjects().clear();
         }
      
         // run after-listeners on the updated project pool
         try {
            sEventSupport.fireEvent(ServerProjectPoolEvent.AFTER_UPDATE_MACROS, mServerProjectModels);
            // Set up the local var deadlock detection for this pool revision
            final LocalVarDeadlockCheck check = LocalVarDeadlockCheck.newInstance(mServerProjectModels);
            mLocalVarDeadlockChecks.put(newRevision, check);
            sEventSupport.fireEvent(ServerProjectPoolEvent.AFTER_UPDATE_SERVICES, mServerProjectModels);
            
            // log the projects which have been removed
            if (null != mOldServerProjectModels) {
               for (final String oldProjectName : mOldServerProjectModels.keySet()) {
                  if (!mServerProjectModels.containsKey(oldProjectName)) {
                     LOG.log(LogCode.SRV_1020, oldProjectName);
                  }
               }
            }
   
            // log the loaded projects and their plugins
            for (int projectNum = 0; projectNum < projectCount; projectNum++) {
               final Configuration config = configs.get(projectNum);
               final String projectName = serverProjectNames.get(config.getName());
               final ServerProject newServerProject = mServerProjectModels.get(projectName);
               
               if (null != newServerProject && modifiedServerProjects.contains(projectName)) {
                  for (final Plugin plugin : newServerProject.getPlugins()) {
                     LOG.log(LogCode.SRV_1013, plugin.getName(), projectName);
                  }
                  
                  LOG.log(LogCode.SRV_1015, projectName);
               }
            }
         }
         catch (final EventException exc) {
            if (exc.getCause() instanceof InterruptedException) {
               throw (InterruptedException) exc.getCause();
            }
            LOG.log(LogCode.DBG_ERROR, "could not notify all services of server project pool update because of: " + SysTool.getMessageOrStackTrace(exc));
         }
      
         // Log all unused configuration entries
         final List<Section> sectionsToLog = newProfile.getSectionsWithUnusedEntries();
         if (sectionsToLog.size() > 0) {
            LOG.log(LogCode.SRV_0002, newProfile.getFilename());
            for (final Section sectionToLog : sectionsToLog) {
               if (sectionToLog.isUnused()) {
                  LOG.log(LogCode.SRV_0005, sectionToLog.getName());
               }
               else {
                  LOG.log(LogCode.SRV_0003, sectionToLog.getName());
                  for (final Map.Entry<String, String> entry : sectionToLog.getUnused().entrySet()) {
                     LOG.log(LogCode.SRV_0004, entry.getKey(), entry.getValue());
                  }
               }
            }
         }
         
         //
         // wait until all clones of the previous revision have been returned
         //
         
         synchronized (this) {
            if (null != mOldServerProjectModels) {
               while (mOldBorrowedServerProjects.size() > 0) {
                  wait();
               }
            }
         }
         
         // Revision 1 is the initial load, so there is no previous revision whose transactions
         // must drain.
         if (newRevision > 1) {
            // wait until there are no more pending transactions of the previous revision
            try {
               sEventSupport.fireEvent(ServerProjectPoolEvent.WAIT_UNTIL_PREVIOUS_FINISH, EMPTY_MAP, FINISH_TIMEOUT_MILLIS);
            }
            catch (final TimeoutException exc) {
               LOG.log(LogCode.DBG_WARN, "reached timeout while waiting for asynchronous MacroPlugins to finish processing buffered transactions");
            }
            catch (final EventException exc) {
               if (exc.getCause() instanceof TimeoutException) {
                  LOG.log(LogCode.DBG_WARN, "reached timeout while waiting for asynchronous MacroPlugins to finish processing buffered transactions");
               }
               else if (exc.getCause() instanceof InterruptedException) {
                  LOG.log(LogCode.DBG_WARN, "interrupted while waiting for asynchronous MacroPlugins to finish processing buffered transactions");
               }
               else {
                  LOG.log(LogCode.DBG_ERROR, "while waiting for asynchronous MacroPlugins to finish processing buffered transactions: " + SysTool.getMessageOrStackTrace(exc));
               }
            }
         }
         
         //
         // unload old projects which are no longer in use
         //
   
         // extract the list of old server projects to terminate while this pool is still synchronized
         final List<ServerProject> oldServerProjectsToTerminate = new ArrayList<ServerProject>();
         final List<ReusableStack<ServerProject>> oldCachedStacksToClear = new ArrayList<ReusableStack<ServerProject>>();
   
         // This waits a second time because getReusable() still hands out previous-revision clones
         // while mOldServerProjectModels is set, including during the event wait above.
         synchronized (this) {
            if (null != mOldServerProjectModels) {
               while (mOldBorrowedServerProjects.size() > 0) {
                  wait();
               }
           
               // determine which server projects need to be removed
               for (final ServerProject oldServerProject : mOldServerProjectModels.values()) {
                  // This is an identity comparison. An unmodified project keeps the same model
                  // object across the update, so only replaced or removed models and their stacks
                  // are torn down.
                  if (oldServerProject != mServerProjectModels.get(oldServerProject.getName())) {
                     // clear this stack of reusable server projects later when this pool is no longer locked for other threads
                     oldServerProjectsToTerminate.add(oldServerProject);
                     final ReusableStack<ServerProject> cachedStackToClear = mServerProjectCache.remove(oldServerProject);
                     if (null != cachedStackToClear) {
                        oldCachedStacksToClear.add(cachedStackToClear);
                     }
                  }
               }
               // Once these are null, getReusable() and getStackSize() reject every revision
               // except the current one.
               mOldServerProjectModels = null;
               mOldBorrowedServerProjects = null;
            } 
         }
         
         // clear the old cached clones and terminate the old projects while this pool is no longer locked for other threads
         for (final ReusableStack<ServerProject> oldCachedStack : oldCachedStacksToClear) {
            oldCachedStack.clear();
         }
         for (final ServerProject oldServerProjectToTerminate : oldServerProjectsToTerminate) {
            oldServerProjectToTerminate.terminate();
         }                  
         // remove the local var deadlock check of the previous pool revision
         mLocalVarDeadlockChecks.remove(newRevision - 1);
         LOG.log(LogCode.SRV_1019);
      }
      finally {
         mIsUpdating.set(false);
      }
   }

   /**
    * Loads the configuration profile from the config file project.ini.
    * @param projectIni       The file name of the project configuration file
    * @return the configuration profile
    * @throws ConfigurationException
    */
   private Profile createProfile(final String projectIni) throws ConfigurationException {
      final String ini = SysTool.trim2Null(projectIni);
      if (null == ini) {
         throw new ConfigurationException("missing project configuration file (project.ini)");
      }
      if (!new File(ini).exists()) { 
         throw new ConfigurationException("project configuration file '" + new File(ini) + "' not found");
      }
      try {
         // try to create a profile and read the config file
         return new Profile(ini);
      }
      catch (final Exception exc) {
         LOG.log(LogCode.SRV_0107, ini);
         throw new ConfigurationException("could not load project config file: " + ini + ", because of: " + exc.getMessage());
      }
   }

   /** Returns the configurations of all the project sections in the profile of project.ini which have no plugin class. */
   private List<Configuration> getProjectConfigurations(final Profile profile) {
      // extract sections of interest into configurations
      final List<Configuration> configurations = new ArrayList<Configuration>();
      for (final Section section : profile.getSections().values()) {
         final String sectionName = SysTool.trim2Null(section.getName());
         // This is a prefix match, so any section whose trimmed name begins with "Project" counts,
         // such as "Project1" or "ProjectA".
         if (null != sectionName && sectionName.startsWith(PRF_SECT_PROJECT)) {
            final Configuration configuration = Configuration.valueOf(section);
            // skip Project sections which define a plugin class
            if (null != configuration.getValue(CFG_PLUGINCLASS)) {
               continue;
            }
            configurations.add(configuration);
         }
      }
      return configurations;
   }

   /** Terminates all ServerProjects. */
   private void terminate() {
      LOG.log(LogCode.SRV_1017);

      if (null != mCleanupScheduler) {
         mCleanupScheduler.terminate();
      }
      final List<Future<?>> terminationFutures = new ArrayList<Future<?>>();
      final ExecutorService terminationExecutor;
      synchronized (this ) {
         // The pool gets one thread per cached stack, with a minimum of 1 because a fixed pool
         // cannot have zero threads. For example, 5 stacks give 5 threads.
         terminationExecutor = Executors.newFixedThreadPool(mServerProjectCache.size() == 0 ? 1 : mServerProjectCache.size());
         // terminate all checked out ServerProjects in parallel
         if (null != mBorrowedServerProjects) {
            // Clones still checked out are terminated directly. Clones of a previous revision in
            // mOldBorrowedServerProjects are not included.
            for (final ServerProject serverProject : mBorrowedServerProjects.keySet()) {
               terminationFutures.add(terminationExecutor.submit(new Runnable() {
                  @Override
                  public void run() {
                     serverProject.terminate();
                  }
               }));
            }
         }
         for (final Map.Entry<ServerProject, ReusableStack<ServerProject>> cachedStackEntry : mServerProjectCache.entrySet()) {
            final ServerProject projectModel = cachedStackEntry.getKey();
            final ReusableStack<ServerProject> cachedStack = cachedStackEntry.getValue();
            // clear the cached clones and terminate the model in parallel
            terminationFutures.add(terminationExecutor.submit(new Runnable() {
               @Override
               public void run() {
                  cachedStack.clear();
                  projectModel.terminate();
               }
            }));
         }
      }   
      // Every future is awaited. A failing termination is logged, and the remaining ones still
      // run.
      for (final Future<?> terminationFuture : terminationFutures) {
         try {
            terminationFuture.get();
         }
         catch (final ExecutionException exc) {
            LOG.log(LogCode.DBG_FATAL, "while terminating server project: " + SysTool.getStackTrace(exc.getCause()));
         }
         catch (final InterruptedException exc) {
            // ignored
         }
      }   
      terminationExecutor.shutdown();
      try {
         // At this point every task has already completed, so this wait effectively does not
         // block. The bound is only nominal.
         terminationExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
      }
      catch (final InterruptedException exc) {
         // ignored
      }
      // After the cache is cleared, a later reuse() finds no stack and terminates the returned
      // clone.
      synchronized (this) {
         // shutdown complete
         mServerProjectCache.clear();
         if (null != mServerProjectModels) {
            mServerProjectModels.clear();
         }
         if (null != mBorrowedServerProjects) {
            mBorrowedServerProjects.clear();
         }
      }
   }
   
   /** Clean up expired entries in the cache of ServerProject objects. */
   private class CleanupProcess extends AbstractProcess {
      
      @Override
      public void process() throws ProcessException, InterruptedException {
         final List<ReusableStack<ServerProject>> cachedStacks = new ArrayList<ReusableStack<ServerProject>>();
         // The stacks are copied under the lock and expired entries are cleared outside it, so
         // cleanup does not block getReusable() and reuse().
         synchronized (ServerProjectPool.this) {
            for (final Iterator<ReusableStack<ServerProject>> itStack = mServerProjectCache.values().iterator(); itStack.hasNext(); ) {
               final ReusableStack<ServerProject> cachedStack = itStack.next();
               cachedStacks.add(cachedStack);
            }
         }
         for (final ReusableStack<ServerProject> cachedStack : cachedStacks) {
            cachedStack.clearExpiredEntries();
         }
      }   
   }   
   
}
