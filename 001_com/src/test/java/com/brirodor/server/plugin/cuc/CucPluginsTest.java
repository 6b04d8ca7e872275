/*
 * Loads a Sample unit from an .mdr file and runs it through two projects. P translates alias names
 * and category names around the Cuc plugin, while Q calls Cuc("Sample") with technical names
 * directly. The tests check output values and the exact error text produced when an input is out
 * of range, cannot be converted, or is not a valid category.
 */
package com.brirodor.server.plugin.cuc;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.cuc.CucTestSupport.*;
import static org.junit.Assert.*;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.PluginEnv;

import java.io.File;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: a transaction through a project with the Cuc plugin gives the outputs of a unit loaded from
 * an .mdr file (MdrFileService and ServerProjectPool started from a profile as Main starts them).
 */
public class CucPluginsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static PluginEnv env;

    @BeforeClass
    public static void start() throws Exception {
        write(new File(tmp.getRoot(), "mdr/Sample.mdr"), mdr("Sample", 30));
        // P wraps Cuc with Alias2Tech and Tech2Alias, and converts category names to ids and back.
        // That is why P reads Age and Sex but returns Score and SexOut.
        env = PluginEnv.start(tmp.getRoot(), "MdrBadDir = %D/bad\nCalcUnitCharset = UTF-8\n",
            "[Project1]\nProject = P\nEnable = true\nCuc = Sample\n"
            + "Plugins = Alias2Tech, CatConvert(Name2Id), Cuc, CatConvert(Id2Name), Tech2Alias\n"
            + "[Project2]\nProject = Q\nEnable = true\nPlugins = Cuc(\"Sample\")\n");
    }

    @AfterClass
    public static void stop() {
        env.stop();
    }

    /**
     * Copies the values and the error message into a map before terminate(), so the assertions
     * read the copy and not the finished transaction.
     */
    static Map<String, Object> run(String project, Object... nameValues) throws Exception {
        Transaction trx = env.run(project, nameValues);
        Map<String, Object> values = new java.util.HashMap<>(trx.getValues());
        values.put("error", trx.getErrorMsg());
        trx.terminate();
        return values;
    }

    @Test
    public void aliasNamesInOutputsOut() throws Exception {
        Map<String, Object> v = run("P", "Age", "40", "Income", 2.5, "Sex", "female");
        assertNull(v.get("error"));
        assertEquals(42.5, ((Number) v.get("Score")).doubleValue(), 0);
        assertEquals("female", String.valueOf(v.get("SexOut")));
    }

    @Test
    public void rejectedInputsAreReportedAndTheOthersStillCount() throws Exception {
        Map<String, Object> v = run("Q", "AGE", 130, "INCOME", "7");
        // The rejected AGE appears in the error message, yet a SCORE is still computed from the
        // remaining inputs.
        assertEquals("[Cuc] on project 'Q': invalid AGE for CUC [Sample]: [CUCRTJ] value 130 of AGE is out of range [0, 120]",
            v.get("error"));
        assertEquals(37.0, v.get("SCORE"));
        v = run("Q", "INCOME", -5, "SEX", "F");
        assertEquals("[Cuc] on project 'Q': invalid INCOME for CUC [Sample]: [CUCRTJ] value -5 of INCOME is out of range [0, 1000000]",
            v.get("error"));
        assertEquals("F", v.get("SEXOUT").toString());
        assertEquals(30.0, v.get("SCORE"));
        v = run("Q", "AGE", "x");
        assertEquals("[Cuc] on project 'Q': invalid AGE for CUC [Sample]: value x could not be converted to U16", v.get("error"));
        v = run("P", "Sex", "other");
        // A category name unknown to Sex fails in the name-to-id conversion before the unit runs.
        assertTrue(String.valueOf(v.get("error")), String.valueOf(v.get("error")).contains("[other] for catecorical variable [Sex] is not a valid categorical"));
    }
}
