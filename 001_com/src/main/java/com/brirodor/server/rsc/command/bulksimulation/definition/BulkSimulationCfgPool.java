package com.brirodor.server.rsc.command.bulksimulation.definition;

import com.elsatra.profile.Profile;
import com.elsatra.profile.Section;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class manages one or more bulk simulation configurations.
 */
public class BulkSimulationCfgPool {

    /** Profile section prefix for bulk simulation settings */
    private static final String BULK_SIM_SECTION_PREFIX = "BulkSimulation";

    /** Instance of this simulation configuration manager */
    private static BulkSimulationCfgPool mInstance;

    /**
     * Starts up the bulk simulation configuration pool.
     *
     * @param profile the profile with simulation configuration entries
     * @throws ConfigurationException if the profile does not contain a
     *         parseable configuration
     * @throws InterruptedException if the startup was interrupted
     */
    public static synchronized void startup(Profile profile)
	    throws ConfigurationException, InterruptedException {
	assert mInstance == null;
	mInstance = new BulkSimulationCfgPool(profile);
    }

    /**
     * Returns the instance of this singleton class
     *
     * @return the instance of this singleton class
     */
    public static synchronized BulkSimulationCfgPool getInstance() {
	return mInstance;
    }

    /**
     * Shuts down the bulk simulation configuration pool.
     */
    public static synchronized void shutdown() {
	if (mInstance != null) {
	    mInstance.terminate();
	    mInstance = null;
	}
    }

    /**
     * Returns whether the bulk simulation is available or not.
     *
     * @return whether the bulk simulation is available or not
     */
    public static synchronized boolean isBulkSimulationEnabled() {
	return mInstance != null && mInstance.mConfigurations.size() > 0;
    }

    /** Map of configured bulk simulations */
    private final Map<String, BulkSimulationCfg> mConfigurations
	    = new LinkedHashMap<>();

    /**
     * Private constructor, called by startup().
     *
     * @param profile the profile with simulation configuration entries
     * @throws ConfigurationException if the profile does not contain a
     *         parseable configuration
     * @throws InterruptedException if the startup was interrupted
     */
    private BulkSimulationCfgPool(Profile profile)
	    throws ConfigurationException, InterruptedException {
	Iterator<Section> iterator = profile.getSections().values().iterator();
	while (iterator.hasNext()) {
	    Section section = iterator.next();
	    if (section.getName().startsWith(BULK_SIM_SECTION_PREFIX)) {
		BulkSimulationCfg cfg = new BulkSimulationCfg(
			Configuration.valueOf(section));
		if (cfg.isEnabled()) {
		    if (mConfigurations.get(cfg.getName()) != null) {
			throw new ConfigurationException("["
				+ mConfigurations.get(cfg.getName()).
				getSectionName() + "] and ["
				+ cfg.getSectionName()
				+ "] cannot use the same Name");
		    }
		    mConfigurations.put(cfg.getName(), cfg);
		}
	    }
	}
    }

    /**
     * Shuts down the bulk simulation configuration pool.
     */
    private void terminate() {
	Iterator<BulkSimulationCfg> iterator
		= mConfigurations.values().iterator();
	while (iterator.hasNext()) {
	    iterator.next().terminate();
	}
    }

    /**
     * Returns the simulation configuration names.
     *
     * @return the simulation configuration names
     */
    public Set<String> getCfgNames() {
	return mConfigurations.keySet();
    }

    public Map<String, BulkSimulationCfg> getConfigurations() {
	return mConfigurations;
    }

    /**
     * Returns the simulation configuration with the given name.
     *
     * @param name the name of the simulation configuration to be returned
     * @return the simulation configuration with the given name
     */
    public BulkSimulationCfg getConfig(String name) {
	return mConfigurations.get(name);
    }
}
