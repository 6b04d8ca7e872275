package com.brirodor.server.io;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.service.TransTestSupport.*;
import static org.junit.Assert.*;

import com.elsatra.profile.Profile;
import com.brirodor.dataformat.core.ByteArray;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Track2;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.factory.StandardTransactionIOFactory;
import com.brirodor.server.service.TransTestSupport;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The Format values of StandardTransactionIOFactory, written and read back, each with one wrong input. */
public class TransactionFormatsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static int sections;

	private static Configuration cfg(String entries) throws Exception {
		File ini = write(new File(tmp.getRoot(), "io" + (++sections) + ".ini"), "[Io]\n" + entries);
		return Configuration.valueOf(new Profile(ini.getPath()), "Io");
	}

	private static TransactionReader reader(String entries, boolean noIn) throws Exception {
		return StandardTransactionIOFactory.getInstance().createTransactionReader(cfg(entries), noIn);
	}

	private static TransactionWriter writer(String entries, boolean noOut) throws Exception {
		return StandardTransactionIOFactory.getInstance().createTransactionWriter(cfg(entries), noOut);
	}

	private static Transaction trx(Object... nameValues) {
		Transaction t = new Transaction();
		for (int i = 0; i < nameValues.length; i += 2) t.set((String) nameValues[i], nameValues[i + 1]);
		return t;
	}

	private static Map<String, Object> read(TransactionReader reader, byte[] bytes) throws Exception {
		Transaction t = new Transaction();
		reader.read(bytes, t);
		return new TreeMap<String, Object>(t.getValues());
	}

	private static byte[] bytes(TransactionWriter writer, Transaction t) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writer.write(out, t);
		return out.toByteArray();
	}

	private static void fails(TransactionReader reader, String input) {
		try {
			reader.read(input.getBytes(), new Transaction());
			fail("accepted: " + input);
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof IOException || e instanceof DataFormatException);
		}
	}

	@Test
	public void avro() throws Exception {
		File schema = write(new File(tmp.getRoot(), "t.avsc"), "{\"type\":\"record\",\"name\":\"T\",\"fields\":[{\"name\":\"s\",\"type\":\"string\",\"default\":\"\"},"
				+ "{\"name\":\"i\",\"type\":\"int\",\"default\":0},{\"name\":\"l\",\"type\":\"long\",\"default\":0},{\"name\":\"d\",\"type\":\"double\",\"default\":0},"
				+ "{\"name\":\"b\",\"type\":\"boolean\",\"default\":false},{\"name\":\"u\",\"type\":[\"null\",\"string\"],\"default\":null}]}");
		String entries = "Format=AVRO\nAvroSchema=" + path(schema) + "\n";
		byte[] bytes = bytes(writer(entries, false), trx("s", "x", "i", "42", "l", 7.0, "d", "2.5", "b", "true", "u", "skipped"));
		assertEquals("{b=true, d=2.5, i=42, l=7, s=x}", read(reader(entries, false), bytes).toString());
		try {
			bytes(writer(entries, false), trx("s", "x", "i", "4.5"));
			fail();
		} catch (DataFormatException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("i = '4.5'"));
		}
		fails(reader(entries, false), "\u0006");
	}

	@Test
	public void base24Iso() throws Exception {
		File iso = isoProfile(tmp.getRoot(), "P");
		File client = write(new File(tmp.getRoot(), "client.ini"), "RequestMti=\"0100\"\n" + TransTestSupport.read(iso));
		String clientIo = "Format=BASE24ISO\nBase24IsoInitializationFile=" + path(client) + "\n";
		byte[] request = bytes(writer(clientIo, false), trx("pan", "4111111111111111", "a", "x", "track", new Track2(";4111111111111111=2512101?"),
				"pin", new ByteArray(new byte[] { 1, 2, 3, 4, 5, 6, 7, (byte) 0xff })));
		TransactionReader service = reader("Format=BASE24ISO\nBase24IsoInitializationFile=" + path(iso) + "\n", true);
		assertEquals("{a=x, pan=4111111111111111, pin=01020304050607FF, track=;4111111111111111=2512101?}", read(service, request).toString());
		// field 35 carries an LRC byte after the track: a changed LRC is refused
		int lrc = new String(request, "ISO-8859-1").indexOf('\u006f') + 1;
		assertEquals(0x6f, request[lrc - 1]); // EBCDIC '?' ends the track
		request[lrc] ^= 1;
		try {
			read(service, request);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("LRC does not match"));
		}
		try {
			bytes(writer(clientIo, false), trx("pan", "41x1", "a", "x"));
			fail();
		} catch (DataFormatException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("PAN"));
		}
	}

	@Test
	public void base24IsoTokenFields() throws Exception {
		File dir = tmp.newFolder();
		File iso = isoProfile(dir, "P");
		// field 61 carries token Q1 with a number and a binary field
		File fields = new File(dir, "fields.ini"), mti = new File(dir, "iso0100.ini");
		write(fields, TransTestSupport.read(fields).replace("61=ANS ...999, F61", "61=B ...999, F61"));
		write(mti, TransTestSupport.read(mti).replace("b=61, C", "tok=61, C, TOKEN") + "[tok]\nQ1=Q1\n[Q1]\nnum=N(2)\nbin=B(2)\n");
		File client = write(new File(dir, "client.ini"), "RequestMti=\"0100\"\n" + TransTestSupport.read(iso));
		TransactionWriter w = writer("Format=BASE24ISO\nBase24IsoInitializationFile=" + path(client) + "\n", false);
		TransactionReader service = reader("Format=BASE24ISO\nBase24IsoInitializationFile=" + path(iso) + "\n", true);
		// values whose bytes are all '0' (0x30) are kept
		byte[] request = bytes(w, trx("pan", "4111111111111111", "a", "x", "num", Long.valueOf(0x3030), "bin", new ByteArray(new byte[] { '0', '0' })));
		assertEquals("{a=x, bin=3030, num=12336, pan=4111111111111111}", read(service, request).toString());
		// an unset number stays unset
		request = bytes(w, trx("pan", "4111111111111111", "a", "x", "bin", new ByteArray(new byte[] { 1, 2 })));
		assertEquals("{a=x, bin=0102, pan=4111111111111111}", read(service, request).toString());
		// token data whose Header Token has CNT 00000 is refused as a format error
		File raw = write(new File(dir, "raw0100.ini"), TransTestSupport.read(mti).replace("tok=61, C, TOKEN", "raw=61, C"));
		File rawClient = write(new File(dir, "raw.ini"), TransTestSupport.read(client).replace(path(mti), path(raw)));
		request = bytes(writer("Format=BASE24ISO\nBase24IsoInitializationFile=" + path(rawClient) + "\n", false),
				trx("pan", "4111111111111111", "a", "x", "raw", new ByteArray("& 0000000012".getBytes("ISO-8859-1"))));
		try {
			read(service, request);
			fail();
		} catch (DataFormatException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CNT"));
		}
	}

	@Test
	public void base24IsoTerminatorAbove0x7F() throws Exception {
		File iso = isoProfile(tmp.newFolder(), "P");
		File client = write(new File(iso.getParentFile(), "client.ini"), "RequestMti=\"0100\"\nMessageTerminator=0xFF\n" + TransTestSupport.read(iso));
		File service = write(new File(iso.getParentFile(), "service.ini"), "MessageTerminator=0xFF\n" + TransTestSupport.read(iso));
		byte[] request = bytes(writer("Format=BASE24ISO\nBase24IsoInitializationFile=" + path(client) + "\n", false), trx("pan", "4111111111111111", "a", "x"));
		assertEquals((byte) 0xFF, request[request.length - 1]);
		assertEquals("{a=x, pan=4111111111111111}", read(reader("Format=BASE24ISO\nBase24IsoInitializationFile=" + path(service) + "\n", true), request).toString());
	}

	@Test
	public void csv() throws Exception {
		TransactionWriter w = writer("Format=CSV\nVariables=a,b\nSepChar=;\n", false);
		assertEquals("a;b\n\"x;1\";y\n", new String(bytes(w, trx("a", "x;1", "b", "y"))).replace("\r", ""));
		assertEquals("{a=x;1, b=y}", read(reader("Format=CSV\nVariables=a,b\nSepChar=;\n", false), "\"x;1\";y".getBytes()).toString());
		fails(reader("Format=CSV\nVariables=a,b\n", false), "1,2,3");
		assertEquals("{a=1, b=2}", read(reader("Format=CSV\nVariables=a,b\nLenient=true\n", false), "1,2,3".getBytes()).toString());
	}

	@Test
	public void noneUrlWsv() throws Exception {
		assertEquals(0, bytes(writer("Format=NONE\n", false), trx("a", "x")).length);
		assertEquals("{}", read(reader("Format=none\n", false), "a=x".getBytes()).toString());
		byte[] url = bytes(writer("Format=URL\n", false), trx("a", "x y&z", "b", "\u00e4"));
		assertEquals("{a=x y&z, b=\u00e4}", read(reader("Format=URL\n", false), url).toString());
		assertEquals("a=x+y%26z", new String(bytes(writer("Format=URL\nUrlEncodedFormat=a=${a}\n", false), trx("a", "x y&z"))));
		try {
			read(reader("Format=URL\n", false), "a=%zz".getBytes());
			fail();
		} catch (IllegalArgumentException e) {
			// URLDecoder's own check; the reader adds none
		}
		String wsv = "Format=WSV\nVariables=a:3,b:4\nTrim=true\n";
		byte[] line = bytes(writer(wsv + "DisableHeader=true\n", false), trx("a", "x", "b", "yz"));
		assertEquals("{a=x, b=yz}", read(reader(wsv, false), line).toString());
		fails(reader(wsv, false), "x  yz  toolong");
		try {
			writer("Format=WSV\nVariables=a\n", false);
			fail();
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Variables"));
		}
	}

	@Test
	public void xmlWithAndWithoutXslt() throws Exception {
		byte[] xml = bytes(writer("Format=XML\n", false), trx("a", "x<y"));
		assertEquals("{a=x<y}", read(reader("Format=XML\n", false), xml).toString());
		fails(reader("Format=XML\n", false), "<Variables><Var><Name>a</Name>");
		File in = write(new File(tmp.getRoot(), "in.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:template match=\"/in\">"
				+ "<Variables><xsl:for-each select=\"@*\"><Var><Name><xsl:value-of select=\"name()\"/></Name><Value><xsl:value-of select=\".\"/></Value></Var></xsl:for-each></Variables>"
				+ "</xsl:template></xsl:stylesheet>");
		File out = write(new File(tmp.getRoot(), "out.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output omit-xml-declaration=\"yes\"/>"
				+ "<xsl:template match=\"/\"><out><xsl:for-each select=\"//Var\"><xsl:value-of select=\"Name\"/>:<xsl:value-of select=\"Value\"/>;</xsl:for-each></out></xsl:template></xsl:stylesheet>");
		assertEquals("{a=x, b=y}", read(reader("Format=XML\nXsltFile=" + path(in) + "\n", false), "<in a=\"x\" b=\"y\"/>".getBytes()).toString());
		assertEquals("<out>a:x;</out>", new String(bytes(writer("Format=XML\nXsltFile=" + path(out) + "\n", false), trx("a", "x"))).trim());
		fails(reader("Format=XML\nXsltFile=" + path(in) + "\n", false), "<in");
		try {
			reader("Format=XML\nXsltFile=" + path(new File(tmp.getRoot(), "missing.xsl")) + "\n", false);
			fail();
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("XsltFile"));
		}
	}

	@Test
	public void unknownFormat() throws Exception {
		try {
			reader("Format=JSON\n", false);
			fail();
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("JSON"));
		}
	}
}
