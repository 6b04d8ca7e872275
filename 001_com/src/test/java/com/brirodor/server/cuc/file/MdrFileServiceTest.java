/*
 * Drives the MDR folder watcher through one run: a unit file present at startup, new files, a
 * changed file, a change the pool refuses, and deletions. Each step is checked against the
 * operational unit names and AGE defaults that the pool reports. After startup, every check polls
 * with waitFor for up to ten seconds rather than asserting at once. The static service is shut
 * down in finally, so a failed assertion cannot leave it running.
 */
package com.brirodor.server.cuc.file;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.cuc.CucTestSupport.*;
import static org.junit.Assert.*;

import com.brirodor.server.cuc.pool.CucPool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job: the MDR folder watcher adds, replaces and removes units as files come, change and go, and
 * moves a bad file to the bad folder.
 */
public class MdrFileServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unitsFollowTheFilesOfTheFolder() throws Exception {
        File dir = tmp.getRoot(), mdr = new File(dir, "mdr"), bad = new File(dir, "bad");
        write(new File(mdr, "a.mdr"), mdr("Alpha", 30));
        // The next assertion does not wait, so a.mdr must already be in the pool when startup
        // returns.
        MdrFileService.startup(profile(dir, "[GeneralSettings]\nMdrPollTime = 1\nMdrDir = " + mdr
            + "\nMdrBadDir = " + bad + "\n"));
        try {
            assertEquals(30, age("Alpha"));
            // The upper-case extension is expected to be picked up like .mdr.
            write(new File(mdr, "b.MDR"), mdr("Beta", 5));
            write(new File(mdr, "c.mdr"), "MDR 1\nno unit\n");
            // c.mdr has no name line, so it is expected to be moved to bad/ and no longer be in
            // mdr/.
            assertTrue("Beta and bad c.mdr", waitFor(() -> names().contains("Beta") && new File(bad, "c.mdr").exists(), 10000));
            assertFalse(new File(mdr, "c.mdr").exists());

            write(new File(mdr, "a.mdr"), mdr("Alpha", 31));
            assertTrue("changed Alpha", waitFor(() -> ageOf("Alpha") == 31, 10000));

            // a change the pool refuses: the file goes to bad/, the last good bytes come back
            write(new File(mdr, "a.mdr"), "MDR 1\nname = Alpha\nin X | X | NOTYPE\n");
            // The broken change must not replace the loaded Alpha: AGE stays 31 while the file
            // shows up in bad/.
            assertTrue("bad a.mdr, Alpha restored", waitFor(() -> new File(bad, "a.mdr").exists() && ageOf("Alpha") == 31, 10000));
            // The file in mdr/ is expected to be rewritten with exactly the text of the last
            // accepted version.
            assertEquals(mdr("Alpha", 31), new String(Files.readAllBytes(new File(mdr, "a.mdr").toPath()),
                StandardCharsets.UTF_8));

            assertTrue(new File(mdr, "b.MDR").delete());
            assertTrue("Beta removed", waitFor(() -> !names().contains("Beta"), 10000));
            assertTrue(names().contains("Alpha"));
            assertTrue(new File(mdr, "a.mdr").delete());
            // Once the last file is gone, the operational map must be empty.
            assertTrue("empty folder, empty pool", waitFor(() -> names().isEmpty(), 10000));
        } finally {
            MdrFileService.shutdown();
        }
    }

    private static java.util.Set<String> names() {
        return CucPool.getInstance().getOperationalRevisions().keySet();
    }

    /**
     * Turns the checked exception of age into an unchecked one, so it can be used inside waitFor
     * conditions.
     */
    private static int ageOf(String name) {
        try {
            return age(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
