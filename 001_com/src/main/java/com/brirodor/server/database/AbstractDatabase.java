package com.brirodor.server.database;

import com.elsatra.common.ClassLoadException;
import com.elsatra.common.SysTool;
import com.brirodor.server.database.RobustConnection.RobustCallableStatement;
import com.brirodor.server.database.RobustConnection.RobustDatabaseMetaData;
import com.brirodor.server.database.RobustConnection.RobustPreparedStatement;
import com.brirodor.server.database.RobustConnection.RobustResultSet;
import com.brirodor.server.database.RobustConnection.RobustStatement;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Base for engine-specific databases. Each instance owns one RobustConnection; subclasses supply
 * the URL, the driver class, the default port, the DDL fragments and the connect hooks. All DDL
 * across every instance and section is serialized on CREATE_TABLE_LOCK.
 */
public abstract class AbstractDatabase
{
   protected String mSchema;

   private static final Logger LOG = Logger.getLogger(AbstractDatabase.class);

   private final DatabaseConfiguration mDatabaseConfiguration;

   private final Driver mDriver;

   private final RobustConnection mCon;

   /** connection information passed to mDriver.connect() */
   private final Properties mConnectionInfos = new Properties();

   /** JDBC url used to connect to the Database */
   private final String mUrl;

   /** Map is okay here, Engine and ColumnType values are unique */
   private static final Map<Engine, Map<ColumnType, String>> mColumnTypes =
                            new HashMap<Engine, Map<ColumnType, String>>(Engine.values().length, 1.0f);

   /**
    * the Object used to synchronize database structure changes
    */
   private static final Object CREATE_TABLE_LOCK = new Object();

   private static final String TABLE_PLACEHOLDER = "${TABLE}";

   /**
    * Section name -> Arrays.toString(script lines) -> table names already built by that script.
    * This lives only in memory and never queries the database. After clear() or in a new JVM, a
    * script runs again against tables that may already exist.
    */
   private static final Map<String, Map<String, Set<String>>> TABLES_CREATED_BY_SCRIPTS = new HashMap<String, Map<String, Set<String>>>();

   /**
    * Loads the specified driver class and logs its version.
    * 
    * @param engine @see Engine
    * @param driverClassName the fully qualified classname of the driver
    * @throws ClassLoadException
    */
   protected static void loadDriver(Engine engine, String driverClassName) throws ClassLoadException
   {
      try
      {
         // Class.forName runs the driver's static initializer. The instance exists only to report
         // its version. All four reflection/cast failures keep only the message.
         Driver driver = (Driver) Class.forName(driverClassName).newInstance();
         LOG.log(LogCode.SYS_0001, "DB engine " + engine + " - loaded '" + driverClassName + "' version "
                  + driver.getMajorVersion() + "." + driver.getMinorVersion());
      }
      catch (final ClassNotFoundException e)
      {
         throw new ClassLoadException(e.getMessage());
      }
      catch (final IllegalAccessException e)
      {
         throw new ClassLoadException(e.getMessage());
      }
      catch (InstantiationException e)
      {
         throw new ClassLoadException(e.getMessage());
      }
      catch (ClassCastException e)
      {
         throw new ClassLoadException(e.getMessage());
      }
   }

   /**
    * Registering the same engine and type again overwrites the earlier name.
    */
   protected static void registerColumnType(final Engine engine, final ColumnType type, final String columnTypeName)
   {
      Map<ColumnType, String> map = mColumnTypes.get(engine);
      if (map == null)
      {
         map = new HashMap<ColumnType, String>(ColumnType.values().length, 1.0f);
         mColumnTypes.put(engine, map);
      }
      map.put(type, columnTypeName);
   }

   public static String getColumnType(final Engine engine, final ColumnType type)
   {
      // Throws NullPointerException if no type was registered for the engine; returns null for an
      // unregistered type.
      return mColumnTypes.get(engine).get(type);
   }

   /**
    * Resets the script tracking for all sections at once.
    */
   static void clear()
   {
      TABLES_CREATED_BY_SCRIPTS.clear();
   }

   protected AbstractDatabase(final DatabaseConfiguration info) throws DatabaseException, InterruptedException
   {
      mDatabaseConfiguration = info;
      // A configured URL wins. Otherwise getConstructedUrl() is called during super construction,
      // so the override cannot rely on its own subclass fields being initialized yet.
      mUrl = (mDatabaseConfiguration.getUrl() == null) ? getConstructedUrl() : mDatabaseConfiguration.getUrl();

      // A null username or password leaves the key absent, so the driver applies its own default.
      if (mDatabaseConfiguration.getUsername() != null)
         mConnectionInfos.setProperty("user", mDatabaseConfiguration.getUsername());
      if (mDatabaseConfiguration.getPassword() != null)
         mConnectionInfos.setProperty("password", mDatabaseConfiguration.getPassword());

      try
      {
         // The driver is instantiated directly and used through mDriver.connect, not through
         // DriverManager. Reflection failures are configuration errors and surface as
         // IllegalArgumentException.
         mDriver = (Driver) Class.forName(getDriverClass()).newInstance();

         mCon = new RobustConnection(this,
                  mDriver,
                  getUrl(),
                  mConnectionInfos,
                  mDatabaseConfiguration.getAutoCommit(),
                  mDatabaseConfiguration.getCommitTime(),
                  (mDatabaseConfiguration.getInfiniteReconnects()) ? -1 : mDatabaseConfiguration.getReconnectAttempts(),
                  mDatabaseConfiguration.getReconnectFailurePauseMillis(),
                  mDatabaseConfiguration.getReconnectAfterUncommitted());

         // Subclass constructor bodies and field initializers run only after this constructor
         // returns. So mSchema must already be set by an override reached from in here. Checked
         // only when assertions are enabled.
         assert mSchema != null;

         if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, "using schema '" + mSchema + "'");
      }
      catch (ClassNotFoundException e)
      {
         /* unable to instantiate Driver */
         throw new IllegalArgumentException(e);
      }
      catch (InstantiationException e)
      {
         /* unable to instantiate Driver */
         throw new IllegalArgumentException(e);
      }
      catch (IllegalAccessException e)
      {
         /* illegal access to Driver */
         throw new IllegalArgumentException(e);
      }
      catch (SQLException e)
      {
         // The cause goes only to the log; callers see the generic message.
         LOG.log(LogCode.SRV_1179, mDatabaseConfiguration.getSectionName(), SysTool.getStackTraceMessages(e));
         throw new DatabaseException("Could not connect to database");
      }
   }

   /** clones a database instance into a new database instance with its own connection */
   protected AbstractDatabase(AbstractDatabase database) throws DatabaseException, InterruptedException
   {
      mDatabaseConfiguration = database.mDatabaseConfiguration;
      mUrl = database.mUrl;
      mSchema = database.mSchema;
      mConnectionInfos.putAll(database.mConnectionInfos);

      mDriver = database.mDriver;

      try
      {
         mCon = new RobustConnection(this,
                  mDriver,
                  getUrl(),
                  mConnectionInfos,
                  mDatabaseConfiguration.getAutoCommit(),
                  mDatabaseConfiguration.getCommitTime(),
                  (mDatabaseConfiguration.getInfiniteReconnects()) ? -1 : mDatabaseConfiguration.getReconnectAttempts(),
                  mDatabaseConfiguration.getReconnectFailurePauseMillis(),
                  mDatabaseConfiguration.getReconnectAfterUncommitted());
      }
      catch (SQLException e)
      {
         LOG.log(LogCode.SRV_1179, mDatabaseConfiguration.getSectionName(), SysTool.getStackTraceMessages(e));
         throw new DatabaseException("Could not connect to database");
      }
   }

   protected abstract String getConstructedUrl();

   protected abstract String getDriverClass();

   protected abstract int getDefaultPort();

   protected DatabaseConfiguration getConfig()
   {
      return mDatabaseConfiguration;
   }

   public Driver getDriver()
   {
      return mDriver;
   }

   public String getSectionName()
   {
      return mDatabaseConfiguration.getSectionName();
   }

   public Engine getEngine()
   {
      return mDatabaseConfiguration.getEngine();
   }

   public String getUrl()
   {
      return mUrl;
   }

   String getHost()
   {
      return mDatabaseConfiguration.getHost();
   }

   int getPort()
   {
      // A configured port of 0 means "unset" and selects the engine default.
      return mDatabaseConfiguration.getPort() == 0 ? getDefaultPort() : mDatabaseConfiguration.getPort();
   }

   public String getDatabaseName()
   {
      return mDatabaseConfiguration.getDatabaseName();
   }

   public String getSchema()
   {
      return mSchema;
   }

   public String getUsername()
   {
      return mDatabaseConfiguration.getUsername();
   }

   boolean isReadOnly()
   {
      return mDatabaseConfiguration.isReadOnly();
   }

   /**
    * returns the column type in the SQL dialect of the given type, VARCHAR(String.length()) for VARCHAR columns
    * 
    * @param type the SQL column type, see {@linkplain ColumnType}
    * @param len the string length of a VARCHAR column
    * @return column type for the engine of this database
    */
   public String getColumnTypeName(final ColumnType type, final int len)
   {
      String columTypeName = mColumnTypes.get(getEngine()).get(type);
      // Only VARCHAR uses len, e.g. a type registered as "VARCHAR" with len 40 gives
      // "VARCHAR(40)". Other types ignore it.
      if (type == ColumnType.VARCHAR) columTypeName += "(" + len + ")";
      return columTypeName;
   }

   public RobustPreparedStatement getPreparedStatement(String sql, String ...columnNames) throws SQLException, InterruptedException
   {
      return mCon.prepareStatement(sql, columnNames);
   }

   /**
    * executes the given script for the given table, once per configuration section, script and table.
    * Each line's ${TABLE} placeholder is replaced by the table name, lines starting with "#" are skipped.
    * 
    * @param scripts the script lines including ${TABLE} placeholders
    * @param tableName the name of the table
    * @throws SQLException
    * @throws DatabaseException
    * @throws InterruptedException
    */
   public void createTableByScript(final String[] scripts, final String tableName)
            throws InterruptedException,
               DatabaseException,
               SQLException
   {
      // The outer lock is held only to find or create the per-script set. Execution locks that
      // set, so the same script is serialized while different scripts can run in parallel.
      Set<String> scriptTables;
      synchronized (TABLES_CREATED_BY_SCRIPTS)
      {
         Map<String, Set<String>> scriptToTables = TABLES_CREATED_BY_SCRIPTS.get(mDatabaseConfiguration.getSectionName());
         if (scriptToTables == null)
         {
            scriptToTables = new HashMap<String, Set<String>>();
            TABLES_CREATED_BY_SCRIPTS.put(mDatabaseConfiguration.getSectionName(), scriptToTables);
         }

         // Keying by Arrays.toString means two distinct arrays with identical lines share one
         // entry.
         scriptTables = scriptToTables.get(Arrays.toString(scripts));
         if (scriptTables == null)
         {
            scriptTables = new HashSet<String>();
            scriptToTables.put(Arrays.toString(scripts), scriptTables);
         }
      }

      /* check if the table has already been created by this script */
      synchronized (scriptTables)
      {
         if (!scriptTables.contains(tableName))
         {
            // The counter counts skipped "#" lines too, so "on line 3" is the third array element,
            // 1-based.
            int i = 0;
            for (String line : scripts)
            {
               ++i;
               // Only a leading "#" counts; " #x" with a leading space is executed.
               if (!line.startsWith("#")) // commented lines in the script can be skipped
               {

                  try
                  {
                     executeUpdate(line.replace(TABLE_PLACEHOLDER, tableName));
                  }
                  catch (DatabaseException e)
                  {
                     throw new DatabaseException("on line " + i + ": " + e.getMessage());
                  }
                  // Each line is committed on its own. A failure on a later line leaves earlier
                  // lines applied.
                  commitAllPending();
               }
            }
            // The table is marked only after every line succeeded. A failed run is not recorded,
            // and the next call starts again at line 1.
            scriptTables.add(tableName);
         }
      }
   }

   /**
    * Creates a table with the given name for the given columns
    * 
    * @param tableName the name of the table to create
    * @param columns the column definitions
    * @return <code>true</code> if the table has been created, <code>false</code> if the table already exists
    *         (missing columns are added to it)
    * @throws SQLException
    * @throws DatabaseException
    * @throws InterruptedException
    */
   public boolean createTable(final String tableName, final Collection<Column> columns)
            throws SQLException,
               DatabaseException, InterruptedException
   {
      // Enforced only with assertions enabled; the executeUpdate methods check read-only at
      // runtime instead.
      assert !isReadOnly();
      boolean retVal = false;
      synchronized (CREATE_TABLE_LOCK)
      {
         /* create table, if it is not yet existent */
         RobustStatement stmt = null;
         try
         {
            stmt = mCon.createStatement();
            // Existing table: missing columns are added and the method returns false even though
            // the table changed. Only NoColumnsException leads to CREATE TABLE.
            try
            {
               /* alter table, if it is existent */
               alterTable(stmt, tableName, columns);
            }
            catch (NoColumnsException e)
            {
               /* table does not exist, create it! */
               if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, e.getMessage());

               final StringBuilder sql = new StringBuilder(4096);
               sql.append("CREATE TABLE ").append(tableName).append(" ( ");
               for (final Column column : columns)
                  sql.append(getCreateTableColumn(column)).append(", ");
               // Drops the trailing ", " after the last column. The column collection has to be
               // non-empty for this to produce a column list.
               sql.setLength(sql.length() - ", ".length());
               sql.append(" )");

               if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, sql.toString());
               stmt.executeUpdate(sql.toString());
               mCon.commitAllPending();
               retVal = true;
            }
         }
         catch (SQLException e)
         {
            LOG.log(LogCode.SRV_1175, getSectionName(), e.getMessage());
            throw e;
         }
         finally
         {
            try
            {
               if (stmt != null) stmt.close();
            }
            catch (SQLException e1)
            {
               /* ignored */
            }
         }
      }
      return retVal;
   }

   /**
    * Creates a table with the given name for the given columns
    * <p/>
    * This method doesn't wrap SQLExceptions in DatabaseExceptions.
    * 
    * @param con the database connection
    * @param tableName
    * @param columns
    * @throws SQLException
    */
   public void createTable(final Connection con, final String tableName, final Collection<Column> columns)
            throws SQLException
   {
      // No existence check here: the CREATE fails if the table already exists.
      assert !isReadOnly();
      synchronized (CREATE_TABLE_LOCK)
      {
         Statement stmt = null;
         try
         {
            stmt = con.createStatement();
            final StringBuilder sql = new StringBuilder(4096);
            sql.append("CREATE TABLE ").append(tableName).append(" ( ");
            for (final Column column : columns)
               sql.append(getCreateTableColumn(column)).append(", ");
            sql.setLength(sql.length() - ", ".length());
            sql.append(" )");

            final String sqlStr = sql.toString();
            if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, sqlStr);
            stmt.executeUpdate(sqlStr);
            // Commits on the given connection, not through mCon.
            con.commit();
         }
         catch (SQLException e)
         {
            LOG.log(LogCode.SRV_1175, getSectionName(), e.getMessage());
            throw e;
         }
         finally
         {
            try
            {
               if (stmt != null) stmt.close();
            }
            catch (SQLException e1)
            {
               /* ignored */
            }
         }
      }
   }

   public void alterTable(final String tableName, final Collection<Column> columns)
            throws SQLException,
               NoColumnsException, InterruptedException
   {
      assert !isReadOnly();
      synchronized (CREATE_TABLE_LOCK)
      {
         RobustStatement stmt = null;
         try
         {
            stmt = mCon.createStatement();
            alterTable(stmt, tableName, columns);
         }
         catch (SQLException e)
         {
            LOG.log(LogCode.SRV_1176, getSectionName(), e.getMessage());
            throw e;
         }
         catch (NoColumnsException e)
         {
            LOG.log(LogCode.SRV_1176, getSectionName(), e.getMessage());
            throw e;
         }
         finally
         {
            try
            {
               if (stmt != null) stmt.close();
            }
            catch (SQLException e1)
            {
               /* ignored */
            }
         }
      }
   }

   /**
    * Gets the column names for a DB table
    * 
    * @param tableName the name of the table
    * @return the column names for the given table
    * @throws SQLException
    * @throws NoColumnsException if there are no columns defined for the given table name
    * @throws InterruptedException
    */
   public String[] getColumnNames(String tableName) throws SQLException, NoColumnsException, InterruptedException

   {
      return getColumnNamesAsList(tableName).toArray(new String[0]);
   }

   public List<String> getColumnNamesAsList(String tableName) throws SQLException, NoColumnsException, InterruptedException
   {
      /* match the identifier case used by the database */
      RobustResultSet columns = null;
      RobustDatabaseMetaData metaData = mCon.getMetaData();
      // Normalizes to the case the database stores unquoted identifiers in; e.g. "Orders" becomes
      // "ORDERS" on an upper-case-storing engine. Mixed-case-capable engines get the name as
      // passed.
      tableName = (metaData.supportsMixedCaseIdentifiers()) ?
               tableName :
               (metaData.storesLowerCaseIdentifiers()) ?
                  tableName.toLowerCase() :
                  tableName.toUpperCase();

      if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, "querying columns for table '" + tableName
               + "' in schema '" + mSchema + "' (supportsMixedCaseIdentifiers="
               + metaData.supportsMixedCaseIdentifiers()
               + ", storesLowerCaseIdentifiers="
               + metaData.storesLowerCaseIdentifiers()
               + ")");

      // The table name is a JDBC metadata pattern, so "_" and "%" in it act as wildcards. A null
      // catalog does not restrict by catalog.
      columns = metaData.getColumns(null, mSchema, tableName, "%");

      try
      {
         // Looked up once by label; column positions differ between drivers.
         final int actualCol = columns.findColumn("COLUMN_NAME");
         final int tableCol = columns.findColumn("TABLE_NAME");
         final List<String> columnNames = new ArrayList<String>();
         while (columns.next())
         {
            if (tableName.equalsIgnoreCase(columns.getString(tableCol)))
               columnNames.add(columns.getString(actualCol));
         }
         if (columnNames.isEmpty())
            throw new NoColumnsException("No columns found for database table '" + tableName
                     + "' in schema '" + mSchema + "', the table is expected"
                     + " to exist and contain at least one column (supportsMixedCaseIdentifiers="
                     + metaData.supportsMixedCaseIdentifiers()
                     + ", storesLowerCaseIdentifiers=" + metaData.storesLowerCaseIdentifiers()
                     + ")");
         return columnNames;
      }
      finally
      {
         if (columns != null) columns.close();
      }
   }

   public Map<String, Integer> getColumnNamesAndTypes(String tableName) throws SQLException, NoColumnsException,
            InterruptedException
   {
      /* match the identifier case used by the database */
      RobustResultSet columns = null;
      RobustDatabaseMetaData metaData = mCon.getMetaData();
      if (!metaData.supportsMixedCaseIdentifiers())
         tableName = (metaData.storesLowerCaseIdentifiers()) ?
                  tableName.toLowerCase() :
                  tableName.toUpperCase();

      columns = metaData.getColumns(null, mSchema, tableName, "%");
      try
      {
         if (!columns.next())
            throw new NoColumnsException("No columns found for database table '" + tableName
                     + "', the table is expected to exist and contain at least one column");

         final int actualColNames = columns.findColumn("COLUMN_NAME");
         // DATA_TYPE is a java.sql.Types code. Columns of other tables the pattern matches are
         // skipped.
         final int actualColTypes = columns.findColumn("DATA_TYPE");
         final int tableCol = columns.findColumn("TABLE_NAME");
         final Map<String, Integer> results = new HashMap<String, Integer>();
         do
         {
            if (!tableName.equalsIgnoreCase(columns.getString(tableCol))) continue;
            String columnName = columns.getString(actualColNames);
            Integer dataType = columns.getInt(actualColTypes);
            results.put(columnName, dataType);
         }
         while (columns.next());
         return results;
      }
      finally
      {
         columns.close();
      }
   }

   public void createIndex(final String indexName, final String tableName, String columnNames) throws SQLException, InterruptedException
   {
      assert !isReadOnly();
      synchronized (CREATE_TABLE_LOCK)
      {
         /* create index, if it is not existent */
         if (!existsIndex(tableName, indexName))
         {
            RobustStatement stmt = null;
            try
            {
               stmt = mCon.createStatement();
               final String sql = "CREATE INDEX " + indexName + " ON " + tableName + " ( " + columnNames + " )";
               if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, sql);
               stmt.executeUpdate(sql);
               mCon.commitAllPending();
            }
            catch (SQLException e)
            {
               LOG.log(LogCode.SRV_1177, getSectionName(), e.getMessage());
               throw e;
            }
            finally
            {
               try
               {
                  if (stmt != null) stmt.close();
               }
               catch (SQLException e1)
               {
                  /* ignored */
               }
            }
         }
      }
   }

   public boolean existsTable(final Connection con, String tableName) throws SQLException
   {
      /* match the identifier case used by the database */
      final DatabaseMetaData metaData = con.getMetaData();
      tableName = (metaData.supportsMixedCaseIdentifiers()) ?
               tableName :
               (metaData.storesLowerCaseIdentifiers()) ?
                  tableName.toLowerCase() :
                  tableName.toUpperCase();
      final ResultSet rs = metaData.getTables(null, mSchema, tableName, null);
      try
      {
         while (rs.next())
            if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) return true;
         return false;
      }
      finally
      {
         rs.close();
      }
   }

   public boolean existsTable(String tableName) throws SQLException, InterruptedException
   {
      /* match the identifier case used by the database */
      final RobustDatabaseMetaData metaData = mCon.getMetaData();
      tableName = (metaData.supportsMixedCaseIdentifiers()) ?
               tableName :
               (metaData.storesLowerCaseIdentifiers()) ?
                  tableName.toLowerCase() :
                  tableName.toUpperCase();
      final RobustResultSet rs = metaData.getTables(null, mSchema, tableName, null);
      try
      {
         final int tableCol = rs.findColumn("TABLE_NAME");
         while (rs.next())
            if (tableName.equalsIgnoreCase(rs.getString(tableCol))) return true;
         return false;
      }
      finally
      {
         rs.close();
      }
   }

   public boolean existsColumn(String tableName, String colName) throws SQLException, InterruptedException
   {
      final RobustDatabaseMetaData metaData = mCon.getMetaData();
      if (!metaData.supportsMixedCaseIdentifiers())
      {
         tableName = (metaData.storesLowerCaseIdentifiers()) ?
                  tableName.toLowerCase() :
                  tableName.toUpperCase();
         // The column name is normalized with the same rule as the table name and is also used as
         // a pattern.
         colName = (metaData.storesLowerCaseIdentifiers()) ?
                  colName.toLowerCase() :
                  colName.toUpperCase();
      }
      final RobustResultSet rs = metaData.getColumns(null, mSchema, tableName, colName);
      try
      {
         return rs.next();
      }
      finally
      {
         rs.close();
      }
   }

   /**
    * executes the prepared Statement, given the prepared Statement is expected to return an update count and does not return any ResultSet.
    * 
    * @param stmt PreparedStatement
    * @param params PreparedStatement parameters
    * @return the update count returned by executeUpdate()
    * @throws DatabaseException if this database is read-only or the update failed
    * @throws InterruptedException
    */
   public int executeUpdate(RobustPreparedStatement stmt, Object[] params) throws DatabaseException, InterruptedException
   {
      // Rejected before any SQL runs. SQLException is wrapped with its stack messages, and the
      // original is not attached as a cause.
      if (isReadOnly()) throw new DatabaseException("Generic DatabaseException RESULT_READONLY");

      try
      {
         return PreparedStatementUtil.executeUpdate(stmt, params);
      }
      catch (SQLException e)
      {
         throw new DatabaseException("During executeUpdate: " + SysTool.getStackTraceMessages(e));
      }
   }

   /**
    * executes the SQL as a PreparedStatement, given the Statement is expected to return an update count and does not return any ResultSet<br>
    * the Statement will be closed!
    * 
    * @param sql SQL
    * @param params PreparedStatement parameters
    * @throws SQLException
    * @throws DatabaseException
    * @throws InterruptedException
    */
   public int executeUpdate(final String sql, final String[] columnsResult, final Object[] params)
            throws SQLException,
               DatabaseException, InterruptedException
   {
      if (isReadOnly()) throw new DatabaseException("RESULT_READONLY");

      RobustPreparedStatement stmt = null;
      try
      {
         // prepareCall is used even for plain updates. A failure to close is only logged so it
         // cannot replace the result or the original exception.
         stmt = mCon.prepareCall(sql, columnsResult);
         if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, sql);
         return executeUpdate(stmt, params);
      }
      finally
      {
         if (stmt != null)
            try
            {
               stmt.close();
            }
            catch (SQLException dontCare)
            {
               LOG.log(LogCode.DBG_ERROR, SysTool.getStackTraceMessages(dontCare));
            }
      }
   }

   /**
    * executes the SQL as a Statement, given the Statement is expected to return an update count and does not return any ResultSet<br>
    * the Statement will be closed!<br>
    * 
    * @param sql SQL
    * @throws DatabaseException
    * @throws InterruptedException
    */
   public void executeUpdate(String sql) throws DatabaseException, InterruptedException
   {
      if (isReadOnly()) throw new DatabaseException("When executing update: RESULT_READONLY");
      // The read-only check comes first, so a null statement on a read-only database still throws.
      // Nothing is committed here.
      if (sql == null) return;

      RobustStatement stmt = null;
      try
      {
         stmt = mCon.createStatement();
         if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, sql);
         stmt.executeUpdate(sql);
      }
      catch (SQLException e)
      {
         LOG.log(LogCode.SRV_1178, getSectionName(), e.getMessage());
         throw new DatabaseException("When executing update: " + SysTool.getStackTraceMessages(e));
      }
      finally
      {
         if (stmt != null)
            try
            {
               stmt.close();
            }
            catch (SQLException dontCare)
            {
               LOG.log(LogCode.DBG_ERROR, SysTool.getStackTraceMessages(dontCare));
            }
      }
   }

   public QueryResult executeQuery(RobustPreparedStatement stmt, Object[] params, final boolean includeColumnNames) throws SQLException, InterruptedException
   {
      return PreparedStatementUtil.executeQuery(stmt, params, includeColumnNames);
   }

   public QueryResult executeQuery(RobustPreparedStatement stmt, Object[] params) throws SQLException, InterruptedException
   {
      return executeQuery(stmt, params, false);
   }

   /**
    * executes the SQL as PreparedStatement, executes the Statement's close() in the "finally" block!
    * 
    * @param sql SQL
    * @param colsResult the expected columns in the ResultSet
    * @param params the prepared Statement parameters
    * @param includeColumnNames passed on to {@linkplain PreparedStatementUtil#executeQuery}
    * @return a QueryResult - object!
    * @throws SQLException
    * @throws InterruptedException
    */
   public QueryResult executeQuery(final String sql, final String colsResult[], final Object params[], final boolean includeColumnNames)
            throws SQLException,
               InterruptedException
   {
      final RobustPreparedStatement stmt = mCon.prepareCall(sql, colsResult);
      try
      {
         return executeQuery(stmt, params, includeColumnNames);
      }
      finally
      {
         // The statement is closed even when execution throws; the QueryResult is returned after
         // the close.
         stmt.close();
      }
   }

   public QueryResult executeQuery(final String sql, final String colsResult[], final Object params[])
            throws SQLException,
               InterruptedException
   {
      return executeQuery(sql, colsResult, params, false);
   }

   /**
    * executes the prepared Statement, the caller is responsible for closing the Statement and its ResultSet.
    * 
    * @param stmt the prepared Statement
    * @param params the prepared Statement parameters
    * @return a ResultSet object!
    * @throws SQLException
    * @throws InterruptedException
    */
   public RobustResultSet getResultSet(RobustPreparedStatement stmt, Object[] params) throws SQLException, InterruptedException
   {
      return PreparedStatementUtil.getResultSet(stmt, params);
   }

   /**
    * creates a Statement, executes the query and returns the ResultSet; the Statement is only closed here
    * if the query fails.
    * 
    * @param sql SQL
    * @throws SQLException
    * @throws InterruptedException
    */
   public RobustResultSet getResultSet(final String sql) throws SQLException, InterruptedException
   {
      if (sql == null) return null;

      RobustResultSet rsResult = null;
      RobustStatement stmt = mCon.createStatement();
      try
      {
         if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, sql);
         rsResult = stmt.executeQuery(sql);
      }
      finally
      {
         // On success the statement stays open; the caller owns both the result set and its
         // statement. On failure it is closed here. A null sql returns null without creating
         // anything.
         if (rsResult == null) stmt.close();
      }
      return rsResult;
   }

   public long getRowCount(String tblName) throws SQLException, InterruptedException
   {
      // A name that trim2Null maps to null yields 0 without querying.
      if ((tblName = SysTool.trim2Null(tblName)) == null) return 0;

      long rowCount = -1;
      final String sql = "SELECT COUNT(*) FROM " + tblName;
      final RobustStatement stmt = mCon.createStatement();
      try
      {
         final RobustResultSet rs = stmt.executeQuery(sql);
         try
         {
            rs.next();
            // Reading the count as a string and parsing it works whatever numeric type the driver
            // reports for COUNT(*).
            rowCount = Long.parseLong(rs.getString(1));
         }
         finally
         {
            try
            {
               rs.close();
            }
            catch (SQLException dontCare)
            {
               if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, SysTool.getStackTraceMessages(dontCare));
            }
         }
      }
      finally
      {
         try
         {
            stmt.close();
         }
         catch (SQLException dontCare)
         {
            if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, SysTool.getStackTraceMessages(dontCare));
         }
      }
      return rowCount;
   }

   public RobustCallableStatement createCallableStatement(final String sql, final String ...columnNames) throws SQLException, InterruptedException
   {
      assert sql != null;
      return mCon.prepareCall(sql, columnNames);
   }

   public void commitAllPending() throws SQLException
   {
      mCon.commitAllPending();
   }

   public Connection newConnection() throws SQLException
   {
      Connection con = null;
      // beforeConnect can modify mConnectionInfos, which every later connect, including clones'
      // copies taken afterwards, shares. The returned raw Connection is owned and closed by the
      // caller.
      beforeConnect(mConnectionInfos);
      con = mDriver.connect(getUrl(), mConnectionInfos);
      afterConnect(con);
      return con;
   }

   public RobustConnection createConnection() throws SQLException, InterruptedException
   {
      try
      {
         // A separate RobustConnection derived from mCon; the failure is logged with the section
         // name before rethrowing.
         return new RobustConnection(mCon);
      }
      catch (SQLException e)
      {
         LOG.log(LogCode.SRV_1179, getSectionName(), SysTool.getStackTraceMessages(e));
         throw e;
      }
   }

   public RobustConnection getConnection()
   {
      return mCon;
   }

   public void terminate()
   {
      try
      {
         // A failed commit is logged and the disconnect still happens.
         mCon.commitAllPending();
      }
      catch (SQLException e)
      {
         LOG.log(LogCode.DBG_FATAL, "could not commit pending transactions: "
               + SysTool.getStackTraceMessages(e));
      }
      mCon.disconnect();
   }

   protected abstract boolean hasLostConnection(SQLException e);

   /**
    * the ALTER TABLE statement for adding a column to the given table and column definition
    * 
    * @param tableName the name of the table for which to create the ALTER TABLE statement
    * @param c the Column entry to add
    * @return the ALTER TABLE statement
    */
   protected abstract String getAlterTableStmt(final String tableName, final Column c);

   protected abstract String getCreateTableColumn(final Column column);

   protected abstract void beforeConnect(Properties connectionInfos);

   /**
    * Post opening operations on connection.<br>
    * Implementations may modify the newly opened connection here.
    * 
    * @param con the newly connected connection
    * @throws SQLException if the connection could not be prepared
    */
   protected abstract void afterConnect(Connection con) throws SQLException;

   /**
    * Checks the Table for possible new columns and adds them.
    */
   private void alterTable(final RobustStatement stmt,
                           String tableName,
                           final Collection<Column> columns)
            throws SQLException, NoColumnsException, InterruptedException
   {
      // Columns are found via metadata. An empty result raises NoColumnsException, which
      // createTable treats as "table does not exist".
      String[] colNames = getColumnNames(tableName);
      boolean commitPending = false;
      // Sort and search must use the same comparator, or binarySearch results are undefined.
      // Case-insensitive matching means an existing "Name" satisfies a Column named "NAME".
      Arrays.sort(colNames, String.CASE_INSENSITIVE_ORDER);
      for (final Column c : columns)
      {
         int pos = Arrays.binarySearch(colNames, c.getName(), String.CASE_INSENSITIVE_ORDER);
         if (pos < 0) /* column does not exist */
         {
            /* add column */
            String sql = getAlterTableStmt(tableName, c);

            if (LOG.isDebugEnabled()) LOG.log(LogCode.DBG_DEBUG, sql);
            stmt.executeUpdate(sql);
            commitPending = true;
         }
      }

      /* commit changes */
      if (commitPending) mCon.commitAllPending();
   }

   /**
    * returns if an index with the given name exists on a table
    * 
    * @param tblName the name of the table
    * @param idxName the name of the index
    * @return if the Index exists
    */
   private boolean existsIndex(String tblName, String idxName) throws SQLException, InterruptedException
   {
      /* match the identifier case used by the database */
      final RobustDatabaseMetaData metaData = mCon.getMetaData();
      if (!metaData.supportsMixedCaseIdentifiers())
      {
         tblName = (metaData.storesLowerCaseIdentifiers()) ?
                  tblName.toLowerCase() :
                  tblName.toUpperCase();
         idxName = (metaData.storesLowerCaseIdentifiers()) ?
                  idxName.toLowerCase() :
                  idxName.toUpperCase();
      }

      // Index and table names are normalized the same way. The sixth result column is compared
      // exactly, with equals.
      final RobustResultSet rs = metaData.getIndexInfo(null, mSchema, tblName);
      try
      {
         while (rs.next())
         {
            if (idxName.equals(rs.getString(6))) return true;
         }
         return false;
      }
      finally
      {
         rs.close();
      }
   }

   /**
    * returns a verbose description
    */
   @Override
   public String toString()
   {
      return getDatabaseName() + "@" + getEngine();
   }

}
