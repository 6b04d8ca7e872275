/*
 * Builds a Jetty connector from a named configuration with fallback defaults, using only HTTP or
 * TLS followed by HTTP depending on whether an SslContextFactory is given. Optional socket options
 * read in the constructor are applied to each accepted socket in configure, and each change is
 * logged along with whether the new value took effect. Plain connections get a CustomEndpoint
 * carrying the EOT byte and dump files, while TLS connections use Jetty's standard endpoint. A
 * shared counter tracks open endpoints and is logged on every open and close, with separate log
 * codes for the connector named WebServer.
 */
package com.brirodor.server.http;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.SelectChannelEndPoint;
import org.eclipse.jetty.io.SelectorManager;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

class CustomServerConnector extends ServerConnector {
    private static final Logger LOG = Logger.getLogger(CustomServerConnector.class);

    private static final String CFG_EOT_BYTE = "EotByte";
    private static final String CFG_SOCKET_TIMEOUT = "SocketTimeout";
    private static final String CFG_TCP_NODELAY = "TcpNoDelay";
    private static final String CFG_KEEP_ALIVE = "KeepAlive";
    private static final String CFG_INPUT_BUFFER = "InputBuffer";
    private static final String KEY_REQUEST_DUMP_FILE = "RequestDumpFile";
    private static final String KEY_RESPONSE_DUMP_FILE = "ResponseDumpFile";

    private final String mName;
    private final boolean mIsHttps;
    private final boolean mIsWebServer;
    /**
     * Each optional socket setting is null when neither config nor defaultConfig sets it, and
     * configure then leaves that option untouched.
     */
    private final Byte mEotByte;
    /**
     * Held in milliseconds: the configured value is in seconds and multiplied by 1000, e.g. 30
     * becomes 30000.
     */
    private final Integer mSocketTimeout;
    private final Boolean mTcpNoDelay;
    private final Boolean mKeepAlive;
    private final Integer mInputBuffer;
    /**
     * Number of endpoints open right now: raised in onEndPointOpened and lowered in
     * onEndPointClosed.
     */
    private final AtomicInteger mOpenConnections = new AtomicInteger();
    private final File mRequestDumpFile;
    private final File mResponseDumpFile;

    CustomServerConnector(
            final Configuration config,
            final Configuration defaultConfig,
            final Server server,
            final SslContextFactory sslContextFactory,
            final HttpConfiguration httpConfig)
            throws ConfigurationException {
        // Connection factories come from a static helper because nothing may run in the
        // constructor before the super call.
        super(server, getConnectionFactories(config, defaultConfig, sslContextFactory, httpConfig));
        mName = config.getName();
        mIsHttps = sslContextFactory != null;
        // Only the exact name WebServer switches open and close logging to its own log codes.
        mIsWebServer = mName.equals("WebServer");

        // The presence test uses trimmed values, so a blank setting counts as absent; a set value
        // in config wins over the one in defaultConfig.
        mEotByte = (config.getTrimmedValue(CFG_EOT_BYTE, defaultConfig.getTrimmedValue(CFG_EOT_BYTE)) == null ?
                null :
                (config.getValue(CFG_EOT_BYTE, defaultConfig.getValue(CFG_EOT_BYTE, (byte)0))));

        mSocketTimeout = (config.getTrimmedValue(CFG_SOCKET_TIMEOUT, defaultConfig.getTrimmedValue(CFG_SOCKET_TIMEOUT)) == null ?
                null :
                (config.getValue(CFG_SOCKET_TIMEOUT, defaultConfig.getValue(CFG_SOCKET_TIMEOUT, 0)) * 1000));
        // Zero is accepted, which for SO_TIMEOUT means no timeout; only negative values are
        // rejected.
        if (mSocketTimeout != null && mSocketTimeout < 0) throw new ConfigurationException("invalid " + CFG_SOCKET_TIMEOUT + ": " + mSocketTimeout);

        mTcpNoDelay = (config.getTrimmedValue(CFG_TCP_NODELAY, defaultConfig.getTrimmedValue(CFG_TCP_NODELAY)) == null ?
                null :
                (config.getValue(CFG_TCP_NODELAY, defaultConfig.getValue(CFG_TCP_NODELAY, false))));

        mKeepAlive = (config.getTrimmedValue(CFG_KEEP_ALIVE, defaultConfig.getTrimmedValue(CFG_KEEP_ALIVE)) == null ?
                null :
                (config.getValue(CFG_KEEP_ALIVE, defaultConfig.getValue(CFG_KEEP_ALIVE, false))));

        mInputBuffer = (config.getTrimmedValue(CFG_INPUT_BUFFER, defaultConfig.getTrimmedValue(CFG_INPUT_BUFFER)) == null ?
                null :
                (config.getValue(CFG_INPUT_BUFFER, defaultConfig.getValue(CFG_INPUT_BUFFER, 0))));
        // Unlike the timeout, the receive buffer size must be strictly positive, so zero is
        // rejected.
        if (mInputBuffer != null && mInputBuffer <= 0) throw new ConfigurationException("invalid " + CFG_INPUT_BUFFER + ": " + mInputBuffer);

        // Dump files are read from config alone, with no fallback to defaultConfig.
        mRequestDumpFile = config.getTrimmedValue(KEY_REQUEST_DUMP_FILE) == null ?
                null :
                (new File(config.getTrimmedValue(KEY_REQUEST_DUMP_FILE)));

        mResponseDumpFile = config.getTrimmedValue(KEY_RESPONSE_DUMP_FILE) == null ?
                null :
                (new File(config.getTrimmedValue(KEY_RESPONSE_DUMP_FILE)));
    }

    @Override
    protected void configure(final Socket socket) {
        // Jetty's own socket settings are applied first, so the options below take precedence.
        super.configure(socket);
        if (mSocketTimeout != null) {
            try {
                final int prev = socket.getSoTimeout();
                // The comparison unboxes the configured value, so the setter runs only when the
                // value really differs; re-reading afterwards shows whether the setting took
                // effect, and a mismatch is logged with a different code from a confirmed change.
                if (mSocketTimeout != prev) {
                    socket.setSoTimeout(mSocketTimeout);
                    if (mSocketTimeout != socket.getSoTimeout()) {
                        LOG.log(LogCode.SRV_1727, mName, "SO_TIMEOUT", prev, mSocketTimeout);
                    } else {
                        LOG.log(LogCode.SRV_1728, mName, "SO_TIMEOUT", prev, mSocketTimeout);
                    }
                }
            } catch (SocketException e) {
                // A socket error is only logged, and the connection keeps its existing setting.
                LOG.log(LogCode.SRV_1729, mName, "SO_TIMEOUT", mSocketTimeout);
            }
        }
        if (mTcpNoDelay != null) {
            try {
                final boolean prev = socket.getTcpNoDelay();
                if (mTcpNoDelay != prev) {
                    socket.setTcpNoDelay(mTcpNoDelay);
                    if (mTcpNoDelay != socket.getTcpNoDelay()) {
                        LOG.log(LogCode.SRV_1727, mName, "TCP_NODELAY", prev, mTcpNoDelay);
                    } else {
                        LOG.log(LogCode.SRV_1728, mName, "TCP_NODELAY", prev, mTcpNoDelay);
                    }
                }
            } catch (SocketException e) {
                LOG.log(LogCode.SRV_1729, mName, "TCP_NODELAY", mTcpNoDelay);
            }
        }
        if (mKeepAlive != null) {
            try {
                final boolean prev = socket.getKeepAlive();
                if (mKeepAlive != prev) {
                    socket.setKeepAlive(mKeepAlive);
                    if (mKeepAlive != socket.getKeepAlive()) {
                        LOG.log(LogCode.SRV_1727, mName, "SO_KEEPALIVE", prev, mKeepAlive);
                    } else {
                        LOG.log(LogCode.SRV_1728, mName, "SO_KEEPALIVE", prev, mKeepAlive);
                    }
                }
            } catch (SocketException e) {
                LOG.log(LogCode.SRV_1729, mName, "SO_KEEPALIVE", mKeepAlive);
            }
        }
        if (mInputBuffer != null) {
            try {
                // The operating system may adjust a requested receive buffer size, in which case
                // the re-read value differs and the mismatch code is logged.
                final int prev = socket.getReceiveBufferSize();
                if (mInputBuffer != prev) {
                    socket.setReceiveBufferSize(mInputBuffer);
                    if (mInputBuffer != socket.getReceiveBufferSize()) {
                        LOG.log(LogCode.SRV_1727, mName, "SO_RCVBUF", prev, mInputBuffer);
                    } else {
                        LOG.log(LogCode.SRV_1728, mName, "SO_RCVBUF", prev, mInputBuffer);
                    }
                }
            } catch (SocketException e) {
                LOG.log(LogCode.SRV_1729, mName, "SO_RCVBUF", mInputBuffer);
            }
        }
    }

    @Override
    protected void onEndPointOpened(EndPoint endpoint) {
        super.onEndPointOpened(endpoint);
        // The logged count includes this endpoint; the atomic counter keeps it consistent when
        // endpoints open and close on different threads.
        LOG.log(mIsWebServer ? LogCode.SRV_0027 : LogCode.SRV_1725, mName, endpoint.getRemoteAddress(), mOpenConnections.incrementAndGet());
    }

    @Override
    protected void onEndPointClosed(EndPoint endpoint) {
        super.onEndPointClosed(endpoint);
        LOG.log(mIsWebServer ? LogCode.SRV_0028 : LogCode.SRV_1726, mName, endpoint.getRemoteAddress(), mOpenConnections.decrementAndGet());
    }

    @Override
    protected SelectChannelEndPoint newEndPoint(
            final SocketChannel channel,
            final SelectorManager.ManagedSelector selector,
            final SelectionKey key) throws IOException {
        // EOT handling and dumping apply only to plain connections; TLS connections get the
        // standard endpoint, so their traffic is not dumped.
        return mIsHttps ?
                new SelectChannelEndPoint(channel, selector, key, getScheduler(), getIdleTimeout()) :
                new CustomEndpoint(mName, channel, selector, key, getScheduler(), getIdleTimeout(), mEotByte, mRequestDumpFile, mResponseDumpFile);
    }

    /**
     * With TLS, the SSL factory comes first, so each connection begins with TLS and passes
     * decrypted traffic to the HTTP factory; without TLS, HTTP alone is used.
     */
    private static ConnectionFactory[] getConnectionFactories(
            final Configuration config,
            final Configuration defaultConfig,
            final SslContextFactory sslContextFactory,
            final HttpConfiguration httpConfig)
            throws ConfigurationException {
        final HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpConfig);
        final CustomSslConnectionFactory sslFactory = sslContextFactory == null ?
                null :
                new CustomSslConnectionFactory(config, defaultConfig, sslContextFactory, HttpVersion.HTTP_1_1.toString());
        return sslFactory == null ?
                new ConnectionFactory[] { httpFactory } :
                new ConnectionFactory[] { sslFactory, httpFactory };
    }
}
