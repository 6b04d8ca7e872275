/*
 * Converts a log file into CSV by matching each line against a regular expression taken from an
 * INI section. Command-line options select the INI file, section, log file and output file. The
 * settings give separator, quote char, trimming, a header and the regex, whose capturing-group
 * count must equal the header's item count. The header row is written first, then one row per line
 * where the regex finds a match, one field per capturing group. Input and output use the same
 * configured charset.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.csv.CsvWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts a given log file to a CSV format. On the basis of a regular 
 * expression the contents of log file will be analyzed for necessary 
 * information. All information will be then stored in a CSV file.
 * <p>
 * The INI file looks like this:
 * 
 * <pre>
 * Charset			= ANSI
 * Header			= "Date", "Time", "Thread", "Session", "Point", "Cause", "URL"
 * Regex				= ^(\d\d\.\d\d\.\d\d\d\d)\s+(\d\d:\d\d:\d\d)\s+\(([0-9A-F]+)\) Session "([0-9A-F]*)":\s+([^\r\n]+)\s+\[\d+:[^\]]*\]:\s+((URL "([0-9a-fA-F,]*)" is not supported)|([a-zA-Z0-9.]*(Exception|Error):?[^\r\n]*))
 * </pre>
 * </p>
 */
public class Log2Csv extends AbstractTool
{
	public static void main(String[] args)
	{
		main(Log2Csv.class, args);
	}
	
	@Override
	public void execute(String[] args) throws ConfigurationException, ExecutionException
	{
		// An empty section name stands for the INI file's default section.
		String iniFile = "log2csv.ini", section = "", logFile = null, outputFile = null;
		
		if (args != null)
		{ 
			for (String arg : args)
			{
				arg = SysTool.trim2Null(arg);
				if (arg != null)
				{
					// Each option is a dash, a letter and its value without a space, e.g.
					// "-lserver.log"; a bare "-l" fails the length test and is reported as an
					// invalid argument.
					if (arg.length() > 2 && arg.charAt(0) == '-')
					{
						switch (arg.charAt(1))
						{
							case 'i' : iniFile = arg.substring(2); break;
							case 's' : section = arg.substring(2); break;
							case 'l' : logFile = arg.substring(2); break;
							case 'o' : outputFile = arg.substring(2); break;
							default: 
								throw new ConfigurationException("unknown argument: " + arg);
						}
					}
					else
					{
						throw new ConfigurationException("invalid argument: " + arg);
					}
				}
			}
		}
		if (logFile == null)
		{
			throw new ConfigurationException("missing argument -l<log file>");
		}
		if (outputFile == null)
		{
			// E.g. "server.log" becomes "server.log.csv".
			outputFile = logFile + ".csv";
		}
		Configuration config;
		try
		{
			config = Configuration.valueOf(new Profile(iniFile), section);
		}
		catch (ParseException e)
		{
			throw new ConfigurationException("cannot read '" + iniFile + "' because of: " + e.getMessage());
		}
		catch (IOException e)
		{
			throw new ConfigurationException("cannot read '" + iniFile + "' because of: " + e.getMessage());
		}
		if (!config.existsSection())
		{
			throw new ConfigurationException("invalid argument -s" + section + ": section [" + section + "] not found in '" + iniFile + "'");
		}

		char sepChar = config.getValue("SepChar", ','), quoteChar = config.getValue("QuoteChar", '"');
		boolean doTrim = config.getValue("Trim", false);
		// The Header value is split with the same separator char that the CSV output uses.
		String[] header = config.getTrimmedRequiredCsvValues("Header", sepChar);
		Pattern regex = Pattern.compile(config.getTrimmedRequiredValue("Regex"));		

		// groupCount counts every capturing group in the pattern, nested ones included, regardless
		// of input, so an empty matcher is enough.
		int groupCount = regex.matcher("").groupCount();
		if (groupCount != header.length)
		{
			throw new ConfigurationException("invalid " + config.getParameter("Regex") + 
					" : the number of capturing groups (" + groupCount + ")" +
					" does not match the number of items in Header (" + header.length + ")");
		}

		Charset charset;
		try {
			// Without a Charset setting the platform default charset is used for both reading and
			// writing.
			charset = Charset.forName(config.getTrimmedValue("Charset", Charset.defaultCharset().toString()));
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("invalid " + config.getParameter("Charset") + "' : " + config.getValue("Charset"));
		}

		logInfo(String.format("starting conversion for '%s'/[%s] ...", iniFile, section));
		try 
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), charset));
			try
			{
				CsvWriter writer = new CsvWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile), charset)), sepChar, quoteChar, doTrim);
				try 
				{
					String line;
					String[] fields;
					long lines = 0, matchingLines = 0;
					
					writer.writeLine(header);
					while ((line = br.readLine()) != null)
					{
						++lines;
						Matcher matcher = regex.matcher(line);
						// find() needs only a match somewhere in the line unless the regex is
						// anchored; only the first match is used, lines without one are skipped,
						// and groups that took no part are passed on as null.
						if (matcher.find())
						{
							fields = new String[groupCount];
							for (int i = 0; i < groupCount; ++i)
							{
								fields[i] = matcher.group(i+1);
							}
							writer.writeLine(fields);
							++matchingLines;
						}
					}
					
					logInfo(String.format("read %,d lines from '%s' and written %,d matching lines to '%s'", lines, logFile, matchingLines, outputFile));
				} 
				finally 
				{
					// The writer is closed in its own finally before the reader, so each file is
					// closed even if the other side fails.
					writer.close();
				}
			}
			finally
			{
				br.close();
			}
		}
		catch (IOException e)
		{
			throw new ExecutionException(e.getMessage());
		}
	}

	@Override
	protected void printUsage()
	{
		logInfo("Converts the content of a log file into a CSV formatted file by the use of a regular expression.");
		logInfo();
		logInfo("java -classpath lib/rss.jar " + Log2Csv.class.getName() + " [-i<iniFile>] [-s<section>] -l<logFile> [-o<output file>]");
		logInfo();
		logInfo("<iniFile>     = Name and (relative or absolute) path of the initialization file.");
		logInfo("<section>     = Name of the section in <iniFile> where the conversion parameters are defined. If not specified, it will be assumed that the parameters are defined in the default section of the initialization file.");
		logInfo("<logFile>     = Name and (relative or absolute) path of the log file that should be converted to CSV. The newly created file will have the same name but with a \".csv\" extension.");
		logInfo("<output file> = Name and (relative or absolute) path of the output file that shall be generated. If not defined the file will have the same name as <log file> but with a '.csv' extension.");
	}
}
