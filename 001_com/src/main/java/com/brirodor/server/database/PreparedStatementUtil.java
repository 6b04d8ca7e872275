/*
 * Executes RobustPreparedStatement and RobustCallableStatement objects with positional parameter
 * arrays. Each public execute method locks the statement object, clears and binds its parameters
 * through initInParameter, and runs the statement. Update methods then commit through the
 * statement's connection. Holding the lock keeps concurrent callers from interleaving bindings on
 * a shared statement. Any SQLException is logged by logSqlError, to the general log and, when
 * enabled, to the transaction log with every parameter value, and then rethrown.
 */
package com.brirodor.server.database;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedDateTime;
import com.elsatra.FormatedTime;
import com.elsatra.common.SysTool;
import com.brirodor.server.database.RobustConnection.RobustCallableStatement;
import com.brirodor.server.database.RobustConnection.RobustPreparedStatement;
import com.brirodor.server.database.RobustConnection.RobustResultSet;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessageProperties;
import com.brirodor.server.logging.LogMessageProperty;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.logging.TransactionLogger;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class PreparedStatementUtil
{
	private static final Logger GENERAL_LOG = Logger.getLogger( PreparedStatementUtil.class );
	private static final TransactionLogger TRX_LOG = new TransactionLogger( PreparedStatementUtil.class.getName() );

	/**
	 * Binds one 1-based parameter, preferring setString on value.toString(); plain java.util.Date
	 * values, but not the Formated types, are first formatted through FormatedDateTime.format. If
	 * setString is rejected, a Date becomes a Timestamp and setObject is tried.
	 */
	private static void initInParameter( RobustPreparedStatement stmt, int paramIndex, Object value ) throws SQLException, InterruptedException
	{
		try
		{
			if ( value == null )
				stmt.setObject( paramIndex, null );
			else
				try
				{
					// plain dates are passed as formatted strings
					if ( value instanceof Date && !( value instanceof FormatedDateTime || value instanceof FormatedDate || value instanceof FormatedTime ) )
						value = FormatedDateTime.format( (Date) value );
					stmt.setString( paramIndex, value.toString() );
				}
				catch ( SQLException ex )
				{
					// In this fallback a Date is replaced by a java.sql.Timestamp with the same
					// millisecond value before setObject.
					if ( value instanceof Date )
						value = new Timestamp( ( (Date) value ).getTime() );
					stmt.setObject( paramIndex, value );
				}
		}
		catch ( SQLException ex )
		{
			// a rejected null is retried with setNull and the parameter's SQL type;
			// failures with non-null values are rethrown
			if ( value != null )
				throw ex;

			// If reading the parameter metadata or setNull fails, that SQLException propagates to
			// the caller.
			int paramType = stmt.getParameterMetaData().getParameterType( paramIndex );
			stmt.setNull( paramIndex, paramType );
		}
	}

	private static void initInParameters( RobustPreparedStatement stmt, Object[] paramValues ) throws SQLException, InterruptedException
	{
		// Clearing first drops bindings left from the previous execution of this statement; a null
		// array leaves every parameter unbound.
		stmt.clearParameters();

		if ( paramValues != null )
			for ( int i = 0, l = paramValues.length; i < l; i++ )
				initInParameter( stmt, i + 1, paramValues[i] );
	}

	private static void logSqlError( SQLException ex, RobustPreparedStatement stmt, final Object[] paramValues )
	{
		// The general log entry is always written; the detailed dump goes to the transaction log
		// only when ERROR is enabled there.
		GENERAL_LOG.log( LogCode.SRV_1174, stmt.getDatabaseSection(), stmt.getDatabaseClass(), ex.getErrorCode(),
							ex.getSQLState(), SysTool.getStackTraceMessages( ex ) );

		if ( TRX_LOG.isEnabledFor( LogLevel.ERROR ) )
		{
			int len = paramValues != null ? paramValues.length : 0;
			// Capacity covers the four fixed properties plus one per parameter value.
			LogMessageProperties props = new LogMessageProperties( len + 4 );
			props.add( new LogMessageProperty( "Error-Code", ex.getErrorCode() ) );
			props.add( new LogMessageProperty( "SQL-State", ex.getSQLState() ) );
			props.add( new LogMessageProperty( "SQL-Details", SysTool.getStackTraceMessages( ex ) ) );
			props.add( new LogMessageProperty( "SQL-Statement", stmt.toString() ) );

			String[] paramNames = stmt.getParameterNames();
			for ( int idx = 0; idx < len; idx++ )
			{
				String index = String.valueOf( idx + 1 );
				// Each value is labelled with its statement parameter name if one exists, else
				// with its 1-based index; e.g. names {"id"} with two values give labels "id" and
				// "2". The index is attached either way.
				props.add( new LogMessageProperty( ( idx < paramNames.length ) ? paramNames[idx] : index, paramValues[idx] )
					.put( "index", index ) );
			}

			TRX_LOG.log( LogLevel.ERROR, props, ex.getMessage() );
		}
	}

	/**
	 * @param stmt
	 * @param paramValues
	 * @return a fresh ResultSet as returned by stmt.executeQuery
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static RobustResultSet getResultSet( RobustPreparedStatement stmt, Object[] paramValues ) throws SQLException, InterruptedException
	{
		try
		{
			// The lock covers only binding and executeQuery; the returned result set is not closed
			// here.
			synchronized ( stmt )
			{
				initInParameters( stmt, paramValues );
				return stmt.executeQuery();
			}
		}
		catch ( SQLException ex )
		{
			logSqlError( ex, stmt, paramValues );
			throw ex;
		}
	}

	/**
	 *
	 * @param stmt
	 * @param paramValues
	 * @param includeColumnNames Whether the result also holds the column names and types.
	 * @return fresh QueryResult instance
	 * @throws SQLException
	 * @throws InterruptedException
	 */
	public static QueryResult executeQuery( RobustPreparedStatement stmt, Object[] paramValues, boolean includeColumnNames )
		throws SQLException, InterruptedException
	{
		try
		{
			synchronized ( stmt )
			{
				initInParameters( stmt, paramValues );
				RobustResultSet rst = null;
				try
				{
					rst = stmt.executeQuery();
					// QueryResult reads the result set while it is open; the finally closes it
					// afterwards, also when construction throws.
					return new QueryResult( rst, includeColumnNames );
				}
				finally
				{
					if ( rst != null )
						rst.close();
				}
			}
		}
		catch ( SQLException ex )
		{
			logSqlError( ex, stmt, paramValues );
			throw ex;
		}
	}

	public static int executeUpdate( RobustPreparedStatement stmt, Object[] paramValues ) throws SQLException, InterruptedException
	{
		try
		{
			synchronized ( stmt )
			{
				initInParameters( stmt, paramValues );
				int ret = stmt.executeUpdate();
				// The update is committed through the connection's commit(1) while still holding
				// the lock, before the count is returned.
				stmt.getConnection().commit( 1 );
				return ret;
			}
		}
		catch ( SQLException ex )
		{
			logSqlError( ex, stmt, paramValues );
			throw ex;
		}
	}

	public static int executeCallableUpdate( RobustCallableStatement stmt, Parameter[] params ) throws SQLException, InterruptedException
	{
		final int len = params.length;

		try
		{
			synchronized ( stmt )
			{
				stmt.clearParameters();

				for ( int i = 0; i < len; i++ )
				{
					// IN parameters are only bound and OUT parameters only registered; any other
					// direction is both bound and registered with the type's SQL type.
					if ( params[i].direction != DbDirection.OUT )
						initInParameter( stmt, i + 1, params[i].value );
					if ( params[i].direction != DbDirection.IN )
						stmt.registerOutParameter( i + 1, params[i].type.getSqlType() );
				}

				int ret = stmt.executeUpdate();
				stmt.getConnection().commit( 1 );

				// After the commit, each non-IN parameter's value is replaced by the output value;
				// Clob results are read fully into Strings by clob2String.
				for ( int i = 0; i < len; i++ )
				{
					if ( params[i].direction != DbDirection.IN )
					{
						Object value = stmt.getObject( i + 1 );
						if ( value instanceof Clob )
							value = clob2String( (Clob) value );
						params[i].value = value;
					}
				}
				return ret;
			}
		}
		catch ( SQLException ex )
		{
			// The values logged are whatever the parameters hold at failure, so output slots may
			// show input or already-updated values depending on where the error arose.
			Object[] input = new Object[len];
			for ( int i = 0; i < len; i++ )
				input[i] = params[i].value;


			logSqlError( ex, stmt, input );
			throw ex;
		}
	}

	/**
	 * Reads the whole CLOB through its character stream in 1024-char chunks until read returns -1.
	 * An IOException becomes an SQLException, and a failure while closing the reader is ignored.
	 */
	public static String clob2String( Clob clb ) throws SQLException
	{
		StringBuilder sb = new StringBuilder();
		Reader rdr = clb.getCharacterStream();
		try
		{
			char[] buffer = new char[1024];
			int read;
			while ( ( read = rdr.read( buffer ) ) != -1 )
				sb.append( buffer, 0, read );
		}
		catch ( IOException ex )
		{
			throw new SQLException( "could not read CLOB value: " + SysTool.getMessageOrStackTrace( ex ) );
		}
		finally
		{
			try
			{
				rdr.close();
			}
			catch ( IOException rex )
			{
				// ignore
			}
		}
		return sb.toString();
	}
}
