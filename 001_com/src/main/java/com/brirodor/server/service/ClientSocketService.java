package com.brirodor.server.service;

import com.elsatra.common.SysTool;
import com.elsatra.terminatable.Terminatable;
import com.elsatra.terminatable.TerminatableListener;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.server.service.component.stream.EotStream;
import com.brirodor.server.service.component.stream.Stream2DumpFile;
import com.brirodor.server.service.core.Service;
import com.brirodor.server.service.core.ServiceException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A socket client service implementation.
 * <p>
 * The client(s) is (are) configured with the following optional parameters:
 * <table summary="client socket service configuration parameters">
 * 		<tr><th>Parameter</th><th>Default</th><th>Description</th></tr>
 * 		<tr>
 * 			<td>Connections</td><td>1</td>
 * 			<td>The amount of connections that the client service establishes.</td>
 * 		</tr>
 * 		<tr>
 * 			<td>NoResponse</td><td>false</td>
 * 			<td>If false, then valid responses will be send back whenever 
 * 			the socket service receives a transaction (see
 * 			{@link Stream2DumpFile}); else no response will be send back and 
 * 			the received transaction is just rejected (no error).
 * 			Note that there can be a performance increase for this option if 
 * 			the client does NOT need responses from the server side but only 
 * 			sendings (no receptions).</td>
 * 		</tr>
 * 		<tr>
 * 			<td>ThreadPriority</td><td>5</td>
 * 			<td>The priority of each of the threads used by the client(s).</td>
 * 		</tr>
 * 		<tr>
 * 			<td>ReconnectEnabled</td><td>false</td>
 * 			<td>Indicates if the client will attempt reconnecting to the server 
 * 			on disconnection.</td>
 * 		</tr>
 * 		<tr>
 * 			<td>ReconnectAttempts</td><td>0</td>
 * 			<td>Indicates how many reconnection attempts will be done before
 * 			the client stops trying to reconnect and terminates; if the value 
 * 			is set to 0 then the client will always reconnect (as long as 
 * 			<i>ReconnectEnabled</i> is set to <code>true</code>); this property 
 * 			has only effect if the <i>ReconnectEnabled</i> property is set to
 * 			<code>true</code> and has to be >= 0.</td>
 * 		</tr>
 * 		<tr>
 * 			<td>ReconnectInterval</td><td>0</td>
 * 			<td>The amount of seconds between each connection attempt of the 
 * 			client (if <i>ReconnectEnabled</i> is set to <code>true</code>); 
 * 			a value of 0 will cause reconnection right away and has to be >= 
 * 			0.</td>
 * 		</tr>
 * 		<tr>
 * 			<td>BindAddress</td><td>- (<ConsumerServer>)</td>
 * 			<td>The local address the socket will be bound to.</td>
 * 		</tr>
 * 		<tr>
 * 			<td>UseSSL</td><td>- (<ConsumerServer>)</td>
 * 			<td>Indicates if the client service uses SSL. The system parameter 
 * 			'javax.net.ssl.trustStore' has to be defined in order to use SSL 
 * 			(see also: {@link SocketService}).</td>
 * 		</tr>
 * 		<tr>
 * 			<td>SSLMutualAuthentication</td><td>- (<ConsumerServer>)</td>
 * 			<td>Indicates whether the client authenticates with a keyStore when
 * 			using SSL. The system parameter 'javax.net.ssl.keyStore' must be
 * 			defined when using this feature.</td>
 * 		</tr>
 * 		<tr>
 * 			<td>SocketShutdownTimeout</td><td>- (<ConsumerServer>)</td>
 * 			<td>The amount of seconds to wait upon socket shutdown between 
 * 			every last send and further receptions; a value of 0 will cause a 
 * 			<i>shutdown immediately</i> and has to be >= 0.</td>
 * 		</tr>
 * 		<tr>
 * 			<td>TcpNoDelay</td><td>- (<ConsumerServer>)</td>
 * 			<td>Indicates if the TCP_NODELAY flag (Nagle's algorithm) should be
 * 			used.</td>
 * 		</tr>
 * 		<tr>
 * 			<td>KeepAlive</td><td>- (<ConsumerServer>)</td>
 * 			<td>Indicates if the SO_KEEPALIVE flag should be used.</td>
 * 		</tr>
 * 		<tr>
 * 			<td>SocketTimeout</td><td>- (<ConsumerServer>)</td>
 * 			<td>The amount of seconds to wait for a transaction before the 
 * 			socket will automatically disconnect; a value of 0 means that this 
 * 			value is set to <i>infinite</i> and has to be >= 0 (= SO_TIMEOUT
 * 			option).</td>
 * 		</tr>
 * 		<tr>
 * 			<td>InputBuffer</td><td>- (<ConsumerServer>)</td>
 * 			<td>The amount of bytes used by the socket to receive data, must be
 * 			> 0 (= SO_RCVBUF option).</td>
 * 		</tr>
 * 		<tr>
 * 			<td>OutputBuffer</td><td>- (<ConsumerServer>)</td>
 * 			<td>The amount of bytes used by the socket to send data, must be > 
 * 			0 (= SO_SNDBUF option).</td>
 * 		</tr>
 * 		<tr>
 * 			<td>ManualStartup</td><td>false</td>
 * 			<td>Indicates if this service is started manually by explicitly
 * 			calling its {@link #start()} method; else it is started 
 * 			automatically by the {@link ServiceManager}.</td>
 * 		</tr>
 * </table>
 *
 */
public class ClientSocketService implements Service {

	private static final Logger LOG = Logger.getLogger(ClientSocketService.class);
	
	private static final String CFG_CONNECTIONS = "Connections";
	private static final String CFG_NO_RESPONSE = "NoResponse";
	private static final String CFG_THREAD_PRIORITY = "ThreadPriority";
	private static final String CFG_RECONNECT_ENABLED = "ReconnectEnabled";
	private static final String CFG_RECONNECT_ATTEMPTS = "ReconnectAttempts";
	private static final String CFG_RECONNECT_INTERVAL = "ReconnectInterval";
	private static final String CFG_BIND_ADDRESS = "BindAddress";
	private static final String CFG_USE_SSL = "UseSSL";
	private static final String CFG_SSL_MUTUAL_AUTHENTICATION = "SSLMutualAuthentication";
	private static final String CFG_SOCKET_SHUTDOWN_TIMEOUT = "SocketShutdownTimeout";
	private static final String CFG_TCP_NODELAY = "TcpNoDelay";
	private static final String CFG_KEEP_ALIVE = "KeepAlive";
	private static final String CFG_SOCKET_TIMEOUT = "SocketTimeout";
	private static final String CFG_INPUT_BUFFER = "InputBuffer";
	private static final String CFG_OUTPUT_BUFFER = "OutputBuffer";
	
	private final String mName;
	private final String mHost;
	private final int mPort;
	private final boolean mNoResponse;
	private final int mThreadPriority;
	private final boolean mReconnectEnabled;
	private final int mReconnectAttempts;
	private final int mReconnectInterval;
	private final InetAddress mBindAddress;
	private final boolean mUseSsl;
	private final boolean mSslMutualAuthentication;
	private final int mSocketShutdownTimeout;
	private final Boolean mTcpNoDelay;
	private final Boolean mKeepAlive;
	private final Integer mSocketTimeout;
	private final Integer mInputBuffer;
	private final Integer mOutputBuffer;
	private final Component<ComponentStream, ?, ?> mChildModel;
	private final RobustSocketServiceClient[] mClients;
	/**
	 * Shared by all clients, which increment and decrement it from their own threads.
	 */
	private final AtomicInteger mActiveClients = 
			new AtomicInteger();
	/**
	 * Volatile because isStarted() may be read from threads other than the one calling start() or
	 * terminate().
	 */
	private volatile boolean mIsStarted = false;
	private final boolean mIsManual;
	
	/**
	 * Constructs a socket client given a configuration and
	 * child model.
	 * @param configuration	the configuration of the socket
	 * @param host the host (server) to connect to
	 * @param port the port to connect to
	 * @param childModel the child model from where to receive or into which
	 * 	to send the transactions
	 * @throws ConfigurationException if the configuration is not valid
	 */
	public ClientSocketService(Configuration configuration, String host, 
			Double port, Component<ComponentStream, ?, ?> childModel)
			throws ConfigurationException {
		mName = configuration.getName();
		mHost = host;
		mPort = port.intValue();
		// intValue truncates, so the comparison rejects fractional values. For example, 8080.5
		// becomes 8080, which is not equal to 8080.5.
		if (mPort != port || mPort < 0 || mPort > 65535) {			
			throw new ConfigurationException("invalid Port: "+port);
		}
		// initialize settings:
		final int connections = configuration.getValue(CFG_CONNECTIONS, 1);
		if (connections <= 0) {
			throw new ConfigurationException("invalid "+
					configuration.getParameter(
							CFG_CONNECTIONS)+": "+connections);
		}
		mClients = new RobustSocketServiceClient[connections];
		mNoResponse = configuration.getValue(CFG_NO_RESPONSE, false);
		mThreadPriority = configuration.getValue(CFG_THREAD_PRIORITY, Thread.NORM_PRIORITY);
		mReconnectEnabled = configuration.getValue(CFG_RECONNECT_ENABLED,false);
		mReconnectAttempts = configuration.getValue(CFG_RECONNECT_ATTEMPTS,0);
		if (mReconnectAttempts < 0) {
			throw new ConfigurationException("invalid "+
					configuration.getParameter(
							CFG_RECONNECT_ATTEMPTS)+": "+mReconnectAttempts);
		}
		// The value is configured in seconds and stored in milliseconds, so 5 becomes 5000.
		mReconnectInterval = configuration.getValue(CFG_RECONNECT_INTERVAL, 0) *
				1000;
		if (mReconnectInterval < 0) {
			throw new ConfigurationException("invalid "+
					configuration.getParameter(
							CFG_RECONNECT_INTERVAL)+": "+mReconnectInterval);
		}
		// The shared ConsumerServer configuration of the same profile supplies the fallback for
		// every parameter that is not set on this service.
		final Configuration commonConfig = 
			Configuration.valueOf(configuration.getProfile(), 
					"ConsumerServer");
		final String bindAddress = configuration.getTrimmedValue(CFG_BIND_ADDRESS,
				commonConfig.getTrimmedValue(CFG_BIND_ADDRESS));
		try {
			// A null bind address leaves the choice of local address to the system.
			mBindAddress = bindAddress == null ? null : 
				InetAddress.getByName(bindAddress);
		} catch (UnknownHostException ex) {
			// The error names the parameter from whichever configuration actually supplied the
			// value.
			throw new ConfigurationException("unknown or invalid "+
					(configuration.getTrimmedValue(CFG_BIND_ADDRESS)!=
						null?configuration:commonConfig).getParameter(
							CFG_BIND_ADDRESS)+": "+bindAddress);
		}
		mUseSsl = configuration.getValue(CFG_USE_SSL,
				commonConfig.getValue(CFG_USE_SSL, false));
		// Missing SSL system properties are rejected here, so the misconfiguration fails at
		// construction rather than on the first connect.
		if (mUseSsl && System.getProperty("javax.net.ssl.trustStore") == null) {
			throw new ConfigurationException("invalid "+
					(configuration.getTrimmedValue(CFG_USE_SSL)!=
						null?configuration:commonConfig).getParameter( 
							CFG_USE_SSL)+": cannot be true if the system " +
							"parameter javax.net.ssl.trustStore is not specified");
		}
		mSslMutualAuthentication = configuration.getValue(CFG_SSL_MUTUAL_AUTHENTICATION,
				commonConfig.getValue(CFG_SSL_MUTUAL_AUTHENTICATION, false));		
		if (mSslMutualAuthentication && 
				System.getProperty("javax.net.ssl.keyStore") == null) {
			throw new ConfigurationException("invalid "+
					(configuration.getTrimmedValue(CFG_SSL_MUTUAL_AUTHENTICATION)!=
						null?configuration:commonConfig).getParameter( 
							CFG_SSL_MUTUAL_AUTHENTICATION)+": cannot be true if the system " +
							"parameter javax.net.ssl.keyStore is not specified");
		}
		mSocketShutdownTimeout = configuration.getValue(CFG_SOCKET_SHUTDOWN_TIMEOUT,
				commonConfig.getValue(CFG_SOCKET_SHUTDOWN_TIMEOUT, 0)) * 1000;
		if (mSocketShutdownTimeout < 0) {
			throw new ConfigurationException("invalid "+
					(configuration.getTrimmedValue(CFG_SOCKET_SHUTDOWN_TIMEOUT)!=
						null?configuration:commonConfig).getParameter(
							CFG_SOCKET_SHUTDOWN_TIMEOUT)+
								": "+(mSocketShutdownTimeout/1000));
		}
		// These options are tri-state: null means not configured anywhere, and setSocketOptions
		// then leaves the socket default untouched.
		mTcpNoDelay = configuration.getTrimmedValue(CFG_TCP_NODELAY,
				commonConfig.getTrimmedValue(CFG_TCP_NODELAY)) == null ? 
						null : configuration.getValue(CFG_TCP_NODELAY, commonConfig.getValue(CFG_TCP_NODELAY,false));
		mKeepAlive = configuration.getTrimmedValue(CFG_KEEP_ALIVE,
				commonConfig.getTrimmedValue(CFG_KEEP_ALIVE)) == null ? 
						null : configuration.getValue(CFG_KEEP_ALIVE, commonConfig.getValue(CFG_KEEP_ALIVE,false));
		mSocketTimeout = configuration.getTrimmedValue(CFG_SOCKET_TIMEOUT,
				commonConfig.getTrimmedValue(CFG_SOCKET_TIMEOUT)) == null ?
						null : configuration.getValue(CFG_SOCKET_TIMEOUT, commonConfig.getValue(CFG_SOCKET_TIMEOUT,0)) * 1000;
		if (mSocketTimeout != null && mSocketTimeout < 0) {
			throw new ConfigurationException("invalid "+
					(configuration.getTrimmedValue(CFG_SOCKET_TIMEOUT)!=
						null?configuration:commonConfig).getParameter(CFG_SOCKET_TIMEOUT)+
							": "+(mSocketTimeout/1000));
		}
		mInputBuffer = configuration.getTrimmedValue(CFG_INPUT_BUFFER,
				commonConfig.getTrimmedValue(CFG_INPUT_BUFFER)) == null ?
						null : configuration.getValue(CFG_INPUT_BUFFER, commonConfig.getValue(CFG_INPUT_BUFFER,0));
		if (mInputBuffer != null && mInputBuffer <= 0) {
			throw new ConfigurationException("invalid "+
					(configuration.getTrimmedValue(CFG_INPUT_BUFFER)!=
						null?configuration:commonConfig).getParameter(CFG_INPUT_BUFFER)+
							": "+mInputBuffer);
		}
		mOutputBuffer = configuration.getTrimmedValue(CFG_OUTPUT_BUFFER,
				commonConfig.getTrimmedValue(CFG_OUTPUT_BUFFER)) == null ?
						null : configuration.getValue(CFG_OUTPUT_BUFFER, commonConfig.getValue(CFG_OUTPUT_BUFFER,0));
		if (mOutputBuffer != null && mOutputBuffer <= 0) {
			throw new ConfigurationException("invalid "+
					(configuration.getTrimmedValue(CFG_OUTPUT_BUFFER)!=
						null?configuration:commonConfig).getParameter(CFG_OUTPUT_BUFFER)+
							": "+mOutputBuffer);
		}
		mIsManual = configuration.getValue("ManualStartup", false);
		// initialize child model:
		mChildModel = new Stream2DumpFile(configuration, 
				new EotStream(configuration, childModel));
		if (!mNoResponse) {
			try {
				mChildModel.handleProperty(ComponentProperties.sendResponseProperty, true);
			} catch (ComponentException ex) {
				throw new ConfigurationException("could not set property for " +
						"components: "+ex.getMessage());
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brirodor.server.service.core.Service#start()
	 */
	public void start() throws ServiceException, InterruptedException {
		// A throwaway copy of the child model is started and always terminated, so component start
		// errors surface as a ServiceException before any connection is attempted.
		final Component<ComponentStream, ?, ?> child = (Component<ComponentStream, ?, ?>)
				mChildModel.copy();
		try {
			child.start();
		} catch (ComponentException ex) {
			throw new ServiceException(ex.getMessage());
		} finally {
			child.terminate();
		}
		// Clients connect one after another. Each constructor blocks until connected or until its
		// retries end, and mIsStarted is set only after all of them succeed.
		for (int i = 0; i < mClients.length; i++) {
			try {
				// The name uses a hex index, while the error message below uses the decimal
				// number.
				mClients[i] = new RobustSocketServiceClient("Client("+
						SysTool.toHexString(i+1)+")");
			} catch (IOException ex) {
				throw new ServiceException(
						"Client("+(i+1)+") could not connect to '"+mHost+
						":"+mPort+"' because of: "+ex.getMessage());
			}
		}
		mIsStarted = true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brirodor.server.service.core.Service#terminate()
	 */
	public void terminate() {
		// Each client is terminated on its own thread, so one slow socket shutdown does not delay
		// the others. Null slots, left by clients never created, are skipped, and errors are only
		// logged.
		final Thread[] clientTerminators = new Thread[mClients.length];
		for (int i = 0; i < mClients.length; i++) {
			final RobustSocketServiceClient client = mClients[i];
			if(client != null) {
				clientTerminators[i] = new Thread("["+mName+"] "+
						client.mClientName+"-Terminator") {
					public void run() {
						try {
							client.terminate();
						} catch (Throwable ex) {
							LOG.log(LogCode.DBG_ERROR, "["+mName+"] "+
									client.mClientName+": error while " +
									"terminating client:\n"+SysTool.getStackTrace(ex));
						}
					}
				};
				clientTerminators[i].start();
			}
		}
		for (Thread terminator : clientTerminators) {
			try {
				if (terminator != null) terminator.join();
			} catch (InterruptedException ex) {
				// If interrupted while joining, mIsStarted stays true.
				throw new RuntimeException(ex);
			}
		}
		mIsStarted = false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brirodor.server.service.core.Service#isStarted()
	 */
	public boolean isStarted() {
		return mIsStarted;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brirodor.server.service.core.Service#isManual()
	 */
	public boolean isManual() {
		return mIsManual;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brirodor.server.service.core.Service#getName()
	 */
	public String getName() {
		return mName;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brirodor.server.service.core.Service#getInfo()
	 */
	public String getInfo() {
		return String.format("%s [%s:%s]", mName, mHost, mPort);
	}
	
	/**
	 * Each option is touched only when configured (non-null) and different from the socket's
	 * current value. It is then read back: SRV_0117 is logged when the socket reports a different
	 * value, SRV_0118 when it matches.
	 */
	private void setSocketOptions(Socket socket) throws SocketException {
		
		if (mTcpNoDelay != null) {
			final boolean oldTcpNoDelay = socket.getTcpNoDelay();
			if (mTcpNoDelay.booleanValue() != oldTcpNoDelay) {
				socket.setTcpNoDelay(mTcpNoDelay);
				if (mTcpNoDelay.booleanValue() != socket.getTcpNoDelay()) {
					LOG.log(LogCode.SRV_0117, mName, "TCP_NODELAY",
							oldTcpNoDelay, mTcpNoDelay);
				} else {
					LOG.log(LogCode.SRV_0118, mName, "TCP_NODELAY",
							oldTcpNoDelay, mTcpNoDelay);
				}
			}
		}
		if (mSocketTimeout != null) {
			final int oldSoTimeout = socket.getSoTimeout();
			if (mSocketTimeout.intValue() != oldSoTimeout) {
				socket.setSoTimeout(mSocketTimeout);
				if (mSocketTimeout.intValue() != socket.getSoTimeout()) {
					// Timeouts are logged in seconds, and 0 is shown as infinite.
					LOG.log(LogCode.SRV_0117, mName, "SO_TIMEOUT",
							oldSoTimeout==0?"infinite":oldSoTimeout/1000+"s", 
								mSocketTimeout.intValue()==0?"infinite":
									mSocketTimeout.intValue()/1000+"s");
				} else {
					LOG.log(LogCode.SRV_0118, mName, "SO_TIMEOUT",
							oldSoTimeout==0?"infinite":oldSoTimeout/1000+"s", 
								mSocketTimeout.intValue()==0?"infinite":
									mSocketTimeout.intValue()/1000+"s");
				}
			}
		}
		if (mInputBuffer != null) {
			final int oldReceiveBufferSize = socket.getReceiveBufferSize();
			if (mInputBuffer.intValue() != oldReceiveBufferSize) {
				socket.setReceiveBufferSize(mInputBuffer);
				if ((int)mInputBuffer != socket.getReceiveBufferSize()) {
					LOG.log(LogCode.SRV_0117, mName, "SO_RCVBUF",
							oldReceiveBufferSize, mInputBuffer);
				} else {
					LOG.log(LogCode.SRV_0118, mName, "SO_RCVBUF",
							oldReceiveBufferSize, mInputBuffer);
				}
			}
		}
		if (mOutputBuffer != null) {
			final int oldSendBufferSize = socket.getSendBufferSize();
			if (mOutputBuffer.intValue() != oldSendBufferSize) {
				socket.setSendBufferSize(mOutputBuffer);
				if (mOutputBuffer.intValue() != socket.getSendBufferSize()) {
					LOG.log(LogCode.SRV_0117, mName, "SO_SNDBUF",
							oldSendBufferSize, mOutputBuffer);
				} else {
					LOG.log(LogCode.SRV_0118, mName, "SO_SNDBUF",
							oldSendBufferSize, mOutputBuffer);
				}
			}
		}
		if (mKeepAlive != null) {
			final boolean oldKeepAlive = socket.getKeepAlive();
			if (mKeepAlive.booleanValue() != oldKeepAlive) {
				socket.setKeepAlive(mKeepAlive);
				if (mKeepAlive.booleanValue() != socket.getKeepAlive()) {
					LOG.log(LogCode.SRV_0117, mName, "SO_KEEPALIVE", 
							oldKeepAlive, mKeepAlive);
				} else {
					LOG.log(LogCode.SRV_0118, mName, "SO_KEEPALIVE", 
							oldKeepAlive, mKeepAlive);
				}
			}
		}
	}
	
	/**
	 * Owns one connection and replaces it when it ends, if reconnecting is enabled. mClient,
	 * mIsShutdown and mIsReconnect are guarded by this object's monitor.
	 */
	private class RobustSocketServiceClient implements TerminatableListener {
		
		private final String mClientName;

		private SocketServiceClient mClient;
		private boolean mIsShutdown;
		private boolean mIsReconnect;

		private RobustSocketServiceClient(String clientName) 
				throws IOException, InterruptedException {
			super();
			mClientName = clientName;
			connectWithRetry();
		}
		
		private synchronized void connectWithRetry() 
				throws IOException, InterruptedException {
			// The first attempt always runs. After that the loop continues while there is no
			// client and no shutdown, up to mReconnectAttempts attempts in total, or without limit
			// when it is 0. For example, 3 allows at most three connect() calls. With reconnect
			// disabled, the first failure is rethrown.
			for (int i = 0; 
					mClient == null && !mIsShutdown && 
						(i == 0 || i < mReconnectAttempts || mReconnectAttempts == 0); 
					i++) {
				try {
					connect();
				} catch (IOException ex) {
					if (mIsShutdown || !mReconnectEnabled || 
							(i + 1 >= mReconnectAttempts && mReconnectAttempts > 0)) {
						throw ex;
					}
					LOG.log(LogCode.SRV_0133, mName, mClientName, mHost, mPort, 
							ex.getMessage());
					// The deadline loop keeps the full interval even if wait returns early, for
					// example after a spurious wakeup, while still letting terminate() end it
					// through notifyAll. The toWait > 0 check matters because wait(0) would block
					// forever, so an interval of 0 retries at once. wait releases the monitor, so
					// terminate() can set mIsShutdown meanwhile.
					final long timeout = System.currentTimeMillis() + mReconnectInterval;
					long toWait = mReconnectInterval;
					while (toWait > 0) {
						wait(toWait);
						if (mIsShutdown) {
							throw ex;
						}
						toWait = timeout - System.currentTimeMillis() - 1;
					}
				}
			}
		}
		
		/**
		 * Local port 0 lets the system pick an ephemeral port. The explicit handshake makes SSL
		 * failures appear here as IOException and so take part in the retry.
		 */
		private synchronized void connect() throws IOException {
			boolean isConnect = false;
			// create the socket:
			final Socket socket = mUseSsl ? 
				SSLSocketFactory.getDefault().createSocket(
						mHost, mPort, mBindAddress, 0/*0 = anonymous*/) :
				new Socket(mHost, mPort, mBindAddress, 0/*0 = anonymous*/);
			try {
				// perform SSL handshake:
				if (mUseSsl) {
					final SSLParameters sslParams = ((SSLSocket)socket).getSSLParameters();
					sslParams.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket)socket).setSSLParameters(sslParams);
					((SSLSocket)socket).startHandshake();
				}
				// set socket options:
				setSocketOptions(socket);
				// construct the client and start it:
				mClient = new SocketServiceClient(
						this, mName, mClientName, socket, mNoResponse, 
									mSocketShutdownTimeout,	(Component<ComponentStream, ?, ?>)
									mChildModel.copy()); //safe cast
				mClient.setPriority(mThreadPriority);
				mClient.start();
				isConnect = true;
				// The active count is incremented only after the client has started, and it is
				// decremented in noLongerTerminatable.
				LOG.log(LogCode.SRV_0131, mName, mClientName, mHost, mPort,
						mActiveClients.incrementAndGet());
			} finally {
				// The finally block runs on any failure, including runtime exceptions, closing the
				// socket and leaving mClient null so the retry loop tries again.
				if (!isConnect) {
					mClient = null;
					try {socket.close();} catch (IOException ex) {
						LOG.log(LogCode.DBG_ERROR, "["+mName+"] "+mClientName+
								": could not close socket because of: "+
								ex.getMessage());
					}
				}
			}
		}
		
		private void terminate() {
			SocketServiceClient client = null;
			synchronized (this) {
				mIsShutdown = true;
				notifyAll();
				// Waits for a reconnect running in noLongerTerminatable to finish. The notifyAll
				// above has already woken its retry wait, which then sees mIsShutdown.
				while (mIsReconnect) try {
					wait();
				} catch (InterruptedException ex) {
					throw new RuntimeException(ex);
				}
				client = mClient;
			}
			// client.terminate() runs outside the monitor. noLongerTerminatable is synchronized on
			// this object, so holding the monitor here could deadlock if the client notifies this
			// listener while terminating.
			if (client != null) {
				LOG.log(LogCode.SRV_0134, mName, mClientName);
				client.terminate();
			}
			mClient = null;
		}
		
		/**
		 * Listener callback for the end of the current connection. Unless shutting down, the
		 * client is dropped. If reconnecting is enabled, the reconnect runs on the calling thread
		 * under this monitor, and mIsReconnect makes terminate() wait for it. Failures are logged,
		 * not propagated. With reconnecting disabled, no new client is ever created here.
		 */
		public synchronized void noLongerTerminatable(Terminatable terminatable) {
			LOG.log(LogCode.SRV_0132, mName, mClientName, mHost, mPort,
					mActiveClients.decrementAndGet());
			if (!mIsShutdown) {
				mClient = null;
				if (mReconnectEnabled) {
					mIsReconnect = true;
					try {
						connectWithRetry();
					} catch (IOException ex) {
						LOG.log(LogCode.SRV_0133, mName, mClientName, mHost, mPort, 
								SysTool.getMessageOrStackTrace(ex));
					} catch (InterruptedException ex) {
						// terminating anyway...
						LOG.log(LogCode.SRV_0133, mName, mClientName, mHost, mPort, 
								"interrupted");
					} catch (Throwable t) {
						LOG.log(LogCode.SRV_0133, mName, mClientName, mHost, mPort, 
								SysTool.getStackTrace(t));
					} finally {
						mIsReconnect = false;
						notifyAll();
					}
				}
			}
		}
		
	}
	
}
