/*
 * Connects a SocketService on the given port directly to a single CsvStream2CucRevisionMonitoring
 * component, with no PrefixStream or PostfixStream wrappers between them.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.stream.CsvStream2CucRevisionMonitoring;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class CucRevisionMonitoringService extends AbstractShortcutService {

    public CucRevisionMonitoringService(Configuration configuration, Double port) throws ConfigurationException {
        super(configuration);
        // Because the socket hands its input straight to the CSV component, that component is the
        // only link in the chain.
        mInternalService = new SocketService(
                configuration,
                port,
                new CsvStream2CucRevisionMonitoring(configuration)
        );
    }
}
