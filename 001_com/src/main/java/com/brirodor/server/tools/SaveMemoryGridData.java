/*
 * Broadcasts a SAVE command to a multicast group and blocks until every node that answered has
 * reported all of its providers as saved, or until an optional timeout runs out. execute parses
 * the options and starts a MulticastReceiver thread with this object as its listener. It sends the
 * command through a short-lived MulticastSender thread, then polls every 500 ms while the receiver
 * thread lives. handleProtocolData fills the shared host map from SAVEACCEPTED and SAVEOK replies
 * and calls stopReceiver once checkAllSaved holds. While no host has answered, the wait loop
 * resends SAVE every 30 seconds.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.brirodor.server.cluster.MulticastListener;
import com.brirodor.server.cluster.MulticastReceiver;
import com.brirodor.server.cluster.MulticastSender;
import com.brirodor.server.cluster.PayloadData;
import com.brirodor.server.cluster.Protocol;
import com.brirodor.server.cluster.ProtocolCommand;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Sends a SAVE command to the cluster and waits until all nodes have confirmed it.
 */
public final class SaveMemoryGridData 
extends AbstractTool 
implements MulticastListener {

    /**
     * Interval between resend checks in the wait loop; at 500 ms per poll this is 60 polls.
     */
    private static final long REPEAT_COMMAND_MILLIS = 30000;

    /**
     * Created in execute before the first command is sent; stopReceiver uses it from both the wait
     * loop and the listener callback, so execute must have run first.
     */
    private MulticastReceiver mReceiver;
    /**
     * Maps each host name to the providers it has reported, kept sorted by host name. It is shared
     * between the wait loop and the listener callback, so access goes through synchronized blocks
     * on the map.
     */
    private Map<String, ProviderInfos> mHosts;
    /**
     * Wait limit in milliseconds. With the default Long.MAX_VALUE the loop's 500 ms steps never
     * reach it in practice, so without -t the tool waits until every host has saved.
     */
    private long mTimeout = Long.MAX_VALUE;

    private static final long SLEEP_MILLIS = 500;

    /**
     * Starts the SaveMemoryGridData tool.
     * 
     * @param args <p>The following arguments have to be provided:</p>
     * <ul>
     *  <li>-m[Multicast Group Address]:[Port] (Multicast address and port.)</li>
     *  <li>-p[Port] (Sender port.)</li>
     * </ul>
     * The following arguments can be provided:
     * <ul>
     *  <li>-l[TTL] (TTL value of packets send out. Default is 2.)</li>
     *  <li>-t[Timeout] (How long to wait for responses from cluster nodes in seconds. Default is no timeout.)</li>
     * </ul>
     * 
     * The program sends a SAVE command to the given multicast group and waits for the answers 
     * of the group members.
     */
    public static void main(final String... args) {
        main(SaveMemoryGridData.class, args);
    }

    @Override
    protected void execute(final String[] args) 
    throws ConfigurationException, AbstractTool.ExecutionException {
        // multicastPort and port stay -1 unless the matching option parses, and the checks after
        // the loop use this to detect missing options.
        String multicastAddress = null;
        int multicastPort = -1;
        int port = -1;
        int ttl = 2;

        if (args != null && args.length > 0) {
            for (final String arg : args) {
                // Arguments shorter than two characters or not starting with '-' are skipped, and
                // unknown letters fall to the empty default; a repeated option overwrites the
                // earlier value.
                if (arg.length() >= 2 && arg.charAt(0) == '-') {
                    switch (arg.charAt(1)) {
                    case 'm':
                        final String param = arg.substring(2);
                        
                        // For -mgroup:4446 the text before the first colon, "group", becomes the
                        // address and "4446" the port. index must be above 0, so ":4446" or a
                        // value without a colon is rejected.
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
                            throw new ConfigurationException(arg.substring(2) 
                                    + " as 'port' is not a valid number.");
                        }
                        break;
                    case 't':
                        try {
                            // The option is given in seconds and stored in milliseconds: -t60
                            // becomes 60000, which the wait loop reaches after 120 sleeps.
                            mTimeout = Long.parseLong(arg.substring(2)) * 1000;
                        } catch (final NumberFormatException e) {
                            throw new ConfigurationException(arg.substring(2) 
                                    + " as 'timeout' is not a valid number.");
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
        
        // The address check comes first, so when both options are missing only the multicast error
        // is reported.
        if (multicastAddress == null || multicastPort == -1) {
            throw new ConfigurationException("missing value for parameter 'multicastaddress:multicastport'.");
        } else if (port == -1) {
            throw new ConfigurationException("missing value for parameter 'port'.");
        }
        
        mHosts = new TreeMap<String, ProviderInfos>();
        
        // The receiver thread is started before the first SAVE goes out, so it is already running
        // when replies come back.
        mReceiver = new MulticastReceiver(multicastAddress, multicastPort, ttl, this);
        final Thread receiverThread = new Thread(mReceiver);
        receiverThread.start();

        sendSaveCommand(multicastAddress, multicastPort, ttl, port);
        
        long waited = 0;
        long repeatWaited = 0;
        // The only ways out are the receiver thread ending or an exception. stopReceiver is called
        // from handleProtocolData once checkAllSaved holds, and from the timeout branch below.
        while (receiverThread.isAlive()) {
            try {
                Thread.sleep(SLEEP_MILLIS);
                waited += SLEEP_MILLIS;
                repeatWaited += SLEEP_MILLIS;
                // On timeout the receiver is told to finish, unfinished hosts are logged, and one
                // more interval passes before the failure is raised.
                if (waited >= mTimeout) {
                    stopReceiver();
                    logMissingClusterNodes();
                    Thread.sleep(SLEEP_MILLIS);
                    throw new AbstractTool.ExecutionException(
                            "Timeout reached...stopping waiting for answers !");
                }
                // resend the command as long as no node has accepted it
                if (repeatWaited >= REPEAT_COMMAND_MILLIS) {
                    // Once any host has sent SAVEACCEPTED or SAVEOK the map is non-empty and no
                    // further SAVE is sent. The repeat counter resets either way, so this check
                    // recurs every 30 seconds.
                    if (mHosts.isEmpty()) {
                        sendSaveCommand(multicastAddress, multicastPort, ttl, port);
                    }
                    repeatWaited = 0;
                }
            } catch (final InterruptedException e) {
                // An interrupted sleep ends execute with an ExecutionException.
                logError("InterruptedException caught...");
                throw new AbstractTool.ExecutionException("InterruptedException caught whilst waiting for new "
                    + "data from multicast group !");
            }
        }
    }

    @Override
    public void handleProtocolData(final PayloadData data) {
        
        // Replies other than the two SAVE answers are ignored.
        switch (data.getCmd()) {
        case CMD_SAVEACCEPTED:
            logInfo("received SAVEACCEPTED from host '" + data.getHost() + "'.");
            // A new host gets no expected count yet, so checkAllSaved stays false for it until a
            // SAVEOK carrying a count arrives.
            addHost(data.getHost());
            break;
        case CMD_SAVEOK:
            logInfo("received SAVEOK from host '" + data.getHost() + "' for provider '"
                + (data.getData() != null ? data.getDataAsString() : "???") + "'.");
            // addData also registers the host, so a SAVEOK without a prior SAVEACCEPTED is still
            // tracked.
            addData(data);
            // Checked only after a SAVEOK, so a SAVEACCEPTED alone never stops the receiver.
            if (checkAllSaved()) {
                stopReceiver();
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void printUsage() {
        logInfo("Sends a SAVE command to the BriroDor Cluster Server.");
        logInfo();
        logInfo("java -classpath \"lib/rss.jar\" " + this.getClass().getName() 
                + " -m<multicastaddress:multicastport> [-l<TTL>] -p<senderport> [-t<timeout>]");
        logInfo();
    }

    /**
     * Builds a new sender on each call with a SAVE payload carrying no host and no data. It blocks
     * until the sender thread ends, polling every 500 ms; an interrupt is only logged and the wait
     * continues.
     */
    private void sendSaveCommand(final String multicastAddress, final int multicastPort, 
    final int ttl, final int port) throws ConfigurationException {
        
        logInfo("sending SAVE command to '" + multicastAddress + ":" + multicastPort + "'");

        final MulticastSender sender = new MulticastSender(multicastAddress, multicastPort, ttl, port);
        sender.addData(new PayloadData(ProtocolCommand.CMD_SAVE, (String) null, (byte[]) null));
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

    /**
     * An existing entry is kept, so a repeated SAVEACCEPTED does not discard providers already
     * reported.
     */
    private void addHost(final String host) {
        synchronized (mHosts) {
            if (!mHosts.containsKey(host)) {
                final ProviderInfos providerInfos = new ProviderInfos();
                mHosts.put(host, providerInfos);
            }
        }
    }

    private void addData(final PayloadData data) {
        
        // Adding the host first means the lookup below always finds an entry.
        addHost(data.getHost());
        synchronized (mHosts) {
            final ProviderInfos providerInfos = mHosts.get(data.getHost());
            if (data.getData() != null) {
                // data is either "<provider><sep><count>" or just "<count>"
                final String dataString = data.getDataAsString();
                // With "p1<sep>3", index is 2, so p1 is recorded and the expected count raised to
                // 3. With "3" alone only the count is raised. With no separator, or one at
                // position 0, the whole string is parsed as the number.
                final int index = dataString.indexOf(Protocol.getFieldSep());
                try {
                    if (index > 0) {
                        providerInfos.add(dataString.substring(0, index));
                        providerInfos.setMinNum(Integer.parseInt(dataString.substring(index + 1)));
                    } else {
                        providerInfos.setMinNum(Integer.parseInt(dataString));
                    }
                } catch (final IndexOutOfBoundsException e) {
                    logError("IndexOutOfBoundsException caught while parsing '" 
                            + dataString + "': " + SysTool.getMessageOrStackTrace(e));
                } catch (final NumberFormatException e) {
                    logError("NumberFormatException caught while parsing '" 
                            + dataString + "': " + SysTool.getMessageOrStackTrace(e));
                }
            }
        }
    }
    
    /**
     * Counts hosts whose hasAll holds and compares the count with the map size. For host A with 2
     * of 2 providers and host B with 1 of 3, cnt is 1 against 2, so it returns false.
     */
    private boolean checkAllSaved() {
        int cnt = 0;
        synchronized (mHosts) {
            for (final Map.Entry<String, ProviderInfos> entry : mHosts.entrySet()) {
                if (entry.getValue().hasAll()) {
                    cnt++;
                }
            }
        }
        
        return cnt == mHosts.size();
    }
    
    /**
     * Lists each host whose providers are incomplete, in host-name order from the TreeMap; nothing
     * is logged when no host has answered.
     */
    private void logMissingClusterNodes() {
        synchronized (mHosts) {
            if (mHosts.size() > 0) {
                logError("The following nodes haven't finished the SAVE command:");
            
                for (final Map.Entry<String, ProviderInfos> entry : mHosts.entrySet()) {
                    if (!entry.getValue().hasAll()) {
                        logError(entry.getKey());
                    }
                }
            }
        }
    }
    
    private void stopReceiver() {
        mReceiver.finish();
    }

    /**
     * Names of the providers a node has reported as saved, and the number of providers expected.
     */
    private static class ProviderInfos {
        /**
         * Being a set, the same provider reported twice counts once toward mMinNum.
         */
        private final Set<String> mProviderNames;
        /**
         * Stays 0 until a SAVEOK carries a number, and 0 makes hasAll false.
         */
        private int mMinNum;
        
        public ProviderInfos() {
            mMinNum = 0;
            mProviderNames = new HashSet<String>();
        }

        public void add(final String name) {
            mProviderNames.add(name);
        }

        /**
         * Raises the expected number of providers; smaller values are ignored.
         * @param num reported number of providers
         */
        public void setMinNum(final int num) {
            if (num > mMinNum) {
                mMinNum = num;
            }
        }
        
        /**
         * @return true if an expected number is known and at least that many providers were reported
         */
        public boolean hasAll() {
            // With mMinNum 3, providers {p1, p2} give false and adding p3 gives true; more names
            // than expected also count as complete.
            return mMinNum > 0 ? mProviderNames.size() >= mMinNum : false;
        }
    }
}
