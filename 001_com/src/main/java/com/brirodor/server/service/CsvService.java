/*
 * Builds a chain that starts at a SocketService on the given port: PrefixStream, PostfixStream,
 * ConfigHeaderStream, CsvStream2Transaction, Transaction2Thread and Transaction2Project. Compared
 * with CsvFileService it has no file, bad-directory, archive or FileName2Transaction components.
 * The stream components are handed straight to the socket rather than to File2Stream. The two
 * constructors differ only in whether a project name is passed to Transaction2Project.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.stream.ConfigHeaderStream;
import com.brirodor.server.service.component.stream.CsvStream2Transaction;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class CsvService extends AbstractShortcutService {

    /**
     * The Double port is passed unchanged to SocketService and is not checked for null or range
     * here. The project name goes only to Transaction2Project.
     */
    public CsvService(Configuration configuration, Double port, String projectName) throws ConfigurationException {
        super(configuration);
        // Components are constructed innermost first. Any ConfigurationException leaves the
        // constructor before mInternalService is assigned.
        mInternalService = new SocketService(
                configuration,
                port,
                new PrefixStream(
                        configuration,
                        new PostfixStream(
                                configuration,
                                new ConfigHeaderStream(
                                        configuration,
                                        new CsvStream2Transaction(
                                                configuration,
                                                new Transaction2Thread(
                                                        configuration,
                                                        new Transaction2Project(configuration, projectName)
                                                )
                                        )
                                )
                        )
                )
        );
    }

    /**
     * Same chain as the constructor above, but Transaction2Project receives no project name; this
     * duplicate wiring has to be kept in step with it.
     */
    public CsvService(Configuration configuration, Double port) throws ConfigurationException {
        super(configuration);
        mInternalService = new SocketService(
                configuration,
                port,
                new PrefixStream(
                        configuration,
                        new PostfixStream(
                                configuration,
                                new ConfigHeaderStream(
                                        configuration,
                                        new CsvStream2Transaction(
                                                configuration,
                                                new Transaction2Thread(
                                                        configuration,
                                                        new Transaction2Project(configuration)
                                                )
                                        )
                                )
                        )
                )
        );
    }

}
