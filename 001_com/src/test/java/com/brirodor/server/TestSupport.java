package com.brirodor.server;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kafka.admin.AdminUtils;
import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;
import kafka.utils.ZKStringSerializer$;

import org.I0Itec.zkclient.ZkClient;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/** Helpers of the tests: free ports, files, waits, Starter in a child JVM, a Kafka 0.8 broker with its ZooKeeper. */
public final class TestSupport {

    private static NIOServerCnxnFactory zooKeeper;
    private static KafkaServerStartable kafka;
    private static int nextPort = (int) (ProcessHandle.current().pid() * 97 % 22768);

    private TestSupport() {
    }

    /**
     * A port that is free now, handed out once per JVM and taken below Linux's ephemeral range
     * (32768 up), so that neither an outgoing connection nor another port(0) bind takes it before
     * the test binds it.
     */
    public static synchronized int freePort() throws IOException {
        while (true) {
            int port = nextPort++ % 22768 + 10000;
            try (ServerSocket s = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // taken, try the next one
            }
        }
    }

    /** Whether something accepts connections on 127.0.0.1 at the port. */
    public static boolean listens(int port) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (ConnectException e) {
            return false;
        }
    }

    /** Writes a file whole, through a rename, so that a folder watcher never sees half of it. */
    public static File write(File file, String text) throws IOException {
        File part = new File(file.getPath() + ".part");
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(part.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return file;
    }

    /** Polls the condition until it holds (true) or millis have passed (false). */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; !condition.call(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) return false;
        return true;
    }

    /** A child JVM on this class path running Starter with args in dir (null: this folder); returns exit code, stdout+stderr. */
    public static String[] starter(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path"), Starter.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out, p.waitFor(60, TimeUnit.SECONDS));
        return new String[] { String.valueOf(p.exitValue()), out };
    }

    /** Starts ZooKeeper and a Kafka 0.8 broker on 127.0.0.1, their data under dir, with the topics; returns {ZooKeeper port, Kafka port}. */
    public static int[] startKafka(File dir, String... topics) throws Exception {
        int zkPort = freePort(), kafkaPort = freePort();
        zooKeeper = new NIOServerCnxnFactory();
        zooKeeper.configure(new InetSocketAddress("127.0.0.1", zkPort), 20);
        zooKeeper.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000));
        Properties broker = new Properties();
        broker.put("broker.id", "0");
        broker.put("host.name", "127.0.0.1");
        broker.put("port", String.valueOf(kafkaPort));
        broker.put("log.dirs", new File(dir, "kafka").getPath());
        broker.put("zookeeper.connect", "127.0.0.1:" + zkPort);
        broker.put("offsets.topic.replication.factor", "1");
        kafka = new KafkaServerStartable(new KafkaConfig(broker));
        kafka.startup();
        ZkClient zk = new ZkClient("127.0.0.1:" + zkPort, 10000, 10000, ZKStringSerializer$.MODULE$);
        for (String topic : topics) {
            AdminUtils.createTopic(zk, topic, 1, 1, new Properties());
        }
        zk.close();
        return new int[] { zkPort, kafkaPort };
    }

    public static void stopKafka() {
        if (kafka != null) {
            kafka.shutdown();
            kafka.awaitShutdown();
        }
        if (zooKeeper != null) {
            zooKeeper.shutdown();
        }
    }
}
