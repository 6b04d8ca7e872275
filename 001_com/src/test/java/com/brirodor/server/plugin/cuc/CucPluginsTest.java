package com.brirodor.server.plugin.cuc;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.cuc.CucTestSupport.*;
import static org.junit.Assert.*;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.file.MdrFileService;
import com.brirodor.server.project.ServerProject;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.shared.configuration.Configuration;
import com.elsatra.profile.Profile;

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

    @BeforeClass
    public static void start() throws Exception {
        File dir = tmp.getRoot();
        write(new File(dir, "mdr/Sample.mdr"), mdr("Sample", 30));
        write(new File(dir, "project.ini"), "[Project1]\nProject = P\nEnable = true\nCuc = Sample\n"
            + "Plugins = Alias2Tech, CatConvert(Name2Id), Cuc, CatConvert(Id2Name), Tech2Alias\n"
            + "[Project2]\nProject = Q\nEnable = true\nPlugins = Cuc(\"Sample\")\n");
        Profile profile = profile(dir, "[GeneralSettings]\nMdrPollTime = 1\nMdrDir = " + dir + "/mdr\n"
            + "MdrBadDir = " + dir + "/bad\nCalcUnitCharset = UTF-8\nProjectConfig = " + dir + "/project.ini\n");
        MdrFileService.startup(profile);
        ServerProjectPool.startup(Configuration.valueOf(profile, "GeneralSettings"));
    }

    @AfterClass
    public static void stop() {
        ServerProjectPool.shutdown();
        MdrFileService.shutdown();
    }

    static Map<String, Object> run(String project, Object... nameValues) throws Exception {
        Transaction trx = new Transaction();
        for (int i = 0; i < nameValues.length; i += 2) {
            trx.set((String) nameValues[i], nameValues[i + 1]);
        }
        ServerProject p = ServerProjectPool.getInstance().getReusable(project);
        try {
            p.handleTrx(trx);
        } finally {
            ServerProjectPool.getInstance().reuse(p);
        }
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
        assertTrue(String.valueOf(v.get("error")), String.valueOf(v.get("error")).contains("[other] for catecorical variable [Sex] is not a valid categorical"));
    }
}
