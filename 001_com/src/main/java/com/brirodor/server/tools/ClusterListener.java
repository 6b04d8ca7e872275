/*
 * Joins the cluster multicast group configured in the ClusterServer section and logs every
 * protocol message it receives. execute reads an optional -i profile path, starts a
 * MulticastReceiver on its own thread with this object as listener, and polls that thread every
 * 500 ms, returning once it is no longer alive. handleProtocolData records hosts that announce a
 * shutdown in mHosts and removes them when they confirm it. When a confirmation empties the set,
 * it calls finish on the receiver.
 */
package com.brirodor.server.tools;

import com.elsatra.profile.Profile;
import com.brirodor.server.cluster.MulticastListener;
import com.brirodor.server.cluster.MulticastReceiver;
import com.brirodor.server.cluster.PayloadData;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ClusterListener extends AbstractTool implements MulticastListener {

    /** MulticastReceiver */
    private MulticastReceiver mReceiver;
    /** HashSet of currently acknowledged hosts */
    private Set<String> mHosts;
    private static final long SLEEP_MILLIS = 500L;

    public static void main(String... pArgs) {
        main(ClusterListener.class, pArgs);
    }

    @Override
    protected void execute(String[] pArgs) throws ConfigurationException, ExecutionException {
        String    s_InitFilePar = "server.ini";

        if (pArgs != null && pArgs.length > 0) {
            for (String s_Argument : pArgs) {
                // Only '-i<path>' is recognized, e.g. '-iconf/server.ini'; other arguments are
                // ignored, and a later -i overrides an earlier one.
                if (s_Argument.length() >= 2 && s_Argument.charAt(0) == '-') {
                    switch (s_Argument.charAt(1)) {
                        case 'i':
                            s_InitFilePar = s_Argument.substring(2);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Read configuration data
        Profile                 s_InitFile = null;
        try {
            s_InitFile = new Profile(s_InitFilePar);
        } catch (Exception ex) {
            throw new ConfigurationException("cannot load profile '" + new File(s_InitFilePar).getAbsolutePath() + "': " + ex.getMessage());
        }
        Configuration     s_Configuration = Configuration.valueOf(s_InitFile, "ClusterServer");
        // Requires both the section and a ClusterNodes value; MulticastAddr and MulticastPort are
        // then read as required values.
        if (s_Configuration.existsSection() && s_Configuration.getTrimmedValue("ClusterNodes") != null) {
            // The set is created before the receiver starts, so callbacks find it initialized.
            mHosts = new HashSet<String>();
            logInfo("connecting to multicast group at '" + s_Configuration.getRequiredValue("MulticastAddr") + "' on port '" + s_Configuration.getRequiredValue("MulticastPort") + "'");
            logInfo("");
            mReceiver = new MulticastReceiver(s_Configuration, this);
            Thread    s_ThreadReceiver = new Thread(mReceiver);
            s_ThreadReceiver.start();
            while (s_ThreadReceiver.isAlive()) {
                try {
                    // An interrupt, e.g. from the shutdown hook on Ctrl-C, ends the wait with exit
                    // code 2.
                    Thread.sleep(SLEEP_MILLIS);
                }  catch (InterruptedException ex) {
                    logError("InterruptedException caught...");
                    throw new ExecutionException("InterruptedException caught whilst waiting for new data from multicast group !");
                }
            }
        } else {
            throw new ConfigurationException("missing section 'ClusterServer' and/or value for 'ClusterNodes'");
        }
    }

    @Override
    protected void printUsage() {
        logInfo("Listener for the communication between RSS cluster nodes");
        logInfo();
        logInfo("java -classpath \"lib/rss.jar\" " + getClass().getName() + " [-i<server.ini>]");
        logInfo();
    }

    @Override
    public void handleProtocolData(PayloadData pData) {
        // The payload is shown as text, or as '---' when absent.
        logInfo("received command '" + pData.getCmd() + "' from host '" + pData.getHost() + "' with data '" + ((pData.getData() != null) ? pData.getDataAsString() : "---"));
        switch (pData.getCmd()) {
            case CMD_SHUTDOWNACCEPTED:
                // cluster node is shutting down
                mHosts.add(pData.getHost());
                break;
            case CMD_SHUTDOWNOK:
                // remove acknowledged host from hashset
                logInfo(pData.getHost() + " has finished shutdown");
                mHosts.remove(pData.getHost());
                // finish is called only after a confirmation empties the set; without shutdown
                // messages, listening goes on until the receiver thread ends.
                if (mHosts.isEmpty()) {
                    mReceiver.finish();
                }
                break;
            default:
                // ignore
                break;
        }
    }

}
