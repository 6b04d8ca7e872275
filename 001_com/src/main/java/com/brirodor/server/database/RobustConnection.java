/*
 * Wraps a JDBC connection so that statements, prepared and callable statements, result sets and
 * metadata survive a dropped connection. Each wrapper catches SQLException and asks the owning
 * database whether the connection was lost. If so, it reconnects through reconnectWithRetry,
 * rebuilds its JDBC object and repeats the failed call. A shared reconnect counter lets a wrapper
 * see that another caller already replaced the connection, so it only rebuilds. Prepared and
 * callable statements remember bound and out parameters to replay them, and result sets remember
 * how many rows were read so they can reposition after re-running their query. With a commit
 * threshold above 1, updates are counted and committed in batches, and an optional committer
 * thread commits leftovers once the commit time has passed.
 */
package com.brirodor.server.database;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Delegation wrapper to overcome database connection drops and to mimic JDBCs interface with
 * some divergences (improvements).
 */
public class RobustConnection {
    private static final Logger LOG = Logger.getLogger(RobustConnection.class);

    /**
     * Number of open connections across every instance in the process. It is raised in connect and
     * lowered when a connection is dropped, closed or rejected after setup, and it is only
     * reported in log messages.
     */
    private static final AtomicInteger CONNECTION_COUNT = new AtomicInteger();

    private final AbstractDatabase mDatabase;
    /**
     * Driver, URL and properties are kept so that connect can open an identical connection again
     * after a drop.
     */
    private final Driver mDriver;
    private final String mUrl;
    private final Properties mProperties;
    /**
     * Commit threshold. Above 1, JDBC auto commit is switched off and commit(int) commits once
     * that many updates were counted. At 1 or below, the driver's own auto commit setting is left
     * as it is.
     */
    private final int mAutoCommit;
    /**
     * Seconds after the last counted update before the committer thread commits leftovers. The
     * thread runs only when this and mAutoCommit are both positive.
     */
    private final int mCommitTime;
    private final CommitterThread mCommitterThread;
    /**
     * Retries after the first failed connect. 0 makes a single attempt and turns reconnecting off,
     * n allows n + 1 attempts, and -1 retries without limit.
     */
    private final int mReconnectAttempts;
    private final int mReconnectFailurePauseMillis;
    /**
     * Allows delayed commit to be combined with reconnecting, which the constructor otherwise
     * refuses; a dropped connection takes its uncommitted work with it.
     */
    private final boolean mReconnectAfterUncommitted;
    /**
     * Current JDBC connection, null while none is open. It is volatile because inner wrappers and
     * the committer thread read it outside this object's monitor.
     */
    private volatile Connection mConnection;
    /**
     * Counts successful connects, so it is 1 after construction. Each wrapper stores the value it
     * saw when it built its JDBC object; a larger current value tells it the connection was
     * replaced in between.
     */
    private final AtomicLong mReconnectCount = new AtomicLong();
    /**
     * Updates counted since the last commit; commit() resets it to 0.
     */
    private int mUpdateCount;
    /**
     * Set once by disableReconnect. It is checked before each retry and after each wait, so a
     * waiting reconnect gives up with the last connect error.
     */
    private volatile boolean mIsReconnectDisabled = false;
    /**
     * Separate monitor for the pause between connect attempts, so disableReconnect can wake a
     * waiting retry even while reconnectWithRetry holds this object's monitor.
     */
    private final Object mReconnectLock = new Object();

    /**
     * Create a copy of connection.
     * 
     * @param pConnection Connection to be copied
     * @throws SQLException When connection failed.
     * @throws InterruptedException When connection was interrupted.
     */
    public RobustConnection(final RobustConnection pConnection) throws SQLException, InterruptedException {
        // Opens a new JDBC connection with the same settings instead of sharing the other one, and
        // starts its own committer thread if the settings call for one.
        this(pConnection.mDatabase, pConnection.mDriver, pConnection.mUrl, pConnection.mProperties,
            pConnection.mAutoCommit, pConnection.mCommitTime, pConnection.mReconnectAttempts, pConnection.mReconnectFailurePauseMillis,
            pConnection.mReconnectAfterUncommitted);
    }

    /**
     * Create a new connection.
     * 
     * @param pDatabase Database for which the connection is created for.
     * @param pDriver SQL driver
     * @param pUrl Url for database connection
     * @param pProperties Propertiers for database Connection
     * @param pAutoCommit After how many SQL statements commit should happen.
     * @param pCommitTime how many seconds should be delayed when pAutoCommit > 1
     * @param pReconnectAttempts How many reconnect attempts should happen
     * @param pReconnectFailurePauseMillis For how long we should pause between each unsuccesfull reconnect attempts
     * @param pReconnectAfterUncommitted Flag to show if should reconnect against uncommitted transaction
     * @throws SQLException When connection failed.
     * @throws InterruptedException When connection was interrupted.
     */
    RobustConnection(final AbstractDatabase pDatabase, final Driver pDriver, final String pUrl, final Properties pProperties,
        final int pAutoCommit, final int pCommitTime, final int pReconnectAttempts, final int pReconnectFailurePauseMillis,
        final boolean pReconnectAfterUncommitted)
        throws SQLException, InterruptedException {
        super();
        // Delayed commit plus reconnecting is refused unless explicitly allowed. With pAutoCommit
        // = 50 and pReconnectAttempts = 3, up to 49 uncommitted updates could vanish with a
        // dropped connection. pReconnectAttempts = 0 or pAutoCommit = 1 passes the check.
        if (pAutoCommit > 1 && pReconnectAttempts != 0 && !pReconnectAfterUncommitted) {
            throw new SQLException(
                "In order to prevent data loss the delayed commit option is not allowed with the reconnect option, use "
                    + "ReconnectAfterUncommitted to override this safety control");
        }
        mDatabase = pDatabase;
        mDriver = pDriver;
        mUrl = pUrl;
        mProperties = pProperties;
        mReconnectAttempts = pReconnectAttempts;
        mReconnectFailurePauseMillis = pReconnectFailurePauseMillis;
        mReconnectAfterUncommitted = pReconnectAfterUncommitted;
        mAutoCommit = pAutoCommit;
        mCommitTime = pCommitTime;
        // The first connection is opened with the same retry rules as a reconnect. connect throws
        // IllegalStateException when the driver returns no connection, and the constructor turns
        // that into an SQLException for its callers.
        try {
            connectWithRetry();
        } catch (final IllegalStateException l_IllegalStateException) {
            throw new SQLException(l_IllegalStateException.getMessage());
        }
        // The committer thread is only created after connecting succeeded, so a failed connect
        // leaves no thread running.
        if (mAutoCommit > 0 && pCommitTime > 0) {
            mCommitterThread = new CommitterThread(mDatabase.getSectionName(), mCommitTime);
            mCommitterThread.start();
        } else {
            mCommitterThread = null;
        }
    }

    /**
     * Returns true if there is no connection or the database classifies the exception
     * as a lost connection, otherwise false.
     * 
     * @param pSqlException SQL exception.
     * @return True if connection is lost.
     */
    synchronized private boolean hasLostConnection(final SQLException pSqlException) {
        // A missing connection counts as lost, so callers go on to reconnect without asking the
        // database.
        if (mConnection == null) {
            return true;
        }
        if (LOG.isDebugEnabled()) {
            LOG.log(
                LogCode.DBG_DEBUG, "[" + mDatabase.getSectionName() + "] " + mDatabase.getClass().getSimpleName() + " error: code = '"
                    + pSqlException.getErrorCode() + "', SQL state = '" + pSqlException.getSQLState() + "': "
                    + SysTool.getStackTraceMessages(pSqlException));
        }
        // The owning database classifies the exception. A false result makes every caller rethrow
        // the exception unchanged.
        return mDatabase.hasLostConnection(pSqlException);
    }

    /**
     * Drop the lost connection and try to reconnect.
     * <BR>
     * If reconnect is disabled, no reconnect attempts are configured or the connection is not lost, the exception is rethrown.
     * 
     * @param pSqlException SQL exception.
     * @throws SQLException When connection cannot be reestablished.
     * @throws InterruptedException When connection is interrupted.
     */
    synchronized private void reconnectWithRetry(final SQLException pSqlException) throws SQLException, InterruptedException {
        // Only a present connection is checked and dropped. If it is already null, for example
        // after disconnect or an earlier drop, the code goes straight to reconnecting.
        if (mConnection != null) {
            if (!hasLostConnection(pSqlException)) {
                throw pSqlException;
            }
            // The broken connection is forgotten without close() and the shared count is lowered,
            // so the next connect opens a fresh connection.
            mConnection = null;
            CONNECTION_COUNT.decrementAndGet();
            LOG.log(
                LogCode.SRV_1174, mDatabase.getSectionName(), mDatabase.getClass().getSimpleName(), pSqlException.getErrorCode(),
                pSqlException.getSQLState(), SysTool.getStackTraceMessages(pSqlException));
            LOG.log(LogCode.SRV_1172, mDatabase.getSectionName(), mUrl, CONNECTION_COUNT.get());
        }
        // With reconnecting off, the original error is rethrown after the connection was dropped.
        // Later calls to createStatement, prepareStatement, prepareCall or getMetaData then try to
        // connect again on demand.
        if (mReconnectAttempts == 0 || mIsReconnectDisabled) {
            throw pSqlException;
        }
        // Runs while holding this object's monitor, so other threads needing hasLostConnection or
        // reconnectWithRetry wait until the connect succeeds or fails. A success raises
        // mReconnectCount.
        connectWithRetry();
    }

    /**
     * Connect, retrying after a pause up to the configured number of attempts (-1 retries without limit).
     * 
     * @throws SQLException When no connection could be established.
     * @throws InterruptedException When waiting between attempts is interrupted.
     */
    private void connectWithRetry() throws SQLException, InterruptedException {
        // The loop stops as soon as connect sets mConnection. With mReconnectAttempts = 2 it makes
        // attempts 0, 1 and 2 and rethrows the failure of attempt 2. With -1 the limit check in
        // the condition is bypassed and counting up from 0 does not reach -1, so it keeps trying
        // until a connect succeeds, the wait is interrupted or reconnecting is disabled.
        for (int l_Attempt = 0; mConnection == null && (l_Attempt <= mReconnectAttempts || mReconnectAttempts == -1); ++l_Attempt) {
            try {
                connect();
            } catch (final SQLException l_SQLException) {
                // Rethrowing on the last allowed attempt or after disableReconnect makes the most
                // recent connect error the one callers see.
                if (l_Attempt == mReconnectAttempts || mIsReconnectDisabled) {
                    throw l_SQLException;
                }
                // The full error is logged only for the first failure of a series; later failures
                // only log the pause.
                if (l_Attempt == 0) {
                    LOG.log(LogCode.SRV_1179, mDatabase.getSectionName(), SysTool.getStackTraceMessages(l_SQLException));
                }
                LOG.log(LogCode.SRV_1173, mDatabase.getSectionName(), mReconnectFailurePauseMillis);
                // Elapsed time is measured from before the wait, so an early or spurious wakeup
                // resumes waiting for the rest of the pause.
                final long l_previousTimeStamp = System.currentTimeMillis();
                final long l_FailurePause = mReconnectFailurePauseMillis;
                synchronized (mReconnectLock) {
                    long l_Wait = l_FailurePause; 
                    while (l_Wait >= 0) {
                        // wait(0) would block until notified, so the timeout is at least 1 ms; a
                        // pause of 0 therefore still waits 1 ms.
                        mReconnectLock.wait(l_Wait < 1 ? 1 : l_Wait);
                        // disableReconnect calls notifyAll on mReconnectLock, so a disabled
                        // connection stops waiting at once and rethrows this attempt's error.
                        if (mIsReconnectDisabled) {
                            throw l_SQLException;
                        }
                        // Remaining time minus 1 ms. With a pause of 1000 ms and a wakeup after
                        // 1000 ms the result is -1 and the loop ends; a wakeup after 400 ms gives
                        // 599 and the loop waits again.
                        l_Wait = l_previousTimeStamp + l_FailurePause - System.currentTimeMillis() - 1;
                    }
                }
            }
        }
    }

    /**
     * Establish a new connection.
     * 
     * @throws SQLException When connection could not be created.
     */
    private void connect() throws SQLException {
        // When a connection already exists it only logs, so a repeated call opens no second
        // connection.
        if (mConnection == null) {
            // 0 means the shared count was not raised; the value also appears as the id in the log
            // line.
            int l_ConnectionId = 0;
            try {
                // The database may adjust the properties before every connect attempt, including
                // reconnects.
                mDatabase.beforeConnect(mProperties);
                mConnection = mDriver.connect(mUrl, mProperties);
                // Per JDBC, a driver returns null for a URL it does not accept. That is thrown as
                // IllegalStateException rather than SQLException, so it escapes the retry loop
                // instead of being retried.
                if (mConnection == null) {
                    throw new IllegalStateException("Internal, wrong database driver or invalid database connection url");
                }
                try {
                    // Delayed commit needs manual transactions. At a threshold of 1 or less the
                    // connection keeps the driver default.
                    if (mAutoCommit > 1) {
                        mConnection.setAutoCommit(false);
                    }
                    l_ConnectionId = CONNECTION_COUNT.incrementAndGet();
                    mDatabase.afterConnect(mConnection);
                    // Raised only after all setup succeeded, so wrappers see a new count only for
                    // a fully initialised connection.
                    mReconnectCount.incrementAndGet();
                } catch (final SQLException l_SQLException) {
                    // A connection that failed setup is closed and discarded, and the count is
                    // undone only if it was raised. The attempt fails as a whole and the retry
                    // loop can try again.
                    final Connection l_Connection = mConnection;
                    mConnection = null;
                    if (l_ConnectionId != 0) {
                        CONNECTION_COUNT.decrementAndGet();
                    }
                    l_Connection.close();
                    throw l_SQLException;
                }
            } finally {
                // Logged in finally, so successes, SQLExceptions and the null-driver case each
                // leave one log line.
                LOG.log(LogCode.SRV_1170, mDatabase.getSectionName(), mUrl, mConnection == null ? "failed" : "ok", l_ConnectionId);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.log(LogCode.DBG_DEBUG, "[" + mDatabase.getSectionName() + "] connect on already connected connection!");
            }
        }
    }

    /**
     * Terminate connection.
     */
    public void disconnect() {
        // If close() throws, the reference and shared count are kept and the log line reports
        // failed. The committer thread is stopped either way.
        if (mConnection != null) {
            try {
                mConnection.close();
                mConnection = null;
                CONNECTION_COUNT.decrementAndGet();
            } catch (final SQLException l_Exception) {
                LOG.log(
                    LogCode.DBG_ERROR, "[" + mDatabase.getSectionName() + "] could not close connection: "
                        + SysTool.getStackTraceMessages(l_Exception));
            } finally {
                LOG.log(
                    LogCode.SRV_1171, mDatabase.getSectionName(), mUrl, mConnection == null ? "ok" : "failed", CONNECTION_COUNT.get());
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.log(LogCode.DBG_DEBUG, "[" + mDatabase.getSectionName() + "] disconnect without connection!");
            }
        }
        // The interrupt ends the committer loop at its next sleep, and join waits for that, so a
        // commit in progress finishes first. Reconnecting later through createStatement and the
        // like does not start a new thread.
        if (mCommitterThread != null) {
            mCommitterThread.interrupt();
            try {
                mCommitterThread.join();
            } catch (final InterruptedException l_Exception) {
                // An interrupted join is rethrown unchecked because disconnect declares no checked
                // exceptions.
                throw new RuntimeException(l_Exception);
            }
        }
    }

    /**
     * Disable reconnecting and wake up a reconnect attempt that is waiting.
     */
    public void disableReconnect() {
        // The flag is set before notifying, so a waiter that wakes sees it. The connection itself
        // stays open.
        mIsReconnectDisabled = true;
        synchronized(mReconnectLock) {
            mReconnectLock.notifyAll();
        }
    }

    /**
     * Commit any uncommitted statements of this connection (due to delayed commit).
     * 
     * @throws SQLException When committing statements fails.
     */
    public void commitAllPending() throws SQLException {
        // Only delayed commit leaves uncommitted work; otherwise nothing is done. Locking on the
        // committer thread keeps this commit from overlapping the thread's timed commit.
        if (mAutoCommit > 1) {
            if (mCommitterThread != null) {
                synchronized (mCommitterThread) {
                    commit();
                }
            } else {
                commit();
            }
        }
    }

    /**
     * Count 'pUpdateCount' updates and commit once the auto commit threshold is reached.
     * 
     * @param pUpdateCount Number of updates.
     * @throws SQLException When commit fails.
     */
    public void commit(final int pUpdateCount) throws SQLException {
        // Checked before counting, so no updates are counted on a closed connection.
        if (mConnection == null) {
            throw new SQLException("could not commit on a closed connection");
        }
        if (mAutoCommit > 1) {
            if (mCommitterThread != null) {
                synchronized (mCommitterThread) {
                    // Only positive counts are added. With threshold 10, calls with 3, 3 and 3
                    // bring the count to 9 and only stamp mLastCommit; a following call with 2
                    // brings it to 11 and commits. A call with 0 skips counting but still stamps
                    // mLastCommit, which restarts the committer's timer.
                    if (pUpdateCount > 0 && (mUpdateCount += pUpdateCount) >= mAutoCommit) {
                        commit();
                    } else {
                        // Stamps the time of the latest uncommitted update. The committer thread
                        // commits once mCommitTimeMillis has passed since this stamp.
                        mLastCommit = System.currentTimeMillis();
                    }
                }
            } else if (pUpdateCount > 0 && (mUpdateCount += pUpdateCount) >= mAutoCommit) {
                commit();
            }
        }
    }

    /**
     * Reads the volatile field once, so a concurrent drop cannot null it between the check and the
     * use. With no connection, or when commit() throws, the counter and stamp stay unchanged.
     */
    private void commit() throws SQLException {
        final Connection l_Connection = mConnection;
        if (l_Connection != null) {
            l_Connection.commit();
            mUpdateCount = 0;
            mLastCommit = 0L;
        }
    }

    /**
     * Return database metadata of this connection.
     * 
     * @return Database metadata.
     * @throws SQLException When a database error occurs.
     * @throws InterruptedException When a process is interrupted.
     */
    synchronized public RobustDatabaseMetaData getMetaData() throws SQLException, InterruptedException {
        // Connects on demand, as after disconnect or after a drop with reconnecting off. The
        // second check covers a retry loop that made no attempt, as with a negative attempt count
        // other than -1.
        if (mConnection == null) {
            connectWithRetry();
        }
        if (mConnection == null) {
            throw new SQLException("could not create metadata on a closed connection");
        }
        return new RobustDatabaseMetaData();
    }

    /**
     * Creates a precompiled statement to be executed against a database.
     * 
     * @param pSQL Statement to be executed.
     * @return New prepared statement object.
     * @throws SQLException When a database error occurs.
     * @throws InterruptedException When a process is interrupted.
     */
    synchronized public RobustPreparedStatement prepareStatement(final String pSQL, final String... pParameterNames)
        throws SQLException, InterruptedException {
        // Uses the same on-demand connect and check as getMetaData.
        if (mConnection == null) {
            connectWithRetry();
        }
        if (mConnection == null) {
            throw new SQLException("could not create prepared statement on a closed connection");
        }
        // The wrapper constructor prepares the statement at once; parameter names are only stored
        // for getParameterNames.
        return new RobustPreparedStatement(pSQL, pParameterNames);
    }

    public synchronized RobustCallableStatement prepareCall(final String pSQL, final String... pParameterNames)
        throws SQLException, InterruptedException {
        if (mConnection == null) {
            connectWithRetry();
        }
        if (mConnection == null) {
            throw new SQLException("could not create callable statement on a closed connection");
        }
        return new RobustCallableStatement(pSQL, pParameterNames);
    }

    /**
     * Creates a non-parameterized statement to be executed against a database.
     * 
     * @return New statement object.
     * @throws SQLException When a database error occurs.
     * @throws InterruptedException When a process is interrupted.
     */
    synchronized public RobustStatement createStatement() throws SQLException, InterruptedException {
        if (mConnection == null) {
            connectWithRetry();
        }
        if (mConnection == null) {
            throw new SQLException("could not create statement on a closed connection");
        }
        return new RobustStatement();
    }

    /**
     * Result set wrapper that can re-run its query. Subclasses supply internalBuild, which runs
     * the query on the owner's current JDBC object. Each getter retries after rebuild has re-run
     * the query and moved back to the same row.
     */
    public abstract class RobustResultSet {
        private ResultSet resultSet;
        /**
         * Number of completed next() calls, used to reposition after a re-run.
         */
        private int currentRow = 0;

        public RobustResultSet() throws SQLException, InterruptedException {
            super();
            // internalBuild is called from the constructor, so the query runs when the wrapper is
            // created.
            resultSet = internalBuild();
        }
        
        public void rebuild(SQLException e) throws SQLException, InterruptedException {
            // Errors that are not a lost connection, such as a bad column index, reach the caller
            // unchanged.
            if (!hasLostConnection(e)) {
                throw e;
            }
            // Re-running goes through the subclass's internalBuild, which itself rebuilds the
            // statement or metadata and reconnects if the query fails again.
            resultSet = internalBuild();
            // Re-running the query starts before the first row, so it is advanced currentRow
            // rows. With currentRow = 5 that is five next() calls, or fewer if the new result is
            // shorter.
            for (int i = 0; i < currentRow && resultSet.next(); ++i);
        }

        /**
         * Returns the JDBC statement of the current result, which changes after a rebuild.
         */
        public Statement getStatement() throws SQLException {
            return resultSet.getStatement();
        }

        /**
         * Must return a fresh result from the owner's current JDBC object and handle its own
         * retries.
         */
        protected abstract ResultSet internalBuild() throws SQLException, InterruptedException;
        /**
         * Each subclass in this file forwards this to the owning statement's or metadata's
         * rebuild.
         */
        protected abstract void rebuildParent(SQLException pSQLException) throws SQLException, InterruptedException;

        /**
         * The metadata wrapper reads from the current result set when it is created and refetches
         * after a lost connection.
         */
        public RobustResultSetMetaData getMetaData() throws SQLException {
            return new RobustResultSetMetaData();
        }
        
        public boolean next() throws SQLException, InterruptedException {
            // After a rebuild, the retried next() moves on from the restored position. With 3 rows
            // read and a drop during the 4th call, the re-run skips 3 rows and the retry returns
            // row 4.
            for (;;) {
                try {
                    // currentRow counts every next() call that completes, including ones that
                    // return false, and drives the skip in rebuild.
                    final boolean l_HasRow = resultSet.next();
                    ++currentRow;
                    return l_HasRow;
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }
        public boolean wasNull() throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return resultSet.wasNull();
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        /**
         * Each getter follows the same pattern. Any error goes to rebuild, which rethrows errors
         * that are not a lost connection; otherwise the same column is read again from the re-run
         * result at the same row.
         */
        public String getString(int columnIndex) throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return resultSet.getString(columnIndex);
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        public boolean getBoolean(int columnIndex) throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return resultSet.getBoolean(columnIndex);
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        public int getInt(int columnIndex) throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return resultSet.getInt(columnIndex);
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        public long getLong(int columnIndex) throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return resultSet.getLong(columnIndex);
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        public double getDouble(int columnIndex) throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return resultSet.getDouble(columnIndex);
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        public Timestamp getTimestamp(int columnIndex) throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return resultSet.getTimestamp(columnIndex);
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }
        public int findColumn(String columnLabel) throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return resultSet.findColumn(columnLabel);
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }
        /**
         * Not retried: errors reach the caller and the wrapper is not rebuilt.
         */
        public void close() throws SQLException {
            resultSet.close();
        }

        /**
         * Wraps the metadata of the enclosing result set and refetches it from the re-run result
         * after a lost connection.
         */
        public class RobustResultSetMetaData {
            private ResultSetMetaData resultSetMetaData;
            protected RobustResultSetMetaData() throws SQLException {
                super();
                resultSetMetaData = resultSet.getMetaData();
            }

            public void rebuild(SQLException pSQLException) throws SQLException, InterruptedException {
                if (!hasLostConnection(pSQLException)) {
                    throw pSQLException;
                }
                try {
                    // If the current result set itself is broken, the whole result is re-run and
                    // repositioned first. A failure of that second fetch is not retried.
                    resultSetMetaData = resultSet.getMetaData();
                } catch (SQLException e) {
                    RobustResultSet.this.rebuild(e);
                    resultSetMetaData = resultSet.getMetaData();
                }
            }
            public int getColumnCount() throws SQLException, InterruptedException {
                for (;;) {
                    try {
                        return resultSetMetaData.getColumnCount();
                    } catch (SQLException e) {
                        rebuild(e);
                    }
                }
            }

            public String getColumnName(int pColumn) throws SQLException, InterruptedException {
                for (;;) {
                    try {
                        return resultSetMetaData.getColumnName(pColumn);
                    } catch (SQLException e) {
                        rebuild(e);
                    }
                }
            }

            public int getColumnType(int pColumn) throws SQLException, InterruptedException {
                for (;;) {
                    try {
                        return resultSetMetaData.getColumnType(pColumn);
                    } catch (SQLException e) {
                        rebuild(e);
                    }
                }
            }
        }
    }

    /**
     * Plain statement wrapper. It holds the JDBC Statement built from the current connection,
     * rebuilds it after a connection loss and keeps at most one open result wrapper.
     */
    public class RobustStatement {
        protected Statement statement;
        /**
         * Result of the last executeQuery; it is closed before the next query and by close.
         */
        protected RobustResultSet robustResultSet;
        /**
         * Value of mReconnectCount when statement was created. A lower value than the current one
         * means the connection was replaced since then.
         */
        protected long reconnectCount;


        public RobustStatement() throws SQLException, InterruptedException {
            super();
            // Subclasses override internalBuild, so this call runs the override before the
            // subclass constructor body, while its fields are still unset.
            internalBuild();
        }

        public void rebuild(SQLException e) throws SQLException, InterruptedException {
            // If another caller already reconnected, the old statement and result are only closed
            // and recreated, without dropping the new connection again. Otherwise
            // reconnectWithRetry decides: it rethrows errors that are not a lost connection and
            // reconnects on the others.
            if (reconnectCount < mReconnectCount.get()) {
                close();
            } else {
                reconnectWithRetry(e);
            }
            internalBuild();
        }

        protected void internalBuild() throws SQLException, InterruptedException {
            for (;;) {
                try {
                    // A missing connection is turned into an SQLException so that
                    // reconnectWithRetry, which treats a null connection as lost, opens one. If
                    // reconnecting is off, it rethrows this error.
                    if (mConnection == null) {
                        throw new SQLException("connection closed");
                    }
                    statement = mConnection.createStatement();
                    reconnectCount = mReconnectCount.get();
                    return;
                } catch (SQLException e) {
                    reconnectWithRetry(e);
                }
            }
        }

        synchronized public RobustResultSet executeQuery(String sql) throws SQLException, InterruptedException {
            // Only one result wrapper is kept per statement; close errors of the previous one are
            // ignored.
            if (robustResultSet != null) {
                try {
                    robustResultSet.close();
                } catch (SQLException e) {
                }
                robustResultSet = null;
            }
            // The anonymous result re-runs the query on this statement's current JDBC statement. A
            // failure rebuilds the statement, possibly reconnecting, and the query is tried again.
            robustResultSet = new RobustResultSet() {
                @Override
                protected ResultSet internalBuild() throws SQLException, InterruptedException {
                    for (;;) {
                        try {
                            return statement.executeQuery(sql);
                        } catch (SQLException e1) {
                            RobustStatement.this.rebuild(e1);
                        }
                    }
                }

                @Override
                protected void rebuildParent(SQLException pSQLException) throws SQLException, InterruptedException {
                    RobustStatement.this.rebuild(pSQLException);
                }
                
            };
            return robustResultSet;
        }

        /**
         * On any error, rebuild either rethrows it or rebuilds the statement, and the update is
         * sent again.
         */
        synchronized public int executeUpdate(String sql) throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return statement.executeUpdate(sql);
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }
        
        /**
         * Null checks let close run more than once. Result close errors are ignored, and statement
         * close errors are only logged at debug level.
         */
        public void close() throws SQLException {
            if (robustResultSet != null) {
                try {
                    robustResultSet.close();
                } catch (SQLException e) {
                }
                robustResultSet = null;
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                    if (LOG.isDebugEnabled()) {
                        LOG.log(LogCode.DBG_DEBUG, "[" + mDatabase.getSectionName() + "] while closing statement: " + SysTool.getStackTraceMessages(e));
                    }
                }
                statement = null;
            }
        }
        public RobustConnection getConnection() {
            return RobustConnection.this;
        }
    }

    /**
     * Prepared statement wrapper that records every bound value by index, so rebuild can bind them
     * again on the newly prepared statement.
     */
    public class RobustPreparedStatement extends RobustStatement {
        private final String[] parameterNames;
        /**
         * Maps each index to its last bound value. A null value marks a setNull call, whose SQL
         * type is not kept.
         */
        private final Map<Integer, Object> parameters = new HashMap<Integer, Object>(); 
        /**
         * Still null while the superclass constructor runs its internalBuild call, which is why
         * internalBuild does nothing when it is null.
         */
        protected String sql = null;

        /**
         * The superclass constructor first runs the overridden internalBuild with sql still null,
         * which does nothing. The statement is prepared by the second call below, once sql is set.
         */
        RobustPreparedStatement(String sql, String... parameterNames) throws SQLException, InterruptedException {
            super();
            // A null varargs array is replaced by an empty one, so getParameterNames never returns
            // null.
            this.parameterNames = parameterNames != null ? parameterNames : new String[] {};
            this.sql = sql;
            internalBuild();
        }

        @Override
        protected void internalBuild() throws SQLException, InterruptedException {
            if (sql != null) {
                for (;;) {
                    try {
                        if (mConnection == null) {
                            throw new SQLException("connection closed");
                        }
                        statement = mConnection.prepareStatement(sql);
                        reconnectCount = mReconnectCount.get();
                        return;
                    } catch (SQLException e) {
                        reconnectWithRetry(e);
                    }
                }
            }
        }

        /**
         * super.rebuild closes or reconnects and then calls the overridden internalBuild.
         * statement is therefore a new, unbound PreparedStatement before the values are replayed.
         */
        public void rebuild(SQLException e) throws SQLException, InterruptedException {
            super.rebuild(e);
            for (Map.Entry<Integer, Object> entry : parameters.entrySet()) {
                try {
                    ((PreparedStatement) statement).setObject(entry.getKey(), entry.getValue());
                } catch (SQLException e1) {
                    // A null value that setObject rejects is bound with setNull, taking the type
                    // from the new statement's parameter metadata. Other binding errors are
                    // thrown.
                    if (entry.getValue() == null) {
                        ((PreparedStatement) statement).setNull(entry.getKey(), ((PreparedStatement) statement).getParameterMetaData().getParameterType(entry.getKey()));
                    } else {
                        throw e1;
                    }
                }
            }
        }
        
        public String[] getParameterNames() {
            return parameterNames;
        }

        /**
         * The map is cleared only after the driver call succeeds. A failed clear followed by
         * rebuild replays the old values, and the clear is then tried again.
         */
        public void clearParameters() throws SQLException, InterruptedException {
            for (;;) {
                try {
                    ((PreparedStatement) statement).clearParameters();
                    parameters.clear();
                    return;
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }
        
        public void setNull(int parameterIndex, int sqlType) throws SQLException, InterruptedException {
            for (;;) {
                try {
                    ((PreparedStatement) statement).setNull(parameterIndex, sqlType);
                    // Recorded as null, so the replay in rebuild uses setObject with null and
                    // falls back to setNull.
                    parameters.put(parameterIndex, null);
                    return;
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }
        
        public void setObject(int parameterIndex, Object x) throws SQLException, InterruptedException {
            for (;;) {
                try {
                    ((PreparedStatement) statement).setObject(parameterIndex, x);
                    // Values are recorded only after the driver accepted them, so the map matches
                    // what is bound.
                    parameters.put(parameterIndex, x);
                    return;
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        public void setString(int parameterIndex, String x) throws SQLException, InterruptedException {
            for (;;) {
                try {
                    ((PreparedStatement) statement).setString(parameterIndex, x);
                    parameters.put(parameterIndex, x);
                    return;
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        /**
         * Fetching parameter metadata can fail on a dead statement. rebuild then prepares the
         * statement again and rebinds its values before the next try.
         */
        public RobustParameterMetaData getParameterMetaData() throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return new RobustParameterMetaData();
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        /**
         * Same single-result handling as the plain executeQuery, but the re-run executes the
         * prepared statement with its replayed parameters.
         */
        synchronized public RobustResultSet executeQuery() throws SQLException, InterruptedException {
            if (robustResultSet != null) {
                try {
                    robustResultSet.close();
                } catch (SQLException e) {
                }
                robustResultSet = null;
            }
            robustResultSet = new RobustResultSet() {
                @Override
                protected ResultSet internalBuild() throws SQLException, InterruptedException {
                    for (;;) {
                        try {
                            return ((PreparedStatement) statement).executeQuery();
                        } catch (SQLException e) {
                            RobustPreparedStatement.this.rebuild(e);
                        }
                    }
                }

                @Override
                protected void rebuildParent(SQLException pSQLException) throws SQLException, InterruptedException {
                    RobustPreparedStatement.this.rebuild(pSQLException);
                }
                
            };
            return robustResultSet;
        }

        /**
         * A failure rebuilds the statement with its parameters and executes it again; rebuild
         * rethrows errors that are not a lost connection.
         */
        synchronized public int executeUpdate() throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return ((PreparedStatement) statement).executeUpdate();
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        public String getDatabaseSection() {
            return mDatabase.getSectionName();
        }

        public String getDatabaseClass() {
            return mDatabase.getClass().getSimpleName();
        }

        /**
         * Returns the SQL text, or an empty string if none is set.
         */
        @Override
        public String toString() {
            return sql == null ? "" : sql;
        }

        /**
         * Wraps the parameter metadata of the enclosing prepared statement and refetches it after
         * a lost connection.
         */
        public class RobustParameterMetaData {
            protected ParameterMetaData parameterMetaData;

            public RobustParameterMetaData() throws SQLException {
                super();
                internalBuild();
            }

            public int getParameterType(int pParam) throws SQLException, InterruptedException {
                for (;;) {
                    try {
                        return parameterMetaData.getParameterType(pParam);
                    } catch (SQLException e) {
                        rebuild(e);
                    }
                }
            }
            
            /**
             * Loops because the refetch can fail again. Each failure rebuilds the prepared
             * statement, which may reconnect, and the original error is classified again on every
             * pass. The loop ends when the refetch succeeds or the error is not a lost connection.
             */
            private void rebuild(SQLException e) throws SQLException, InterruptedException {
                while (true) {
                    if (!hasLostConnection(e)) {
                        throw e;
                    }
                    try {
                        internalBuild();
                        break;
                    } catch (SQLException e1) {
                        RobustPreparedStatement.this.rebuild(e1);
                    }
                }
            }

            private void internalBuild() throws SQLException {
                // Reads from whatever statement the enclosing wrapper holds now, so after a
                // rebuild it sees the new one.
                parameterMetaData = ((PreparedStatement) statement).getParameterMetaData();
            }
        }
    }
    
    /**
     * Callable statement wrapper that also keeps out-parameter registrations so they can be
     * replayed after a rebuild.
     */
    public class RobustCallableStatement
        extends RobustPreparedStatement {
        /**
         * Maps each registered out-parameter index to its SQL type.
         */
        private final Map<Integer, Integer> outParameters = new HashMap<Integer, Integer>();

        RobustCallableStatement(String sql, String... parameterNames)
            throws SQLException, InterruptedException {
            // In the constructor chain, the first internalBuild call sees sql as null and does
            // nothing. The second, from RobustPreparedStatement, runs this class's override and
            // prepares a call.
            super(sql, parameterNames);
        }

        /**
         * Not retried: a failure reaches the caller, and the registration is recorded only after
         * the driver accepted it.
         */
        public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
            ((CallableStatement) statement).registerOutParameter(parameterIndex, sqlType);
            outParameters.put(parameterIndex, sqlType);
        }

        /**
         * Reads an out value from the current statement without retry.
         */
        public Object getObject(int parameterIndex) throws SQLException {
            return ((CallableStatement) statement).getObject(parameterIndex);
        }

        @Override
        protected void internalBuild() throws SQLException, InterruptedException {
            if (sql != null) {
                for (;;) {
                    try {
                        if (mConnection == null) {
                            throw new SQLException("connection closed");
                        }
                        statement = mConnection.prepareCall(sql);
                        reconnectCount = mReconnectCount.get();
                        return;
                    } catch (SQLException e) {
                        reconnectWithRetry(e);
                    }
                }
            }
        }

        @Override
        public void rebuild(SQLException e) throws SQLException, InterruptedException {
            // The superclass first replays input values, then the out parameters are registered
            // again on the new CallableStatement. A registration error here is not retried.
            super.rebuild(e);
            for (Map.Entry<Integer, Integer> entry : outParameters.entrySet()) {
                ((CallableStatement) statement).registerOutParameter(entry.getKey(), entry.getValue());
            }
        }

        @Override
        public void clearParameters() throws SQLException, InterruptedException {
            // Out registrations are dropped as well, so a later rebuild registers none.
            super.clearParameters();
            outParameters.clear();
        }
    }
    
    /**
     * Database metadata wrapper. It refetches DatabaseMetaData from the current connection and
     * re-runs its result-set queries after a lost connection.
     */
    public class RobustDatabaseMetaData
    {
        private DatabaseMetaData databaseMetaData;
        /**
         * Value of mReconnectCount at the last fetch.
         */
        private long reconnectCount;

        public RobustDatabaseMetaData() throws SQLException, InterruptedException {
            super();
            internalBuild();
        }
        
        public void rebuild(SQLException e) throws SQLException, InterruptedException {
            // If the connection was replaced since this metadata was fetched, it is refetched
            // whatever the error. Otherwise only a lost connection leads to a reconnect and refetch.
            if (reconnectCount == mReconnectCount.get()) {
                reconnectWithRetry(e);
            }
            internalBuild();
        }

        /**
         * Same pattern as RobustStatement.internalBuild, with getMetaData in place of
         * createStatement.
         */
        protected void internalBuild() throws SQLException, InterruptedException {
            for (;;) {
                try {
                    if (mConnection == null) {
                        throw new SQLException("connection closed");
                    }
                    databaseMetaData = mConnection.getMetaData();
                    reconnectCount = mReconnectCount.get();
                    return;
                } catch (SQLException e) {
                    reconnectWithRetry(e);
                }
            }
        }
        public String getUserName() throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return databaseMetaData.getUserName();
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        /**
         * Each returned result re-runs its metadata query through the current databaseMetaData. A
         * failure refetches the metadata, reconnecting if needed, before trying again.
         */
        public RobustResultSet getColumns(final String catalog, final String schema, final String table, final String column)
            throws SQLException, InterruptedException {
            return new RobustResultSet() {
                
                @Override
                protected ResultSet internalBuild() throws SQLException, InterruptedException {
                    for (;;) {
                        try {
                            return databaseMetaData.getColumns(catalog, schema, table, column);
                        } catch (SQLException e) {
                            RobustDatabaseMetaData.this.rebuild(e);
                        }
                    }
                }
                @Override
                protected void rebuildParent(SQLException pSQLException) throws SQLException, InterruptedException {
                    RobustDatabaseMetaData.this.rebuild(pSQLException);
                }
            };
        }

        public RobustResultSet getTables(final String catalog, final String schema, final String tableNamePattern, final String[] types)
            throws SQLException, InterruptedException {
            return new RobustResultSet() {
                @Override
                protected ResultSet internalBuild() throws SQLException, InterruptedException {
                    for (;;) {
                        try {
                            return databaseMetaData.getTables(catalog, schema, tableNamePattern, types);
                        } catch (SQLException e) {
                            RobustDatabaseMetaData.this.rebuild(e);
                        }
                    }
                }
                @Override
                protected void rebuildParent(SQLException pSQLException) throws SQLException, InterruptedException {
                    RobustDatabaseMetaData.this.rebuild(pSQLException);
                }
            };
        }

        public RobustResultSet getIndexInfo(final String catalog, final String schema, final String table)
            throws SQLException, InterruptedException {
            return new RobustResultSet() {
                @Override
                protected ResultSet internalBuild() throws SQLException, InterruptedException {
                    for (;;) {
                        try {
                            // As defined by JDBC, unique false asks for all indexes and
                            // approximate false asks for exact statistics.
                            return databaseMetaData.getIndexInfo(catalog, schema, table, false, false);
                        } catch (SQLException e) {
                            RobustDatabaseMetaData.this.rebuild(e);
                        }
                    }
                }
                @Override
                protected void rebuildParent(SQLException pSQLException) throws SQLException, InterruptedException {
                    RobustDatabaseMetaData.this.rebuild(pSQLException);
                }
            };
        }

        public boolean supportsMixedCaseIdentifiers() throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return databaseMetaData.supportsMixedCaseIdentifiers();
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }

        public boolean storesLowerCaseIdentifiers() throws SQLException, InterruptedException {
            for (;;) {
                try {
                    return databaseMetaData.storesLowerCaseIdentifiers();
                } catch (SQLException e) {
                    rebuild(e);
                }
            }
        }
    }

    /**
     * Time in milliseconds of the last counted but uncommitted update, 0 when nothing is waiting.
     * It is written by commit(int) and commit() and read by the committer thread, under the
     * thread's monitor when a thread exists.
     */
    private long mLastCommit = 0;
    /**
     * Background thread that commits delayed-commit leftovers after the configured idle time.
     */
    private class CommitterThread extends Thread {
        private final long mCommitTimeMillis;
        public CommitterThread(final String pName, final int pCommitTimeSeconds) {
            // The thread name is the section name plus -CommitterThread, which also tags its log
            // lines.
            super(pName + "-" + CommitterThread.class.getSimpleName());
            // Converts seconds to milliseconds, so 5 gives 5000.
            mCommitTimeMillis = pCommitTimeSeconds * 1000;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // Checks once per period, so leftovers are committed between one and two
                    // periods after the last update. With 5 s and an update 1 s after a check, the
                    // next check sees 4 s elapsed and the one after that commits.
                    Thread.sleep(mCommitTimeMillis);
                    // Locks the same object as commit(int) and commitAllPending, so counting,
                    // stamping and committing never overlap.
                    synchronized(this) {
                        if (mLastCommit > 0 && mLastCommit + mCommitTimeMillis <= System.currentTimeMillis()) {
                            try {
                                commit();
                            } catch (SQLException e) {
                                // A failed commit is logged and the stamp is cleared anyway. It is
                                // not retried until a later counted update stamps the time again,
                                // and the update count is not reset.
                                LOG.log(LogCode.SRV_2017, getName(), e.getMessage());
                            } finally {
                                mLastCommit = 0;
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // Interruption, as sent by disconnect, ends the loop.
                if (LOG.isDebugEnabled()) {
                    LOG.log(LogCode.DBG_DEBUG, "[" + getName() + "] interrupted");
                }
            }
        }

    }
}
