/*
 * Microsoft SQL Server dialect of AbstractDatabase, supplying the JDBC driver, default port,
 * connection URL, column type names and DDL snippets. staticInit loads the driver and registers
 * the type names for an engine. After each connect the current schema is read, and
 * hasLostConnection tells the base class which SQL errors mean the connection is gone.
 */
package com.brirodor.server.database;

import com.elsatra.common.ClassLoadException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public final class SqlServer extends AbstractDatabase {

	private static final String DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	private static final int DEF_PORT = 1433;

	// SQL state reported when the connection was reset
	private static final String SQLSTATE_CONNECTION_RESET = "08S01";

	public static void staticInit(Engine engine) throws ClassLoadException {
		loadDriver(engine, DRIVER);

		// Maps the generic column types to SQL Server names; CLOB maps to VARCHAR(MAX) and
		// TIMESTAMP to DATETIME.
		registerColumnType(engine, ColumnType.VARCHAR_4000, "VARCHAR(4000)");
		registerColumnType(engine, ColumnType.VARCHAR, "VARCHAR");
		registerColumnType(engine, ColumnType.CLOB, "VARCHAR(MAX)");
		registerColumnType(engine, ColumnType.NUMERIC, "NUMERIC");
		registerColumnType(engine, ColumnType.TIMESTAMP, "DATETIME");
	}

	SqlServer(DatabaseConfiguration config) throws DatabaseException, InterruptedException {
		super(config);
	}

	SqlServer(SqlServer connection) throws DatabaseException, InterruptedException {
		super(connection);
	}

	@Override
	protected int getDefaultPort() {
		return DEF_PORT;
	}

	@Override
	protected String getDriverClass() {
		return DRIVER;
	}

	@Override
	protected String getConstructedUrl() {
		/*
		 * jdbc:sqlserver://[serverName[:portNumber]]
		 *   [;property=value[;property=value]] (Format)
		 *
		 * We use ms driver and embed database-name in URL.
		 */
		return getHost()==null
				? String.format("jdbc:sqlserver:%s", getDatabaseName())
				: String.format("jdbc:sqlserver://%s:%s;databaseName=%s",
						getHost(), getPort(), getDatabaseName());
	}

	@Override
	protected String getAlterTableStmt(String tab, Column col) {
		return "ALTER TABLE "+tab+" ADD "+col.getName()+" "
				+getColumnTypeName(col.getType(), col.getLenth());
	}

	@Override
	protected String getCreateTableColumn(Column col) {
		// Primary-key columns are declared NOT NULL, while other columns keep the server's default
		// nullability.
		return col.getName()+" "+getColumnTypeName(col.getType(), col.getLenth())
					+(col.isPK() ? " NOT NULL" : "");
	}

	@Override
	protected void beforeConnect(Properties connProp) {
		// nothing to do...
	}

	@Override
	protected void afterConnect(Connection conn) throws SQLException {
		// schema_name() returns the default schema of the logged-in user; if the query yields
		// null, the user name is used as the schema instead.
		String schema = DatabaseUtils.queryString(conn, "select schema_name()");
		mSchema = schema==null ? getUsername() : schema;
	}

	@Override
	protected boolean hasLostConnection(SQLException ex) {
		// A missing SQL state also counts as a lost connection, not only the reset state.
		return ex.getSQLState()==null || ex.getSQLState().equals(SQLSTATE_CONNECTION_RESET);
	}
}
