package com.brirodor.server.tools;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A tool run as a user runs it: "java -cp ... Starter <Tool> args" in a child JVM in a working folder. */
final class ToolRun {
	final Process process;
	private final File outFile, errFile;
	int code;
	String out, err;

	private ToolRun(Process process, File outFile, File errFile) {
		this.process = process;
		this.outFile = outFile;
		this.errFile = errFile;
	}

	/** Starts the child JVM; stdout and stderr go to temporary files. */
	static ToolRun start(File dir, String... args) throws Exception {
		return startWith(System.getProperty("java.class.path"), dir, args);
	}

	static ToolRun startWith(String classPath, File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-XX:TieredStopAtLevel=1", "-cp", classPath, "com.brirodor.server.Starter"));
		cmd.addAll(Arrays.asList(args));
		File out = File.createTempFile(args[0], ".out"), err = new File(out.getPath().replaceFirst("out$", "err"));
		out.deleteOnExit();
		err.deleteOnExit();
		Process process = new ProcessBuilder(cmd).directory(dir).redirectOutput(out).redirectError(err).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly)); // none outlives the tests
		return new ToolRun(process, out, err);
	}

	static ToolRun run(File dir, String... args) throws Exception {
		return start(dir, args).finish();
	}

	/** Waits for the tool's end and reads its exit code and output. */
	ToolRun finish() throws Exception {
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("tool did not end:\n" + read(errFile));
		}
		code = process.exitValue();
		out = read(outFile);
		err = read(errFile);
		outFile.delete();
		errFile.delete();
		return this;
	}

	/** The stdout and stderr written so far. */
	String soFar() throws Exception {
		return read(outFile) + read(errFile);
	}

	@Override
	public String toString() {
		return "exit " + code + "\nstdout:\n" + out + "\nstderr:\n" + err;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void assertRun(ToolRun run, int code, String... expected) {
		String all = run.out + run.err;
		assertTrue(run.toString(), run.code == code);
		for (String e : expected) assertTrue("missing '" + e + "' in\n" + run, all.contains(e));
	}
}
