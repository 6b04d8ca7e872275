/*
 * Runs plugins that read and write local variables through a memory provider, a file cache
 * provider and a Derby provider, keyed by a reference variable. The test runs them across several
 * transactions, concurrent runs on one key and full restarts of the environment. It then deletes
 * the cache files and restores them from the backup journal, and starts the memory provider from a
 * copy of its logs. The local variables grow by one character per transaction, so the length of
 * each value shows how many updates survived each stage.
 */
package com.brirodor.server.provider.localvar.cache;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.PluginEnv;
import com.brirodor.shared.configuration.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * LocalVar, LocalVarProfile and MultiLocalVar on the memory, cache-file and Derby providers,
 * across transactions, restarts and the providers' backups (memory: full backup and incremental
 * logs; cache: backup journal replayed by the restore command's code).
 */
public class LocalVarPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each LocalVar instance loads cnt for the key in acct, runs its inner plugins and stores cnt
     * back, so every run adds one "x". Mlv keeps c1 on LVM and c2 on LVD under the same key mk.
     * LvP keeps pa and pb together for key2 on LVC.
     */
    private static final String PROJECT = "[ProjectLv]\nProject=Lv\nEnable=true\nPlugins="
        + "LvM(Concat(cnt, \"x\", cnt), Copy(cnt, m)), LvC(Concat(cnt, \"x\", cnt), Copy(cnt, c)),"
        + " LvD(Concat(cnt, \"x\", cnt), Copy(cnt, d)),"
        + " LvP(Concat(pa, \"a\", pa), Set(pb, \"B\"), Copy(pa, ppa), Copy(pb, ppb)),"
        + " Mlv(Concat(c1, \"y\", c1), Concat(c2, \"z\", c2), Copy(c1, mc1), Copy(c2, mc2))\n"
        + "[ProjectPar]\nProject=Par\nEnable=true\nPlugins=LvM(Concat(cnt, \"x\", cnt), Sleep(20), Copy(cnt, m))\n"
        + "[LvM]\nPluginClass=LocalVar\nProvider=LVM\nRefVar=acct\nLocalVarIn=cnt\nLocalVarOut=cnt\n"
        + "[LvC]\nPluginClass=LocalVar\nProvider=LVC\nRefVar=acct\nLocalVarIn=cnt\nLocalVarOut=cnt\n"
        + "[LvD]\nPluginClass=LocalVar\nProvider=LVD\nRefVar=acct\nLocalVarIn=cnt\nLocalVarOut=cnt\n"
        + "[LvP]\nPluginClass=LocalVarProfile\nProvider=LVC\nRefVar=key2\nLocalVarIn=pa,pb\nLocalVarOut=pa,pb\nLocalVarSep=4\n"
        + "[Mlv]\nPluginClass=MultiLocalVar\nProviders=LVM,LVD\nRefVars=mk,mk\nLocalVarInputs=c1,c2\nLocalVarOutputs=c1,c2\n";

    /**
     * The backup directory of the memory provider is a parameter, so the last start can point it
     * at the copy of its logs.
     */
    private static String server(String lvmDir) {
        return "[Provider]\nLVM=LocalVarMemoryProvider\nLVC=LocalVarCacheProvider\nLVD=LocalVarDatabaseProvider\n"
            + "[LVM]\nDaysInMemory=0\nBackupDir=" + lvmDir + "\nBackupTime=03:00:00\nBackupAutoFlush=1\n"
            + "[LVC]\nLocalVarObject=LocalVarString\nKeyLen=16\nLocalVarLen=20\nEntriesPerFile=100\n"
            + "IndexPath=%D/lvc\n1=%D/lvc/d1\nBackupPath=%D/lvcbak\n"
            + "[LVD]\nDatabase=DatabaseLV\nLocalVarObject=LocalVarString\n"
            + "[DatabaseLV]\nEngine=Derby\nName=%D/derby/lv\n";
    }

    /**
     * Fixed keys make every run update the same entries.
     */
    private Transaction run(PluginEnv env) throws Exception {
        return env.run("Lv", "acct", "A1", "key2", "K1", "mk", "M1");
    }

    @Test
    public void localVariablesLastAcrossTransactionsAndRestarts() throws Exception {
        File dir = tmp.getRoot();
        PluginEnv env = PluginEnv.start(dir, server("%D/lvm"), PROJECT);
        Transaction t;
        try {
            run(env);
            t = run(env);
            assertEquals("xx", t.getValue("m"));
            assertEquals("xx", t.getValue("c"));
            assertEquals("xx", t.getValue("d"));
            assertEquals("aa", t.getValue("ppa"));
            assertEquals("B", t.getValue("ppb"));
            assertEquals("yy", t.getValue("mc1"));
            assertEquals("zz", t.getValue("mc2"));
            // After LocalVar writes cnt back, cnt is no longer on the transaction.
            assertEquals(null, t.getValue("cnt"));
            // parallel transactions on one key are serialized by the provider's key lock
            List<Thread> threads = new ArrayList<>();
            // Five concurrent runs plus one more give six "x", which holds only if no update to
            // key P1 is lost.
            for (int i = 0; i < 5; i++) {
                PluginEnv e = env;
                threads.add(new Thread(() -> {
                    try {
                        e.run("Par", "acct", "P1");
                    } catch (Exception x) {
                        throw new RuntimeException(x);
                    }
                }));
            }
            threads.forEach(Thread::start);
            for (Thread th : threads) {
                th.join();
            }
            assertEquals("xxxxxx", env.run("Par", "acct", "P1").getValue("m"));
            // the memory provider's incremental logs as a crash would leave them
            copyDir(new File(dir, "lvm"), new File(dir, "lvmcrash"));
        } finally {
            env.stop();
        }
        // restart: memory from its full backup, cache from its files, Derby from its tables
        env = PluginEnv.start(dir, server("%D/lvm"), PROJECT);
        try {
            t = run(env);
            // One more run after the restart gives "xxx", so every provider kept the two earlier
            // updates.
            assertEquals("xxx", t.getValue("m"));
            assertEquals("xxx", t.getValue("c"));
            assertEquals("xxx", t.getValue("d"));
            assertEquals("aaa", t.getValue("ppa"));
            assertEquals("yyy", t.getValue("mc1"));
            assertEquals("zzz", t.getValue("mc2"));
        } finally {
            env.stop();
        }
        // lost cache files come back from the backup journal; memory comes back from the logs
        deleteDir(new File(dir, "lvc"));
        // restore replays the journal from the renamed backup directory into LVC's files, and the
        // test expects it to report more than zero entries.
        assertTrue(new File(dir, "lvcbak").renameTo(new File(dir, "restore")));
        assertTrue(LocalVarCacheBackup.restore(Configuration.valueOf(env.profile, "LVC"),
            new File(dir, "restore").getPath(), true) > 0);
        // Memory restarts from the logs copied after two runs and reaches "xxx". The cache
        // restored from the journal still holds all three earlier updates and reaches "xxxx".
        env = PluginEnv.start(dir, server("%D/lvmcrash"), PROJECT);
        try {
            t = run(env);
            assertEquals("xxx", t.getValue("m"));
            assertEquals("xxxx", t.getValue("c"));
            assertEquals("aaaa", t.getValue("ppa"));
        } finally {
            env.stop();
        }
    }

    /**
     * Copies only the top level of the directory and overwrites files that already exist.
     */
    private static void copyDir(File from, File to) throws Exception {
        to.mkdirs();
        for (File f : from.listFiles()) {
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a directory that still contains files.
     */
    private static void deleteDir(File d) {
        for (File f : d.listFiles()) {
            if (f.isDirectory()) {
                deleteDir(f);
            }
            f.delete();
        }
        d.delete();
    }
}
