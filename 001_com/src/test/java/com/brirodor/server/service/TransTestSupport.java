package com.brirodor.server.service;

import static com.brirodor.server.TestSupport.*;

import com.elsatra.profile.Profile;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.base24iso.Base24IsoTransactionReader;
import com.brirodor.server.io.base24iso.Base24IsoTransactionWriter;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.service.core.ServicePool;
import com.brirodor.shared.configuration.Configuration;

import java.io.*;
import java.net.*;
import java.nio.*;
import java.nio.charset.*;
import java.nio.file.*;

/** Starts projects and services as Main does, from ini files written into a temporary folder. */
public final class TransTestSupport {

	static {
		org.apache.log4j.Level level = org.apache.log4j.Level.toLevel(System.getProperty("trans.log", "WARN"));
		org.apache.log4j.Logger.getRootLogger().setLevel(level);
		org.apache.log4j.Logger.getLogger("com.brirodor").setLevel(level);
	}

	/** Project P: ab = a + b, answer = ok. */
	public static final String PROJECT_P = "[Project1]\nEnable=true\nProject=P\nPlugins=Concat(a, b, ab), Set(answer, 'ok')\n";

	private TransTestSupport() {}

	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Writes project.ini and starts the tenants and the project pool as Main does from [GeneralSettings]. */
	public static void startProjects(File dir, String projectIni) throws Exception {
		write(new File(dir, "project.ini"), projectIni);
		Profile general = new Profile(write(new File(dir, "general.ini"),
				"[GeneralSettings]\nProjectConfig=" + new File(dir, "project.ini").getPath().replace('\\', '/') + "\n").getPath());
		MultitenancyManager.initialize(Configuration.valueOf(general, "Client"));
		ServerProjectPool.startup(Configuration.valueOf(general, "GeneralSettings"));
	}

	/** Writes server.ini and starts the [Services] section as Main does; returns the profile. */
	public static Profile startServices(File dir, String serverIni) throws Exception {
		Profile profile = new Profile(write(new File(dir, "server.ini"), serverIni).getPath());
		ServicePool.startup(profile);
		return profile;
	}

	public static void stopAll() {
		ServicePool.shutdown();
		ServerProjectPool.shutdown();
		MultitenancyManager.shutdown();
	}

	/** A Base24/ISO 8583 request 0100 (pan, a=x, b=y) with its two-byte length prefix. */
	public static byte[] isoRequest(Configuration cfg) throws Exception {
		Transaction request = new Transaction();
		request.set("pan", "4111111111111111");
		request.set("a", "x");
		request.set("b", "y");
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		new Base24IsoTransactionWriter(cfg, "\"0100\"", false).write(message, request);
		return ByteBuffer.allocate(2 + message.size()).putShort((short) message.size()).put(message.toByteArray()).array();
	}

	/** Reads an answer with its two-byte length prefix. */
	public static Transaction isoResponse(Configuration cfg, byte[] answer) throws Exception {
		Transaction response = new Transaction();
		new Base24IsoTransactionReader(cfg, "\"0100\"", false).read(new ByteArrayInputStream(answer, 2, answer.length - 2), response);
		return response;
	}

	/** Sends a request on a new connection, half-closes it and returns all bytes answered. */
	public static byte[] tcp(int port, byte[] request) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setSoTimeout(10000);
			OutputStream out = socket.getOutputStream();
			out.write(request);
			out.flush();
			socket.shutdownOutput();
			return readAll(socket.getInputStream());
		}
	}

	public static String tcp(int port, String request) throws Exception {
		return new String(tcp(port, request.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
	}

	public static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) bytes.write(buffer, 0, n);
		return bytes.toByteArray();
	}

	public static String path(File file) {
		return file.getAbsolutePath().replace('\\', '/');
	}

	/** An ISO 8583 profile: 64 fields, EBCDIC characters, binary bitmap, MTI 0100 answered by 0110. */
	public static File isoProfile(File dir, String project) throws Exception {
		StringBuilder fields = new StringBuilder("[Fields]\n");
		for (int i = 1; i <= 64; i++) fields.append(i).append('=').append(i == 2 ? "N ..19, PAN" : i == 35 ? "Z ..37, Track2" : i == 52 ? "B 8, PIN" : "ANS ...999, F" + i).append('\n');
		File fieldsIni = write(new File(dir, "fields.ini"), fields.toString());
		File mti = write(new File(dir, "iso0100.ini"), "Project=" + project + "\nRequestMti=0100\nResponseMti=0110\n[0100]\npan=2, M\na=48, M\nb=61, C\ntrack=35, C\npin=52, C\n[0110]\npan=2, M\nab=62, M\nanswer=63, C\n");
		return write(new File(dir, "iso.ini"), "MessageLengthPrefixSize=2\nIsoDefinitionFile=" + path(fieldsIni) + "\nCharacterEncoding=EBCDIC\nLengthEncoding=EBCDIC\nBitmapEncoding=BINARY\n[RequestMti]\n0100=" + path(mti) + "\n");
	}
}
