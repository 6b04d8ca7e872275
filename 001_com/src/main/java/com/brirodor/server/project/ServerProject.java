/*
 * Holds one configured processing project and runs transactions through its plugins. The
 * package-level constructor reads the entry's keys, and load() then builds a SequencePlugin that
 * wraps the parsed plugin list, so load() must run before handleTrx(). The instance built from
 * configuration is the model, and copy() makes working copies that share the model's
 * configuration, revision, dependent-project set and copy counter. Each copy gets its own
 * performance counter, termination flag and plugin chain. terminate() runs at most once per
 * instance, and only the model unregisters from CUC pool events.
 */
package com.brirodor.server.project;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolOperationalEvent;
import com.brirodor.server.cuc.pool.CucPoolOperationalEventListener;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.performance.PerformanceCounterManager;
import com.brirodor.server.plugin.core.BadPluginException;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.Plugin;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.core.PluginParser;
import com.brirodor.server.plugin.workflow.SequencePlugin;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.util.CopyException;
import com.brirodor.shared.util.Reusable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A processing project.
 * 
 * Configuration:
 * 
 * <pre>
 * [Entry]
 *   Enable=T/F
 *   Project=&lt;name&gt;
 *   Cuc=&lt;name&gt;
 *   Plugins=P1,P2,...
 * </pre>
 * 
 * Global ServerProject are used to create working ServerProject copies (@see copy).
 */
public class ServerProject implements Reusable<ServerProject>, CucPoolOperationalEventListener {

	private static final Logger LOG = Logger.getLogger(ServerProject.class);

	// Configuration

	private static final String CFG_KEY_PROJECT = "Project";
	private static final String CFG_KEY_ENABLE = "Enable";
	private static final String CFG_KEY_CUC = "Cuc";
	private static final String CFG_KEY_PLUGINS = "Plugins";

	/**
	 * Shared empty list returned by getPlugins() while no plugin chain is loaded.
	 */
	private static final List<Plugin<?>> NO_PLUGIN = Collections.emptyList();
	
	/**
	 * Kept so that load() can parse the plugin list and isModified() can compare entries.
	 */
	private final Configuration mConfig;

	// Members

	private final boolean mEnabled;
	private final String mProject;
	private final String mCucName;
	private final String mPluginList;
	/**
	 * Set to this in the constructor; the shallow clone in copy() leaves every copy pointing at
	 * the same model.
	 */
	private final ServerProject mModel;

	/**
	 * Synchronized because copies share this set with the model.
	 */
	private final Set<String> mDependentProjects = Collections.synchronizedSet(new HashSet<String>());
	private final AtomicInteger mRevision = new AtomicInteger();
	/**
	 * Starts at 1 to count the model itself, and is shared by all clones. For example, one copy
	 * raises it to 2, and terminating that copy brings it back to 1.
	 */
	private final AtomicInteger mCopyCount = new AtomicInteger(1);

	private SequencePlugin mMainPlugin;
	private PerformanceCounter mPerformanceCounter;
	/**
	 * Replaced in copy() so that each copy can be terminated once, on its own.
	 */
	private AtomicBoolean mIsTerminated;

	/**
	 * Create a ServerProject.
	 *
	 * @param configuration configuration for this project, not null
	 * @throws ConfigurationException if configuration is invalid
	 */
	ServerProject(Configuration configuration) throws ConfigurationException {

		this.mConfig = configuration;
		this.mEnabled = configuration.getValue(CFG_KEY_ENABLE, false);
		this.mProject = configuration.getTrimmedRequiredValue(CFG_KEY_PROJECT);
		this.mCucName = configuration.getTrimmedValue(CFG_KEY_CUC);
		// An empty default lets load() parse a project with no Plugins key.
		this.mPluginList = configuration.getValue(CFG_KEY_PLUGINS, "");
		// The counter name is built from the project name, so project X uses
		// "com.brirodor.server.project.X".
		this.mPerformanceCounter = PerformanceCounterManager.getInstance("com.brirodor.server.project." + mProject);
		this.mIsTerminated = new AtomicBoolean();

		mModel = this; // model is this

	}

	/**
	 * Loads the plugins of an enabled project, if not yet loaded.
	 *
	 * @throws BadProjectException if the plugin configuration is invalid
	 */
	void load() throws BadProjectException, InterruptedException {
		
		// Load plugin

		if (mEnabled) {
			// Guards against a second load() replacing a chain that is already built.
			if (mMainPlugin == null) {
				try {
					// parse plugin list and wrap the plugins in a sequence plugin
					List<Plugin<?>> plugins = PluginParser.parse(mProject, mConfig.getProfile(), mPluginList, null);
					mMainPlugin = new SequencePlugin(new PluginConfiguration(
							mConfig.getProfile(), "Sequence", mProject), 
							plugins.toArray(new Plugin<?>[0]));
				} catch (BadPluginException e) {
					throw new BadProjectException(mProject, e.getMessage());
				} catch (ConfigurationException e) {
					throw new BadProjectException(mProject, e.getMessage());
				}
				
				// Only a project with a Cuc key registers, and only the model loads, so a project
				// registers once.
				if (mCucName != null) {
					// listen for CUC pool changes to warn about a missing CUC
					CucPool.getInstance().addOperationalEventListener(this);
				}
			}
		}

	}

	/*
	 * @see com.brirodor.shared.util.Reusable#copy()
	 */
	@Override
	public ServerProject copy() throws CopyException {
		try {

			// The clone shares every field that is not reassigned below, including mCopyCount and
			// mModel.
			ServerProject copy = (ServerProject) clone();

			copy.mPerformanceCounter = mPerformanceCounter.copy();
			copy.mIsTerminated = new AtomicBoolean();

			if (mMainPlugin != null) {
				// Each copy gets its own plugin chain instead of sharing the model's plugin
				// instances.
				copy.mMainPlugin = (SequencePlugin) mMainPlugin.copy();
			}
			
			int copies = mCopyCount.incrementAndGet();
			if (LOG.isDebugEnabled()) {
				LOG.log(LogCode.DBG_DEBUG, "created one copy of project '" + this + "', now " + copies + " copies");
			}
			
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		} catch (CheckedPluginException e) {
			throw new CopyException(new BadProjectException(mProject, e.getMessage()));
		} catch (InterruptedException e) {
			throw new CopyException(e);
		}
	}

	// terminate

	@Override
	public void terminate() {

		// getAndSet makes a repeated call return early, so the shared copy count drops only once
		// per instance.
		if (mIsTerminated.getAndSet(true)) {
			return;
		}
		
		int copies = mCopyCount.decrementAndGet();
		if (LOG.isDebugEnabled()) {
			LOG.log(LogCode.DBG_DEBUG, "terminated one copy of project '" + this + "', now " + copies + " copies");
		}

		if (mMainPlugin != null) {
			mMainPlugin.terminate();
		}

		// Copies never registered a listener, so only the model removes it.
		if (this == mModel) {
			if (mCucName != null) {
				// stop listening for CUC pool changes
				CucPool.getInstance().removeOperationalEventListener(this);
			}
		}

		mPerformanceCounter.log();

	}

	// process a transaction
	
	public void handleTrx(Transaction trx) throws InterruptedException {
		
		if (mCucName != null) {
			trx.setCucName(mCucName);
		}
		
		// The counter brackets only the plugin processing, after the CUC name has been put on the
		// transaction.
		try {
			mPerformanceCounter.start();
			mMainPlugin.process(trx);
			mPerformanceCounter.stop();
		} catch (CheckedPluginException e) {
			LOG.log(LogCode.SRV_1900, mProject, e.getMessage());
		}

	}

	// isModified

	/**
	 * Check if project is modified compared to the supplied configuration.
	 */
	public boolean isModified(Configuration configuration) {
		// Differing configuration entries count as a change at once; otherwise the plugins are
		// asked with a fresh Sequence configuration, and an unloaded project reports no change.
		if (!configuration.equalsEntries(mConfig)) {
			return true;
		} else {
			try {
				return (mMainPlugin == null ? false : mMainPlugin.isModified(new PluginConfiguration(
						configuration.getProfile(), "Sequence", mProject)));
			} catch (ConfigurationException e) {
				// ConfigurationException is checked, so it is wrapped to keep the signature of
				// isModified() free of it.
				throw new RuntimeException(e);
			}
		}
	}

	// getPlugins

	/**
	 * @return the plugins
	 */
	public List<Plugin<?>> getPlugins() {
		// Returns the sequence's inner plugins, not the sequence wrapper itself.
		return (mMainPlugin == null ? NO_PLUGIN : mMainPlugin.getPlugins());
	}

	// isEnabled

	public boolean isEnabled() {
		return mEnabled;
	}

	// getName

	public String getName() {
		return mProject;
	}

	// dependentProjects

	/**
	 * @return the dependentProjects
	 */
	public Set<String> getDependentProjects() {
		// Returns the live shared set, so a caller's changes are seen by the model and by every
		// copy.
		return mDependentProjects;
	}

	// Revision

	public int getRevision() {
		return mRevision.get();
	}

	public void setRevision(int revision) {
		mRevision.set(revision);
	}

	// getModel

	/**
	 * @return the model
	 */
	public ServerProject getModel() {
		return mModel;
	}

	// toString

	@Override
	public String toString() {
		return mProject + "(" + mRevision.get() + ")";
	}

	/*
	 * @see com.brirodor.server.cuc.pool.CucPoolOperationalEventListener#onEvent(com.brirodor.server.cuc.pool.CucPoolOperationalEvent, java.util.Set)
	 */
	@Override
	public void onEvent(CucPoolOperationalEvent event, Set<String> cucSet) {
		switch (event) {
		case AFTER_INIT:
			// After the pool initialises, a warning is logged when the set lacks this project's
			// CUC name.
			if (!cucSet.contains(mCucName)) {
				LOG.log(LogCode.SRV_1901, mProject, mCucName);
			}
			break;
		case AFTER_REMOVE:
			// After a removal, a warning is logged when the event's set includes this project's
			// CUC name.
			if (cucSet.contains(mCucName)) {
				LOG.log(LogCode.SRV_1902, mProject, mCucName);
			}
			break;
		default:
			// no action at this point
			break;
		}
	}

}
