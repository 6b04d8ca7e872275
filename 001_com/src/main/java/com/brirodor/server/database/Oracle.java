/*
 * Oracle engine: registers its driver and type names per engine, builds OCI or thin JDBC URLs and
 * renders ALTER and CREATE column fragments. It also classifies SQL exceptions as lost
 * connections. After each connect it fixes the session's date, timestamp and number formats and
 * resolves the current schema.
 */
package com.brirodor.server.database;

import com.elsatra.common.ClassLoadException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public final class Oracle extends AbstractDatabase
{
	private static final String DRIVER = "oracle.jdbc.driver.OracleDriver";

	private static final int DEF_PORT = 1521;

	private static final int		ERRORCODE_SHUTDOWN_IN_PROGRESS	= 1089;
	private static final int		ERRORCODE_CLOSED				= 17008;
	private static final int		ERRORCODE_TAF_MIN				= 25400;
	private static final int		ERRORCODE_TAF_MAX				= 25425;
	private static final String		SQLSTATE_CONNECTION_EXCEPTION	= "08000";
	private static final String		SQLSTATE_CONNECTION_FAILURE		= "08006";

	/**
	 * Loads the driver class and registers, for the given engine, the Oracle type name for each
	 * ColumnType.
	 */
	public static void staticInit( Engine engine ) throws ClassLoadException
	{
		loadDriver( engine, DRIVER );
		registerColumnType( engine, ColumnType.VARCHAR_4000, "VARCHAR(4000)" );
		registerColumnType( engine, ColumnType.VARCHAR, "VARCHAR" );
		registerColumnType( engine, ColumnType.CLOB, "CLOB" );
		registerColumnType( engine, ColumnType.NUMERIC, "NUMBER" );
		registerColumnType( engine, ColumnType.TIMESTAMP, "TIMESTAMP" );
	}

	Oracle( DatabaseConfiguration config ) throws DatabaseException, InterruptedException
	{
		super( config );
	}
	
	Oracle( Oracle oracleDatabase ) throws DatabaseException, InterruptedException
	{
		super(oracleDatabase);
	}

	@Override
	protected String getConstructedUrl()
	{
		// Without a host the OCI form is used; otherwise the thin form, e.g. host "db", port 1521
		// and name "ORCL" give "jdbc:oracle:thin:@db:1521:ORCL".
		if ( getHost() == null )
			// Form "jdbc:oracle:oci:@{DBname}" when there is no host specified
			return String.format( "jdbc:oracle:oci:@%s", getDatabaseName() );
		else
			return String.format( "jdbc:oracle:thin:@%s:%s:%s", getHost(), getPort(), getDatabaseName() );
	}

	@Override
	protected String getAlterTableStmt( String target, Column col )
	{
		return "ALTER TABLE " + target + " ADD " + col.getName() + " " + getColumnTypeName( col.getType(), col.getLenth() );
	}

	@Override
	protected String getCreateTableColumn( Column col )
	{
		// Primary-key columns additionally get NOT NULL; other columns get no constraint.
		return col.getName()
			+ " "
			+ getColumnTypeName( col.getType(), col.getLenth() )
			+ ( col.isPK() ? " NOT NULL" : "" );
	}

	@Override
	protected int getDefaultPort()
	{
		return DEF_PORT;
	}

	@Override
	protected String getDriverClass()
	{
		return DRIVER;
	}

	@Override
	protected boolean hasLostConnection( SQLException ex )
	{
		// Lost when the SQL state is the connection exception or failure state, or the error code
		// is the shutdown or closed code or lies in the inclusive TAF range 25400 to 25425; &&
		// binds tighter than ||, so the range test forms one term.
		return SQLSTATE_CONNECTION_EXCEPTION.equals( ex.getSQLState() )
			|| SQLSTATE_CONNECTION_FAILURE.equals( ex.getSQLState() )
			|| ex.getErrorCode() == ERRORCODE_SHUTDOWN_IN_PROGRESS
			|| ex.getErrorCode() == ERRORCODE_CLOSED
			|| ex.getErrorCode() >= ERRORCODE_TAF_MIN && ex.getErrorCode() <= ERRORCODE_TAF_MAX;
	}

	@Override
	protected void beforeConnect( Properties props )
	{
	}

	@Override
	protected void afterConnect( Connection con ) throws SQLException
	{
		Statement stmt = con.createStatement();
		try
		{
			// Fixed session formats make dates, timestamps and decimals convert to and from text
			// the same way on every connection; '.,' sets '.' as decimal and ',' as group
			// separator.
			stmt.executeUpdate( "ALTER SESSION SET NLS_DATE_FORMAT = 'YYYY-MM-DD'" );
			stmt.executeUpdate( "ALTER SESSION SET NLS_TIMESTAMP_FORMAT = 'YYYY-MM-DD HH24:MI:SS'" );
			stmt.executeUpdate( "ALTER SESSION SET NLS_NUMERIC_CHARACTERS = '.,'" );

			String schema = DatabaseUtils.queryString( stmt, "select sys_context('USERENV', 'CURRENT_SCHEMA') from dual" );
			// If the context query yields null, the login user name serves as the schema.
			mSchema = schema == null ? getUsername() : schema;
		}
		finally
		{
			// Closed in finally so the statement is released even when a session change or the
			// query fails.
			stmt.close();
		}
	}
}
