/*
 * Runs a load test against a server over a plain TCP or TLS socket, sending one generated request
 * per loop and optionally timing requests and responses. execute parses the -i/-h/-p options,
 * builds the configuration, then reflectively creates instances of the concrete subclass, each
 * opening its own connection in its constructor. With one connection the main thread calls process
 * for every loop; with several, worker threads take loop numbers from a shared handoff queue and
 * acknowledge each one, so only one loop is in progress at a time. Responses are read inline, by a
 * separate ResponseHandler thread in async mode, or not at all in sending-only mode, and byte
 * counts plus timing statistics are printed at the end.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.brirodor.server.tools.testclient.TestClientConfiguration;
import com.brirodor.server.tools.testclient.TestClientStatistics;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.SynchronousQueue;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

@SuppressWarnings({"WeakerAccess"})
public abstract class AbstractTestClient extends AbstractTool implements Runnable {
	// Leaves configuration, queue and socket unset; execute uses such an instance only through
	// getClass to create connected instances.
	protected AbstractTestClient() {
		mConfig = null;
		mQueue = null;
		mLoopFormat = null;
		mClientId = 0;
	}

	protected AbstractTestClient(TestClientConfiguration config, TestClientQueue queue, int clientId) {
		mConfig = config;
		mQueue = queue;
		// Pads the loop number to the printed width of the total, e.g. 10000 loops prints as
		// "10,000" (6 chars), giving "loop %,6d / %,d (%d%%)" so progress lines stay aligned.
		mLoopFormat = "loop %," + String.format("%,d", config.getLoops()).length() + "d / %,d (%d%%)";
		mClientId = clientId;
		// Connecting in the constructor means an IOException reaches execute as the cause of an
		// InvocationTargetException and is reported as "could not create TestClient".
		try {
			connect();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override protected void execute(String[] arguments)
		throws ConfigurationException, ExecutionException {
		String configFile = "testclient.ini";
		String host = null;
		int port = -1;

		if (arguments != null && arguments.length > 0) {
			for (int l = 0; l < arguments.length; l++) {
				String arg = SysTool.trim2Null(arguments[l]);
				// Every argument must be a dash option with its value attached, e.g. "-p8080"; a
				// blank argument trims to null and is rejected as "invalid parameter null".
				if (arg == null || arg.charAt(0) != '-') {
					throw new ConfigurationException("invalid parameter " + arg);
				}
				// A bare option such as "-h" carries no value and is rejected.
				if (arg.length() <= 2) {
					throw new ConfigurationException("incomplete parameter " + arg);
				}
				switch (arg.charAt(1)) {
					case 'i' :
						configFile = arg.substring(2);
						break;
					case 'h' :
						host = SysTool.trim2Null(arg.substring(2));
						break;
					case 'p' :
						try {
							port = Integer.parseInt(arg.substring(2));
						} catch (NumberFormatException e) {
							throw new ConfigurationException("invalid port value in command line: " + arg.substring(2));
						}
						break;
					default :
						throw new ConfigurationException("unknown command line option: " + arg);
				}
			}
		}
		// A null host or port -1 leaves those settings to the initialisation file, as the usage
		// text describes.
		TestClientConfiguration config = new TestClientConfiguration(configFile, host, port);
		logInfo("mode = " + (config.isAsync() ? "Async" : config.isSendingOnly() ? "NoReponse" : "Sync") + ", charset = " + Charset.defaultCharset());

		logInfo();

		TestClientStatistics
			requestStatistics = null,
			responseStatistics = null;

		// When timing is on, one pair of statistics objects is shared by every client instance;
		// otherwise both stay null and the summary printers skip their timing parts.
		if (config.checkTime()) {
			requestStatistics = new TestClientStatistics();
			responseStatistics = new TestClientStatistics();
		}
		AbstractTestClient testClient = null;
		AbstractTestClient[] testClients = null;
		TestClientQueue queue = null;
		Thread[] threads = null;
		try {
			if (config.getConnectionCount() > 1) {
				queue = new TestClientQueue();
				threads = new Thread[config.getConnectionCount()];
				testClients = new AbstractTestClient[config.getConnectionCount()];
				for (int l = 0; l < config.getConnectionCount(); l++) {
					// The subclass must declare a (TestClientConfiguration, TestClientQueue, int)
					// constructor; if it lacks one, NoSuchMethodException becomes an
					// ExecutionException. Statistics are assigned before the thread starts, so run
					// sees them.
					testClient = getClass().getDeclaredConstructor(TestClientConfiguration.class, TestClientQueue.class, int.class).newInstance(config, queue, l);
					testClient.mRequestStatistics = requestStatistics;
					testClient.mResponseStatistics = responseStatistics;
					testClients[l] = testClient;
					Thread thread = new Thread(testClient, testClient.getClass().getSimpleName() + "(" + l + ")");
					// Daemon threads do not keep the JVM alive if a worker is still blocked when
					// execute returns.
					thread.setDaemon(true);
					threads[l] = thread;
					thread.start();
				}
			} else {
				// A single client gets no queue; its response handling is set up here and process
				// runs on the main thread.
				testClient = getClass().getDeclaredConstructor(TestClientConfiguration.class, TestClientQueue.class, int.class).newInstance(config, null, 0);
				testClient.mRequestStatistics = requestStatistics;
				testClient.mResponseStatistics = responseStatistics;
				testClient.start();
			}
		} catch (InvocationTargetException e) {
			// A ConfigurationException thrown by the constructor is reported by its message only;
			// other causes are attached for the stack trace.
			if (e.getCause() instanceof ConfigurationException) {
				throw new ExecutionException("could not create TestClient because of: " + e.getCause().getMessage());
			}
			throw new ExecutionException("could not create TestClient", e.getCause());
		} catch (InstantiationException e) {
			throw new ExecutionException("could not create TestClient", e);
		} catch (IllegalAccessException e) {
			throw new ExecutionException("could not create TestClient", e);
		} catch (NoSuchMethodException e) {
			throw new ExecutionException("could not create TestClient", e);
		}

		if (config.getShowLoop() > 0) {
			logInfo();
			logInfo("Sending data...");
			logInfo("===============");
		}

		long sum = 0;
		// Timing starts after all connections are open, so connect time is excluded, but stopping
		// and draining responses are included in the elapsed time.
		long start = System.currentTimeMillis();
		for (int l = 1; l <= config.getLoops(); l++) {
			try {
				if (config.getConnectionCount() > 1) {
					// put blocks until a worker takes the loop number, and take waits for that
					// worker's acknowledgement, which run sends in a finally block even if process
					// fails.
					queue.mRequest.put(l);
					queue.mResponse.take();
				} else {
					testClient.process(l);
				}
			} catch (InterruptedException e) {
				throw new ExecutionException("failed to send data: interrupted");
			} catch (IOException e) {
				throw new ExecutionException("failed to send data", e);
			}
		}
		long writtenBytes = 0;
		long receivedBytes = 0;
		if (config.getConnectionCount() > 1) {
			for (int l = 0; l < config.getConnectionCount(); l++) {
				// The interrupt makes the worker's blocking take throw InterruptedException, which
				// sends it into stop; joining first ensures its byte counters are final before
				// they are read.
				threads[l].interrupt();
				try {
					threads[l].join();
				} catch (InterruptedException e) {
					logError("waiting for client " + l + " was interrupted");
				}
				writtenBytes += testClients[l].getWrittenBytes();
				receivedBytes += testClients[l].getReceivedBytes();
			}
		} else {
			try {
				testClient.stop();
			} catch (IOException e) {
				throw new ExecutionException("failed to stop test client", e);
			}
			writtenBytes = testClient.getWrittenBytes();
			receivedBytes = testClient.getReceivedBytes();
		}

		sum = System.currentTimeMillis() - start;
		// elapsed is passed in seconds, e.g. 2,500 ms becomes 2.5.
		printThroughputSummary(config, requestStatistics, responseStatistics, writtenBytes, receivedBytes, sum / 1000.0);
		printPerformanceSummary(config, requestStatistics, responseStatistics);
		printDistributionSummary(config, requestStatistics, responseStatistics);
	}

	private static void printThroughputSummary(TestClientConfiguration config, TestClientStatistics requestStatistics, TestClientStatistics responseStatistics, long writtenBytes, long receivedBytes, double elapsed) {
		logInfo();
		logInfo("Throughput summary");
		logInfo("==================");
		// Transactions per second is loops divided by elapsed seconds, e.g. 5,000 loops in 2.50 s
		// gives 2,000 tps.
		logInfo(String.format("%,d trx send in %,.2f s, resulting in %,.0f tps", config.getLoops(), elapsed, config.getLoops() / elapsed));
		String written = String.format("%,d", writtenBytes);
		String received = String.format("%,d", receivedBytes);
		int length = Math.max(written.length(), received.length());
		if (config.checkTime()) {
			double divisor = 1024.0;
			String unit = "KB";
			// If either byte count exceeds 1 MiB both are shown in MB, e.g. 3,145,728 bytes over
			// 1.00 s prints 3.00 MB/s.
			if (writtenBytes > 1024 * 1024 || receivedBytes > 1024 * 1024) {
				divisor *= 1024;
				unit = "MB";
			}
			// The statistic sums are treated as milliseconds and converted to seconds here.
			double writtenSeconds = requestStatistics.getSum() / 1000.0;
			double receivedSeconds = responseStatistics.getSum() / 1000.0;
			// A zero sum is replaced by 1 to avoid dividing by zero, so the speed then shows the
			// plain byte amount in the chosen unit.
			double writtenDivisor = writtenSeconds == 0 ? 1.0 : writtenSeconds;
			double receivedDivisor = receivedSeconds == 0 ? 1.0 : receivedSeconds;
			String writtenSpeed = String.format("%,.2f", writtenBytes / divisor / writtenDivisor);
			String receivedSpeed = String.format("%,.2f", receivedBytes / divisor / receivedDivisor);
			int lengthSpeed = Math.max(writtenSpeed.length(), receivedSpeed.length());
			// Column widths come from the wider of the two values so the written and received
			// lines align.
			int lengthSeconds = Math.max(String.format("%,.2f", writtenSeconds).length(), String.format("%,.2f", receivedSeconds).length());
			logInfo(String.format("bytes written:  %" + length + "s in %," + lengthSeconds + ".2f s (%" + lengthSpeed + "s %s/s)", written, writtenSeconds, writtenSpeed, unit));
			logInfo(String.format("bytes received: %" + length + "s in %," + lengthSeconds + ".2f s (%" + lengthSpeed + "s %s/s)", received, receivedSeconds, receivedSpeed, unit));

		} else {
			logInfo(String.format("bytes written:  %" + length + "s", written));
			logInfo(String.format("bytes received: %" + length + "s", received));
		}
	}

	private static void printPerformanceSummary(TestClientConfiguration config, TestClientStatistics requestStatistics, TestClientStatistics responseStatistics) {
		if (config.checkTime()) {
			logInfo();
			logInfo("Performance summary");
			logInfo("===================");
			logInfo("                tps      avg      min       max         sum");
			logInfo("  ---------------------------------------------------------");
			logInfo(String.format("   Request: %,7d  %,7.2f  %,7.2f  %,8.2f  %,10.2f", requestStatistics.getTps(), requestStatistics.getAvg(), requestStatistics.getMin(), requestStatistics.getMax(), requestStatistics.getSum()));
			logInfo(String.format("  Response: %,7d  %,7.2f  %,7.2f  %,8.2f  %,10.2f", responseStatistics.getTps(), responseStatistics.getAvg(), responseStatistics.getMin(), responseStatistics.getMax(), responseStatistics.getSum()));
		}
	}

	private static void printDistributionSummary(TestClientConfiguration config, TestClientStatistics requestStatistics, TestClientStatistics responseStatistics) {
		if (config.checkTime()) {
			logInfo();
			logInfo("Distribution summary");
			logInfo("====================");
			int[] limits = config.getDistribution();
			// Both distributions share the configured limits, so their columns line up under one
			// header.
			int[] requestDistribution = getDistribution(limits, requestStatistics.getCounters());
			int[] responseDistribution = getDistribution(limits, responseStatistics.getCounters());
			StringBuilder report = new StringBuilder("            ");
			StringBuilder bar = new StringBuilder("  ----------");
			StringBuilder request = new StringBuilder("   Request: ");
			StringBuilder response = new StringBuilder("  Response: ");
			for (int l = 0; l < limits.length; l++) {
				// Each header reads like "<5ms", right-aligned in 10 characters to match the count
				// columns.
				report.append(String.format("%10s", "<" + limits[l] + "ms"));
				bar.append("----------");
				request.append(String.format("%,10d", requestDistribution[l]));
				response.append(String.format("%,10d", responseDistribution[l]));
			}
			report.append(String.format("%10s", ">" + String.format("%,dms", TestClientStatistics.LIMIT)));
			bar.append("----------");
			// The last column counts samples above TestClientStatistics.LIMIT, taken directly from
			// the statistics rather than from the counters.
			request.append(String.format("%,10d", requestStatistics.getGreaterLimit()));
			response.append(String.format("%,10d", responseStatistics.getGreaterLimit()));
			logInfo(report.toString());
			logInfo(bar.toString());
			logInfo(request.toString());
			logInfo(response.toString());
		}
	}

	// Sums counters between consecutive limits, e.g. limits {1,5,10} give result[0]=counters[0],
	// result[1]=counters[1..4], result[2]=counters[5..9]. Limits must be ascending and no larger
	// than the counters array, or the inner loop adds nothing or runs past its end.
	private static int[] getDistribution(int[] limits, int[] counters) {
		int[] result = new int[limits.length];
		int start = 0;
		for (int l = 0; l < limits.length; l++) {
			for (int i = start; i < limits[l]; i++) {
				result[l] += counters[i];
			}
			start = limits[l];
		}
		return result;
	}

	@Override protected void printUsage() {
		logInfo("Generate data and send it to BriroDor-Server");
		logInfo();
		// The class name comes from getClass, so each subclass prints its own launch command.
		logInfo("java -classpath \"lib/rss.jar\" " + getClass().getName() + " [-i<testclient.ini>] [-h<host>] [-p<port>]");
		logInfo();
		logInfo("<testclient.ini>  Path and name of the test client initialisation file, default is testclient.ini");
		logInfo("<host>            Name or IP address of the BriroDor-Server, default is Host parameter in test client initialisation file");
		logInfo("<port>            IP port of the BriroDor-Server, default is value of Port parameter in test client initialisation file");
	}

	@Override public void run() {
		try {
			// Sets up response handling once per connection before the first loop number arrives.
			start();
			try {
				while (true) {
					// Blocks until the main thread hands over the next loop; the main thread
					// interrupts this wait after the last loop.
					Integer loop = mQueue.mRequest.take();
					try {
						process(loop);
					} finally {
						mQueue.mResponse.put(loop);
					}
				}
			} catch (InterruptedException e) {
				// interrupted by the main thread when all loops are sent
				stop();
			} catch (Throwable e) {
				// Any other failure still finishes and closes the connection before rethrowing; an
				// IOException lands in the outer catch and is logged, while others end the thread.
				stop();
				throw e;
			}
		} catch (IOException e) {
			logStackTrace(e);
		}
	}

	// Called once per loop; in sync mode the output is flushed after it returns.
	protected abstract void writeRequest(OutputStream outputStream) throws IOException;

	// Called once by stop after the last loop, before the optional end-of-transmission byte.
	protected abstract void finishRequest(OutputStream outputStream) throws IOException;

	// Must return false when no further response can be read; the response loops stop on false.
	protected abstract boolean readResponse(InputStream inputStream) throws IOException;

	// These accessors expose the configured auto data so subclasses can build their requests from
	// it.
	protected String getProject() {
		return mConfig.getAutoData().getProject();
	}

	protected String getRevision() {
		return mConfig.getAutoData().getRevision();
	}

	protected String[] getFieldNames() {
		return mConfig.getAutoData().getNames();
	}

	protected String[] getFieldValues() {
		return mConfig.getAutoData().getValues();
	}

	protected int getClientId() {
		return mClientId;
	}

	// Socket options are set before connecting; if setting one fails, the effective value is
	// compared and a mismatch is only logged.
	private void connect() throws IOException {
		if (mConfig.useSSL()) {
			mSocket = SSLSocketFactory.getDefault().createSocket();
			SSLParameters sslParameters = ((SSLSocket) mSocket).getSSLParameters();
			// HTTPS endpoint identification makes the TLS handshake check the server certificate
			// against the host name.
			sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) mSocket).setSSLParameters(sslParameters);
		} else {
			mSocket = new Socket();
		}
		try {
			try {
				mSocket.setReuseAddress(mConfig.isReuseAddress());
			} catch (SocketException e) {
				// the effective value is checked below
			} finally {
				try {
					if (mConfig.isReuseAddress() != mSocket.getReuseAddress()) {
						logInfo("cannot change SO_REUSEADDR to " + mConfig.isReuseAddress());
					}
				} catch (SocketException e2) {
				}
			}
			try {
				mSocket.setTcpNoDelay(mConfig.isTcpNoDelay());
			} catch (SocketException e) {
				// the effective value is checked below
			} finally {
				try {
					if (mConfig.isTcpNoDelay() != mSocket.getTcpNoDelay()) {
						logInfo("cannot change TCP_NODELAY to " + mConfig.isTcpNoDelay());
					}
				} catch (SocketException e2) {
				}
			}
			mSocket.connect(new InetSocketAddress(mConfig.getHost(), mConfig.getPort()));
			// Counting wraps the buffer, so written bytes are counted when handed to the buffer,
			// not when flushed to the socket.
			mOutputStream = new LoggingOutputStream(new BufferedOutputStream(mSocket.getOutputStream()), mConfig.showRequest());
			mInputStream = new LoggingInputStream(new BufferedInputStream(mSocket.getInputStream()), mConfig.showResponse());
		} catch (IOException e) {
			// On any setup failure the socket is closed and cleared before rethrowing, so no
			// half-open connection is kept.
			mSocket.close();
			mSocket = null;
			throw e;
		}
		// The host is resolved again only to build the log message, showing the address in
		// brackets when it differs from the name.
		InetAddress address = InetAddress.getByName(mConfig.getHost());
		String hostName = address.getHostName();
		String hostAddress = address.getHostAddress();
		String info = hostName;
		if (!hostAddress.equals(hostName)) {
			info += "(" + hostAddress + ")";
		}
		info += ":" + mConfig.getPort();
		logInfo("connected to " + info + " with local port " + mSocket.getLocalPort());
	}

	// Async mode reads responses on a separate daemon thread named after the caller; sync mode
	// keeps a handler that process calls inline; sending-only mode creates neither.
	private void start() {
		if (!mConfig.isSendingOnly()) {
			if (mConfig.isAsync()) {
				mResponseThread = new Thread(
					new ResponseHandler(this, mInputStream, mResponseStatistics, mConfig.getLoops()),
					Thread.currentThread().getName() + "/" + ResponseHandler.class.getSimpleName());
				mResponseThread.setDaemon(true);
				mResponseThread.start();
			} else {
				mResponseHandler = new ResponseHandler(this, mInputStream, mResponseStatistics, mConfig.getLoops());
			}
		}
	}

	@SuppressWarnings("BusyWait") private void process(int loop) throws IOException {
		if (mConfig.checkTime()) {
			// The measured time covers writing and, in sync mode, the flush; in async mode nothing
			// is flushed here, so it covers only writing into the buffer.
			long start = System.nanoTime();
			writeRequest(mOutputStream);
			if (!mConfig.isAsync()) {
				mOutputStream.flush();
			}
			mRequestStatistics.setNanos(System.nanoTime() - start);
		} else {
			writeRequest(mOutputStream);
			if (!mConfig.isAsync()) {
				mOutputStream.flush();
			}
		}
		// Sync mode reads the matching response through the handler so its time is recorded in the
		// response statistics.
		if (!mConfig.isSendingOnly() && !mConfig.isAsync()) {
			mResponseHandler.readResponse();
		}

		// Progress is logged every showLoop loops and at the last one, e.g. showLoop 1000 with
		// 2500 loops logs 1000 (40%), 2000 (80%) and 2500 (100%).
		if (mConfig.getShowLoop() > 0 && (loop % mConfig.getShowLoop() == 0 || loop == mConfig.getLoops())) {
			logInfo(String.format(mLoopFormat, loop, mConfig.getLoops(), loop * 100 / mConfig.getLoops()));
		}
	}

	// The order matters: finish the request stream, send the optional end byte, flush, half-close
	// output so the server sees the end, then collect the remaining responses; the socket is
	// closed even if any step fails.
	private void stop() throws IOException {
		try {
			finishRequest(mOutputStream);
			if (mConfig.getEotByte() != null) {
				mOutputStream.write(mConfig.getEotByte());
			}
			mOutputStream.flush();
			try {
				// SSL sockets throw UnsupportedOperationException here, so the server is not
				// signalled by a half-close in TLS mode.
				mSocket.shutdownOutput();
			} catch (UnsupportedOperationException e) {
				// not supported by SSL sockets
			}
			if (!mConfig.isSendingOnly()) {
				if (mConfig.isAsync()) {
					try {
						// Waits until the response thread has read all expected responses and
						// drained the stream.
						mResponseThread.join();
					} catch (InterruptedException e) {
						logStackTrace(e);
					}
				} else {
					// Sync mode drains any responses still pending after the last request.
					mResponseHandler.readUntilEnd();
				}
			}
		} finally {
			mSocket.close();
		}
	}

	private long getWrittenBytes() {
		return mOutputStream.getWrittenBytes();
	}

	private long getReceivedBytes() {
		return mInputStream.getReadBytes();
	}

	private final TestClientConfiguration mConfig;
	// Null when only one connection is used.
	private final TestClientQueue mQueue;
	private final String mLoopFormat;
	private final int mClientId;
	private TestClientStatistics mRequestStatistics = null;
	private TestClientStatistics mResponseStatistics = null;
	private Socket mSocket;
	private LoggingInputStream mInputStream;
	private LoggingOutputStream mOutputStream;
	// Set only in sync mode, while mResponseThread is set only in async mode; start assigns
	// exactly one of them unless sending only.
	private ResponseHandler mResponseHandler = null;
	private Thread mResponseThread = null;

	// Only write(int) is overridden; FilterOutputStream routes array writes through it byte by
	// byte, so every byte is counted and optionally logged.
	private static final class LoggingOutputStream extends FilterOutputStream {
		private LoggingOutputStream(OutputStream outputStream, boolean log) {
			super(outputStream);
			mLog = log;
		}

		@Override public void write(int b) throws IOException {
			super.write(b);
			if (mLog) logData(b);
			mWrittenBytes++;
		}

		private long getWrittenBytes() {
			return mWrittenBytes;
		}

		private final boolean mLog;
		private long mWrittenBytes = 0;
	}

	// Both read forms are overridden because the buffered reader beneath may be read either way;
	// end of stream (-1) is neither counted nor logged.
	private static final class LoggingInputStream extends FilterInputStream {
		private LoggingInputStream(InputStream inputStream, boolean log) {
			super(inputStream);
			mLog = log;
		}

		@Override public int read() throws IOException {
			int b = super.read();
			if (b != -1) {
				if (mLog) logData(b);
				mReadBytes++;
			}
			return b;
		}

		@Override public int read(byte[] bytes, int offset, int length) throws IOException {
			int readBytes = super.read(bytes, offset, length);
			if (readBytes != -1) {
				if (mLog) logData(bytes, offset, readBytes);
				mReadBytes += readBytes;
			}
			return readBytes;
		}

		private long getReadBytes() {
			return mReadBytes;
		}

		private final boolean mLog;
		private long mReadBytes = 0;
	}

	// Each SynchronousQueue has no capacity, so put and take meet directly; fairness hands loop
	// numbers to waiting workers in arrival order.
	public static class TestClientQueue {
		private TestClientQueue() {
		}

		private final BlockingQueue<Integer> mRequest = new SynchronousQueue<Integer>(true);
		private final BlockingQueue<Integer> mResponse = new SynchronousQueue<Integer>(true);
	}

	private static final class ResponseHandler implements Runnable {
		private ResponseHandler(AbstractTestClient testClient, InputStream inputStream, TestClientStatistics statistics, int requestCount) {
			mTestClient = testClient;
			mInputStream = inputStream;
			mStatistics = statistics;
			mRequestCount = requestCount;
		}

		/**
		 * Reads up to the expected number of responses, timing each, stops early when one cannot
		 * be read, then drains anything left.
		 */
		@Override public void run() {
			try {
				for (int l = 0; l < mRequestCount; l++) {
					if (!readResponse()) {
						break;
					}
				}
				readUntilEnd();
			} catch (IOException e) {
				logStackTrace(e);
			}
		}

		/**
		 * Only responses that are read successfully are timed and recorded.
		 */
		private boolean readResponse() throws IOException {
			long start;
			if (mStatistics != null) {
				start = System.nanoTime();
				if (mTestClient.readResponse(mInputStream)) {
					mStatistics.setNanos(System.nanoTime() - start);
					return true;
				} else {
					return false;
				}
			} else {
				return mTestClient.readResponse(mInputStream);
			}
		}

		/**
		 * Keeps reading until the subclass reports no further response, typically at end of
		 * stream.
		 */
		private void readUntilEnd() throws IOException {
			while (mTestClient.readResponse(mInputStream)) {
			}
		}

		private final AbstractTestClient mTestClient;
		private final InputStream mInputStream;
		private final TestClientStatistics mStatistics;
		private final int mRequestCount;
	}
}
