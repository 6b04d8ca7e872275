package com.brirodor.server.tools;

import com.elsatra.profile.Profile;
import com.elsatra.profile.Section;
import com.brirodor.server.tools.report.HtmlReport;
import com.brirodor.server.tools.report.HtmlReport.Group;
import com.brirodor.server.tools.report.HtmlReport.Item;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.csv.CsvReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Converts a log file into a CSV file and generates timeseries chart for each section defined in the log2csv.ini file.
 * <p>
 * Arguments are:
 * <ul>
 * <li><code>-i<iniFile></code> [optional, default is <code>report.ini</code>] Name and (relative or absolute) path of
 * the initialization file.</li>
 * <li><code>-l<logFile/Dir></code> [mandatory] Name and (relative or absolute) path of the input Log file or directory
 * that contains the input Log files.</li>
 * <li><code>-o<outputDir></code> [optional, default is <code>out</code>] Name and (relative or absolute) path of the
 * directory that should contain the output HTML files.</li>
 * </ul>
 * <p>
 * The tools initialization file (<code>report.ini</code>) contains the following sections and parameters:
 *<p>
 * <code>[Environment] </code>
 * <ul>
 * <li><code>Log2CsvIni</code>Name and (relative or absolute) path of the initialization file which is used to convert
 * the LOG file to CSV. The default is <code>log2csv.ini</code>. For each section a chart will be generated.</li>
 * <li><code>ReportName</code> The report name that will be displayed in the HTML menu. The default is <code>Time
 * series</code>.</li>
 * <li><code>DateTimeFormat</code> Defines the pattern of the time stamp in the log file (see also
 * {@link java.text.SimpleDateFormat SimpleDateFormat}). The default is <code>HH:mm:ss</code>.</li>
 * <li><code>ValueAxisLabel</code> The label displayed for the y-axis. The default is <code>tpm</code>.</li>
 * <li><code>TimeAxisFormat</code> The format for the display of the time values on the x-axis. The default is
 * <code>HH:mm</code>. Please note that all values of a series that have the same time value will be calculated with the
 * AggregationFunction (default is SUM).</li>
 * <li><code>HideZeroTotals</code> If set to <code>true</code> series with a total of 0 will not occur in the legend.
 * The default is <code>false</code>.</li>
 * <li><code>ReplaceNameWithAlias</code> If set to <code>true</code> the alias names from the <code>[SeriesNames]
 * </code> sections are displayed in the legend. If <code>false</code> the aliases will be appended to the names. The
 * default is <code>false</code>.</li>
 * </ul>
 * <code>[SeriesNames] </code>
 * <p>
 * Additionally the <code>[SeriesNames]</code> section can be configured to rename the series names in the legend of
 * the chart.
 * <p>
 * <code>[&lt;chart&gt;] </code> Parameters that can be configured per chart are:
 * <ul>
 * <li><code>Title</code> The charts title (will be printed on top of the chart).</li>
 * <li><code>Description</code> The charts description (will be printed under the title).</li>
 * <li><code>TimeAxisFormat</code> The format for the display of the time values on the x-axis. The default is
 * <code>HH:mm</code>. Please note that all values of a series that have the same time value will be calculated with the
 * AggregationFunction (default is SUM).</li>
 * <li><code>ValueAxisLabel</code> The label displayed for the y-axis. The default is <code>tpm</code>.</li>
 * <li><code>AggregationFunction</code> Function to calculate a value from all values that have the same time period
 * (cf. <code>TimeAxisFormat</code>). Can be one of <code>SUM</code>, <code>AVG</code>, <code>MIN</code>,
 * <code>MAX</code>, <code>STDEV</code> or <code>VAR</code>.</li>
 * </ul>
 * <p>
 * Please note:<br>
 * The CSV file resulting from the <code>Log2Csv</code> transformation has to contain the following fields, which implies
 * that each section in log2csv.ini has <code>Header=time,series,value</code> (or in another order).<br>
 * <ul>
 * <li><code>series</code> Name of the meassured value. This name will occur in the legend.</li>
 * <li><code>time</code> Date and/or time stamp of logging. This field will be displayed on the x-axis of the line
 * chart.</li>
 * <li><code>value</code> The value that shall be displayed on the y-axis of the line chart.</li>
 * </ul>
 */
public class TimeseriesReport extends AbstractTool {
	/**
	 * Combines all values of one series within one bucket. SUM, AVG, MIN, VAR and STDEV return 0
	 * for null input.
	 */
	private enum AggregationFunction {
		SUM {
			@Override
			public double calc(List<Double> data) {
				double result = 0.0;
				if (data != null) {
					for (Double d : data) {
						result += d.doubleValue();
					}
				}
				return result;
			}
		},

		AVG {
			@Override
			public double calc(List<Double> data) {
				// Averages over the list size. Null yields 0 instead of dividing.
				return data == null ? 0.0 : SUM.calc(data) / data.size();
			}
		},

		MIN {
			@Override
			public double calc(List<Double> data) {
				double result = Double.MAX_VALUE;
				if (data != null) {
					for (Double d : data) {
						result = Math.min(result, d.doubleValue());
					}
				} else {
					result = 0.0;
				}
				return result;
			}
		},

		MAX {
			@Override
			public double calc(List<Double> data) {
				double result = -Double.MAX_VALUE;
				if (data != null) {
					for (Double d : data) {
						result = Math.max(result, d.doubleValue());
					}
				}
				return result;
			}
		},

		STDEV {
			@Override
			public double calc(List<Double> data) {
				return Math.sqrt(VAR.calc(data));
			}
		},

		/**
		 * Sample variance, dividing by n - 1. Null or fewer than two values give 0. For 2 and 4
		 * the mean is 3, the squared deviations add up to 2, and 2 / 1 = 2. STDEV is then about
		 * 1.41, which the chart shows as 1.
		 */
		VAR {
			@Override
			public double calc(List<Double> data) {
				double result = 0.0;
				if (data != null && data.size() > 1) {
					double avg = AVG.calc(data);
					for (Double d : data) {
						result += Math.pow(d.doubleValue() - avg, 2.0);
					}
					result /= data.size() - 1;
				}
				return result;
			}
		},
		;

		abstract public double calc(List<Double> data);
	}

	/**
	 * Static main()-method to allow running the tool from command-line.
	 *
	 * @param args Command-line arguments.
	 */
	public static void main(String... args) {
		main(TimeseriesReport.class, args);
	}

	@Override
	public void execute(String[] args) throws ConfigurationException, ExecutionException {
		// Between one and eight arguments are accepted.
		if (args == null || args.length < 1 || args.length > 8) throw new ConfigurationException("wrong number of arguments");

		String iniFile = "report.ini";
		String logFileValue = null;
		String outDirValue = "out";

		for (int i = 0; i < args.length; ++i) {
			{
				String arg = args[i].trim();
				if (arg.isEmpty() || arg.charAt(0) != '-') throw new ConfigurationException("invalid argument " + arg);
				// A key must be followed by a value, so a bare "-l" is rejected.
				if (arg.length() <= 2) throw new ConfigurationException("incomplete argument " + arg);
			}

			char key = args[i].charAt(1);
			String value = args[i].trim().substring(2);
			// Keys other than i, l and o are ignored.
			switch (key) {
			case 'i':
				iniFile = value;
				break;

			case 'l':
				logFileValue = value;
				break;

			case 'o':
				outDirValue = value;
				break;
			}
		}

		// -l is the only mandatory argument. The others keep the defaults set above.
		if (logFileValue == null) throw new ConfigurationException("missing mandatory parameter -l<logFile>");

		File logFile = new File(logFileValue);
		if (!logFile.exists()) throw new ConfigurationException("the logFile '" + logFile.getAbsolutePath()
				+ "' does not exist");
		// A directory contributes every entry returned by listFiles. Each file yields one chart
		// per section.
		File[] logFiles = logFile.isFile() ? new File[] { logFile } : logFile.listFiles();

		File outDir = new File(outDirValue);
		if (outDir.isFile()) throw new ConfigurationException("invalid parameter -o<outputDir>: " + outDir
				+ " is a file, but a directory is expected");

		Profile profile;
		try {
			profile = new Profile(iniFile);
		} catch (IOException e) {
			throw new ConfigurationException("could not read initialization file '" + iniFile + "': " + e.getMessage());
		} catch (ParseException e) {
			throw new ConfigurationException("could not read initialization file '" + iniFile + "': " + e.getMessage());
		}

		Section envSection = profile.getSection("Environment");
		String csvIni = envSection.getValue("Log2CsvIni", "log2csv.ini");
		String reportName = envSection.getValue("ReportName", "Time series");
		SimpleDateFormat dateTimeFormat;
		try {
			dateTimeFormat = new SimpleDateFormat(envSection.getValue("DateTimeFormat", "HH:mm:ss"));
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("[Environment] invalid configuration value for parameter 'DateTimeFormat': "
					+ envSection.getValue("DateTimeFormat"));
		}
		String valueAxisLabel = envSection.getValue("ValueAxisLabel", "tpm");
		SimpleDateFormat timeFormat;
		try {
			timeFormat = new SimpleDateFormat(envSection.getValue("TimeAxisFormat", "HH:mm"));
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("[Environment] invalid configuration value for parameter 'TimeAxisFormat': "
					+ envSection.getValue("TimeAxisFormat"));
		}
		// Any value other than "true", ignoring case, means false.
		boolean hideZeroTotals = Boolean.parseBoolean(envSection.getValue("HideZeroTotals", "false"));
		boolean replaceNameWithAlias = Boolean.parseBoolean(envSection.getValue("ReplaceNameWithAlias", "false"));

		Section namesSection = profile.getSection("SeriesNames");
		// With no [SeriesNames] section the map stays empty, and every series keeps its own name.
		Map<String, String> namesMap = new HashMap<>();
		if (namesSection != null) {
			for (Entry<String, String> entry : namesSection.getEntries()) {
				namesMap.put(entry.getKey(), entry.getValue());
			}
		}
		Profile csvProfile;
		try {
			csvProfile = new Profile(csvIni);
		} catch (IOException e) {
			throw new ConfigurationException("could not read initialization file '" + csvIni + "': " + e.getMessage());
		} catch (ParseException e) {
			throw new ConfigurationException("could not read initialization file '" + csvIni + "': " + e.getMessage());
		}

		// The output directories are created before HtmlReport and the chart files are written
		// into them.
		if (!outDir.exists()) {
			outDir.mkdirs();
		}

		// All CSV, JS and chart HTML files go into this subdirectory, named
		// "<logfile>.<section>.csv" plus extensions.
		File outDir2 = new File(outDir, "timeseries");
		if (!outDir2.exists()) {
			outDir2.mkdir();
		}

		try {
			HtmlReport htmlRep = new HtmlReport(outDir);
			Group itemGroup = htmlRep.getMenu(reportName).getGroup(reportName);
			Log2Csv log2csv = new Log2Csv();
			for (File log : logFiles) {
				for (Section cfgSection : csvProfile.getSections().values()) {
					// Only named sections of the log2csv profile produce a chart.
					if (!cfgSection.getName().equals("")) {
						// csv file that receives the data of this section
						File csvFile = new File(outDir2, log.getName() + "." + cfgSection.getName() + ".csv");

						// run log2csv
						String[] log2csvArgs = { "-s" + cfgSection.getName(), "-l" + log, "-o" + csvFile, "-i" + csvIni };
						// Writes the CSV file that readData reads below, so it has to run first.
						// The same Log2Csv instance is reused for every log file and section.
						log2csv.execute(log2csvArgs);

						logInfo("reading configuration");
						Configuration csvCfg = Configuration.valueOf(csvProfile, cfgSection.getName());
						char separatorChar = csvCfg.getValue("SepChar", ',');
						char stringDelimiter = csvCfg.getValue("StringDelim", '\"');
						boolean trim = csvCfg.getValue("Trim", false);

						String cfgValueAxisLabel = valueAxisLabel;
						String cfgTitle = cfgSection.getName();
						String cfgDescription = "(" + log.getName() + ")";
						SimpleDateFormat cfgTimeFormat = timeFormat;
						AggregationFunction aggregationFunction = AggregationFunction.SUM;
						// check if a individual config for this section is present
						Configuration individualChartCfg = Configuration.valueOf(profile, cfgSection.getName());
						if (individualChartCfg != null) {
							cfgValueAxisLabel = individualChartCfg.getValue("ValueAxisLabel", cfgValueAxisLabel);
							cfgTitle = individualChartCfg.getValue("Title", cfgTitle);
							cfgDescription = individualChartCfg.getValue("Description", cfgDescription);
							try {
								// Falls back to the Environment pattern. The result decides both
								// the bucket size in readData and the step size in
								// createJqxChartJson, so both must get this same format.
								cfgTimeFormat = new SimpleDateFormat(individualChartCfg.getValue("TimeAxisFormat", cfgTimeFormat.toPattern()));
							} catch (IllegalArgumentException e) {
								throw new ConfigurationException("[" + cfgSection.getName() + "] invalid configuration value for parameter 'TimeAxisFormat': "
										+ individualChartCfg.getValue("TimeAxisFormat"));
							}
							try {
								String csvCfgVal = individualChartCfg.getValue("AggregationFunction", aggregationFunction.name());
								// Enum lookup is case-sensitive, so the value must be written
								// exactly as SUM, AVG, MIN, MAX, STDEV or VAR.
								aggregationFunction = AggregationFunction.valueOf(csvCfgVal);
							} catch (IllegalArgumentException e) {
								throw new ConfigurationException("[" + cfgSection.getName() + "] invalid configuration value for parameter 'AggregationFunction': "
										+ individualChartCfg.getValue("AggregationFunction"));
							}
						}

						logInfo("reading input file");
						// The timestamp format parses the log time field. The chart format only
						// defines the buckets.
						TimeSeries timeSeries = readData(csvFile, separatorChar, stringDelimiter, trim, namesMap, cfgTimeFormat, dateTimeFormat);
						logInfo("creating time series collection");
						// write timeseries to JSON file
						createJqxChartJson(outDir2, timeSeries, csvFile, cfgTitle, cfgDescription, cfgValueAxisLabel, cfgTimeFormat, replaceNameWithAlias, hideZeroTotals,
								aggregationFunction);
						logInfo("creating chart");
						// The page loads "<csv>.js" from its own directory, so the script must be
						// written next to it, as createJqxChartJson does.
						createJqxChartHtml(outDir2, csvFile);

						// The link is relative to outDir, matching the files written into outDir2.
						Item item = new HtmlReport.Item(cfgSection.getName(), outDir2.getName() + "/" + csvFile.getName() + ".html");
						itemGroup.addItem(item);
					}
				}

			}

			logInfo("generating report");
			htmlRep.generate();
			logInfo("report created");
		} catch (IOException e) {
			throw new ExecutionException("failed to create report: " + e.getMessage());
		}
	}

	private void createJqxChartHtml(File outDir, File chartData) throws FileNotFoundException, IOException {
		PrintWriter html = new PrintWriter(new File(outDir, chartData.getName() + ".html"), "UTF-8");
		try {
			html.println("<!DOCTYPE html>");
			html.println("<html>");
			html.println();
			html.println("  <head>");
			html.println("    <meta charset=\"UTF-8\">");
			// Relative ../ links assume the page sits one directory below the report root, here
			// outDir/timeseries.
			html.println("    <link rel='stylesheet' type='text/css' href='../styles/rss.css'>");
			html.println("    <link rel='stylesheet' type='text/css' href='../styles/chart.css'>");
			html.println("    <link rel='stylesheet' href='../jqwidgets/styles/jqx.base.css' type='text/css' />");
			html.println("    <script type='text/javascript' src='../scripts/jquery-1.11.1.min.js'></script>");
			html.println("    <script type='text/javascript' src='../jqwidgets/jqxcore.js'></script>");
			html.println("    <script type='text/javascript' src='../jqwidgets/jqxdata.js'></script>");
			html.println("    <script type='text/javascript' src='../jqwidgets/jqxdraw.js'></script>");
			html.println("    <script type='text/javascript' src='../jqwidgets/jqxchart.core.js'></script>");
			html.println("    <script type='text/javascript' src='" + chartData.getName() + ".js'></script>");
			html.println("    <script type='text/javascript' src='../scripts/chart.js'></script>");
			html.println("    <title>BriroDor-Server Time series report</title>");
			html.println("  </head>");
			html.println();
			html.println("  <body>");
			html.println("    <div id='chartContainer' style='width:94%;height:94%;position:absolute;left:3%;top:3%'>");
			html.println("    </div>");
			html.println("  </body>");
			html.println();
			html.println("</html>");
		} finally {
			html.close();
		}
	}

	private void createJqxChartJson(File outDir, TimeSeries timeSeries, File chartData, String title, String description, String valueAxisLabel, SimpleDateFormat timeFormat,
			boolean replaceNameWithAlias, boolean hideZeroTotals, AggregationFunction aggregationFunction) throws FileNotFoundException, IOException {
		PrintWriter json = new PrintWriter(new File(outDir, chartData.getName() + ".js"), "UTF-8");
		try {
			json.println("var title = \"" + HtmlReport.escapeJsString(title) + "\";");
			json.println("var description = \"" + HtmlReport.escapeJsString(description) + "\";");
			json.println("var valueAxisLabel = \"" + HtmlReport.escapeJsString(valueAxisLabel) + "\";");

			// one data record per unit of the time axis
			TimeUnit timeUnit = getTimeUnit(timeFormat);
			long stepSize = timeUnit.toMillis(1);

			json.println("var data = [");

			int counter = 0;
			// Emits one record for every time unit from the first to the last bucket. Gaps get 0
			// for each series. With HH:mm, buckets 10:00 and 10:03 give four records, stepping
			// 60000 ms. A record is found only when minTime plus a whole number of steps equals a
			// key created in TimeSeries.add. If nothing was read, minTime stays above maxTime and the data
			// array stays empty.
			for (long minute = timeSeries.getMinTime(); minute <= timeSeries.getMaxTime(); minute += stepSize) {
				Date time = new Date(minute);
				// Same separator rule for the data records.
				if (counter > 0) {
					json.println(",");
				}
				json.print("  { Time: \"");
				json.print(timeFormat.format(time));
				json.print("\"");

				TreeMap<String, List<Double>> dataLine = timeSeries.getData().get(time);
				// The series come from a TreeMap, so every record lists them in the same
				// alphabetical order as the datafields and series arrays below. Data records
				// always include all series, even those hidden from the legend.
				for (String series : timeSeries.getSeriesTotals().keySet()) {
					json.print(", \"");
					json.print(HtmlReport.escapeJsString(series));
					json.print("\": ");
					// The aggregated double is rounded to the nearest long, then narrowed to int.
					// AVG of 3 and 4 is 3.5, which is emitted as 4.
					json.print(dataLine == null ? 0 : Long.valueOf(Math.round(aggregationFunction.calc(dataLine.get(series)))).intValue());
				}
				json.print(" }");
				++counter;
			}

			if (counter > 0) {
				json.println();
			}
			json.println("];");

			json.println("var source = {");
			json.println("  datatype: \"json\",");
			json.println("  datafields: [");
			json.print("    { name: \"Time\" }");
			for (Entry<String, Long> e : timeSeries.getSeriesTotals().entrySet()) {
				// Hidden series are left out of both datafields and series, so the two arrays stay
				// in step.
				if (hideZeroTotals && e.getValue().longValue() == 0) {
					logInfo("skipped '" + e.getKey() + "' with zero total");
					continue;
				}
				json.println(",");
				json.print("    { name: \"" + HtmlReport.escapeJsString(e.getKey()) + "\" }");
			}

			json.println();
			json.println("  ],");
			json.println("  localdata: data");
			json.println("};");

			json.println("var series = [");
			// A comma goes before every entry except the first, which keeps the JavaScript array
			// free of a trailing comma.
			int counter2 = 0;
			for (Entry<String, Long> e : timeSeries.getSeriesTotals().entrySet()) {
				if (hideZeroTotals && e.getValue().longValue() == 0) continue;
				if (counter2 > 0) {
					json.println(",");
				}
				json.print("    { dataField: \"" + HtmlReport.escapeJsString(e.getKey()) + "\", displayText: \""
						+ HtmlReport.escapeJsString(timeSeries.getSeriesFullName(e.getKey(), replaceNameWithAlias)) + "\", lineWidth: 1 }");
				++counter2;
			}
			if (counter2 > 0) {
				json.println();
			}
			json.println("];");
		} finally {
			json.close();
		}
	}

	private TimeSeries readData(File csvFile, char separatorChar, char stringDelimiter, boolean trim, Map<String, String> namesMap, SimpleDateFormat timeFormat, SimpleDateFormat dateTimeFormat)
			throws ExecutionException {
		TimeSeries timeSeries = new TimeSeries(namesMap, timeFormat);
		try {
			CsvReader reader = new CsvReader(new InputStreamReader(new FileInputStream(csvFile)), separatorChar, stringDelimiter, trim, false);
			try {
				String[] header = reader.readLine();
				// An empty CSV file is rejected before any column lookup.
				if (header == null) throw new ExecutionException("no header line found");

				int seriesIndex = getHeaderIndex(header, "series");
				int timeIndex = getHeaderIndex(header, "time");
				int valueIndex = getHeaderIndex(header, "value");
				long counter = 0;

				// NumberFormat.parse reads the leading number and ignores any trailing text.
				NumberFormat numberFormat = NumberFormat.getInstance();

				String[] line = reader.readLine();
				while (line != null) {
					// Every record must have as many fields as the header. A short or long line
					// aborts the whole file.
					if (line.length != header.length) throw new ExecutionException("number of record fields " + line.length + " does not match number of header fields " + header.length);

					String series = line[seriesIndex];

					// Values are truncated to int before aggregation. NumberFormat uses the
					// default locale, so "2.7" becomes 2 where the dot is the decimal separator. A
					// locale with grouping dots reads it differently.
					timeSeries.add(dateTimeFormat.parse(line[timeIndex]), series, Integer.valueOf(numberFormat.parse(line[valueIndex]).intValue()));
					++counter;
					line = reader.readLine();
				}
				logInfo(String.format("processed %,d records, found  %,d series", counter, timeSeries.getSeriesTotals().size()));
			} catch (NumberFormatException e) {
				throw new ExecutionException("value is not a number: " + e.getMessage());
			} catch (ParseException e) {
				throw new ExecutionException("time value is not a time: " + e.getMessage());
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new ExecutionException(e.getMessage());
		}
		return timeSeries;
	}

	/**
	 * Header names match case-insensitively, and the first match wins.
	 */
	private int getHeaderIndex(String[] header, String name) throws ExecutionException {
		for (int i = 0; i < header.length; ++i) {
			if (header[i].equalsIgnoreCase(name)) return i;
		}
		throw new ExecutionException("invalid csv file - could not find field '" + name + "'");
	}

	@Override
	protected void printUsage() {
		logInfo("Converts a log file into a CSV file and generates timeseries line charts for each section defined in the log2csv.ini file.");
		logInfo();
		logInfo("java -classpath 'lib/*'" + TimeseriesReport.class.getName() + "[-i<iniFile>] -l<logFile/Dir> [-o<outputDir>]");
		logInfo();
		logInfo("<iniFile>     = Name and (relative or absolute) path of the initialization file. The default is 'report.ini'.");
		logInfo("<logFile/Dir> = Name and (relative or absolute) path of the log file that shall be scanned."
				+ " If the value denotes a directory all files in the directory will be scanned."
				+ " This parameter is mandatory.");
		logInfo("<outputDir>   = Name and (relative or absolute) path of the directory that should contain the output HTML files. The default is 'out'.");
		logInfo();
		logInfo("The tools initialization file (report.ini) contains the following sections and parameters:");
		logInfo();
		logInfo("  [Environment]");
		logInfo("  Log2CsvIni             = Name and (relative or absolute) path of the initialization file which is used to convert the LOG file to CSV." +
				" The default is 'log2csv.ini'. For each section a chart will be generated.");
		logInfo("  ReportName             = The name of the generated report. The default is 'Time series'.");
		logInfo("  DateTimeFormat         = The format of the time value. The default is 'HH:mm:ss'.");
		logInfo("  ValueAxisLabel         = The label displayed for the y-axis. The default is 'tpm'.");
		logInfo("  TimeAxisFormat         = The format for the display of the time values on the x-axis. The default is 'HH:mm'."
				+ " Please note that all values of a series that have the same time value will be calculated"
				+ " with the AggregationFunction (default is SUM).");
		logInfo("  HideZeroTotals         = If set to 'true' series with a total of 0 will not occur in the legende. The default is 'false'.");
		logInfo("  ReplaceNameWithAlias   = If set to 'true' the alias names from the [SeriesNames] sections are displayed in the legend."
				+ " If 'false' the aliases will be appended to the names. The default is 'false'.");
		logInfo();
		logInfo("The CSV file resulting from the Log2Csv transformation has to contain the following fields,"
				+ " which implies that each section in log2csv.ini has"
				+ " Header=time,series,value (or in another order).");
		logInfo();
		logInfo("| series | Name of the meassured value. This name will occur in the legend.");
		logInfo("| time   | Date and/or time stamp of logging. This field will be displayed on the x-axis of the line chart.");
		logInfo("| value  | The value that shall be displayed on the y-axis of the line chart.");
		logInfo();
		logInfo("Additionally the [SeriesNames] section can be configured to rename the series names in the legend of the chart");
		logInfo("  [SeriesNames]");
		logInfo("  <series> = <alias>");
		logInfo();
		logInfo("Parameters that can be configured per chart");
		logInfo("  [<chart>]");
		logInfo("  Title                  = The charts title (will be printed on top of the chart).");
		logInfo("  Description            = The charts description (will be printed under the title)");
		logInfo("  TimeAxisFormat         = The format for the display of the time values on the x-axis. The default is 'HH:mm'."
				+ " Please note that all values of a series that have the same time value will be calculated"
				+ " with the AggregationFunction (default is SUM).");
		logInfo("  ValueAxisLabel         = The label displayed for the y-axis. The default is 'tpm'.");
		logInfo("  AggregationFunction    = Function to calculate a value from all values that have the same time period"
				+ " (cf. TimeAxisFormat). Can be one of SUM, AVG, MIN, MAX, STDEV or VAR.");
		logInfo();
	}

	/**
	 * Picks the finest field the pattern contains, so the test order matters. S must be tested
	 * before s, and s before m. Month M does not count as minutes. HH:mm gives MINUTES, HH:mm:ss
	 * gives SECONDS, and a pattern with none of the listed letters throws
	 * IllegalArgumentException.
	 */
	private TimeUnit getTimeUnit(SimpleDateFormat timeFormat) {
		// create time period
		TimeUnit timeUnit;
		String pattern = timeFormat.toPattern();
		if (pattern.indexOf("S") != -1) {
			timeUnit = TimeUnit.MILLISECONDS;
		} else if (pattern.indexOf("s") != -1) {
			timeUnit = TimeUnit.SECONDS;
		} else if (pattern.indexOf("m") != -1) {
			timeUnit = TimeUnit.MINUTES;
		} else if (pattern.indexOf("h") != -1 || pattern.indexOf("H") != -1 || pattern.indexOf("k") != -1 || pattern.indexOf("K") != -1) {
			timeUnit = TimeUnit.HOURS;
		} else if (pattern.indexOf("d") != -1 || pattern.indexOf("D") != -1 || pattern.indexOf("E") != -1 || pattern.indexOf("F") != -1) {
			timeUnit = TimeUnit.DAYS;
		} else {
			throw new IllegalArgumentException("time pattern is not valid");
		}
		return timeUnit;
	}

	/**
	 * Collects the values of one chart, grouped by truncated time and then by series name.
	 */
	private static final class TimeSeries {
		private final Map<String, String> namesMap;
		private final SimpleDateFormat timeFormat;
		private final TreeMap<String, Long> seriesMap = new TreeMap<String, Long>();
		private final TreeMap<Date, TreeMap<String, List<Double>>> dataMap = new TreeMap<Date, TreeMap<String, List<Double>>>();
		private long minTime = Long.MAX_VALUE;
		private long maxTime = Long.MIN_VALUE;

		public TimeSeries(Map<String, String> namesMap, SimpleDateFormat timeFormat) {
			this.namesMap = namesMap;
			this.timeFormat = timeFormat;
		}

		public void add(Date time, String series, Integer value) {
			// Totals add up the raw values across all buckets and serve only to list series and to
			// decide which ones HideZeroTotals hides. A series with +5 and -5 totals 0 and is
			// hidden as well.
			Long count = seriesMap.get(series);
			if (count == null) {
				count = Long.valueOf(value.longValue());
				logInfo("new series '" + getSeriesFullName(series, false) + "' found");
			} else {
				count = Long.valueOf(count.longValue() + value.longValue());
			}
			seriesMap.put(series, count);

			try {
				// translate the given date to the smallest relevant datetime value
				Date timeValue = timeFormat.parse(timeFormat.format(time));

				TreeMap<String, List<Double>> countMap = dataMap.get(timeValue);
				if (countMap == null) {
					countMap = new TreeMap<>();
					dataMap.put(timeValue, countMap);
				}
				List<Double> values = countMap.get(series);
				if (values == null) {
					values = new LinkedList<Double>();
					countMap.put(series, values);
				}
				values.add(Double.valueOf(value.intValue()));

				// Tracks the bounds of the truncated bucket times rather than the raw timestamps,
				// so the loop in createJqxChartJson starts exactly on a key.
				minTime = Math.min(timeValue.getTime(), minTime);
				maxTime = Math.max(timeValue.getTime(), maxTime);
			} catch (ParseException e) {
				// should never occur, since we use the same (!) date format for parsing
				// as we used for formatting
				throw new RuntimeException(e);
			}
		}

		public TreeMap<Date, TreeMap<String, List<Double>>> getData() {
			return dataMap;
		}

		public TreeMap<String, Long> getSeriesTotals() {
			return seriesMap;
		}

		public long getMinTime() {
			return minTime;
		}

		public long getMaxTime() {
			return maxTime;
		}

		public String getSeriesFullName(String series, boolean replaceNameWithAlias) {
			String shortName = namesMap.get(series);
			// Without an alias the raw name is used. Otherwise the alias either replaces the name
			// or follows it, as in "cpu - Processor".
			return shortName == null ? series : replaceNameWithAlias ? shortName : series + " - " + shortName;
		}
	}
}
