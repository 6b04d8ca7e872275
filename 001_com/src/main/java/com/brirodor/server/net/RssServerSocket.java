package com.brirodor.server.net;

import com.elsatra.accessControl.AccessControl;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessControlException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * Configurable server socket with optional SSL and access control.<br/>
 * <br/>
 */
public class RssServerSocket {

	
	private static final Logger LOG = Logger.getLogger(RssServerSocket.class);
	

	//
	// Constants
	// 

	private static final String CFG_PORT = "Port";
	private static final String CFG_BIND_ADDRESS = "BindAddress";
	private static final String CFG_BACKLOG = "Backlog";
	private static final String CFG_ACCESS_CONTROL = "AccessControl";
	private static final String CFG_USE_SSL = "UseSSL";
	private static final String CFG_SSL_MUTUAL_AUTHENTICATION = "SSLMutualAuthentication";
	private static final String CFG_REUSE_ADDRESS = "ReuseAddress";
	private static final String CFG_SOCKET_TIMEOUT = "SocketTimeout";
	private static final String CFG_INPUT_BUFFER = "InputBuffer";
	private static final String CFG_OUTPUT_BUFFER = "OutputBuffer";
	private static final String CFG_TCP_NODELAY = "TcpNoDelay";
	private static final String CFG_KEEP_ALIVE = "KeepAlive";

	//
	// Member Variables
	//

	/** The service name. */
	private final String mName;

	private final ServerSocket mServerSocket;

	/**
	 * Null means the option is not configured and the platform default is kept and only logged at
	 * debug level. The same applies to the other Boolean and Integer options.
	 */
	private final Boolean mReuseAddress;

	/** The socket timeout. */
	private final Integer mSocketTimeout;
	
	/** The size of the socket input buffer. */
	private final Integer mInputBuffer;
	
	/** The size of the socket output buffer. */
	private final Integer mOutputBuffer;
	
	private final Boolean mTcpNoDelay;

	private final Boolean mKeepAlive;
		
	/** The access control to limit network access to this service. */
	private final AccessControl mAccessControl;

	
	//
	// Constructors
	//

	public RssServerSocket(final Configuration theCfg)
		throws ConfigurationException {
		this(theCfg, theCfg.getValue(CFG_PORT, 0));
	}

	/**
	 * Creates a new instance of this class.
	 * @param theCfg The configuration entry for this service.
	 * @param thePort The port to listen on.
	 * 
	 * @throws ConfigurationException If the configuration is invalid or the server socket can't be created.
	 */
	public RssServerSocket(final Configuration theCfg,
						final int thePort)
		throws ConfigurationException {
		super();
	
		// The one-argument constructor defaults a missing Port to 0, which this range check
		// rejects.
		if (thePort <= 0 || thePort > 65535) {
			throw new ConfigurationException("invalid " + theCfg.getParameter(CFG_PORT) + ": " + thePort);
		}
	
		// member
		mName = theCfg.getName();
		// TCP-no-delay
		mTcpNoDelay = theCfg.getTrimmedValue(CFG_TCP_NODELAY) == null 
			? null
			: theCfg.getValue(CFG_TCP_NODELAY, false) ? Boolean.TRUE : Boolean.FALSE;
		// reuse-address
		mReuseAddress = theCfg.getTrimmedValue(CFG_REUSE_ADDRESS) == null
			? null
			: theCfg.getValue(CFG_REUSE_ADDRESS, false) ? Boolean.TRUE : Boolean.FALSE;
		// keep-alive
		mKeepAlive = theCfg.getTrimmedValue(CFG_KEEP_ALIVE) == null 
			? null
			: theCfg.getValue(CFG_KEEP_ALIVE, false) ? Boolean.TRUE : Boolean.FALSE;
		// socket-timeout
		mSocketTimeout = theCfg.getTrimmedValue(CFG_SOCKET_TIMEOUT) == null 
			? null
			: Integer.valueOf(theCfg.getValue(CFG_SOCKET_TIMEOUT, 0) * 1000); // [millis]
		// SocketTimeout is configured in seconds and stored in milliseconds, for example 30
		// becomes 30000. Zero means no timeout. The error message converts back to seconds.
		if (mSocketTimeout != null && mSocketTimeout.intValue() < 0) {
			throw new ConfigurationException("invalid " + theCfg.getTrimmedValue(CFG_SOCKET_TIMEOUT) + ": " +  (mSocketTimeout.intValue() / 1000));
		}
		// input-buffer
		mInputBuffer = theCfg.getTrimmedValue(CFG_INPUT_BUFFER) == null
			? null
			: Integer.valueOf(theCfg.getValue(CFG_INPUT_BUFFER, 0));
		// Buffer sizes must be positive when configured, so 0 is rejected like a negative value.
		if (mInputBuffer != null && mInputBuffer.intValue() <= 0) {
			throw new ConfigurationException("invalid " + theCfg.getTrimmedValue(CFG_INPUT_BUFFER) + ": " + mInputBuffer);
		}
		// output-buffer
		mOutputBuffer = theCfg.getTrimmedValue(CFG_OUTPUT_BUFFER) == null
			? null
			: Integer.valueOf(theCfg.getValue(CFG_OUTPUT_BUFFER, 0));
		if (mOutputBuffer != null && mOutputBuffer.intValue() <= 0) {
			throw new ConfigurationException("invalid " + theCfg.getTrimmedValue(CFG_OUTPUT_BUFFER) + ": " + mOutputBuffer);
		}
	
		// create server socket and bind
		boolean doClose = true;
		// Holds the socket until it is bound. It is assigned to the final field only after the try
		// block completes without an exception.
		ServerSocket aServerSocket = null;
		try {
			// read configuration
			final String bindAddress = theCfg.getTrimmedValue(CFG_BIND_ADDRESS);
			// Uses a backlog of 50 queued connections when none is configured.
			final int backlog = theCfg.getValue(CFG_BACKLOG, 50);
			// The setting is read as comma-separated values. A null result disables the check in
			// accept().
			mAccessControl = AccessControl.valueOf(theCfg.getTrimmedCsvValues(CFG_ACCESS_CONTROL));		
			final boolean useSSL = theCfg.getValue(CFG_USE_SSL, false);
			// SSL needs a key store supplied through the system property. Mutual authentication
			// additionally needs a trust store to verify client certificates.
			if (useSSL == true
				&& System.getProperty("javax.net.ssl.keyStore") == null) {
				throw new ConfigurationException("UseSSL is set to true but the system parameter javax.net.ssl.keyStore is not specified");
			}
			final boolean sslMutualAuthentication = theCfg.getValue(CFG_SSL_MUTUAL_AUTHENTICATION, false);
			if (sslMutualAuthentication == true
				&& System.getProperty("javax.net.ssl.trustStore") == null) {
				throw new ConfigurationException("SSLMutualAuthentication is set to true but the system parameter javax.net.ssl.trustStore is not specified");
			}
	
			// create socket
			if (useSSL) {
				// The socket is created unbound so that SO_REUSEADDR and SO_RCVBUF can be applied
				// before bind(). Java only honours reuse-address, and receive buffers above 64K,
				// when they are set before binding.
				aServerSocket = SSLServerSocketFactory.getDefault().createServerSocket();
				((SSLServerSocket)aServerSocket).setNeedClientAuth(sslMutualAuthentication);
			}
			else {
				aServerSocket = new ServerSocket();
			}
	
			// reuse-address
			if (mReuseAddress != null) {
				final boolean oldReuseAddress = aServerSocket.getReuseAddress();
				if (mReuseAddress.booleanValue() != oldReuseAddress) {
					aServerSocket.setReuseAddress(mReuseAddress);
					// The value is read back because the platform may adjust or ignore it.
					// SRV_0062 is logged when the value read back differs from the one requested,
					// SRV_0063 when it took effect.
					if (mReuseAddress.booleanValue() != aServerSocket.getReuseAddress()) {
						LOG.log(LogCode.SRV_0062, mName, "SO_REUSEADDRESS", oldReuseAddress, mReuseAddress);
					}
					else {
						LOG.log(LogCode.SRV_0063, mName, "SO_REUSEADDRESS", oldReuseAddress, mReuseAddress);
					}
				}
				else {
					if (LOG.isDebugEnabled()) { 
						LOG.log(LogCode.DBG_DEBUG, "SO_REUSEADDRESS=" +oldReuseAddress);
					}
				}
			}
			else {
				if (LOG.isDebugEnabled()) { 
					LOG.log(LogCode.DBG_DEBUG, "SO_REUSEADDRESS=" + aServerSocket.getReuseAddress());
				}
			}
			// input-buffer
			if (mInputBuffer != null) {
				final int oldReceiveBuffer = aServerSocket.getReceiveBufferSize();
				if (mInputBuffer.intValue() != oldReceiveBuffer) {
					aServerSocket.setReceiveBufferSize(mInputBuffer);
					if (mInputBuffer.intValue() != aServerSocket.getReceiveBufferSize()) {
						LOG.log(LogCode.SRV_0062, mName, "SO_RCVBUF", oldReceiveBuffer, mInputBuffer);
					}
					else {
						LOG.log(LogCode.SRV_0063, mName, "SO_RCVBUF", oldReceiveBuffer, mInputBuffer);
					}
				}
				else {
					if (LOG.isDebugEnabled()) { 
						LOG.log(LogCode.DBG_DEBUG, "SO_RCVBUF=" + oldReceiveBuffer);
					}
				}
			}
			else {
				if (LOG.isDebugEnabled()) { 
					LOG.log(LogCode.DBG_DEBUG, "SO_RCVBUF=" + aServerSocket.getReceiveBufferSize());
				}
			}
			// bind
			aServerSocket.bind(
				new InetSocketAddress((bindAddress == null) ? null : InetAddress.getByName(bindAddress), thePort), backlog);
			// Cleared only after bind() succeeds. Any exception thrown earlier leaves it true, so
			// the finally block closes the half-configured socket.
			doClose = false;
			
		}
		catch (final SocketException e) {
			throw new ConfigurationException(SysTool.getMessageOrStackTrace(e));
		}
		catch (final IOException e) {
			throw new ConfigurationException(SysTool.getStackTrace(e));
		}
		finally {
			if (doClose == true
				&& aServerSocket != null) {
				try {
					aServerSocket.close();
				}
				catch (final IOException e) {
					throw new ConfigurationException(SysTool.getStackTrace(e));
				}
			}
		}
		
		// When this assignment is reached, the socket is always bound.
		mServerSocket = aServerSocket;
	}

	
	//
	// Public Methods
	//

	/**
	 * Accept an incoming client connection.
	 * <br/>
	 * For an SSL socket the SSL handshake is started; if no socket timeout is set, a timeout of 10 seconds
	 * applies while the handshake runs.
	 * 
	 * @return A new socket instance for the accepted client connection.
	 * 
	 * @throws AccessControlException If the access control denies the client.
	 * @throws SSLException If the SSL handshake fails.
	 * @throws SocketException If a socket option can't be read or set.
	 * @throws SecurityException If a security manager denies the connection.
	 * @throws IOException If an I/O error occurs, e.g. the SSL handshake doesn't complete in time.
	 */
	public Socket accept()
		throws AccessControlException,
			SSLException,
			SocketException,
			SecurityException,
			IOException { 

		// wait for next client
		final Socket socket = mServerSocket.accept();
		// access control
		if (mAccessControl != null 
			&& mAccessControl.check(socket) == false) {
			// The denied socket is closed in the finally block before the exception propagates, so
			// the caller never receives it.
			try {
				// getHostName() may do a reverse lookup. The numeric address is appended only when
				// the lookup returned a name that differs from it.
				String sMessage = socket.getInetAddress().getHostName();
				if (sMessage.equals(socket.getInetAddress().getHostAddress()) == false) {
					sMessage += " (" + socket.getInetAddress().getHostAddress() + ")";
				}
				throw new AccessControlException(
					"access denied for client " + sMessage + " on port " + socket.getLocalPort());
			}
			finally {
				socket.close();
			}
		}
		boolean doClose = true;
		try {
		// tcp-no-delay
		if (mTcpNoDelay != null) {
			// TCP_NODELAY, SO_TIMEOUT, SO_SNDBUF and SO_KEEPALIVE are per connection. They are
			// applied to each accepted socket before the SSL handshake, so a configured timeout
			// also bounds the handshake.
			final boolean oldTcpNoDelay = socket.getTcpNoDelay(); 
			if (mTcpNoDelay.booleanValue() != oldTcpNoDelay) {
				socket.setTcpNoDelay(mTcpNoDelay);
				if (mTcpNoDelay.booleanValue() != socket.getTcpNoDelay()) {
					LOG.log(LogCode.SRV_0062, mName, "TCP_NODELAY", oldTcpNoDelay, mTcpNoDelay);
				}
				else {
					LOG.log(LogCode.SRV_0063, mName, "TCP_NODELAY", oldTcpNoDelay, mTcpNoDelay);
				}
			}
			else {
				if (LOG.isDebugEnabled()) { 
					LOG.log(LogCode.DBG_DEBUG, "TCP_NODELAY=" + oldTcpNoDelay);
				}
			}
		}
		else {
			if (LOG.isDebugEnabled()) { 
				LOG.log(LogCode.DBG_DEBUG, "TCP_NODELAY=" + socket.getTcpNoDelay());
			}
		}
		// socket-timeout
		if (mSocketTimeout != null) {
			final int oldSoTimeout = socket.getSoTimeout();
			if (mSocketTimeout.intValue() != oldSoTimeout) {
				socket.setSoTimeout(mSocketTimeout);
				if (mSocketTimeout.intValue() != socket.getSoTimeout()) {
					// Timeouts are logged in seconds, and 0 is shown as infinite.
					LOG.log(LogCode.SRV_0062, mName, "SO_TIMEOUT", (oldSoTimeout == 0) ? "infinite" : (oldSoTimeout / 1000) + "s", (mSocketTimeout.intValue() == 0) ? "infinite" : (mSocketTimeout.intValue() / 1000) + "s");
				}
				else {
					LOG.log(LogCode.SRV_0063, mName, "SO_TIMEOUT", (oldSoTimeout == 0) ? "infinite" : (oldSoTimeout / 1000) + "s", (mSocketTimeout.intValue() == 0) ? "infinite" : (mSocketTimeout.intValue() / 1000) + "s");
				}
			}
			else {
				if (LOG.isDebugEnabled()) { 
					LOG.log(LogCode.DBG_DEBUG, "SO_TIMEOUT=" + oldSoTimeout);
				}
			}
		}
		else {
			if (LOG.isDebugEnabled()) { 
				LOG.log(LogCode.DBG_DEBUG, "SO_TIMEOUT=" + socket.getSoTimeout());
			}
		}
		// output-buffer
		if (mOutputBuffer != null) {
			final int oldSendBuffer = socket.getSendBufferSize();
			if (mOutputBuffer.intValue() != oldSendBuffer) {
				socket.setSendBufferSize(mOutputBuffer);
				if (mOutputBuffer.intValue() != socket.getSendBufferSize()) {
					LOG.log(LogCode.SRV_0062, mName, "SO_SNDBUF", oldSendBuffer, mOutputBuffer);
				}
				else {
					LOG.log(LogCode.SRV_0063, mName, "SO_SNDBUF", oldSendBuffer, mOutputBuffer);
				}
			}
			else {
				if (LOG.isDebugEnabled()) { 
					LOG.log(LogCode.DBG_DEBUG, "SO_SNDBUF=" +oldSendBuffer);
				}
			}
		}
		else {
			if (LOG.isDebugEnabled()) { 
				LOG.log(LogCode.DBG_DEBUG, "SO_SNDBUF=" + socket.getSendBufferSize());
			}
		}
		// keep-alive
		if (mKeepAlive != null) {
			final boolean oldKeepAlive = socket.getKeepAlive(); 
			if (mKeepAlive.booleanValue() != oldKeepAlive ) {
				socket.setKeepAlive(mKeepAlive);
				if (mKeepAlive.booleanValue() != socket.getKeepAlive()) {
					LOG.log(LogCode.SRV_0062, mName, "SO_KEEPALIVE", oldKeepAlive, mKeepAlive);
				}
				else {
					LOG.log(LogCode.SRV_0063, mName, "SO_KEEPALIVE", oldKeepAlive, mKeepAlive);
				}
			}
			else {
				if (LOG.isDebugEnabled()) { 
					LOG.log(LogCode.DBG_DEBUG, "SO_KEEPALIVE=" + oldKeepAlive);
				}
			}
		}
		else {
			if (LOG.isDebugEnabled()) { 
				LOG.log(LogCode.DBG_DEBUG, "SO_KEEPALIVE=" + socket.getKeepAlive());
			}
		}
		// input-buffer: set on the server socket, only a mismatch is reported here
		if (mInputBuffer != null
			&& mInputBuffer.intValue() != socket.getReceiveBufferSize()) {
			LOG.log(LogCode.SRV_0062, mName, "SO_RCVBUF", socket.getReceiveBufferSize(), mInputBuffer);
		}
		// start SSL handshake
		if (socket instanceof SSLSocket) {
			final int oldSoTimeout = socket.getSoTimeout();
			if (oldSoTimeout == 0) {
				// With no configured timeout, an SSL client that never completes the handshake
				// would block this thread forever. The temporary 10 second limit (10000 ms) bounds
				// that wait.
				socket.setSoTimeout(10 * 1000); // SSL handshake timeout if none is configured
			}
			((SSLSocket)socket).startHandshake();
			// The temporary limit is removed only after a successful handshake, so the caller gets
			// the infinite timeout it configured.
			if (oldSoTimeout == 0) {
				socket.setSoTimeout(0);
			}
		}
		doClose = false;
		}
		finally {
			if (doClose == true) {
				try {
					socket.close();
				}
				catch (final IOException e) {
					// the original exception takes precedence
				}
			}
		}
		
		return socket;
	}
	
	/**
	 * Closes the service socket.
	 * 
	 * @throws IOException If an I/O error occurs while closing the service socket.
	 */
	public void close() throws IOException {
		mServerSocket.close();
	}

	/**
	 * Indicates whether server socket is closed.
	 * 
	 * @return Returns <code>true</code> if server socket is closed, else <code>false</code>.
	 */
	public boolean isClosed() {
		return mServerSocket.isClosed();
	}

}
