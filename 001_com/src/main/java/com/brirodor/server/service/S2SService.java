package com.brirodor.server.service;

import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.stream.S2SStream2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Represents a loader service receiving data using a socket connection.
 */
public class S2SService extends AbstractShortcutService {
    /**
     * Constructor.
     * @param configuration the configuration for this object
     * @throws ConfigurationException if there is a problem with the configuration
     */
    public S2SService(final Configuration configuration, final Double timeout, final String project) throws ConfigurationException {
        super(configuration);
        // Each stage wraps the next, so the nesting order here fixes the order in which the stages
        // see the socket data, ending with the transactions being forwarded to the project.
        this.mInternalService = new SocketService(configuration, timeout,
                new PrefixStream(configuration,
                        new PostfixStream(configuration,
                                new S2SStream2Transaction(configuration, // convert stream to transactions
                                        new Transaction2Thread(configuration, // asynchronous loading
                                                new Transaction2Project(configuration, project)))))); // forward to the project
    }
}
