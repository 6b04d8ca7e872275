/*
 * Runs project L through enrichment-list, condition-list, id-list and reminder plugins whose
 * providers are configured in SERVER and read their data files from the temporary folder. The
 * first test checks matches and misses, duplicate detection across two transactions, and reminders
 * fetched and deleted through the RM provider. The second test checks which of two overlapping
 * rows an enrichment list chooses.
 */
package com.brirodor.server.plugin;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.reminder.ReminderProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import static com.brirodor.server.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Enrichment lists, condition lists, id lists and reminders with providers from ProviderPool. */
public class ListPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * EL matches id without regard to case; EL2 matches amount against lo..hi as longs, with rows
     * valid from the yyyyMMdd date vf; CL matches the first 4 characters of card plus cc.
     */
    private static final String SERVER = "[Provider]\nEL=EnrichmentListProvider\nEL2=EnrichmentListProvider\n"
        + "CL=ConditionListProvider\nIDS=IdListMemoryProvider\nRM=ReminderProvider\n"
        + "[EL]\nBaseDir=%D/el\nRefVar=id\nIgnoreCase=true\n"
        + "[EL2]\nBaseDir=%D/el\nRefVar=range(lo,hi,long) validfrom(vf,yyyyMMdd)\n"
        + "[CL]\nBaseDir=%D/cl\nFieldsSection=CLFields\n[CLFields]\nCARD=left(card,4)\nCC=cc\n"
        + "[IDS]\n[RM]\n";

    /**
     * The If plugin sets dup when txid is already in IDS and otherwise adds it, so a repeated txid
     * is flagged.
     */
    private static final String PROJECT = "[ProjectL]\nProject=L\nEnable=true\nPlugins=En, En2, Cl,"
        + " If(ExistId(IDS, txid), Then(Set(dup, \"1\")), Else(AddId(IDS, txid))), Rm, RmDel\n"
        + "[En]\nPluginClass=EnrichmentList\nProvider=EL\nRefVar=cust\nFields=name,score\nNewVariables=nm,sc\nMatchVariable=hit\n"
        + "[En2]\nPluginClass=EnrichmentList\nProvider=EL2\nRefVar=amount\nFields=band\nNewVariables=band\n"
        + "[Cl]\nPluginClass=ConditionList\nProvider=CL\nNewVariable=blocked,Y,N\n"
        + "[Rm]\nPluginClass=Reminder\nProvider=RM\nReminderIdVariable=rid\nReminderTimeVariable=rtime\nVariables=cust\n"
        + "[RmDel]\nPluginClass=ReminderDelete\nProvider=RM\nReminderIdVariable=delid\n";

    @Test
    public void listsAndReminders() throws Exception {
        write(new File(tmp.getRoot(), "el/EL.dat"), "id,name,score\nA1,Alice,10\nb2,Bob,20\n");
        write(new File(tmp.getRoot(), "el/EL2.dat"), "lo,hi,vf,band\n0,99,20000101,low\n100,999,20000101,mid\n"
            + "1000,9999,29990101,future\n");
        write(new File(tmp.getRoot(), "cl/CL.dat"), "CARD|CC\n4111|DE\n");
        PluginEnv env = PluginEnv.start(tmp.getRoot(), SERVER, PROJECT);
        try {
            // "a1" matches row A1 through IgnoreCase; 150 falls in 100..999, giving "mid"; card
            // 4111… with DE matches CL, giving "Y"; T1 is new, so dup stays unset.
            Transaction t = env.run("L", "cust", "a1", "amount", "150", "card", "4111222233334444", "cc", "DE",
                "txid", "T1", "rtime", "2020-01-02 03:04:05");
            assertEquals("Alice", t.getValue("nm"));
            assertEquals("10", t.getValue("sc"));
            assertEquals("1", t.getValue("hit"));
            assertEquals("mid", t.getValue("band"));
            assertEquals("Y", t.getValue("blocked"));
            assertNull(t.getValue("dup"));
            // C3 has no row, so hit is "0". Only the 1000..9999 row covers 5000, and it is not
            // valid until 29990101, so band stays unset. FR gives "N", and T1 is now in IDS, so
            // dup is "1".
            t = env.run("L", "cust", "C3", "amount", "5000", "card", "4111222233334444", "cc", "FR", "txid", "T1");
            assertEquals("0", t.getValue("hit"));
            assertNull(t.getValue("band"));
            assertEquals("N", t.getValue("blocked"));
            assertEquals("1", t.getValue("dup"));

            ReminderProvider rm = ProviderPool.get("RM", ReminderProvider.class);
            // The first run's reminder time lies in the past, so next returns it with its
            // Variables, cust=a1.
            assertEquals(Collections.singletonMap("cust", "a1"), rm.next(new Date()));
            // Schedules a reminder for X, then deletes it by the id the Rm plugin returned in rid;
            // after that, next returns null.
            String rid = env.run("L", "cust", "X", "rtime", "2020-01-02 03:04:05").getValueAsString("rid");
            env.run("L", "delid", rid);
            assertNull(rm.next(new Date()));
        } finally {
            env.stop();
        }
    }

    @Test
    public void enrichmentListTakesTheLatestValidFrom() throws Exception {
        // Both rows cover 50; the one with the later valid-from date, 20200101, must win.
        write(new File(tmp.getRoot(), "el/EL2.dat"), "lo,hi,vf,band\n0,99,20000101,old\n0,99,20200101,new\n");
        PluginEnv env = PluginEnv.start(tmp.getRoot(), SERVER, PROJECT);
        try {
            assertEquals("new", env.run("L", "amount", "50").getValue("band"));
        } finally {
            env.stop();
        }
    }
}
