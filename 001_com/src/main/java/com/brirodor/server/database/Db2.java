/*
 * DB2 engine. It registers its driver and column type names during factory initialization and
 * builds jdbc:db2 URLs. It formats column DDL, treats two driver error codes as a lost connection,
 * and after connecting takes the schema from the server. Its package-private constructors are
 * called by DatabaseFactory.
 */
package com.brirodor.server.database;

import com.elsatra.common.ClassLoadException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public final class Db2 extends AbstractDatabase {
   private static final String DRIVER = "com.ibm.db2.jcc.DB2Driver";
   private static final int DEF_PORT = 50000;
   private static final int ERRORCODE_DISCONNECTED = -4499;
   private static final int ERRORCODE_CLOSED = -4470;

   /**
    * Called by DatabaseFactory.initialize. A ClassLoadException from loading the driver is
    * reported there as the engine being unavailable.
    */
   public static void staticInit(Engine engine) throws ClassLoadException {
      loadDriver(engine, DRIVER);

      registerColumnType(engine, ColumnType.VARCHAR_4000, "VARCHAR(4000)");
      registerColumnType(engine, ColumnType.VARCHAR, "VARCHAR");
      registerColumnType(engine, ColumnType.CLOB, "LONG VARCHAR");
      registerColumnType(engine, ColumnType.NUMERIC, "DECIMAL(18)");
      registerColumnType(engine, ColumnType.TIMESTAMP, "TIMESTAMP");
   }

   Db2(DatabaseConfiguration conf) throws DatabaseException, InterruptedException {
      super(conf);
   }

   Db2(Db2 source) throws DatabaseException, InterruptedException {
      super(source);
   }

   @Override
   protected String getConstructedUrl() {
      return getHost() == null ? String.format(
            "jdbc:db2:%s",
            getDatabaseName()) : String.format(
            "jdbc:db2://%s:%s/%s",
            getHost(),
            getPort(),
            getDatabaseName());
   }

   @Override
   protected String getDriverClass() {
      return DRIVER;
   }

   @Override
   protected int getDefaultPort() {
      return DEF_PORT;
   }

   @Override
   protected String getAlterTableStmt(String table, Column col) {
      return "ALTER TABLE " + table + " ADD COLUMN " + col.getName() + " "
            + getColumnTypeName(col.getType(), col.getLenth());
   }

   @Override
   protected String getCreateTableColumn(Column col) {
      // A primary-key column only gets NOT NULL here; no PRIMARY KEY clause is added.
      return col.getName() + " " + getColumnTypeName(col.getType(), col.getLenth())
            + (col.isPK() ? " NOT NULL" : "");
   }

   @Override
   protected boolean hasLostConnection(SQLException ex) {
      // Only these two error codes count as a lost connection; any other SQLException does not.
      return ex.getErrorCode() == ERRORCODE_DISCONNECTED
            || ex.getErrorCode() == ERRORCODE_CLOSED;
   }

   @Override
   protected void beforeConnect(Properties props) {
   }

   /**
    * Runs a one-row query on the new connection to set the inherited mSchema.
    */
   @Override
   protected void afterConnect(Connection con) throws SQLException {
      // fall back to the user name if the server reports no current schema
      String sch = DatabaseUtils.queryString(con, "select CURRENT_SCHEMA from sysibm.sysdummy1");
      mSchema = sch == null ? getUsername() : sch;
   }

}
