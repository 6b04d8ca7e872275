package com.brirodor.server.logging.log4j;

import com.elsatra.FormatedDateTime;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.Log4jUtils;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessage;
import com.brirodor.server.logging.LogMessageProperties;
import com.brirodor.server.logging.LogMessageProperty;
import com.brirodor.server.logging.Logger;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Formats log messages in XML format.
 * 
 * Sample XML:
 * <pre>
 * <Events>
 *   <Event code="A123456789" level="info" timestamp="2013/06/05 12:00:00.000" serverId="12345" thread="threadID">
 *     <Message><![CDATA[Log message]]></Message>
 *     <Properties>
 *       <Property name="message_property_1" index="0">message_property_value_1</Property>
 *       <Property name="message_property_2" index="0">message_property_value_2</Property>
 *     </Properties>
 *   </Event>
 *   <Event code="A123456780" level="info" timestamp="2013/06/05 12:00:00.000" serverId="12345" thread="threadID">
 *     <Message><![CDATA[Log message2]]></Message>
 *   </Event>
 * </Events>
 * </pre>
 */

public class RssXmlLayout extends Layout
{
	/** whether print location information */
	private boolean mLocationInfo = false;

	/**
	 * Sets whether print location information. Default is <b>false</b>.
	 * 
	 * @param b
	 *            True means that location information will be logged.
	 */
	public synchronized void setLocationInfo( boolean b )
	{
		mLocationInfo = b;
	}

	/**
	 * @return True means that location information will be logged.
	 */
	public synchronized boolean getLocationInfo()
	{
		return mLocationInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	public String format( LoggingEvent event )
	{
		Object msg = event.getMessage();
		if( msg instanceof LogMessage )
		{
			LogMessage logMsg = (LogMessage)msg;
			return format( event, logMsg.getMsgIdent(),
				logMsg.getServerId(), logMsg.getLogLevel(), logMsg.getText(),
				logMsg.getProperties() );
		}

		ThrowableInformation tInfo = event.getThrowableInformation();
		Throwable t = tInfo == null ? null : tInfo.getThrowable();
		String str = null;
		if( msg instanceof Throwable )
		{
			if( t == null )
				t = (Throwable)msg;
		}
		else if( msg != null )
			str = msg.toString();

		if( t != null )
			str = str == null ? SysTool.getStackTrace( t ) : str
				+ SysTool.getStackTrace( t );
		return format( event, null, Logger.getServerId(),
			Log4jUtils.getLogLevel( event.getLevel() ), str, null );
	}

	/**
	 * {@inheritDoc}
	 */
	public void activateOptions()
	{
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean ignoresThrowable()
	{
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHeader()
	{
		return "<Events>\n";
	}

	/**
	 * {@inheritDoc}
	 */
	public String getFooter()
	{
		return "</Events>\n";
	}

	/**
	 * @param event
	 *            The log event.
	 * @param code
	 *            The log code.
	 * @param serverId
	 *            The server ID.
	 * @param level
	 *            The log level.
	 * @param msg
	 *            The log message.
	 * @param properties
	 *            The log message properties.
	 * @return The log event XML representation.
	 */
	private String format( LoggingEvent event, String code, int serverId,
		LogLevel level, String msg, LogMessageProperties properties )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( "  <Event" );
		if( code != null )
			sb.append( " code=\"" ).append( code ).append( "\"" );
		sb.append( " level=\"" ).append( level.getName() ).append( "\"" );
		sb.append( " timestamp=\"" )
			.append( FormatedDateTime.format( new Date() ) ).append( "\"" );
		if( getLocationInfo() )
			appendLocationInformation( sb, event, serverId );
		sb.append( ">\n" );
		sb.append( "    <Message><![CDATA[" )
			.append( msg == null ? null : msg.replace( "]]>", "]]]]><![CDATA[>" ) )
			.append( "]]></Message>\n" );
		if( properties != null )
		{
			sb.append( "    <Properties>\n" );
			LogMessageProperty prop;
			for( Iterator<LogMessageProperty> iter = properties.iterator(); iter
				.hasNext(); )
			{
				prop = iter.next();
				sb.append( "      <Property" );
				Map.Entry<String, Object> entry;
				for( Iterator<Map.Entry<String, Object>> iter2 = prop
					.getAttributes().entrySet().iterator(); iter2.hasNext(); )
				{
					entry = iter2.next();
					sb.append( " " ).append( entry.getKey() ).append( "=\"" )
						.append( entry.getValue() ).append( "\"" );
				}
				sb.append( ">" );
				Object val = prop.getValue();
				if( val != null )
					SysTool.appendXmlValue( sb, val.toString() );
				sb.append( "</Property>\n" );
			}
			sb.append( "    </Properties>\n" );
		}
		sb.append( "  </Event>\n" );
		return sb.toString();
	}

	/**
	 * Appends location information.
	 * 
	 * @param sb
	 *            The destination string.
	 * @param event
	 *            The log event.
	 * @param serverId
	 *            The server ID.
	 */
	private void appendLocationInformation( StringBuilder sb,
		LoggingEvent event, int serverId )
	{
		String s = event.getThreadName();
		sb.append( " serverId=\"" ).append( serverId ).append( "\"" );
		if( s != null )
			sb.append( " thread=\"" ).append( s ).append( "\"" );
	}
}
