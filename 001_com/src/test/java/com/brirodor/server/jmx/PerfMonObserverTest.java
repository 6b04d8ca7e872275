/*
 * Tests the performance monitor together with its JMX observer. Each test writes a
 * [PerformanceMonitor] section, starts the monitor and then the observer, and calls add() on a
 * named instance. It then polls the platform MBean server for that instance's MBean, whose name is
 * the last dot segment of the monitor name, so "svc.checkout" appears as name=checkout. A section
 * without Enable=true leaves the monitor off until the start command. The @After step shuts the
 * observer, then the monitor, and removes the test's instance, because both are started and
 * stopped through static calls that outlive a single test.
 */
package com.brirodor.server.jmx;

import static org.junit.Assert.*;

import com.brirodor.server.performance.PerformanceMonitor;
import com.brirodor.shared.configuration.Configuration;
import com.elsatra.profile.Profile;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PerformanceMonitor from [PerformanceMonitor] with the JMX observer, as Main starts them. */
public class PerfMonObserverTest {
    /**
     * Holds the profile files for the whole class; each startup call takes a new file, so one
     * test's section cannot leak into the next.
     */
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    /**
     * The MBean server that the observer is expected to register its per-monitor MBeans in, and
     * that the tests query.
     */
    private static final MBeanServer JMX = ManagementFactory.getPlatformMBeanServer();

    /**
     * Kept so that stop() can remove the instance a test created from the monitor's registry.
     */
    private PerformanceMonitor mMonitor;

    @After
    public void stop() {
        // The observer goes first, so its MBeans are unregistered before the monitor they read
        // from is stopped.
        PerfMonObserver.shutdown();
        PerformanceMonitor.shutdown();
        PerformanceMonitor.removeInstance(mMonitor);
    }

    /**
     * Prepends the section header, so callers pass only the entries; the observer is started only
     * after the monitor has its configuration.
     */
    private static void startup(String text) throws Exception {
        File f = TMP.newFile();
        Files.write(f.toPath(), ("[PerformanceMonitor]\n" + text).getBytes(StandardCharsets.ISO_8859_1));
        PerformanceMonitor.startup(Configuration.valueOf(new Profile(f.getPath()), "PerformanceMonitor"));
        PerfMonObserver.startup();
    }

    /**
     * Polls every 50 ms for up to 5 s until the MBean is registered and reports a positive Tps,
     * and returns that value. On timeout it returns -1, so the caller's assertion shows the
     * failure. The isRegistered check comes first because getAttribute on an unregistered name
     * throws.
     */
    private static long awaitTps(ObjectName name) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (JMX.isRegistered(name) && (Long) JMX.getAttribute(name, "Tps") > 0) return (Long) JMX.getAttribute(name, "Tps");
        return -1;
    }

    @Test
    public void perfMonMBeanShowsTheTransactionsPerSecond() throws Exception {
        startup("Enable=true\n");
        mMonitor = PerformanceMonitor.getInstance("svc.checkout");
        // Fifty transactions: a per-second rate cannot exceed the number added, which is why the
        // assertion below bounds Tps by 50.
        for (int i = 0; i < 50; i++) mMonitor.add();
        ObjectName name = new ObjectName("com.brirodor.server:type=PerfMon,name=checkout");
        long tps = awaitTps(name);
        assertTrue("tps " + tps, tps > 0 && tps <= 50);
        assertEquals("checkout", JMX.getAttribute(name, "Name"));
        // Only the checkout instance was requested, so the enabled monitor counts exactly one.
        assertEquals(1, PerformanceMonitor.size());
        // each log interval starts afresh, whatever the log level: without transactions the rate falls to 0
        Logger.getLogger("PerformanceMonitor").setLevel(Level.INFO);
        // A short log interval lets the next window, with no further add() calls, bring Tps down
        // to 0 within the 5 s poll that follows.
        mMonitor.setLogInterval(1);
        for (long end = System.currentTimeMillis() + 5000; (Long) JMX.getAttribute(name, "Tps") > 0 && System.currentTimeMillis() < end;) Thread.sleep(50);
        assertEquals(0L, JMX.getAttribute(name, "Tps"));

        // Shutting down the observer alone must already remove the MBean, before @After stops the
        // monitor.
        PerfMonObserver.shutdown();
        assertFalse(JMX.isRegistered(name));
    }

    @Test
    public void monitorRunsOnlyWhileEnabledByProfileOrCommand() throws Exception {
        // An empty section, with no Enable entry, so the monitor stays off.
        startup("");
        mMonitor = PerformanceMonitor.getInstance("svc.refund");
        mMonitor.add();
        ObjectName name = new ObjectName("com.brirodor.server:type=PerfMon,name=refund");
        // Waits more than a second so that a registration, had the disabled monitor made one,
        // would have time to appear.
        Thread.sleep(1300);
        assertFalse(JMX.isRegistered(name));
        // Even after getInstance and add(), a disabled monitor counts no instances.
        assertEquals(0, PerformanceMonitor.size());

        // the command port's "PerformanceMonitor start|stop"
        PerformanceMonitor.processCommand("start");
        for (int i = 0; i < 50; i++) mMonitor.add();
        assertTrue(awaitTps(name) > 0);
        // Commands are matched without regard to case: "STOP" acts like "stop", and it drops the
        // instance count back to 0.
        PerformanceMonitor.processCommand("STOP");
        assertEquals(0, PerformanceMonitor.size());
        try {
            // An unknown command throws IllegalArgumentException, and its message quotes the
            // command.
            PerformanceMonitor.processCommand("pause");
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("'pause'"));
        }
    }

    @Test
    public void namesSharingTheirLastSegmentStillShutDown() throws Exception {
        startup("Enable=true\n");
        // Both names end in "dup", so both monitors map to the same ObjectName.
        PerformanceMonitor other = PerformanceMonitor.getInstance("a.dup");
        mMonitor = PerformanceMonitor.getInstance("b.dup");
        for (int i = 0; i < 50; i++) {
            other.add();
            mMonitor.add();
        }
        ObjectName name = new ObjectName("com.brirodor.server:type=PerfMon,name=dup");
        assertTrue(awaitTps(name) > 0);
        // Lets more than a second pass with both monitors live before one of the pair is removed.
        Thread.sleep(1200);
        PerformanceMonitor.removeInstance(other);
        // only one of the two could be registered under the shared name
        PerfMonObserver.shutdown();
        assertFalse(JMX.isRegistered(name));
    }
}
