/*
 * Runs a configured SQL SELECT and passes a header of column names, then every row as strings, to
 * the child component. When an SQL UPDATE is configured, it also asks the child to send responses
 * and fires that UPDATE once for each response row. The first response after each request is read
 * as the child's header; it maps update parameter names to response columns for the responses that
 * follow. A ${TABLE} variable makes the statements run against date-named tables, covering today
 * plus DaysInPast earlier days. The statements are rebuilt whenever the calendar date changes
 * between requests.
 */
package com.brirodor.server.service.component.process;

import com.elsatra.common.SysTool;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.DatabaseConfiguration;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.database.DatabaseUtils;
import com.brirodor.server.database.ResultSetUtils;
import com.brirodor.server.database.RobustConnection.RobustPreparedStatement;
import com.brirodor.server.database.RobustConnection.RobustResultSet;
import com.brirodor.server.io.common.PlaceholderUtils;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Process which executes an SQL SELECT statement and sends the
 * returned rows as such to the follow up component. Optionally
 * the responses of the follow up component are used for firing
 * an SQL UPDATE or INSERT statement for each row.
 */
public class DatabaseProcess extends AbstractComponentProcess<String[]> {
	private static final String KEY_DATABASE = "Database";
	private static final String KEY_ONE_TABLE = "OneTable";
	private static final String KEY_NB_DAYS = "DaysInPast";
	private static final String KEY_INFIX = "Infix";
	private static final String KEY_SQL_SELECT = "SqlSelect";
	private static final String KEY_SQL_UPDATE = "SqlUpdate";

	private static final boolean DEF_ONE_TABLE = false;
	private static final int DEF_NB_DAYS = 0;
	private static final String DEF_INFIX_ONE_TABLE = "TABLE";
	private static final String DEF_INFIX_MULTI_TABLES = null;
	/**
	 * Table variable replaced in both statements; its presence switches the process to date-named,
	 * multi-table mode.
	 */
	private static final String SQL_VAR_TABLE = "${TABLE}";

	private final String mName;
	private final DatabaseConfiguration mDatabaseCfg;
	private final boolean mOneTable;
	private final int mNbDaysInPast;
	private final String mInfix;
	private final String mSqlSelect;
	private final String mSqlUpdate;
	private final String[] mSqlUpdateParameters;
	/**
	 * Position in the response row of each update parameter, or -1 when the response lacks it;
	 * filled from the first response of each request.
	 */
	private final int[] mUpdateIdx;
	/**
	 * Argument array reused for every update call, so values from one response are overwritten by
	 * the next.
	 */
	private final Object[] mUpdateArgs;
	private final int mUpdateLength;
	private AbstractDatabase mDatabase;
	private RobustPreparedStatement mSqlSelectStmt;
	private RobustPreparedStatement[] mSqlUpdateStmts;
	private Calendar mLastDate;
	/**
	 * True until the header response of the current request has been consumed; reset at the end of
	 * each request.
	 */
	private boolean mFirstResponse = true;
	private PerformanceCounter mRequestPerformanceCounter;
	private PerformanceCounter mResponsePerformanceCounter;


	public DatabaseProcess(Configuration configuration, Component<String[], ?, ?> fireOn) throws ConfigurationException, InterruptedException {
		super(configuration, fireOn);
		mName = configuration.getName();

		// create performance counters
		mRequestPerformanceCounter = createPerformanceCounter("request");
		mResponsePerformanceCounter = createPerformanceCounter("response");

		// get SQL SELECT and SQL UPDATE statements and parse for parameters to be replaced with placeholders
		mSqlSelect = configuration.getTrimmedRequiredValue(KEY_SQL_SELECT);
		List<String> sqlUpdateParameterList = new ArrayList<String>();
		String value = configuration.getTrimmedValue(KEY_SQL_UPDATE);
		if (value != null) {
			// ${TABLE} is masked before placeholder parsing and restored afterwards, so only the
			// other named parameters become "?" and are collected into sqlUpdateParameterList, in
			// order.
			mSqlUpdate = PlaceholderUtils.parseForPlaceholders(value.replace(SQL_VAR_TABLE, "$<{TABLE}>"), sqlUpdateParameterList, "?").replace("$<{TABLE}>", SQL_VAR_TABLE);
		}
		else {
			mSqlUpdate = null;
		}
		mSqlUpdateParameters = sqlUpdateParameterList.toArray(new String[0]);
		mUpdateLength = mSqlUpdateParameters.length;
		mUpdateIdx = new int[mUpdateLength];
		mUpdateArgs = new Object[mUpdateLength];
		if (mSqlUpdate != null) {
			try {
				// response() only fires updates when the child returns rows, so the child is told
				// to send responses whenever an UPDATE exists.
				fireOn.handleProperty(ComponentProperties.sendResponseProperty, Boolean.TRUE);
			}
			catch (ComponentException e) {
				throw new ConfigurationException("could not set property for components: " + e.getMessage());
			}
		}

		// read multi table configuration
		mOneTable = !(mSqlSelect.contains(SQL_VAR_TABLE) || (mSqlUpdate != null) && mSqlUpdate.contains(SQL_VAR_TABLE)) || configuration.getValue(KEY_ONE_TABLE, DEF_ONE_TABLE);
		// The default infix depends on the mode: "TABLE" for one table and null for multiple
		// tables, unless Infix is configured.
		mInfix = configuration.getTrimmedValue(KEY_INFIX, (mOneTable ? DEF_INFIX_ONE_TABLE : DEF_INFIX_MULTI_TABLES));
		// Starts as today with the time cleared, so start() builds its statements for the current
		// date's tables.
		mLastDate = SysTool.clearTime(GregorianCalendar.getInstance());
		mNbDaysInPast = configuration.getValue(KEY_NB_DAYS, DEF_NB_DAYS);
		if (mNbDaysInPast < 0) {
			throw new ConfigurationException("invalid " + configuration.getParameter(KEY_NB_DAYS) + ": " + mNbDaysInPast);
		}

		// read database configuration
		Configuration databaseSection;
		try {
			databaseSection = DatabaseFactory.getDatabaseSection(configuration.getTrimmedRequiredValue(KEY_DATABASE));
		}
		catch (DatabaseException e) {
			throw new ConfigurationException("invalid " + configuration.getParameter(KEY_DATABASE) + ": " + e.getMessage());
		}
		try {
			mDatabaseCfg = new DatabaseConfiguration(databaseSection);
		}
		catch (DatabaseException e) {
			throw new ConfigurationException(e.getMessage());
		}
	}


	@Override
	public DatabaseProcess copy() {
		// Fresh counters for the copy come from copy() on this object's counters, replacing the
		// ones carried over by super.copy().
		final DatabaseProcess copy = (DatabaseProcess) super.copy();
		copy.mRequestPerformanceCounter = mRequestPerformanceCounter.copy();
		copy.mResponsePerformanceCounter = mResponsePerformanceCounter.copy();
		return copy;
	}


	@Override
	public void start() throws ComponentException, InterruptedException {
		super.start();
		try {
			mDatabase = DatabaseFactory.getInstance(mDatabaseCfg);
			// The database is obtained before the statements are built, because buildSqlStmt
			// prepares them through mDatabase.
			mSqlSelectStmt = buildSqlStmt(mSqlSelect.contains(SQL_VAR_TABLE) ? completeSqlSelect(mSqlSelect) : mSqlSelect);
			// The UPDATE becomes one statement per covered day when it contains ${TABLE},
			// otherwise a single statement.
			mSqlUpdateStmts = (mSqlUpdate == null) ? null : buildSqlStmts((mSqlUpdate.contains(SQL_VAR_TABLE) ? completeSqlUpdate(mSqlUpdate) : new String[] { mSqlUpdate }), mSqlUpdateParameters);
		}
		catch (DatabaseException e) {
			throw new ComponentException(e.getMessage());
		}
	}


	@Override
	public void request(final Void ignored) throws ComponentException {
		if (mIsInterrupted) {
			throw new InterruptedComponentException();
		}
		mRequestPerformanceCounter.start();

		// check date for multi table selection
		if (!mOneTable) {
			// update table name if date has changed
			final Calendar currentDate = SysTool.clearTime(GregorianCalendar.getInstance());
			// Compares cleared-time calendars, so the rebuild happens once at the first request
			// after midnight, or after a failed rebuild set mLastDate to null.
			if ((mLastDate == null) || !mLastDate.equals(currentDate)) {
				mLastDate = currentDate;
				try {
					// Each statement is closed before being rebuilt, so the one it replaces is not
					// left open.
					if (mSqlSelect.contains(SQL_VAR_TABLE)) {
						closeSqlSelectStmt();
						mSqlSelectStmt = buildSqlStmt(completeSqlSelect(mSqlSelect));
					}
					if ((mSqlUpdate != null) && mSqlUpdate.contains(SQL_VAR_TABLE)) {
						closeSqlUpdateStmts();
						mSqlUpdateStmts = buildSqlStmts(completeSqlUpdate(mSqlUpdate), mSqlUpdateParameters);
					}
				}
				catch (ComponentException e) {
					// Rebuild again on the next request.
					mLastDate = null;
					throw e;
				}
				catch (InterruptedException e) {
					mLastDate = null;
					throw new InterruptedComponentException();
				}
			}
		}

		// execute select statement
		int rowNo = 0;
		RobustResultSet sqlSelectResult = null;
		try {
			// The request counter times only the query and the next() calls, not the time the
			// child spends on each row.
			sqlSelectResult = mDatabase.getResultSet(mSqlSelectStmt, null);
			boolean hasNext = sqlSelectResult.next();
			mRequestPerformanceCounter.stop();
			if (hasNext) {
				final String[] colNames = ResultSetUtils.getColumnNames(sqlSelectResult);
				final int colCount = colNames.length;
				final int[] types = ResultSetUtils.getColumnTypes(sqlSelectResult);
				assert colCount == types.length;
				// Column names go to the child once, ahead of the rows; with an empty result the
				// child receives nothing but finish().
				mChild.request(colNames);
				while (hasNext) {
					if (mIsInterrupted) {
						throw new InterruptedComponentException();
					}
					final String[] data = new String[colCount];
					for (int colNo = 0; colNo < colCount; colNo++) {
						final Object value = ResultSetUtils.getObject(sqlSelectResult, colNo + 1, types[colNo]);
						// SQL NULL becomes an empty string, so the child cannot tell NULL from an
						// empty text value.
						data[colNo] = (value == null) ? "" : value.toString();
					}
					try {
						mChild.request(data);
					}
					catch (InterruptedComponentException e) {
						throw e;
					}
					catch (ComponentException e) {
						// A failing row is logged and skipped, and the loop moves on; only an
						// interrupt aborts the whole result.
						log(LogLevel.ERROR, "error while sending data to project: " + e.getMessage());
					}
					rowNo++;
					mRequestPerformanceCounter.start();
					hasNext = sqlSelectResult.next();
					mRequestPerformanceCounter.stop();
				}
			}
			if (rowNo == 0) {
				log(LogLevel.DEBUG, "no transaction found by select statement");
			}
		}
		catch (SQLException e) {
			throw new ComponentException(String.format("[%s] %s", mName, "error while querying database: " + SysTool.getStackTraceMessages(e)));
		}
		catch (InterruptedException e) {
			throw new InterruptedComponentException();
		}
		finally {
			try {
				// finish() is called even when the query or the loop fails; the result set is
				// closed and the counters logged in the inner finally, even if finish() throws.
				mChild.finish();
			}
			finally {
				if (sqlSelectResult != null) {
					try {
						sqlSelectResult.close();
					}
					catch (SQLException e) {
						// nothing to do
					}
				}
				mRequestPerformanceCounter.log();
				mResponsePerformanceCounter.log();
				// Makes the next request's first response be read as a header again.
				mFirstResponse = true;
			}
		}
	}


	@Override
	public void response(final String[] data) throws ComponentException {
		// update database with response data
		if (mSqlUpdateStmts != null) {
			// The first response is the child's header of column names and is used only for
			// mapping, never for an update.
			if (mFirstResponse) {
				// determine index of response fields used for sql update arguments
				for (int i = 0; i < mUpdateLength; i++) {
					// find parameter in response columns
					mUpdateIdx[i] = -1;
					// Exact, case-sensitive match; with update parameters [ID, STATUS] and header
					// [STATUS, X, ID], mUpdateIdx becomes [2, 0].
					for (int j = 0; j < data.length; j++) {
						if ((data[j] != null) && data[j].equals(mSqlUpdateParameters[i])) {
							mUpdateIdx[i] = j;
							break;
						}
					}
					// parameter is not existent in response
					if (mUpdateIdx[i] == -1) {
						log(LogLevel.WARN, String.format("SQL parameter %s is not part of response, it will always be NULL", mSqlUpdateParameters[i]));
					}
				}
				mFirstResponse = false;
			}
			// execute update statements for each returned response
			else {
				mResponsePerformanceCounter.start();
				for (int i = 0; i < mUpdateLength; i++) {					
					// set value for response field. In case the parameter is not
					// member of response columns the argument is left NULL
					mUpdateArgs[i] = (mUpdateIdx[i] == -1) ? null : data[mUpdateIdx[i]];
				}
				// In multi-table mode the same arguments go to every day's statement, e.g. 3
				// updates per response with DaysInPast 2.
				for (final RobustPreparedStatement sqlUpdateStmt : mSqlUpdateStmts) {
					try {
						mDatabase.executeUpdate(sqlUpdateStmt, mUpdateArgs);
					}
					catch (DatabaseException e) {
						// A failing update is logged and the remaining statements are still run.
						log(LogLevel.ERROR, "error while updating database: " + e.getMessage());
					}
					catch (InterruptedException e) {
						throw new InterruptedComponentException();
					}
				}
				mResponsePerformanceCounter.stop();
			}
		}
	}


	@Override
	public void terminate() {
		try {
			super.terminate();
		}
		finally {
			// Runs even if super.terminate() throws; statements are closed before the database is
			// terminated.
			closeSqlSelectStmt();
			closeSqlUpdateStmts();
			if (mDatabase != null) {
				mDatabase.terminate();
			}
		}
	}


	private void closeSqlSelectStmt() {
		if (mSqlSelectStmt != null) {
			try {
				mSqlSelectStmt.close();
			}
			catch (SQLException e) {
				log(LogLevel.ERROR, "cannot close sql select statement: " + SysTool.getStackTraceMessages(e));
			}
		}
	}


	private void closeSqlUpdateStmts() {
		if (mSqlUpdateStmts != null) {
			for (RobustPreparedStatement sqlUpdateStmt : mSqlUpdateStmts) {
				if (sqlUpdateStmt != null) {
					try {
						sqlUpdateStmt.close();
					}
					catch (SQLException e) {
						log(LogLevel.ERROR, "cannot close sql update statement: " + SysTool.getStackTraceMessages(e));
					}
				}
			}
		}
	}


	private String completeSqlSelect(final String sqlTemplate) {
		// With DaysInPast 2, the result is the template for today UNION ALL yesterday UNION ALL
		// the day before, i.e. three SELECTs.
		final StringBuilder sql = new StringBuilder(completeSqlVarTable(sqlTemplate, mLastDate));
		if (!mOneTable) {
			for (int i = 1; i <= mNbDaysInPast; i++) {
				// Cloned so that stepping back days does not move mLastDate.
				final Calendar queryDate = (Calendar) mLastDate.clone();
				queryDate.add(Calendar.DAY_OF_YEAR, -i);
				sql.append(" UNION ALL ").append(completeSqlVarTable(sqlTemplate, queryDate));
			}
		}
		return sql.toString();
	}


	private String[] completeSqlUpdate(final String sqlTemplate) {
		final List<String> sqlList = new ArrayList<String>();
		// Same dates as completeSqlSelect, but one statement per day, because an UPDATE cannot be
		// joined with UNION ALL.
		sqlList.add(completeSqlVarTable(sqlTemplate, mLastDate));
		if (!mOneTable) {
			for (int i = 1; i <= mNbDaysInPast; i++) {
				final Calendar queryDate = (Calendar) mLastDate.clone();
				queryDate.add(Calendar.DAY_OF_YEAR, -i);
				sqlList.add(completeSqlVarTable(sqlTemplate, queryDate));
			}
		}
		return sqlList.toArray(new String[0]);
	}


	private String completeSqlVarTable(final String sqlTemplate, final Calendar queryDate) {
		// The table name is derived from the date, mInfix and the mode by
		// DatabaseUtils.getTableName.
		return sqlTemplate.replace(SQL_VAR_TABLE, DatabaseUtils.getTableName(queryDate.getTime(), mInfix, mOneTable));
	}


	// Helper functions
	private RobustPreparedStatement buildSqlStmt(final String sql, final String ... parameters) throws ComponentException, InterruptedException {
		try {
			// The parameter names are handed over together with the SQL, in the same order as the
			// "?" marks produced in the constructor.
			return mDatabase.getPreparedStatement(sql, parameters);
		}
		catch (SQLException e) {
			throw new ComponentException(String.format("[%1$s] cannot create sql statement from '%2$s': %3$s", mName, sql, SysTool.getStackTraceMessages(e)));
		}
	}


	private RobustPreparedStatement[] buildSqlStmts(final String[] sqlTemplates, final String ... parameters) throws ComponentException, InterruptedException {
		RobustPreparedStatement[] sqlUpdates = null;
		// A null template array gives null, which callers read as "no update statements".
		if (sqlTemplates != null) {
			final int stmtCount = sqlTemplates.length;
			sqlUpdates = new RobustPreparedStatement[stmtCount];
			for (int i = 0; i < stmtCount; i++) {
				sqlUpdates[i] = buildSqlStmt(sqlTemplates[i], parameters);
			}
		}
		return sqlUpdates;
	}
}
