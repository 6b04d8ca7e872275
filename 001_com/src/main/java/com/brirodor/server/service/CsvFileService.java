/*
 * Assembles a fixed chain of eleven processing components and stores it in the inherited
 * mInternalService field: a SemaphoreFileService on the outside, then File2BadDir,
 * File2ArchiveDir, File2Stream, PrefixStream, PostfixStream, ConfigHeaderStream,
 * CsvStream2Transaction, FileName2Transaction, Transaction2Thread, and Transaction2Project
 * innermost. Each component is built with the same Configuration object and the component nested
 * inside it, so every link reads its settings from one shared source. Java evaluates constructor
 * arguments before the call, so Transaction2Project is created first and SemaphoreFileService
 * last. The two constructors build the same chain and differ only in whether Transaction2Project
 * receives a project name.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.file.File2ArchiveDir;
import com.brirodor.server.service.component.file.File2BadDir;
import com.brirodor.server.service.component.file.File2Stream;
import com.brirodor.server.service.component.stream.ConfigHeaderStream;
import com.brirodor.server.service.component.stream.CsvStream2Transaction;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.transaction.FileName2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Declares no fields or methods of its own; after construction all behaviour comes from
 * AbstractShortcutService and the chain placed in mInternalService, which each constructor must
 * assign.
 */
public class CsvFileService extends AbstractShortcutService {

    /**
     * The project name reaches only the innermost Transaction2Project and no other component. If
     * any component constructor throws ConfigurationException, the exception propagates out of
     * this constructor and no CsvFileService is returned.
     */
    public CsvFileService(Configuration configuration, String projectName) throws ConfigurationException {
        // Java requires super(configuration) to run first, so the superclass constructor runs
        // while mInternalService is still unassigned and cannot use the chain.
        super(configuration);
        // The nesting order fixes which component each one is handed. Moving a constructor call to
        // another level changes the wiring of the whole service, not just that one component.
        mInternalService = new SemaphoreFileService(
                configuration,
                new File2BadDir(
                        configuration,
                        new File2ArchiveDir(
                                configuration,
                                new File2Stream(
                                        configuration,
                                        new PrefixStream(
                                                configuration,
                                                new PostfixStream(
                                                        configuration,
                                                        new ConfigHeaderStream(
                                                                configuration,
                                                                new CsvStream2Transaction(
                                                                        configuration,
                                                                        new FileName2Transaction(
                                                                                configuration,
                                                                                new Transaction2Thread(
                                                                                        configuration,
                                                                                        new Transaction2Project(configuration, projectName)
                                                                                )
                                                                        )
                                                                )
                                                        )
                                                )
                                        )
                                )
                        )
                )
        );
    }

    /**
     * Like the constructor above, except that Transaction2Project gets only the configuration; how
     * it finds a project without a name is decided inside that class.
     */
    public CsvFileService(Configuration configuration) throws ConfigurationException {
        super(configuration);
        // Repeats the chain built in the constructor above. A change to either chain has to be
        // made in both, or the two constructors will produce different pipelines.
        mInternalService = new SemaphoreFileService(
                configuration,
                new File2BadDir(
                        configuration,
                        new File2ArchiveDir(
                                configuration,
                                new File2Stream(
                                        configuration,
                                        new PrefixStream(
                                                configuration,
                                                new PostfixStream(
                                                        configuration,
                                                        new ConfigHeaderStream(
                                                                configuration,
                                                                new CsvStream2Transaction(
                                                                        configuration,
                                                                        new FileName2Transaction(
                                                                                configuration,
                                                                                new Transaction2Thread(
                                                                                        configuration,
                                                                                        new Transaction2Project(configuration)
                                                                                )
                                                                        )
                                                                )
                                                        )
                                                )
                                        )
                                )
                        )
                )
        );
    }

}
