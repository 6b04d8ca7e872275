package com.brirodor.server;

import static com.brirodor.server.TestSupport.*;
import static org.junit.Assert.*;

import com.brirodor.server.logging.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Main started in this JVM from a profile (-i), a merged profile (-I) and a server id (-s), and
 * driven through its command port by the command tools and Shutdown, each run through Starter in a
 * child JVM as a user runs them.
 */
public class MainTest {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    @After public void resetServerId() {
        Logger.setServerId(0);
    }

    static String read(File f) throws Exception {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
    }

    /** A minimal server profile: a file log, the log viewer port, a project answering through an XmlService. */
    static String profile(File dir, int commandPort, int viewerPort, int xmlPort) throws Exception {
        String d = dir.getAbsolutePath().replace('\\', '/');
        write(new File(dir, "project.ini"), "[Project1]\nEnable=true\nProject=P\nPlugins=Set(answer, 'ok')\n");
        return "[GeneralSettings]\nProjectConfig=" + d + "/project.ini\n"
                + "[FileLogging1]\nEnable=true\nLogDirBase=" + d + "/log\nFilename=main.log\nDataLine=\"%S %I %M\"\n"
                + "[ClientLogging]\nPort=" + viewerPort + "\nBindAddress=127.0.0.1\n"
                + "[CommandReceiver]\nPort=" + commandPort + "\nBindAddress=127.0.0.1\n"
                + "[ConsumerServer]\nBindAddress=127.0.0.1\n"
                + "[Services]\nXml=XmlService(" + xmlPort + ", P)\n";
    }

    static String xmlRequest(int port) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(("<RSDecEng><Version>3.10</Version><RequestCalc><Id>r</Id><Project><Name>P</Name><Count>1</Count>"
                    + "<Data><Id>d</Id><Count>1</Count><Var><Name>a</Name><Value>x</Value></Var></Data></Project></RequestCalc></RSDecEng>")
                    .getBytes(StandardCharsets.UTF_8));
            s.shutdownOutput();
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Sends one command the way the tools do (text, half-close) and returns the answer byte. */
    static int command(int port, String command) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            OutputStream out = s.getOutputStream();
            out.write(command.getBytes(StandardCharsets.UTF_8));
            s.shutdownOutput();
            InputStream in = s.getInputStream();
            return in.read();
        }
    }

    @Test
    public void startFromMergedProfileCommandPortAndShutdown() throws Exception {
        File dir = tmp.getRoot();
        int unusedPort = freePort(), commandPort = freePort(), viewerPort = freePort(), xmlPort = freePort();
        File ini = write(new File(dir, "server.ini"), profile(dir, unusedPort, viewerPort, xmlPort)
                .replace("[ConsumerServer]\n", "[ConsumerServer]\nUnknown=1\n") + "[Nobody]\nKey=1\n");
        // -I overrides the command port of -i
        File merge = write(new File(dir, "merge.ini"), "[CommandReceiver]\nPort=" + commandPort + "\n");
        File log = new File(dir, "log/cur/main.log");

        AtomicInteger exit = new AtomicInteger(-1);
        Thread main = new Thread(() -> exit.set(Main.startup(new String[] { "-i" + ini.getPath(), "-I" + merge.getPath(), "-s7" })));
        main.start();
        try {
            assertTrue(read(log), waitFor(() -> read(log).contains("SYS0002 startup finished"), 30000));
            String text = read(log);
            // every line carries the server id of -s; the log viewer port and the command port are up
            assertTrue(text, text.startsWith("7 SYS0001 BriroDor-Server"));
            assertTrue(text, text.contains("7 SRV0010 ReportServer started on port " + viewerPort));
            assertTrue(text, text.contains("command receiver started on port " + commandPort));
            // the unused-entries report names the entry no component read and the unread section
            assertTrue(text, text.contains("contains sections with unused parameters\n"
                    + "7 SRV0003   unused parameters in section [ConsumerServer]\n7 SRV0004     ==> Unknown = '1'\n"));
            assertTrue(text, text.contains("7 SRV0005   unused section [Nobody]\n"));
            assertFalse(text, text.contains("SYS0006"));
            assertTrue(xmlRequest(xmlPort).contains("<Name>answer</Name>"));
            try (Socket s = new Socket("127.0.0.1", unusedPort)) {
                fail("the port of -i must be overridden by -I");
            } catch (ConnectException expected) {
            }

            // the command tools, each answered by Main
            String p = "-p" + commandPort, t = "-t10000";
            String[][] tools = {
                { "ReloadLog4jProperties", "successfully reloaded log4j.properties" },
                { "ReloadProjectConfig", "successfully reloaded project configuration" },
                { "ReloadLoggingConfig", "successfully reloaded logging configuration" },
                { "PerformanceMonitorController", "successfully processed command 'START' for performance monitoring", "-cSTART" },
                { "ServiceController", "successfully processed command 'STOP' for service 'Xml'", "-cSTOP", "-sXml" },
            };
            for (String[] tool : tools) {
                List<String> args = new ArrayList<>(Arrays.asList(tool[0], "-h127.0.0.1", p, t));
                args.addAll(Arrays.asList(tool).subList(2, tool.length));
                String[] r = starter(dir, args.toArray(new String[0]));
                assertEquals(r[1], "0", r[0]);
                assertTrue(read(log), waitFor(() -> read(log).contains(tool[1]), 5000));
            }
            try (Socket s = new Socket("127.0.0.1", xmlPort)) {
                fail("service Xml was stopped");
            } catch (ConnectException expected) {
            }
            assertEquals(0, command(commandPort, "ServiceController START Xml"));
            assertTrue(xmlRequest(xmlPort).contains("<Name>answer</Name>"));
            // unknown commands and wrong argument counts are refused with 2
            assertEquals(2, command(commandPort, "Bogus"));
            assertEquals(2, command(commandPort, "PerformanceMonitor"));
            assertEquals(2, command(commandPort, "ServiceController STOP"));

            // Shutdown sends Stop and receives Main's exit code
            String[] r = starter(dir, "Shutdown", "-h127.0.0.1", p, "-t30000");
            assertTrue(r[1], r[0].equals("0") && r[1].contains("server shutdown finished with exit code: 0"));
            main.join(30000);
            assertEquals(0, exit.get());
            assertTrue(read(log), read(log).contains("received Stop command, terminating system...")
                    && read(log).contains("SYS0005 shutdown finished"));
        } finally {
            // a Stop command ends start() but leaves the instance; shutdown() clears it (or stops a running one)
            if (main.isAlive() || exit.get() != -1) {
                Main.shutdown();
            }
        }
    }
}
