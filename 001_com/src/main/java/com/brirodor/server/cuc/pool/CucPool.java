package com.brirodor.server.cuc.pool;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.cuc.Revision;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.runtime.CucRuntime;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.performance.PerformanceCounterManager;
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

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton counted by registered clients. The model cache holds one model per
 * status, name and revision. The reuse cache holds ready copies only for operational cucs.
 */
public class CucPool {

    private static final Logger LOG = Logger.getLogger(CucPool.class);

    /**
     * the singleton instance of the cuc pool
     */
    private static CucPool sInstance = null;

    /**
     * a collection of all cuc pool clients
     */
    private static final Set<CucPoolClient> sClients = new HashSet<CucPoolClient>();


    /*#################################################################
     * member variables
     ##################################################################*/

    /**
     * The cuc model cache stores the model cucs of all status types.
     */
    private final ModelCache mModelCache;

    /**
     * The reuse cache stores copies of operational calc units.
     */
    private final ReuseCache mReuseCache;

    private final CucPoolEventSupport mEventSupport = new CucPoolEventSupport();

    private final CucPoolOperationalEventSupport mOperationalEventSupport = new CucPoolOperationalEventSupport();

    /**
     * the charset which the calc units are encoded with
     */
    private final String mCucCharset;

    /**
     * map of warnings per thread
     */
    private final Map<Thread, List<CucPoolWarning>> mWarnings = new IdentityHashMap<Thread, List<CucPoolWarning>>();



    /*#################################################################
     * construction
     ##################################################################*/

    /**
     * Starts the cuc pool if it isn't running already. The given client will mark its occurrences to allow stopping
     * the cuc pool as soon as the last client unregisters itself.
     *
     * @param profile  the profile to query for configuration data
     * @param client  the registering client
     *
     * @throws ConfigurationException  if the cuc pool cannot be configured from the profile
     * @throws InterruptedException  if the current thread is interrupted while starting up the cuc pool
     */
    public static synchronized void startup(Profile profile, CucPoolClient client)
        throws ConfigurationException, InterruptedException {
        // Clients are kept in a HashSet, so a second registration of the same client counts once
        // and one shutdown() unregisters it.
        assert !sClients.contains(client);

        // Only the first client's profile configures the pool; later profiles are ignored until
        // the last client has shut it down.
        if (sInstance == null) {
            sInstance = new CucPool(profile);
        }
        sClients.add(client);
    }

    /**
     * Unregisters the given client and stops the cuc pool if not used anymore by any other client.
     *
     * @param client  the unregistering client
     */
    public static synchronized void shutdown(CucPoolClient client) {
        // Unknown clients change nothing; the pool terminates only when this call removed the last
        // registered client.
        if (sClients.remove(client) && sClients.size() == 0 && sInstance != null) {
            sInstance.terminate();
            sInstance = null;
        }
    }

    /**
     * Provides the singleton instance of the CucPool if any client is registered. Each client MUST be registered via
     * {@link #startup(Profile, CucPoolClient)} and unregistered through {@link #shutdown(CucPoolClient)}.
     *
     * @return the singleton instance
     */
    public static synchronized CucPool getInstance() {
        // Without assertions this returns null before startup() and after the last shutdown().
        assert sInstance != null;
        return sInstance;
    }


    /**
     * Constructor.
     *
     * @param profile  the profile to load configuration from
     *
     * @throws ConfigurationException  if the pool cannot be configured from the profile
     * @throws InterruptedException  if the current thread is interrupted due to external termination requests
     */
    private CucPool(Profile profile) throws ConfigurationException, InterruptedException {
        // load engine library
        CucRuntime.loadLibrary();

        // read server cuc pool config
        final Configuration configuration = Configuration.valueOf(profile, "GeneralSettings");

        // read CUC Character Set parameter and check for validity
        mCucCharset = configuration.getTrimmedValue("CalcUnitCharset", Charset.defaultCharset().name());
        // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
        // IllegalArgumentException subclasses, so one catch covers unknown and malformed names.
        try {
            Charset.forName(mCucCharset);
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("invalid " + configuration.getParameter("CalcUnitCharset")
                + ": " + mCucCharset);
        }
        // The platform default was used because the parameter is absent, so it is logged for
        // visibility.
        if (configuration.getTrimmedValue("CalcUnitCharset") == null) {
            LOG.log(LogCode.SRV_1060, "CalcUnitCharset", mCucCharset);
        }

        // read CucPool capacity and check for validity
        final int capacity = configuration.getValue("CacheCapacity", 0);
        if (capacity < 0) {
            throw new ConfigurationException("invalid " + configuration.getParameter("CacheCapacity")
                + ": " + capacity);
        }

        // read CucPool expiration time and check for validity
        final long expiration = configuration.getValue("CacheExpiration", 0L);
        // Seconds; 0 means copies never expire and no cleanup scheduler is created.
        if (expiration < 0) {
            throw new ConfigurationException("invalid " + configuration.getParameter("CacheExpiration")
                + ": " + expiration);
        }

        // initialize model cache
        mModelCache = new ModelCache();

        // initialize reuse cache with a cleanup schedule if defined
        mReuseCache = new ReuseCache(capacity, expiration);
        // Scheduler failures surface as ConfigurationException so startup() keeps a single
        // configuration error type.
        try {
            mReuseCache.start();
        } catch (SchedulerException e) {
            throw new ConfigurationException("could not start cleanup process for CucPool: " + e.getMessage());
        }
    }

    /**
     * Terminates the CucPool and its caches.
     */
    private synchronized void terminate() {
        mModelCache.terminate();
        mReuseCache.terminate();
    }


    /*#################################################################
     * event support
     ##################################################################*/

    public void addEventListener(CucPoolEventListener eventListener) {
        mEventSupport.add(eventListener);
    }

    public void removeEventListener(CucPoolEventListener eventListener) {
        mEventSupport.remove(eventListener);
    }

    public void addOperationalEventListener(CucPoolOperationalEventListener eventListener) {
        mOperationalEventSupport.add(eventListener);
    }

    public void removeOperationalEventListener(CucPoolOperationalEventListener eventListener) {
        mOperationalEventSupport.remove(eventListener);
    }

    public void notifyOperationalEventListeners() {
        try {
            // Listeners receive an unmodifiable view of the live operational names, not a copy; it
            // reflects later adds and removes.
            mOperationalEventSupport.fireEvent(CucPoolOperationalEvent.AFTER_INIT, mModelCache.getOperationalNames());

        } catch (EventException e) {
            LOG.log(LogCode.DBG_ERROR, "error while notifying operational cuc: " + e.getMessage());
        }
    }


    /*#################################################################
     * methods
     ##################################################################*/

    /**
     * Creates and adds the cuc given by the passed bytes. If the revision already exists, the existing entry is
     * removed first; if it cannot be removed, the method returns false. If the expected status is
     * {@link Status#DELETED}, no new cuc is added and the result tells whether an existing entry was removed.
     *
     * @param cucBytes  the serialized cuc
     * @param expectedName  the name of the cuc
     * @param expectedRevision  the revision of the cuc
     * @param expectedStatus  the status of the cuc
     * @param expectedDescription  the description of the cuc provided in the CUC_POOL table
     *
     * @return true if adding the cuc was successful, false otherwise
     *
     * @throws MatrixCompatibilityException  if the new cuc and an existing operational cuc have a different IO matrix
     * @throws Cuc.InvalidCucException  if the given CucBytes couldn't be loaded
     */
    public synchronized boolean update(CucBytes cucBytes, String expectedName, Revision expectedRevision,
                                       Status expectedStatus, String expectedDescription)
        throws Cuc.InvalidCucException, MatrixCompatibilityException {
        // The revision must be concrete because the lookup below matches the exact revision key
        // across all statuses.
        assert expectedRevision != null && expectedRevision.isValid()
            : "Internal: revision is not specific: " + expectedRevision;

        // get existing cuc and remove it from cuc pool
        final Cuc oldCuc = mModelCache.get(expectedName, expectedRevision);
        // An existing entry of any status with this name and revision is removed first; if a
        // BEFORE_REMOVE listener fails, nothing is added.
        if (oldCuc != null && !remove(oldCuc)) {
            return false;
        }

        // add new cuc with updated status
        if (expectedStatus == Status.DELETED) {
            return oldCuc != null;
        }
        try {
            return add(cucBytes, expectedName, expectedRevision, expectedStatus, expectedDescription) != null;
        } catch (CucAlreadyExistsException e) {
            LOG.log(LogCode.DBG_FATAL, SysTool.getStackTrace(e));
            return false;
        }
    }


    /**
     * Creates and adds the cuc given by the passed byte array and status to the pool. The name and revision are
     * replaced by the ones read from the cuc.
     *
     * @param cucBytes  the byte array for the cuc
     * @param expectedName  the name of the cuc
     * @param expectedRevision  the revision for the cuc
     * @param expectedStatus  the status of the cuc
     * @param expectedDescription  the description of the cuc provided in the CUC_POOL table
     *
     * @return the cuc, or null if there was an error while adding the cuc.
     *
     * @throws CucAlreadyExistsException  if the cuc already exists.
     * @throws Cuc.InvalidCucException  if the cuc couldn't be loaded from the given bytes
     * @throws MatrixCompatibilityException  if the new cuc and an existing operational cuc have a different IO matrix
     */
    public synchronized Cuc add(CucBytes cucBytes, String expectedName, Revision expectedRevision, Status expectedStatus,
                                String expectedDescription)
        throws CucAlreadyExistsException, Cuc.InvalidCucException, MatrixCompatibilityException {
        // newCuc stays non-null only on success; the finally block terminates a partly built cuc
        // and returns null.
        Cuc newCuc = null;
        boolean ok = false;
        boolean added = false;
        String name = expectedName;
        Revision revision = expectedRevision;
        try {
            newCuc = new Cuc(cucBytes, mCucCharset, expectedStatus, expectedName, expectedRevision,
                expectedDescription);
            // load all required data
            newCuc.load(expectedStatus == Status.OPERATIONAL);

            // the name and revision read from the cuc take precedence
            name = newCuc.getName();
            revision = newCuc.getRevision();
            assert revision != null;

            // A listener may veto the add by failing; a MatrixCompatibilityException given as the
            // cause is rethrown below, any other failure yields null.
            mEventSupport.fireEvent(CucPoolEvent.BEFORE_ADD, newCuc);

            // check if already exists
            if (mModelCache.get(expectedStatus, name, revision) != null) {
                throw new CucAlreadyExistsException("The cuc " + newCuc + " is already in the cuc pool!",
                    revision.toString());
            }

            // check for changes to the IO interface
            Cuc latestOp = null;
            // An IO interface change only records a warning and never rejects the cuc. The warning
            // reaches only threads that called recordWarnings().
            if (expectedStatus == Status.OPERATIONAL || expectedStatus == Status.RFP) {
                latestOp = mModelCache.getLatest(Status.OPERATIONAL, name);
                if (latestOp != null && (!newCuc.equalInputs(latestOp) || !newCuc.equalOutputs(latestOp))) {
                    LOG.log(LogCode.SRV_1050, newCuc, latestOp);
                    addWarning(new CucPoolWarning(CucPoolWarning.Type.PRJ_DIFFERENT_IO_INTERFACE,
                        latestOp.getRevisionAsString()));
                }
            }

            // for operational cases, update the reuse cache
            if (expectedStatus == Status.OPERATIONAL) {
                // preload as many copies as the old operational cuc had
                final int copies = latestOp != null ? latestOp.getCopyCount() : 1;
                // The new stack is added before the old one is cleared, so a CopyException here
                // leaves the old copies in place and the model cache untouched.
                mReuseCache.add(newCuc, copies);
                if (latestOp != null) {
                    // The old revision's stack stays registered under its revision; only its
                    // contents are cleared.
                    mReuseCache.clear(latestOp); // drop the preloaded copies of the old cuc
                }
            }

            // add to model cache
            mModelCache.add(newCuc);
            added = true;

            mEventSupport.fireEvent(CucPoolEvent.AFTER_ADD, newCuc);

            // only operational cucs stay loaded
            if (expectedStatus != Status.OPERATIONAL) {
                // Non-operational cucs stay in the model cache but are terminated; getCuc() serves
                // them as fresh copies of the model.
                newCuc.terminate();
            }

            // ok, everything fine till now
            ok = true;
        } catch (CopyException e) {
            // Copy failures are logged and give null instead of an exception.
            LOG.log(LogCode.SRV_1055, expectedStatus, name + " (" + revision + ")", e.getMessage());
        } catch (EventException e) {
            Throwable cause = e.getCause();
            LOG.log(LogCode.SRV_1055, expectedStatus, name + " (" + revision + ")",
                (cause == null ? e.getMessage() : cause.getMessage()));
            // Only MatrixCompatibilityException escapes; other listener failures give null.
            if (cause instanceof MatrixCompatibilityException) {
                throw (MatrixCompatibilityException) cause;
            }
        } finally {
            if (!ok && newCuc != null) {
                if (added) {
                    mModelCache.remove(newCuc);
                    mReuseCache.remove(newCuc);
                }
                // terminate on data errors or exceptions
                newCuc.terminate();
                newCuc = null;
            }
        }
        return newCuc;
    }


    /**
     * Removes the given cuc from the cuc pool. Returns true on successful removal, false otherwise.
     *
     * @param cuc  the cuc to remove
     *
     * @return true if the cuc was successfully removed, false otherwise
     */
    public synchronized boolean remove(Cuc cuc) {
        // Removes by the cuc's own status, so an equal name and revision under another status is
        // not touched.
        return remove(cuc.getStatus(), cuc.getName(), cuc.getRevision());
    }

    /**
     * Removes a cuc from the cuc pool. Returns true on successful removal, false otherwise.
     *
     * @param status  the status of the cuc to remove
     * @param name  the name of the cuc to remove
     * @param revision  the revision of the cuc to remove
     *
     * @return true if the cuc was successfully removed, false otherwise.
     */
    public synchronized boolean remove(Status status, String name, Revision revision) {
        // get desirable cuc from model cache
        Cuc removeCuc = mModelCache.get(status, name, revision);
        // A null or invalid revision selects the latest revision of this status.
        if (removeCuc == null) {
            return false;
        }

        try {
            // A failing BEFORE_REMOVE listener aborts before any cache is changed.
            mEventSupport.fireEvent(CucPoolEvent.BEFORE_REMOVE, removeCuc);

            // remove from model cache
            mModelCache.remove(removeCuc);
            // remove from reuse cache
            mReuseCache.remove(removeCuc);

            LOG.log(status == Status.OPERATIONAL ? LogLevel.INFO : LogLevel.DEBUG, LogCode.SRV_1046,
                new Object[]{status, removeCuc});

            // A failure from here on returns false although the cuc is already gone from both
            // caches.
            mEventSupport.fireEvent(CucPoolEvent.AFTER_REMOVE, removeCuc);

            // was this the last operational revision?
            if (status == Status.OPERATIONAL) {
                // The operational AFTER_REMOVE event fires only when no operational revision of
                // this name remains.
                if (!mModelCache.getOperationalNames().contains(name)) {
                    mOperationalEventSupport.fireEvent(CucPoolOperationalEvent.AFTER_REMOVE,
                        new HashSet<String>(Arrays.asList(name)));
                }
            }
            return true;
        } catch (EventException e) {
            LOG.log(LogCode.SRV_1047, removeCuc, e.getMessage());
            return false;
        }
    }


    /**
     * Returns a Cuc for the given status, name and revision.
     * Close it by calling reuseCuc(..) to allow re-using of it!
     *
     * @param status  the cuc's status to get
     * @param name  the name of the cuc to return
     * @param revision  the revision of the cuc to return
     *
     * @return the cuc which must be closed by {@link #reuseCuc(Cuc)}
     */
    public Cuc getCuc(Status status, String name, Revision revision) {
        // Not synchronized on the pool; each cache locks itself. Operational cucs come from the
        // reuse stack; others are fresh model copies. Unknown cucs or copy failures give null.
        Cuc cuc = null;
        try {
            cuc = mReuseCache.get(status, name, revision);
            if (cuc == null) {
                Cuc model = mModelCache.get(status, name, revision);
                if (model != null) {
                    cuc = model.copy();
                }
            }
        } catch (CopyException e) {
            LOG.log(LogCode.DBG_ERROR,
                "error while creating a copy of " + name + (revision == null ? "" : " (" + revision + ")")
                    + ": " + e.getMessage());
        }
        return cuc;
    }

    /**
     * Closes the recently obtained Cuc by returning it to the reuse cache. Must be called on every Cuc retrieved from
     * {@link #getCuc(Status, String, Revision)}!
     *
     * @param cuc  the cuc to close
     */
    public void reuseCuc(Cuc cuc) {
        // Operational copies go back to their stack; all others, including stale revisions, are
        // terminated.
        mReuseCache.reuse(cuc);
    }


    /**
     * Returns all operational calc unit names in the cuc pool with all available operational calc unit revisions.
     *
     * @return map of names to revisions
     */
    public SortedMap<String, SortedSet<Revision>> getOperationalRevisions() {
        return mModelCache.getOperationalRevisions();
    }


    /**
     * Returns a set of all names known by the cuc pool.
     *
     * @return set of names
     */
    public Set<String> getAllNames() {
        return mModelCache.getAllNames();
    }


    /**
     * The amount of cucs in the pool
     *
     * @return number of cuc's in the pool
     */
    public int size() {
        return mModelCache.size();
    }


    @Override
    public String toString() {
        // The %,d format groups digits by the default locale, e.g. 1234 becomes "1,234".
        return String.format("%s contains %,d cuc(s)", CucPool.class.getSimpleName(), Integer.valueOf(size()));
    }


    /**
     * Starts recording warnings for the current thread.
     */
    public void recordWarnings() {
        // Keyed by thread identity; calling again discards warnings not yet collected. The entry
        // stays until getWarnings() runs on the same thread.
        synchronized (mWarnings) {
            mWarnings.put(Thread.currentThread(), new ArrayList<CucPoolWarning>());
        }
    }

    /**
     * Returns the warnings recorded for the current thread and stops recording.
     *
     * @return the recorded warnings, or null if no recording was started
     */
    public List<CucPoolWarning> getWarnings() {
        List<CucPoolWarning> warnings;
        synchronized (mWarnings) {
            warnings = mWarnings.remove(Thread.currentThread());
        }
        return warnings;
    }

    /**
     * Adds a warning for the current thread if recording was started.
     *
     * @param warning  the warning to add
     */
    public void addWarning(CucPoolWarning warning) {
        // No-op unless the current thread is recording.
        synchronized (mWarnings) {
            List<CucPoolWarning> warnings = mWarnings.get(Thread.currentThread());
            if (warnings != null) {
                warnings.add(warning);
            }
        }
    }



    /*#################################################################
     * helping classes
     ##################################################################*/

    /**
     * A cache to store model cucs.
     */
    private static final class ModelCache {

        /**
         * Map of cucs by status, name and revision.
         */
        private final Map<Status, Map<String, SortedMap<Revision, Cuc>>> mModels
            = new HashMap<Status, Map<String, SortedMap<Revision, Cuc>>>() {
                // The overridden get() returns detached empty status and name maps for missing
                // keys, so the first two levels never return null. Only add() inserts entries.
                @Override public Map<String, SortedMap<Revision, Cuc>> get(Object key) {
                    if (!containsKey(key)) {
                        return new HashMap<String, SortedMap<Revision, Cuc>>() {
                            @Override public SortedMap<Revision, Cuc> get(Object key) {
                                if (!containsKey(key)) {
                                    return new TreeMap<Revision, Cuc>();
                                }
                                return super.get(key);
                            }
                        };
                    }
                    return super.get(key);
                }
            };


        /**
         * Adds a new cuc to the pool.
         *
         * @param cuc  the cuc to add
         */
        private synchronized void add(Cuc cuc) {
            // A cuc with the same status, name and revision replaces the previous model.
            Map<String, SortedMap<Revision, Cuc>> typeMap = mModels.get(cuc.getStatus());
            if (!mModels.containsKey(cuc.getStatus())) {
                mModels.put(cuc.getStatus(), typeMap);
            }
            SortedMap<Revision, Cuc> versionsMap = typeMap.get(cuc.getName());
            if (!typeMap.containsKey(cuc.getName())) {
                typeMap.put(cuc.getName(), versionsMap);
            }
            versionsMap.put(cuc.getRevision(), cuc);
        }


        /**
         * Returns a cuc of any status type.
         *
         * @param name  the name of the cuc
         * @param revision  the revision to return
         *
         * @return a cuc with the given name and revision
         */
        private synchronized Cuc get(String name, Revision revision) {
            Cuc cuc = null;
            // If the revision exists under several statuses, which one is returned depends on
            // HashMap iteration order.
            for (Map<String, SortedMap<Revision, Cuc>> typeMap : mModels.values()) {
                SortedMap<Revision, Cuc> versionsMap = typeMap.get(name);
                cuc = versionsMap.get(revision);
                if (cuc != null) {
                    break;
                }
            }
            return cuc;
        }

        /**
         * Returns the cuc with the given status, details and optionally object revision.
         * If no revision is specified, the most current revision will be returned.
         *
         * @param revision  the revision to return
         * @param name  the name of the cuc to return
         * @param status  the cuc's status to get
         *
         * @return the cuc
         */
        private synchronized Cuc get(Status status, String name, Revision revision) {
            assert status != null;
            assert name != null;
            if (revision == null || !revision.isValid()) {
                return getLatest(status, name);
            }
            return mModels.get(status).get(name).get(revision);
        }

        private synchronized Cuc getLatest(Status status, String name) {
            assert status != null;
            assert name != null;
            SortedMap<Revision, Cuc> versionsMap = mModels.get(status).get(name);
            // lastKey() throws on an empty map, hence the size check; the latest revision is the
            // highest in Revision order.
            return versionsMap.size() == 0 ? null : versionsMap.get(versionsMap.lastKey());
        }


        private synchronized SortedMap<String, SortedSet<Revision>> getOperationalRevisions() {
            SortedMap<String, SortedSet<Revision>> result = new TreeMap<String, SortedSet<Revision>>();
            for (Map.Entry<String, SortedMap<Revision, Cuc>> operationalCucs
                : mModels.get(Status.OPERATIONAL).entrySet()) {
                // Copied into a TreeSet so the caller's result is detached from the cache.
                result.put(operationalCucs.getKey(), new TreeSet<Revision>(operationalCucs.getValue().keySet()));
            }
            return result;
        }

        private synchronized Set<String> getOperationalNames() {
            return Collections.unmodifiableSet(mModels.get(Status.OPERATIONAL).keySet());
        }


        private synchronized Set<String> getAllNames() {
            Set<String> result = new HashSet<String>();
            for (Map<String, SortedMap<Revision, Cuc>> typeMap : mModels.values()) {
                result.addAll(typeMap.keySet());
            }
            return result;
        }


        /**
         * Returns the size of the model cache, e.g. the amount of currently cached cucs.
         *
         * @return number of cucs in the cache
         */
        private synchronized int size() {
            int size = 0;
            for (Map<String, SortedMap<Revision, Cuc>> typeMap : mModels.values()) {
                for (SortedMap<Revision, Cuc> valueMap : typeMap.values()) {
                    size += valueMap.size();
                }
            }
            return size;
        }


        /**
         * Removes the given cuc from the pool.
         *
         * @param cuc  the cuc to remove
         */
        private synchronized void remove(Cuc cuc) {
            // Empty name and status maps are pruned; losing the last operational revision of a
            // name is logged.
            SortedMap<Revision, Cuc> map = mModels.get(cuc.getStatus()).get(cuc.getName());
            map.remove(cuc.getRevision());
            if (map.isEmpty()) {
                if (cuc.getStatus() == Status.OPERATIONAL) {
                    LOG.log(LogCode.SRV_1052, cuc);
                }
                mModels.get(cuc.getStatus()).remove(cuc.getName());
                if (mModels.get(cuc.getStatus()).isEmpty()) {
                    mModels.remove(cuc.getStatus());
                }
            }
        }


        /**
         * Terminates and removes all cucs from the cache.
         */
        private synchronized void terminate() {
            for (Map<String, SortedMap<Revision, Cuc>> typeMap : mModels.values()) {
                for (SortedMap<Revision, Cuc> versionMap : typeMap.values()) {
                    for (Cuc cuc : versionMap.values()) {
                        cuc.terminate();
                    }
                    versionMap.clear();
                }
                typeMap.clear();
            }
            mModels.clear();
        }
    }


    /**
     * Class serving copies of operational cucs.
     */
    private static final class ReuseCache {

        /**
         * Map for all operational cucs.
         */
        private final Map<String, SortedMap<Revision, ReusableStack<Cuc>>> mCucs
            = new HashMap<String, SortedMap<Revision, ReusableStack<Cuc>>>();

        /**
         * The capacity of the single revisions.
         */
        private final int mStackCapacity;

        /**
         * The expiration of the single revisions in milliseconds.
         */
        private final long mStackExpirationMillis;

        /**
         * The cleanup scheduler of the single stacks.
         */
        private final Scheduler mCleanupScheduler;

        /**
         * The performance counter for querying a cuc.
         */
        private final PerformanceCounter mGetPerformanceCounter
            = PerformanceCounterManager.getInstance("ReuseCache.get");


        /**
         * Constructor. Builds a new reuse cache with the given parameter.
         *
         * @param capacity  the capacity of the single revision stacks.
         * @param expiration  the expiration of the single revision stacks in seconds.
         *
         * @throws ConfigurationException  if the cleanup scheduler cannot be created
         */
        private ReuseCache(int capacity, long expiration) throws ConfigurationException {
            mStackCapacity = capacity;
            // Seconds to milliseconds, e.g. 300 becomes 300000.
            mStackExpirationMillis = expiration * 1000;

            // build a cleanup scheduler if an expiration time was set
            if (expiration > 0) {
                final SchedulerConfiguration config = new SchedulerConfiguration("CucPool-CleanupScheduler");
                // Offset equals period, so with 300 the first cleanup runs after 300 seconds and
                // then every 300 seconds.
                config.setPeriodTime(expiration);
                config.setPeriodOffset(expiration);
                config.setPeriodUnit(TimeUnit.SECONDS);
                mCleanupScheduler = new Scheduler(config, new CleanupProcess());
            } else {
                mCleanupScheduler = null;
            }
        }


        private void start() throws SchedulerException, InterruptedException {
            if (mCleanupScheduler != null) {
                mCleanupScheduler.start();
            }
        }


        private void add(Cuc cuc, int copies) throws CopyException {
            // only operational cucs needed in reuse cache
            if (cuc.getStatus() != Status.OPERATIONAL) {
                return;
            }

            // build cuc copies
            if (LOG.isDebugEnabled()) {
                // The message reports copies - 1, e.g. 4 copies log "preloading 3 copies".
                LOG.log(LogCode.DBG_DEBUG, "preloading " + (copies - 1) + " copies of " + cuc);
            }

            // create the stack
            final ReusableStack<Cuc> revisionStack
                = new ReusableStack<Cuc>(cuc, copies, mStackCapacity, mStackExpirationMillis);

            synchronized (this) {
                SortedMap<Revision, ReusableStack<Cuc>> revisionsMap = mCucs.get(cuc.getName());
                if (revisionsMap == null) {
                    revisionsMap = new TreeMap<Revision, ReusableStack<Cuc>>();
                    mCucs.put(cuc.getName(), revisionsMap);
                }
                revisionsMap.put(cuc.getRevision(), revisionStack);
            }
        }

        private Cuc get(Status status, String name, Revision revision) throws CopyException {
            mGetPerformanceCounter.start();
            Cuc cuc = null;
            ReusableStack<Cuc> revisionStack = null;
            synchronized (this) {
                if (status == Status.OPERATIONAL) {
                    SortedMap<Revision, ReusableStack<Cuc>> revisionsMap = mCucs.get(name);
                    if (revisionsMap != null) {
                        if (revision == null || !revision.isValid()) { // get latest revision
                            // Safe: remove() drops a name once its revision map is empty, so a
                            // non-null map always has a last key.
                            revision = revisionsMap.lastKey();
                        }
                        revisionStack = revisionsMap.get(revision);
                    }
                }
            }

            if (revisionStack == null) {
                cuc = null;
            } else {
                // Popped outside the lock so creating a copy does not block other threads.
                cuc = revisionStack.pop();
            }

            mGetPerformanceCounter.stop();
            return cuc;
        }

        private void reuse(Cuc cuc) {
            SortedMap<Revision, ReusableStack<Cuc>> revisionsMap;
            ReusableStack<Cuc> revisionStack;
            synchronized (this) {
                revisionsMap = cuc.getStatus() == Status.OPERATIONAL ? mCucs.get(cuc.getName()) : null;
                revisionStack = revisionsMap != null ? revisionsMap.get(cuc.getRevision()) : null;
            }

            // return entry to map
            if (revisionStack != null) {
                revisionStack.push(cuc);

                boolean shouldBeCleared;
                synchronized (this) {
                    // The revision may have been removed while the copy was being pushed; the
                    // removed stack was already cleared, so this copy would otherwise stay in it.
                    shouldBeCleared = revisionsMap.get(cuc.getRevision()) == null;
                }

                if (shouldBeCleared) {
                    cuc.terminate();
                    revisionStack.clear();
                }

            } else {
                // no copies for non-operational versions, just close the cuc
                cuc.terminate();
            }
        }

        private void remove(Cuc cuc) {
            ReusableStack<Cuc> removedStack = null;
            synchronized (this) {
                SortedMap<Revision, ReusableStack<Cuc>> revisionsMap = mCucs.get(cuc.getName());
                if (revisionsMap != null) {
                    removedStack = revisionsMap.remove(cuc.getRevision());
                    if (revisionsMap.isEmpty()) {
                        mCucs.remove(cuc.getName());
                    }
                }
            }

            if (removedStack != null) {
                // Cleared outside the lock; the stack is no longer reachable from the map.
                removedStack.clear();
            }
        }

        /**
         * Unlike remove(), the stack stays registered; only its copies are dropped.
         */
        private void clear(Cuc cuc) {
            ReusableStack<Cuc> stack = null;
            synchronized (this) {
                SortedMap<Revision, ReusableStack<Cuc>> revisionsMap = mCucs.get(cuc.getName());
                if (revisionsMap != null) {
                    stack = revisionsMap.get(cuc.getRevision());
                }
            }

            if (stack != null) {
                stack.clear();
            }
        }

        private synchronized void terminate() {
            // The scheduler is stopped first so cleanup cannot run on stacks being cleared.
            if (mCleanupScheduler != null) {
                mCleanupScheduler.terminate();
            }

            for (SortedMap<Revision, ReusableStack<Cuc>> revisionsMap : mCucs.values()) {
                for (ReusableStack<Cuc> revisionStack : revisionsMap.values()) {
                    if (revisionStack != null) {
                        int stackSize = revisionStack.size();
                        revisionStack.clear();

                        if (LOG.isDebugEnabled()) {
                            // Logs size - 1, the same count as the preload message.
                            LOG.log(LogCode.DBG_DEBUG, "removed and terminated " + (stackSize - 1) + " copies for "
                                + revisionStack.getModel());
                        }
                    }
                }
                revisionsMap.clear();
            }
            mCucs.clear();
        }


        private class CleanupProcess extends AbstractProcess {
            @Override public void process() throws ProcessException, InterruptedException {
                // create a list of all reuse stacks
                final List<ReusableStack<Cuc>> stacks = new ArrayList<ReusableStack<Cuc>>();
                // Stacks are collected under the lock and expired entries are cleared outside it,
                // so get() and reuse() are not blocked during cleanup.
                synchronized (ReuseCache.this) {
                    for (SortedMap<Revision, ReusableStack<Cuc>> revisionMap : mCucs.values()) {
                        for (ReusableStack<Cuc> stack : revisionMap.values()) {
                            stacks.add(stack);
                        }
                    }
                }

                // clear expired entries
                for (ReusableStack<Cuc> stack : stacks) {
                    stack.clearExpiredEntries();
                }
            }
        }
    }
}
