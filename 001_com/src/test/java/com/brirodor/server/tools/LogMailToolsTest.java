/*
 * Runs three server tools as child JVMs through ToolRun and checks their exit codes and output.
 * The logging test starts the server's reporter in this JVM with a viewer section and starts
 * LoggingClient against that port. It then keeps logging one message until the client's own file
 * reporter has written it. Shutting the reporter down lets the client end. The mail test zips a
 * mail log, sends all of it to a GreenMail SMTP server, and then sends the last mail of the log
 * the tool itself wrote. The last test reads only the output of MessageReference.
 */
package com.brirodor.server.tools;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.tools.ToolRun.*;
import static org.junit.Assert.*;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.logging.reporter.ReporterManager;
import com.elsatra.profile.Profile;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LoggingClient at the server's log viewer port, MailLogSender through GreenMail, and MessageReference. */
public class LogMailToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loggingClientShowsTheServersMessagesThroughItsReporter() throws Exception {
		int port = freePort();
		// Both ini files start with this same [ClientLogging] section, so the server listens and
		// the client connects on one loopback port with the same user and password.
		String viewer = "[ClientLogging]\nHost=127.0.0.1\nPort=" + port + "\nBindAddress=127.0.0.1\nUsername=viewer\nPassword=secret\n";
		File ini = write(tmp.newFile("server.ini"), viewer);
		// the client's own reporter section
		write(tmp.newFile("client.ini"), viewer + "[FileLogging1]\nEnable=true\nLogDirBase=" + tmp.getRoot() + "/viewer\nFilename=viewer.log\nDataLine=\"viewer %I %T %M\"\n");
		ToolRun client;
		// The reporter starts from server.ini only, so this JVM serves the viewer port, and it
		// starts before the client so that the port is open when the client comes up.
		ReporterManager.startup(new Profile(ini.getPath()), null);
		try {
			// -i names the client's ini and -s the reporter section it writes through, which puts
			// its log under viewer/cur/.
			client = ToolRun.start(tmp.getRoot(), "LoggingClient", "-iclient.ini", "-sFileLogging1");
			File log = new File(tmp.getRoot(), "viewer/cur/viewer.log");
			org.apache.log4j.Logger.getLogger(LogMailToolsTest.class).setLevel(org.apache.log4j.Level.INFO); // whatever other tests set
			Logger logger = Logger.getLogger(LogMailToolsTest.class);
			// The block logs again each time it is evaluated, because a line logged before the
			// client is connected would not reach its file. It passes once the line has the
			// DataLine form "viewer %I %T %M": id SRV0010, type I, and the text with 4711 filled
			// in.
			assertTrue(waitFor(() -> {
				logger.log(LogCode.SRV_0010, 4711);
				return log.isFile() && read(log).contains("viewer SRV0010 I ReportServer started on port 4711");
			}, 20000));
		} finally {
			ReporterManager.shutdown(); // closes the viewer port, which ends the client
		}
		// Only after the shutdown can the client end; finish waits up to 60 s for it and expects
		// exit code 0.
		assertRun(client.finish(), 0);
	}

	@Test
	public void mailLogSenderResendsAllOrTheLastMailOfAMailLog() throws Exception {
		int smtp = freePort();
		// GreenMail serves SMTP only, on a free loopback port that MailLog.ini hands to the tool.
		GreenMail greenMail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			// a mail log as MailServer writes it with UseMailLog: one mbox entry a mail and LastMail.txt
			File zip = tmp.newFile("mails.zip");
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				for (int id = 1; id <= 2; id++) {
					// Names are "Mail-" plus the id padded to 16 digits; id 2 gives
					// Mail-0000000000000002, the name LastMail.txt points at.
					out.putNextEntry(new ZipEntry(String.format("Mail-%016d", id)));
					// Each entry starts with an mbox "From - date" line. Mail 1's subject starts
					// with "Fwd: Subject: ", which checks that such a label inside a subject
					// survives.
					out.write(("From - " + new Date() + "\nMessage-ID: " + id + "@127.0.0.1\nTo: ops@localhost\nFrom: rss@localhost\nSubject: " + (id == 1 ? "Fwd: Subject: " : "") + "alarm " + id
							+ "\nDate: " + new MailDateFormat().format(new Date()) + "\n\n\nline " + id + "\n").getBytes());
				}
				out.putNextEntry(new ZipEntry("LastMail.txt"));
				out.write("LastMail = Mail-0000000000000002".getBytes());
			}
			write(new File(tmp.getRoot(), "MailLog.ini"), "Host=127.0.0.1\nPort=" + smtp + "\nFrom=rss@localhost\nUseMailLog=true\n");
			// -m-1 selects every entry in the zip.
			assertRun(run(tmp.getRoot(), "MailLogSender", "-zmails.zip", "-m-1"), 0, "sending all mail entries in 'mails.zip'", "2 mails send");
			// Waits up to 10 s for both mails and takes the received order as the send order.
			assertTrue(greenMail.waitForIncomingEmail(10000, 2));
			MimeMessage[] mails = greenMail.getReceivedMessages();
			assertEquals("a header label inside the subject is kept", "Fwd: Subject: alarm 1", mails[0].getSubject());
			assertEquals("ops@localhost", mails[1].getAllRecipients()[0].toString());
			assertEquals("line 2", GreenMailUtil.getBody(mails[1]).trim());

			// the tool's own MailServer logged what it sent: its log's last mail is sent once more
			File[] logs = tmp.getRoot().listFiles((d, n) -> n.startsWith("Mail") && n.endsWith(".zip"));
			// The name filter is case-sensitive, so mails.zip (lower-case m) is not counted;
			// exactly one log of the tool's own is expected.
			assertEquals(1, logs.length);
			// Without -m, only the entry named in this log's LastMail.txt is sent, which is the
			// second mail, so a third mail arrives.
			assertRun(run(tmp.getRoot(), "MailLogSender", "-z" + logs[0].getName()), 0, "sending last mail entry", "/Mail-0000000000000002' ...", "one mail sent");
			assertTrue(greenMail.waitForIncomingEmail(10000, 3));
			assertEquals("alarm 2", greenMail.getReceivedMessages()[2].getSubject());
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void messageReferencePrintsTheMessagesByModule() throws Exception {
		ToolRun run = run(tmp.getRoot(), "MessageReference");
		assertRun(run, 0, "*** SYSTEM: System messages are always displayed", "*** SERVER: All other messages of the server.",
				"SYS0034\tE\treceived unknown command: '???'", "SRV0010\tI\tReportServer started on port ???");
		// The index checks show each message comes after its own module's heading, not only
		// somewhere in the output.
		assertTrue(run.out.indexOf("*** SYSTEM") < run.out.indexOf("SYS0034") && run.out.indexOf("*** SERVER") < run.out.indexOf("SRV0010"));
	}
}
