package com.brirodor.server.plugin.core;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessageProperties;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.logging.TransactionLogger;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.performance.PerformanceCounterManager;
import com.brirodor.shared.configuration.Resource;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implements a plugin interface with some common functionality that is customizable by a subclass.
 * Error handling, logging, performance measuring are handled by {@code AbstractPlugin}.
 * 
 * @param <T> If another plugin is calling this plugin then {@code T} is matching the result type
 * of {@code onProcess(Transaction)}. Otherwise {@code T} is {@code Void}.
 * 
 */
public abstract class AbstractPlugin<T> implements Plugin<T> {

	// --------------------------------------------------------------------------------------------

	/** the configuration */
	private final PluginConfiguration mConfig;

	/** the server project */
	private final String mServerProject;

	/** the name of this plugin */
	private final String mName;

	/** the prefix of log messages */
	protected final String mLogMsgPrefix;

	/** the full name of this plugin */
	private final String mFullName;

	/** if true then an exception is thrown if this plugin fails */
	private final boolean mAbortOnError;

	/** the resources used by this plugin */
	private final Set<Resource> mResources;

	/** the logger */
	private final Logger mLogger;

	/** the transaction logger */
	private final TransactionLogger mTrxLogger;

	/** measuring the performance */
	protected PerformanceCounter mPerformanceCounter;

	/** the "model" plugin (i.e. the one created by the factory); copies keep the reference to it */
	protected final AbstractPlugin<T> mModel;

	// --------------------------------------------------------------------------------------------

	/**
	 * Constructor
	 * 
	 * @param cfg the plugin configuration
	 */
	@SuppressWarnings("all") // unchecked assigment of "this"
	public AbstractPlugin(PluginConfiguration cfg) {
		// isPCEnabled() is called below, before any subclass field is set, so overrides must
		// return a constant.
		assert cfg != null;

    	mConfig = cfg;
    	mServerProject = cfg.getServerProject();
    	mName = cfg.getPluginName();
    	// Example: name "Score", project "P1" gives "[Score] on project 'P1': ".
    	mLogMsgPrefix = "[" + mName + "] on project '" + mServerProject + "': ";
    	mAbortOnError = cfg.abortOnError();
    	// Example: "com.brirodor.server.plugin.P1.ConditionListPlugin.Score.0.1" for project P1,
    	// name Score, position 0.1.
    	mFullName = String.format("com.brirodor.server.plugin.%s.%s.%s.%s", mServerProject, getClass().getSimpleName(), mName, cfg.getPluginPos());

    	mResources = new HashSet<>();

    	// The logger name puts class, name and project in a different order than mFullName.
    	mLogger = Logger.getLogger(String.format("com.brirodor.server.plugin.%s.%s.%s.%s", getClass().getSimpleName(), mName, mServerProject, cfg.getPluginPos()));
    	mTrxLogger = new TransactionLogger(mFullName);
    	mPerformanceCounter = isPCEnabled() ? PerformanceCounterManager.getInstance(mFullName) : PerformanceCounterManager.getDisabledInstance();
    	// Set only here; clones keep this value, so every copy points back to the plugin built by
    	// the constructor.
    	mModel = this;
    }

	@SuppressWarnings("unchecked") // cast of the cloned Object to AbstractPlugin<T>
    @Override
    public AbstractPlugin<T> copy() throws CheckedPluginException, InterruptedException {
		try {
			// The clone shares all other fields with this plugin unless a subclass replaces them;
			// only the counter gets its own copy.
			AbstractPlugin<T> copy = (AbstractPlugin<T>)clone();
			copy.mPerformanceCounter = mPerformanceCounter.copy();
			return copy;
		} catch (CloneNotSupportedException e) {
			// Plugin extends Cloneable, so this is wrapped unchecked rather than declared.
			throw new RuntimeException(e.getMessage());
		}
    }

    @Override
    public void terminate() {
    	// Only the model logs its counter, so terminating copies adds no extra log output.
    	if (this == mModel) {
    		mPerformanceCounter.log();
    	}
    }

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getFullName() {
		return mFullName;
	}

	/**
	 * @return the plugin configuration
	 */
	public PluginConfiguration getPluginConfig() {
		return mConfig;
	}

	/**
	 * @return the server project
	 */
	protected String getServerProject() {
		return mServerProject;
	}

	/**
	 * Registers a resource. If the resource is modified then the plugin will be also reloaded.
	 * 
	 * @param resource the resource
	 */
	protected void registerResource(Resource resource) {
		// Guarded by the same lock as the iteration in isModified, so registering during that
		// check cannot break the loop.
		synchronized (mResources) {
			mResources.add(resource);
		}
	}

	@Override
	public boolean isModified(PluginConfiguration newCfg) {
		if (!mConfig.equalsEntries(newCfg)) {
			return true;
		}

		synchronized (mResources) {
			for (Resource r : mResources) {
				if (r.isModified(newCfg)) {
					return true;
				}
			}
		}

		// Reached only when nothing changed and the plugin is kept; the used parameters of the
		// current configuration are merged into the new one.
		newCfg.mergeUsedParameters(mConfig);

		return false;
	}

	/**
	 * @see	Plugin#process(Transaction)
	 */
	@Override
    public T process(Transaction c) throws CheckedPluginException, InterruptedException {

		// The counter is started before onProcess and stopped in finally, so failing or
		// interrupted calls are measured too.
		mPerformanceCounter.start();

        try {
        	return onProcess(c);
        } finally {
        	mPerformanceCounter.stop();
        }
    }

    /**
     * Processes plugin specific tasks. This method is called by {@code process(Transaction)}
     * which is overridden by {@code AbstractPlugin}.
     * Returns the result of processing.
     * @param c the current transaction
     * @return the result of processing if there is not error; otherwise the return value is/will be ignored
     * @throws CheckedPluginException in case of an error: in this case the return value is/will be ignored
     */
    abstract public T onProcess(Transaction c) throws CheckedPluginException, InterruptedException;

    /**
     * Handles an error: logging etc. (i.e. a configuration not found) it doesn't need additional error handling (i.e. throw exception).
     * 
     * @param trx the current transaction
     * @param errorMsg the error message
     * @throws CheckedPluginException if exception is configured (by "AbortOnError=true" then throws this exceptions after logging)
     */
    public void handleError(Transaction trx, String errorMsg) throws CheckedPluginException {
     	final String msg = getLogMsg(errorMsg);

    	// The message is put on the transaction before the abort decision, so it is recorded in
    	// both cases.
    	trx.setErrorMsg(msg);
    	
		if (mTrxLogger.isEnabledFor(LogLevel.ERROR)) {
			mTrxLogger.log(LogLevel.ERROR, new LogMessageProperties(trx.getValues()), msg);
		}

        // When aborting, the server logger below is skipped; the message then travels only in the
        // exception, the transaction and the transaction log.
        if (mAbortOnError) {
        	throw new CheckedPluginException(msg);
        }

		if (mLogger.isEnabledFor(LogLevel.ERROR)) {
			mLogger.log(LogLevel.ERROR, LogCode.SRV_2000, (Object)msg); // cast to object because varargs String is ambiguous
		}
	}

	@Override
	public String toString() {
		return mName;
	}

	protected Logger getLogger() {
		return mLogger;
	}

	protected void logTrace(String message) {
		log(LogLevel.TRACE, message);
	}

	protected void logDebug(String message) {
		log(LogLevel.DEBUG, message);
	}

	protected void logInfo(String message) {
		log(LogLevel.INFO, message);
	}

	protected void logWarn(String message) {
		log(LogLevel.WARN, message);
	}

	protected void logError(String message) {
		log(LogLevel.ERROR, message);
	}

	protected void logFatal(String message, Throwable exception) {
		// The stack trace is appended after a line break to the same message, not logged
		// separately.
		log(LogLevel.FATAL, message + "\n" + SysTool.getStackTrace(exception));
	}

	private void log(LogLevel level, String message) {
		if (mLogger.isEnabledFor(level)) {
			mLogger.log(level, LogCode.SRV_2000, (Object)getLogMsg(message)); // cast to object because varargs String is ambiguous
		}
	}

	protected boolean isTraceEnabled() {
		return mLogger.isTraceEnabled();
	}

	protected boolean isDebugEnabled() {
		return mLogger.isDebugEnabled();
	}

	protected boolean isInfoEnabled() {
		return mLogger.isInfoEnabled();
	}

	protected boolean isWarnEnabled() {
		return mLogger.isWarnEnabled();
	}

	protected boolean isPCEnabled() {
		return true;
	}

	/**
	 * @return the transaction logger
	 */
	protected TransactionLogger getTrxLogger() {
		return mTrxLogger;
	}

	protected void logTrace(Transaction c, String message) {
		log(LogLevel.TRACE, message, c);
	}

	protected void logDebug(Transaction c, String message) {
		log(LogLevel.DEBUG, message, c);
	}

	protected void logInfo(Transaction c, String message) {
		log(LogLevel.INFO, message, c);
	}

	protected void logWarn(Transaction c, String message) {
		log(LogLevel.WARN, message, c);
	}

	protected void logError(Transaction c, String message) {
		log(LogLevel.ERROR, message, c);
	}

	protected void logFatal(Transaction c, String message, Throwable exception) {
		log(LogLevel.FATAL, message + "\n" + SysTool.getStackTrace(exception), c);
	}

	/**
	 * Writes to both loggers, each checked against its own level; the transaction log also gets
	 * the transaction values.
	 */
	private void log(LogLevel level, String message, Transaction c) {
		if (mLogger.isEnabledFor(level)) {
			mLogger.log(level, LogCode.SRV_2000, (Object)getLogMsg(message)); // cast to object because varargs String is ambiguous
		}
		if (mTrxLogger.isEnabledFor(level)) {
			mTrxLogger.log(level, new LogMessageProperties(c.getValues()), getLogMsg(message));
		}
	}

	/**
	 * Returns the message for logging including the prefix of this instance.
	 * 
	 * @param message the orginal (raw) message
	 * @return the message with prefix
	 */
	private String getLogMsg(String message) {
		return mLogMsgPrefix + message;
	}

}
