/*
 * Tests Log2Csv and the two HTML report tools, each run as a child JVM in a temporary folder.
 * writePerformanceLog writes a log with one non-matching line and four PC lines, plus a Log2Csv
 * section that turns them into six CSV columns. The report tests run on the class path that
 * reportJar builds, with a fresh jar holding the report classes and web files placed first. The
 * timeseries test writes its own log and checks the per-minute aggregates in the generated
 * JavaScript data files.
 */
package com.brirodor.server.tools;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.tools.ToolRun.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Log2Csv and the HTML report tools on a log written here. */
public class ReportToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A class path whose first entry is a jar with the report classes and the web/ tree, as in
	 * rss.jar (where web/scripts holds the script libraries): HtmlReport copies web/ out of its jar.
	 * The entries are compressed with their sizes after the data, as the JDK's jar tool writes them.
	 */
	static String reportJar(File dir) throws Exception {
		// The jar goes into the test's own folder, so each test builds and uses its own.
		File jar = new File(dir, "report.jar");
		// Tracks names already written, since one path can lie in several class path entries and
		// ZipOutputStream throws on a duplicate entry name.
		Set<String> names = new HashSet<>();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
			// web/scripts/ is written first as an empty directory entry so the jar always has it.
			// The walk below skips it because the name was never put into names.
			add(out, "web/scripts/", new byte[0]);
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
				Path root = Paths.get(entry);
				// Only these two trees are copied, and only from class path entries that are
				// directories; jar entries on the class path fail the isDirectory check.
				for (String sub : new String[] { "com/brirodor/server/tools/report", "web" }) {
					if (!Files.isDirectory(root.resolve(sub))) continue;
					try (Stream<Path> files = Files.walk(root.resolve(sub))) {
						for (Path f : (Iterable<Path>) files::iterator) {
							// Names are relative to the class path root, use '/' separators, and
							// end in '/' for directories, as zip directory entries need.
							String name = root.relativize(f).toString().replace('\\', '/') + (Files.isDirectory(f) ? "/" : "");
							if (names.add(name) && !name.equals("web/scripts/")) add(out, name, Files.isDirectory(f) ? new byte[0] : Files.readAllBytes(f));
						}
					}
				}
			}
		}
		// With the jar first, its copies of the report classes are loaded before the same classes
		// further down the class path.
		return jar.getPath() + File.pathSeparator + System.getProperty("java.class.path");
	}

	private static void add(ZipOutputStream out, String name, byte[] data) throws Exception {
		// putNextEntry closes the previous entry, so no closeEntry call is needed between entries.
		out.putNextEntry(new ZipEntry(name));
		out.write(data);
	}

	private File file(String name) {
		return new File(tmp.getRoot(), name);
	}

	private void writePerformanceLog() throws Exception {
		// The six Regex groups fill the six Header columns in order.
		write(file("log2csv.ini"), "[PC]\nHeader=name,trx,ms,avg,min,max\nRegex=PC name=(\\S+) trx=(\\d+) ms=(\\d+) avg=([\\d.]+) min=(\\d+) max=(\\d+)\n");
		// Five lines: the start line, which does not match, and four PC lines, three for P1 (the
		// project and two plugins) and one for P2.
		write(file("perf.log"), "10:00:00 server started\n10:01:00 PC name=project.P1 trx=10 ms=100 avg=10.0 min=1 max=20\n"
				+ "10:01:00 PC name=plugin.P1.x.Score trx=10 ms=60 avg=6.0 min=1 max=9\n10:01:00 PC name=plugin.P1.y.Concat trx=10 ms=30 avg=3.0 min=1 max=5\n"
				+ "10:01:00 PC name=project.P2 trx=5 ms=50 avg=10.0 min=2 max=30\n");
	}

	@Test
	public void log2CsvWritesTheMatchingLines() throws Exception {
		writePerformanceLog();
		// -s names the ini section, -l the log and -o the CSV: five lines read, four matched.
		assertRun(run(tmp.getRoot(), "Log2Csv", "-sPC", "-lperf.log", "-operf.csv"), 0,
				"read 5 lines from 'perf.log' and written 4 matching lines to 'perf.csv'");
		String csv = read(file("perf.csv"));
		assertTrue(csv, csv.startsWith("name,trx,ms,avg,min,max") && csv.contains("project.P1,10,100,10.0,1,20") && csv.contains("plugin.P1.y.Concat,10,30,3.0,1,5"));
	}

	@Test
	public void performanceCounterReportWritesTablesAndChartsPerProject() throws Exception {
		writePerformanceLog();
		write(file("pcreport.ini"), "Log2CsvSection=PC\nReportName=Perf\nCut=0\nShowMisc=true\n");
		// startWith runs the tool on reportJar's class path; html is the output folder.
		assertRun(ToolRun.startWith(reportJar(tmp.getRoot()), tmp.getRoot(), "PerformanceCounterReport", "-lperf.log", "-ohtml").finish(), 0);
		File pc = file("html/performanceCounter");
		assertTrue(new File(pc, "perf.log.PC.csv").isFile() && new File(pc, "allProjects.html").isFile());
		String all = read(new File(pc, "allProjects_table.js"));
		assertTrue(all, all.contains("P1") && all.contains("P2"));
		String p1 = read(new File(pc, "P1_table.js"));
		// P1's table must name both of its plugins, Score and Concat, and a Misc. entry.
		assertTrue(p1, p1.contains("Score") && p1.contains("Concat") && p1.contains("Misc."));
		String menu = read(file("html/scripts/menu.js"));
		assertTrue(menu, menu.startsWith("var menus = [") && menu.contains("title : \"Perf\"") && menu.contains("performanceCounter/allProjects.html"));
		assertTrue(file("html/styles/rss.css").length() > 0);
	}

	@Test
	public void timeseriesReportAggregatesEachSeriesPerMinute() throws Exception {
		// One Header/Regex pair is used for two sections, so Trx and Low read the same lines and
		// differ only in their report settings.
		String trx = "Header=time,series,value\nRegex=^(\\d\\d:\\d\\d:\\d\\d) TRX (\\S+) (\\d+)$\n";
		write(file("ts2csv.ini"), "[Trx]\n" + trx + "[Low]\n" + trx);
		// P1 gets the display name "one", shown as "P1 - one"; P2 has none.
		write(file("report.ini"), "[Environment]\nLog2CsvIni=ts2csv.ini\nReportName=Load\n[SeriesNames]\nP1=one\n[Trx]\nTitle=Transactions\nAggregationFunction=SUM\n"
				+ "[Low]\nTitle=Lowest \"per\" minute\nAggregationFunction=MIN\n");
		// Per minute: 10:00 has P1 values 3 and 2, 10:01 has P2 value 4, 10:02 has no line, and
		// 10:03 has P1 value 1.
		write(file("logs/trx.log"), "10:00:05 TRX P1 3\n10:00:40 TRX P1 2\n10:01:10 TRX P2 4\n10:03:00 TRX P1 1\n");
		// -l names a folder here; each log in it gets one data file per section.
		assertRun(ToolRun.startWith(reportJar(tmp.getRoot()), tmp.getRoot(), "TimeseriesReport", "-llogs", "-oout").finish(), 0, "report created");
		String js = read(file("out/timeseries/trx.log.Trx.csv.js"));
		assertTrue(js, js.contains("var title = \"Transactions\";") && js.contains("displayText: \"P1 - one\""));
		// SUM gives P1 3 + 2 = 5 at 10:00. The empty minute 10:02 still gets a row, with 0 for
		// both series.
		assertTrue(js, js.contains("var data = [\n  { Time: \"10:00\", \"P1\": 5, \"P2\": 0 },\n  { Time: \"10:01\", \"P1\": 0, \"P2\": 4 },\n"
				+ "  { Time: \"10:02\", \"P1\": 0, \"P2\": 0 },\n  { Time: \"10:03\", \"P1\": 1, \"P2\": 0 }\n];"));
		assertTrue(read(file("out/scripts/menu.js")).contains("timeseries/trx.log.Trx.csv.html"));
		// a series without values in a minute shows 0 there with MIN too, and quotes in the title are escaped
		js = read(file("out/timeseries/trx.log.Low.csv.js"));
		// MIN of 3 and 2 gives P1 2 at 10:00, and P2, which has no value then, shows 0.
		assertTrue(js, js.contains("var title = \"Lowest \\\"per\\\" minute\";") && js.contains("{ Time: \"10:00\", \"P1\": 2, \"P2\": 0 }"));
	}
}
