package com.brirodor.server.service;

import com.elsatra.common.SysTool;
import com.elsatra.terminatable.Terminatable;
import com.elsatra.terminatable.TerminatableListener;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.BlackHoleOutputStream;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.io.UnclosableInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Calls a child component when a socket connection is opened.
 */
class SocketServiceClient extends Thread implements Terminatable {

	/**
	 * Thread that serves one accepted socket: runs the child component on its streams, then always
	 * closes the socket and reports itself to the listener.
	 */
	private static final Logger LOG = Logger.getLogger(SocketServiceClient.class);

	private static final long TERMINATE_TIMEOUT_MILLIS = 1000 * 10;

	private final String mServiceName;
	private final String mClientName;
	private final TerminatableListener mListener;
	private final Socket mSocket;
	private final int mPort;
	private final boolean mNoResponse;
	private final int mSocketShutdownTimeout;

	private final Component<ComponentStream, ?, ?> mChild;

	private volatile boolean mIsInterrupted = false;

	/**
	 * Initializes this client.
	 * 
	 * @param listener
	 *            the listener to be notified when this client is no longer
	 *            terminatable
	 * @param serviceName
	 *            the service name
	 * @param clientName
	 *            the name of the remote client, including host address and
	 *            port
	 * @param socket
	 *            the socket to be used
	 * @param noResponse
	 *            if true then no response will be send to the remote client
	 * @param socketShutdownTimeout
	 *            the time in milliseconds to wait for this client to finish
	 *            before the socket is closed on termination
	 * @param child
	 *            the child component
	 */
	SocketServiceClient(TerminatableListener listener, String serviceName, String clientName, Socket socket, boolean noResponse, int socketShutdownTimeout, Component<ComponentStream, ?, ?> child) {
		// The thread name "[service] client" identifies the connection in thread dumps and log
		// output.
		super("[" + serviceName + "] " + clientName);
		mClientName = clientName;
		mListener = listener;
		mServiceName = serviceName;
		mSocket = socket;
		// The remote port is read once here so getPort() needs no access to the socket later.
		mPort = mSocket.getPort();
		mNoResponse = noResponse;
		mSocketShutdownTimeout = socketShutdownTimeout;
		mChild = child;
	}

	/**
	 * Returns the remote port used by this client.
	 * 
	 * @return the remote port
	 */
	int getPort() {
		return mPort;
	}

	/**
	 * Returns the name of the remote client associated with this client
	 * instance.
	 * 
	 * @return the client name
	 */
	String getClientName() {
		return mClientName;
	}

	@Override
	public void run() {
		try {
			try {
				mChild.handleProperty(ComponentProperties.clientName, mClientName);
				mChild.start();
				try {
					// The child reads the request through this wrapper rather than the raw socket
					// stream; the socket itself is closed only in the outer finally.
					UnclosableInputStream requestStream = new UnclosableInputStream(mSocket.getInputStream());
					// With noResponse the socket's output stream is never opened and everything
					// the child writes is dropped.
					OutputStream responseStream = (mNoResponse ? BlackHoleOutputStream.instance : mSocket.getOutputStream()
					);
					mChild.request(new ComponentStream(requestStream, responseStream));
				}
				catch (InterruptedComponentException e) {
					throw e;
				}
				// log error
				catch (ComponentException e) {
					// Once terminate() has begun, errors are logged as SRV_0127 instead of
					// SRV_0126, since they are likely caused by the shutdown itself.
					LOG.log(
							(mIsInterrupted ? LogCode.SRV_0127 : LogCode.SRV_0126), mServiceName, mClientName, e.getMessage()
					);
				}
				finally {
					// finish() runs even after a failed request; an exception from it, or from
					// start(), goes to the outer catch blocks.
					mChild.finish();
					if (LOG.isDebugEnabled()) {
						LOG.log(LogCode.DBG_DEBUG, "request finished");
					}
				}
			}
			catch (InterruptedComponentException e) {
				LOG.log(LogCode.SRV_0120, mServiceName, mClientName);
			}
			catch (ComponentException e) {
				LOG.log((mIsInterrupted ? LogCode.SRV_0127 : LogCode.SRV_0126), mServiceName, mClientName, e.getMessage());
			}
			catch (SocketTimeoutException e) {
				LOG.log(LogCode.SRV_0123, mServiceName, mClientName);
			}
			catch (Throwable e) {
				LOG.log(LogCode.SRV_0121, mServiceName, mClientName, SysTool.getStackTrace(e));
			}
			finally {
				// clear the current interrupted flag, for mSocket.shutdownOutput call, if present
				Thread.interrupted();
				// The child is terminated on every path, including when start() failed.
				mChild.terminate();
				// shut down the output, unblocking any remote client
				if (!mSocket.isClosed()) {
					// SSLSocket does not support half-closing and throws
					// UnsupportedOperationException, which is ignored; the socket is closed anyway
					// below.
					try {
						mSocket.shutdownOutput();
					}
					catch (UnsupportedOperationException e) {
					}
					catch (IOException e) {
						LOG.log(LogCode.DBG_ERROR, "[" + mServiceName + "] " + mClientName + ": when closing output stream, ignoring\n" + SysTool.getStackTrace(e));
					}
				}
			}
		}
		finally {
			try {
				// Runs on every path, so a client thread never leaves its socket open.
				mSocket.close();
			}
			catch (IOException e) {
				LOG.log(LogCode.DBG_ERROR, "[" + mServiceName + "] " + mClientName + ": when closing socket, ignoring\n" + SysTool.getStackTrace(e));
			}
			// The listener is told last, after the socket is closed, so it never drops a client
			// whose connection is still open.
			mListener.noLongerTerminatable(this);
		}
	}

	@Override
	public void terminate() {
		try {
			// Set before interrupting the child so that errors caused by the interruption are
			// logged as SRV_0127.
			mIsInterrupted = true;
			mChild.interrupt();
			// wait till child finished
			this.join(TERMINATE_TIMEOUT_MILLIS);
			// force child to stop
			this.interrupt();
			// The socket is closed about mSocketShutdownTimeout ms after termination starts. 25000
			// gives 10000 + 15000 ms; 5000 gives 10000 + 1 ms, since the first wait already
			// exceeds it. 0 gives join(0), which waits until the thread ends, so the socket is
			// never force-closed.
			long millis = (mSocketShutdownTimeout == 0 ? 0 : (mSocketShutdownTimeout <= TERMINATE_TIMEOUT_MILLIS ? 1 : mSocketShutdownTimeout - TERMINATE_TIMEOUT_MILLIS));
			this.join(millis);
			try {
				// closing the socket unblocks a child that ignores the thread interruption
				mSocket.close();
			}
			catch (IOException e) {
				LOG.log(LogCode.DBG_ERROR, "[" + mServiceName + "] " + mClientName + ": when closing socket\n" + SysTool.getStackTrace(e));
			}
			// Waits without limit for run() to finish. Must not be called from this thread itself,
			// because join would never return.
			this.join();
		}
		catch (InterruptedException e) {
			// this should never happen
			throw new RuntimeException(e);
		}
	}
}
