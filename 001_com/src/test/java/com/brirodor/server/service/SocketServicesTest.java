package com.brirodor.server.service;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.service.TransTestSupport.*;
import static org.junit.Assert.*;

import com.elsatra.profile.Profile;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.s2s.S2STransactionReader;
import com.brirodor.server.io.s2s.S2STransactionWriter;
import com.brirodor.server.service.component.stream.XmlStream2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.core.ServiceException;
import com.brirodor.server.service.core.ServicePool;
import com.brirodor.shared.configuration.Configuration;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.*;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The TCP socket services of [Services], each answered through a small project. */
public class SocketServicesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final String XML_REQUEST = "<?xml version=\"1.0\"?><RSDecEng><Version>3.10</Version><RequestCalc><Id>r1</Id><Project><Name>P</Name><Count>1</Count>"
			+ "<Data><Id>d1</Id><Count>2</Count><Var><Name>a</Name><Value>x</Value></Var><Var><Name>b</Name><Value>y</Value></Var></Data></Project></RequestCalc></RSDecEng>";

	private static final int[] port = new int[10];
	private static ServerSocket peer;
	private static File isoIni;

	@BeforeClass
	public static void start() throws Exception {
		File dir = tmp.getRoot();
		startProjects(dir, PROJECT_P);
		for (int i = 0; i < port.length; i++) port[i] = freePort();
		// PRM: 2-byte length prefix, MTI 0100 in with fields a, b; MTI 0110 out with ab, answer
		File prmIni = write(new File(dir, "prm.ini"), "MessageLengthPrefixSize=2\nResponseMtiVariable=\"0110\"\n[RequestMti]\n0100=" + path(write(new File(dir, "prm0100.ini"),
				"Project=P\n[UserData]\na=X(3)\nb=X(3)\n")) + "\n[ResponseMti]\n0110=" + path(write(new File(dir, "prm0110.ini"), "[UserData]\nab=X(6)\nanswer=X(2)\n")) + "\n");
		isoIni = isoProfile(dir, "P");
		peer = new ServerSocket(port[7], 1, java.net.InetAddress.getByName("127.0.0.1"));
		// the SSL service's key, which the test's clients also trust
		File keyStore = new File(dir, "ssl.p12");
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "rss", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start().waitFor());
		for (String store : new String[] { "keyStore", "trustStore" }) {
			System.setProperty("javax.net.ssl." + store, keyStore.getPath());
			System.setProperty("javax.net.ssl." + store + "Password", "secret1");
		}
		startServices(dir, "[ConsumerServer]\nBindAddress=127.0.0.1\n[Services]\n"
				+ "Xml=XmlService(" + port[0] + ", P)\n"
				+ "GenXml=GenericXmlService(" + port[1] + ", P)\n"
				+ "Csv=CsvService(" + port[2] + ", P)\n"
				+ "Wsv=WsvService(" + port[3] + ", P)\n"
				+ "Prm=PrmService(" + port[4] + ", '" + path(prmIni) + "')\n"
				+ "S2S=S2SService(" + port[5] + ", P)\n"
				+ "Iso=Base24IsoService(" + port[6] + ", '" + path(isoIni) + "')\n"
				+ "Client=ClientSocketService(localhost, " + port[7] + ", XmlStream2Transaction(Transaction2Project(P)))\n"
				+ "Dyn=XmlService(" + port[8] + ")\n"
				+ "SslPrm=PrmService(" + port[9] + ", '" + path(prmIni) + "')\n[SslPrm]\nUseSSL=true\n[Dyn]\nSendErrorXML=true\n[GenXml]\nTransactionRoot=Req.Trx\n[Wsv]\nTrim=true\n");
	}

	@AfterClass
	public static void stop() throws Exception {
		stopAll();
		peer.close();
	}

	@Test
	public void xmlService() throws Exception {
		String answer = tcp(port[0], XML_REQUEST);
		assertTrue(answer, answer.contains("<Id>d1</Id>") && answer.contains("<Name>ab</Name>\n        <Value>xy</Value>"));
	}

	@Test
	public void xmlServiceEscapesIds() throws Exception {
		String answer = tcp(port[0], XML_REQUEST.replace("<Id>r1</Id>", "<Id>r&amp;1</Id>").replace("<Id>d1</Id>", "<Id>d&lt;1</Id>"));
		assertTrue(answer, answer.contains("<Id>r&amp;1</Id>") && answer.contains("<Id>d&lt;1</Id>"));
	}

	@Test
	public void genericXmlService() throws Exception {
		String answer = tcp(port[1], "<?xml version=\"1.0\"?><Req><Trx><a>x</a><b>y</b></Trx></Req>");
		assertTrue(answer, answer.contains("<Trx project=\"P\"") && answer.contains("<Var name=\"ab\">xy</Var>"));
	}

	@Test
	public void csvService() throws Exception {
		String answer = tcp(port[2], "a,b\nx,y\nu,v\n");
		assertTrue(answer, answer.startsWith("a,ab,answer,b") && answer.contains("x,xy,ok,y") && answer.contains("u,uv,ok,v"));
	}

	@Test
	public void wsvService() throws Exception {
		String answer = tcp(port[3], "a:3,b:3\nx  y  \n");
		assertEquals("a:3,ab:20,answer:20,b:3\n  x                  xy                  ok  y\n", answer);
	}

	@Test
	public void prmService() throws Exception {
		byte[] answer = tcp(port[4], new byte[] { 0, 10, '0', '1', '0', '0', 'x', ' ', ' ', 'y', ' ', ' ' });
		assertEquals("\0\u000c0110x  y  ok", new String(answer, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void sslServiceAnswersWhileAnotherClientSendsNothing() throws Exception {
		try (Socket idle = new Socket("127.0.0.1", port[9]);
				SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1", port[9])) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(new byte[] { 0, 10, '0', '1', '0', '0', 'x', ' ', ' ', 'y', ' ', ' ' });
			byte[] answer = new byte[14];
			new DataInputStream(socket.getInputStream()).readFully(answer);
			assertEquals("\0\u000c0110x  y  ok", new String(answer, StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	public void prmServiceSkipsUnreadRestOfMessage() throws Exception {
		byte[] answer = tcp(port[4], new byte[] { 0, 11, '0', '1', '0', '0', 'x', ' ', ' ', 'y', ' ', ' ', ' ', 0, 10, '0', '1', '0', '0', 'u', ' ', ' ', 'v', ' ', ' ' });
		assertEquals("\0\u000c0110x  y  ok\0\u000c0110u  v  ok", new String(answer, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void s2sService() throws Exception {
		Transaction request = new Transaction();
		request.set("a", "x");
		request.set("b", "y");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new S2STransactionWriter(10).write(bytes, request);
		Transaction response = new Transaction();
		new S2STransactionReader().read(new ByteArrayInputStream(tcp(port[5], bytes.toByteArray())), response);
		assertEquals("xy", response.getValue("ab"));
		assertEquals("ok", response.getValue("answer"));
	}

	@Test
	public void base24IsoService() throws Exception {
		Configuration cfg = Configuration.valueOf(new Profile(isoIni.getPath()), "");
		byte[] answer = tcp(port[6], isoRequest(cfg));
		assertEquals(answer.length - 2, ByteBuffer.wrap(answer).getShort());
		Transaction response = isoResponse(cfg, answer);
		assertEquals("4111111111111111", response.getValue("pan"));
		assertEquals("xy", response.getValue("ab"));
		assertEquals("ok", response.getValue("answer"));
	}

	@Test
	public void clientSocketService() throws Exception {
		try (Socket socket = peer.accept()) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(XML_REQUEST.getBytes(StandardCharsets.UTF_8));
			socket.shutdownOutput();
			String answer = new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8);
			assertTrue(answer, answer.contains("<Name>ab</Name>\n        <Value>xy</Value>"));
		}
	}

	@Test
	public void clientSocketServiceFailsAfterLastReconnectAttempt() throws Exception {
		Configuration cfg = Configuration.valueOf(new Profile(write(new File(tmp.getRoot(), "lost.ini"), "[Lost]\nReconnectEnabled=true\nReconnectAttempts=2\n").getPath()), "Lost");
		ClientSocketService service = new ClientSocketService(cfg, "127.0.0.1", (double) freePort(), new XmlStream2Transaction(cfg, new Transaction2Project(cfg, "P")));
		try {
			service.start();
			service.terminate();
			fail("started without a connection");
		} catch (ServiceException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("could not connect"));
		}
	}

	@Test
	public void runtimeCommandsAndDynamicProjects() throws Exception {
		// groups P, Nope, P in one request: the failed lookup leaves no stale cache
		String group = XML_REQUEST.substring(XML_REQUEST.indexOf("<Project>"), XML_REQUEST.indexOf("</RequestCalc>"));
		String answer = tcp(port[8], XML_REQUEST.replace(group, group + group.replace("<Name>P</Name>", "<Name>Nope</Name>") + group));
		assertTrue(answer, answer.contains("<Error><![CDATA[Server project 'Nope' not found]]></Error>") && answer.split("<Name>ab</Name>", -1).length == 3);
		assertTrue(tcp(port[8], XML_REQUEST).contains("<Value>xy</Value>"));
		ServicePool.processServiceCommand("Dyn", "STOP");
		try {
			tcp(port[8], XML_REQUEST);
			fail();
		} catch (java.net.ConnectException e) {
			// stopped
		}
		ServicePool.processServiceCommand("Dyn", "RESTART");
		assertTrue(tcp(port[8], XML_REQUEST).contains("<Value>xy</Value>"));
		try {
			ServicePool.processServiceCommand("Dyn", "PAUSE");
			fail();
		} catch (ServicePool.ServicePoolException e) {
			assertTrue(e.getMessage().contains("PAUSE"));
		}
	}
}
