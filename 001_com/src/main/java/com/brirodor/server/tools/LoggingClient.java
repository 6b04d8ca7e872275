/*
 * Connects to a remote report server as a logging client and passes received messages to a
 * receiver configured from a chosen logging section. Options give the profile path (default
 * server.ini) and the required section. The receiver is built from that section and must be
 * enabled; host, port and credentials come from the ClientLogging section. The client is started
 * and the call blocks until its thread ends, after which the receiver is stopped on every path.
 */
package com.brirodor.server.tools;

import com.elsatra.profile.Profile;
import com.elsatra.report.ReportClient;
import com.elsatra.report.ReportException;
import com.brirodor.server.logging.reporter.AbstractReportReceiver;
import com.brirodor.server.logging.reporter.ReporterFilter;
import com.brirodor.server.logging.reporter.ReporterManager;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.text.ParseException;

public class LoggingClient extends AbstractTool
{
	public static void main(String ... args)
	{
		main(LoggingClient.class, args);
	}

	/**
	 * Fallbacks used when Username or Password is absent from ClientLogging.
	 */
	private static final String 
		DEF_USERNAME = "Username", DEF_PASSWORD = "Password";
	
	@Override
	protected void execute(String[] args) throws ConfigurationException, ExecutionException
	{
		String profilePath = "server.ini";
		String loggingSection = null;
		
		if (args != null)
		{
			for (String arg : args)
			{
				if (arg != null)
				{
					int argLength = arg.length();
					// Arguments that do not start with '-' or are only two characters long are
					// skipped silently rather than rejected.
					if (argLength > 0 && arg.charAt(0) == '-' && argLength > 2)
					{
						switch (arg.charAt(1))
						{
							case 'i' : profilePath = arg.substring(2); break;
							case 's' : loggingSection = arg.substring(2); break;
							default: throw new ConfigurationException("invalid option: '" + arg);
						}
					}
				}
			}
		}
		
		if (loggingSection == null)
			throw new ConfigurationException("cannot work without a section");

		// load profile
		Profile serverProfile;
		try
		{
			serverProfile = new Profile(profilePath);
		}
		catch (IOException e)
		{
			throw new ConfigurationException("While parsing " + profilePath + " : " + e.getMessage());
		}
		catch (ParseException e)
		{
			throw new ConfigurationException("While parsing " + profilePath + " : " + e.getMessage());
		}
		
		if (!serverProfile.existsSection(loggingSection))
			throw new ConfigurationException("section '" + loggingSection + "' not found!");
		
		// Created outside the try so the finally block always has a receiver to stop.
		AbstractReportReceiver loggingReceiver = ReporterManager.newLoggingReceiver(serverProfile, loggingSection);

		try
		{
			if (!loggingReceiver.isEnabled()) throw new ConfigurationException("logging is not enabled in section '" + loggingSection + "'");
	
			// get configuration
			Configuration config = Configuration.valueOf(serverProfile, "ClientLogging");
			// Both a null configuration and a profile lacking the ClientLogging section are
			// rejected.
			if (config == null || !serverProfile.existsSection("ClientLogging"))
				throw new ConfigurationException("missing mandatory section ClientLogging");
	
			// Without a Host setting the client connects to the local machine.
			String host = config.getTrimmedValue("Host", "127.0.0.1");
			int port = config.getRequiredIntValue("Port");
			// Port is required; zero or negative values are refused before connecting.
			if (port <= 0) throw new ConfigurationException("invalid parameter Port: " + port);
			
			String username = config.getTrimmedValue("Username", DEF_USERNAME);
			String password = config.getTrimmedValue("Password", DEF_PASSWORD);

			try
			{
				// start
				ReportClient.startClient(ReporterFilter.FACTORY, host, port, 
						username, password, 
						loggingReceiver,
						loggingReceiver.getShow(), loggingReceiver.getHide()).join();
			}
			catch (InterruptedException e)
			{
				throw new ExecutionException("Report client thread interrupted");
			}
			catch (ReportException e)
			{
				throw new ExecutionException(e.getMessage());
			}
		}
		finally
		{
			// Runs on every exit, including configuration errors thrown after the receiver was
			// created.
			loggingReceiver.stop();
		}
	}
	
	@Override
	protected void printUsage()
	{
		logInfo("Receives and displays log messages from a remote BriroDor-Server instance.");
		logInfo();
		logInfo("java -classpath lib/rss.jar com.brirodor.server.tools.LoggingClient [-i<Profile>] -s<Section>");
		logInfo();
		logInfo("<Profile>  = Name and (relative) path of the initialisation file.");
		logInfo("<Section>  = Name of the logging section in the <Profile>. The logging section can be one of  the sections  [ConsoleLogging],  [FileLogging], [EmailLogging] or [EventLogging] described in chapter Logging (but not the [ClientLogging] and the [LoggingServer] section).");
	}
}
