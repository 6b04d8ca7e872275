/*
 * Lets the caller supply the component chain that handles each File. The chain is wrapped in a
 * FileProcess, which is driven by a SchedulerService and stored as the internal service.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.process.FileProcess;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;

public class FileService extends AbstractShortcutService {

    /**
     * The component must accept File as its first type parameter, because it is passed unchanged
     * to FileProcess.
     */
    public FileService(Configuration configuration, Component<File, ?, ?> component) throws ConfigurationException {
        super(configuration);
        mInternalService = new SchedulerService(configuration, new FileProcess(configuration, component));
    }

}
