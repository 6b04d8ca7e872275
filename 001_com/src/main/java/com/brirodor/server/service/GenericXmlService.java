/*
 * Builds the socket counterpart of GenericXmlFileService: a SocketService on the given port, then
 * PrefixStream, PostfixStream, GenericXmlStream2Transaction, Transaction2Thread and
 * Transaction2Project. It has no file components and no FileName2Transaction. The two constructors
 * differ only in whether a project name reaches Transaction2Project.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.stream.GenericXmlStream2Transaction;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class GenericXmlService extends AbstractShortcutService {

    /**
     * The Double port is passed unchanged to SocketService, with no null or range check in this
     * class.
     */
    public GenericXmlService(Configuration configuration, Double port, String projectName) throws ConfigurationException {
        super(configuration);
        // Components are created from Transaction2Project outward. A ConfigurationException at any
        // level stops construction.
        mInternalService = new SocketService(
                configuration,
                port,
                new PrefixStream(
                        configuration,
                        new PostfixStream(
                                configuration,
                                new GenericXmlStream2Transaction(
                                        configuration,
                                        new Transaction2Thread(
                                                configuration,
                                                new Transaction2Project(configuration, projectName)
                                        )
                                )
                        )
                )
        );
    }

    /**
     * Same wiring without a project name. This chain duplicates the one above and must be kept in
     * step with it.
     */
    public GenericXmlService(Configuration configuration, Double port) throws ConfigurationException {
        super(configuration);
        mInternalService = new SocketService(
                configuration,
                port,
                new PrefixStream(
                        configuration,
                        new PostfixStream(
                                configuration,
                                new GenericXmlStream2Transaction(
                                        configuration,
                                        new Transaction2Thread(
                                                configuration,
                                                new Transaction2Project(configuration)
                                        )
                                )
                        )
                )
        );
    }

}
