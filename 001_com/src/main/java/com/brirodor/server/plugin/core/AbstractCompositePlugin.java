package com.brirodor.server.plugin.core;

import com.brirodor.shared.configuration.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

/**
 * A composite plugin: transaction is forwarded to other "base" plugins.
 */
public abstract class AbstractCompositePlugin<T> extends AbstractPlugin<T> implements PluginComposite {

	// --------------------------------------------------------------------------------------------

	/** The plugins to which transaction values are forwarded */
	protected Plugin<?>[] mPlugins;

	/** The number of "base" plugins */
	protected final int mPluginCount;

	// --------------------------------------------------------------------------------------------

	/**
	 * Constructor
	 *
	 * @param cfg the configuration
	 * @param plugins the plugins to which transaction values are forwarded
	 */
	protected AbstractCompositePlugin(PluginConfiguration cfg, Plugin<?>... plugins) {
    	super(cfg);

    	mPlugins = plugins;
    	mPluginCount = plugins.length;
    }

    @Override
    protected boolean isPCEnabled() {
    	// Called from the AbstractPlugin constructor, so it must not read subclass fields; the
    	// composite itself gets the disabled counter.
    	return false;
    }

    @Override
    public AbstractCompositePlugin<T> copy() throws CheckedPluginException, InterruptedException {
    	boolean finished = false;

    	// The clone still shares this plugin's child array, so a new array is built before any
    	// child is copied.
    	AbstractCompositePlugin<T> copy = (AbstractCompositePlugin<T>)super.copy();

    	try {
    		copy.mPlugins = new Plugin[mPluginCount];

	    	for (int i = 0; i < mPluginCount; i++) {
	    		copy.mPlugins[i] = mPlugins[i].copy();
	    	}

	    	finished = true;
    	} finally {
    		// If a child copy fails, the partial copy is terminated, which also terminates the
    		// children already copied.
    		if (!finished) {
    			copy.terminate();
    		}
    	}

    	return copy;
    }

    @Override
    public void terminate() {
		super.terminate();

    	for (Plugin<?> p : mPlugins) {
    		// Slots stay null when copy() failed part way.
    		if (p != null) {
    			p.terminate();
    		}
    	}
    }

	@Override
	public boolean isModified(PluginConfiguration newCfg) {
		if (super.isModified(newCfg)) {
			return true;
		}

		for (Plugin<?> p : mPlugins) {
			try {
				// Each child is re-read from the new profile under its own name; a configuration
				// error counts as modified.
				if (p.isModified(new PluginConfiguration(newCfg.getProfile(), p.getName(), getServerProject()))) {
					return true;
				}

			} catch (ConfigurationException e) {
				return true;
			}
		}

		return false;
	}

	@Override
	public List<Plugin<?>> getPlugins() {
		final List<Plugin<?>> result = new ArrayList<>();

		// Flattened depth-first: each child is followed by all its own descendants.
		for (Plugin<?> p : mPlugins) {
			result.add(p);

			if (p instanceof PluginComposite) {
				result.addAll(((PluginComposite)p).getPlugins());
			}
		}

		return result;
	}

	/**
	 * @return the plugins to which transaction values are forwarded
	 */
	public Plugin<?>[] getBasePlugins() {
		// Returns the internal array itself, so changes by the caller affect this plugin.
		return mPlugins;
	}
}
