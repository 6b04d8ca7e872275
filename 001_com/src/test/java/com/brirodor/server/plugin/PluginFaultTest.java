/*
 * Covers error paths: plugin expressions and sections that PluginParser must reject with a
 * BadPluginException naming the cause, the AbortOnError setting on a failing ToDate plugin, and
 * enrichment-list key specifications or values that must raise an EnrichmentListException. One
 * environment with an IDS provider and projects Abort and GoOn is shared by all tests.
 */
package com.brirodor.server.plugin;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.BadPluginException;
import com.brirodor.server.plugin.core.PluginParser;
import com.brirodor.server.provider.enrichmentlist.builders.EnrichmentListBuilderFactory;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.sample.plugin.SampleCustomPlugin;
import com.elsatra.profile.Profile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static com.brirodor.server.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Error paths: bad plugin expressions and configurations, AbortOnError, bad enrichment list keys. */
public class PluginFaultTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static PluginEnv env;

    @BeforeClass
    public static void start() throws Exception {
        // TdA and Td both parse d into dt as yyyy-MM-dd, and only TdA sets AbortOnError; each
        // project then sets after to "1".
        env = PluginEnv.start(tmp.getRoot(), "[Provider]\nIDS=IdListMemoryProvider\n[IDS]\n",
            "[ProjectAbort]\nProject=Abort\nEnable=true\nPlugins=TdA, Set(after, \"1\")\n"
                + "[ProjectGoOn]\nProject=GoOn\nEnable=true\nPlugins=Td, Set(after, \"1\")\n"
                + "[TdA]\nPluginClass=ToDate\nOrgVariables=d\nNewVariables=dt\nFormat=yyyy-MM-dd\nAbortOnError=true\n"
                + "[Td]\nPluginClass=ToDate\nOrgVariables=d\nNewVariables=dt\nFormat=yyyy-MM-dd\n");
    }

    @AfterClass
    public static void stop() {
        env.stop();
    }

    @Test
    public void badExpressionsAndConfigurationsNameTheCause() throws Exception {
        // Lv names a provider that does not exist, Srv's CustomClass is not a plugin class,
        // NoClass lacks PluginClass, and Cust uses the sample custom plugin.
        Profile profile = new Profile(write(new File(tmp.getRoot(), "bad.ini"),
            "[Lv]\nPluginClass=LocalVar\nProvider=NOPE\nRefVar=r\nLocalVarIn=i\n"
                + "[Srv]\nPluginClass=Custom\nCustomClass=com.brirodor.server.core.Transaction\n"
                + "[NoClass]\nRefVar=r\n"
                + "[Cust]\nPluginClass=Custom\nCustomClass=com.brirodor.sample.plugin.SampleCustomPlugin\n").getPath());
        // Each row pairs an expression with text its exception message must contain, covering
        // syntax errors, unknown providers, wrong argument counts and rejected classes.
        String[][] cases = {
            {"x", "cannot interpret: x"},
            {"Set(a, \"b\"", "Expecting closing parenthesis"},
            {"Set(a, \"b\"))", "expected EOF"},
            {"Left(0, a, b)", "invalid"},
            {"Lv(Set(a, \"b\"))", "cannot find LocalVarProvider NOPE"},
            {"AddId(NOPE, v)", "cannot find IdListProvider NOPE"},
            {"ExistId(IDS)", "could not create plug-in with the given parameters"},
            {"Srv", "not permitted"},
            {"NoClass", "PluginClass"},
        };
        for (String[] c : cases) {
            try {
                PluginParser.parse("Bad", profile, c[0], null);
                fail(c[0]);
            } catch (BadPluginException e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[1]));
            }
        }
        // the plugin arguments of a name that is no plugin are terminated with the expression
        int terminated = Integer.getInteger(SampleCustomPlugin.TERMINATED, 0);
        try {
            // Misspelled is no plugin, so parsing fails, and the Cust instance already built for
            // its arguments must be terminated. For example, a baseline of 0 becomes 1.
            PluginParser.parse("Bad", profile, "Misspelled(Cust(a, b))", null);
            fail();
        } catch (BadPluginException e) {
            assertEquals(e.getMessage(), terminated + 1, (int) Integer.getInteger(SampleCustomPlugin.TERMINATED, 0));
        }
    }

    @Test
    public void abortOnErrorStopsTheProjectOtherwiseItGoesOn() throws Exception {
        // February 30 is not a date, so TdA fails and, with AbortOnError, the later Set never
        // runs; the error names the plugin and the project.
        Transaction t = env.run("Abort", "d", "2024-02-30");
        assertNull(t.getValue("after"));
        assertTrue(t.getErrorMsg(), t.getErrorMsg().contains("[TdA] on project 'Abort': Cannot process date"));
        // Without AbortOnError the project records the error and still runs the later Set.
        t = env.run("GoOn", "d", "bad");
        assertEquals("1", t.getValue("after"));
        assertTrue(t.getErrorMsg(), t.getErrorMsg().contains("[Td] on project 'GoOn'"));
        // 2024 is a leap year, so February 29 parses and the project runs to the end.
        assertEquals("1", env.run("GoOn", "d", "2024-02-29").getValue("after"));
    }

    @Test
    public void enrichmentListKeysRejectBadTypesAndValues() throws Exception {
        // Each row holds a key specification, a key value (null where the specification itself
        // must fail in createBuilder) and text the message must contain. For example, "1,5" is not
        // a double and month 13 is not a date.
        String[][] cases = {
            {"range(a,b,foo)", null, "invalid data type: foo"},
            {"validfrom(a,qqq)", null, "invalid date format: qqq"},
            {"lessthan(a,long)", "12x", "12x"},
            {"greaterthan(a,double)", "1,5", "1,5"},
            {"lessthan(a,date,yyyy-MM-dd)", "2024-13-01", "2024-13-01"},
        };
        for (String[] c : cases) {
            try {
                EnrichmentListBuilder builder = EnrichmentListBuilderFactory.createBuilder(c[0], true, ',');
                builder.createPersistentKey(c[1]);
                fail(c[0]);
            } catch (EnrichmentListException e) {
                assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().contains(c[2]));
            }
        }
    }
}
