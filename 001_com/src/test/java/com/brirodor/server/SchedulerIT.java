package com.brirodor.server;

import static com.brirodor.server.MainTest.*;
import static com.brirodor.server.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scheduler watchdog of the packaged jar (run after "package"; the working folder is 001_com)
 * starts, stops and kills the server of the repository's conf/server.ini, its ports moved to free
 * ones and its run/ folder into a temporary folder.
 */
public class SchedulerIT {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    private static final File JAR = new File("target/rss.jar").getAbsoluteFile();
    private static final File CONF = new File("../conf").getAbsoluteFile();

    /** java -jar rss.jar args, in dir; returns the exit code. */
    private static int jar(File dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        cmd[1] = "-jar";
        cmd[2] = JAR.getPath();
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, args[0] + ".out")).start();
        assertTrue(Arrays.toString(args), p.waitFor(90, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    public void schedulerStartsStopsAndKillsTheServerOfConf() throws Exception {
        assertTrue("build the jar first: " + JAR, JAR.isFile());
        File dir = tmp.getRoot();
        String d = dir.getPath().replace('\\', '/'), c = CONF.getPath().replace('\\', '/');
        // conf/server.ini with each of its ports (7xxx) moved to a free one
        Map<String, Integer> ports = new HashMap<>();
        Matcher m = Pattern.compile("\\b7\\d{3}\\b").matcher(new String(Files.readAllBytes(new File(CONF, "server.ini").toPath()), StandardCharsets.ISO_8859_1));
        StringBuffer ini = new StringBuffer();
        while (m.find()) {
            if (!ports.containsKey(m.group())) ports.put(m.group(), freePort());
            m.appendReplacement(ini, String.valueOf(ports.get(m.group())));
        }
        m.appendTail(ini);
        // and a GenericXmlService, which reads the build from the jar's version
        write(new File(dir, "server.ini"), ini.toString().replace("= run/", "= " + d + "/run/").replace("= conf/", "= " + c + "/")
                .replace("[Services]\n", "[Services]\nGenXml = GenericXmlService(" + freePort() + ", Score)\n") + "[GenXml]\nTransactionRoot = Req.Trx\n");
        int schedulerPort = freePort(), commandPort = ports.get("7002"), xmlPort = ports.get("7010");
        write(new File(dir, "scheduler.ini"), "[Scheduler]\nPort=" + schedulerPort + "\nServerPort=" + commandPort
                + "\nLibrary=" + JAR.getPath() + "\nArgs=-i" + d + "/server.ini\n");

        Process scheduler = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar", JAR.getPath(),
                "Start", "-i" + d + "/scheduler.ini").directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "scheduler.out")).start();
        File out = new File(dir, "scheduler.out");
        try {
            assertTrue(read(out), waitFor(() -> read(out).contains("waiting for commands on port: " + schedulerPort), 30000));

            assertEquals(0, jar(dir, "StartServer", "127.0.0.1", "" + schedulerPort));
            assertTrue(read(out), waitFor(() -> read(out).contains("startup finished"), 60000));
            String started = read(out);
            // every component of conf/server.ini is up, and no entry is left unused
            for (String up : new String[] { "ReportServer started", "[CucRevisionMaster] started", "running on port/context",
                    "service 'Xml", "service 'GenXml", "service 'Files' started", "service 'Http", "service for BriroDor-Client running", "WebServer started",
                    "command receiver started", "loading operational cuc 'Sample.mdr (0)' done" })
                assertTrue(up + "\n" + started, started.contains(up));
            assertFalse(started, started.contains("unused") || started.contains("could not") || started.contains("cannot"));
            // a request answers through project Score and its unit Sample
            try (Socket s = new Socket("127.0.0.1", xmlPort)) {
                s.getOutputStream().write(Files.readAllBytes(new File(CONF, "request.xml").toPath()));
                s.shutdownOutput();
                String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(answer, answer.contains("<Name>SCORE</Name>\n        <Value>50042.0</Value>"));
            }

            // StopServer: the scheduler sends Stop to the command port and waits for the server's end
            assertEquals(0, jar(dir, "StopServer", "127.0.0.1", "" + schedulerPort));
            assertTrue(read(out), read(out).contains("received Stop command") && read(out).contains("BriroDor-Server return-code: 0"));
            assertFalse(listens(commandPort));
            assertEquals(2, jar(dir, "StopServer", "127.0.0.1", "" + schedulerPort));

            // KillServer: the scheduler destroys the process, whose shutdown hook stops it
            assertEquals(0, jar(dir, "StartServer", "127.0.0.1", "" + schedulerPort));
            assertTrue(read(out), waitFor(() -> read(out).split("startup finished", -1).length == 3, 60000));
            assertTrue(listens(commandPort));
            assertEquals(0, jar(dir, "KillServer", "127.0.0.1", "" + schedulerPort));
            assertTrue(read(out), waitFor(() -> !listens(commandPort), 30000));

            assertEquals(0, jar(dir, "Stop", "127.0.0.1", "" + schedulerPort));
            assertTrue(read(out), scheduler.waitFor(30, TimeUnit.SECONDS));
            assertEquals(read(out), 0, scheduler.exitValue());
            assertTrue(read(out), read(out).contains("Scheduler exiting."));
        } finally {
            // a server left running by a failed check is the scheduler's child
            scheduler.descendants().forEach(ProcessHandle::destroy);
            scheduler.destroyForcibly();
        }
    }
}
