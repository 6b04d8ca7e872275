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

/** Tools started through Starter with a missing or wrong argument: message, usage and exit code of each usage path. */
public class ToolUsageTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** Tool and arguments, exit code, then texts the output must hold. */
	private static final Object[][] CASES = {
		// AbstractTool's usage path; Starter hands the tool an empty argument list, not null
		{ "CheckDatabase", 1, "wrong number of arguments 0, expected 1 or 2", "[<IniFile>] <DatabaseSection>" },
		{ "ExportCucInterface -ePDF", 1, "Incorrect export type -e<ExportType>. Only HTML or XML are supported, not PDF", "[-e<ExportType>]" },
		// mains of their own (Stop stands for the scheduler clients of Command)
		{ "Reporting", 2, "missing template file" },
		{ "Restore", 1, "<IniFile> <Section> [BackupPath] [RemoveOld]" },
		{ "Start a b", 2, "wrong number of parameters 2" },
		{ "Stop", 1, "usage: java com.brirodor.server.scheduler.Stop [scheduler-host] <scheduler-port>" },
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
