/*
 * Persists transaction value maps into database tables for one configured instance, either on the
 * caller's thread in sync mode or through per-thread queues drained by consumer threads. store()
 * adds the fixed ID_* columns to each map, wraps it in a DatabaseObject and routes it by system
 * key hash, so all objects with one key reach the same queue. A consumer asks a shared cache for
 * the processor bound to its own connection and the object's cache key. That processor prepares
 * the table and runs append, update-or-insert or delete statements, depending on the table type.
 * Use counters in the cache keep a superseded processor group open until its pending objects are
 * consumed. terminate() closes queues, drains and stops threads, then closes statements,
 * connections and the database, in that order.
 */
package com.brirodor.server.plugin.database;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedDateTime;
import com.elsatra.common.SysTool;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.Column;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.database.DatabaseUtils;
import com.brirodor.server.database.RobustConnection;
import com.brirodor.server.database.RobustConnection.RobustPreparedStatement;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.ConfigurationException;

import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import static com.brirodor.server.database.ColumnType.CLOB;
import static com.brirodor.server.database.ColumnType.VARCHAR;
import static com.brirodor.server.logging.LogCode.*;

/**
 * mLock guards mLastDate, mCount and the routing done in store(); the processor cache and each
 * queue guard their own state with their own monitors.
 */
public class Database {
    /**
     * Chooses which processor subclass getProcessor builds: APPEND inserts one new row per object,
     * UPDATE rewrites the row with the same ID_KEY or inserts it, DELETE removes rows for the key.
     */
    enum TableType {APPEND, UPDATE, DELETE}

    /**
     * Fixed once when the class is loaded; in one-table mode CacheKey uses it as the date, so
     * every object of one cuc name and revision shares a single processor group whatever its own
     * date.
     */
    private static final FormatedDate STARTUP_DATE = new FormatedDate();
    /**
     * Receives one extra row per object whose case trigger value exceeds the threshold; it is only
     * created when a case trigger is configured.
     */
    private static final String TABLE_CASE = "TRX_CASE";
    private static final Column COL_KEY = new Column("ID_KEY", VARCHAR, 64, false);
    private static final Column COL_DATE = new Column("ID_DATE", VARCHAR, 64, false);
    private static final Column COL_COUNT = new Column("ID_COUNT", VARCHAR, 64, false);
    private static final Column COL_REVISION = new Column("ID_REVISION", VARCHAR, 64, false);
    private static final Column COL_DATA_ID = new Column("ID_DATA_ID", VARCHAR, 64, false);
    private static final Column COL_MARK = new Column("ID_MARK", VARCHAR, 64, false);
    /**
     * Fixed columns added to every stored object; this order, kept through mConstCol, becomes the
     * leading column order of every processor's column map.
     */
    private static final Column[] CONST_COLUMNS = new Column[]{
            COL_KEY, COL_DATE, COL_COUNT, COL_REVISION, COL_DATA_ID, COL_MARK};
    private static final Column COL_TABLE = new Column("ID_TABLE", VARCHAR, 64, false);
    private static final Column COL_INV_ERR = new Column("ID_INV_ERR", VARCHAR, 256, false);
    /**
     * Columns only the case table has; they follow the constant columns in the case table and in
     * the case insert statements.
     */
    private static final Column[] CONST_COLUMNS_CASE = new Column[]{COL_TABLE, COL_INV_ERR};
    /**
     * Per-thread wait in terminate() before consumer threads still running are interrupted.
     */
    private static final long TERMINATE_TIMEOUT_MILLIS = 10000L;
    private final Logger LOG;
    private final String mName;
    private final String mServerProject;
    private final String mIdDateName;
    private final String mTableInfix;
    /**
     * Written into ID_MARK of each stored row; null turns off the mark-last-key statements in the
     * append and delete processors.
     */
    private final String mMarkLastKeyValue;
    private final String mSystemKey;
    private final String mCaseTriggerName;
    /**
     * A case is raised only when the trigger value, read as a double, is strictly greater than
     * this.
     */
    private final double mCaseTriggerValue;
    /**
     * When true, processors never call createTable; columns the existing table lacks are removed
     * from the statements instead.
     */
    private final boolean mDropNewColumns;
    private final boolean mIsOneTable;
    private final boolean mIsInSyncMode;
    /**
     * Number of queues and consumer threads in queued mode, and the modulus used to route objects
     * in store().
     */
    private final int mThreadCount;
    private final TableType mTableType;
    /**
     * Upper-case forms of these names are forced into (include) or removed from (exclude) every
     * processor's column map.
     */
    private final String[] mInclude;
    private final String[] mExclude;
    /**
     * Constant columns keyed by name in CONST_COLUMNS order; copied into every processor's column
     * map first.
     */
    private final LinkedHashMap<String, Column> mConstCol;
    /**
     * The same names sorted alphabetically; they fix the column order of the case insert
     * statements in both append and update mode.
     */
    private final String[] mConstNamesSorted;
    /**
     * When set, every processor runs these script lines for its table before any other table
     * handling.
     */
    private final String[] mCreateFileLines;
    private final AbstractDatabase mDatabase;
    /**
     * Held for the whole of store(), so the date switch, mCount and the order in which objects
     * reach a queue follow call order.
     */
    private final Lock mLock = new ReentrantLock();
    // queue processing
    private final DatabaseObjectConsumer mDatabaseObjectConsumer;
    /**
     * Only set in queued mode; slot i of the three arrays holds the queue, the consumer and the
     * thread that belong together.
     */
    private final DatabaseObjectQueue[] mDatabaseObjectQueues;
    private final DatabaseObjectConsumer[] mDatabaseObjectConsumers;
    private final Thread[] mDatabaseObjectConsumerThreads;
    private final DatabaseObjectProcessorCache mDatabaseObjectProcessorCache = new DatabaseObjectProcessorCache();
    /**
     * Case statistics for the current date, incremented on consumer threads and logged and reset
     * by store() when the date changes.
     */
    private final AtomicLong mCaseFault = new AtomicLong();
    private final AtomicLong mCaseCount = new AtomicLong();
    // attributes
    private FormatedDate mLastDate = null;
    /**
     * Running number of stored objects, written in hex form into ID_COUNT through SysTool.
     */
    private long mCount = 0L;

    /**
     * Reads the configuration, creates the case table when a trigger is set, then builds the
     * consumers. A ConfigurationException or InterruptedException raised after the database is
     * obtained runs terminate() first, so threads already started are stopped; final fields not
     * yet assigned still read as null there, and terminate() checks for that.
     */
    Database(DatabasePluginCfg cfg, Logger logger) throws ConfigurationException, InterruptedException {
        LOG = logger;
        mName = cfg.getName();
        mServerProject = cfg.getServerProject();
        mDropNewColumns = cfg.isDropNewColumns();
        mInclude = cfg.getInclude();
        mIdDateName = cfg.getTabDateCol();
        mCaseTriggerName = cfg.getCaseTrigger();
        mCaseTriggerValue = cfg.getCaseTriggerValue();
        mIsOneTable = cfg.isOneTable();
        mMarkLastKeyValue = cfg.getMarkLastKey();
        mTableInfix = cfg.getInfix();
        mIsInSyncMode = cfg.isSyncMode();
        mThreadCount = cfg.getQueueThreadCount();
        mTableType = cfg.getTableType();
        mSystemKey = cfg.getSystemKey();
        mCreateFileLines = cfg.getCreateFileLines();
        // add const columns in right order, linked hash map: keep insert order
        mConstCol = new LinkedHashMap<String, Column>(CONST_COLUMNS.length, 1.0F);
        for (Column col : CONST_COLUMNS) mConstCol.put(col.getName(), col);
        // The upper-case key is compared with the reserved names, so a configured key "id_key"
        // becomes ID_KEY and is rejected.
        if (mConstCol.containsKey(mSystemKey.toUpperCase()))
            throw new ConfigurationException("cannot use " + mSystemKey + " as Primary/System key because it is a reserved column name");
        mConstNamesSorted = mConstCol.keySet().toArray(new String[0]);
        Arrays.sort(mConstNamesSorted);
        mExclude = cfg.getExclude(); // exclude after creating all columns
        try {
            // A factory failure happens before any thread or table exists, so it is rethrown as a
            // ConfigurationException without calling terminate().
            mDatabase = DatabaseFactory.getInstance(cfg);
        } catch (DatabaseException dbex) {
            throw new ConfigurationException(dbex.getMessage());
        }

        try {
            // case table
            if (mCaseTriggerName != null) {
                // Case table columns: the six constant columns in CONST_COLUMNS order, then
                // ID_TABLE and ID_INV_ERR.
                List<Column> columns = new ArrayList<Column>(mConstCol.size() + CONST_COLUMNS_CASE.length);
                columns.addAll(mConstCol.values());
                for (Column col : CONST_COLUMNS_CASE) columns.add(col);
                try {
                    mDatabase.createTable(TABLE_CASE, columns);
                } catch (SQLException sqlex) {
                    throw new ConfigurationException("while initializing: " + SysTool.getStackTraceMessages(sqlex));
                } catch (DatabaseException dbex) {
                    throw new ConfigurationException("while initializing: " + dbex.getMessage());
                }
            }

            // database consumers
            if (mIsInSyncMode) {
                // Sync mode: one consumer on mDatabase.getConnection(), with no queue and no
                // thread; store() processes each object on the calling thread.
                mDatabaseObjectConsumer = new DatabaseObjectConsumer();
                mDatabaseObjectQueues = null;
                mDatabaseObjectConsumers = null;
                mDatabaseObjectConsumerThreads = null;
            } else {
                mDatabaseObjectConsumer = null;
                // Queued mode: mThreadCount queues, each served by exactly one consumer running on
                // its own thread.
                mDatabaseObjectQueues = new DatabaseObjectQueue[mThreadCount];
                mDatabaseObjectConsumers = new DatabaseObjectConsumer[mThreadCount];
                mDatabaseObjectConsumerThreads = new Thread[mThreadCount];
                for (int i = 0; i < mThreadCount; i++) {
                    try {
                        // The queue is built before its consumer because the consumer constructor
                        // registers itself through incrementConsumerCount(), and put() refuses
                        // objects while that count is zero.
                        DatabaseObjectQueue dboq = new DatabaseObjectQueue(i, cfg.getQueueLowerBound(),
                                cfg.getQueueUpperBound(), cfg.getQueueWarnInterval());
                        mDatabaseObjectQueues[i] = dboq;
                        DatabaseObjectConsumer cons = new DatabaseObjectConsumer(dboq);
                        mDatabaseObjectConsumers[i] = cons;
                        // The thread name carries the instance name and queue index, which
                        // identifies it in thread dumps and logs.
                        Thread thread = new Thread(cons, mName + "/QueueConsumer(" + i + ")");
                        mDatabaseObjectConsumerThreads[i] = thread;
                        thread.start();
                    } catch (SQLException sqlex) {
                        throw new ConfigurationException("could not create database queue consumer because of: "
                                + SysTool.getStackTraceMessages(sqlex));
                    }
                }

                if (LOG.isDebugEnabled()) {
                    LOG.log(DBG_DEBUG, String.format(
                            "[%s] ThreadCount=%,d, LowerBound=%,d, UpperBound=%,d, WarnInterval=%,d",
                            mName, mThreadCount, cfg.getQueueLowerBound(), cfg.getQueueUpperBound(),
                            cfg.getQueueWarnInterval()));
                }
            }
        } catch (ConfigurationException cex) {
            // Stops threads already started and closes the database before the exception leaves
            // the constructor.
            terminate();
            throw cex;
        } catch (InterruptedException irex) {
            terminate();
            throw irex;
        }
    }

    /**
     * Turns one transaction's values into a DatabaseObject and hands it to a consumer. The map
     * needs a value for the system key, otherwise DatabaseException is thrown before the lock is
     * taken. Everything else runs under mLock, so a put() that blocks on a busy queue also holds
     * back every other caller.
     */
    void store(final String[] techIds, final FormatedDateTime trxTime, final String cucName, final String cucRevision, final String dataId,
               final Map<String, Object> values) throws DatabaseException, InterruptedException {
        final Object systemKey = values.get(mSystemKey);
        if (systemKey == null)
            throw new DatabaseException("cannot save transaction in database, no value for the system/primary key [" + mSystemKey + "] found");
        // Compared with mLastDate to detect a date switch, and used as the fallback effective
        // date.
        final FormatedDate now = new FormatedDate();

        mLock.lockInterruptibly();
        try {
            // switched to a new date -> close processors of earlier dates
            if (mLastDate == null || !mLastDate.equals(now)) {
                // Statistics of the previous date are logged and reset; the first call has nothing
                // to report.
                if (mLastDate != null) {
                    LOG.log(DBG_INFO, String.format("successfully generated %,d cases, generation of %,d cases failed at: %s",
                            mCaseCount.get(), mCaseFault.get(), mLastDate));
                    mCaseCount.set(0L);
                    mCaseFault.set(0L);
                }
                // Keys of earlier dates are marked closed; groups that still have pending objects
                // lose their processors only when decrease() brings their count to zero. In
                // one-table mode all keys carry STARTUP_DATE, so this step is skipped.
                if (!mIsOneTable)
                    mDatabaseObjectProcessorCache.closeProcessors(new CloseProcessorCondition() {
                        public boolean doClose(CacheKey ckey) {
                            return ckey.mDate.compareTo(now) < 0;
                        }
                    });
                mLastDate = now;
            }

            // add to queue
            FormatedDate effectiveDate = null;
            // The effective date picks the table and cache key: the configured column's value
            // counts if it is a FormatedDate, a Date or a String that FormatedDate can parse. A
            // null, an unparseable string or any other type, such as an Integer, falls back to
            // mLastDate, which equals now here.
            if (mIdDateName != null) {
                Object obj = values.get(mIdDateName);
                if (obj != null) {
                    if (obj instanceof FormatedDate) effectiveDate = (FormatedDate) obj;
                    else if (obj instanceof Date) effectiveDate = new FormatedDate((Date) obj);
                    else if (obj instanceof String)
                        try {
                            effectiveDate = new FormatedDate((String) obj);
                        } catch (ParseException pex) {/*no date*/}
                }
            }
            if (effectiveDate == null)
                effectiveDate = mLastDate;
            mCount++;
            // Sized for the caller's values plus the constants at load factor 1; the caller's map
            // is copied into it and left unchanged.
            Map<String, Object> newValues = new HashMap<String, Object>(values.size() + CONST_COLUMNS.length, 1.0F);
            newValues.putAll(values);
            // The constants overwrite any caller entries of the same name: ID_KEY holds the system
            // key value, ID_DATE the transaction time as text and ID_MARK the configured mark
            // value.
            newValues.put(COL_KEY.getName(), systemKey);
            newValues.put(COL_DATE.getName(), trxTime.toString());
            newValues.put(COL_REVISION.getName(), cucRevision);
            newValues.put(COL_DATA_ID.getName(), dataId);
            newValues.put(COL_MARK.getName(), mMarkLastKeyValue);
            newValues.put(COL_COUNT.getName(), SysTool.toHexString(mCount, ""));
            DatabaseObject dbobj = new DatabaseObject(cucName, cucRevision, effectiveDate, techIds, newValues);
            // Raised before the object is handed on; consume() lowers it in its finally, so the
            // object's processor group cannot be removed while the object is pending.
            mDatabaseObjectProcessorCache.increase(dbobj);

            if (mIsInSyncMode)
                mDatabaseObjectConsumer.consume(dbobj);
            else {
                // The queue depends only on the key's hash, so every object of one key goes to one
                // queue and is written in store order. With 3 threads, hashCode -7 gives -7 % 3 =
                // -1, abs 1, queue 1; hashCode 8 gives queue 2. Taking abs after the modulo keeps
                // the index within 0 to mThreadCount - 1.
                int queueIndex = Math.abs(systemKey.hashCode() % mThreadCount);
                // May block while this queue is busy; mLock is still held, so other store()
                // callers wait as well.
                mDatabaseObjectQueues[queueIndex].put(dbobj);
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Shuts down in dependency order: queues are closed first so that take() stops and consumers
     * drain the rest with poll(). Threads are then joined with a timeout, interrupted, and joined
     * again without a limit. Only after every consumer has ended are the processors' statements
     * closed, then the consumer connections, then the database. Null checks let the constructor
     * call it on partly built arrays.
     */
    void terminate() {
        if (LOG.isDebugEnabled())
            LOG.log(DBG_DEBUG, "[" + mName + "] shutting down...");

        // close all queues
        if (mDatabaseObjectQueues != null)
            for (DatabaseObjectQueue queue : mDatabaseObjectQueues)
                if (queue != null) queue.close();

        // disable reconnect
        if (mDatabaseObjectConsumers != null)
            for (DatabaseObjectConsumer consumer : mDatabaseObjectConsumers)
                if (consumer != null) consumer.mConnection.disableReconnect();

        // wait for queues to finish all entries, then interrupt threads
        if (mDatabaseObjectConsumerThreads != null)
            for (Thread thread : mDatabaseObjectConsumerThreads)
                if (thread != null)
                    try {
                        // Joins run one after another, so with 4 threads that never finish the
                        // wait can reach 40 seconds before the interrupts.
                        thread.join(TERMINATE_TIMEOUT_MILLIS);
                    } catch (InterruptedException irex) { }
        // Interrupting a thread blocked in take() or in a reconnect sends run() into its drain
        // loop, which keeps polling even when consume() is interrupted again.
        if (mDatabaseObjectConsumerThreads != null)
            for (Thread thread : mDatabaseObjectConsumerThreads) if (thread != null) thread.interrupt();
        if (mDatabaseObjectConsumerThreads != null)
            for (Thread thread : mDatabaseObjectConsumerThreads)
                if (thread != null)
                    try {
                        // Without a limit, so terminate() returns only after every consumer thread
                        // has ended and nothing still uses the statements closed next.
                        thread.join();
                    } catch (InterruptedException irex) { }

        // delete all processors
        mDatabaseObjectProcessorCache.terminate();

        // terminate connections
        if (mDatabaseObjectConsumers != null)
            for (DatabaseObjectConsumer consumer : mDatabaseObjectConsumers)
                if (consumer != null) consumer.disconnect();

        // database
        LOG.log(SRV_2012, mName, mServerProject);
        // Runs last, after every statement and consumer connection created from it has been
        // closed.
        if (mDatabase != null) mDatabase.terminate();
    }

    public AbstractDatabase getDatabase() {
        return mDatabase;
    }

    public String getDatabaseName() {
        // Delegates to the underlying database.
        return mDatabase.getDatabaseName();
    }

    public String getTableInfix() {
        return mTableInfix;
    }

    public boolean isOneTable() {
        return mIsOneTable;
    }

    /**
     * One table named from the infix alone, or a per-date table named from the date and the infix,
     * both through DatabaseUtils.
     */
    private String getTableName(Date date, boolean isOneTable) {
        return isOneTable ? DatabaseUtils.getOneTableName(mTableInfix) : DatabaseUtils.getTableName(date, mTableInfix);
    }

    /**
     * Holder for one stored transaction: mValues is the map built in store(), including the ID_*
     * constants, and is passed on without copying; mDate is the effective date that picks the
     * table and the cache key.
     */
    private static class DatabaseObject {
        private final String mCucName;
        private final String mCucRevision;
        private final FormatedDate mDate;
        private final String[] mTechIds;
        private final Map<String, Object> mValues;

        private DatabaseObject(String cucName, String cucRevision, FormatedDate date, String[] techIds, Map<String, Object> values) {
            assert techIds != null;
            assert values != null;
            mCucName = cucName;
            mCucRevision = cucRevision;
            mDate = date;
            mTechIds = techIds;
            mValues = values;
        }

        @Override
        public String toString() {
            return "cuc name=" + mCucName + ", revision=" + mCucRevision + ", date=" + mDate;
        }
    }

    /**
     * Unbounded LinkedList with producer throttling by hysteresis: once the size reaches
     * mUpperBound, put() blocks until take() brings the size down to mLowerBound. Producers wait
     * on mFullLock, consumers on mEmptyLock, and the list is guarded by its own monitor. Each side
     * takes its own wait lock, then mQueue, and notifies the other side's lock only after
     * releasing mQueue. Example: with bounds 100 and 1000, puts stop at 1000 items and resume when
     * 100 are left.
     */
    private class DatabaseObjectQueue {
        private final int mQueueIdx;
        private final int mLowerBound;
        private final int mUpperBound;
        private final int mWarnInterval;
        /**
         * Next size at which a growth warning is logged; starts at mWarnInterval and moves up and
         * down in steps of it.
         */
        private int mWarnCount = 0;
        /**
         * Set by any growth warning and cleared, with one log message, when the queue next becomes
         * empty.
         */
        private boolean mWarnLevelReached = false;
        private final LinkedList<DatabaseObject> mQueue = new LinkedList<DatabaseObject>();
        private final Object mFullLock = new Object();
        private final Object mEmptyLock = new Object();
        /**
         * True from reaching the upper bound until draining to the lower bound; atomic because
         * take() reads it after leaving the mQueue lock.
         */
        private final AtomicBoolean mIsBusy = new AtomicBoolean();
        /**
         * Size at close(), the base of the drain percentages logged by poll().
         */
        private final AtomicInteger mShutdownSize = new AtomicInteger();
        private boolean mIsClosed;
        /**
         * Number of running consumers, guarded by mFullLock.
         */
        private int mConsumerCount;

        private DatabaseObjectQueue(int queueIdx, int lowerBound, int upperBound, int warnInterval) throws InterruptedException {
            mQueueIdx = queueIdx;
            mLowerBound = lowerBound;
            mUpperBound = upperBound;
            mWarnInterval = warnInterval;
            mWarnCount = mWarnInterval;
        }

        /**
         * Appends the value unless the queue is busy; while busy it waits on mFullLock and checks
         * again. Throws DatabaseException when no consumer is registered or the queue is closed,
         * also when either happens during the wait, because decrementConsumerCount() and close()
         * notify mFullLock.
         */
        private void put(DatabaseObject value) throws DatabaseException, InterruptedException {
            synchronized (mFullLock) {
                for (; ; ) {
                    if (mConsumerCount == 0)
                        throw new DatabaseException("cannot save transaction in database"
                                + ", no database consumer thread running for queue (" + mQueueIdx + ")");

                    synchronized (mQueue) {
                        if (mIsClosed)
                            throw new DatabaseException("cannot save transaction in database"
                                    + ", the database object queue (" + mQueueIdx + ") is closed");
                        if (!mIsBusy.get()) {
                            if (!mQueue.offer(value)) // try to prevent hang (Exception is better)
                                throw new RuntimeException("could not add object to queue");
                            // The object that brings the size to mUpperBound is still added; only
                            // then is busy set, so with a bound of 1000 the next put waits. A
                            // bound of 0 or less turns throttling off.
                            if (mUpperBound > 0 && mQueue.size() == mUpperBound) {
                                LOG.log(SRV_2019, mName, mServerProject, mQueueIdx);
                                mIsBusy.set(Boolean.TRUE);
                            } else if (mQueue.size() == mWarnCount) {
                                mWarnCount += mWarnInterval;
                                mWarnLevelReached = true;
                                LOG.log(SRV_2020, mName, mServerProject, mQueueIdx, mQueue.size(), mQueue.size() / mWarnInterval);
                            }
                            break;
                        }
                    }
                    // Wakes on a notify from take(), a consumer count change or close(), then
                    // loops to check the count, the closed flag and busy again.
                    mFullLock.wait();
                }
            }
            // Wakes consumers waiting in take() after every successful put.
            synchronized (mEmptyLock) { // signal that queue is not empty
                mEmptyLock.notifyAll();
            }
        }

        /**
         * Removes the head, waiting on mEmptyLock while the queue is empty. Once the queue is
         * closed it throws InterruptedException even if items remain; run() then empties the queue
         * with poll(). A thread interrupt during the wait also ends up in run()'s drain loop.
         */
        private DatabaseObject take() throws InterruptedException {
            DatabaseObject value = null;
            synchronized (mEmptyLock) {
                for (; ; ) {
                    synchronized (mQueue) {
                        if (mIsClosed) throw new InterruptedException(); // be consistent
                        value = mQueue.poll();
                        if (value != null) {
                            // Busy clears only when a removal leaves exactly mLowerBound items;
                            // with a lower bound of 100, the take that leaves 100 reopens put().
                            // take() removes one item at a time, so the size passes through each
                            // value on the way down.
                            if (mIsBusy.get() && mQueue.size() == mLowerBound) {
                                LOG.log(SRV_2016, mName, mServerProject, mQueueIdx, mLowerBound);
                                mIsBusy.set(Boolean.FALSE);
                            }
                            // Shrink warning: after growth warnings at 1000 and 2000 with an
                            // interval of 1000, mWarnCount is 3000 and warn = 3000 - 1000 - 1 =
                            // 1999. When the size drops to 1999, mWarnCount returns to 2000, and
                            // the next threshold becomes 999. No message is logged when the
                            // threshold equals mLowerBound, the size at which busy is cleared.
                            int warn = mWarnCount - mWarnInterval - 1;
                            if (warn > 0 && mQueue.size() == warn) {
                                mWarnCount -= mWarnInterval;
                                if (warn != mLowerBound) {
                                    LOG.log(SRV_2015, mName, mServerProject, mQueueIdx, warn);
                                }
                            }
                            // After any growth warning, the queue becoming empty is reported once.
                            if (mQueue.size() == 0 && mWarnLevelReached) {
                                LOG.log(SRV_2009, mName, mServerProject, mQueueIdx);
                                mWarnLevelReached = false;
                            }
                            break;
                        }
                    }
                    mEmptyLock.wait();
                }
            }
            // Producers are woken only when not busy; while busy a woken producer would just wait
            // again.
            if (!mIsBusy.get())
                synchronized (mFullLock) { // signal that queue is not full
                    mFullLock.notifyAll();
                }
            return value;
        }

        /**
         * Last drain percentage reported; it starts at 100, so the first report comes at 90 or
         * below.
         */
        private final AtomicInteger mShutdownPercent = new AtomicInteger(100);

        /**
         * Non-blocking removal used by run()'s drain loop after the queue is closed. Progress is
         * logged in steps of at least 10 points: with 200 items at close, size 181 gives 18100 /
         * 200 = 90, which is below 91 and is logged; size 161 gives 80 and is logged next. It
         * neither touches busy nor wakes producers.
         */
        private DatabaseObject poll() {
            DatabaseObject dbo = null;
            synchronized (mQueue) {
                dbo = mQueue.poll();
                if (dbo != null) {
                    int percent = mQueue.size() * 100 / mShutdownSize.get();
                    if (percent < mShutdownPercent.get() - 9) {
                        mShutdownPercent.set(percent);
                        LOG.log(SRV_2011, mName, mServerProject, mQueueIdx, percent, mQueue.size());
                    }
                }
            }
            return dbo;
        }

        /**
         * Called from the consumer constructor, before the consumer's thread starts.
         */
        private void incrementConsumerCount() {
            synchronized (mFullLock) {
                mConsumerCount++;
                mFullLock.notifyAll(); // added consumer -> may have to wait
            }
        }

        /**
         * Called from run()'s finally; when the count reaches zero, waiting put() calls wake up
         * and throw.
         */
        private void decrementConsumerCount() {
            synchronized (mFullLock) {
                mConsumerCount--;
                mFullLock.notifyAll(); // removed consumer -> may not have to wait
            }
        }

        /**
         * Sets the flag and records the size under the mQueue lock, so no put() can add an item
         * after the recorded size. It then wakes takers, which throw InterruptedException, and
         * putters, which throw DatabaseException.
         */
        private void close() {
            synchronized (mQueue) {
                mIsClosed = true;
                mShutdownSize.set(mQueue.size());
            }
            LOG.log(SRV_2010, mName, mServerProject, mQueueIdx, mShutdownSize.get());
            synchronized (mEmptyLock) { // stop taking
                mEmptyLock.notifyAll();
            }
            synchronized (mFullLock) { // stop putting
                mFullLock.notifyAll();
            }
        }
    }

    /**
     * Writes objects through processors bound to its own connection. The queued form creates a
     * fresh connection per consumer and runs on its own thread. The sync form has no queue, uses
     * mDatabase.getConnection(), and is only driven through consume().
     */
    private class DatabaseObjectConsumer implements Runnable {
        private final DatabaseObjectQueue mQueue;
        private final RobustConnection mConnection;

        private DatabaseObjectConsumer() {
            mQueue = null;
            mConnection = mDatabase.getConnection();
        }

        private DatabaseObjectConsumer(DatabaseObjectQueue queue) throws SQLException, InterruptedException {
            mQueue = queue;
            mConnection = mDatabase.createConnection();
            mQueue.incrementConsumerCount();
        }

        /**
         * Gets or builds this consumer's processor for the object's cache key and runs it, turning
         * an SQLException into a DatabaseException. The finally lowers the use counter raised in
         * store() even when processing fails, so a failed object does not keep its group open.
         */
        private void consume(DatabaseObject dbo) throws DatabaseException, InterruptedException {
            try {
                DatabaseObjectProcessor processor = mDatabaseObjectProcessorCache.getProcessor(this, dbo);
                processor.process(dbo);
            } catch (SQLException sqlex) {
                throw new DatabaseException(SysTool.getStackTraceMessages(sqlex));
            } finally {
                mDatabaseObjectProcessorCache.decrease(dbo);
            }
        }

        /**
         * Processes objects until take() throws; a DatabaseException for one object is logged and
         * the loop goes on. An InterruptedException from a closed queue, a thread interrupt or an
         * interrupted reconnect inside consume() leads to the drain loop, which empties the queue
         * with poll().
         */
        public void run() {
            try {
                for (; ; ) {
                    DatabaseObject dbo = mQueue.take();
                    try {
                        consume(dbo);
                    } catch (DatabaseException dbex) {
                        LOG.log(SRV_2006, mName, mServerProject, dbex.getMessage());
                    } catch (InterruptedException irex) {
                        LOG.log(SRV_2006, mName, mServerProject, "interrupted while reconnecting");
                        throw irex; // interrupted while reconnecting -> terminate thread
                    }
                }
            } catch (InterruptedException irex) {
                // special code: queue is closed, must consume all queue entries
                DatabaseObject dbo = null;
                while ((dbo = mQueue.poll()) != null) {
                    try {
                        consume(dbo);
                    } catch (DatabaseException dbex) {
                        LOG.log(SRV_2006, mName, mServerProject, dbex.getMessage());
                    } catch (InterruptedException irex2) {
                        LOG.log(SRV_2006, mName, mServerProject, "interrupted while reconnecting");
                    }
                }
            } finally {
                // Deregistering first makes later put() calls fail at once; work still pending on
                // the connection is then committed, and a failure is only logged.
                mQueue.decrementConsumerCount();
                try {
                    mConnection.commitAllPending();
                } catch (SQLException sqlex) {
                    LOG.log(SRV_2018, mName, mServerProject, mQueue.mQueueIdx, SysTool.getStackTraceMessages(sqlex));
                }
            }
        }

        /**
         * Only queued consumers close their connection; the sync consumer's connection came from
         * mDatabase.getConnection(), not createConnection().
         */
        private void disconnect() {
            if (mQueue != null) mConnection.disconnect();
        }
    }

    /**
     * Predicate that selects which cache keys closeProcessors() marks closed.
     */
    private interface CloseProcessorCondition {
        boolean doClose(CacheKey key);
    }

    /**
     * Per cache key: how many stored objects are not yet consumed, and whether the key has been
     * superseded. It has no equals override, so maps keyed by it compare by identity. Guarded by
     * the cache's monitor.
     */
    private static class UseCounter {
        private int mCount = 0;
        private boolean mClosed = false;
    }

    /**
     * Identifies a processor group by date, cuc name and revision; in one-table mode the date is
     * STARTUP_DATE, so objects of every date share one group. All three fields must be non-null
     * because equals and hashCode call methods on them; store() always supplies a date.
     */
    private class CacheKey {
        private final FormatedDate mDate;
        private final String mCucName;
        private final String mCucRevision;

        private CacheKey(DatabaseObject dbo) {
            mDate = mIsOneTable ? STARTUP_DATE : dbo.mDate;
            mCucName = dbo.mCucName;
            mCucRevision = dbo.mCucRevision;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof CacheKey)) return false;
            CacheKey other = (CacheKey) object;
            return mDate.equals(other.mDate)
                    && mCucName.equals(other.mCucName)
                    && mCucRevision.equals(other.mCucRevision);
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares with factors 17 and 31, so equal
            // keys get equal hashes.
            int hashCode = 17;
            hashCode = hashCode * 31 + mDate.hashCode();
            hashCode = hashCode * 31 + mCucName.hashCode();
            hashCode = hashCode * 31 + mCucRevision.hashCode();
            return hashCode;
        }

        @Override
        public String toString() {
            // The date is left out in one-table mode, where it is always the startup date.
            return mCucName + " (" + mCucRevision + ")" + (mIsOneTable ? "" : " (" + mDate + ")");
        }
    }

    /**
     * Base of the per-table statement sets. The constructor picks the table, builds the column
     * list and runs an optional create script. It then either trims columns to those the table has
     * or calls createTable, and moves long and LOB columns last. mColumns keys are upper-case
     * names used in SQL text; the values keep the original names used to look up values in
     * DatabaseObject.mValues.
     */
    private abstract class DatabaseObjectProcessor {
        protected final String mTableName;
        protected final LinkedHashMap<String, Column> mColumns;

        protected DatabaseObjectProcessor(RobustConnection connection, DatabaseObject dbo) throws SQLException, DatabaseException, InterruptedException {
            // Uses the date of the first object seen for this key; every object sharing the key
            // has the same date, or there is only one table, so the name fits them all.
            mTableName = getTableName(dbo.mDate, mIsOneTable);

            // create columns
            mColumns = new LinkedHashMap<String, Column>(
                    dbo.mTechIds == null ? mConstCol.size() : dbo.mTechIds.length + mConstCol.size(), 1.0F
            );
            // Order: constant columns, then tech ids, then excludes removed, then includes added.
            // A name listed in both is therefore kept: excluding "A" and including "a" leaves
            // column A.
            mColumns.putAll(mConstCol);
            if (dbo.mTechIds != null)
                for (String name : dbo.mTechIds) {
                    // Upper-case keys make tech ids that differ only in case replace each other;
                    // the LinkedHashMap keeps the position where such a name first appeared.
                    mColumns.put(name.toUpperCase(), new Column(name, CLOB, false));
                }
            if (mExclude != null)
                for (String name : mExclude) mColumns.remove(name.toUpperCase());
            if (mInclude != null)
                for (String name : mInclude) {
                    mColumns.put(name.toUpperCase(), new Column(name, CLOB, false));
                }

            if (LOG.isTraceEnabled()) {
                // show columns order in TRACE
                int index = 0;
                for (Column column : mColumns.values())
                    LOG.log(DBG_TRACE, " :: TechId[" + index++ + "] := " + column.getName());
            }

            // A failing script is only logged, and the later steps run against whatever table
            // exists.
            if (mCreateFileLines != null)
                try {
                    mDatabase.createTableByScript(mCreateFileLines, mTableName);
                } catch (DatabaseException e) {
                    LOG.log(SRV_2014, mName, mServerProject, e.getMessage());
                }

            // Existing names are sorted case-insensitively so that binarySearch with the same
            // comparator finds a column in any case. Any column the table lacks is removed,
            // constant columns included.
            if (mDropNewColumns) {
                String[] oldColumns = mDatabase.getColumnNames(mTableName);
                Arrays.sort(oldColumns, String.CASE_INSENSITIVE_ORDER);
                for (Iterator<String> it = mColumns.keySet().iterator(); it.hasNext(); ) {
                    String name = it.next();
                    if (Arrays.binarySearch(oldColumns, name, String.CASE_INSENSITIVE_ORDER) < 0) {
                        if (LOG.isDebugEnabled()) LOG.log(DBG_DEBUG, "removing column: " + name);
                        it.remove();
                    }
                }

            } else {
                // The index on ID_KEY, named after the table plus "_I", is only created when
                // createTable returns true; update, delete and mark-last-key statements all filter
                // on that column.
                if (mDatabase.createTable(mTableName, mColumns.values()))
                    mDatabase.createIndex(mTableName + "_I", mTableName, COL_KEY.getName());
            }

            // move LOB and long columns to the end of the insert statement
            Map<String, Integer> columnsAndTypes = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
            // A case-insensitive map, so the upper-case keys of mColumns match the names in
            // whatever case the database reports them.
            columnsAndTypes.putAll(mDatabase.getColumnNamesAndTypes(mTableName));
            Map<String, Column> clobColumns = new HashMap<String, Column>();

            for (Iterator<Entry<String, Column>> it = mColumns.entrySet().iterator(); it.hasNext(); ) {
                Entry<String, Column> entry = it.next();
                String name = entry.getKey();
                // Assumes every remaining column exists in the table; for a missing one get
                // returns null, and unboxing that throws NullPointerException.
                int type = columnsAndTypes.get(name);
                if (type == Types.BLOB || type == Types.CLOB || type == Types.NCLOB
                        || type == Types.LONGNVARCHAR || type == Types.LONGVARBINARY || type == Types.LONGVARCHAR) {
                    clobColumns.put(name, entry.getValue());
                    it.remove();
                }
            }
            // The removed long and LOB columns are put back and so land at the end of the
            // LinkedHashMap; among themselves they follow HashMap iteration order. Subclass SQL
            // text and parameter arrays both iterate mColumns, so they stay aligned.
            for (Entry<String, Column> entry : clobColumns.entrySet()) mColumns.put(entry.getKey(), entry.getValue());
            // Reached when exclusions or trimming removed every column.
            if (mColumns.size() == 0)
                throw new DatabaseException("cannot create empty sql insert stmt for table: " + mTableName);
        }

        /**
         * A Double is used as is, any other type is parsed from its toString(). With threshold
         * 5.0, "7.5" is a case and Integer 3 is not. A value that does not parse is logged and
         * counts as 0.0, which is a case only when the threshold is negative.
         */
        protected boolean isCase(DatabaseObject dbo) {
            boolean isCase = false;
            if (mCaseTriggerName != null) {
                Object value = dbo.mValues.get(mCaseTriggerName);
                if (value != null) {
                    double valDouble = 0.0D;
                    if (value instanceof Double) valDouble = (Double) value;
                    else
                        try {
                            valDouble = Double.parseDouble(value.toString());
                        } catch (NumberFormatException nfex) {
                            LOG.log(DBG_ERROR, "CaseTrigger is not a number: [" + value + "]");
                        }
                    isCase = valDouble > mCaseTriggerValue;
                }
            }
            return isCase;
        }

        /**
         * Builds the text only when debug logging is on, otherwise returns an empty string. Values
         * longer than 40 characters are cut to 40 and followed by "...", and missing ones are
         * shown as <null>.
         */
        protected String values2String(DatabaseObject dbo) {
            if (!LOG.isDebugEnabled()) return "";
            StringBuilder sb = new StringBuilder(4096);
            sb.append(", values:\n");
            for (Column column : mColumns.values()) {
                String name = column.getName();
                sb.append("  ").append(name).append(" = ");
                Object value = dbo.mValues.get(name);
                if (value != null) {
                    String string = value.toString();
                    if (string.length() > 40) sb.append(string.substring(0, 40)).append("...");
                    else sb.append(string);
                } else sb.append("<null>");
                sb.append("\n");
            }
            return sb.toString();
        }

        protected abstract void process(DatabaseObject dbo) throws DatabaseException, SQLException, InterruptedException;

        protected abstract void close();
    }

    /**
     * Inserts one row per object. With a mark value, it first clears the key's older marks so that
     * only the newest row keeps the mark. With a case trigger, it also copies the constant values
     * of each case into the case table.
     */
    private class DatabaseObjectProcessorAppend extends DatabaseObjectProcessor {
        private final RobustPreparedStatement mTrxInsertStmt;
        private final RobustPreparedStatement mMlkUpdateStmt;
        private final Object[] mMlkParams;
        private final RobustPreparedStatement mCaseInsertStmt;

        private DatabaseObjectProcessorAppend(RobustConnection connection, DatabaseObject dbo) throws SQLException, DatabaseException, InterruptedException {
            super(connection, dbo);

            // 1. trx insert
            String tsql = "INSERT INTO " + mTableName
                    + " ( " + SysTool.toString(mColumns.keySet(), ", ") + " )"
                    + " VALUES ( " + SysTool.toString(Collections.nCopies(mColumns.size(), "?"), ", ") + " )";
            // Column list and placeholders come from the same key set in the same order; the names
            // are also passed to prepareStatement in that order.
            mTrxInsertStmt = connection.prepareStatement(tsql, mColumns.keySet().toArray(new String[0]));

            // 2. mark last key
            if (mMarkLastKeyValue == null) {
                mMlkUpdateStmt = null;
                mMlkParams = null;
            } else {
                // Clears ID_MARK on the key's rows that still have one; it runs before the insert,
                // whose row carries the mark value from store(), so afterwards only the newest row
                // of the key is marked.
                String msql = "UPDATE " + mTableName
                        + " SET " + COL_MARK.getName() + " = NULL"
                        + " WHERE " + COL_KEY.getName() + " = ?"
                        + " AND " + COL_MARK.getName() + " IS NOT NULL";
                mMlkUpdateStmt = connection.prepareStatement(msql, COL_KEY.getName());
                mMlkParams = new Object[1];
            }

            // 3. case insert
            if (mCaseTriggerName == null) {
                mCaseInsertStmt = null;
            } else {
                // Column order: the sorted constants ID_COUNT, ID_DATA_ID, ID_DATE, ID_KEY,
                // ID_MARK and ID_REVISION, then ID_TABLE and ID_INV_ERR; process() fills
                // parameters in the same order.
                String[] columns = new String[mConstNamesSorted.length + CONST_COLUMNS_CASE.length];
                int index = 0;
                for (String name : mConstNamesSorted) columns[index++] = name;
                for (Column column : CONST_COLUMNS_CASE) columns[index++] = column.getName();
                String csql = "INSERT INTO " + TABLE_CASE
                        + " ( " + SysTool.toString(columns, ", ") + " )"
                        + " VALUES ( " + SysTool.toString(SysTool.newArray(columns.length, "?"), ", ") + " )";
                mCaseInsertStmt = connection.prepareStatement(csql, columns);
            }
        }

        protected void process(DatabaseObject dbo) throws DatabaseException, SQLException, InterruptedException {
            // Evaluated before the try so that the catch can count a failure of this object as a
            // failed case.
            boolean isCase = isCase(dbo);
            try {
                Object key = dbo.mValues.get(COL_KEY.getName());

                // 1. lastkey update
                if (mMarkLastKeyValue != null) {
                    // The parameter array is reused across calls; each processor belongs to one
                    // consumer, so only one thread uses it at a time.
                    mMlkParams[0] = key;
                    try {
                        if (LOG.isTraceEnabled()) LOG.log(DBG_TRACE, "executing MarkLastKey statement: " + mMlkUpdateStmt);
                        // A failure here is only logged and the insert still runs.
                        mDatabase.executeUpdate(mMlkUpdateStmt, mMlkParams);
                    } catch (DatabaseException dbex) {
                        LOG.log(SRV_2007, mName, mServerProject, mMlkParams[0], dbex.getMessage());
                    }
                }

                // 2. trx insert
                Object[] parameters = new Object[mColumns.size()];
                int index = 0;
                // Values are looked up by original column name; columns without a value are bound
                // as null.
                for (Column column : mColumns.values()) parameters[index++] = dbo.mValues.get(column.getName());
                if (LOG.isTraceEnabled()) LOG.log(DBG_TRACE, "executing TrxInsert statement: " + mTrxInsertStmt);
                mDatabase.executeUpdate(mTrxInsertStmt, parameters);

                // 3. case insert
                if (isCase) {
                    Object[] caseParams = new Object[mConstNamesSorted.length + CONST_COLUMNS_CASE.length];
                    int caseIndex = 0;
                    for (String name : mConstNamesSorted) caseParams[caseIndex++] = dbo.mValues.get(name);
                    for (Column column : CONST_COLUMNS_CASE)
                        caseParams[caseIndex++] = column.getName().equals(COL_TABLE.getName()) ? mTableName : null;
                    if (LOG.isTraceEnabled()) LOG.log(DBG_TRACE, "executing CaseInsert statement: " + mCaseInsertStmt);
                    mDatabase.executeUpdate(mCaseInsertStmt, caseParams);
                    mCaseCount.incrementAndGet();
                    LOG.log(SRV_2002, mName, mServerProject, values2String(dbo));
                    // Commits the connection's pending work right after each case row.
                    mCaseInsertStmt.getConnection().commitAllPending();
                }
            } catch (DatabaseException dbex) {
                // Counts as a failed case whether the insert or the case insert failed; the
                // exception is then rethrown to consume().
                if (isCase) {
                    mCaseFault.incrementAndGet();
                    LOG.log(SRV_2001, mName, mServerProject, values2String(dbo));
                }
                throw dbex;
            }
        }

        /**
         * Each statement is closed on its own and any Throwable is logged, so one failure does not
         * stop the others from closing.
         */
        protected void close() {
            boolean isDebugEnabled = LOG.isDebugEnabled();
            if (mTrxInsertStmt != null)
                try {
                    mTrxInsertStmt.close();
                    if (isDebugEnabled) LOG.log(DBG_DEBUG, "closed insert statement");
                } catch (Throwable t) {
                    LOG.log(DBG_ERROR, "ignoring" + SysTool.getStackTrace(t));
                }
            if (mMlkUpdateStmt != null)
                try {
                    mMlkUpdateStmt.close();
                    if (isDebugEnabled) LOG.log(DBG_DEBUG, "closed MarkLastKey statement");
                } catch (Throwable t) {
                    LOG.log(DBG_ERROR, "ignoring" + SysTool.getStackTrace(t));
                }
            if (mCaseInsertStmt != null)
                try {
                    mCaseInsertStmt.close();
                    if (isDebugEnabled) LOG.log(DBG_DEBUG, "closed case insert statement");
                } catch (Throwable t) {
                    LOG.log(DBG_ERROR, "ignoring" + SysTool.getStackTrace(t));
                }
        }
    }

    /**
     * Keeps one row per key: it updates the row with the object's key and inserts one only when
     * the update changed no rows. Case rows are copied from the stored table row instead of the
     * object.
     */
    private class DatabaseObjectProcessorUpdate extends DatabaseObjectProcessor {
        private final RobustPreparedStatement mTrxInsertStmt;
        private final RobustPreparedStatement mTrxUpdateStmt;
        private final LinkedHashMap<String, Column> mTrxUpdateColumns;
        private final RobustPreparedStatement mCaseInsertStmt;

        private DatabaseObjectProcessorUpdate(RobustConnection connection, DatabaseObject dbo) throws SQLException, DatabaseException, InterruptedException {
            super(connection, dbo);

            // 1. trx insert
            String tsql = "INSERT INTO " + mTableName
                    + " ( " + SysTool.toString(mColumns.keySet(), ", ") + " )"
                    + " VALUES ( " + SysTool.toString(Collections.nCopies(mColumns.size(), "?"), ", ") + " )";
            mTrxInsertStmt = connection.prepareStatement(tsql, mColumns.keySet().toArray(new String[0]));

            // 2. trx update
            mTrxUpdateColumns = new LinkedHashMap<String, Column>(mColumns);
            mTrxUpdateColumns.remove(COL_KEY.getName());
            mTrxUpdateColumns.remove(COL_DATE.getName());
            mTrxUpdateColumns.remove(COL_COUNT.getName());
            List<String> names = new ArrayList<String>(mTrxUpdateColumns.size());
            for (String name : mTrxUpdateColumns.keySet()) names.add(name + "=?");
            tsql = "UPDATE " + mTableName + " SET " + SysTool.toString(names, ", ")
                    + " WHERE " + COL_KEY.getName() + " = ?";
            mTrxUpdateStmt = connection.prepareStatement(tsql, SysTool.concatArrays(
                    mTrxUpdateColumns.keySet().toArray(new String[0]), new String[]{COL_KEY.getName()}));

            // 3. case insert
            if (mCaseTriggerName == null) {
                mCaseInsertStmt = null;
            } else {
                // Copies the constant columns of every table row with this key into the case
                // table, one case row per matching row, with ID_TABLE and ID_INV_ERR given as
                // parameters.
                String csql = "INSERT INTO " + TABLE_CASE + " ("
                        + SysTool.toString(mConstNamesSorted, ",") + ","
                        + COL_TABLE + "," + COL_INV_ERR + ")"
                        + " SELECT " + SysTool.toString(mConstNamesSorted, ",") + ","
                        + "?," + "?"
                        + " FROM " + mTableName + " WHERE ID_KEY = ?";
                // Parameter names follow the order of the three placeholders: table, error text,
                // key.
                mCaseInsertStmt = connection.prepareStatement(csql, COL_TABLE.getName(), COL_INV_ERR.getName(), "ID_KEY");
            }
        }

        protected void process(DatabaseObject dbo) throws DatabaseException, SQLException, InterruptedException {
            boolean isCase = isCase(dbo);
            try {
                Object key = dbo.mValues.get(COL_KEY.getName());

                // 1. trx update else insert
                Object[] updateValues = new Object[mTrxUpdateColumns.size() + 1];
                int index = 0;
                for (Column column : mTrxUpdateColumns.values()) updateValues[index++] = dbo.mValues.get(column.getName());
                updateValues[index] = key; // key is the last parameter (WHERE clause)
                // A result of 0, as for a key seen for the first time, leads to the full insert
                // with every column.
                if (mDatabase.executeUpdate(mTrxUpdateStmt, updateValues) == 0) {
                    Object[] insertValues = new Object[mColumns.size()];
                    index = 0;
                    for (Column column : mColumns.values()) insertValues[index++] = dbo.mValues.get(column.getName());
                    mDatabase.executeUpdate(mTrxInsertStmt, insertValues);
                }

                // 2. case insert
                if (isCase) {
                    // Matches the placeholder order: table name, null error text, key.
                    Object[] csqlParams = new Object[]{mTableName, null, key};
                    if (LOG.isTraceEnabled()) LOG.log(DBG_TRACE, "executing CaseInsert statement: " + mCaseInsertStmt);
                    mDatabase.executeUpdate(mCaseInsertStmt, csqlParams);
                    mCaseCount.incrementAndGet();
                    LOG.log(SRV_2002, mName, mServerProject, values2String(dbo));
                    mCaseInsertStmt.getConnection().commitAllPending();
                }
            } catch (DatabaseException dbex) {
                if (isCase) {
                    mCaseFault.incrementAndGet();
                    LOG.log(SRV_2001, mName, mServerProject, values2String(dbo));
                }
                throw dbex;
            }
        }

        protected void close() {
            boolean isDebugEnabled = LOG.isDebugEnabled();
            if (mTrxInsertStmt != null)
                try {
                    mTrxInsertStmt.close();
                    if (isDebugEnabled) LOG.log(DBG_DEBUG, "closed insert statement");
                } catch (Throwable t) {
                    LOG.log(DBG_ERROR, "ignoring" + SysTool.getStackTrace(t));
                }
            if (mTrxUpdateStmt != null)
                try {
                    mTrxUpdateStmt.close();
                    if (isDebugEnabled) LOG.log(DBG_DEBUG, "closed update statement");
                } catch (Throwable t) {
                    LOG.log(DBG_ERROR, "ignoring" + SysTool.getStackTrace(t));
                }
            if (mCaseInsertStmt != null)
                try {
                    mCaseInsertStmt.close();
                    if (isDebugEnabled) LOG.log(DBG_DEBUG, "closed case insert statement");
                } catch (Throwable t) {
                    LOG.log(DBG_ERROR, "ignoring" + SysTool.getStackTrace(t));
                }
        }
    }

    /**
     * Removes rows for each object's key. With a mark value, only the currently marked row is
     * removed, and the mark then moves to the newest remaining row of that key.
     */
    private class DatabaseObjectProcessorDelete extends DatabaseObjectProcessor {
        private final RobustPreparedStatement mTrxDeleteStmt;
        private final Object[] mTrxDeleteParams;
        private final RobustPreparedStatement mMlkUpdateStmt;
        private final Object[] mMlkParams;

        private DatabaseObjectProcessorDelete(RobustConnection connection, DatabaseObject dbo) throws SQLException, DatabaseException, InterruptedException {
            super(connection, dbo);

            // 1. trx delete
            if (mMarkLastKeyValue == null) {
                mTrxDeleteParams = new Object[1];
                String tsql = "DELETE FROM " + mTableName + " WHERE " + COL_KEY.getName() + " = ?";
                mTrxDeleteStmt = connection.prepareStatement(tsql, COL_KEY.getName());
                mMlkUpdateStmt = null;
                mMlkParams = null;
            } else {
                mTrxDeleteParams = new Object[2];
                String tsql = "DELETE FROM " + mTableName
                        + " WHERE " + COL_KEY.getName() + " = ?"
                        + " AND " + COL_MARK.getName() + " = ?";
                mTrxDeleteStmt = connection.prepareStatement(tsql, COL_KEY.getName(), COL_MARK.getName());

                // 2. mark last key
                StringBuilder msql = new StringBuilder();
                msql.append("UPDATE " + mTableName + " SET " + COL_MARK.getName() + " = ?");
                msql.append("  WHERE " + COL_KEY.getName() + " = ?");
                msql.append("    AND " + COL_MARK.getName() + " IS NULL");
                msql.append("    AND " + COL_DATE.getName() + " = (");
                msql.append("      SELECT max(" + COL_DATE.getName() + ")"
                        + " FROM " + mTableName + " t2"
                        + " WHERE t2." + COL_KEY.getName() + " = " + mTableName + "." + COL_KEY.getName()
                        + " AND t2." + COL_MARK.getName() + " IS NULL"
                );
                msql.append("    )");
                // rows with the same date are told apart by the highest count
                msql.append("    AND " + COL_COUNT.getName() + " = (");
                msql.append("      SELECT max(" + COL_COUNT.getName() + ") FROM " + mTableName + " t3");
                msql.append("        WHERE " + COL_KEY.getName() + " = " + mTableName + "." + COL_KEY.getName());
                msql.append("          AND " + COL_MARK.getName() + " IS NULL");
                msql.append("          AND " + COL_DATE.getName() + " = (");
                msql.append("           SELECT max(" + COL_DATE.getName() + ") FROM " + mTableName
                        + " t4 WHERE t4." + COL_KEY.getName() + " = t3." + COL_KEY.getName()
                        + " AND t4." + COL_MARK.getName() + " IS NULL"
                );
                msql.append("        )");
                msql.append("    )");
                mMlkUpdateStmt = connection.prepareStatement(msql.toString(), COL_MARK.getName(), COL_KEY.getName());
                mMlkParams = new Object[2];
            }
        }

        /**
         * Deletes first, then moves the mark, so the row just deleted is no longer a candidate; a
         * failure to mark is only logged.
         */
        protected void process(DatabaseObject dbo) throws DatabaseException, SQLException, InterruptedException {
            Object key = dbo.mValues.get(COL_KEY.getName());

            // 1. delete
            mTrxDeleteParams[0] = key;
            if (mMarkLastKeyValue != null) mTrxDeleteParams[1] = mMarkLastKeyValue;
            // The result is used as the number of deleted rows and reported only at debug level.
            int deleted = mDatabase.executeUpdate(mTrxDeleteStmt, mTrxDeleteParams);
            if (LOG.isDebugEnabled()) LOG.log(DBG_DEBUG, String.format("deleted %,d entries for key '%s'", deleted, key));

            // 2. mark max(date) for key
            if (mMarkLastKeyValue != null) {
                mMlkParams[0] = mMarkLastKeyValue;
                mMlkParams[1] = key;
                try {
                    mDatabase.executeUpdate(mMlkUpdateStmt, mMlkParams);
                } catch (DatabaseException dbex) {
                    LOG.log(SRV_2007, mName, mServerProject, mMlkParams[0], dbex.getMessage());
                }
            }
        }

        protected void close() {
            if (mTrxDeleteStmt != null)
                try {
                    mTrxDeleteStmt.close();
                    if (LOG.isDebugEnabled()) LOG.log(DBG_DEBUG, "closed delete statement");
                } catch (Throwable t) {
                    LOG.log(DBG_ERROR, "ignoring" + SysTool.getStackTrace(t));
                }
            if (mMlkUpdateStmt != null)
                try {
                    mMlkUpdateStmt.close();
                    if (LOG.isDebugEnabled()) LOG.log(DBG_DEBUG, "closed MarkLastKey statement");
                } catch (Throwable t) {
                    LOG.log(DBG_ERROR, "ignoring" + SysTool.getStackTrace(t));
                }
        }
    }

    /**
     * Two-level map from cache key to use counter, and from counter to one processor per consumer.
     * Statements are prepared on each consumer's connection, so consumers never share a processor.
     * Every method except getCacheKey, which is only called from synchronized ones, is
     * synchronized on the cache. A processor built in getProcessor therefore holds up store()'s
     * increase and other consumers meanwhile.
     */
    private class DatabaseObjectProcessorCache {
        private final Map<CacheKey, UseCounter> mUseCounters = new HashMap<CacheKey, UseCounter>();
        /**
         * Keyed by counter identity: once a counter is removed and a new one created for an equal
         * key, the two never share processors.
         */
        private final Map<UseCounter, Map<DatabaseObjectConsumer, DatabaseObjectProcessor>> mDboProcessors =
                new IdentityHashMap<UseCounter, Map<DatabaseObjectConsumer, DatabaseObjectProcessor>>();

        /**
         * Creating a counter for a new key closes the other keys of the same cuc name; see
         * getUseCounter.
         */
        private synchronized void increase(DatabaseObject dbo) {
            UseCounter ouc = getUseCounter(dbo);
            ouc.mCount++;
        }

        /**
         * Expects an earlier increase for the same key. When the last pending object of a closed
         * key is consumed, its processors are closed and the key removed. removeProcessors runs
         * first so getCacheKey can still find the key for its debug message.
         */
        private synchronized void decrease(DatabaseObject dbo) {
            UseCounter ouc = getUseCounter(dbo);
            assert ouc.mCount > 0;
            ouc.mCount--;
            if (ouc.mClosed && ouc.mCount == 0) {
                removeProcessors(ouc);
                mUseCounters.remove(new CacheKey(dbo));
            }
        }

        /**
         * Closes every processor whatever its pending count; terminate() calls it only after all
         * consumer threads have ended.
         */
        private synchronized void terminate() {
            for (Map<DatabaseObjectConsumer, DatabaseObjectProcessor> map : mDboProcessors.values())
                if (map != null) for (DatabaseObjectProcessor dop : map.values()) dop.close();
            mUseCounters.clear();
            mDboProcessors.clear();
            if (LOG.isDebugEnabled())
                LOG.log(DBG_DEBUG, "[" + mName
                        + "] on project '" + mServerProject + "': removed all processors, now 0 processor(s)");
        }

        /**
         * Marks matching keys closed. Those with no pending objects lose their processors and
         * their entry now; a key with 3 pending objects stays until decrease() has run 3 more
         * times.
         */
        private synchronized void closeProcessors(CloseProcessorCondition cpc) {
            for (Iterator<Entry<CacheKey, UseCounter>> it = mUseCounters.entrySet().iterator(); it.hasNext(); ) {
                Entry<CacheKey, UseCounter> entry = it.next();
                if (cpc.doClose(entry.getKey())) { // close this entry
                    UseCounter ouc = entry.getValue();
                    ouc.mClosed = true;
                    if (ouc.mCount == 0) {
                        removeProcessors(ouc);
                        it.remove();
                    }
                }
            }
        }

        /**
         * Closes the processors of every consumer for this counter; a counter that never got a
         * processor has no map and only its key entry is removed by the caller.
         */
        private synchronized void removeProcessors(UseCounter ouc) {
            assert ouc.mCount == 0;
            Map<DatabaseObjectConsumer, DatabaseObjectProcessor> map = mDboProcessors.remove(ouc);
            if (map != null) {
                for (DatabaseObjectProcessor dop : map.values()) dop.close();
                if (LOG.isDebugEnabled())
                    LOG.log(DBG_DEBUG, "[" + mName + "] on project '" + mServerProject
                            + "': removed all processors for " + getCacheKey(ouc)
                            + ", now " + getProcessorCount() + " processor(s)");
            }
        }

        /**
         * Gets or creates the counter, creates the per-consumer map on first use and builds this
         * consumer's processor once, by table type. If construction throws, the empty map stays
         * and the next call for this key and consumer tries again.
         */
        private synchronized DatabaseObjectProcessor getProcessor(DatabaseObjectConsumer cons, DatabaseObject dbo)
                throws SQLException, DatabaseException, InterruptedException {
            UseCounter ouc = getUseCounter(dbo);
            Map<DatabaseObjectConsumer, DatabaseObjectProcessor> map = mDboProcessors.get(ouc);
            if (map == null) {
                map = new IdentityHashMap<DatabaseObjectConsumer, DatabaseObjectProcessor>();
                mDboProcessors.put(ouc, map);
            }
            DatabaseObjectProcessor processor = map.get(cons);
            if (processor == null) {
                switch (mTableType) {
                    case APPEND:
                        processor = new DatabaseObjectProcessorAppend(cons.mConnection, dbo);
                        break;
                    case UPDATE:
                        processor = new DatabaseObjectProcessorUpdate(cons.mConnection, dbo);
                        break;
                    case DELETE:
                        processor = new DatabaseObjectProcessorDelete(cons.mConnection, dbo);
                        break;
                    default:
                        throw new RuntimeException("unknown TableType = " + mTableType);
                }
                map.put(cons, processor);
                if (LOG.isDebugEnabled())
                    LOG.log(DBG_DEBUG, "[" + mName + "] on project '" + mServerProject
                            + "': added a new processor for " + new CacheKey(dbo)
                            + ", now " + getProcessorCount() + " processor(s)");
            }
            return processor;
        }

        /**
         * A key not seen before closes every other key of the same cuc name, such as an older
         * revision or, outside one-table mode, another date. The new key is not yet in the map
         * during that scan, so it is not closed itself.
         */
        private synchronized UseCounter getUseCounter(final DatabaseObject dbo) {
            CacheKey key = new CacheKey(dbo);
            UseCounter useCounter = mUseCounters.get(key);
            if (useCounter == null) { // new entry -> close all entries with the same cuc name
                closeProcessors(new CloseProcessorCondition() {
                    public boolean doClose(CacheKey ckey) {
                        return ckey.mCucName.equals(dbo.mCucName);
                    }
                });
                useCounter = new UseCounter();
                mUseCounters.put(key, useCounter);
            }
            return useCounter;
        }

        /**
         * Reverse lookup by identity, linear in the number of keys; returns null once the key has
         * been removed. Used only in log text.
         */
        private CacheKey getCacheKey(UseCounter ouc) {
            for (Entry<CacheKey, UseCounter> entry : mUseCounters.entrySet())
                if (ouc == entry.getValue()) return entry.getKey();
            return null;
        }

        /**
         * Counts processors across all keys, for log messages only.
         */
        private synchronized int getProcessorCount() {
            int count = 0;
            for (Map<DatabaseObjectConsumer, DatabaseObjectProcessor> map : mDboProcessors.values())
                if (map != null) count += map.size();
            return count;
        }
    }
}
