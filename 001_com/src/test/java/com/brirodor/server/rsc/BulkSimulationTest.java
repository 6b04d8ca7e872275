/*
 * Drives one bulk simulation end to end against a running server. A GreenMail SMTP server on a
 * free port receives the result mail, and a file-based Derby database holds one transaction table
 * named after today. RscTestSupport starts the server with sections naming that mail server,
 * database and simulation source. A first session uploads revision 1 of Score and saves a
 * definition. The server is then stopped and started again on the same folder, so the definition
 * must come back from its file. A second session binds the definition to the revision, starts the
 * run, and checks the mail, the polled counters and the zip report.
 */
package com.brirodor.server.rsc;

import static org.junit.Assert.*;

import com.brirodor.server.TestSupport;
import com.brirodor.server.rsc.RscTestSupport.Client;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Bulk simulation: a definition saved, a run over logged transactions in Derby, its zip report and mail. */
public class BulkSimulationTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by definitionAndRun; tearDown skips it while it is still null, as when the test
     * fails before GreenMail starts.
     */
    private GreenMail mMail;

    /**
     * Runs after every test, passed or failed; RscTestSupport.stop may run again here after the
     * test's own stop.
     */
    @After public void tearDown() throws Exception {
        RscTestSupport.stop();
        if (mMail != null) mMail.stop();
    }

    /**
     * Builds a save request, command 61, for a definition with one counter "Adult" whose condition
     * is AGE > 17. The > is written as &gt; because it sits in element text. From and To are the
     * same day, matching the single day table the test creates.
     */
    private static String definition(String title, String source, String day) {
        return "<SimulationCfg><Command><Id>61</Id></Command><Item><Title>" + title + "</Title><Source>" + source + "</Source><From>" + day + "</From><To>" + day
            + "</To><Owner>alice</Owner><ClientId>0</ClientId><Counters><Counter><Title>Adult</Title><Conditions><Condition><ConditionId>1</ConditionId>"
            + "<Variable>AGE</Variable><Operation>&gt;</Operation><Value>17</Value></Condition></Conditions></Counter></Counters></Item></SimulationCfg>";
    }

    /**
     * Wraps a command on revision 1 of Score; more carries extra item elements such as the
     * simulation title and the mail address.
     */
    private static String revision(int cmd, String more) {
        return "<CucRevisions><Command><Id>" + cmd + "</Id></Command><Item><Name>Score</Name><Revision>1</Revision>" + more + "</Item></CucRevisions>";
    }

    /** Job: definition saved and read back after a restart; a run counts the logged transactions, writes its zip and mails it. */
    @Test public void definitionAndRun() throws Exception {
        int smtp = TestSupport.freePort();
        mMail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
        mMail.start();
        String base = tmp.getRoot().getAbsolutePath().replace('\\', '/');
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Dashes become underscores, so yyyy-MM-dd after TRX_LOG_ turns into a name of the form
        // TRX_LOG_yyyy_MM_dd.
        String table = "TRX_LOG_" + today.replace('-', '_');
        // create=true lets Derby create the database under the temporary folder, with the same
        // user and password the Database1 section names.
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + base + "/simdb;create=true", "rss", "pw");
             Statement st = con.createStatement()) {
            st.executeUpdate("CREATE TABLE " + table + " (AGE INT, INCOME DOUBLE, SEX VARCHAR(1))");
            // Of the AGE values 15, 40 and 70, two pass AGE > 17. That gives the Adult=2 and
            // Number of transactions=3 expected in the result.
            st.executeUpdate("INSERT INTO " + table + " VALUES (15, 100, 'M'), (40, 2000, 'F'), (70, 500, 'M')");
        }
        // BulkSimulation1, named Sim1, points at Database1 and writes its output under sim. That
        // is why a definition with source Sim1 is saved and one with NoSuchSource is refused as
        // invalid.
        String ini = "[MailServer]\nHost = 127.0.0.1\nPort = " + smtp + "\nFrom = rss@localhost.localdomain\n"
            + "[Database1]\nEngine = Derby\nName = " + base + "/simdb\nUsername = rss\nPassword = pw\n"
            + "[BulkSimulation1]\nEnable = true\nName = Sim1\nProject = P\nCuc = Score\nDatabase = Database1\nInfix = LOG\nBaseDir = " + base + "/sim\n";
        try (Client c = RscTestSupport.startWithAlice(tmp.getRoot(), null, ini)) {
            // The command list is fetched once, so the upload and definition command ids are
            // looked up by name rather than fixed.
            String cmds = c.send("<CommandRequest/>").get("response.xml");
            c.send("<Command><Id>" + RscTestSupport.commandId(cmds, "Upload Revision") + "</Id><Item><Comment>one</Comment></Item></Command>",
                CucRevisionCommandsTest.revisionZip("Score.mds", "Score.mdr"));
            c.send("<Command><Id>" + RscTestSupport.commandId(cmds, "Simulation Definition") + "</Id></Command>");
            // A success answer carries no files, so its map prints as {}; saving the same title a
            // second time is refused with an error text.
            assertEquals("{}", c.send(definition("Adults", "Sim1", today)).toString());
            assertEquals("the title of the bulk simulation exists already.", c.send(definition("Adults", "Sim1", today)).get("error.txt"));
            assertEquals("The bulk simulation is invalid. Please check its definition.", c.send(definition("Other", "NoSuchSource", today)).get("error.txt"));
        }
        // The restart uses the same folder, so startWithAlice finds usr/UserTab.xml, skips the
        // $Admin setup and logs alice in directly.
        RscTestSupport.stop();
        try (Client c = RscTestSupport.startWithAlice(tmp.getRoot(), null, ini)) {
            // the revision list as the first command after login runs in the user's tenant
            String revisions = c.send("<CucRevisions><Command><Id>80</Id></Command><Item><Name>Score</Name></Item></CucRevisions>").get("response.xml");
            assertTrue(revisions, revisions.contains("<Revision><![CDATA[1]]></Revision>"));
            String list = c.send("<Command><Id>" + RscTestSupport.commandId(c.send("<CommandRequest/>").get("response.xml"), "Simulation Definition") + "</Id></Command>").get("response.xml");
            assertTrue("definition read back from its file", list.contains("<Title><![CDATA[Adults]]></Title>"));
            // Command 78 starts the run, and it fails while no simulation is bound to the
            // revision; command 77 does the binding.
            assertEquals("No bulk simulation has been chosen for this revision\noperation failed", c.send(revision(78, "")).get("error.txt"));
            // An address without a domain is refused, and nothing is bound, so the next 77 call
            // still succeeds.
            assertEquals("the email address is not valid.\noperation failed", c.send(revision(77, "<Simulation>Adults</Simulation><Email>ops</Email>")).get("error.txt"));
            assertEquals("{}", c.send(revision(77, "<Simulation>Adults</Simulation><Email>ops@localhost.localdomain</Email>")).toString());
            assertEquals("The bulk simulation was started. The results will be sent per email.", c.send(revision(78, "")).get("info.txt"));
            // Waits up to 20 seconds for exactly one message at GreenMail.
            assertTrue(mMail.waitForIncomingEmail(20000, 1));
            assertTrue(GreenMailUtil.getBody(mMail.getReceivedMessages()[0]).contains("Adult"));
            String result = "";
            // Polls command 79 up to 100 times, sleeping 100 ms after each try without "Adult="
            // (about 10 seconds), because the counters may appear after the mail.
            for (int i = 0; i < 100 && !result.contains("Adult="); i++, Thread.sleep(100)) {
                result = c.send(revision(79, "")).get("info.txt");
            }
            assertTrue(result, result.contains("Number of transactions=3") && result.contains("Adult=2"));
            // BaseDir must hold exactly one zip, and the first entry of its report names the day
            // table that was read.
            File[] zips = new File(base + "/sim").listFiles((d, n) -> n.endsWith(".zip"));
            assertEquals(1, zips.length);
            Map<String, byte[]> report = RscTestSupport.unzip(Files.readAllBytes(zips[0].toPath()));
            assertTrue(new String(report.values().iterator().next(), "UTF-8").contains(table));
        }
    }
}
