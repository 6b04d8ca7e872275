/*
 * Checks that PerformanceCounterManager hands out shared, named counters that log a summary line
 * after a set number of transactions and, on a timer, for counters left with unlogged
 * transactions. The helpers write a one-section INI file for startup and attach an in-memory
 * appender to the counter's log4j logger so that tests can read the emitted messages. Each test
 * starts the manager from its own section, and the @After method shuts it down so the next startup
 * begins fresh.
 */
package com.brirodor.server.performance;

import static org.junit.Assert.*;

import com.brirodor.server.logging.LogLevel;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.elsatra.profile.Profile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** PerformanceCounterManager started from [PerformanceCounter] as Main starts it. */
public class PerformanceCounterManagerTest {
    /**
     * Shared by all tests; each call to newFile gives a fresh file, so sections never overwrite
     * one another.
     */
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();

    @After
    public void stop() {
        PerformanceCounterManager.shutdown();
    }

    /**
     * Writes "[name]" and the body to a new file and returns the Configuration of that section.
     * For example, section("PerformanceCounter", "Chunk=3\n") yields a section holding Chunk=3.
     */
    static Configuration section(String name, String text) throws Exception {
        File f = TMP.newFile();
        Files.write(f.toPath(), ("[" + name + "]\n" + text).getBytes(StandardCharsets.ISO_8859_1));
        return Configuration.valueOf(new Profile(f.getPath()), name);
    }

    /** The log messages of one log4j logger. */
    static List<String> capture(String logger) {
        // A CopyOnWriteArrayList lets the test thread read messages that the automatic log appends
        // from another thread.
        final List<String> texts = new CopyOnWriteArrayList<>();
        org.apache.log4j.Logger.getLogger(logger).addAppender(new AppenderSkeleton() {
            @Override protected void append(LoggingEvent e) { texts.add(String.valueOf(e.getMessage())); }
            @Override public void close() {}
            @Override public boolean requiresLayout() { return false; }
        });
        return texts;
    }

    @Test
    public void countersLogEachChunkAndIdleCountersAutomatically() throws Exception {
        // Chunk=3 makes the counter log after every third transaction, and AutoLogTime=1 makes it
        // log leftover transactions without further calls.
        PerformanceCounterManager.startup(section("PerformanceCounter", "Chunk=3\nAutoLogTime=1\n"));
        // The logger name is "PerformanceCounter." followed by the counter name, as the expected
        // message text shows.
        List<String> log = capture("PerformanceCounter.svc.chunk");
        PerformanceCounter counter = PerformanceCounterManager.getInstance("svc.chunk");
        // Both calls name the same counter, and measurements made through copy show up in
        // counter's count and sum.
        PerformanceCounter copy = PerformanceCounterManager.getInstance("svc.chunk");
        // Without DEBUG the counter measures nothing, as the second test shows.
        counter.setLevel(LogLevel.DEBUG);
        for (int i = 0; i < 3; i++) {
            counter.start();
            counter.stop();
        }
        // Three start/stop pairs complete one chunk: exactly one line is logged and the count
        // resets to 0.
        assertEquals(1, log.size());
        assertTrue(log.get(0), log.get(0).contains("| SRV0041 | D | PerformanceCounter.svc.chunk: processed 3 transactions in "));
        assertEquals(0, counter.getCount());

        // The 100 ms sleep falls between pause and resume, so a sum below 90 proves that paused
        // time is left out.
        copy.start();
        copy.pause();
        Thread.sleep(100);
        copy.resume();
        copy.stop();
        assertEquals(1, counter.getCount());
        assertTrue("paused time counted: " + counter.getSum(), counter.getSum() < 90);

        // Polls every 50 ms for up to 5 s until the timer logs the single pending transaction.
        for (long end = System.currentTimeMillis() + 5000; log.size() < 2 && System.currentTimeMillis() < end; )
            Thread.sleep(50);
        assertEquals(2, log.size());
        assertTrue(log.get(1), log.get(1).contains("processed 1 transactions"));
        assertEquals(0, counter.getCount());

        PerformanceCounterManager.shutdown();
        // After shutdown, getInstance returns the shared disabled counter instead of a live one.
        assertSame(PerformanceCounterManager.getDisabledInstance(), PerformanceCounterManager.getInstance("svc.chunk"));
    }

    @Test
    public void invalidSettingsAreRefused() throws Exception {
        // Each bad value must be refused with a ConfigurationException whose message names its key
        // ("Chunk" or "AutoLogTime", the text before '=').
        for (String bad : new String[] { "Chunk=0\n", "AutoLogTime=-1\n" }) {
            try {
                PerformanceCounterManager.startup(section("PerformanceCounter", bad));
                fail(bad);
            } catch (ConfigurationException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(bad.substring(0, bad.indexOf('='))));
            }
        }
        // a counter whose logger is not at DEBUG measures nothing
        PerformanceCounterManager.startup(section("PerformanceCounter", ""));
        // This counter's level is never set to DEBUG, so start and stop record nothing and the
        // count stays 0.
        PerformanceCounter counter = PerformanceCounterManager.getInstance("svc.quiet");
        counter.start();
        counter.stop();
        assertEquals(0, counter.getCount());
    }
}
