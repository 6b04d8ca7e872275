package com.brirodor.server.logging.reporter;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedTime;
import com.elsatra.common.SysTool;
import com.elsatra.report.ReportClient;
import com.elsatra.report.ReportMessage;
import com.elsatra.report.ReportReceiver;
import com.brirodor.server.logging.LogMessage;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.Serializable;
import java.util.Date;

/**
 * The ancestor for all server reporters.
 */

public abstract class AbstractReportReceiver implements ReportReceiver
{
	/** the key: "Enable" */
	protected static final String KEY_ENABLE = "Enable";
	/** the key: "LogNameClient" */
	protected static final String KEY_NAME = "LogNameClient";
	/** the key: "DataLine" */
	protected static final String KEY_DATA_LINE = "DataLine";
	/** the key: "Show" */
	protected static final String KEY_SHOW = "Show";
	/** the key: "Hide" */
	protected static final String KEY_HIDE = "Hide";

	/** the default enable: false */
	protected static final boolean DEF_ENABLE = false;
	/** the default data line format: "%M" */
	protected static final String DEF_DATA_LINE_STRING = "%M";

	/** spaces string length */
	private static final int SPACES_LEN = 99;
	/** spaces string */
	private static String SPACES = SysTool.newString( ' ', SPACES_LEN );

	/** the configuration */
	protected final Configuration mConfig;
	/** the configuration section name */
	protected final String mSection;
	/** true if reporter is enable */
	protected final boolean mEnable;
	/** the logName for Report client */
	protected final String mName;
	/** the logMask */
	protected final char[] mMask;
	/** the LogIdent client */
	protected final String mShow;
	/** the LogIdent client */
	protected final String mHide;
	/** the last ReportMessage ID */
	protected long mFirstId = 0;
	/** the reporter thread */
	private Thread mThread = null;

	/** Constructor */
	protected AbstractReportReceiver( Configuration config )
		throws ConfigurationException
	{
		mConfig = config;
		mSection = mConfig.getSectionName();

		mEnable = mConfig.getValue( KEY_ENABLE, DEF_ENABLE );
		mName = mConfig.getTrimmedValue( KEY_NAME, mSection );
		String s = config.getTrimmedValue( KEY_DATA_LINE, DEF_DATA_LINE_STRING );
		mMask = SysTool.getStringInQuotes( s ).toCharArray();
		if( !isValidMask( mMask ) )
			throw new ConfigurationException( "invalid "
				+ mConfig.getParameter( KEY_DATA_LINE ) + ": '" + s + "'" );

		mShow = mConfig.getTrimmedValue( KEY_SHOW );
		mHide = mConfig.getTrimmedValue( KEY_HIDE );
	}

	/**
	 * Inits and starts the reporter.
	 */
	public void start() throws ConfigurationException,
		Exception
	{
		if( mThread == null )
		{
			init();
			mThread = ReportClient.startClient( ReporterFilter.FACTORY, this,
				mShow, mHide, mSection, mFirstId );
		}
	}

	/**
	 * Stops the reporter.
	 */
	public void stop()
	{
		stopThread();
	}

	/**
	 * Logs the message.
	 * 
	 * @param msg
	 *            The message to log.
	 */
	@Override
	public void reportReceiver( ReportMessage msg )
	{
		if( msg == null )
			return;

		Serializable s = msg.getMessage();
		if( s instanceof LogMessage )
		{
			mFirstId = msg.getId();
			reportMessage( (LogMessage)s, msg.getDate() );
		}
	}

	/**
	 * @return true if reporter is enabled
	 */
	public boolean isEnabled()
	{
		return mEnable;
	}

	/**
	 * @return the configuration section
	 */
	public String getSection()
	{
		return mSection;
	}

	/**
	 * @return the show
	 */
	public String getShow()
	{
		return mShow;
	}

	/**
	 * @return the hide
	 */
	public String getHide()
	{
		return mHide;
	}

	/**
	 * Stops the thread, if any.
	 */
	protected void stopThread()
	{
		if( mThread != null )
		{
			mThread.interrupt();
			try
			{
				mThread.join();
			}
			catch( InterruptedException ex )
			{
				throw new RuntimeException( ex );
			}
			mThread = null;
		}
	}

	/**
	 * @return true if <code>mask</code> is valid
	 */
	protected boolean isValidMask( char[] mask )
	{
		return( mask != null )
			&& ( generate( mask, "", 0, "", new Date(), "" ) != null );
	}

	/**
	 * @param mask
	 *            The format mask.
	 * @param ident
	 *            the message ident
	 * @param serverId
	 *            the server ID
	 * @param logLevel
	 *            the log level
	 * @param date
	 *            the date and time
	 * @param lines
	 *            the message lines
	 * @return The string for print, or null if bad mask.
	 */
	protected String generate( char[] mask, String ident, int serverId,
		String logLevel, Date date, String... lines )
	{
		StringBuilder sb = new StringBuilder();
		char c;
		int i, rights;
		int len = mask.length;
		for( i = 0; i < len; i++ )
		{
			c = mask[i];
			if( c == '%' )
			{
				rights = 0;
				for( i++; i < len; i++ )
				{
					c = mask[i];
					if( !Character.isDigit( c ) )
						break;
					rights = rights * 10 + Character.digit( c, 10 );
				}
				if( i < len )
				{
					c = mask[i];
					switch( c )
					{
						case 'C':
							sb.append( getField( FormatedTime.format( date ),
								rights ) );
							break;
						case 'D':
							sb.append( getField( FormatedDate.format( date ),
								rights ) );
							break;
						case 'I':
							sb.append( getField( ident, rights ) );
							break;
						case 'M':
							if( lines != null )
							{
								for( int j = 0, count = lines.length; j < count; j++ )
								{
									if( j > 0 )
										sb.append( "\n" );
									sb.append( getField( lines[j], rights ) );
								}
							}
							break;
						case 'S':
							sb.append( getField( serverId + "", rights ) );
							break;
						case 'T':
							sb.append( getField( logLevel, rights ) );
							break;
						case '%':
							sb.append( c );
							break;
						default:
							sb = null; // bad mask
							i = len;
							break;
					}
				}
				else
					sb = null; // bad mask
				continue;
			}
			if( c == '\\' )
			{
				if( ++i < len )
				{
					c = mask[i];
					if( c == 'n' )
						sb.append( "\n" );
					else
						sb.append( "\\" ).append( c );
				}
				continue;
			}
			sb.append( c );
		}
		return sb == null ? null : sb.toString();
	}

	/**
	 * @param str
	 *            The string to extract field from.
	 * @param rights
	 *            Number of characters to extract.
	 * @return Field from <b>str</b> padded by spaces.
	 */
	protected String getField( String str, int rights )
	{
		if( rights <= 0 )
			return str;
		int len = str.length();
		if( rights > len + SPACES_LEN )
			rights = len + SPACES_LEN;
		return( str + SPACES ).substring( 0, rights );
	}

	/**
	 * Initializes the reporter.
	 * 
	 * @throws ConfigurationException
	 */
	protected abstract void init() throws ConfigurationException;

	/**
	 * Logs the message.
	 * 
	 * @param msg
	 *            The message to log.
	 * @param date
	 *            The report date and time.
	 */
	protected abstract void reportMessage( LogMessage msg, Date date );
}
