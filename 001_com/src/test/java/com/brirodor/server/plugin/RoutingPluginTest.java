/*
 * Starts one shared plugin environment with a GreenMail SMTP server on a free local port and a
 * log4j appender that captures the log lines of the plugin package. The tests then send
 * transactions through project Main, whose plugin chain maps and enriches the tenant, runs project
 * Sub as a macro, forwards list items to project Tgt, counts, logs, prints, debugs, generates
 * cases and calls a custom plugin in the sandbox. Each test checks one kind of effect: values left
 * on the transaction, ids in the memory id list provider, mails received, or captured log text.
 * The environment, the mail server and the log list live for the whole class, so their state
 * carries over from one test to the next.
 */
package com.brirodor.server.plugin;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.multitenancy.Multitenancy;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.idlist.IdListProvider;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.mail.internet.MimeMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.brirodor.server.TestSupport.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Macro and Forward to other projects, CaseGeneration mailing through GreenMail, Statistic, Log,
 * Print and Debug, TenantMapping and TenantEnrichment, and a Custom plugin loaded through the sandbox.
 */
public class RoutingPluginTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created once in start() and shut down in stop(); every test sends its transactions through
     * it.
     */
    private static PluginEnv env;
    private static GreenMail mail;
    /**
     * Each entry is the level followed by the rendered message, the form monitoringPluginsLog
     * searches for. The list is synchronized because log4j calls append on whichever thread does
     * the logging.
     */
    private static final List<String> LOGS = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Needs no layout because append reads the rendered message directly.
     */
    private static final AppenderSkeleton APPENDER = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            LOGS.add(event.getLevel() + " " + event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        // The logger level is set to DEBUG so that messages down to that level from classes under
        // this package reach the appender.
        org.apache.log4j.Logger plugins = org.apache.log4j.Logger.getLogger("com.brirodor.server.plugin");
        plugins.addAppender(APPENDER);
        plugins.setLevel(Level.DEBUG);
        // The port chosen here goes into the server profile's [MailServer] section, so
        // CaseGeneration sends its mails to this GreenMail instance.
        int port = freePort();
        mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        // Main's plugins run in the order listed, and each bracketed section below the projects
        // configures a named instance whose PluginClass selects the implementation. Statistic with
        // LogCountInterval=2 reports once two transactions have been counted. CaseGeneration mails
        // only when score is above 0.5.
        env = PluginEnv.start(tmp.getRoot(), "[MailServer]\nHost=127.0.0.1\nPort=" + port + "\n"
                + "[Client]\nUserCfgDirBase=%D/cfg\nNoTimestamp=true\n[Provider]\nIDS=IdListMemoryProvider\n[IDS]\n",
            "[ProjectMain]\nProject=Main\nEnable=true\nPlugins=TenantMapping, Ten, Macro(\"Sub\"), Fwd, Stat, Lg,"
                + " Print(\"p=%s\", a), Debug(D1), Case, Cust(a, out)\n"
                + "[ProjectSub]\nProject=Sub\nEnable=true\nPlugins=Set(sub, \"done\")\n"
                + "[ProjectTgt]\nProject=Tgt\nEnable=true\nPlugins=AddId(IDS, item)\n"
                + "[Ten]\nPluginClass=TenantEnrichment\nVarTenantName=tn\n"
                + "[Fwd]\nPluginClass=Forward\nListVariable=items\nTargetProject=\"Tgt\"\nTargetVariable=item\n"
                + "[Stat]\nPluginClass=Statistic\nLogCountInterval=2\n"
                + "[Lg]\nPluginClass=Log\nCode=APP0007\nLevel=W\nMessage=amount ${a} in ${Project}\n"
                + "[Case]\nPluginClass=CaseGeneration\nCaseTrigger=score\nCaseTriggerValue=0.5\n"
                + "QueueName=cases@example.com\nMailFromLine=rss@example.com\nMailSubjectLine=Case ${a}\n"
                + "[Cust]\nPluginClass=Custom\nCustomClass=com.brirodor.sample.plugin.SampleCustomPlugin\nPrefix=C-\n");
    }

    @AfterClass
    public static void stop() {
        // The environment is stopped before the mail server it sends to.
        env.stop();
        mail.stop();
        // Detaching the appender keeps other test classes from writing into LOGS.
        org.apache.log4j.Logger.getLogger("com.brirodor.server.plugin").removeAppender(APPENDER);
    }

    @Test
    public void macroAndForwardRunOtherProjects() throws Exception {
        // Sub's Set leaves sub=done on Main's transaction. Fwd splits items "i1, i2" and runs Tgt
        // once per element, so AddId stores i1 and i2 and never the whole string.
        assertEquals("done", env.run("Main", "items", "i1, i2").getValue("sub"));
        IdListProvider ids = ProviderPool.get("IDS", IdListProvider.class);
        assertTrue(ids.existId("i1") && ids.existId("i2"));
        assertFalse(ids.existId("i1, i2"));
    }

    @Test
    public void caseGenerationMailsAboveTheTrigger() throws Exception {
        // A score of 0.2 is below CaseTriggerValue 0.5, so only the run with 0.9 should send a
        // mail. Its subject comes from the template "Case ${a}", giving "Case high".
        env.run("Main", "a", "low", "score", "0.2");
        env.run("Main", "a", "high", "score", "0.9");
        // Waits up to 5000 ms for one mail. The length check that follows fails if the low-score
        // run also sent one.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage[] messages = mail.getReceivedMessages();
        assertEquals(1, messages.length);
        assertEquals("Case high", messages[0].getSubject());
        assertEquals("cases@example.com", messages[0].getAllRecipients()[0].toString());
    }

    @Test
    public void monitoringPluginsLog() throws Exception {
        // Cleared first so the assertions see only the log lines from these two runs.
        LOGS.clear();
        env.run("Main", "a", "7");
        env.run("Main", "a", "8");
        String logs = LOGS.toString();
        // Level=W logs at WARN, and the message template resolves ${a}=8 and ${Project}=Main.
        // Print formats "p=%s" with a=7, and Debug(D1) prints the variable a.
        assertTrue(logs, logs.contains("WARN 0 | APP0007 | W | amount 8 in Main"));
        assertTrue(logs, logs.contains("p=7"));
        assertTrue(logs, logs.contains("D1 | a = '8'"));
        assertTrue(logs, logs.contains("2 transactions since"));
    }

    @Test
    public void tenantsAreMappedAndAdded() throws Exception {
        // Adds a tenant Bank under the host and matches it on the variable country with the values
        // DE and AT. The model is saved and activated, so TenantMapping picks Bank for AT, FR
        // falls back to Host, and TenantEnrichment writes the tenant name into tn.
        MultitenancyManager manager = MultitenancyManager.getInstance();
        Multitenancy edited = manager.getEditedMultitenancy();
        Tenant bank = new Tenant(edited, edited.getNextTenantId(), "Bank");
        bank.setParent(edited.getHost());
        edited.getMatchDefinition().addVariable("country", "issuer country");
        edited.getMatchDefinition().addSearchOrder("country");
        bank.addMatchCondition(edited.getMatchDefinition().getVariables().get(0).getId(), "DE,AT");
        manager.save();
        manager.setActive("tester");
        assertEquals("Bank", env.run("Main", "country", "AT").getValue("tn"));
        assertEquals("Host", env.run("Main", "country", "FR").getValue("tn"));
    }

    @Test
    public void customPluginRunsInTheSandbox() throws Exception {
        // The sample custom plugin writes Prefix plus a into out, so "x" becomes "C-x". Without a,
        // its complaint shows up in the transaction's error message instead of being thrown out of
        // run.
        Transaction t = env.run("Main", "a", "x");
        assertEquals("C-x", t.getValue("out"));
        assertTrue(env.run("Main").getErrorMsg().contains("no value for a"));
    }
}
