/*
 * Tests the server's logging outputs end to end. One profile carries sections for mail, the viewer
 * port, the collector, and console, file, e-mail and remote logging. MailServer, ReporterManager
 * and LoggingServer are started in that order, and one message logged through the server's Logger
 * is awaited at every output by polling with await(). The console is observed through a tee that
 * is installed while ConsoleReporter loads. Further tests cover login and access control on the
 * viewer port, rereading file logging through update(), e-mail logging's need for MailServer, a
 * LoggingServer stopping while a client is still connected, and reading log4j levels back. @After
 * stops the services in the reverse of their startup order.
 */
package com.brirodor.server.logging.reporter;

import static com.brirodor.server.TestSupport.freePort;
import static org.junit.Assert.*;

import com.brirodor.server.logging.Log4jUtils;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessage;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.mail.MailServer;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.elsatra.profile.Profile;
import com.elsatra.report.InvalidLoginException;
import com.elsatra.report.ReportClient;
import com.elsatra.report.ReportException;
import com.elsatra.report.ReportMessage;
import com.elsatra.report.ReportServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The log reporters, the log viewer port and the LoggingServer, started from a profile in Main's
 * order (MailServer, ReporterManager, LoggingServer) and fed through log4j.properties' RssAppender.
 */
public class ReporterManagerTest {
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    /**
     * Fails any test after 30 s, so a blocked socket or thread join cannot hang the run.
     */
    @Rule public final Timeout timeout = Timeout.seconds(30);

    /** ConsoleReporter prints to the System.out it finds when it is loaded: a tee that keeps a copy. */
    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();
    static {
        // The original stream is kept so that every byte still reaches the real console and so
        // that System.out can be restored once the reporter has loaded.
        final PrintStream out = System.out;
        // Each byte goes to the real stream and into CONSOLE, under CONSOLE's lock; autoflush is
        // on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                out.write(b);
                synchronized (CONSOLE) { CONSOLE.write(b); }
            }
        }, true));
        // Referencing FACTORY forces ConsoleReporter's class to initialise now, while System.out
        // is still the tee.
        ConsoleReporter.FACTORY.getClass();
        System.setOut(out);
    }

    /**
     * Test messages are logged under Main's logger, and the reporters receive them from there
     * through log4j.
     */
    private static final Logger MAIN_LOG = Logger.getLogger("com.brirodor.server.Main");

    private GreenMail mGreenMail;

    @After
    public void stopAll() {
        LoggingServer.shutdown();
        ReporterManager.shutdown();
        MailServer.shutdown();
        if (mGreenMail != null) mGreenMail.stop();
    }

    /**
     * Overwrites the file and opens it again, so a test can rewrite the same profile and then let
     * update() reread it.
     */
    static Profile profile(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return new Profile(f.getPath());
    }

    /**
     * Checks the condition before the first 50 ms sleep, so a condition that already holds returns
     * at once; after 10 s it fails with the name of what was missing.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) fail("no " + what);
    }

    /**
     * Returns an empty string for a file that does not exist yet, so an await can poll before the
     * reporter writes its first line.
     */
    static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void messageReachesEveryReporterTheViewerAndTheLoggingServer() throws Exception {
        // Three free ports: SMTP for GreenMail, the viewer port, and the collector port, which
        // RemoteLogging also sends to, closing the loop from reporter to LoggingServer.
        int smtp = freePort(), viewerPort = freePort(), collectorPort = freePort();
        mGreenMail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mGreenMail.start();
        File logDir = TMP.newFolder();
        // EmailLogging1 shows SRV0010 and hides SYS, so one mail is expected for the one message.
        // In the file name, %Y%M%D becomes the date, matched below with yyyyMMdd.
        Profile profile = profile(TMP.newFile(), "[MailServer]\nHost=127.0.0.1\nPort=" + smtp + "\nFrom=rss@localhost\n"
                + "[ClientLogging]\nPort=" + viewerPort + "\nBindAddress=127.0.0.1\nUsername=viewer\nPassword=secret\n"
                + "[LoggingServer]\nPort=" + collectorPort + "\nBindAddress=127.0.0.1\n"
                + "[ConsoleLogging]\nEnable=true\nDataLine=\"console %I %T %M\"\n"
                + "[FileLogging1]\nEnable=true\nLogDirBase=" + logDir + "\nFilename=rss_%Y%M%D.log\nDataLine=\"%S %I %T %M\"\n"
                + "[EmailLogging1]\nEnable=true\nTo=ops@localhost\nFrom=rss@localhost\nSubject=RSS alarm\nShow=SRV0010\nHide=SYS\n"
                + "[RemoteLogging]\nEnable=true\nHost=127.0.0.1\nPort=" + collectorPort + "\n");

        // what the LoggingServer receives is logged under LoggingServerClient's logger: kept here
        // instead of being reported again
        final List<LogMessage> collected = new CopyOnWriteArrayList<>();
        // With additivity off, the messages the collector receives do not reach the root appenders
        // and are not reported a second time.
        org.apache.log4j.Logger collector = org.apache.log4j.Logger.getLogger(LoggingServerClient.class);
        collector.setAdditivity(false);
        collector.addAppender(new AppenderSkeleton() {
            @Override protected void append(LoggingEvent e) {
                // Only LogMessage payloads are kept; any other event on this logger is ignored.
                if (e.getMessage() instanceof LogMessage) collected.add((LogMessage) e.getMessage());
            }
            @Override public void close() {}
            @Override public boolean requiresLayout() { return false; }
        });

        MailServer.startup(Configuration.valueOf(profile, "MailServer"));
        ReporterManager.startup(profile, "prodinfo");
        LoggingServer.startup(profile);
        // The viewer's ReportServer must listen on the Port from [ClientLogging].
        assertEquals(viewerPort, ReporterManager.getInstance().getReportServer().getServerPort());
        MAIN_LOG.log(LogCode.SRV_0010, viewerPort);
        // Worked example: DataLine "console %I %T %M" must render this message as "console SRV0010
        // I ReportServer started on port N", and "%S %I %T %M" as "0 " followed by the same text.
        String line = "SRV0010 I ReportServer started on port " + viewerPort;

        final List<ReportMessage> viewed = new CopyOnWriteArrayList<>();
        // Logs in with the profile's viewer credentials and collects every message it receives;
        // the returned thread is expected to end once the services stop.
        Thread viewer = ReportClient.startClient(ReporterFilter.FACTORY, "127.0.0.1", viewerPort, "viewer", "secret",
                viewed::add, null, null);

        await("console line", () -> CONSOLE.toString().contains("console " + line));
        // Today's file is expected in a cur subfolder of LogDirBase.
        File logFile = new File(logDir, "cur/rss_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        await("log file line", () -> read(logFile).contains("0 " + line));
        assertTrue(mGreenMail.waitForIncomingEmail(10000, 1));
        MimeMessage mail = mGreenMail.getReceivedMessages()[0];
        assertEquals("RSS alarm", mail.getSubject());
        assertEquals("ops@localhost", mail.getAllRecipients()[0].toString());
        // The mail body carries only the message text, without ident or level.
        assertEquals("ReportServer started on port " + viewerPort, GreenMailUtil.getBody(mail).trim());
        await("message at the LoggingServer", () -> collected.stream().anyMatch(m -> m.getMsgIdent().equals("SRV0010")));
        await("message at the viewer", () -> viewed.stream().anyMatch(m -> m.getMessage() instanceof LogMessage
                && ((LogMessage) m.getMessage()).getText().endsWith("port " + viewerPort)));
        // Checked after all the awaits, which leaves time for a duplicate mail to arrive and be
        // counted.
        assertEquals(1, mGreenMail.getReceivedMessages().length);

        // The @After step runs these shutdowns a second time.
        stopAll();
        viewer.join(5000);
        assertFalse(viewer.isAlive());
    }

    @Test
    public void viewerPortRefusesWrongLoginAndHostsOutsideAccessControl() throws Exception {
        int port = freePort();
        File ini = TMP.newFile();
        ReporterManager.startup(profile(ini, "[ClientLogging]\nPort=" + port + "\nBindAddress=127.0.0.1\n"), null);
        // With no Username or Password entries, the viewer accepts "Username"/"Password"; the next
        // attempt with a different password must be refused.
        ReportClient.startClient(null, "127.0.0.1", port, "Username", "Password", m -> { }, null, null);
        try {
            ReportClient.startClient(null, "127.0.0.1", port, "Username", "secret", m -> { }, null, null);
            fail("logged in with a wrong password");
        } catch (InvalidLoginException expected) {
        }
        ReporterManager.shutdown();

        ReporterManager.startup(profile(ini, "[ClientLogging]\nPort=" + port + "\nBindAddress=127.0.0.1\nAccessControl=10.1.2.*\n"), null);
        try {
            ReportClient.startClient(null, "127.0.0.1", port, "Username", "Password", m -> { }, null, null);
            fail("a host outside AccessControl was served");
        } catch (ReportException expected) {
        }
        ReporterManager.shutdown();
        // only a section with Port opens the viewer port
        try {
            // A [ClientLogging] section without Port throws, and the failed startup leaves no
            // instance behind.
            ReporterManager.startup(profile(ini, "[ClientLogging]\nBindAddress=127.0.0.1\n"), null);
            fail();
        } catch (ConfigurationException expected) {
            assertNull(ReporterManager.getInstance());
        }
    }

    @Test
    public void loggingConfigUpdateReplacesChangedReportersAndKeepsThemOnErrors() throws Exception {
        File logDir = TMP.newFolder(), ini = TMP.newFile();
        String file = "[FileLogging1]\nEnable=true\nLogDirBase=" + logDir + "\nFilename=%Y%M%D.log\n";
        // The file reporter first writes with the pattern "one %M"; the profile is then rewritten
        // and reread through update().
        ReporterManager.startup(profile(ini, file + "DataLine=\"one %M\"\n"), null);
        File log = new File(logDir, "cur/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        MAIN_LOG.log(LogCode.SRV_0010, 1);
        await("first line", () -> read(log).contains("one ReportServer started on port 1"));

        profile(ini, file + "DataLine=\"two %M\"\n");
        ReporterManager.getInstance().update();
        MAIN_LOG.log(LogCode.SRV_0010, 2);
        await("line after update", () -> read(log).contains("two ReportServer started on port 2"));
        // The replacement reporter must not write earlier messages again, so no "two" line may
        // carry port 1.
        assertFalse("the replacement wrote old lines again", read(log).contains("two ReportServer started on port 1"));

        // a bad entry or a second console section leaves the running reporters as they are
        profile(ini, file + "DataLine=\"%Q\"\n");
        try {
            ReporterManager.getInstance().update();
            fail();
        } catch (ConfigurationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("DataLine"));
        }
        // Two console sections are refused with "too many sections".
        profile(ini, file + "[ConsoleLogging]\n[ConsoleLogging2]\n");
        try {
            ReporterManager.getInstance().update();
            fail();
        } catch (ConfigurationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("too many sections"));
        }
        MAIN_LOG.log(LogCode.SRV_0010, 3);
        // Port 3 still comes out with the "two" pattern, which shows the reporter from the last
        // good update survived both failed updates.
        await("line after failed updates", () -> read(log).contains("two ReportServer started on port 3"));

        // a removed section stops its reporter
        profile(ini, "[GeneralSettings]\n");
        ReporterManager.getInstance().update();
        MAIN_LOG.log(LogCode.SRV_0010, 4);
        // A fixed wait instead of await(), because the check is for a line that must not appear.
        Thread.sleep(300);
        assertFalse(read(log).contains("port 4"));
    }

    @Test
    public void emailLoggingNeedsTheMailServerAndLoggingServerStopsWithClientsConnected() throws Exception {
        try {
            // E-mail logging with no MailServer running fails with "invalid [MailServer]" and
            // leaves no ReporterManager.
            ReporterManager.startup(profile(TMP.newFile(), "[EmailLogging1]\nEnable=true\nTo=ops@localhost\n"), null);
            fail();
        } catch (ConfigurationException expected) {
            assertEquals("invalid [MailServer]", expected.getMessage());
        }
        assertNull(ReporterManager.getInstance());

        int port = freePort();
        LoggingServer.startup(profile(TMP.newFile(), "[LoggingServer]\nPort=" + port + "\nBindAddress=127.0.0.1\n"));
        // A connected client that sends nothing. Shutdown runs on its own thread and must finish
        // within 5 s instead of waiting for the client to disconnect.
        try (Socket remote = new Socket("127.0.0.1", port)) {
            // Gives the server time to accept the connection before shutdown starts.
            Thread.sleep(200);
            Thread stop = new Thread(LoggingServer::shutdown);
            stop.start();
            stop.join(5000);
            assertFalse("LoggingServer waits for its remote senders to disconnect", stop.isAlive());
        }
    }

    /** A level read back from log4j: ALL, which UNDEF sets, turns every level on, and OFF every level off. */
    @Test
    public void log4jLevelsReadBackWithTheirMeaning() {
        // Only the static level mapping is exercised; no logger's level is changed.
        assertEquals(LogLevel.TRACE, Log4jUtils.getLogLevel(Log4jUtils.getLog4jLevel(LogLevel.UNDEF)));
        assertEquals(LogLevel.FATAL, Log4jUtils.getLogLevel(Level.OFF));
    }
}
