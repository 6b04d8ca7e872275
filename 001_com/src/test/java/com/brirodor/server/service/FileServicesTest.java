/*
 * Starts project P and six file services, each with its own base folder, responses switched on,
 * one-second polling and trimming. The Prm service reads its layouts from prm.ini, and the Iso
 * service reads a profile that the test also uses to build and decode messages. Each test puts a
 * request file and its semaphore into incoming, then waits for the response in outgoing and checks
 * the archive or bad folder. The last test feeds a GC log stream component directly with
 * skipRecords set, without a service.
 */
package com.brirodor.server.service;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.service.TransTestSupport.*;
import static org.junit.Assert.*;

import com.elsatra.profile.Profile;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.filestorage.FileStorageTransactionReader;
import com.brirodor.server.io.filestorage.FileStorageTransactionWriter;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.server.service.component.stream.GcLogStream2Record;
import com.brirodor.shared.configuration.Configuration;

import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** File services: request files with semaphore files in incoming give responses, archive and bad files. */
public class FileServicesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * isoIni is read both by the Iso service and by the test to encode the request and decode the
	 * answer.
	 */
	private static File dir, isoIni;

	@BeforeClass
	public static void start() throws Exception {
		dir = tmp.getRoot();
		startProjects(dir, PROJECT_P);
		// Request layouts are chosen by the value of variable mti, and responses use the constant
		// MTI "0110". Layout 0100 runs project P with fields a and b of X(3); layout 0110 answers
		// with ab X(6) and answer X(2).
		File prmIni = write(new File(dir, "prm.ini"), "RequestMtiVariable=mti\nResponseMtiVariable=\"0110\"\n[RequestMti]\n0100=" + path(write(new File(dir, "prm0100.ini"),
				"Project=P\n[UserData]\na=X(3)\nb=X(3)\n")) + "\n[ResponseMti]\n0110=" + path(write(new File(dir, "prm0110.ini"), "[UserData]\nab=X(6)\nanswer=X(2)\n")) + "\n");
		isoIni = isoProfile(dir, "P");
		StringBuilder ini = new StringBuilder("[Services]\nXml=XmlFileService(P)\nCsv=CsvFileService(P)\nWsv=WsvFileService(P)\nPrm=PrmFileService('" + path(prmIni)
				+ "')\nIso=Base24IsoFileService('" + path(isoIni) + "')\nStore=FileStorageService(P)\n");
		// Adds one section per service; the replace below then puts DataIdCol=zid into the Csv
		// section only.
		for (String name : new String[] { "Xml", "Csv", "Wsv", "Prm", "Iso", "Store" })
			ini.append('[').append(name).append("]\nBaseDir=").append(path(new File(dir, name))).append("\nCreateResponse=true\nPollTime=1\nTrim=true\n");
		startServices(dir, ini.toString().replace("[Csv]\n", "[Csv]\nDataIdCol=zid\n"));
	}

	@AfterClass
	public static void stop() {
		stopAll();
	}

	/** Puts a data file and its semaphore file into the incoming folder and waits for the response file. */
	private static File process(String service, String name, byte[] data) throws Exception {
		// The incoming folder is created by the service, so the test waits for it before writing.
		File in = new File(dir, service + "/incoming");
		assertTrue(service + " incoming folder", waitFor(in::isDirectory, 10000));
		Files.write(new File(in, name).toPath(), data);
		Files.write(new File(in, name + ".sem").toPath(), new byte[0]);
		File out = new File(dir, service + "/outgoing/" + name);
		// A response counts only once it exists and both the data file and the .sem file have left
		// incoming.
		assertTrue(service + " response", waitFor(() -> out.exists() && !new File(in, name).exists() && !new File(in, name + ".sem").exists(), 10000));
		return out;
	}

	@Test
	public void xmlFileServiceWithArchiveAndBadFile() throws Exception {
		File out = process("Xml", "req.xml", SocketServicesTest.XML_REQUEST.getBytes("UTF-8"));
		// The response may exist before it is fully written, hence the wait for the closing tag.
		assertTrue(waitFor(() -> read(out).contains("</RSDecEng>"), 5000));
		assertTrue(read(out), read(out).contains("<Name>ab</Name>\n        <Value>xy</Value>"));
		assertTrue(new File(dir, "Xml/archive/req.xml.zip").exists());
		// a file that is no XML ends up in the bad folder
		File in = new File(dir, "Xml/incoming");
		// Not well-formed XML, so it goes to bad and not to outgoing.
		write(new File(in, "broken.xml"), "<RSDecEng><RequestCalc>");
		write(new File(in, "broken.xml.sem"), "");
		assertTrue(waitFor(() -> new File(dir, "Xml/bad/broken.xml").exists(), 10000));
	}

	@Test
	public void csvFileService() throws Exception {
		// DataIdCol of the service section names the id column of every file, not only the first one
		for (String name : new String[] { "req1.csv", "req2.csv" }) {
			// The second file must also use zid as its id column and still get the ok answer.
			File out = process("Csv", name, "zid,a,b\n7,x,y\n".getBytes());
			assertTrue(waitFor(() -> read(out).startsWith("zid,a,ab,answer,b") && read(out).contains("7,x,xy,ok,y"), 5000));
		}
	}

	@Test
	public void wsvFileService() throws Exception {
		// The header gives field names and widths, so "x  y  " yields a = "x" and b = "y" after
		// trimming.
		File out = process("Wsv", "req.wsv", "a:3,b:3\nx  y  \n".getBytes());
		assertTrue(waitFor(() -> read(out).contains("xy                  ok  y"), 5000));
	}

	@Test
	public void prmFileService() throws Exception {
		// MTI 0100 followed by a and b, each three characters wide.
		File out = process("Prm", "req.prm", "0100x  y  ".getBytes());
		assertTrue(waitFor(() -> read(out).equals("0110x  y  ok"), 5000));
	}

	@Test
	public void base24IsoFileService() throws Exception {
		// Reads the unnamed section of the ISO profile that isoRequest and isoResponse use to
		// build and decode the bytes.
		Configuration cfg = Configuration.valueOf(new Profile(isoIni.getPath()), "");
		File out = process("Iso", "req.iso", isoRequest(cfg));
		assertTrue(waitFor(() -> out.length() > 2, 5000));
		byte[] answer = Files.readAllBytes(out.toPath());
		Transaction response = isoResponse(cfg, answer);
		assertEquals("xy", response.getValue("ab"));
	}

	@Test
	public void fileStorageService() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileStorageTransactionWriter writer = new FileStorageTransactionWriter();
		Transaction request = new Transaction();
		request.set("a", "x");
		request.set("b", "y");
		// The writer needs its postfix after the last transaction to complete the file.
		writer.write(bytes, request);
		writer.writePostfix(bytes);
		process("Store", "req.rss", bytes.toByteArray());
		File archive = new File(dir, "Store/archive/req.rss.zip");
		assertTrue(waitFor(archive::exists, 5000));
		// The archive's existence alone does not show that it is complete; the pause comes before
		// the test opens it.
		Thread.sleep(200);
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
			assertNotNull(zip.getNextEntry());
			Transaction archived = new Transaction();
			new FileStorageTransactionReader().read(zip, archived);
			assertEquals("x", archived.getValue("a"));
		}
	}

	@Test
	public void gcLogResumesAfterTheLinesAlreadyRead() throws Exception {
		Configuration cfg = Configuration.valueOf(new Profile(), "Gc");
		List<String> gcTimes = new ArrayList<>();
		// The stub collects field 8 of each parsed record, which in these lines holds the uptime
		// value written as %1$s.
		GcLogStream2Record gc = new GcLogStream2Record(cfg, new AbstractComponent<String[], Object>(cfg) {
			@Override
			public void request(String[] record) {
				gcTimes.add(record[8]);
			}
		});
		// %1$s fills both the uptime and the GC stamp, so the two lines differ only in 1.5 and
		// 2.5.
		String line = "2024-01-02T03:04:05.678+0100: %1$s: [GC %1$s: [DefNew: 100K->10K(200K), 0.0012 secs] 300K->150K(1000K), 0.0013 secs]\n";
		byte[] log = (String.format(line, "1.5") + String.format(line, "2.5")).getBytes();
		// as SemaphoreFileProcess hands on the record number of an interrupted run
		gc.handleProperty(ComponentProperties.skipRecords, 1L);
		gc.handleProperty(ComponentProperties.fileProperty, new File("gc.log"));
		// The test checks only the records reaching the stub, not what is written to the output
		// stream.
		gc.request(new ComponentStream(new ByteArrayInputStream(log), new ByteArrayOutputStream()));
		assertEquals(Arrays.asList("2.5"), gcTimes);
	}
}
