/*
 * PostgreSQL engine: registers its driver and type names, builds JDBC URLs and renders ALTER and
 * CREATE column fragments. A null or 08006 SQL state counts as a lost connection. After
 * connecting, the schema becomes the first search-path entry that exists in pg_namespace, falling
 * back to the login user name.
 */
package com.brirodor.server.database;

import com.elsatra.common.ClassLoadException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public final class PostgreSql extends AbstractDatabase
{
	private static final String DRIVER = "org.postgresql.Driver";

	private static final int DEF_PORT = 5432;

	private static final String SQLSTATE_IO_ERROR = "08006";

	public static void staticInit( Engine engine ) throws ClassLoadException
	{
		loadDriver( engine, DRIVER );
		registerColumnType( engine, ColumnType.VARCHAR_4000, "VARCHAR(4000)" );
		registerColumnType( engine, ColumnType.VARCHAR, "VARCHAR" );
		registerColumnType( engine, ColumnType.CLOB, "TEXT" );
		registerColumnType( engine, ColumnType.NUMERIC, "NUMERIC" );
		registerColumnType( engine, ColumnType.TIMESTAMP, "TIMESTAMP" );
	}

	PostgreSql( DatabaseConfiguration config ) throws DatabaseException, InterruptedException
	{
		super( config );
	}
	
	PostgreSql( PostgreSql postgreSqlDatabase ) throws DatabaseException, InterruptedException
	{
		super( postgreSqlDatabase);
	}

	@Override
	protected String getConstructedUrl()
	{
		if (getHost() == null)
			return String.format( "jdbc:postgresql:%s", getDatabaseName() );
		else
			return String.format( "jdbc:postgresql://%s:%s/%s", getHost(), getPort(), getDatabaseName() );
	}

	@Override
	protected String getAlterTableStmt( String target, Column col )
	{
		return "ALTER TABLE " + target + " ADD " + col.getName() + " " + getColumnTypeName( col.getType(), col.getLenth() );
	}

	@Override
	protected String getCreateTableColumn( Column col )
	{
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
		return ex.getSQLState() == null
			|| ex.getSQLState().equals( SQLSTATE_IO_ERROR );
	}

	@Override
	protected void beforeConnect( Properties props )
	{
		// stringtype=unspecified makes the PostgreSQL JDBC driver send setString values untyped so
		// the server infers the type, which matters because PreparedStatementUtil binds most
		// values with setString.
		props.setProperty( "stringtype", "unspecified" );
	}

	@Override
	protected void afterConnect( Connection con ) throws SQLException
	{
		// Set first so that a null search_path, or no existing schema in it, leaves the login user
		// name as the schema.
		mSchema = getUsername();

		Statement stmt = con.createStatement();
		try
		{
			String pathResult = DatabaseUtils.queryString( stmt, "show search_path" );
			if ( pathResult == null )
			{
				return;
			}

			// e.g. search_path "\"$user\", public" for user "app" checks schema app first, then
			// public, keeping the first entry whose pg_namespace count is 1.
			String[] paths = pathResult.split( "," );

			for ( String path : paths )
			{
				path = path.trim();
				// The quoted "$user" entry stands for the login user name.
				if ( path.equals( "\"$user\"" ) )
				{
					path = getUsername();
				}

				// single quotes are doubled inside the SQL literal
				long count = DatabaseUtils.queryLong( stmt, "select count(*) from pg_catalog.pg_namespace where nspname = '" + path.replace( "'", "''" ) + "'" );
				if ( count == 1 )
				{
					mSchema = path;
					break;
				}
			}
		}
		finally
		{
			stmt.close();
		}
	}
}
