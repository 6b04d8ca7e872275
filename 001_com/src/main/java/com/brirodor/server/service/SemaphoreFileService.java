/*
 * Runs a file component through a SemaphoreFileProcess that a SchedulerService triggers on its
 * schedule, and stores that scheduler service as the internal service.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.process.SemaphoreFileProcess;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;

public class SemaphoreFileService extends AbstractShortcutService {
    /**
     * Constructor.
     * @param component the component to run
     * @throws ConfigurationException if there is a problem with the configuration
     */
    public SemaphoreFileService(final Configuration configuration, final Component<File, ?, ?> component) throws ConfigurationException {
        super(configuration);
        this.mInternalService = new SchedulerService(configuration, new SemaphoreFileProcess(configuration, component));
    }

	/**
	 * The isManual argument goes only to the process; the SchedulerService still takes its own
	 * manual flag from the ManualStartup configuration value.
	 */
	public SemaphoreFileService(Configuration configuration, boolean isManual,
			Component<File, ?, ?> component) throws ConfigurationException{
		super(configuration);
		this.mInternalService = new SchedulerService(configuration, new SemaphoreFileProcess(configuration, isManual, component));
	}
}
