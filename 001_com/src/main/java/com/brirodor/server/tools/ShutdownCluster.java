/*
 * Broadcasts a SHUTDOWN command to a multicast group and blocks until every node that accepted it
 * reports it has finished, or until an optional timeout runs out. execute parses the options and
 * starts a MulticastReceiver thread with this object as its listener. It sends the command through
 * a MulticastSender thread and polls every 500 ms while the receiver lives. handleProtocolData
 * adds hosts on SHUTDOWNACCEPTED, removes them on SHUTDOWNOK and calls stopReceiver when the set
 * empties. While no host has accepted, the loop resends SHUTDOWN every 30 seconds.
 */
package com.brirodor.server.tools;

import com.brirodor.server.cluster.MulticastListener;
import com.brirodor.server.cluster.MulticastReceiver;
import com.brirodor.server.cluster.MulticastSender;
import com.brirodor.server.cluster.PayloadData;
import com.brirodor.server.cluster.ProtocolCommand;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sends a SHUTDOWN command to the cluster and waits until all nodes have finished shutdown.
 */
public final class ShutdownCluster 
extends AbstractTool 
implements MulticastListener {

    /**
     * Wait limit in milliseconds, set from -t in seconds. The default Long.MAX_VALUE leaves the
     * loop waiting until all hosts finish.
     */
    private long mTimeout = Long.MAX_VALUE;
    /**
     * Hosts that accepted but have not yet reported completion. The set is shared between the wait
     * loop and the listener callback, hence the synchronized wrapper.
     */
    private Set<String> mHosts;

    private static final long SLEEP_MILLIS = 500;

    private static final long REPEAT_COMMAND_MILLIS = 30000;

    /**
     * Set in execute before any command is sent; stopReceiver depends on it.
     */
    private MulticastReceiver mReceiver;

    /**
     * Starts the ShutdownCluster tool.
     * 
     * @param args
     *            The following arguments have to be provided:
     *            <ul>
     *            <li>-m[Multicast Group Address]:[Port] (Multicast address and
     *            port.)</li>
     *            <li>-p[Port] (Sender port.)</li>
     *            </ul>
     *            The following arguments can be provided:
     *            <ul>
     *            <li>-l[TTL] (TTL value of packets send out. Default is
     *            2.)</li>
     *            <li>-t[Timeout] (How long to wait for responses from cluster
     *            nodes in seconds. Default is no timeout.)</li>
     *            </ul>
     * 
     *            The program sends a SHUTDOWN command to the given multicast
     *            group and waits for the answers of the group members.
     */
    public static void main(final String... args) {
        main(ShutdownCluster.class, args);
    }

    @Override
    protected void execute(final String[] args) 
    throws ConfigurationException, AbstractTool.ExecutionException {
        
        String multicastAddress = null;
        int multicastPort = -1;
        int port = -1;
        int ttl = 2;

        if (args != null && args.length > 0) {
            for (final String arg : args) {
                // Short or unflagged arguments and unknown letters are skipped, and a repeated
                // option keeps the last value.
                if (arg.length() >= 2 && arg.charAt(0) == '-') {
                    switch (arg.charAt(1)) {
                    case 'm':
                        final String param = arg.substring(2);
                        // For -mgroup:4446, "group" becomes the address and 4446 the port. A
                        // missing colon or an empty address part, as in ":4446", is rejected.
                        final int index = param.indexOf(':');
                        if (index > 0) {
                            try {
                                multicastPort = Integer.parseInt(param.substring(index + 1));
                                multicastAddress = param.substring(0, index);
                            } catch (final NumberFormatException e) {
                                throw new ConfigurationException("value '" 
                                        + arg.substring(2) + "' for parameter 'multicastaddress:" 
                                        + "multicastport' contains no valid number for 'multicastport'.");
                            }
                        } else {
                            throw new ConfigurationException("value '" 
                                    + arg.substring(2) + "' for parameter 'multicastaddress:" 
                                    + "multicastport' contains no number for 'multicastport'.");
                        }
                        break;
                    case 'p':
                        try {
                            port = Integer.parseInt(arg.substring(2));
                        } catch (final NumberFormatException e) {
                            throw new ConfigurationException("value '" 
                                    + arg.substring(2) + "' for parameter 'senderport' is not a valid number.");
                        }
                        break;
                    case 't':
                        try {
                            // -t120 gives 120000 ms, which the loop reaches after 240 sleeps of
                            // 500 ms.
                            mTimeout = Long.parseLong(arg.substring(2)) * 1000;
                        } catch (final NumberFormatException e) {
                            throw new ConfigurationException("value '" 
                                    + arg.substring(2) + "' for parameter 'timeout' is not a valid number.");
                        }
                        break;
                    case 'l':
                        try {
                            ttl = Integer.parseInt(arg.substring(2));
                        } catch (final NumberFormatException e) {
                            throw new ConfigurationException("value '" 
                                    + arg.substring(2) + "' for parameter 'TTL' is not a valid number.");
                        }
                        break;
                    default:
                    }
                }
            }
        }
        
        // Both -m and -p are required; the multicast error is reported first when both are
        // missing.
        if (multicastAddress == null || multicastPort == -1) {
            throw new ConfigurationException("missing value for parameter 'multicastaddress:multicastport'.");
        } else if (port == -1) {
            throw new ConfigurationException("missing value for parameter 'senderport'.");
        } 
        
        // Created on each run before the receiver starts, so callbacks always find a set.
        mHosts = Collections.synchronizedSet(new HashSet<String>());
        
        mReceiver = new MulticastReceiver(multicastAddress, multicastPort, ttl, this);
        final Thread receiverThread = new Thread(mReceiver);
        // The receiver runs before the first SHUTDOWN goes out, so early replies have a listener.
        receiverThread.start();

        sendShutdownCommand(multicastAddress, multicastPort, ttl, port);
        
        long waited = 0;
        long repeatWaited = 0;
        // The loop is left only when the receiver thread ends or an exception is thrown.
        while (receiverThread.isAlive()) {
            try {
                Thread.sleep(SLEEP_MILLIS);
                waited += SLEEP_MILLIS;
                repeatWaited += SLEEP_MILLIS;
                // On timeout the hosts still in the set are logged as unfinished before the
                // failure is raised.
                if (waited >= mTimeout) {
                    stopReceiver();
                    logMissingClusterNodes();
                    Thread.sleep(SLEEP_MILLIS);
                    throw new AbstractTool.ExecutionException(
                            "Timeout reached...stopping waiting for answers !");
                }
                // resend the command as long as no node has accepted it
                if (repeatWaited >= REPEAT_COMMAND_MILLIS) {
                    // An empty set here means no node has accepted yet, so the command is sent
                    // again. The counter resets either way, so this repeats every 30 seconds.
                    if (mHosts.isEmpty()) {
                        sendShutdownCommand(multicastAddress, multicastPort, ttl, port);
                    }
                    repeatWaited = 0;
                }
            } catch (final InterruptedException e) {
                logError("InterruptedException caught...");
                throw new AbstractTool.ExecutionException("InterruptedException caught whilst waiting for new "
                    + "data from multicast group !");
            }
        }
    }

    @Override
    public void handleProtocolData(final PayloadData data) {
        
        switch (data.getCmd()) {
        case CMD_SHUTDOWNACCEPTED:
            logInfo("received SHUTDOWNACCEPTED from host '" + data.getHost() + "'.");
            // A duplicate accept from the same host leaves a single entry.
            mHosts.add(data.getHost());
            break;
        // The first phase is only logged and does not change the set.
        case CMD_SHUTDOWNFIRST:
            logInfo("'" + data.getHost() + "' is ready with first phase of shutdown");
            break;
        case CMD_SHUTDOWNOK:
            logInfo("'" + data.getHost() + "' has finished shutdown");
            // With hosts A and B accepted, an OK from A leaves {B}, and an OK from B empties the
            // set and stops the receiver. An OK from a host never recorded still runs the empty
            // check, so it ends the wait if no accept has been recorded.
            mHosts.remove(data.getHost());
            if (mHosts.isEmpty()) {
                stopReceiver();
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void printUsage() {
        logInfo("Sends a SHUTDOWN command to the BriroDor Cluster Server.");
        logInfo();
        logInfo("java -classpath \"lib/rss.jar\" " + this.getClass().getName() 
                + " -m<multicastaddress:multicastport> [-l<TTL>] -p<senderport> [-t<timeout>]");
        logInfo();
    }

    /**
     * Creates a new sender on each call with a SHUTDOWN payload carrying no host or data, and
     * waits for its thread to end, polling every 500 ms; an interrupt is only logged.
     */
    private void sendShutdownCommand(final String multicastAddress, final int multicastPort, 
    final int ttl, final int port) throws ConfigurationException {
        logInfo("sending SHUTDOWN command to '" + multicastAddress + ":" + multicastPort + "'");

        final MulticastSender sender = new MulticastSender(multicastAddress, multicastPort, ttl, port);
        sender.addData(new PayloadData(ProtocolCommand.CMD_SHUTDOWN, (String) null, (byte[]) null));
        final Thread senderThread = new Thread(sender);
        senderThread.start();

        while (senderThread.isAlive()) {
            try {
                Thread.sleep(SLEEP_MILLIS);
            } catch (final InterruptedException e) {
                logError("InterruptedException caught...");
            }
        }
    }

    private void logMissingClusterNodes() {
        // Iterating a Collections.synchronizedSet requires holding the set's own lock, which this
        // block takes; hosts are listed in HashSet order.
        synchronized (mHosts) {
            if (mHosts.size() > 0) {
                logError("The following nodes haven't finished the SHUTDOWN command:");
                
                for (final String host : mHosts) {
                        logError(host);
                }
            }
        }
    }
    
    private void stopReceiver() {
        mReceiver.finish();
    }
}
