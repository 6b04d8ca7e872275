/*
 * Runs a master and a slave in one JVM over 127.0.0.1. The master side starts a revision service
 * with one operational Sample revision and listens on a free port that the slave profile points
 * at. The first test checks that the slave mirrors later promotions and archivals into its cache
 * folder, and that after everything is stopped it starts from that cache alone. The second test
 * checks that a slave without a cache hands out distinct units. Teardown stops the slave, then the
 * master, then the revision service.
 */
package com.brirodor.server.cuc.server;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.cuc.CucTestSupport.*;
import static org.junit.Assert.*;

import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.revision.CucRevision;
import com.brirodor.server.cuc.revision.CucRevisionService;
import com.elsatra.profile.Profile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: master and slave servers mirror revisions over TCP on 127.0.0.1, with the slave's disk cache
 * used when the master is unreachable at start.
 */
public class CucRevisionMasterSlaveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        CucRevisionSlave.shutdown();
        CucRevisionMaster.shutdown();
        CucRevisionService.shutdown();
    }

    private static CucRevision operational(CucRevisionService s, int age) throws Exception {
        byte[] zip = zip("Sample", mdr("Sample", age));
        CucRevision r = s.add("Sample", zip, "alice", null, null);
        assertTrue(s.update(r, Status.RFP, "alice", null));
        assertTrue(s.update(r, Status.OPERATIONAL, "bob", null));
        return r;
    }

    /**
     * Returns the slave profile; slaveCache adds lines to its [CucRevisionSlave] section. Revision
     * 1 is made operational before the master starts listening, so the slave finds it at connect.
     */
    private Profile startMaster(String slaveCache) throws Exception {
        int port = freePort();
        Profile master = profile(tmp.newFolder("master"), "[Client]\nCucRevisionDir = " + tmp.getRoot() + "/rsx\n"
            + "[CucRevisionMaster]\nPort = " + port + "\nBindAddress = 127.0.0.1\nStatus = operational\n");
        CucRevisionService.startup(master);
        r1 = operational(CucRevisionService.getInstance(), 30);
        CucRevisionMaster.startup(master);
        return profile(tmp.newFolder("slave"), "[CucRevisionSlave]\nHost = 127.0.0.1\nPort = " + port + "\n" + slaveCache);
    }

    private CucRevision r1;

    @Test
    public void slaveMirrorsOperationalRevisions() throws Exception {
        File cache = new File(tmp.getRoot(), "cache");
        Profile slave = startMaster("CacheDir = " + cache + "\n");
        CucRevisionService s = CucRevisionService.getInstance();
        CucRevisionSlave.startup(slave);
        // Startup must already have written one cf_*.dat file for the single operational revision,
        // plus slaveCache.xml with its Version entry.
        assertEquals(1, cached(cache));
        assertTrue(new String(Files.readAllBytes(new File(cache, "slaveCache.xml").toPath()),
            StandardCharsets.UTF_8).contains("<entry key=\"Version\">2</entry>"));

        operational(s, 31);
        assertTrue("second revision at the slave", waitFor(() -> cached(cache) == 2, 10000));
        assertTrue(s.update(r1, Status.ARCHIVED, "bob", null));
        // Archiving revision 1 at the master must remove its cache file at the slave, leaving only
        // revision 2.
        assertTrue("archived revision dropped at the slave", waitFor(() -> cached(cache) == 1, 10000));

        // stop() also shuts the master down, so the restarted slave can only load revision 2, with
        // AGE 31, from the cache.
        stop();
        CucRevisionSlave.startup(slave);
        assertEquals("[2]", CucPool.getInstance().getOperationalRevisions().get("Sample").toString());
        assertEquals(31, age("Sample"));
    }

    @Test
    public void slaveWithoutCacheServesConcurrentCopies() throws Exception {
        CucRevisionSlave.startup(startMaster(""));
        CucPool pool = CucPool.getInstance();
        // Two units taken before either is returned must be separate objects after load.
        Cuc a = pool.getCuc(Status.OPERATIONAL, "Sample", null), b = pool.getCuc(Status.OPERATIONAL, "Sample", null);
        a.load();
        b.load();
        assertNotSame(a, b);
        pool.reuseCuc(a);
        pool.reuseCuc(b);
    }

    private static int cached(File cache) {
        // File.list returns null when the cache folder does not exist, which counts as 0.
        String[] files = cache.list((d, n) -> n.startsWith("cf_") && n.endsWith(".dat"));
        return files == null ? 0 : files.length;
    }
}
