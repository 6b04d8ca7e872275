/*
 * Starts one project P, once for the whole class, and serves it over CSV, XML and web services on
 * free loopback ports. P's plugins fill ab with a joined to b and answer with 'ok'. The client
 * tools then run as child JVMs against those services. The shared testclient.ini generates a from
 * for(1, 3) and b from list(x, "y,z") over three loops. The socket tests start SocketSwitch and
 * SocketMonitor on ports of their own and talk to them through plain sockets. stopServices ends
 * the projects and services after every test has run.
 */
package com.brirodor.server.tools;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.tools.ToolRun.*;
import static org.junit.Assert.*;

import com.brirodor.server.service.TransTestSupport;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The test and load clients against CSV, XML and web services of a project started here, and the socket helpers. */
public class TestClientsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Chosen once, so every test talks to the same running services.
	 */
	private static int csvPort, xmlPort, wsPort;
	private static File dir;

	@BeforeClass
	public static void startServices() throws Exception {
		dir = tmp.getRoot();
		csvPort = freePort();
		xmlPort = freePort();
		wsPort = freePort();
		TransTestSupport.startProjects(dir, "[Project1]\nEnable=true\nProject=P\nPlugins=Concat(a, b, ab), Set(answer, 'ok')\n");
		TransTestSupport.startServices(dir, "[ConsumerServer]\nBindAddress=127.0.0.1\n[Services]\nCsv=CsvService(" + csvPort + ", P)\n"
				+ "Xml=XmlService(" + xmlPort + ", P)\nWs=WebService(" + wsPort + ", P)\n");
		// Over three loops, a takes 1, 2, 3 and b takes x, "y,z", x, which gives ab values 1x,
		// 2y,z and 3x. Port is the CSV port.
		write(new File(dir, "testclient.ini"), "Host=localhost\nPort=" + csvPort + "\nLoops=3\nShowResponse=true\nCheckTime=true\n"
				+ "Url=http://127.0.0.1:" + wsPort + "/Ws?wsdl\nProject=P\n[P]\na=for(1, 3)\nb=list(x, \"y,z\")\n");
	}

	@AfterClass
	public static void stopServices() {
		TransTestSupport.stopAll();
	}

	@Test
	public void csvTestClientSendsGeneratedRecords() throws Exception {
		ToolRun run = run(dir, "CsvTestClient", "-h127.0.0.1");
		// The response is checked as one block: the header reads a,ab,answer,b, and fields holding
		// a comma, such as "2y,z", are quoted.
		assertRun(run, 0, "a,ab,answer,b\n1,1x,ok,x\n2,\"2y,z\",ok,\"y,z\"\n3,3x,ok,x\n", "3 trx send in", "Performance summary");
	}

	@Test
	public void xmlTestClientSendsGeneratedData() throws Exception {
		// -p points the same ini at the XML port in place of the CSV port.
		ToolRun run = run(dir, "XmlTestClient", "-itestclient.ini", "-p" + xmlPort);
		assertRun(run, 0, "<Value>1x</Value>", "<Value>2y,z</Value>", "<Value>3x</Value>", "3 trx send in");
	}

	@Test
	public void wsTestClientCallsTheWebService() throws Exception {
		// No arguments: the ini's Url leads the client to the service's WSDL.
		ToolRun run = run(dir, "WsTestClient");
		assertRun(run, 0, "ab=1x", "ab=2y,z", "ab=3x", "answer=ok");
	}

	@Test
	public void file2ServerStreamsTheRequestFilesAndSavesTheResponseUnderAFreeName() throws Exception {
		write(new File(dir, "req1.csv"), "a,b\nx,y\n");
		write(new File(dir, "req2.csv"), "u,v\n");
		write(new File(dir, "resp.csv"), "kept");
		// Arguments: host, port, a comma-separated list of request files, and the response file
		// name.
		ToolRun run = run(dir, "File2Server", "127.0.0.1", "" + csvPort, "req1.csv, req2.csv", "resp.csv");
		// Because resp.csv already exists, the response goes to another name. The test finds it as
		// the only other file starting with "resp" and checks that resp.csv still holds "kept".
		assertRun(run, 0, "response file resp.csv found. The response will be written to ");
		File[] responses = dir.listFiles((d, n) -> n.startsWith("resp") && !n.equals("resp.csv"));
		assertEquals(1, responses.length);
		// One header and both records come back, so req2's line is read as a record after req1's
		// header, as one stream.
		assertEquals("a,ab,answer,b\nx,xy,ok,y\nu,uv,ok,v\n", read(responses[0]));
		assertEquals("kept", read(new File(dir, "resp.csv")));
	}

	@Test
	public void csvFileDispatcherSendsTheRecordsOfEachStreamAndArchivesTheFiles() throws Exception {
		File d = tmp.newFolder("dispatch");
		write(new File(d, "s1/incoming/1.csv"), "x,y,01Jan24,10:00:01\nu,v,01Jan24,10:00:03\n");
		// The second record has 2 fields against the 4 of CsvHeader and is skipped as record #2.
		write(new File(d, "s2/incoming/1.csv"), "p,q,01Jan24,10:00:02\nbad,record\n");
		// DateField and TimeField are the positions of date and time in CsvHeader, counted from 0.
		String stream = "CsvHeader=a,b,date,time\nCsvSepChar=,\nDateField=2\nTimeField=3\nHost=127.0.0.1\nPort=" + csvPort + "\nShowResponse=true\n";
		write(new File(d, "dispatcher.ini"), "[Dispatcher]\nStream1=S1\nStream2=S2\n[S1]\nBaseDir=s1\n" + stream + "[S2]\nBaseDir=s2\n" + stream);
		ToolRun run = run(d, "CsvFileDispatcher", "dispatcher.ini");
		assertRun(run, 0, "response [S1]: x,xy,ok,y,01Jan24,10:00:01", "response [S1]: u,uv,ok,v,01Jan24,10:00:03",
				"response [S2]: p,pq,ok,q,01Jan24,10:00:02", "skipped record #2, because it had only 2 fields", "processed 4 records");
		// Each processed file moves from incoming/ to archive/ under its stream's BaseDir.
		assertTrue(new File(d, "s1/archive/1.csv").isFile() && new File(d, "s2/archive/1.csv").isFile());
		assertEquals(0, new File(d, "s1/incoming").list().length);
	}

	@Test
	public void csvFileDispatcherSendsTheBytesOfTheFileUnchanged() throws Exception {
		File d = tmp.newFolder("dispatchBytes");
		// The é must come back as the same character in both a and ab.
		write(new File(d, "s1/incoming/1.csv"), "\u00e9,y,01Jan24,10:00:01\n");
		write(new File(d, "dispatcher.ini"), "[Dispatcher]\nStream1=S1\n[S1]\nBaseDir=s1\nCsvHeader=a,b,date,time\nCsvSepChar=,\nDateField=2\n"
				+ "TimeField=3\nHost=127.0.0.1\nPort=" + csvPort + "\nShowResponse=true\n");
		assertRun(run(d, "CsvFileDispatcher", "dispatcher.ini"), 0, "response [S1]: \u00e9,\u00e9y,ok,y,01Jan24,10:00:01");
	}

	@Test
	public void socketSwitchForwardsToEachReceiverAndLogsTheirAnswers() throws Exception {
		// in takes senders and out takes receivers.
		int in = freePort(), out = freePort();
		ToolRun socketSwitch = ToolRun.start(dir, "SocketSwitch", "" + in, "" + out, "answers.txt");
		// The probe connects and closes at once, so the switch also sees one sender that sends
		// nothing.
		assertTrue(waitFor(() -> canConnect(in), 20000));
		try (Socket r1 = new Socket("127.0.0.1", out); Socket r2 = new Socket("127.0.0.1", out)) {
			// Each receiver answers first, so each connection has something to log in its answer
			// file.
			r1.getOutputStream().write("ACK1".getBytes(StandardCharsets.US_ASCII));
			r2.getOutputStream().write("ACK2".getBytes(StandardCharsets.US_ASCII));
			Thread.sleep(300); // both receivers registered by the switch
			try (Socket sender = new Socket("127.0.0.1", in)) {
				// Closing the sender ends its message.
				sender.getOutputStream().write("hello switch".getBytes(StandardCharsets.US_ASCII));
			}
			for (Socket r : new Socket[] { r1, r2 }) {
				// 12 is the length of "hello switch". read may return fewer bytes, so the loop
				// keeps reading, and the timeout fails the test after 10 s instead of hanging.
				byte[] got = new byte[12];
				r.setSoTimeout(10000);
				for (int n = 0; n < got.length;) n += r.getInputStream().read(got, n, got.length - n);
				assertEquals("hello switch", new String(got, StandardCharsets.US_ASCII));
			}
		}
		// one answer file per receiver connection
		assertTrue(waitFor(() -> {
			StringBuilder all = new StringBuilder();
			for (File f : dir.listFiles((d, n) -> n.startsWith("answers"))) all.append(read(f));
			// 8 is two four-byte answers, ACK1 and ACK2, summed over all answer files.
			return all.length() == 8 && all.indexOf("ACK1") >= 0 && all.indexOf("ACK2") >= 0;
		}, 5000));
		socketSwitch.process.destroy(); // SIGTERM ends the switch
		// 143 is 128 + 15, the exit code of a JVM ended by SIGTERM after its shutdown hooks have
		// run.
		assertRun(socketSwitch.finish(), 143, "running shutdown hook", "finished in");
	}

	@Test
	public void socketMonitorPrintsWhatItReceives() throws Exception {
		int port = freePort();
		ToolRun monitor = ToolRun.start(dir, "SocketMonitor", "" + port);
		// Waits for the tool's own log line in its output so far.
		assertTrue(waitFor(() -> monitor.soFar().contains("waiting for connection on port " + port), 20000));
		// it logs before it listens
		assertTrue(waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.getOutputStream().write("hello monitor\n".getBytes(StandardCharsets.US_ASCII));
				return true;
			} catch (java.net.ConnectException notYet) {
				return false;
			}
		}, 10000));
		// 14 bytes is "hello monitor" (13 characters) plus the newline; the monitor ends after
		// this one connection with exit code 0.
		assertRun(monitor.finish(), 0, "received 14 bytes", "hello monitor\n");
	}

	/**
	 * Any failure to connect counts as not yet listening.
	 */
	private static boolean canConnect(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
