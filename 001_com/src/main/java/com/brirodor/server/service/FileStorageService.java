/*
 * Builds a file-driven chain: SemaphoreFileService, File2BadDir, File2Stream,
 * FileStorageStream2Transaction, FileName2Transaction, Transaction2Thread,
 * Transaction2FileStorageBad, Transaction2FileStorageArchive, Transaction2Error and
 * Transaction2Project innermost. It has no File2ArchiveDir, PrefixStream or PostfixStream; the
 * components named for bad and archive storage sit after Transaction2Thread as transaction
 * components, not as file wrappers. Every link shares one Configuration. The two constructors
 * differ only in whether Transaction2Project gets a project name.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.file.File2BadDir;
import com.brirodor.server.service.component.file.File2Stream;
import com.brirodor.server.service.component.stream.FileStorageStream2Transaction;
import com.brirodor.server.service.component.transaction.FileName2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Error;
import com.brirodor.server.service.component.transaction.Transaction2FileStorageArchive;
import com.brirodor.server.service.component.transaction.Transaction2FileStorageBad;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Has no members beyond the two constructors; everything it does after construction goes through
 * AbstractShortcutService and the chain assigned to mInternalService.
 */
public class FileStorageService extends AbstractShortcutService {

    /**
     * The project name reaches only Transaction2Project. A ConfigurationException from any of the
     * ten component constructors propagates out, and no instance is created.
     */
    public FileStorageService(Configuration configuration, String projectName) throws ConfigurationException {
        super(configuration);
        // File2BadDir still wraps the file level while Transaction2FileStorageBad works at
        // transaction level, so both levels are in the chain. Removing or reordering either one
        // changes the wiring that the other relies on.
        mInternalService = new SemaphoreFileService(
                configuration,
                new File2BadDir(
                        configuration,
                        new File2Stream(
                                configuration,
                                new FileStorageStream2Transaction(
                                        configuration,
                                        new FileName2Transaction(
                                                configuration,
                                                new Transaction2Thread(
                                                        configuration,
                                                        new Transaction2FileStorageBad(
                                                                configuration,
                                                                new Transaction2FileStorageArchive(
                                                                        configuration,
                                                                        new Transaction2Error(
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
        );
    }

    /**
     * Same chain without a project name; Transaction2Project is created with only the
     * configuration.
     */
    public FileStorageService(Configuration configuration) throws ConfigurationException {
        super(configuration);
        // Duplicates the chain above level by level, so a change to one constructor's chain has to
        // be copied to the other.
        mInternalService = new SemaphoreFileService(
                configuration,
                new File2BadDir(
                        configuration,
                        new File2Stream(
                                configuration,
                                new FileStorageStream2Transaction(
                                        configuration,
                                        new FileName2Transaction(
                                                configuration,
                                                new Transaction2Thread(
                                                        configuration,
                                                        new Transaction2FileStorageBad(
                                                                configuration,
                                                                new Transaction2FileStorageArchive(
                                                                        configuration,
                                                                        new Transaction2Error(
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
        );
    }
}
