/*
 * Starts the whole server once as a child process, with a command port, a CSV service port and a
 * one-project config. Each command tool is then sent to it, and its log lines and exit codes are
 * checked. Both ports come from freePort and stay in static fields for all the tests. stopServer
 * ends the server through the Shutdown tool and requires the server process to exit with 0. The
 * project's plugin adds a column named answer, which lets the reload test see config changes. The
 * scheduler test starts its own scheduler process in a subfolder.
 */
package com.brirodor.server.tools;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.tools.ToolRun.*;
import static org.junit.Assert.*;

import com.brirodor.server.service.TransTestSupport;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server command tools against a server started through Starter (its CommandReceiver port and a
 * CsvService of a small project), and the scheduler clients against a started scheduler.
 */
public class CommandToolsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static int port, csvPort;
	/**
	 * Handle of the server child process; finish in stopServer waits for it to exit.
	 */
	private static ToolRun server;

	@BeforeClass
	public static void startServer() throws Exception {
		port = freePort();
		csvPort = freePort();
		File dir = tmp.getRoot();
		write(new File(dir, "project.ini"), "[Project1]\nEnable=true\nProject=P\nPlugins=Set(answer, 'ok')\n");
		write(new File(dir, "server.ini"), "[GeneralSettings]\nProjectConfig=project.ini\nMdrDir=mdr\n[CommandReceiver]\nPort=" + port
				+ "\nBindAddress=127.0.0.1\n[ConsumerServer]\nBindAddress=127.0.0.1\n[Services]\nCsv=CsvService(" + csvPort + ", P)\n");
		// MdrDir in server.ini names this folder, so it has to exist before the server starts.
		new File(dir, "mdr").mkdir();
		// Started with only the ini argument, then awaited until the command port accepts
		// connections.
		server = ToolRun.start(dir, "-iserver.ini");
		assertTrue("server did not start", waitFor(() -> listens(port), 30000));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		assertRun(run(tmp.getRoot(), "Shutdown", "-p" + port, "-t30000"), 0, "server shutdown finished with exit code: 0");
		assertRun(server.finish(), 0);
	}

	@Test
	public void eachCommandToolIsHandledByTheServer() throws Exception {
		String p = "-p" + port, h = "-h127.0.0.1";
		// Each row holds the tool name, then the command text expected in the log, then the tool's
		// own arguments.
		String[][] cases = {
			{ "ReloadLog4jProperties", "ReloadLog4jProperties", h, p, "-t5000" },
			{ "ReloadLoggingConfig", "LoggingConfig", h, p, "-t0" },
			{ "PerformanceMonitorController", "PerformanceMonitor START", h, p, "-t5000", "-cstart" },
			{ "PerformanceMonitorController", "PerformanceMonitor STOP", h, p, "-t5000", "-cStop" },
		};
		for (String[] c : cases) {
			// Drops the expected text at index 1. For a row of 5 entries, args has 4: the tool
			// name, then entries 2 to 4 copied to positions 1 to 3.
			String[] args = new String[c.length - 1];
			args[0] = c[0];
			System.arraycopy(c, 2, args, 1, c.length - 2);
			assertRun(run(tmp.getRoot(), args), 0, "sending '" + c[1] + "' command to server (127.0.0.1:" + port + ")", "sending command succeeded");
		}
		// the server refuses an unknown service; without a timeout no answer is awaited
		assertRun(run(tmp.getRoot(), "ServiceController", p, "-t5000", "-cSTOP", "-sNone"), 2, "sending command failed");
		ToolRun noWait = run(tmp.getRoot(), "ServiceController", p, "-cSTOP", "-sNone");
		assertRun(noWait, 0);
		// Without -t the tool exits 0 and never logs that it waits, even though the server refuses
		// the service.
		assertFalse(noWait.err.contains("waiting"));
		// A freshly chosen free port has no listener, so the connection fails and the tool exits
		// with code 2.
		assertRun(run(tmp.getRoot(), "ReloadLog4jProperties", "-p" + freePort(), "-t1000"), 2, "Connection refused");
	}

	@Test
	public void serviceControllerAndReloadProjectConfigChangeWhatTheServiceAnswers() throws Exception {
		// The service returns the CSV it receives with the answer column from the plugin added:
		// the header a becomes a,answer and the row x becomes x,ok.
		assertEquals("a,answer\nx,ok\n", TransTestSupport.tcp(csvPort, "a\nx\n"));
		write(new File(tmp.getRoot(), "project.ini"), "[Project1]\nEnable=true\nProject=P\nPlugins=Set(answer, 'new')\n");
		assertRun(run(tmp.getRoot(), "ReloadProjectConfig", "-p" + port, "-t10000"), 0, "sending command succeeded");
		assertEquals("a,answer\nx,new\n", TransTestSupport.tcp(csvPort, "a\nx\n"));

		assertRun(run(tmp.getRoot(), "ServiceController", "-p" + port, "-t10000", "-cSTOP", "-sCsv"), 0, "sending command succeeded");
		// After STOP the service's port no longer accepts connections.
		assertFalse(listens(csvPort));
		assertRun(run(tmp.getRoot(), "ServiceController", "-p" + port, "-t10000", "-cSTART", "-sCsv"), 0, "sending command succeeded");
		// After START the service answers with the reloaded value, so a restart keeps the reloaded
		// config.
		assertEquals("a,answer\nx,new\n", TransTestSupport.tcp(csvPort, "a\nx\n"));
	}

	@Test
	public void schedulerClientsTalkToAStartedScheduler() throws Exception {
		int schedulerPort = freePort();
		File dir = tmp.newFolder("scheduler");
		write(new File(dir, "scheduler.ini"), "[Scheduler]\nPort=" + schedulerPort + "\nServerPort=" + freePort() + "\n");
		ToolRun scheduler = ToolRun.start(dir, "Start");
		assertTrue(waitFor(() -> scheduler.soFar().contains("waiting for commands on port: " + schedulerPort), 20000));
		// no server was started by this scheduler
		assertRun(run(dir, "StopServer", "127.0.0.1", "" + schedulerPort), 2, "StopServer failed");
		assertRun(run(dir, "KillServer", "" + schedulerPort), 2, "KillServer failed");
		// the port from scheduler.ini
		assertRun(run(dir, "Stop"), 0, "com.brirodor.server.scheduler.Stop successful");
		// finish waits for the scheduler to exit after Stop; assertRun then checks its whole log.
		scheduler.finish();
		assertRun(scheduler, 0, "received stop server command", "received kill server command", "received stop scheduler command", "Scheduler exiting.");
	}
}
