/*
 * Derby engine. It uses the embedded driver when no host is set and the network client when one
 * is. staticInit sends Derby's error stream into this class's logger unless one of the
 * derby.stream.error properties is already set, then loads both drivers and registers column type
 * names. The URL gets create=true unless the database is read-only. Lost connections are
 * recognized by driver error code or by SQLState.
 */
package com.brirodor.server.database;

import com.elsatra.common.ClassLoadException;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public final class Derby extends AbstractDatabase {
  private static final Logger LOG =
        Logger.getLogger(Derby.class);

   private static final String EMB_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
   private static final String NET_DRIVER = "org.apache.derby.jdbc.ClientDriver";
   private static final int DEF_PORT = 1527;
   private static final int ERRORCODE_DISCONNECTED = -4499;
   private static final int ERRORCODE_CLOSED = -4470;
   private static final String SQLSTATE_CLOSED = "08003";
   private static final String SQLSTATE_SHUTDOWN = "08006";
   private static final String FIELD = "derby.stream.error.field";
   private static final String FILE = "derby.stream.error.file";
   private static final String METHOD = "derby.stream.error.method";
   /**
    * Public and static because the field property names it as class plus field. It stays null when
    * an error file, method or field was already configured.
    */
   public static DerbyLogStream sStream = null;

   public static void staticInit(Engine engine) throws ClassLoadException,
         ClassNotFoundException {
      // route Derby's error log into our logger unless configured otherwise
      if (System.getProperty(FIELD) == null
            && System.getProperty(FILE) == null
            && System.getProperty(METHOD) == null) {
         // The stream and the property are both set before the drivers load below, so the field is
         // not null when the property points at it.
         sStream = new DerbyLogStream();
         System.setProperty(FIELD, Derby.class.getName() + ".sStream");
      }

      // Both drivers are loaded, because each instance picks one in getDriverClass depending on
      // whether it has a host.
      loadDriver(engine, EMB_DRIVER);
      loadDriver(engine, NET_DRIVER);

      registerColumnType(engine, ColumnType.VARCHAR_4000, "VARCHAR(4000)");
      registerColumnType(engine, ColumnType.VARCHAR, "VARCHAR");
      registerColumnType(engine, ColumnType.CLOB, "CLOB");
      registerColumnType(engine, ColumnType.NUMERIC, "DECIMAL(18)");
      registerColumnType(engine, ColumnType.TIMESTAMP, "TIMESTAMP");
   }

   Derby(DatabaseConfiguration conf) throws DatabaseException, InterruptedException {
      super(conf);
   }

   Derby(Derby source) throws DatabaseException, InterruptedException {
      super(source);
   }

   @Override
   protected String getConstructedUrl() {
      String url =
            getHost() == null ? String.format(
                  "jdbc:derby:%s",
                  getDatabaseName()) : String.format(
                  "jdbc:derby://%s:%s/%s",
                  getHost(),
                  getPort(),
                  getDatabaseName());
      if (!isReadOnly())
         url += ";create=true";

      return url;
   }

   @Override
   protected String getDriverClass() {
      // Must agree with the URL form: embedded when there is no host, client when there is.
      return getHost() == null ? EMB_DRIVER : NET_DRIVER;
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
      return col.getName() + " " + getColumnTypeName(col.getType(), col.getLenth())
            + (col.isPK() ? " NOT NULL" : "");
   }

   @Override
   protected boolean hasLostConnection(SQLException ex) {
      return ex.getErrorCode() == ERRORCODE_DISCONNECTED
            || ex.getErrorCode() == ERRORCODE_CLOSED
            || SQLSTATE_CLOSED.equals(ex.getSQLState())
            || SQLSTATE_SHUTDOWN.equals(ex.getSQLState());
   }

   @Override
   protected void beforeConnect(Properties props) {
   }

   @Override
   protected void afterConnect(Connection con) throws SQLException {
      // The connection's user name, upper-cased, is used as the schema.
      mSchema = con.getMetaData().getUserName().toUpperCase();
   }

   /**
    * Collects Derby's error output in memory until flush. The private constructor leaves
    * staticInit as the only creator.
    */
   public static final class DerbyLogStream extends OutputStream {
      private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

      private DerbyLogStream() {
      }

      @Override
      public void write(int b) throws IOException {
         mBuffer.write(b);
      }

      @Override
      public void flush() throws IOException {
         // The buffer is logged as one UTF-8 trace message only when trace is on. It is reset
         // either way, so output does not pile up.
         if (LOG.isTraceEnabled()) {
           LOG.log(LogCode.DBG_TRACE, mBuffer.toString("UTF-8"));
         }
         mBuffer.reset();
      }
   }
}
