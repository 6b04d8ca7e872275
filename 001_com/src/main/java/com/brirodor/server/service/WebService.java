package com.brirodor.server.service;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.core.Service;
import com.brirodor.server.service.core.ServiceException;
import com.brirodor.server.ws.Variable;
import com.brirodor.server.ws.WsException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.Oneway;
import javax.jws.WebMethod;
import javax.jws.soap.SOAPBinding;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.xml.ws.Endpoint;

/**
 * Provides a web service server based on JAX-WS.
 */
public class WebService implements Service {

	/**
	 * Publishes ServerRequest as a SOAP endpoint at "/<service name>" on a JDK HttpServer, or on
	 * an HttpsServer when UseSSL is set.
	 */
	private static final Logger LOG = Logger.getLogger(WebService.class);

	/** The configuration parameter for the maximum parallel requests (<code>{@value}</code>). */
	private static final String CFG_MAX_PARALLEL_REQUESTS = "MaxParallelRequests";

	/** The configuration parameter for the thread priority (<code>{@value}</code>). */
	private static final String CFG_THREAD_PRIORITY = "ThreadPriority";

	/** The default maximum of parallel requests. */
	private static final int DEF_MAX_PARALLEL_REQUESTS = 100;

	/** The default thread priority. */
	private static final int DEF_THREAD_PRIORITY = 5;

	/** The timeout in milliseconds to wait for thread pool termination. */
	private static final int TERMINATE_TIMEOUT_MILLIS = 1000 * 10;

	private static final int MIN_PORT = 1;
	private static final int MAX_PORT = 65535;

	private final String mName;
	private final String mBindAddress;
	private final int mPort;
	private final boolean mUseSsl;
	private final boolean mSslMutualAuthentication;
	private final int mMaxParallelRequests;
	private final int mThreadPriority;

	private final ServerRequest mServerRequest;

	private Endpoint mEndpoint;
	private HttpServer mHttpServer;
	private ThreadPoolExecutor mExecutor;
	private final AtomicLong mThreadId = new AtomicLong();

	private boolean mIsStarted = false;

	private final boolean mIsManual;

	/**
	 * Creates a web service.
	 * 
	 * <p>
	 * <i>Remark:</i> Configuration parameter <code>OutputDirectory</code> is
	 * <b>not</b> used.
	 * </p>
	 * 
	 * <p>
	 * <i>Remark</i>: If the configuration file does contain a <code>[ConsumerServer]</code> section, this configuration is used in case of any parameter's absence additionally to
	 * parameter <code>Port</code>.
	 * </p>
	 * 
	 * <p>
	 * "mutual authentication"/"two-way SSL": HTTPS peer validates the client's certificate.
	 * </p>
	 * 
	 * <table border="1" cellpadding="5">
	 * <caption>Configuration Parameters</caption>
	 * <tr>
	 * <td><b>Parameter</b></td>
	 * <td><b>Obligatory</b></td>
	 * <td><b>Type</b></td>
	 * <td><b>Default</b></td>
	 * <td><b>Remark</b></td>
	 * </tr>
	 * <tr>
	 * <td><code>BindAddress</code></td>
	 * <td>no</td>
	 * <td>String</td>
	 * <td>0.0.0.0</td>
	 * <td>the address for this service to listen on, 0.0.0.0 means any address</td>
	 * </tr>
	 * <tr>
	 * <td><code>UseSSL</code></td>
	 * <td>no</td>
	 * <td>boolean</td>
	 * <td>false</td>
	 * <td>if true, system parameter <code>javax.net.ssl.keyStore</code> must &ne; <code>null</code></td>
	 * </tr>
	 * <tr>
	 * <td><code>SSLMutualAuthentication</code></td>
	 * <td>no</td>
	 * <td>boolean</td>
	 * <td>false</td>
	 * <td>if true, system parameter <code>javax.net.ssl.trustStore</code> must &ne; <code>null</code></td>
	 * </tr>
	 * <tr>
	 * <td><code>MaxParallelRequests</code></td>
	 * <td>no</td>
	 * <td>Integer</td>
	 * <td>100</td>
	 * <td>the maximum number of parallel requests that are processed</td>
	 * </tr>
	 * <tr>
	 * <td><code>ThreadPriority</code></td>
	 * <td>no</td>
	 * <td>Integer</td>
	 * <td>5</td>
	 * <td>the priority of the started threads (1 = Thread.MIN_PRIORITY ... 10 = Thread.MAX_PRIORITY)</td>
	 * </tr>
	 * <tr>
	 * <td><code>ManualStartup</code></td>
	 * <td>no</td>
	 * <td>boolean</td>
	 * <td>false</td>
	 * <td>if true, the service is not started with manager service startup</td>
	 * </tr>
	 * </table>
	 * 
	 * @param configuration
	 *            the configuration
	 * @param port
	 *            the port to use for connection
	 * @param projectName
	 *            the project name to be used for <code>Transaction</code>-objects (can be null)
	 * @throws ConfigurationException
	 *             in case of any configuration problems
	 */
	public WebService(Configuration configuration, Double port, String projectName) throws ConfigurationException {
		mName = configuration.getName();
		// The port arrives as a Double. A fractional value such as 8080.5 truncates to 8080, fails
		// the equality test and is rejected, as is anything outside 1..65535.
		mPort = port.intValue();
		if (mPort != port.doubleValue() || mPort < MIN_PORT || mPort > MAX_PORT) {
			throw new ConfigurationException("Invalid Port: " + port);
		}
		Configuration serverConfiguration = Configuration.valueOf(configuration.getProfile(), "ConsumerServer");
		// Lookup order: this service's own section, then [ConsumerServer], then the literal
		// default.
		mBindAddress = configuration.getTrimmedValue("BindAddress", serverConfiguration.getTrimmedValue("BindAddress", "0.0.0.0"));
		mUseSsl = configuration.getValue("UseSSL", serverConfiguration.getValue("UseSSL", false));
		// The default SSLContext used in start() reads these system properties, so a missing key
		// store is reported here rather than when the service starts.
		if (mUseSsl && System.getProperty("javax.net.ssl.keyStore") == null) {
			throw new ConfigurationException("UseSSL is set to true but the system parameter javax.net.ssl.keyStore is not specified");
		}
		mSslMutualAuthentication = configuration.getValue("SSLMutualAuthentication", serverConfiguration.getValue("SSLMutualAuthentication", false));
		if (mSslMutualAuthentication && System.getProperty("javax.net.ssl.trustStore") == null) {
			throw new ConfigurationException("SSLMutualAuthentication is set to true but the system parameter javax.net.ssl.trustStore is not specified");
		}
		// MaxParallelRequests, ThreadPriority and ManualStartup are read only from this service's
		// own section, with no [ConsumerServer] fallback.
		mMaxParallelRequests = configuration.getValue(CFG_MAX_PARALLEL_REQUESTS, DEF_MAX_PARALLEL_REQUESTS);
		if (mMaxParallelRequests <= 0) {
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_MAX_PARALLEL_REQUESTS) + ": "
					+ mMaxParallelRequests);
		}
		mThreadPriority = configuration.getValue(CFG_THREAD_PRIORITY, DEF_THREAD_PRIORITY);
		if (mThreadPriority < Thread.MIN_PRIORITY || mThreadPriority > Thread.MAX_PRIORITY) {
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_THREAD_PRIORITY) + ": "
					+ mThreadPriority);
		}
		mIsManual = configuration.getValue("ManualStartup", false);
		mServerRequest = new ServerRequest(configuration, projectName);
	}

	@Override
	public void start() throws ServiceException, InterruptedException {
		// Starts and terminates one trial child, so a broken child configuration fails start()
		// before the port is bound.
		mServerRequest.start();
		mExecutor = new ThreadPoolExecutor(
				mMaxParallelRequests,
				mMaxParallelRequests,
				0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {

					@Override
					public Thread newThread(Runnable runnable) {
						// Thread names carry a running number, e.g. "Name (3)". All request
						// threads get the configured priority.
						Thread thread = new Thread(runnable, mName + " (" + mThreadId.incrementAndGet() + ")");
						if (LOG.isDebugEnabled()) {
							LOG.log(LogCode.DBG_DEBUG, "thread '" + thread.getName() + "' started");
						}
						thread.setPriority(mThreadPriority);
						return thread;
					}

				}
		);
		// Tasks handed over after shutdown() are dropped silently instead of raising
		// RejectedExecutionException. terminate() stops the executor before the HTTP server, so
		// this can happen.
		mExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
		try {
			if (mUseSsl) {
				SSLContext context = SSLContext.getDefault();
				// A backlog of 0 lets the system choose the default connection queue length.
				mHttpServer = HttpsServer.create(new InetSocketAddress(mBindAddress, mPort), 0);
				((HttpsServer)mHttpServer).setHttpsConfigurator(new HttpsConfigurator(context) {

					@Override
					public void configure(HttpsParameters parameters) {
						// Called for each new HTTPS connection. Without mutual authentication,
						// client certificates are not required.
						SSLParameters params = getSSLContext().getDefaultSSLParameters();
						// enable two-way SSL if configured
						params.setNeedClientAuth(mSslMutualAuthentication);
						//Set the SSL parameters
						parameters.setSSLParameters(params);
					}

				});
			} else {
				mHttpServer = HttpServer.create(new InetSocketAddress(mBindAddress, mPort), 0);
			}
			mHttpServer.setExecutor(mExecutor);
			// The endpoint's URL path is the service name.
			HttpContext httpContext = mHttpServer.createContext("/" + mName);
			httpContext.getFilters().add(new Filter() {

				@Override
				public String description() {
					return "connection logger";
				}

				@Override
				public void doFilter(HttpExchange exchange, Filter.Chain chain) throws IOException {
					// Only GET requests are logged; SOAP calls arrive as POST and pass through
					// unlogged.
					if ("GET".equals(exchange.getRequestMethod())) {
						InetAddress inetAddress = exchange.getRemoteAddress().getAddress();
						// getHostName may block on a reverse DNS lookup. When the lookup fails it
						// returns the numeric address, and the check below then avoids printing
						// "a(a)".
						String remoteHostName = inetAddress.getHostName();
						String address = inetAddress.getHostAddress();
						if (!address.equals(remoteHostName)) {
							remoteHostName += "(" + address + ")";
						}
						LOG.log(LogCode.SRV_1702, mName, remoteHostName, exchange.getRemoteAddress().getPort());
					}
					chain.doFilter(exchange);
				}

			});
			mHttpServer.start();
			mEndpoint = Endpoint.create(mServerRequest);
			// Publishing into the existing context makes JAX-WS use this server and its executor
			// instead of creating its own.
			mEndpoint.publish(httpContext);
		}
		catch (IOException e) {
			throw new ServiceException(SysTool.getStackTrace(e));
		}
		catch (GeneralSecurityException e) {
			throw new ServiceException(SysTool.getStackTrace(e));
		}
		// Reached only if every step succeeded. On failure, the fields already set are released by
		// terminate(), which checks each one for null.
		mIsStarted = true;
	}

	@Override
	public void terminate() {
		try {
			if (mEndpoint != null) {
				// Stops accepting SOAP calls first. Interrupting ServerRequest then makes new
				// borrows fail and interrupts running children.
				mEndpoint.stop();
			}
			mServerRequest.interrupt();
			if (mExecutor != null) {
				mExecutor.shutdown();
				// Running requests get 10 s to complete. After that, worker threads are
				// interrupted and waited for without limit.
				if (!mExecutor.awaitTermination(TERMINATE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
					mExecutor.shutdownNow();
					mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
				}
			}
			// stop the HTTP server to release the listening port
			if (mHttpServer != null) {
				// All handlers have already ended, so the server is stopped with no delay, which
				// frees the port.
				mHttpServer.stop(0);
			}
			// Blocks until every borrowed child has been returned, then terminates all children.
			mServerRequest.terminate();
			mIsStarted = false;
		}
		catch (InterruptedException e) {
			// this should never happen
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getInfo() {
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
	 * Receives and processes a web service request and sends the results.
	 */
	@javax.jws.WebService(targetNamespace = "http://service.server.brirodor.com/")
	@SOAPBinding(style = SOAPBinding.Style.RPC)
	public static final class ServerRequest {

		/**
		 * Keeps a pool of children copied from mChildModel. Every copy in use is in
		 * mBorrowedChildren and every idle copy is in mChildStack; both are guarded by this
		 * object's monitor.
		 */
		private final String mServiceName;
		private final WsRecord2Transaction mChildModel;
		private final Deque<WsRecord2Transaction> mChildStack = new ArrayDeque<WsRecord2Transaction>();
		/**
		 * Used as an identity set, so pooled children are told apart by reference, not by
		 * equals().
		 */
		private final Map<WsRecord2Transaction, WsRecord2Transaction> mBorrowedChildren = new IdentityHashMap<WsRecord2Transaction, WsRecord2Transaction>();
		private final AtomicLong mDid = new AtomicLong();

		private boolean mIsInterrupted = false;

		private ServerRequest(Configuration configuration, String projectName) throws ConfigurationException {
			mServiceName = configuration.getName();
			mChildModel = new WsRecord2Transaction(configuration, new Transaction2Project(configuration, projectName));
			try {
				// Set on the model, from which every pooled child is copied.
				mChildModel.handleProperty(ComponentProperties.sendResponseProperty, Boolean.TRUE);
			}
			catch (ComponentException e) {
				throw new ConfigurationException("could not set property for components: " + e.getMessage());
			}
		}

		private void start() throws ServiceException, InterruptedException {
			WsRecord2Transaction child = (WsRecord2Transaction)mChildModel.copy();
			try {
				child.start();
			}
			catch (ComponentException e) {
				throw new ServiceException(e.getMessage());
			}
			finally {
				child.terminate();
			}
		}

		/**
		 * Performs a web service request and waits till the response was generated.
		 * 
		 * @param wsRecord
		 *            the request variables
		 * @return the response variables
		 * @throws WsException
		 *             in case an error occurred while receiving or processing the request
		 */
		@WebMethod
		public Variable[] request(Variable[] wsRecord) throws WsException {
			// The counter keeps ids unique within one millisecond, e.g. "<millis>_41" and
			// "<millis>_42". The response is matched by this id.
			String id = System.currentTimeMillis() + "_" + mDid.incrementAndGet();
			WsRecord2Transaction child = null;
			try {
				child = getReusableChild();
				child.request(new WsRecord(id, wsRecord, false));
				// Blocks until the response with this id arrives; there is no timeout.
				return child.waitForResponse(id);
			}
			catch (InterruptedComponentException e) {
				LOG.log(LogCode.SRV_1701, mServiceName, "interrupted");
				throw new WsException("request failed: interrupted");
			}
			catch (ComponentException e) {
				LOG.log(LogCode.SRV_1701, mServiceName, e.getMessage());
				throw new WsException("request failed: " + e.getMessage());
			}
			catch (InterruptedException e) {
				LOG.log(LogCode.SRV_1701, mServiceName, "interrupted");
				throw new WsException("request failed: interrupted");
			}
			finally {
				if (child != null) {
					// The child is returned even after a failure, otherwise terminate() would wait
					// for it forever.
					reuseChild(child);
				}
			}
		}

		/**
		 * Performs a web service request without waiting for the response to be generated.
		 * 
		 * @param wsRecord
		 *            the request variables
		 */
		@WebMethod
		@Oneway
		public void requestOnly(Variable[] wsRecord) {
			String id = System.currentTimeMillis() + "_" + mDid.incrementAndGet();
			WsRecord2Transaction child = null;
			try {
				child = getReusableChild();
				// Marked no-response, so response() stores nothing for this id and nothing is left
				// behind for a waiter that never comes.
				child.request(new WsRecord(id, wsRecord, true));
			}
			catch (InterruptedComponentException e) {
				LOG.log(LogCode.SRV_1701, mServiceName, "interrupted");
			}
			catch (ComponentException e) {
				LOG.log(LogCode.SRV_1701, mServiceName, e.getMessage());
			}
			catch (InterruptedException e) {
				LOG.log(LogCode.SRV_1701, mServiceName, "interrupted");
			}
			finally {
				if (child != null) {
					reuseChild(child);
				}
			}
		}

		/**
		 * A new child is copied and started only when none is idle, so the pool grows to the
		 * highest number of concurrent requests and shrinks only on terminate().
		 */
		private synchronized WsRecord2Transaction getReusableChild() throws ComponentException, InterruptedException {
			if (mIsInterrupted) {
				throw new ComponentException("service is interrupted");
			}
			WsRecord2Transaction child;
			if (mChildStack.isEmpty()) {
				child = (WsRecord2Transaction)mChildModel.copy();
				try {
					child.start();
				}
				catch (ComponentException e) {
					child.terminate();
					throw e;
				}
			}
			else {
				child = mChildStack.pop();
			}
			mBorrowedChildren.put(child, child);
			return child;
		}

		private synchronized void reuseChild(WsRecord2Transaction child) {
			WsRecord2Transaction removed = mBorrowedChildren.remove(child);
			// A child must be returned exactly once, and only one obtained from
			// getReusableChild().
			assert removed != null;
			mChildStack.push(child);
			// Only the return of the last borrowed child can release terminate(), so waiters are
			// woken only then.
			if (mBorrowedChildren.size() == 0) {
				notifyAll();
			}
		}

		private synchronized void interrupt() {
			mIsInterrupted = true;
			mChildModel.interrupt();
			for (WsRecord2Transaction child : mChildStack) {
				child.interrupt();
			}
			for (WsRecord2Transaction child : mBorrowedChildren.keySet()) {
				child.interrupt();
			}
		}

		private synchronized void terminate() {
			try {
				// Borrowed children are still in use by request threads, so they are not
				// terminated here; the loop waits until each one is returned.
				while (mBorrowedChildren.size() > 0) {
					try {
						wait();
					}
					catch (InterruptedException e) {
						// this should never happen
						throw new RuntimeException(e);
					}
				}
			}
			finally {
				mChildModel.terminate();
				for (WsRecord2Transaction child : mChildStack) {
					child.terminate();
				}
				mChildStack.clear();
			}
		}

	}

	/**
	 * Converts a web service request to a transaction and waits for the transaction response to return the result. The response ID of the result equals the request ID.
	 */
	private static final class WsRecord2Transaction extends AbstractComponent<WsRecord, Transaction> {

		/**
		 * The responses by transaction ID. Weak keys let responses nobody waits for anymore be collected.
		 */
		private Map<String, Variable[]> mResponseMap = null;

		private WsRecord2Transaction(Configuration configuration, Component<Transaction, ?, ?> child) throws ConfigurationException {
			super(configuration, child);
		}

		@Override
		public void request(WsRecord wsRecord) throws ComponentException {
			// Created on the first request. waitForResponse() and response() rely on request()
			// having run on this child first.
			if (mResponseMap == null) {
				mResponseMap = new WeakHashMap<String, Variable[]>();
			}
			Transaction request = new Transaction();
			try {
				request.setId(wsRecord.mId);
				for (Variable variable : wsRecord.mVariables) {
					if (variable.getName() == null) {
						// One unnamed variable rejects the whole record; the partly built
						// transaction is terminated in the finally block.
						throw new ComponentException("empty field name not allowed");
					}
					request.set(variable.getName(), variable.getValue());
				}
				if (wsRecord.mNoResponse) {
					request.setProperty("NoResponse", Boolean.TRUE);
				}
				mChild.request(request);
				// Ownership has passed to the child, so the finally block must not terminate the
				// transaction.
				request = null;
			}
			finally {
				if (request != null) {
					request.terminate();
				}
			}
		}

		@Override
		public void response(Transaction transaction) throws ComponentException {
			// Transactions from requestOnly() carry NoResponse and are only terminated, never
			// stored.
			if (mSendResponse && !Boolean.TRUE.equals(transaction.getProperty("NoResponse"))) {
				Map<?, ?> values = transaction.getValues();
				Variable[] wsRecord = new Variable[values.size()];
				int i = 0;
				for (Map.Entry<?, ?> entry : values.entrySet()) {
					Object value = entry.getValue();
					// Values are passed on as strings; a null value stays null.
					wsRecord[i++] = new Variable((String)entry.getKey(), (value == null ? null : value.toString()));
				}
				synchronized (mResponseMap) {
					mResponseMap.put(transaction.getId(), wsRecord);
					// All waiters are woken, and each checks for its own id.
					mResponseMap.notifyAll();
				}
				if (mParent != null) {
					mParent.response(new WsRecord(transaction.getId(), wsRecord, false));
				}
			}
			transaction.terminate();
		}

		private Variable[] waitForResponse(String id) throws InterruptedException {
			Variable[] response = null;
			synchronized (mResponseMap) {
				// remove() hands each response to exactly one waiter. The loop also survives
				// wakeups meant for other ids.
				while ((response = mResponseMap.remove(id)) == null) {
					mResponseMap.wait();
				}
			}
			return response;
		}

	}

	private static class WsRecord {

		private final String mId;
		private final Variable[] mVariables;
		private final boolean mNoResponse;

		private WsRecord(String id, Variable[] variables, boolean noResponse) {
			mId = id;
			mVariables = variables;
			mNoResponse = noResponse;
		}

	}

}
