/*
 * Tests MailServer as started from a [MailServer] profile section, sending through a GreenMail
 * SMTP server on 127.0.0.1. startup() writes the section to a new temporary file and starts
 * MailServer from it; startSmtp() runs GreenMail on the port that section names. The tests cover a
 * mail with a copy recipient and an attachment, and the errors for a missing recipient and for an
 * unreachable server, with and without retrying. They also cover a section without Host, which
 * yields no instance, and the default SMTP port 25. @After stops MailServer first, then GreenMail.
 */
package com.brirodor.server.mail;

import static com.brirodor.server.TestSupport.freePort;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.brirodor.shared.configuration.Configuration;
import com.elsatra.profile.Profile;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** MailServer started from the [MailServer] section as Main starts it, sending through GreenMail on 127.0.0.1. */
public class MailServerTest {
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

    /**
     * Stays null in tests that need no SMTP server, hence the null check in stop().
     */
    private GreenMail mGreenMail;

    @After
    public void stop() {
        MailServer.shutdown();
        if (mGreenMail != null) mGreenMail.stop();
    }

    private static void startup(String section) throws Exception {
        File f = TMP.newFile();
        Files.write(f.toPath(), ("[MailServer]\n" + section).getBytes(StandardCharsets.ISO_8859_1));
        MailServer.startup(Configuration.valueOf(new Profile(f.getPath()), "MailServer"));
    }

    private void startSmtp(int port) {
        mGreenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mGreenMail.start();
    }

    @Test
    public void sendsMailWithCopyAndAttachment() throws Exception {
        int port = freePort();
        startSmtp(port);
        // Charset=UTF-8 lets the non-ASCII character in the body survive the round trip.
        startup("Host=127.0.0.1\nPort=" + port + "\nFrom=rss@localhost\nCharset=UTF-8\n");
        File report = TMP.newFile("report.csv");
        Files.write(report.toPath(), "a;b\n1;2\n".getBytes(StandardCharsets.UTF_8));

        // The sender is null, so it falls back to the section's From, as the From assertion shows.
        // There are two addresses, a main one and a copy, so GreenMail receives two deliveries of
        // one message.
        MailServer.getInstance().send(null, "ops@localhost", "audit@localhost", null, "Daily report", "see attachment \u00e4", report, null);

        assertTrue(mGreenMail.waitForIncomingEmail(5000, 2));
        MimeMessage mail = mGreenMail.getReceivedMessages()[0];
        assertEquals("Daily report", mail.getSubject());
        assertEquals("rss@localhost", mail.getFrom()[0].toString());
        // The X-Mailer header is set to "MailSender".
        assertEquals("MailSender", mail.getHeader("X-Mailer")[0]);
        // With an attachment the content is multipart: the body text comes first, then the file
        // under its own name.
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        assertEquals("see attachment \u00e4", parts.getBodyPart(0).getContent());
        assertEquals("report.csv", parts.getBodyPart(1).getFileName());
        // Line endings are normalised, since SMTP carries text lines as CRLF.
        assertEquals("a;b\n1;2", GreenMailUtil.getBody(parts.getBodyPart(1)).replace("\r\n", "\n").trim());
    }

    @Test
    public void failedSendsAreQueuedOrReported() throws Exception {
        int port = freePort(); // nothing listens there
        startup("Host=127.0.0.1\nPort=" + port + "\n");
        MailServer mail = MailServer.getInstance();
        try {
            // With every recipient null, the send fails with "missing recipient".
            mail.send("rss@localhost", null, null, null, "s", "t", null, null);
            fail();
        } catch (MailServerException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("missing recipient"));
        }
        try {
            // With no RepeatMailTime entry, the first failed send reports that it will try again
            // and numbers the attempt.
            mail.send("rss@localhost", "ops@localhost", null, null, "s", "t", null, null);
            fail();
        } catch (MailServerException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("trying again (attempt: 1)"));
        }
        MailServer.shutdown();

        // With RepeatMailTime=0 the same failure is reported as final and names the recipient.
        startup("Host=127.0.0.1\nPort=" + port + "\nRepeatMailTime=0\n");
        try {
            MailServer.getInstance().send("rss@localhost", "ops@localhost", null, null, "s", "t", null, null);
            fail();
        } catch (MailServerException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("could not send email to 'ops@localhost' because of"));
        }
        MailServer.shutdown();

        // Without Host, startup does not throw, but getInstance returns null.
        startup("Port=" + port + "\n");
        assertNull("no Host, no mail server", MailServer.getInstance());
    }

    @Test
    public void withoutPortTheSmtpDefaultPortIsUsed() throws Exception {
        try (ServerSocket probe = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"))) {
        } catch (IOException portTaken) {
            assumeTrue("port 25 of 127.0.0.1 is not free", false);
        }
        startSmtp(25);
        // No Port entry, so the mail must reach GreenMail on 25.
        startup("Host=127.0.0.1\n");
        MailServer.getInstance().send("rss@localhost", "ops@localhost", null, null, "default port", "t", null, null);
        assertTrue(mGreenMail.waitForIncomingEmail(5000, 1));
    }
}
