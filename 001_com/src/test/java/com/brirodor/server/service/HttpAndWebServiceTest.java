/*
 * Runs project P behind three HTTP endpoints that share one Jetty port, each with its own request
 * format, and behind a SOAP web service on a second port. Each endpoint must answer with ab, the
 * concatenation of a and b, and answer=ok. Class setup starts the project pool, picks both ports
 * and starts the HTTP server pool ahead of the services. Teardown stops the services before that
 * pool. Every test goes through the http helper, which checks the status before reading the body.
 */
package com.brirodor.server.service;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.service.TransTestSupport.*;
import static org.junit.Assert.*;

import com.brirodor.server.http.RssHttpServerPool;
import com.brirodor.server.ws.Variable;
import com.brirodor.server.ws.WsException;
import com.brirodor.server.ws.client.ServerRequest;
import com.brirodor.server.ws.client.ServerRequestService;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** HttpService on Jetty (formats URL, XML, RSSSOAP) and the SOAP WebService called through ws/client. */
public class HttpAndWebServiceTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Chosen once for the class and shared by all tests: httpPort goes into the [Jetty] section
	 * and wsPort into the WebService argument.
	 */
	private static int httpPort, wsPort;

	@BeforeClass
	public static void start() throws Exception {
		startProjects(tmp.getRoot(), PROJECT_P);
		httpPort = freePort();
		wsPort = freePort();
		RssHttpServerPool.startup();
		// Url, Xml and Soap all use the Jetty port and are reached as /url, /xml and /soap. Xml
		// and Soap read Format and SortedVariables from the sections named after them.
		startServices(tmp.getRoot(), "[ConsumerServer]\nBindAddress=127.0.0.1\n[Services]\nUrl=HttpService(Jetty, url, P)\nXml=HttpService(Jetty, xml, P)\n"
				+ "Soap=HttpService(Jetty, soap, P)\nWs=WebService(" + wsPort + ", P)\n[Jetty]\nPort=" + httpPort
				+ "\n[Xml]\nFormat=XML\nSortedVariables=true\n[Soap]\nFormat=RSSSOAP\nSortedVariables=true\n");
	}

	@AfterClass
	public static void stop() {
		stopAll();
		RssHttpServerPool.shutdown();
	}

	/**
	 * A null body leaves a GET, while setDoOutput turns the request into a POST. The status is
	 * asserted first. Codes of 400 and above are read from the error stream because getInputStream
	 * throws for them, and a null stream yields "".
	 */
	private static String http(String path, String body, int status) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
		if (body != null) {
			con.setDoOutput(true);
			con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(status, con.getResponseCode());
		try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
			return in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void urlFormat() throws Exception {
		// The query parameters a=x and b=y become the variables, so the answer carries ab=xy next
		// to answer=ok.
		String answer = http("/url?a=x&b=y", null, 200);
		assertTrue(answer, answer.contains("ab=xy") && answer.contains("answer=ok"));
	}

	@Test
	public void xmlFormat() throws Exception {
		String answer = http("/xml", "<Variables><Var><Name>a</Name><Value>x</Value></Var><Var><Name>b</Name><Value>y</Value></Var></Variables>", 200);
		assertTrue(answer, answer.contains("<Name>ab</Name><Value>xy</Value>"));
		// A truncated XML body must end in 500, not a 4xx.
		http("/xml", "<Variables><Var>", 500);
		// A PUT without a body must be refused with 405.
		HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/xml").openConnection();
		put.setRequestMethod("PUT");
		assertEquals(405, put.getResponseCode());
	}

	@Test
	public void rssSoapFormat() throws Exception {
		// In RSSSOAP the variables are item elements with name and value under arg0, and the
		// answer is wrapped in requestResponse.
		String answer = http("/soap", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><request><arg0>"
				+ "<item><name>a</name><value>x</value></item><item><name>b</name><value>y</value></item></arg0></request></soap:Body></soap:Envelope>", 200);
		assertTrue(answer, answer.contains("requestResponse") && answer.contains("<name>ab</name><value>xy</value>"));
	}

	@Test
	public void unknownElementHoldingOneOfItsOwnNameIsSkipped() throws Exception {
		// An unknown element that holds a child of its own name, note inside note, must be skipped
		// as a whole so that name a and value x of that item are still read.
		String answer = http("/soap", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><request><arg0>"
				+ "<item><note><note>n</note></note><name>a</name><value>x</value></item><item><name>b</name><value>y</value></item></arg0></request></soap:Body></soap:Envelope>", 200);
		assertTrue(answer, answer.contains("<name>ab</name><value>xy</value>"));
		answer = http("/xml", "<Variables><Var><Note><Note>n</Note></Note><Name>a</Name><Value>x</Value></Var><Var><Name>b</Name><Value>y</Value></Var></Variables>", 200);
		assertTrue(answer, answer.contains("<Name>ab</Name><Value>xy</Value>"));
	}

	@Test
	public void webServiceThroughClient() throws Exception {
		// The WSDL is fetched from /Ws, the name the service has in [Services].
		ServerRequest port = new ServerRequestService(new URL("http://127.0.0.1:" + wsPort + "/Ws?wsdl")).getServerRequestPort();
		Variable[] answer = port.request(new Variable[] { new Variable("a", "x"), new Variable("b", "y") });
		assertTrue(Arrays.toString(answer), Arrays.toString(answer).contains("ab=xy"));
		// a variable without a name is refused with the service's fault
		try {
			port.request(new Variable[] { new Variable(null, "x") });
			fail();
		} catch (WsException e) {
			// The fault's own message is checked, not only the exception text.
			assertTrue(e.getMessage(), e.getFaultInfo().getMessage().contains("empty field name"));
		}
	}
}
