/*
 * Starts the singleton ClusterServer from a written [ClusterServer] profile for two nodes and
 * plays the other node with a MulticastSocket on the same group and port. A daemon thread keeps
 * only the datagrams whose source port is the node's SenderPort, so the peer's own sends, looped
 * back to it, are ignored. The command callback records each command and answers 0. Each test
 * sends protocol strings (JO|SU, JO|OP, SD, LE), waits for the node's status or replies, and
 * @After shuts the node down and closes the peer.
 */
package com.brirodor.server.cluster;

import static org.junit.Assert.*;

import com.brirodor.shared.configuration.Configuration;
import com.elsatra.profile.Profile;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ClusterServer started from [ClusterServer] as Main starts it (MulticastTTL=0, group 239.255.x.x).
 * It is a singleton, so the second cluster node is a raw MulticastSocket speaking the protocol.
 */
public class ClusterServerTest {
    @ClassRule public static final TemporaryFolder TMP = new TemporaryFolder();
    private static final String GROUP = "239.255.77.41";

    /**
     * Written by the receive thread and the command callback, read and cleared by the test thread,
     * hence copy-on-write lists.
     */
    private final List<String> mFromNode = new CopyOnWriteArrayList<>();
    private final List<String> mCommands = new CopyOnWriteArrayList<>();
    private MulticastSocket mPeer;
    private int mGroupPort, mSenderPort;

    @Before
    public void peer() throws Exception {
        // Binds two ephemeral UDP ports only to learn free numbers, then releases them for the
        // group port and the node's sender port.
        try (DatagramSocket a = new DatagramSocket(0); DatagramSocket b = new DatagramSocket(0)) {
            mGroupPort = a.getLocalPort();
            mSenderPort = b.getLocalPort();
        }
        mPeer = new MulticastSocket(mGroupPort);
        // TTL 0 keeps every datagram on this host.
        mPeer.setTimeToLive(0);
        mPeer.joinGroup(InetAddress.getByName(GROUP));
        Thread t = new Thread(() -> {
            // Protocol messages are short; anything longer than 128 bytes would be cut off.
            byte[] buf = new byte[128];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    mPeer.receive(p);
                    if (p.getPort() == mSenderPort) mFromNode.add(new String(buf, 0, p.getLength(), StandardCharsets.UTF_8));
                }
            } catch (Exception closed) {
            }
        });
        // A daemon thread cannot keep the JVM alive if it is still blocked in receive.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() {
        ClusterServer.shutdown();
        mPeer.close();
    }

    private ClusterServer startNode() throws Exception {
        File f = TMP.newFile();
        Files.write(f.toPath(), ("[ClusterServer]\nClusterNodes=2\nMulticastAddr=" + GROUP + "\nMulticastPort=" + mGroupPort
                + "\nMulticastTTL=0\nSenderPort=" + mSenderPort + "\n").getBytes(StandardCharsets.ISO_8859_1));
        // ClusterNodes=2 counts the node and this peer; each command the node issues is recorded
        // and answered with 0.
        ClusterServer.startup(Configuration.valueOf(new Profile(f.getPath()), "ClusterServer"), c -> {
            mCommands.add(c);
            return 0;
        });
        return ClusterServer.getInstance();
    }

    private void send(String payload) throws Exception {
        byte[] b = payload.getBytes(StandardCharsets.UTF_8);
        mPeer.send(new DatagramPacket(b, b.length, InetAddress.getByName(GROUP), mGroupPort));
    }

    /**
     * Fails the test after 8 seconds without the condition.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); Thread.sleep(50))
            if (System.currentTimeMillis() > end) fail("no " + what);
    }

    /** Waits until the node has sent nothing for a second, then forgets what it sent. */
    private void awaitQuiet() throws InterruptedException {
        // Starting from -1, each pass records the size and sleeps one second; the loop exits when
        // the size stops changing, e.g. 2, 2.
        for (int n = -1; n != mFromNode.size(); Thread.sleep(1000)) n = mFromNode.size();
        mFromNode.clear();
    }

    @Test
    public void joinsTheClusterAndStopsTheServerOnShutdown() throws Exception {
        ClusterServer node = startNode();
        // The node stays in STARTUP until a peer answers its join.
        assertEquals(ClusterStatus.STARTUP, node.getStatus());
        await("JOIN of the node", () -> mFromNode.contains("JO|SU"));
        // The peer also answers as starting up, so both count as new, and the node may read data.
        send("JO|SU");
        await("operating cluster", () -> node.getStatus() == ClusterStatus.OPERATING);
        assertTrue(node.shouldReadData());

        send("SD");
        // A shutdown request from the cluster reaches the server only through the command
        // callback, as Stop.
        await("stop command", () -> mCommands.contains("Stop"));
        await("SHUTDOWNACCEPTED", () -> mFromNode.contains("SDA"));
        assertEquals(ClusterStatus.SHUTDOWN, node.getStatus());
        // Exactly one Stop was issued.
        assertEquals(1, mCommands.size());
        ClusterServer.shutdown();
        // Shutting down after SD makes the node report SDO.
        await("SHUTDOWNOK", () -> mFromNode.contains("SDO"));
    }

    @Test
    public void leavingNodeIsRemovedAndMayJoinAgain() throws Exception {
        ClusterServer node = startNode();
        await("JOIN of the node", () -> mFromNode.contains("JO|SU")); // the node listens
        send("JO|OP"); // the peer already operates: the node must not read old data
        await("operating cluster", () -> node.getStatus() == ClusterStatus.OPERATING);
        assertFalse(node.shouldReadData());
        awaitQuiet();

        send("JO|OP"); // the cluster is complete: nothing to answer
        // Gives the node a second in which any answer would have arrived.
        Thread.sleep(1000);
        assertEquals(mFromNode.toString(), 0, mFromNode.size());

        send("LE");
        // Lets the node remove the peer before the next join arrives.
        Thread.sleep(200);
        send("JO|OP"); // the node counts the peer again and answers
        await("JOIN answer", () -> mFromNode.contains("JO|OP"));
        ClusterServer.shutdown();
        // Leaving while operating, the node announces LE rather than SDO.
        await("LEAVE of the node", () -> mFromNode.contains("LE"));
    }
}
