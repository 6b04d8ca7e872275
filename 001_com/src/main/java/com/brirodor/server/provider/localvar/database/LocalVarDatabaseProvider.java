/*
 * Stores local variables as rows of a database table, keyed by a string or numeric key, with a
 * timestamp and a CLOB value; a second table holds a single properties record. The constructor
 * resolves the database section, creates both tables, loads the properties text and prepares the
 * insert, update and select statements. If any of these steps fails, it terminates the database
 * before rethrowing. get and put then run the select and an update-then-insert under separate
 * locks, converting keys with getKeyValue. The byte variants go through string2Bytes and
 * bytes2String, and terminate closes the database and logs both performance counters.
 */
package com.brirodor.server.provider.localvar.database;

import com.elsatra.common.SysTool;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.Column;
import com.brirodor.server.database.ColumnType;
import com.brirodor.server.database.DatabaseConfiguration;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.database.QueryResult;
import com.brirodor.server.database.RobustConnection;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.provider.localvar.AbstractLocalVarProvider;
import com.brirodor.server.provider.localvar.LocalVarException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the <code>ILocalVarProvider</code> using a database table as the data repository.
 *
 */
public final class LocalVarDatabaseProvider extends AbstractLocalVarProvider {

    private static final Logger            LOG                  = Logger.getLogger(LocalVarDatabaseProvider.class);

    private static final String            KEY_DATABASE         = "Database";
    private static final String            KEY_LV_OBJECT        = "LocalVarObject";
    private static final String            KEY_LV_TABLE         = "LocalVarTable";
    private static final String            KEY_LV_PROP_TABLE    = "LocalVarPropertyTable";
    /**
     * Defaults used when the configuration omits the table names.
     */
    private static final String            DEF_LV_TABLE         = "LOCAL_VAR";
    private static final String            DEF_LV_PROP_TABLE    = "LOCAL_VAR_PROP";
    private static final String            IDX_PREFIX           = "IDX_";
    private static final String            COL_KEY              = "ID_KEY";
    private static final String            COL_DATE             = "ID_DATE";
    private static final String            COL_VALUE            = "ID_VALUE";
    private static final String            COL_PROPKEY          = "PROP_KEY";
    private static final String            COL_PROPVALUE        = "PROP_VALUE";
    /**
     * The only PROP_KEY value ever written or read; its length (10) also sets the width of the
     * PROP_KEY column.
     */
    private static final String            KEYNAME_PROPERTIES   = "Properties";

    private final AbstractDatabase         mDatabase;
    private final RobustConnection.RobustPreparedStatement mInsert;
    private final RobustConnection.RobustPreparedStatement mUpdate;
    private final RobustConnection.RobustPreparedStatement mSelect;
    private final String                   mLocalVarTable;
    private final String                   mLocalVarPropertyTable;
    private final boolean                  mIsString;
    /**
     * Writes and reads are serialized by different locks, so a get can run while a put is in
     * progress; each lock guards its own prepared statements.
     */
    private final Lock                     mUpdateLock = new ReentrantLock();
    private final Lock                     mSelectLock = new ReentrantLock();
    /**
     * Not final because setLocalVarProperties replaces it; it is null when the stored record has a
     * NULL value.
     */
    private String                         mLocalVarProperties;

    /**
     * Creates an instance of <code>LocalVarDatabaseProvider</code>.
     *
     * @param section
     *            section with configuration for this provider
     * @throws ConfigurationException
     *             if an invalid configuration is encountered, or if the database cannot be initialised
     * @throws InterruptedException
     *             if interrupted while creating/reading the tables
     */
    public LocalVarDatabaseProvider(final Configuration section) throws ConfigurationException, InterruptedException {
        super(section);
        Configuration databaseSection;
        try {
            // The Database key names a section that DatabaseFactory resolves; a DatabaseException
            // here is reported as a ConfigurationException.
            databaseSection = DatabaseFactory.getDatabaseSection(section.getTrimmedRequiredValue(KEY_DATABASE));
        }
        catch (final DatabaseException e) {
            throw new ConfigurationException("invalid " + section.getParameter(KEY_DATABASE) + ": " + e.getMessage());
        }
        mLocalVarTable = section.getTrimmedValue(KEY_LV_TABLE, DEF_LV_TABLE);
        mLocalVarPropertyTable = section.getTrimmedValue(KEY_LV_PROP_TABLE, DEF_LV_PROP_TABLE);
        // The comparison is exact and case-sensitive on the trimmed names.
        if (mLocalVarPropertyTable.equals(mLocalVarTable)) {
            throw new ConfigurationException("invalid " + section.getParameter(KEY_LV_PROP_TABLE)
                    + ": cannot have the same value as " + KEY_LV_TABLE);
        }
        final String lvObject = section.getTrimmedRequiredValue(KEY_LV_OBJECT);
        // Only these two exact values are accepted; mIsString decides the key column type and
        // whether getKeyValue parses keys as Long.
        if (lvObject.equals("LocalVarString")) {
            mIsString = true;
        }
        else if (lvObject.equals("LocalVarLong")) {
            mIsString = false;
        }
        else {
            throw new ConfigurationException("invalid " + section.getParameter(KEY_LV_OBJECT) + ": " + lvObject);
        }
        try {
            mDatabase = DatabaseFactory.getInstance(new DatabaseConfiguration(databaseSection));
            // The properties table is created and read first; the statements are prepared only
            // after createTable, so the main table already exists when they are built.
            createPropertiesTable(mLocalVarPropertyTable);
            mLocalVarProperties = loadConfiguration(mLocalVarPropertyTable);
            createTable(mLocalVarTable);
            // All three statements bind parameters in the order date, value, key, which lets put
            // pass one array to either mUpdate or mInsert.
            mInsert = mDatabase.getPreparedStatement("INSERT INTO " + mLocalVarTable + " ( "
                    + COL_DATE + ", " + COL_VALUE + ", " + COL_KEY + " ) VALUES ( ?, ?, ? )", COL_DATE, COL_VALUE,
                    COL_KEY);
            mUpdate = mDatabase.getPreparedStatement("UPDATE " + mLocalVarTable + " SET "
                    + COL_DATE + " = ?, " + COL_VALUE + " = ? WHERE " + COL_KEY + " = ?", COL_DATE, COL_VALUE,
                    COL_KEY);
            mSelect = mDatabase.getPreparedStatement("SELECT " + COL_VALUE + " FROM "
                    + mLocalVarTable + " WHERE " + COL_KEY + " = ?", COL_KEY);
        }
        catch (final ConfigurationException e) {
            // Every failure path terminates the database before leaving the constructor; cleanUp
            // copes with mDatabase still being unassigned.
            cleanUp();
            throw e;
        }
        catch (final DatabaseException e) {
            cleanUp();
            throw new ConfigurationException("[" + section.getName() + "] initialisation failed: "
                    + e.getMessage());
        }
        catch (final SQLException e) {
            cleanUp();
            // SQL failures are reported with their chained stack trace messages rather than just
            // the top message.
            throw new ConfigurationException("[" + section.getName() + "] initialisation failed: "
                    + SysTool.getStackTraceMessages(e));
        }
        catch (final InterruptedException e) {
            cleanUp();
            throw e;
        }
    }

    //
    // overrides of AbstractLocalVarProvider
    //
    @Override
    public byte[] getBytes(final String key) throws LocalVarException, InterruptedException {
        return string2Bytes(get(key));
    }

    @Override
    public String get(final String key) throws LocalVarException, InterruptedException {
        // A null key reads as absent without touching the database.
        if (key == null) {
            return null;
        }
        mPerformanceCounterRead.start();
        mSelectLock.lockInterruptibly();
        QueryResult result;
        try {
            // The key is converted inside the try, so a non-numeric key in long mode throws
            // LocalVarException and the finally block still releases the lock.
            result = mDatabase.executeQuery(mSelect, new Object[] { getKeyValue(key) });
        }
        catch (final SQLException e) {
            throw new LocalVarException("retrieving LocalVar from database failed: " + SysTool.getStackTraceMessages(e));
        }
        finally {
            mSelectLock.unlock();
        }
        final int rowCount = result.getRowCount();
        if (rowCount == 0) {
            mPerformanceCounterRead.stop();
            return null;
        }
        // More than one row is checked only by this assertion; without assertions the first row's
        // value is used.
        assert rowCount == 1;
        final Object o = result.getRow(0)[0];
        // A NULL column yields null; otherwise the value's toString is passed through
        // SysTool.trim2Null.
        final String value =  o == null ? null :  SysTool.trim2Null(o.toString());
        mPerformanceCounterRead.stop();
        return value;
    }

    @Override
    public void putBytes(final String key, final byte[] value) throws LocalVarException, InterruptedException {
        put(key, bytes2String(value));
    }

    @Override
    public void put(final String key, final String value) throws LocalVarException, InterruptedException {
        // A null key is ignored silently.
        if (key == null) {
            return;
        }
        mPerformanceCounterWrite.start();
        mUpdateLock.lockInterruptibly();
        try {
            // One timestamp per write; the same array serves both the update and the insert.
            final Object[] params = { new Date(), value, getKeyValue(key) };
            // Upsert: update first and insert only if no row matched. The first put of key "7"
            // updates 0 rows and inserts; the second updates 1 row. Holding mUpdateLock keeps two
            // puts in this instance from both inserting.
            if (mDatabase.executeUpdate(mUpdate, params) == 0) {
                mDatabase.executeUpdate(mInsert, params);
            }
        }
        catch (final DatabaseException e) {
            throw new LocalVarException("storing LocalVar to database failed: " + e.getMessage());
        }
        finally {
            mUpdateLock.unlock();
        }
        mPerformanceCounterWrite.stop();
    }

    @Override
    public String getLocalVarProperties() {
        return mLocalVarProperties;
    }

    @Override
    public void setLocalVarProperties(final String properties) {
        // The field is replaced even when the save fails; save failures are only logged, never
        // thrown.
        mLocalVarProperties = properties;
        try {
            // Only an UPDATE runs here, relying on the row that loadConfiguration guarantees
            // exists.
            saveConfiguration(mLocalVarProperties, mLocalVarPropertyTable);
        }
        catch (final SQLException e) {
            LOG.log(LogCode.DBG_ERROR, "[" + mSection + "] could not save new local var properties in " + mLocalVarPropertyTable + " because of: " + SysTool.getStackTraceMessages(e));
        }
        catch (final DatabaseException e) {
            LOG.log(LogCode.DBG_ERROR, "[" + mSection + "] could not save new local var properties in " + mLocalVarPropertyTable + " because of: " + e.getMessage());
        }
        catch (final InterruptedException e) {
            LOG.log(LogCode.DBG_ERROR, "[" + mSection + "] could not save new local var properties in " + mLocalVarPropertyTable + " because of: interrupted");
            // The exception is swallowed, so the interrupt flag is restored for callers up the
            // stack.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public int size() throws InterruptedException {
        try {
            // The table's row count is narrowed to int; on SQLException it is logged and 0 is
            // returned.
            return (int) mDatabase.getRowCount(mLocalVarTable);
        }
        catch (final SQLException e) {
            LOG.log(LogCode.DBG_ERROR, SysTool.getStackTraceMessages(e));
            return 0;
        }
    }

    @Override
    public void terminate() {
        cleanUp();
        mPerformanceCounterRead.log();
        mPerformanceCounterWrite.log();
    }

    // Translates the key to the format expected by the database table
    private Object getKeyValue(final String key) throws LocalVarException {
        // In string mode the key is used as given. In long mode "42" becomes 42L, while "4a" fails
        // with LocalVarException.
        if (mIsString) {
            return key;
        }
        try {
            return Long.valueOf(key);
        }
        catch (final NumberFormatException e) {
            throw new LocalVarException("invalid key value '" + key
                    + "'. Only numeric keys are expected for LocalVarObject = LocalVarLong");
        }
    }

    /**
     * Called from the constructor's failure paths, where getInstance may have thrown before
     * mDatabase was assigned.
     */
    private void cleanUp() {
        if (mDatabase != null) {
            mDatabase.terminate();
        }
    }

    private void createPropertiesTable(final String tableName) throws SQLException, DatabaseException, InterruptedException {
        final List<Column> columns = new ArrayList<Column>(2);
        columns.add(new Column(COL_PROPKEY, ColumnType.VARCHAR, KEYNAME_PROPERTIES.length(), true));
        columns.add(new Column(COL_PROPVALUE, ColumnType.CLOB, false));
        mDatabase.createTable(tableName, columns);
    }

    private void createTable(final String tableName) throws SQLException, DatabaseException, InterruptedException {
        final List<Column> columns = new ArrayList<Column>(3);
        // String keys get a 64-character VARCHAR column; long keys get a NUMERIC column.
        columns.add(mIsString ? new Column(COL_KEY, ColumnType.VARCHAR, 64, true) : new Column(COL_KEY, ColumnType.NUMERIC, true));
        columns.add(new Column(COL_DATE, ColumnType.TIMESTAMP, false));
        columns.add(new Column(COL_VALUE, ColumnType.CLOB, false));
        // The index is created only when createTable returns true.
        if (mDatabase.createTable(tableName, columns)) {
            mDatabase.createIndex(IDX_PREFIX + tableName, tableName, COL_KEY);
        }
    }

    private String loadConfiguration(final String tableName) throws ConfigurationException, SQLException, DatabaseException, InterruptedException {
        String value = null;
        final QueryResult result = mDatabase.executeQuery("SELECT " + COL_PROPVALUE + " FROM " + tableName + " WHERE " + COL_PROPKEY + " = ?", new String[] { COL_PROPKEY }, new Object[] { KEYNAME_PROPERTIES }, false);
        // No row: insert a placeholder with a NULL value so saveConfiguration has a row to update,
        // and return null. One row: return its text. More than one row: reject the configuration.
        switch (result.getRowCount()) {
            case 0:
                mDatabase.executeUpdate("INSERT INTO " + tableName + " ( " + COL_PROPKEY + ", " + COL_PROPVALUE + " ) VALUES ( ?, ? )", new String[] { COL_PROPKEY, COL_PROPVALUE }, new Object[] { KEYNAME_PROPERTIES, null });
                break;
            case 1:
                final Object o = result.getRow(0)[0];
                if (o != null) {
                    value = o.toString();
                }
                break;
            default:
                throw new ConfigurationException("table " + tableName + " contains more than 1 record with " + COL_PROPKEY + " = " + KEYNAME_PROPERTIES);
        }
        return value;
    }

    private void saveConfiguration(final String value, final String tableName) throws SQLException, DatabaseException, InterruptedException {
        mDatabase.executeUpdate("UPDATE " + tableName + " SET " + COL_PROPVALUE + " = ? WHERE " + COL_PROPKEY + " = ?", new String[] { COL_PROPVALUE, COL_PROPKEY }, new Object[] { value, KEYNAME_PROPERTIES });
    }

}
