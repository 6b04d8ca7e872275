/*
 * Runs the server through Starter in a child JVM and checks it from outside the process. The first
 * test starts it from a generated profile with console logging, collects the merged stdout and
 * stderr on a reader thread, waits for startup and sends one command to the command port. It then
 * signals the process and checks the exit code and the order of the shutdown messages. The second
 * test runs Starter twice to show that the server id is checked before the profile is read.
 */
package com.brirodor.server;

import static com.brirodor.server.MainTest.*;
import static com.brirodor.server.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server as its own process: SIGTERM runs the shutdown sequence, a non-numeric -s is refused. */
public class MainProcessTest {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sigtermShutsTheServerDown() throws Exception {
        File dir = tmp.getRoot();
        int commandPort = freePort();
        // Console logging is appended so that log lines reach the process output, the only text
        // this test reads; the three free ports are the command, log viewer and Xml ports.
        File ini = write(new File(dir, "server.ini"), profile(dir, commandPort, freePort(), freePort()) + "[ConsoleLogging]\nEnable=true\n");
        // The child uses this JVM's class path so that Starter and the server classes resolve, and
        // C1-only compilation, which shortens its startup.
        Process p = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path"), Starter.class.getName(), "-i" + ini.getPath()))
                .directory(dir).redirectErrorStream(true).start();
        // StringBuffer is synchronized, so the reader thread can append while the test thread
        // searches it.
        StringBuffer out = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (InputStream in = p.getInputStream()) {
                byte[] b = new byte[4096];
                // The loop ends when read returns -1 at end of stream, which happens once the
                // child exits and its pipe closes.
                for (int n; (n = in.read(b)) > 0;) out.append(new String(b, 0, n, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        });
        reader.start();
        try {
            assertTrue(out.toString(), waitFor(() -> out.indexOf("startup finished") >= 0, 30000));
            // An answer byte of 0 shows that the command receiver accepts commands before the
            // signal is sent.
            assertEquals(0, command(commandPort, "PerformanceMonitor start"));
            p.toHandle().destroy(); // SIGTERM; Process.destroy() would also close the pipes
            assertTrue(out.toString(), p.waitFor(30, TimeUnit.SECONDS));
            // Waits for the reader to drain the remaining output, so the checks below see the
            // shutdown messages.
            reader.join(5000);
            // the JVM ends as killed by SIGTERM (128 + 15), after the hook ran the shutdown sequence
            assertEquals(out.toString(), 143, p.exitValue());
            String text = out.toString();
            // The signal line must not be the first output, and the later messages are searched
            // from its position, so they must follow it.
            int signal = text.indexOf("received shutdown signal, terminating system...");
            assertTrue(text, signal > 0 && text.indexOf("service 'Xml' terminated", signal) > 0
                    && text.indexOf("shutdown finished in", signal) > 0);
        } finally {
            // Ensures that a failed assertion never leaves the child running.
            p.destroyForcibly();
        }
    }

    @Test
    public void nonNumericServerIdIsRefusedBeforeTheProfileIsRead() throws Exception {
        // -s1x is not numeric and absent.ini does not exist, so the missing "cannot load profile"
        // line proves that the id is refused first; exit code 3 is expected.
        String[] r = starter(tmp.getRoot(), "-iabsent.ini", "-s1x");
        assertEquals(r[1], "3", r[0]);
        assertTrue(r[1], r[1].contains("java.lang.RuntimeException: invalid server id parameter: 1x"));
        assertFalse(r[1], r[1].contains("cannot load profile"));
        // and a profile that cannot be read is named
        r = starter(tmp.getRoot(), "-iabsent.ini", "-s12");
        // The path is resolved against the temporary folder because the child runs there.
        assertTrue(r[1], r[0].equals("3") && r[1].contains("cannot load profile '" + new File(tmp.getRoot(), "absent.ini").getPath()));
    }
}
