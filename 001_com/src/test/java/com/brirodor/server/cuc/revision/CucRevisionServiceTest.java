/*
 * Exercises the revision repository end to end: uploads of a revision zip, and moves through the
 * status life cycle under MinOperationalRevisions = 1 and MaxOperationalRevisions = 2. It then
 * checks a restart that must rebuild the same state from the rsx/ folder. The helpers start the
 * static service from a freshly written profile, upload the Sample unit with a chosen AGE default,
 * and promote a revision through RFP to OPERATIONAL. The pool's AGE default, read through age,
 * shows which revision is active. The service is shut down after every test, so each startup reads
 * from disk again.
 */
package com.brirodor.server.cuc.revision;

import static com.brirodor.server.cuc.CucTestSupport.*;
import static org.junit.Assert.*;

import com.brirodor.server.cuc.Status;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: the revision repository: upload of a revision zip, the status life cycle with its min/max
 * rules, persisted under rsx/ and read back at restart.
 */
public class CucRevisionServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stop() {
        CucRevisionService.shutdown();
    }

    private CucRevisionService start(String client) throws Exception {
        // Each call writes a new server.ini; the client argument is appended as further [Client]
        // lines.
        CucRevisionService.startup(profile(tmp.getRoot(), "[Client]\nCucRevisionDir = " + new File(tmp.getRoot(), "rsx")
            + "\nMinOperationalRevisions = 1\nMaxOperationalRevisions = 2\n" + client));
        return CucRevisionService.getInstance();
    }

    private static String sorted(String[] names) {
        java.util.Arrays.sort(names);
        return java.util.Arrays.toString(names);
    }

    private static CucRevision upload(CucRevisionService s, int age) throws Exception {
        byte[] zip = zip("Sample", mdr("Sample", age));
        // The name is read from the archive itself, which for this zip is Sample.
        return s.add(s.getNameFromArchive(zip), zip, "alice", "age " + age, null);
    }

    /**
     * A revision reaches OPERATIONAL only by way of RFP, and each step must report true.
     */
    private static void operational(CucRevisionService s, CucRevision r) throws Exception {
        assertTrue(s.update(r, Status.RFP, "alice", null));
        assertTrue(s.update(r, Status.OPERATIONAL, "bob", null));
    }

    @Test
    public void lifeCycleIsKeptOnDiskAndReadBack() throws Exception {
        CucRevisionService s = start("");
        CucRevision r1 = upload(s, 30);
        assertEquals(Status.CHALLENGER, r1.getStatus());
        // The challenger is on disk at once, but the pool has no operational Sample yet, so age
        // gives -1.
        assertTrue(new File(tmp.getRoot(), "rsx/chr").list().length > 0);
        assertEquals(-1, age("Sample"));
        operational(s, r1);
        assertEquals(30, age("Sample"));
        CucRevision r2 = upload(s, 31);
        operational(s, r2);
        assertEquals(31, age("Sample"));
        CucRevision r3 = upload(s, 32);
        assertTrue(s.update(r3, Status.RFP, "alice", null));
        // With revisions 1 and 2 operational, the maximum of 2 is reached, so promoting a third
        // one throws.
        try {
            s.update(r3, Status.OPERATIONAL, "bob", null);
            fail("more than MaxOperationalRevisions");
        } catch (CucRevisionTooManyOperationalException expected) {
        }
        assertTrue(s.update(r1, Status.ARCHIVED, "bob", null));
        // Archiving revision 1 left one operational revision, the minimum, so archiving revision 2
        // now throws.
        try {
            s.update(r2, Status.ARCHIVED, "bob", null);
            fail("fewer than MinOperationalRevisions");
        } catch (CucRevisionTooFewOperationalException expected) {
        }
        // An archived revision is not allowed back to OPERATIONAL; the service reports this as a
        // concurrent modification.
        try {
            s.update(r1, Status.OPERATIONAL, "bob", null);
            fail("archived back to operational");
        } catch (CucRevisionConcurrentModificationException expected) {
        }
        assertTrue(s.update(r1, Status.DELETED, "bob", null));
        assertNull(s.get("Sample", 1));

        CucRevisionService.shutdown();
        // The restart must read the state back from rsx/: revision 3 still at RFP, revision 2
        // operational, revision 1 gone, and LastRevision 3 in config.xml.
        s = start("AutoArchive = true\nCucRevisionPhysicalDeletion = true\n");
        assertEquals(31, age("Sample"));
        assertEquals(Status.RFP, s.get("Sample", 3).getStatus());
        assertEquals(Status.OPERATIONAL, s.get("Sample", 2).getStatus());
        assertNull(s.get("Sample", 1));
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "rsx/config.xml").toPath()),
            StandardCharsets.UTF_8).contains("LastRevision=\"3\""));
        CucRevision r4 = upload(s, 33);
        // Numbering goes on from the persisted LastRevision, so the next upload gets 4.
        assertEquals(4, r4.getRevision());
        // With AutoArchive on, promoting 3 and then 4 would make three operational revisions, so
        // the oldest, 2, is archived instead of throwing.
        assertTrue(s.update(s.get("Sample", 3), Status.OPERATIONAL, "bob", null));
        operational(s, r4);
        assertEquals(Status.ARCHIVED, s.get("Sample", 2).getStatus());
        assertEquals(33, age("Sample"));
        assertTrue(s.update(s.get("Sample", 2), Status.DELETED, "bob", null));
        // The listing is sorted so that the comparison does not depend on the order of File.list.
        assertEquals("[Sample-00001.rsx, Sample-00001.rsz]", sorted(new File(tmp.getRoot(), "rsx/del").list()));
    }

    @Test
    public void refusedUploadsLeaveNothingBehind() throws Exception {
        CucRevisionService s = start("");
        try {
            s.getNameFromArchive(onlyMds());
            fail("zip without .mdr");
        } catch (java.io.IOException e) {
            assertEquals("missing .mdr file", e.getMessage());
        }
        byte[] bad = zip("Sample", "MDR 1\nname = Sample\nin A | A | U16 | range 1..x\n");
        try {
            s.add("Sample", bad, "alice", null, null);
            fail("unit the runtime cannot read");
        } catch (com.brirodor.server.cuc.pool.Cuc.InvalidCucException expected) {
        }
        assertEquals(0, new File(tmp.getRoot(), "rsx/chr").list().length);
        assertEquals(1, upload(s, 30).getRevision());
    }

    /**
     * A zip whose only entry is an empty Sample.mds.
     */
    private static byte[] onlyMds() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("Sample.mds"));
        }
        return out.toByteArray();
    }
}
