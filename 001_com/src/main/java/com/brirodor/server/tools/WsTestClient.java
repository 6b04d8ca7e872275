package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.tools.testclient.AutoData;
import com.brirodor.server.ws.Variable;
import com.brirodor.server.ws.WsException;
import com.brirodor.server.ws.client.ServerRequest;
import com.brirodor.server.ws.client.ServerRequestService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.ws.AsyncHandler;
import javax.xml.ws.Response;

/**
 * Test client for the calc engine's web service.<br>
 * It takes auto-generated data based on an initialisation file and sends it to the server's WebService.<br>
 * May be used as load test tool.
 */
public class WsTestClient extends AbstractTool {
	private static final String CFG_URL = "Url";
	private static final String CFG_ASYNC = "Async";
	private static final String CFG_SENDING_ONLY = "SendingOnly";
	private static final String CFG_LOOPS = "Loops";
	private static final String CFG_SHOW_LOOP = "ShowLoop";
	private static final String CFG_SHOW_REQUEST = "ShowRequest";
	private static final String CFG_SHOW_RESPONSE = "ShowResponse";

	private static final int DEF_LOOPS = 1;
	private static final boolean DEF_ASYNC = false;
	private static final boolean DEF_SENDING_ONLY = false;
	private static final int DEF_SHOW_LOOP = 0;
	private static final boolean DEF_SHOW_REQUEST = false;
	private static final boolean DEF_SHOW_RESPONSE = false;

	private String mUrl;
	private boolean mAsync;
	private boolean mSendingOnly;
	private int mLoops;
	private int mShowLoop;
	private boolean mShowRequest;
	private boolean mShowResponse;
	private AutoData mAutoData;
	private ServerRequestService mService;
	private ResponseAsyncHandler mCallbackHandler;

	// Test methods
	// ************
	/**
	 * Main entry point
	 * @param args command line arguments, see {@link #execute(String[]) execute}
	 */
	public static void main(final String[] args) {
		main(WsTestClient.class, args);
	}

	/**
	 * Main run method
	 * @param args -i&lt;testclient.ini&gt; -u&lt;url&gt;
	 * @throws ConfigurationException if an error occurs reading the ini file
	 * @throws ExecutionException if an error occurs during program execution time
	 */
	@Override
	protected void execute(final String[] args) throws ConfigurationException, ExecutionException {
		String iniFileName = "testclient.ini";
		String url = null;

		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				// Blank arguments are skipped rather than rejected.
				final String arg = SysTool.trim2Null(args[i]);
				if (arg == null) {
					continue;
				}
				if (arg.charAt(0) != '-') {
					throw new ConfigurationException("invalid parameter " + arg);
				}
				// The value follows the option letter directly, so a bare "-i" or "-u" is
				// rejected.
				if (arg.length() <= 2) {
					throw new ConfigurationException("incomplete parameter " + arg);
				}
				switch (arg.charAt(1)) {
				case 'i': iniFileName = arg.substring(2); break;
				case 'u': url = SysTool.trim2Null(arg.substring(2)); break;
				default: throw new ConfigurationException("unknown command line option: " + arg);
				}
			}
		}
		initialize(iniFileName, url);
		try {
			run();
		} catch (InterruptedException e) {
			logInfo("interrupted");
		}
	}

	/** Prints an usage demonstration to the logging appenders. */
	@Override
	protected void printUsage() {
		logInfo("Sends auto-generated data to a WebService.");
		logInfo();
		logInfo("java -classpath \"lib/rss.jar\" " + WsTestClient.class.getName() + " [-i<testclient.ini>] [-u<url>]");
		logInfo();
		logInfo("<testclient.ini>  = Path and name of the test client initialisation file, default is testclient.ini");
		logInfo("<url>             = URL of the WebService's WSDL, default is URL parameter in <testclient.ini>");
	}

	/**
	 * Initializes this test client.
	 * @param pIniFileName name of the initialization file
	 * @param pUrl URL that overrides the one specified in the initialization file, or null
	 * @throws ConfigurationException if an error occurs reading the ini file
	 */
	private void initialize(final String pIniFileName, final String pUrl) throws ConfigurationException {
		try {
			final Configuration config = Configuration.valueOf(new Profile(pIniFileName), "");
			// The -u value overrides the Url entry. Null here means neither
			// the ini file nor the command line supplied a URL.
			mUrl = (pUrl != null ? pUrl : config.getTrimmedValue(CFG_URL));
			if (mUrl == null) {
				throw new ConfigurationException("missing mandatory " + config.getParameter(CFG_URL));
			}
			mAsync = config.getValue(CFG_ASYNC, DEF_ASYNC);
			mSendingOnly = config.getValue(CFG_SENDING_ONLY, DEF_SENDING_ONLY);
			mLoops = config.getValue(CFG_LOOPS, DEF_LOOPS);
			// At least one loop is required. The progress percentage divides by mLoops.
			if (mLoops <= 0) {
				throw new ConfigurationException("invalid " + config.getParameter(CFG_LOOPS) + ": " + mLoops);
			}
			mShowLoop = config.getValue(CFG_SHOW_LOOP, DEF_SHOW_LOOP);
			// Zero disables progress output. A negative value is rejected because it is used as a
			// modulo divisor.
			if (mShowLoop < 0) {
				throw new ConfigurationException("invalid " + config.getParameter(CFG_SHOW_LOOP) + ": " + mShowLoop);
			}
			mShowRequest = config.getValue(CFG_SHOW_REQUEST, DEF_SHOW_REQUEST);
			mShowResponse = config.getValue(CFG_SHOW_RESPONSE, DEF_SHOW_RESPONSE);
		} catch (final FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must stay before
			// the general one.
			throw new ConfigurationException("initialisation file '" + pIniFileName + "' not found");
		} catch (final IOException e) {
			throw new ConfigurationException("error reading initialisation file '" + pIniFileName + "': " + SysTool.getStackTrace(e));
		} catch (final ParseException e) {
			throw new ConfigurationException("error reading initialisation file '" + pIniFileName + "': " + e.getMessage());
		}
		// AutoData reads the same ini file as the configuration.
		mAutoData = new AutoData(pIniFileName);
		// Initialize https connection
		try {
			// The SSL socket factory and hostname verifier are installed before the service is
			// built, so any https connection opened while building it already uses them.
			initSslContext();
		} catch (Exception e) {
			throw new ConfigurationException("could not initialized SSL context: " + SysTool.getStackTrace(e));
		}
        // Accept local host names when connecting to a local server
        if (mUrl.contains("localhost") || mUrl.contains("127.0.0.1")) {
            // This replaces the JVM-wide default verifier for every later HttpsURLConnection. It
            // is only installed when the URL text contains one of the two names, and then it
            // accepts only those two exact host names.
            HttpsURLConnection.setDefaultHostnameVerifier(
            	new HostnameVerifier() {
	            	@Override
	                public boolean verify(final String pHostname, final SSLSession pSession) {
	            		return (pHostname != null && (pHostname.equals("localhost") || pHostname.equals("127.0.0.1")));
	            	}
                }
            );
        }

		// Initialize WebService
		try {
			// The configured URL is resolved against the ServerRequestService package location. An
			// absolute URL is used unchanged, and a relative one names a resource beside that
			// class.
			mService = new ServerRequestService(new URL(ServerRequestService.class.getResource("."), mUrl));
			// Use a thread pool for asynchronous requests
			if (mAsync) {
				mService.setExecutor(new ThreadPoolExecutor(10, 10, 0, TimeUnit.MILLISECONDS,
						new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					@Override
					public Thread newThread(final Runnable pRunnable) {
						// Thread numbers come from a shared counter and start at 1.
						final Thread thread = new Thread(pRunnable, "WsTestClient (" + mThreadId.incrementAndGet() + ")");
						logInfo("thread '" + thread.getName() + "' started");
						return thread;
					}
				}));
			}
		} catch (final MalformedURLException e) {
			throw new ConfigurationException(e.getMessage());
		}
		// A handler is only needed when async responses are awaited.
		mCallbackHandler = (mAsync && !mSendingOnly ? new ResponseAsyncHandler(mShowResponse) : null);
	}

	private final AtomicLong mThreadId = new AtomicLong();

	/**
	 * Runs the test client
	 * @throws InterruptedException on thread interrupt
	 * @throws ExecutionException if an error occurs during program execution time
	 */
	private void run() throws InterruptedException, ExecutionException {
		if (mShowLoop > 0) {
			logInfo("Sending data...");
			logInfo("===============");
		}
		// Pads the loop number to the printed width of the total so progress lines align. For
		// example, mLoops 12345 prints as "12,345" (6 characters), giving "loop %,6d / %,d (%d%%)"
		// and "loop      5 / 12,345 (0%)".
		final String showFormat = "loop %," + String.format("%,d", mLoops).length() + "d / %,d (%d%%)";
		final ServerRequest port = mService.getServerRequestPort();
		final String[] fieldNames = mAutoData.getNames();
		// Futures are only collected when a callback handler exists, which means async and not
		// sending-only. The async branch below is reached in exactly that case, so futures is
		// never null there.
		final List<Future<?>> futures = (mCallbackHandler == null ? null : new ArrayList<Future<?>>(mLoops));
		for (int loop = 1; loop <= mLoops; loop++) {
			final String[] fieldValues = mAutoData.getValues();
			final int count = fieldValues.length;
			final Variable[] variables = new Variable[count];
			for (int i = 0; i < count; i++) {
				// Names are read once, and each value array must not be longer than the names
				// array.
				variables[i] = new Variable(fieldNames[i], fieldValues[i]);
			}
			if (mShowRequest) {
				logData(Arrays.toString(variables));
			}
			// Sending-only takes precedence over async; no response is read or awaited.
			if (mSendingOnly) {
				port.requestOnly(variables);
			} else if (mAsync) {
				futures.add(port.requestAsync(variables, mCallbackHandler));
			} else {
				try {
					final Variable[] results = port.request(variables);
					if (mShowResponse) {
						logData(Arrays.toString(results));
					}
				} catch (final WsException e) {
					// A failing synchronous request is logged and the loop continues.
					logStackTrace(e);
				}
			}
			// Progress is printed every mShowLoop loops and always on the last loop.
			if (mShowLoop > 0 && (loop > 0 && (loop % mShowLoop == 0 || loop == mLoops))) {
				// Integer division truncates the percentage, e.g. loop 1 of 3 prints 33.
				logInfo(String.format(showFormat, loop, mLoops, loop * 100 / mLoops));
			}
		}
		// Waits for every async request before returning, so run ends only after all callbacks
		// have run. A failed request is logged and the remaining futures are still awaited.
		if (futures != null) {
			for (final Future<?> future : futures) {
				try {
					future.get();
				} catch (final java.util.concurrent.ExecutionException e) {
					logStackTrace(e);
				}
			}
		}
	}

	/**
	 * Initializes the SSL context from the key store and the optional trust store given by the system properties
	 * javax.net.ssl.keyStore, javax.net.ssl.keyStorePassword, javax.net.ssl.trustStore and
	 * javax.net.ssl.trustStorePassword. Nothing is done if no key store is set.
	 * @throws Exception if the stores could not be read or the SSL context could not be initialized
	 */
	private void initSslContext() throws Exception {
		final String keyStorePath = System.getProperty("javax.net.ssl.keyStore");
		// Without a key store, the JVM's default SSL settings are left untouched.
		if (keyStorePath != null) {
			KeyStore keyStore;
			keyStore = KeyStore.getInstance("JKS");
			final String keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword");
			// The stream is closed in finally even when loading fails.
			final InputStream in = new FileInputStream(keyStorePath);
			try {
				keyStore.load(in, keyStorePassword == null ? null : keyStorePassword.toCharArray());
			} finally {
				in.close();
			}
			// now we have the key store in memory, we initialize our key manager factory
			final KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmFactory.init(keyStore, keyStorePassword == null ? null : keyStorePassword.toCharArray());
			// Null trust managers make SSLContext.init fall back to the JVM's default trust
			// managers.
			TrustManager[] trustManagers = null;
			// if we're also defining a trust store
			final String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
			if (trustStorePath != null) {
				// similar logic as above
				keyStore = KeyStore.getInstance("JKS");
				final String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
				final InputStream trustStream = new FileInputStream(trustStorePath);
				try {
					keyStore.load(trustStream, trustStorePassword == null ? null : trustStorePassword.toCharArray());
				} finally {
					trustStream.close();
				}
				TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustFactory.init(keyStore);
				trustManagers = trustFactory.getTrustManagers();
			}
			final SSLContext sslContext = SSLContext.getInstance("SSL");
			// SSL can now be initialized
			sslContext.init(kmFactory.getKeyManagers(), trustManagers, new SecureRandom());
			// Use this socket factory for all https connections
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}
	}

	// Sub class
	// *********
	/**
	 * Handles the response of an asynchronous request.
	 */
	private static class ResponseAsyncHandler implements AsyncHandler<Variable[]> {
		private final boolean mShowResponse;

		/**
		 * Creates a response handler for a asynchrounous request.
		 * @param pShowResponse prints retrieved variable response value
		 */

		private ResponseAsyncHandler(final boolean pShowResponse) {
			mShowResponse = pShowResponse;
		}

		/**
		 * Handles the response of an asynchrounous request by printing out the retrieved variable values.
		 */
		@Override
		public void handleResponse(final Response<Variable[]> pResponse) {
			try {
				// get rethrows a failed request as ExecutionException, and only its message is
				// logged.
				final Variable[] results = pResponse.get();
				if (mShowResponse) {
					AbstractTool.logData(Arrays.toString(results));
				}
			} catch (final java.util.concurrent.ExecutionException e) {
				AbstractTool.logError(e.getMessage());
			} catch (final InterruptedException e) {
				AbstractTool.logInfo("interrupted");
			}
		}
	}
}
