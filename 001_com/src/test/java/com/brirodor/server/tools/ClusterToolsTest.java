/*
 * Starts one cluster node inside this JVM on a random multicast group and port, with TTL 0, and
 * runs the cluster tools against it as child processes. The tests run in name order because the
 * first one needs the running node and the second one shuts it down for good. startNode builds the
 * group string once, and each tool receives it with -m. The node's command callback sets
 * stopReceived, which the second test reads. The node's event listener answers every SAVEDATA
 * event for the memory provider, so a save request can complete.
 */
package com.brirodor.server.tools;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.tools.ToolRun.*;
import static org.junit.Assert.*;

import com.brirodor.server.cluster.ClusterServer;
import com.brirodor.server.cluster.ClusterServerEvent;
import com.brirodor.server.cluster.ClusterServerEventListener;
import com.brirodor.server.cluster.MulticastSender;
import com.brirodor.server.cluster.PayloadData;
import com.brirodor.server.cluster.ProtocolCommand;
import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.Configuration;

import java.io.File;
import java.net.DatagramSocket;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The cluster tools against one cluster node started here as Main starts it ([ClusterServer]), on a
 * 239.255.x.x group with TTL 0; the node's memory grid answers a SAVE for one provider.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterToolsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String group;
	/**
	 * Volatile because the node's command callback writes it on a node thread while the test
	 * thread reads it.
	 */
	private static volatile boolean stopReceived;

	@BeforeClass
	public static void startNode() throws Exception {
		// nextInt(1, 255) gives 1 to 254 for each of the last two octets, so separate runs rarely
		// share a group. The host:port form is split apart again just below and in the second
		// test.
		group = "239.255." + ThreadLocalRandom.current().nextInt(1, 255) + "." + ThreadLocalRandom.current().nextInt(1, 255) + ":" + udpPort();
		String[] g = group.split(":");
		File ini = write(new File(tmp.getRoot(), "server.ini"), "[ClusterServer]\nMulticastAddr=" + g[0] + "\nMulticastPort=" + g[1]
				+ "\nMulticastTTL=0\nSenderPort=" + udpPort() + "\nClusterNodes=1\n");
		// the server's stop command ends the node, as Main's shutdown does
		ClusterServer.startup(Configuration.valueOf(new Profile(ini.getPath()), "ClusterServer"), command -> {
			// Set on every command, so the last command the node received decides what the second
			// test checks.
			stopReceived = command.equals("Stop");
			// Shutdown runs on its own thread so that this callback can return 0 first, instead of
			// stopping the node from inside the node's own command handling.
			new Thread(ClusterServer::shutdown).start();
			return 0;
		});
		ClusterServer.getInstance().registerEventListener(new ClusterServerEventListener() {
			@Override
			public void onEvent(ClusterServerEvent event, Object o) {
				if (event == ClusterServerEvent.SAVEDATA) ClusterServer.getInstance().savingOk("LocalVarMemory");
			}
		});
	}

	@AfterClass
	public static void stopNode() {
		ClusterServer.shutdown();
	}

	/**
	 * Binds port 0 so that the OS picks a free UDP port, then closes the socket so the caller can
	 * hand that number to a tool or sender.
	 */
	static int udpPort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void a_saveMemoryGridDataWaitsForEveryProviderOfTheNode() throws Exception {
		// A fresh udpPort call gives the tool its own sender port, separate from the node's
		// SenderPort in server.ini.
		ToolRun run = run(tmp.getRoot(), "SaveMemoryGridData", "-m" + group, "-l0", "-p" + udpPort(), "-t20");
		assertRun(run, 0, "received SAVEACCEPTED from host", "for provider 'LocalVarMemory|1'");
	}

	@Test
	public void b_shutdownClusterStopsTheNodeWhileClusterListenerFollows() throws Exception {
		ToolRun listener = ToolRun.start(tmp.getRoot(), "ClusterListener", "-iserver.ini");
		assertTrue(waitFor(() -> listener.soFar().contains("connecting to multicast group"), 20000));
		// a message the node ignores shows when the listener has joined the group
		String[] g = group.split(":");
		// A datagram sent before the listener joins the group is lost, so the send is repeated
		// with a new sender and a 200 ms pause until the listener logs it.
		assertTrue(waitFor(() -> {
			MulticastSender sender = new MulticastSender(g[0], Integer.parseInt(g[1]), 0, udpPort());
			sender.addData(new PayloadData(ProtocolCommand.CMD_SAVEACCEPTED, (String) null, (byte[]) null));
			sender.run();
			Thread.sleep(200);
			return listener.soFar().contains("received command 'SAA'");
		}, 20000));
		ToolRun run = run(tmp.getRoot(), "ShutdownCluster", "-m" + group, "-l0", "-p" + udpPort(), "-t20");
		// (the node's SHUTDOWNACCEPTED may come before the tool listens; its final answer is awaited)
		assertRun(run, 0, "has finished shutdown");
		// Shows that the node itself got the Stop command through its callback, not only that the
		// tool reported success.
		assertTrue(stopReceived);
		// finish waits for the listener process to exit after it sees the shutdown. Its log must
		// hold both shutdown command codes and the final answer.
		assertRun(listener.finish(), 0, "received command 'SD'", "received command 'SDA'", "has finished shutdown");
	}
}
