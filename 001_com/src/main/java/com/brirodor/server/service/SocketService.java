/*
 * Runs a server socket, plain or SSL, and hands each accepted connection to its own
 * SocketServiceClient thread, which works on the stream through a fresh copy of a component chain.
 * The constructor reads and checks every setting, looking first in the service's own configuration
 * and then in the profile's ConsumerServer configuration. start() opens the socket, starts and at
 * once terminates one copy of the chain so that start errors surface early, and then launches the
 * acceptor thread that executes run(). terminate() interrupts and closes the socket so that run()
 * leaves its loop and terminates all clients in parallel. Clients report their end through
 * noLongerTerminatable, which drops them from the shared client list.
 */
package com.brirodor.server.service;

import com.elsatra.accessControl.AccessControl;
import com.elsatra.accessControl.AccessControlServerSocket;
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
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class SocketService implements Service, Runnable, TerminatableListener {

	private static final Logger LOG              = Logger.getLogger(SocketService.class);

	private static final String CFG_NO_RESPONSE     = "NoResponse";
	private static final String CFG_THREAD_PRIORITY = "ThreadPriority";

	private static final int DEF_THREAD_PRIORITY = 5;

	private static final int MIN_PORT            = 1;
	private static final int MAX_PORT            = 65535;

	/**
	 * Static, so this count spans every SocketService in the JVM, while mClients holds only this
	 * instance's clients.
	 */
	private static final AtomicInteger ACTIVE_CLIENTS = new AtomicInteger();
	/**
	 * Static sequence for client names, so the hex ids do not repeat across services in the JVM.
	 */
	private static final AtomicInteger CLIENT_ID      = new AtomicInteger();

	private final InetAddress mBindAddr;
	private final String              mName;
	private final int                 mPort;
	private final boolean             mNoResponse;
	private final int                           mThreadPriority;
	private final boolean                       mUseSsl;
	private final boolean                       mSslMutualAuthentication;
	private final int                           mSocketShutdownTimeout;
	private final AccessControl       mAccessControl;
	/**
	 * The nullable socket options below are null when neither configuration sets them, which means
	 * the platform default is left untouched.
	 */
	private final Boolean             mTcpNoDelay;
	private final Boolean             mReuseAddress;
	private final Boolean             mKeepAlive;
	private final Integer             mSocketTimeout;
	private final Integer             mInputBuffer;
	private final Integer             mOutputBuffer;
	private final Component<ComponentStream, ?, ?> mChildModel;
	
	/**
	 * Guarded by its own monitor, because the acceptor thread adds to it and client threads remove
	 * from it through noLongerTerminatable.
	 */
	private final List<SocketServiceClient> mClients            = new ArrayList<SocketServiceClient>();
	
	private ServerSocket                          mServerSocket;
	private Thread                                mAcceptorThread;
	private boolean                               mIsStarted    = false;
	
	private final boolean                         mIsManual;
	
	
	public SocketService(Configuration configuration, Double port, Component<ComponentStream, ?, ?> childComponent) throws ConfigurationException {
		
		// intValue truncates, so the comparison rejects fractions: 8080.5 becomes 8080, and since
		// 8080 != 8080.5 the port is refused. Values 0 and 70000 fail the range check.
		mPort = port.intValue();
		if(mPort != port.doubleValue() || mPort < MIN_PORT || mPort > MAX_PORT) {
			throw new ConfigurationException("Invalid Port: " + port);
		}
		
		mName            = configuration.getName();
		mNoResponse      = configuration.getValue(CFG_NO_RESPONSE, false);
		mThreadPriority  = configuration.getValue(CFG_THREAD_PRIORITY, DEF_THREAD_PRIORITY);
		if(mThreadPriority < Thread.MIN_PRIORITY || mThreadPriority > Thread.MAX_PRIORITY) {
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_THREAD_PRIORITY) + ": " + mThreadPriority);
		}
		mIsManual        = configuration.getValue("ManualStartup", false);
		
		// The given component is wrapped first in EotStream and then in Stream2DumpFile. Each
		// client later gets its own copy() of this chain.
		mChildModel      = new Stream2DumpFile(configuration, new EotStream(configuration, childComponent));
		
		Configuration consumerCfg   = Configuration.valueOf(configuration.getProfile(), "ConsumerServer");
		
		// The same pattern is used for every setting below: the service configuration wins, the
		// ConsumerServer entry of the same profile is the fallback, and the method's default
		// applies last.
		String bindAddrName       = getConfigString(configuration, "BindAddress", consumerCfg);
		try {
			mBindAddr = bindAddrName == null ? null : InetAddress.getByName(bindAddrName);
		}
		catch (UnknownHostException ex) {
			throw new ConfigurationException("unknown or invalid BindAddress: " + bindAddrName);
		}
		mUseSsl                  = getConfigBoolean(configuration, "UseSSL", consumerCfg);
		mSslMutualAuthentication = getConfigBoolean(configuration, "SSLMutualAuthentication", consumerCfg);
		// Configured in seconds and stored in milliseconds, e.g. 30 becomes 30000.
		mSocketShutdownTimeout   = getConfigPositiveOrZeroInt(configuration, "SocketShutdownTimeout", consumerCfg) * 1000;
		mAccessControl     = AccessControl.valueOf(configuration.getTrimmedCsvValues("AccessControl", ',', consumerCfg.getTrimmedValue("AccessControl")));
		// The value is parsed only when one of the two configurations has it, so
		// getConfigPositiveInt's -1 default can never raise an error for a missing entry.
		mTcpNoDelay        = configuration.getTrimmedValue("TcpNoDelay", consumerCfg.getTrimmedValue("TcpNoDelay")) == null ? null : getConfigBoolean(configuration, "TcpNoDelay", consumerCfg);
		mReuseAddress      = configuration.getTrimmedValue("ReuseAddress", consumerCfg.getTrimmedValue("ReuseAddress")) == null ? null : getConfigBoolean(configuration, "ReuseAddress", consumerCfg);
		mKeepAlive         = configuration.getTrimmedValue("KeepAlive", consumerCfg.getTrimmedValue("KeepAlive")) == null ? null : getConfigBoolean(configuration, "KeepAlive", consumerCfg);
		mSocketTimeout     = configuration.getTrimmedValue("SocketTimeout", consumerCfg.getTrimmedValue("SocketTimeout")) == null ? null : Integer.valueOf(getConfigPositiveOrZeroInt(configuration, "SocketTimeout", consumerCfg) * 1000);
		mInputBuffer       = configuration.getTrimmedValue("InputBuffer", consumerCfg.getTrimmedValue("InputBuffer")) == null ? null : Integer.valueOf(getConfigPositiveInt(configuration, "InputBuffer", consumerCfg));
		mOutputBuffer      = configuration.getTrimmedValue("OutputBuffer", consumerCfg.getTrimmedValue("OutputBuffer")) == null ? null : Integer.valueOf(getConfigPositiveInt(configuration, "OutputBuffer", consumerCfg));
		
		if(mUseSsl) {
			if(System.getProperty("javax.net.ssl.keyStore") == null) {
				throw new ConfigurationException("UseSSL is set to true but the system parameter " + "javax.net.ssl.keyStore" + " is not specified");
			}
		}
		if(mSslMutualAuthentication) {
			if(System.getProperty("javax.net.ssl.trustStore") == null) {
				throw new ConfigurationException("SSLMutualAuthentication is set to true but the system parameter " + "javax.net.ssl.trustStore" + " is not specified");
			}
		}
		
		// The response property is pushed into the whole chain once, before any copy is made, so
		// every client copy inherits it.
		if(!mNoResponse) {
			try {
				mChildModel.handleProperty(ComponentProperties.sendResponseProperty, Boolean.TRUE);
			}
			catch (ComponentException ex) {
				throw new ConfigurationException("could not set property for components: " + ex.getMessage());
			}
		}
			
	}
	
	
	@Override
	public void start() throws ServiceException, InterruptedException {
		
		// create the socket
		try {
			if(mUseSsl) {
				// With SSL, the socket is built without the AccessControl wrapper. A configured
				// access control therefore only produces a log entry here.
				if(mAccessControl != null) {
					LOG.log(LogCode.SRV_0111, mName);
				}
				if(LOG.isDebugEnabled()) {
					LOG.log(LogCode.DBG_DEBUG, "javax.net.ssl.keyStore=" + System.getProperty("javax.net.ssl.keyStore"));
					// Passwords are logged only as "****", or as null when they are unset.
					LOG.log(LogCode.DBG_DEBUG, "javax.net.ssl.keyStorePassword=" + (System.getProperty("javax.net.ssl.keyStorePassword") == null ? null : "****"));
					LOG.log(LogCode.DBG_DEBUG, "javax.net.ssl.keyStoreType=" + System.getProperty("javax.net.ssl.keyStoreType"));
					LOG.log(LogCode.DBG_DEBUG, "javax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"));
					LOG.log(LogCode.DBG_DEBUG, "javax.net.ssl.trustStorePassword=" + (System.getProperty("javax.net.ssl.trustStorePassword") == null ? null : "****"));
					LOG.log(LogCode.DBG_DEBUG, "javax.net.ssl.trustStoreType=" + System.getProperty("javax.net.ssl.trustStoreType"));
				}
				SSLServerSocketFactory socketFactory = (SSLServerSocketFactory)SSLServerSocketFactory.getDefault();
				// The backlog is 50. A null mBindAddr binds to all local addresses.
				mServerSocket = socketFactory.createServerSocket(mPort, 50, mBindAddr);
				((SSLServerSocket)mServerSocket).setNeedClientAuth(mSslMutualAuthentication);
			}
			else {
				mServerSocket = new AccessControlServerSocket(mBindAddr, mPort, mAccessControl);
			}
			
			// Each option here and in setSocketOptions is set only when it differs from the
			// current value, then read back. One log code records a read-back that differs from
			// the request, another records a value that took effect.
			if(mReuseAddress != null) {
				boolean oldValue = mServerSocket.getReuseAddress();
				if(mReuseAddress.booleanValue() != oldValue) {
					mServerSocket.setReuseAddress(mReuseAddress);
					if(mReuseAddress.booleanValue() != mServerSocket.getReuseAddress()) {
						LOG.log(LogCode.SRV_0117, mName, "SO_REUSEADDRESS", oldValue, mReuseAddress);
					}
					else {
						LOG.log(LogCode.SRV_0118, mName, "SO_REUSEADDRESS", oldValue, mReuseAddress);
					}
				}
			}
			// The receive buffer is set on the server socket so that accepted sockets inherit it.
			// setSocketOptions only checks that it arrived.
			if(mInputBuffer != null) {
				int oldValue = mServerSocket.getReceiveBufferSize();
				if(mInputBuffer.intValue() != oldValue) {
					mServerSocket.setReceiveBufferSize(mInputBuffer);
					if(mInputBuffer.intValue() != mServerSocket.getReceiveBufferSize()) {
						LOG.log(LogCode.SRV_0117, mName, "SO_RCVBUF", oldValue, mInputBuffer);
					}
					else {
						LOG.log(LogCode.SRV_0118, mName, "SO_RCVBUF", oldValue, mInputBuffer);
					}
				}
			}
			
		}
		catch(SocketException ex) {
			throw new ServiceException(SysTool.getMessageOrStackTrace(ex));
		} 
		catch (IOException ex) {
			throw new ServiceException(SysTool.getStackTrace(ex));
		} 
		
		mAcceptorThread = new Thread(this, mName);

		// This copy is started only as a check and is terminated in finally whether start succeeds
		// or not. A ComponentException aborts start() before the acceptor thread runs.
		Component<?, ?, ?> component = (Component<?, ?, ?>)mChildModel.copy();
		try {
			component.start();
		} 
		catch (ComponentException ex) {
			throw new ServiceException(ex.getMessage());
		}
		finally {
			component.terminate();
		}
			
		mAcceptorThread.start();
		
        // Set only after the thread has started, so a failure above leaves the service reported as
        // not started.
        mIsStarted = true;
	}

	
	@Override
	public String getName() {
		return mName;
	}


	@Override
	public String getInfo() {
		// Gives, for example, "name [8080]".
		return String.format("%s [%s]", mName, mPort);
	}

	
	@Override
	public boolean isStarted() {
		return mIsStarted;
	}
	

	@Override
	public boolean isManual() {
		return mIsManual;
	}
	

	/**
	 * interrupts the thread and gracefully terminates all clients.
	 */
	@Override
	public void terminate() {

		try {
            if(mAcceptorThread != null) {
                // Interrupting before closing matters: the close makes accept() throw a
                // SocketException, and run() ends quietly only if it then finds the interrupt flag
                // set.
                mAcceptorThread.interrupt();
            }
            if(mServerSocket != null && !mServerSocket.isClosed()) {
                try {
                    mServerSocket.close();
                }
                catch(IOException ex) {
                    LOG.log(LogCode.DBG_ERROR, "[" + mName + "] when closing server socket\n" + SysTool.getStackTrace(ex));
                }
            }
            
            try {
                if(mAcceptorThread != null) {
                    // Waits until run()'s finally block has terminated every client. An interrupt
                    // during this wait is rethrown unchecked.
                    mAcceptorThread.join();
                }
            }
            catch (InterruptedException ex1) {
                throw new RuntimeException(ex1);
            } 
		}
		finally {
            // Runs even if the join fails, so the chain template is always interrupted and
            // terminated and the service always reports not started.
            mChildModel.interrupt();
            mChildModel.terminate();
            mIsStarted = false;
		}
	}

	
	@Override
	public void run() {
		
		try {
			ACCEPTOR: while(true) {
				
				SocketServiceClient client = null;
				Socket socket;
				boolean commit = false;
		        try {
		        	socket = mServerSocket.accept();
		        } 
		        catch(AccessControlException ex) {
		        	LOG.log(LogCode.SRV_0113, mName, ex.getMessage());
		        	continue ACCEPTOR;
		        }
		        catch(SSLException ex) {
		        	LOG.log(LogCode.SRV_0116, mName, ex.getMessage());
		        	break ACCEPTOR;
		        }
				catch(SocketException ex) {
					// Thread.interrupted also clears the flag. A SocketException without an
					// interrupt is rethrown, logged by the outer catch, and ends the loop.
					if(Thread.interrupted()) {
						break ACCEPTOR;
					}
					throw ex;
				}
				String clientName = "Client(" + SysTool.toHexString(CLIENT_ID.incrementAndGet()) + ")";
				try {
					setSocketOptions(socket, clientName);
					// With neither timeout set, the handshake is left to the client's first read,
					// so a client that sends nothing cannot hold up the acceptor.
					if(mUseSsl && (mSocketShutdownTimeout > 0 || socket.getSoTimeout() > 0)) {
						// Shown with example numbers: SocketTimeout 0 (infinite) and shutdown
						// timeout 10000 ms give a handshake bounded by 10000 ms, after which the
						// timeout goes back to 0. With a shutdown timeout of 0 and SO_TIMEOUT
						// 5000, the handshake runs under 5000 ms unchanged.
						int timeout = socket.getSoTimeout();
						if(mSocketShutdownTimeout > 0 && mSocketShutdownTimeout != timeout) {
							socket.setSoTimeout(mSocketShutdownTimeout);
						}
						((SSLSocket)socket).startHandshake();
						if(mSocketShutdownTimeout > 0 && mSocketShutdownTimeout != timeout) {
							socket.setSoTimeout(timeout);
						}
					}
					// An IOException that is not one of the three caught below leaves this loop
					// through the outer catch and stops accepting.
					client = new SocketServiceClient(this, mName, clientName,  socket, mNoResponse, mSocketShutdownTimeout, (Component<ComponentStream, ?, ?>)mChildModel.copy());
					// Adding and starting under the lock means a client that finishes at once
					// cannot run the removal in noLongerTerminatable before it has been added.
					synchronized (mClients) {
						mClients.add(client);
						client.setPriority(mThreadPriority);
						client.start();
						// commit becomes true only once the client thread owns the socket. Any
						// earlier failure, including in the constructor, leaves it false so the
						// finally block closes the socket.
						commit = true;
		        		LOG.log(LogCode.SRV_0119, mName, clientName, client.getPort(), mClients.size(), ACTIVE_CLIENTS.incrementAndGet());
					}
				}
		        catch(SSLException ex) {
		        	LOG.log(LogCode.SRV_0113, mName, ex.getMessage());
		        }
		        catch(SocketTimeoutException ex) {
		        	// SocketTimeoutException is not a SocketException, so a handshake that hits
		        	// the timeout is caught here and the loop continues.
		        	LOG.log(LogCode.SRV_0113, mName, "timeout reached during handshake");
		        }
				catch(SocketException ex) {
					LOG.log(LogCode.SRV_0115, mName, SysTool.getMessageOrStackTrace(ex));
				}
				finally {
					if(!commit) {
						try {
							socket.close();
						}
						catch(IOException ex) {
							LOG.log(LogCode.DBG_ERROR, "[" + mName + "] " + clientName + ": when closing socket, ignoring\n" + SysTool.getStackTrace(ex));
						}
					}
				}
			}
		}
		catch(IOException ex) {
			LOG.log(LogCode.SRV_0112, mName, SysTool.getStackTrace(ex));
		}
		catch(Throwable ex) {
			LOG.log(LogCode.SRV_0112, mName, SysTool.getStackTrace(ex));
		}
		finally {
        	// close the server socket if it is still open
	    	if(!mServerSocket.isClosed()) {
	    		try {
		    		mServerSocket.close();
	    		}
	    		catch(IOException ex) {
	    			LOG.log(LogCode.DBG_ERROR, "[" + mName + "] when closing server socket\n" + SysTool.getStackTrace(ex));
	    		}
	    	}
	    	
	    	// terminate all clients in parallel
	    	final SocketServiceClient[] clients; 
			// A snapshot is taken because terminating a client calls back into
			// noLongerTerminatable, which modifies mClients under the same lock.
			synchronized(mClients) {
				clients = mClients.toArray(new SocketServiceClient[0]);
			}
	    	final Thread[] terminators = new Thread[clients.length];
	    	for(int i = 0; i < clients.length; ++i) {
				SocketServiceClient client = clients[i];
	    		// One terminator thread per client lets slow shutdowns overlap. Each one catches
	    		// every Throwable, so one failing client does not stop the others.
	    		terminators[i] = new Thread("[" + mName + "] " + client.getClientName() + "-Terminator") {
	    			@Override
	    			public void run() {
						try {
							client.terminate();
						}
						catch(Throwable ex) {
							LOG.log(LogCode.DBG_ERROR, "[" + mName + "] " + client.getClientName() + ": error while terminating client:\n" + SysTool.getStackTrace(ex));
						}
	    			}
	    		};
	    		terminators[i].start();
	    	}
	    	// run() returns only when every client has finished terminating, which is what
	    	// terminate()'s join waits for.
	    	for(Thread terminator : terminators) {
	    		try {
					terminator.join();
				} 
	    		catch(InterruptedException ex) {
	    			throw new RuntimeException(ex);
				}
	    	}
		}
		
		
	}


	/**
	 * callback from server-thread on termination. The client is removed from the client list.
	 */
	@Override
	public void noLongerTerminatable(Terminatable terminatable) {
		
		// The cast assumes only SocketServiceClient instances are registered with this listener.
		// They receive this service in their constructor.
		SocketServiceClient client = (SocketServiceClient)terminatable;
		synchronized(mClients) {
			mClients.remove(client);
    		// The per-service count comes from the list size, and the JVM-wide count is
    		// decremented here.
    		LOG.log(LogCode.SRV_0122, client.getName(), client.getPort(), mClients.size(), ACTIVE_CLIENTS.decrementAndGet());
		}
		
	}

	
	private boolean getConfigBoolean(Configuration config1, String name, Configuration config2) throws ConfigurationException {
		// Uses false when neither configuration sets the name.
		return config1.getValue(name, config2.getValue(name, false));
	}
	

	private int getConfigPositiveInt(Configuration config1, String name, Configuration config2) throws ConfigurationException {
		// The default of -1 makes a missing entry fail the positive check as well as an explicit 0
		// or negative value.
		int value = config1.getValue(name, config2.getValue(name, -1));
		if(value <= 0) {
			throw new ConfigurationException("Invalid " + name + ": " + value);
		}
		return value;
	}
	
	
	private int getConfigPositiveOrZeroInt(Configuration config1, String name, Configuration config2) throws ConfigurationException {
		// A missing entry gives 0, which passes. Callers read 0 as no timeout.
		int value = config1.getValue(name, config2.getValue(name, 0));
		if(value < 0) {
			throw new ConfigurationException("Invalid " + name + ": " + value);
		}
		return value;
	}
	
	
	private String getConfigString(Configuration config1, String name, Configuration config2) {
		return config1.getTrimmedValue(name, config2.getTrimmedValue(name));
	}
	
	
	/**
	 * Applies the per-connection options from the constructor to a freshly accepted socket, before
	 * any handshake or client start.
	 */
	private void setSocketOptions(Socket socket, String clientName) throws SocketException {
		
		if(mTcpNoDelay != null) {
			
			boolean oldValue = socket.getTcpNoDelay();
			if(mTcpNoDelay.booleanValue() != oldValue) {
				socket.setTcpNoDelay(mTcpNoDelay);
				if(mTcpNoDelay.booleanValue() != socket.getTcpNoDelay()) {
					LOG.log(LogCode.SRV_0117, mName, "TCP_NODELAY", oldValue, mTcpNoDelay);
				}
				else {
					LOG.log(LogCode.SRV_0118, mName, "TCP_NODELAY", oldValue, mTcpNoDelay);
				}
			}
		}
		if(mSocketTimeout != null) {
			int oldValue = socket.getSoTimeout();
			if(mSocketTimeout.intValue() != oldValue) {
				socket.setSoTimeout(mSocketTimeout);
				if(mSocketTimeout.intValue() != socket.getSoTimeout()) {
					// Timeouts are shown in seconds, with 0 shown as "infinite". For example 30000
					// is logged as "30s".
					LOG.log(LogCode.SRV_0117, mName, "SO_TIMEOUT", oldValue == 0 ? "infinite" : oldValue / 1000 + "s", mSocketTimeout == 0 ? "infinite" : mSocketTimeout / 1000 + "s");
				}
				else {
					LOG.log(LogCode.SRV_0118, mName, "SO_TIMEOUT", oldValue == 0 ? "infinite" : oldValue / 1000 + "s", mSocketTimeout == 0 ? "infinite" : mSocketTimeout / 1000 + "s");
				}
			}
		}
		if(mOutputBuffer != null) {
			int oldValue = socket.getSendBufferSize();
			if(mOutputBuffer.intValue() != oldValue) {
				socket.setSendBufferSize(mOutputBuffer);
				if(mOutputBuffer.intValue() != socket.getSendBufferSize()) {
					LOG.log(LogCode.SRV_0117, mName, "SO_SNDBUF", oldValue, mOutputBuffer);
				}
				else {
					LOG.log(LogCode.SRV_0118, mName, "SO_SNDBUF", oldValue, mOutputBuffer);
				}
			}
		}
		if(mKeepAlive != null) {
			boolean oldValue = socket.getKeepAlive();
			if(mKeepAlive.booleanValue() != oldValue) {
				socket.setKeepAlive(mKeepAlive);
				if(mKeepAlive.booleanValue() != socket.getKeepAlive()) {
					LOG.log(LogCode.SRV_0117, mName, "SO_KEEPALIVE", oldValue, mKeepAlive);
				}
				else {
					LOG.log(LogCode.SRV_0118, mName, "SO_KEEPALIVE", oldValue, mKeepAlive);
				}
			}
		}
		// SO_RCVBUF is not set here, because it is inherited from the server socket. A mismatch is
		// only logged.
		if(mInputBuffer != null && mInputBuffer.intValue() != socket.getReceiveBufferSize()) {
			LOG.log(LogCode.SRV_0117, mName, "SO_RCVBUF", socket.getReceiveBufferSize(), mInputBuffer);
		}
	}
}
