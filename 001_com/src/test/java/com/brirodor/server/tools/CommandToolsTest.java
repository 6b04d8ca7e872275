package com.brirodor.server.tools;

import static com.brirodor.server.tools.ToolRun.*;
import static org.junit.Assert.*;

import com.brirodor.server.core.CommandReceiver;
import com.elsatra.profile.Profile;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server command tools against the server's CommandReceiver (started here with a handler that
 * records each command as Main receives it), and the scheduler clients against a started scheduler.
 */
public class CommandToolsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<String>());
	private static int port;

	@BeforeClass
	public static void startCommandReceiver() throws Exception {
		port = freePort();
		File ini = write(new File(tmp.getRoot(), "server.ini"), "[CommandReceiver]\nPort=" + port + "\nBindAddress=127.0.0.1\n");
		// like Main.onCommandReceived: 0 for a handled command, 2 for a refused one
		CommandReceiver.startup(new Profile(ini.getPath()), command -> {
			COMMANDS.add(command);
			return command.endsWith("Refused") ? 2 : 0;
		});
	}

	@AfterClass
	public static void stopCommandReceiver() {
		CommandReceiver.shutdown();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void eachCommandToolSendsItsCommand() throws Exception {
		String p = "-p" + port, h = "-h127.0.0.1";
		String[][] cases = {
			{ "ReloadLog4jProperties", "ReloadLog4jProperties", h, p, "-t5000" },
			{ "ReloadLoggingConfig", "LoggingConfig", h, p, "-t0" },
			{ "ReloadProjectConfig", "ReloadProjectConfig", h, p, "-t5000" },
			{ "PerformanceMonitorController", "PerformanceMonitor START", h, p, "-t5000", "-cstart" },
			{ "ServiceController", "ServiceController RESTART Xml", h, p, "-t5000", "-cRESTART", "-sXml" },
		};
		for (String[] c : cases) {
			COMMANDS.clear();
			String[] args = new String[c.length - 1];
			args[0] = c[0];
			System.arraycopy(c, 2, args, 1, c.length - 2);
			assertRun(run(tmp.getRoot(), args), 0, "sending '" + c[1] + "' command to server (127.0.0.1:" + port + ")", "sending command succeeded");
			assertEquals(Collections.singletonList(c[1]), COMMANDS);
		}
	}

	@Test
	public void aRefusedCommandEndsWithExitCode2AndWithoutTimeoutNoReplyIsAwaited() throws Exception {
		assertRun(run(tmp.getRoot(), "ServiceController", "-p" + port, "-t5000", "-cSTOP", "-sRefused"), 2, "sending command failed");
		COMMANDS.clear();
		ToolRun noWait = run(tmp.getRoot(), "ServiceController", "-p" + port, "-cSTOP", "-sRefused");
		assertRun(noWait, 0);
		assertFalse(noWait.err.contains("waiting"));
		assertTrue(waitFor(() -> COMMANDS.contains("ServiceController STOP Refused"), 5000));
		assertRun(run(tmp.getRoot(), "ReloadLog4jProperties", "-p" + freePort(), "-t1000"), 2, "Connection refused");
	}

	@Test
	public void schedulerClientsTalkToAStartedScheduler() throws Exception {
		int schedulerPort = freePort();
		File dir = tmp.newFolder("scheduler");
		write(new File(dir, "scheduler.ini"), "[Scheduler]\nPort=" + schedulerPort + "\nServerPort=" + port + "\n");
		ToolRun scheduler = ToolRun.start(dir, "Start");
		assertTrue(waitFor(() -> scheduler.soFar().contains("waiting for commands on port: " + schedulerPort), 20000));
		// no server was started by this scheduler
		assertRun(run(dir, "StopServer", "127.0.0.1", "" + schedulerPort), 2, "StopServer failed");
		assertRun(run(dir, "KillServer", "" + schedulerPort), 2, "KillServer failed");
		// the port from scheduler.ini
		assertRun(run(dir, "Stop"), 0, "com.brirodor.server.scheduler.Stop successful");
		scheduler.finish();
		assertRun(scheduler, 0, "received stop server command", "received kill server command", "received stop scheduler command", "Scheduler exiting.");
	}
}
