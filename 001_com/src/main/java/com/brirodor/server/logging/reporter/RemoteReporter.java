/*
 * Forwards each log message as a serialized object over a TCP socket to a configured host and
 * port. The socket is opened lazily by the first reportMessage, and the same stream is reused
 * until a write fails with a SocketException, which closes the socket and reconnects within the
 * same call. Only the first failed connection after a success is logged, and every success is
 * logged. init requires a host and a positive port, while the constructor accepts port 0 so that a
 * disabled reporter can lack one.
 */
package com.brirodor.server.logging.reporter;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogMessage;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

public class RemoteReporter
    extends AbstractReportReceiver
{

    private static final Logger LOG = Logger.getLogger(RemoteReporter.class);

    private static final String KEY_HOST = "Host";
    private static final String KEY_PORT = "Port";

    private static final int DEF_PORT = 0;

    private ObjectOutputStream mReportStream = null;
    private Socket mReportSocket = null;
    private final String mHost;
    private final int mPort;
    private boolean mFirst = true;

    public final static ReportReceiverFactory FACTORY = new ReportReceiverFactory () {
        @Override
        public RemoteReporter newInstance(final Configuration config,
                                          final String prefix)
            throws ConfigurationException
        {
            // The message prefix is ignored; the remote side receives the LogMessage objects
            // themselves.
            return new RemoteReporter(config);
        }
    };

    private RemoteReporter(final Configuration config)
            throws ConfigurationException
    {
        super(config);

        mHost = config.getTrimmedValue(KEY_HOST);
        // DEF_PORT 0 passes the range check here but is rejected by init and skipped by
        // reportMessage.
        mPort = config.getValue(KEY_PORT, DEF_PORT);

        if(!(mPort >= 0 && mPort <= 65535))
            throw new ConfigurationException("invalid " +
                                             config.getParameter(KEY_PORT) +
                                             ": " + mPort);

        if(mEnable)
            init();
    }

    @Override
    protected void reportMessage(final LogMessage lm, final Date receiptTime)
    {
        // Without a host or a positive port nothing is sent, so a disabled reporter built with
        // default settings stays silent.
        if(mHost == null || mPort <= 0)
            return;

        final String[] toReport = SysTool.getLines(lm.getText());
        if(toReport == null)
            return;

        try
        {
            boolean doReconnect = true;
            if(mReportStream != null)
            {
                try
                {
                    mReportStream.writeObject(lm);
                    // reset clears the stream's back-reference table, so every message is
                    // serialized in full, not as a reference to an earlier copy.
                    mReportStream.reset();
                    doReconnect = false;
                }
                catch(SocketException e)
                {
                    // Only a SocketException triggers a reconnect. Any other IOException reaches
                    // the outer catch, and the current stream is kept for the next message.
                    LOG.log(LogCode.SRV_1243, mHost, mPort);
                    try
                    {
                        mReportSocket.close();
                    }
                    catch(IOException ce)
                    {
                        ce.printStackTrace();
                    }
                }
            }

            if(doReconnect)
            {
                Socket reportSocket = null;

                // The old stream is discarded before connecting, so a failed connect leaves
                // mReportStream null and the next message tries again.
                mReportStream = null;
                try
                {
                    reportSocket = new Socket(mHost, mPort);
                    reportSocket.setKeepAlive(true);
                    if(reportSocket.getKeepAlive() == false)
                        LOG.log(LogCode.SRV_1244, "RemoteLogging");
                }
                catch(Throwable t)
                {
                    // mFirst limits logging to one failure per outage; after the first failure it
                    // is false, so later failures stay silent until a success sets it back to
                    // true.
                    if(mFirst)
                        LOG.log(LogCode.SRV_1242, mHost, mPort);
                }
                mFirst = false;

                if(reportSocket != null)
                {
                    mReportSocket = reportSocket;
                    // The message that triggered the reconnect is sent on the new stream, so it is
                    // not lost when the connection succeeds.
                    mReportStream = new ObjectOutputStream(reportSocket.getOutputStream());

                    if(mReportStream != null)
                    {
                        mReportStream.writeObject(lm);
                        mReportStream.reset();
                        LOG.log(LogCode.SRV_1241, mHost, mPort);
                        mFirst = true;
                    }
                }
            }
        }
        catch(Throwable t)
        {
            // Any failure here, including a failed connect's aftermath, is printed and never
            // propagated to the caller.
            t.printStackTrace();
        }
    }

    @Override
    public void init()
        throws ConfigurationException
    {
        if(mHost != null)
        {
            // Rejects a missing or zero port only once a host is known; a missing host is always
            // rejected.
            if(mPort <= 0)
                throw new ConfigurationException("invalid " +
                                                 mConfig.getParameter(KEY_PORT) +
                                                 ": " + mPort);
        }
        else
            throw new ConfigurationException("missing mandatory " +
                                             mConfig.getParameter(KEY_HOST));
    }

    @Override
    public void stop()
    {
        super.stop();

        if(mReportStream != null)
        {
            try
            {
                mReportStream.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            // Clearing the stream means any later reportMessage call opens a new connection.
            mReportStream = null;
        }
    }

}
