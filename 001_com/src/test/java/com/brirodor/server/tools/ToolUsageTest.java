package com.brirodor.server.tools;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each tool started through Starter with a missing or wrong argument: its message, usage and exit code. */
public class ToolUsageTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** Tool and arguments, exit code, then texts the output must hold ("USAGE:" is AbstractTool's usage header). */
	private static final Object[][] CASES = {
		{ "CheckDatabase", 1, "wrong number of arguments 0, expected 1 or 2", "[<IniFile>] <DatabaseSection>" },
		{ "ClusterListener -inone.ini", 1, "none.ini", "USAGE:" },
		{ "Csv2Http -ox.http", 1, "missing mandatory parameter -i<InputCsvFile>", "-i<InputCsvFile> [-o<OutputHttpFile>]" },
		{ "Csv2Xml", 1, "wrong number of arguments 0, expected 2", "<CsvFile> <XmlFile>" },
		{ "CsvFileDispatcher", 1, "wrong number of arguments", "USAGE:" },
		{ "CsvTestClient -p", 1, "incomplete parameter -p", "[-i<testclient.ini>] [-h<host>] [-p<port>]" },
		{ "CucRevisionDiff -lleft.xml", 1, "missing argument -r<rightFile>", "-l<leftFile> -r<rightFile> [-o<outputDir>]" },
		{ "CucRevisionMigration", 1, "wrong number of parameters 0, expected 1", "USAGE:" },
		{ "ExportCucInterface -ePDF", 1, "Incorrect export type -e<ExportType>. Only HTML or XML are supported, not PDF", "[-e<ExportType>]" },
		{ "File2Diff -la -rb", 1, "missing argument -h<htmlDiffFile>", "-l<leftFile> -r<rightFile> -h<htmlDiffFile> [-c<charset>]" },
		{ "File2Http -ia -ob", 1, "missing mandatory parameter -c<ContentType>", "-i<Input> -o<Output> -c<ContentType>" },
		{ "File2Server 127.0.0.1", 1, "wrong number of arguments", "USAGE:" },
		{ "FileChecksum NO-SUCH-ALGO x", 1, "invalid algorithm: NO-SUCH-ALGO", "<Algorithm> <File>" },
		{ "FileStorage2Csv", 1, "wrong number of arguments", "<FileStorageFile> <CsvFile>" },
		{ "FormatIniFile", 1, "wrong number of arguments 0, expected 1", "<IniFile>" },
		{ "LocalVarAnonymizer", 1, "server.ini", "USAGE:" },
		{ "LocalVarCache2Memory x.ini", 1, "wrong number of arguments", "USAGE:" },
		{ "LocalVarCacheMigration", 1, "wrong number of arguments", "USAGE:" },
		{ "LocalVarMemoryScanner", 1, "missing parameters", "USAGE:" },
		{ "Log2Csv -lx.log -q", 1, "invalid argument: -q", "[-i<iniFile>] [-s<section>] -l<logFile> [-o<output file>]" },
		{ "LoggingClient", 1, "cannot work without a section", "USAGE:" },
		{ "MailLogSender", 1, "missing ZipFileName argument", "USAGE:" },
		{ "PerformanceCounterReport -lnone.log", 1, "invalid mandatory parameter -l<LogFile>: none.log does not exist", "USAGE:" },
		{ "PerformanceMonitorController -p1", 1, "missing mandatory parameter -c<Command>", "-c<Command>" },
		{ "ReloadLog4jProperties -pX", 1, "invalid parameter Port: X", "[-h<Host>] -p<Port> [-t<Timeout>]" },
		{ "ReloadLoggingConfig", 1, "missing mandatory parameter -p<Port>", "USAGE:" },
		{ "ReloadProjectConfig -p70000", 1, "invalid parameter Port: 70000", "USAGE:" },
		{ "ReplaceByte a b 0x100", 1, "invalid byte value: 0x100", "[OriginalFile] [NewFile] [OriginalByte]" },
		{ "SaveMemoryGridData -m239.255.0.1:7", 1, "missing value for parameter 'port'.", "USAGE:" },
		{ "SemaphoreFileGenerator -ix.txt", 1, "has to end with \".sem\"", "-i<InputSemaphoreFile> [-r<RecordNumber>]" },
		{ "SemaphoreFileInfo", 1, "missing mandatory parameter <Input>", "USAGE:" },
		{ "ServiceController -p1 -cSTART", 1, "missing mandatory parameter -s<Service>", "-c<Command> -s<Service>" },
		{ "ShutdownCluster -m239.255.0.1", 1, "contains no number for 'multicastport'", "-m<multicastaddress:multicastport>" },
		{ "ShutdownHookTest now", 1, "no arguments allowed", "USAGE:" },
		{ "SocketMonitor", 1, "wrong number of arguments", "USAGE:" },
		{ "SocketSwitch", 1, "wrong number of arguments", "USAGE:" },
		{ "SqlUpdate", 1, "USAGE:" },
		{ "TimeseriesReport", 1, "wrong number of arguments", "USAGE:" },
		{ "WsTestClient -inone.ini", 1, "initialisation file 'none.ini' not found", "USAGE:" },
		{ "XmlTestClient -inone.ini", 1, "initialisation file 'none.ini' not found", "USAGE:" },
		{ "XsltTransform -ia.xml -ob.html", 1, "missing argument -x<xslFile>", "-i<inputXmlFile> -o<outputFile> -x<xslFile>" },
		// mains of their own
		{ "Reporting", 2, "missing template file" },
		{ "Restore", 1, "<IniFile> <Section> [BackupPath] [RemoveOld]" },
		{ "Start a b", 2, "wrong number of parameters 2" },
		{ "Stop", 1, "usage: java com.brirodor.server.scheduler.Stop [scheduler-host] <scheduler-port>" },
		{ "StartServer", 1, "usage: java com.brirodor.server.scheduler.StartServer" },
		{ "StopServer", 1, "usage: java com.brirodor.server.scheduler.StopServer" },
		{ "KillServer", 1, "usage: java com.brirodor.server.scheduler.KillServer" },
	};

	@Test
	public void eachToolGivesItsUsageAndExitCode() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<ToolRun>> runs = new ArrayList<>();
		for (Object[] c : CASES) runs.add(pool.submit(() -> ToolRun.run(tmp.getRoot(), ((String) c[0]).split(" "))));
		pool.shutdown();
		StringBuilder failures = new StringBuilder();
		for (int i = 0; i < CASES.length; i++) {
			ToolRun run = runs.get(i).get();
			boolean ok = run.code == (Integer) CASES[i][1];
			for (int t = 2; t < CASES[i].length; t++) ok &= (run.out + run.err).contains((String) CASES[i][t]);
			if (!ok) failures.append("\n=== ").append(CASES[i][0]).append(": ").append(run);
		}
		assertTrue(failures.toString(), failures.length() == 0);
	}
}
