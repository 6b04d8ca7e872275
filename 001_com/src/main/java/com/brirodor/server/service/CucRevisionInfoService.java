/*
 * Wires a SocketService on the given port to PrefixStream, then PostfixStream, then
 * XmlStream2CucRevisionInfo, and stores this chain as the inherited internal service. Unlike the
 * transaction services, the innermost component takes only the configuration, with no project or
 * thread component after it.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.stream.XmlStream2CucRevisionInfo;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class CucRevisionInfoService extends AbstractShortcutService {

    public CucRevisionInfoService(Configuration configuration, Double port) throws ConfigurationException {
        super(configuration);
        // XmlStream2CucRevisionInfo is built first, and a ConfigurationException from any of the
        // three components propagates to the caller.
        mInternalService = new SocketService(
                configuration,
                port,
                new PrefixStream(
                        configuration,
                        new PostfixStream(
                                configuration,
                                new XmlStream2CucRevisionInfo(configuration)
                        )
                )
        );
    }
}
