/*
 * Builds a SchedulerService that drives a DatabaseProcess instead of a socket or file source. The
 * DatabaseProcess passes into Record2Transaction, Transaction2Thread and Transaction2Project, and
 * the assembled chain is stored as the inherited internal service. It has a single constructor, so
 * a project name is always required.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.process.DatabaseProcess;
import com.brirodor.server.service.component.record.Record2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class DatabaseService extends AbstractShortcutService {

    /**
     * InterruptedException is declared along with ConfigurationException, so if any constructor in
     * the chain raises either one it reaches the caller unhandled.
     */
    public DatabaseService(Configuration configuration, String projectName) throws ConfigurationException, InterruptedException {
        super(configuration);
        // There are no stream components. Records go into Record2Transaction, which is the only
        // step between DatabaseProcess and the shared Transaction2Thread and Transaction2Project
        // tail.
        mInternalService = new SchedulerService(
                configuration,
                new DatabaseProcess(
                        configuration,
                        new Record2Transaction(
                                configuration,
                                new Transaction2Thread(
                                        configuration,
                                        new Transaction2Project(configuration, projectName)
                                )
                        )
                )
        );
    }

}
