/*
 * Database variant driven entirely by GenericDatabaseConfiguration: the driver class, JDBC URL,
 * column type names and DDL fragments all come from configured strings. getConstructedUrl expands
 * percent placeholders in the URL mask. getStatement expands the alter and create templates for
 * getAlterTableStmt and getCreateTableColumn, calling getColumnTypeName for the %D substitution.
 * After each connect, the schema is taken from the connection's metadata user name.
 */
package com.brirodor.server.database;

import com.elsatra.common.SysTool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

final class GenericDatabase extends AbstractDatabase
{
	GenericDatabase( GenericDatabaseConfiguration config ) throws DatabaseException, InterruptedException
	{
		super( config );
	}

	GenericDatabase( GenericDatabase database ) throws DatabaseException, InterruptedException
	{
		super( database );
	}

	@Override
	protected String getConstructedUrl()
	{
		GenericDatabaseConfiguration config = (GenericDatabaseConfiguration) getConfig();
		StringBuilder sb = new StringBuilder( 128 );
		// %[DHPT%]
		char c;
		char tc;

		final int len = config.getUrlMask().length();
		for ( int i = 0; i < len; i++ )
		{
			c = config.getUrlMask().charAt( i );
			if ( c == '%' )
			{
				// A % that is the last character has nothing after it and is copied literally.
				if ( i + 1 < len )
				{
					tc = config.getUrlMask().charAt( ++i );
					switch ( tc )
					{
						case '%':
							sb.append( tc );
							break;

						case 'D':
							sb.append( config.getDatabaseName() );
							break;

						case 'H':
							sb.append( config.getHost() );
							break;

						case 'P':
							sb.append( config.getProtocol() );
							break;

						case 'T':
							sb.append( config.getPort() );
							break;

						// Any other placeholder letter discards the builder and sets i to len to
						// end the loop, so the method returns null.
						default:
							sb = null;
							i = len;
							break;
					}
				}
				else
					sb.append( c );
			}
			else
				sb.append( c );
		}
		// A successful expansion is passed through SysTool.trim2Null; an unknown placeholder
		// yields null without that call.
		return sb != null ? SysTool.trim2Null( sb.toString() ) : null;
	}

	@Override
	protected int getDefaultPort()
	{
		return 0;
	}

	@Override
	protected String getDriverClass()
	{
		return ( (GenericDatabaseConfiguration) getConfig() ).getDriverClass();
	}

	@Override
	protected String getAlterTableStmt( String target, Column col )
	{
		return getStatement( ( (GenericDatabaseConfiguration) getConfig() ).getAlterStmt(), col, target );
	}

	@Override
	protected String getCreateTableColumn( Column col )
	{
		return getStatement( ( (GenericDatabaseConfiguration) getConfig() ).getCreateStmt(), col, null );
	}

	/**
	 * Expands one configured DDL template for a column: %C is the column's string form, %D its
	 * type name, %T the table, %P the configured PK fragment for primary-key columns only (nothing
	 * otherwise), and %% a literal %.
	 */
	private String getStatement( String stmt, Column col, String table )
	{
		StringBuilder sb = new StringBuilder( 128 );
		// %[D%] : Data type;
		// %[C%] : Column name;
		// %[T%] : Table name;
		// %[P%] : PK option;
		char c;
		char tc;

		int len = stmt.length();
		// The sb != null test stops the loop once an error has discarded the builder.
		for ( int i = 0; i < len && sb != null; i++ )
		{
			c = stmt.charAt( i );
			if ( c == '%' )
			{
				// Unlike the URL mask, a lone % at the end of the template makes the whole result
				// null.
				if ( i + 1 < len )
				{
					tc = stmt.charAt( ++i );
					switch ( tc )
					{
						case '%':
							sb.append( tc );
							break;

						case 'C':
							sb.append( col );
							break;

						case 'D':
							sb.append( getColumnTypeName( col.getType(), col.getLenth() ) );
							break;

						case 'P':
							if ( col.isPK() )
								sb.append( ( (GenericDatabaseConfiguration) getConfig() ).getPkStmt() );
							break;

						case 'T':
							sb.append( table );
							break;

						// An unknown placeholder letter discards the result and ends the loop.
						default:
							sb = null;
							i = len;
							break;
					}
				}
				else
					sb = null;
			}
			else
				sb.append( c );
		}
		// Null both for a template error and for an expansion that produced no characters.
		return sb != null ? sb.length() > 0 ? sb.toString() : null : null;
	}

	@Override
	public String getColumnTypeName( ColumnType type, int length )
	{
		// Maps each column type to a configured type name; only VARCHAR gets the length appended,
		// e.g. TypeGenericString "VARCHAR" with length 40 gives "VARCHAR(40)". Any other type
		// throws a RuntimeException.
		switch ( type )
		{
			case VARCHAR_4000:
				return ( (GenericDatabaseConfiguration) getConfig() ).getTypeString();
			case VARCHAR:
				return ( (GenericDatabaseConfiguration) getConfig() ).getTypeGenericString() + "(" + length + ")";
			case CLOB:
				return ( (GenericDatabaseConfiguration) getConfig() ).getTypeLongString();
			case NUMERIC:
				return ( (GenericDatabaseConfiguration) getConfig() ).getTypeLong();
			case TIMESTAMP:
				return ( (GenericDatabaseConfiguration) getConfig() ).getTypeDate();
			default:
				throw new RuntimeException( "no column name mapping for column type " + type );
		}
	}

	@Override
	protected boolean hasLostConnection( SQLException ex )
	{
		// No SQLException is ever classified as a lost connection for this engine.
		return false;
	}

	@Override
	protected void beforeConnect( Properties props )
	{
	}

	@Override
	protected void afterConnect( Connection con ) throws SQLException
	{
		mSchema = con.getMetaData().getUserName();
	}
}
