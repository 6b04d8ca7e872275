/*
 * Starts StatisticMonitorManager from [StatisticMonitor] text written to a temporary file and
 * checks how it hands out Kafka monitors. A named monitor stays shared while a schedule runs;
 * otherwise, and after shutdown, the factory's disabled monitor comes back. Output is caught by an
 * appender on the logger named StatisticMonitor plus the monitor name, and await polls it. Counts
 * are added to a partition child between lockLog and unlockLog. Each test is followed by shutdown
 * so the static manager does not carry over.
 */
package com.brirodor.server.statistic;

import static org.junit.Assert.*;

import com.brirodor.server.service.component.kafka.KafkaStatisticMonitor;
import com.brirodor.server.service.component.kafka.KafkaStatisticMonitor.KafkaLLServiceStatisticCategory;
import com.brirodor.server.service.component.kafka.KafkaStatisticMonitorFactory;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.elsatra.profile.Profile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** StatisticMonitorManager started from [StatisticMonitor] as Main starts it, with the Kafka statistic monitors. */
public class StatisticMonitorManagerTest {
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    /**
     * getDisabled gives the disabled monitor, compared by identity.
     */
    private static final KafkaStatisticMonitorFactory GENERAL = KafkaStatisticMonitorFactory.GENERAL;

    @After
    public void stop() {
        // Runs even when the test has already shut the manager down.
        StatisticMonitorManager.shutdown();
    }

    private static void startup(String text) throws Exception {
        File f = TMP.newFile();
        // The section header is added here, so text holds only keys.
        Files.write(f.toPath(), ("[StatisticMonitor]\n" + text).getBytes(StandardCharsets.ISO_8859_1));
        StatisticMonitorManager.startup(Configuration.valueOf(new Profile(f.getPath()), "StatisticMonitor"));
    }

    private static List<String> capture(String logger) {
        // A copy-on-write list, since log events may be appended on another thread than the one
        // running await.
        final List<String> texts = new CopyOnWriteArrayList<>();
        org.apache.log4j.Logger l = org.apache.log4j.Logger.getLogger(logger);
        // DEBUG lets the D-level statistic lines reach the appender.
        l.setLevel(Level.DEBUG);
        l.addAppender(new AppenderSkeleton() {
            @Override protected void append(LoggingEvent e) { texts.add(String.valueOf(e.getMessage())); }
            @Override public void close() {}
            @Override public boolean requiresLayout() { return false; }
        });
        return texts;
    }

    /**
     * Checks every 50 ms for up to 5 s and returns true at the first message containing part.
     */
    private static boolean await(List<String> log, String part) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (log.stream().anyMatch(s -> s.contains(part))) return true;
        return false;
    }

    private static void add(KafkaStatisticMonitor monitor, long messages) {
        // unlockLog sits in finally, so a failing add still releases the lock. Bytes are 100 per
        // message, for example 7 messages give 700.
        monitor.lockLog();
        try {
            monitor.add(KafkaLLServiceStatisticCategory.NUM_OF_MSGS, messages);
            monitor.add(KafkaLLServiceStatisticCategory.NUM_OF_BYTES, 100 * messages);
        } finally {
            monitor.unlockLog();
        }
    }

    @Test
    public void monitorsAreLoggedEachPeriodAndAtShutdown() throws Exception {
        // A PeriodTime of 1 with the default unit schedules the periodic log.
        startup("PeriodTime=1\n");
        List<String> log = capture("StatisticMonitor.kafka.orders");
        KafkaStatisticMonitor monitor = StatisticMonitorManager.getStatisticMonitor("kafka.orders", "Kafka total", GENERAL);
        // A schedule makes the monitor enabled.
        assertNotSame(GENERAL.getDisabled(), monitor);
        // The name is the key: a second description returns the same instance, and the log still
        // shows the first, Kafka total.
        assertSame(monitor, StatisticMonitorManager.getStatisticMonitor("kafka.orders", "other", GENERAL));
        // as the Kafka consumer threads count: one partition monitor, its adds between lockLog and unlockLog
        KafkaStatisticMonitor partition = monitor.getChild("p0", "consumer-1[0]", KafkaStatisticMonitorFactory.PARTITION);
        add(partition, 7);
        // One add counts as one data poll on one partition of one topic, here with 7 messages.
        String counts = "topics=1, partitions=1, polls=1 (empty polls=0, data polls=1), messages=7 ";
        assertTrue(log.toString(), await(log, "| STA1803 | D | consumer-1[0]: " + counts));
        assertTrue(log.toString(), await(log, "| STA1801 | D | Kafka total: " + counts));

        // The final line shows messages=2, not 9, so counts restart after each periodic log and
        // shutdown writes one last log.
        add(partition, 2);
        StatisticMonitorManager.shutdown();
        assertTrue(log.toString(), await(log, "Kafka total: topics=1, partitions=1, polls=1 (empty polls=0, data polls=1), messages=2 "));
        // After shutdown only the disabled monitor is handed out.
        assertSame(GENERAL.getDisabled(), StatisticMonitorManager.getStatisticMonitor("kafka.orders", "consumer-1", GENERAL));
    }

    @Test
    public void withoutScheduleMonitorsAreDisabled() throws Exception {
        // Without PeriodTime the manager exists but every monitor is disabled.
        startup("");
        assertNotNull(StatisticMonitorManager.getInstance());
        assertSame(GENERAL.getDisabled(), StatisticMonitorManager.getStatisticMonitor("kafka.none", "x", GENERAL));
        StatisticMonitorManager.shutdown();
        try {
            // The unknown unit weeks is refused with a ConfigurationException naming it, and no
            // instance remains.
            startup("PeriodTime=1\nPeriodUnit=weeks\n");
            fail();
        } catch (ConfigurationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("weeks"));
        }
        assertNull(StatisticMonitorManager.getInstance());
    }
}
