package com.brirodor.server.logging.log4j;

import com.elsatra.common.SysTool;
import com.elsatra.report.ReportServer;
import com.brirodor.server.logging.Log4jUtils;
import com.brirodor.server.logging.LogMessage;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.logging.StandardLogModule;
import com.brirodor.server.logging.reporter.ReporterManager;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LocationInfo;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Appends log messages through ReportServer.
 */

public class RssAppender extends AppenderSkeleton
{
	/** the location information level */
	private Level mMinLocationLevel = Level.OFF;

	/** the report server */
	private ReportServer mReportServer = null;

	/**
	 * Sets location information on a level of event. Default is
	 * {@link Level#OFF}.
	 * 
	 * @param level
	 *            The minimum event level to print location information.
	 */
	public synchronized void setLocationLevel( Level level )
	{
		mMinLocationLevel = level != null ? level : Level.OFF;
	}

	/**
	 * @return The minimum event level to print location information.
	 */
	public synchronized Level getLocationLevel()
	{
		return mMinLocationLevel;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * <b>Always false.</b>
	 */
	public boolean requiresLayout()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public void close()
	{
		this.closed = true;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void append( LoggingEvent event )
	{
		Object msg = event.getMessage();
		if( msg instanceof LogMessage )
		{
			sendReport( (LogMessage)msg );
			return;
		}

		ThrowableInformation tInfo = event.getThrowableInformation();
		Throwable t = tInfo == null ? null : tInfo.getThrowable();
		if( msg instanceof Throwable )
		{
			if( t == null )
				t = (Throwable)msg;
			msg = null;
		}

		StringBuilder sb = new StringBuilder();
		appendLocationInformation( event, sb, t != null );
		if( msg != null )
		{
			sb.append( msg.toString() );
			if( t != null )
				sb.append( "\n" );
		}
		if( t != null )
			sb.append( SysTool.getStackTrace( t ) );
		sendReport( new LogMessage( StandardLogModule.DBG, 0,
			Logger.getServerId(), Log4jUtils.getLogLevel( event.getLevel() ),
			sb.toString() ) );
	}

	private void sendReport( LogMessage msg )
	{
		if( mReportServer == null )
		{
			ReporterManager mngr = ReporterManager.getInstance();
			mReportServer = mngr == null ? null : mngr.getReportServer();
		}

		if( mReportServer == null )
			System.err.println( msg.toString() );
		else
		{
			try
			{
				ReportServer.send( msg );
			}
			catch( Exception ex )
			{
				System.err.println( msg.toString() );
			}
		}
	}

	/**
	 * Appends location information.
	 * 
	 * @param event
	 *            The logging event.
	 * @param sb
	 *            The destination string.
	 * @param isExc
	 *            If true then append location information for stack trace
	 *            (after an exception).
	 */
	private void appendLocationInformation( LoggingEvent event,
		StringBuilder sb, boolean isExc )
	{
		Level level = event.getLevel();
		if( ( level != null ) && level.isGreaterOrEqual( getLocationLevel() ) )
		{
			sb.append( level.toString() );

			String s = event.getThreadName();
			if( s != null )
				sb.append( " - [" + s + "]" );

			LocationInfo locInfo = event.getLocationInformation();
			if( locInfo != null )
			{
				String c = locInfo.getClassName();
				if( c != null )
				{
					sb.append( ": " + c );

					String m = locInfo.getMethodName();
					if( m != null )
						sb.append( "@" + m );

					String l = locInfo.getLineNumber();
					if( ( !isExc ) && ( l != null ) )
						sb.append( " in line: " + l );
				}
			}
			sb.append( "\n" );
		}
	}
}
