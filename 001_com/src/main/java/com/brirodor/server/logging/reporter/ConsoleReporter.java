/*
 * Writes log messages to standard output, with each text line formatted through the inherited
 * DataLine mask. An optional HeaderLine mask is printed once, before the first message. An
 * optional DateLine mask is printed whenever a message's date differs from the last one printed.
 */
package com.brirodor.server.logging.reporter;

import com.elsatra.FormatedDate;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessage;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.PrintStream;
import java.util.Date;

/**
 * The log to CONSOLE.
 */

public final class ConsoleReporter extends AbstractReportReceiver
{
	/** the HeaderLine key */
	private static final String KEY_HEADER_LINE = "HeaderLine";
	/** the DateLine key */
	private static final String KEY_DATE_LINE = "DateLine";

	/** the ConsoleReporter factory */
	public static final ReportReceiverFactory FACTORY = new ReportReceiverFactory()
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public ConsoleReporter newInstance( Configuration config,
			String parentSection ) throws ConfigurationException
		{
			// The parent section is ignored, and only the configuration is used.
			return new ConsoleReporter( config );
		}
	};

	/**
	 * The stream is captured when the class loads, so a later System.setOut call does not redirect
	 * this reporter.
	 */
	private static final PrintStream SYS_OUT = System.out;

	/** the header line format */
	private final char[] mHeaderMask;
	/** the date line format */
	private final char[] mDateMask;
	/** controls header printing */
	private boolean mLogHeader;
	/** the last log date */
	private FormatedDate mLastDate;

	/**
	 * Constructor
	 */
	private ConsoleReporter( Configuration config )
		throws ConfigurationException
	{
		super( config );

		String s = SysTool.getStringInQuotes( config
			.getTrimmedValue( KEY_HEADER_LINE ) );
		mHeaderMask = s == null ? null : s.toCharArray();
		// The mask is checked by a trial generate run with dummy values, so an unknown % code
		// fails here at configuration time and not while logging.
		if( mHeaderMask != null && !isValidMask( mHeaderMask ) )
			throw new ConfigurationException( "invalid "
				+ config.getParameter( KEY_HEADER_LINE ) + ": '" + s + "'" );
		// Without a HeaderLine key there is no header to print, so the flag starts false.
		mLogHeader = mHeaderMask != null;

		s = SysTool.getStringInQuotes( config.getTrimmedValue( KEY_DATE_LINE ) );
		mDateMask = s == null ? null : s.toCharArray();
		if( mDateMask != null && !isValidMask( mDateMask ) )
			throw new ConfigurationException( "invalid "
				+ config.getParameter( KEY_DATE_LINE ) + ": '" + s + "'" );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reportMessage( LogMessage msg, Date date )
	{
		String[] ss = SysTool.getLines( msg.getText() );
		if( ss == null )
			return;

		String ident = msg.getMsgIdent();
		LogLevel logLevel = msg.getLogLevel();

		if( mLogHeader )
		{
			SYS_OUT.println();
			SYS_OUT.println();
			// Header and date lines pass server ID 0 and one empty message line, so %S prints 0
			// and %M prints nothing in them.
			SYS_OUT.println( generate( mHeaderMask, ident, 0, logLevel
				.toString(), date, "" ) );
			SYS_OUT.println();
			mLogHeader = false;
		}

		if( mDateMask != null )
		{
			FormatedDate fDate = new FormatedDate( date );
			// The date line is printed for the first message and again only when the FormatedDate
			// for the message date is not equal to the last one printed.
			if( mLastDate == null || !mLastDate.equals( fDate ) )
			{
				SYS_OUT.println( generate( mDateMask, ident, 0, logLevel
					.toString(), date, "" ) );
				mLastDate = fDate;
			}
		}

		for( int i = 0, len = ss.length; i < len; i++ )
		{
			// Each text line goes through the mask on its own, so a three-line message prints
			// three lines, and each carries the time, level and other mask fields.
			SYS_OUT.println( generate( mMask, ident, msg.getServerId(), logLevel
				.toString(), date, ss[i] ) );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() throws ConfigurationException
	{
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop()
	{
		stopThread();
		// Flushing after the client thread has been joined pushes out any remaining console
		// output.
		SYS_OUT.flush();
	}
}
