/*
 * Each test writes input files into a new temporary folder, runs one file tool as a child process
 * there, and compares the files or log it leaves with exact text. Some tools end lines with the
 * platform separator, so those expectations are built with %n; others use fixed line ends.
 * FileStorage2Csv reads transactions that this class writes directly with
 * FileStorageTransactionWriter. ShutdownHookTest is started and then terminated so that its hook
 * runs.
 */
package com.brirodor.server.tools;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.tools.ToolRun.*;
import static org.junit.Assert.*;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.filestorage.FileStorageTransactionWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The file converters and utilities, each started through Starter on files of a temporary folder. */
public class FileToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resolves a name, which may include subfolders, inside the test's temporary folder.
	 */
	private File file(String name) {
		return new File(tmp.getRoot(), name);
	}

	@Test
	public void csv2XmlWritesOneDataElementPerRow() throws Exception {
		// Semicolon-separated, with a header row of field names. Each data row becomes one Data
		// element of Name/Value pairs, with the values in CDATA.
		write(file("in.csv"), "a;b\n1;x\n2;y\n");
		assertRun(run(tmp.getRoot(), "Csv2Xml", "in.csv", "out.xml"), 0);
		String xml = read(file("out.xml"));
		assertTrue(xml, xml.contains("<Data>\n        <Var><Name>a</Name><Value><![CDATA[1]]></Value></Var>\n        <Var><Name>b</Name><Value><![CDATA[x]]></Value></Var>\n      </Data>"));
		assertTrue(xml, xml.contains("<Value><![CDATA[y]]></Value>") && xml.endsWith("</RSDecEng>\n"));
		// field names are escaped
		write(file("in.csv"), "a&b;c<d\n1;2\n");
		assertRun(run(tmp.getRoot(), "Csv2Xml", "in.csv", "out.xml"), 0);
		xml = read(file("out.xml"));
		assertTrue(xml, xml.contains("<Var><Name>a&amp;b</Name><Value><![CDATA[1]]></Value></Var>\n        <Var><Name>c&lt;d</Name>"));
	}

	@Test
	public void csv2HttpAndFile2HttpWriteRequests() throws Exception {
		write(file("in.csv"), "a,b\n1,x y\n");
		assertRun(run(tmp.getRoot(), "Csv2Http", "-iin.csv", "-oreq.http", "-u/score", "-h127.0.0.1"), 0);
		// The comma-separated row becomes one GET request with the fields as query parameters, and
		// the space in x y is form-encoded as +.
		assertEquals(String.format("GET /score?a=1&b=x+y HTTP/1.1%nHOST: 127.0.0.1%nAccept-Charset: UTF-8%nUser-Agent: Csv2Http%n%n"), read(file("req.http")));

		// a folder of files, filtered by extension, into one HTTP file per input file
		write(file("in/1.xml"), "<a/>");
		write(file("in/2.txt"), "skipped");
		file("out").mkdir();
		// -fXML picks files by extension regardless of case, so 1.xml is taken, 2.txt is skipped,
		// and the output folder ends up with one file.
		assertRun(run(tmp.getRoot(), "File2Http", "-iin", "-oout", "-ctext/xml", "-fXML", "-u/xml"), 0, "Processed file: 1.xml");
		// Content-Length 4 is the byte length of <a/>, and this tool writes CRLF line ends.
		assertEquals("POST /xml HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml\r\nContent-Length: 4\r\n\r\n<a/>", read(file("out/1.xml.http")));
		assertEquals(1, file("out").list().length);
	}

	@Test
	public void file2HttpSkipsSubfoldersOfTheInputFolder() throws Exception {
		write(file("in/1.xml"), "<a/>");
		// An empty subfolder in the input, which must produce no output file.
		file("in/sub").mkdir();
		file("out").mkdir();
		assertRun(run(tmp.getRoot(), "File2Http", "-iin", "-oout", "-ctext/xml", "-u/xml"), 0, "Processed file: 1.xml");
		assertEquals(1, file("out").list().length);
	}

	@Test
	public void file2DiffCountsChangedInsertedAndDeletedLines() throws Exception {
		// Lined up, old against new counts as one modified line, gone as one deleted line and
		// added as one inserted line.
		write(file("l.txt"), "same\nold\ngone\nend\n");
		write(file("r.txt"), "same\nnew\nend\nadded\n");
		assertRun(run(tmp.getRoot(), "File2Diff", "-ll.txt", "-rr.txt", "-hdiff.html", "-cUTF-8"), 0);
		String html = read(file("diff.html"));
		assertTrue(html, html.contains("Modified lines: </td><td class=\"count\">1<") && html.contains("Inserted lines: </td><td class=\"count\">1<")
				&& html.contains("Deleted lines:  </td><td class=\"count\">1<"));
	}

	@Test
	public void fileChecksumPrintsTheHexDigest() throws Exception {
		byte[] data = "checksum me".getBytes("UTF-8");
		Files.write(file("f.bin").toPath(), data);
		StringBuilder hex = new StringBuilder();
		// Builds the expected lowercase two-digit hex of each digest byte.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
		assertRun(run(tmp.getRoot(), "FileChecksum", "SHA-256", "f.bin"), 0, "SHA-256 hex checksum:    " + hex + "\n");
	}

	@Test
	public void fileStorage2CsvWritesOneCsvPerFieldSet() throws Exception {
		FileStorageTransactionWriter writer = new FileStorageTransactionWriter();
		try (OutputStream out = new FileOutputStream(file("trx.fs"))) {
			// Two transactions share the field set a,b and one has only c, so two CSV files are
			// expected.
			for (String[] values : new String[][] { { "a", "1", "b", "x;y" }, { "a", "2", "b", "z" }, { "c", "3" } }) {
				Transaction trx = new Transaction();
				for (int i = 0; i < values.length; i += 2) trx.set(values[i], values[i + 1]);
				writer.write(out, trx);
			}
			writer.flush(out);
		}
		assertRun(run(tmp.getRoot(), "FileStorage2Csv", "trx.fs", "out.csv", "append", "sort"), 0, "3 records read");
		String[] names = tmp.getRoot().list((d, n) -> n.startsWith("out") && n.endsWith(".csv"));
		assertEquals(2, names.length);
		// The output names are not fixed, so both files are read together. The value with a
		// semicolon comes out quoted.
		String all = read(file(names[0])) + read(file(names[1]));
		assertTrue(all, all.contains(String.format("a;b%n1;\"x;y\"%n2;z%n")) && all.contains(String.format("c%n3%n")));
	}

	@Test
	public void formatIniFileAlignsTheValuesAndKeepsTheOriginal() throws Exception {
		// The key a gets six spaces so that its = lines up with longer =, which is seven
		// characters before the =. A line that already fits and the comment line stay as they are.
		write(file("x.ini"), "[S]\na=1\nlonger = 2\n; c=3\n");
		assertRun(run(tmp.getRoot(), "FormatIniFile", "x.ini"), 0);
		assertEquals(String.format("[S]%na      =1%nlonger = 2%n; c=3%n"), read(file("x.ini")));
		assertEquals(String.format("[S]%na=1%nlonger = 2%n; c=3%n"), read(file("x.ini.orig")));
	}

	@Test
	public void replaceByteReplacesOrRemovesAByte() throws Exception {
		write(file("in.txt"), "a,b,c");
		// Input, output, the byte to find, then the bytes that replace it: each comma becomes two
		// semicolons. With no replacement bytes the comma is removed.
		assertRun(run(tmp.getRoot(), "ReplaceByte", "in.txt", "semi.txt", "0x2C", "0x3B", "0x3B"), 0);
		assertEquals("a;;b;;c", read(file("semi.txt")));
		assertRun(run(tmp.getRoot(), "ReplaceByte", "in.txt", "none.txt", "0x2c"), 0);
		assertEquals("abc", read(file("none.txt")));
	}

	@Test
	public void xsltTransformAppliesTheStylesheet() throws Exception {
		write(file("in.xml"), "<r><v>1</v><v>2</v></r>");
		write(file("t.xsl"), "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
				+ "<xsl:template match='/'>sum=<xsl:value-of select='sum(r/v)'/></xsl:template></xsl:stylesheet>");
		assertRun(run(tmp.getRoot(), "XsltTransform", "-iin.xml", "-oout.txt", "-xt.xsl"), 0);
		assertEquals("sum=3", read(file("out.txt")));
	}

	@Test
	public void semaphoreFileGeneratorWritesWhatSemaphoreFileInfoPrints() throws Exception {
		// full.sem records a number, an output file and a zip entry. empty.sem is written with no
		// options and must have zero bytes.
		assertRun(run(tmp.getRoot(), "SemaphoreFileGenerator", "-ifull.sem", "-r42", "-oout.zip", "-zentry.csv"), 0);
		assertRun(run(tmp.getRoot(), "SemaphoreFileGenerator", "-iempty.sem"), 0);
		assertEquals(0, file("empty.sem").length());
		// SemaphoreFileInfo reads back what the generator wrote, and for the empty file it reports
		// that no record number is present.
		assertRun(run(tmp.getRoot(), "SemaphoreFileInfo", tmp.getRoot().getPath()), 0,
				"file: empty.sem , record number:  not in file\nfile: full.sem , record number: 42 , output file: out.zip , zip entry name: entry.csv\n");
	}

	@Test
	public void shutdownHookTestEndsThroughTheShutdownHook() throws Exception {
		ToolRun run = ToolRun.start(tmp.getRoot(), "ShutdownHookTest");
		// Waits until the tool is inside its wait, so that the signal arrives while it runs.
		assertTrue(waitFor(() -> run.soFar().contains("waiting 1 minute"), 20000));
		run.process.destroy(); // SIGTERM
		run.finish();
		assertTrue(run.toString(), run.err.contains("running shutdown hook") && run.err.contains("terminated by shutdown hook")
				&& run.err.contains("finished in"));
		// 143 is 128 plus signal 15, the exit code of a JVM ended by SIGTERM.
		assertEquals(143, run.code);
	}
}
