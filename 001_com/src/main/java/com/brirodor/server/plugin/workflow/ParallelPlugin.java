/*
 * Runs two child plugins at once for one transaction: the spawned plugin works on a copy of the
 * transaction on a background thread, while the main plugin runs on the caller's thread. After the
 * main plugin returns, onProcess waits for the spawned task, with an optional Timeout. It then
 * copies the listed variables, with their defaulted and consumed flags, back into the caller's
 * transaction. If the Timeout is hit, the wait is handed to a second pool, which keeps waiting up
 * to SecondTimeout, logs the outcome and cancels the task if it is still unfinished. copy() gives
 * each copy its own executors, and terminate() drains both of them.
 */
package com.brirodor.server.plugin.workflow;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.plugin.core.AbstractCompositePlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ParallelPlugin extends AbstractCompositePlugin<Void> {

	/** Timeout for spawned process in milliseconds. */
	private static final String CFG_TIMEOUT = "Timeout";
	
	/**
	 * Capacity of the queue of follow-up waits for timed-out tasks; the default is 100.
	 */
	private static final String CFG_TIMEOUT_QUEUE_SIZE = "TimeoutQueueSize";
	/**
	 * Milliseconds the follow-up wait allows after the first timeout; 0 means no limit, and the
	 * default of 600000 is ten minutes.
	 */
	private static final String CFG_SECOND_TIMEOUT = "SecondTimeout";
	
	
	
	/**
	 * Names of the variables copied back from the spawned transaction; with no varargs given, this
	 * is an empty array and nothing is copied.
	 */
	private final String[] mVarNames;
	private final long mTimeout;
	private final int mTimeoutQueueSize;
	private final long mSecondTimeout;
	
	/**
	 * Both children are read from mPlugins, so copy() must reassign them from the copy's own
	 * array.
	 */
	private Plugin<?> mMain;
	private Plugin<?> mSpawn;
	
	/**
	 * A single thread, so per instance at most one spawned process runs and later submissions
	 * queue behind it.
	 */
	private ExecutorService mExecutor;
	
	/**
	 * Stays null when Timeout is 0, because createTimeoutThreadPool reads mTimeout.
	 */
	private ThreadPoolExecutor mTimeoutThreadPool;
	
	
	
	
	/**
	 * Creates a <code>ParallelPlugin</code> for the specified main 
	 * <code>mainPlugin</code> and the spawned <code>spawnPlugin</code> 
	 * and the specified <code>configuration</code>.
	 * <p>
	 * Optionally, a list of <code>varNames</code> can be specified. 
	 * Returned values of the spawned process are written back to 
	 * the main process if the specified variable was set by the 
	 * spawned process.
	 * 
	 * @param configuration the configuration
	 * @param mainPlugin the main plugin
	 * @param spawnPlugin the plugin being spawned
	 * @param varNames optional list of variables to be written back from the spawned process
	 * @throws ConfigurationException thrown when configuration of this plugin is invalid
	 */
	public ParallelPlugin(PluginConfiguration configuration, Plugin<?> mainPlugin, Plugin<?> spawnPlugin, String... varNames) throws ConfigurationException {
		// Each child is wrapped first, so both slots of mPlugins hold a SequencePlugin.
		super(configuration, wrap(configuration, mainPlugin), wrap(configuration, spawnPlugin));
		
		mTimeout = configuration.getValue(CFG_TIMEOUT, 0);
		mTimeoutQueueSize = configuration.getValue(CFG_TIMEOUT_QUEUE_SIZE, 100);
		mSecondTimeout = configuration.getValue(CFG_SECOND_TIMEOUT, 600000);
		
		mMain = mPlugins[0];
		mSpawn = mPlugins[1];
		
		mVarNames = varNames;
		
		// mTimeout is already set at this point, which createTimeoutThreadPool needs to decide
		// whether a pool exists.
		mExecutor = Executors.newSingleThreadExecutor();
		mTimeoutThreadPool = createTimeoutThreadPool();
	}
	
	
	
	@Override
	public ParallelPlugin copy() throws CheckedPluginException, InterruptedException {
		ParallelPlugin plugin = (ParallelPlugin)super.copy();
		plugin.mMain = plugin.mPlugins[0];
		plugin.mSpawn = plugin.mPlugins[1];
		// Fresh executors, so a copy neither shares nor shuts down this instance's threads.
		plugin.mExecutor = Executors.newSingleThreadExecutor();
		plugin.mTimeoutThreadPool = plugin.createTimeoutThreadPool();
		return plugin;
	}


	
	@Override
	protected boolean isPCEnabled() {
		return true;
	}
	
	
	
	@Override
	public Void onProcess(Transaction transaction) throws CheckedPluginException, InterruptedException {
		
		
		// The spawned process gets its own transaction, so the two plugins never write to the same
		// one; results reach the caller only through mVarNames.
		final Transaction spawnedTrx = transaction.copy(Transaction.CopyStrategy.SYNC_PROCESSING);
		
		
		
		// Submitted before the main plugin starts, so both run concurrently.
		Future<?> task = mExecutor.submit(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				mSpawn.process(spawnedTrx);
				return null;
			}
		});
		
		
		try {
			
			// The counter is paused while the children run and the wait lasts, and it is resumed
			// in finally even when an exception escapes.
			mPerformanceCounter.pause();
			try {
				mMain.process(transaction);
				if (mTimeout > 0) {
					// The timeout runs from the end of the main plugin, not from submission: with
					// Timeout 5000 and a main run of 3000 ms, the spawned task may take up to 8000
					// ms in total.
					task.get(mTimeout, TimeUnit.MILLISECONDS);
				} else {
					task.get();
				}
			} finally {
				mPerformanceCounter.resume();
			}
			
			for (String s : mVarNames) {
				// Removed first, so if the spawned process left the variable null, the caller ends
				// up without it rather than keeping its own value.
				transaction.removeVariable(s);
				Object value = spawnedTrx.getValue(s);
				if (value != null) {
					transaction.set(s, value);
					// Defaulted and consumed flags are carried over only for values that were
					// actually returned.
					if (spawnedTrx.getDefaulted().contains(s)) {
						transaction.setDefaulted(s);
					}
					if (!spawnedTrx.getUnresolved().contains(s)) {
						transaction.setConsumed(s);
					}
				}
			}
		} catch (CheckedPluginException e) {
			// A failure in the main plugin or in the copy-back stops the spawned task with an
			// interrupt before rethrowing.
			task.cancel(true);
			throw e;
		} catch (ExecutionException e) {
			// Unwraps the cause so that callers see the original exception type thrown inside the
			// spawned process.
			if (e.getCause() instanceof CheckedPluginException) {
				throw (CheckedPluginException)e.getCause();
			} else if (e.getCause() instanceof InterruptedException) {
				throw (InterruptedException)e.getCause();
			} else if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException)e.getCause();
			} else {
				throw (Error)e.getCause();
			}
		}  catch (TimeoutException e) {
			// On a timeout, onProcess returns normally and copies no variables back; any later
			// result is only logged.
			logWarn("timeout occured in spawned process");
			// Uses the standard pool, so execute throws RejectedExecutionException once ten
			// threads are busy and the queue is full.
			mTimeoutThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (mSecondTimeout == 0) {
							task.get();
						} else {
							task.get(mSecondTimeout, TimeUnit.MILLISECONDS);
						}

						
						// Logs each spawned variable as key='value'; and drops the final
						// character, the trailing semicolon.
						StringBuilder builder = new StringBuilder();
						builder.append("Successfully completed timed out process. Result: ");
						for (Map.Entry<String, Object> e : spawnedTrx.getValues().entrySet()) {
							builder.append(e.getKey()).append("='").append(e.getValue()).append("';");
						}
						builder.deleteCharAt(builder.length() - 1);
						logInfo(builder.toString());
						
					} catch (InterruptedException e) {
						logError("event will be canceled because processing was interrupted");
					} catch (ExecutionException e) {
						logError("event will be canceled because timeout queue is busy");
					} catch (java.util.concurrent.TimeoutException e) {
						logError("event will be canceled because second timeout reached");
					} finally {
						// Whatever ended the wait, an unfinished task is cancelled with an
						// interrupt.
						if (!task.isDone()) {
							task.cancel(true);
						}
					}
				}
			});
		}
		return null;
	}

	
	
	/**
	 * A plugin that is already a SequencePlugin is used as is, so it is not nested twice.
	 */
	private static SequencePlugin wrap(PluginConfiguration configuration, Plugin<?> plugin) {
		return (plugin instanceof SequencePlugin) 
				? (SequencePlugin)plugin 
				: new SequencePlugin(configuration, plugin);
	}
	
	
	
	@Override
	public void terminate() {
		super.terminate();
		try {
			mExecutor.shutdown();
			// Waits without practical limit for a spawned task still running.
			mExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			// The pool is absent when Timeout is 0.
			if (mTimeoutThreadPool != null) {
				mTimeoutThreadPool.shutdown();
				mTimeoutThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
	
	
	
	// no timeout configured: timed out tasks can never occur, so no pool is needed
	private ThreadPoolExecutor createTimeoutThreadPool() {
		// One core thread and up to ten in total, with a 60 s keep-alive; threads beyond the first
		// start only once the bounded queue is full.
		return (mTimeout == 0 ? null :
			new ThreadPoolExecutor(1, 10, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(mTimeoutQueueSize))
		);
	}
}
