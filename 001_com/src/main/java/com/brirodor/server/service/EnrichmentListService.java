/*
 * Builds a file-driven chain that ends in Transaction2EnrichmentList rather than
 * Transaction2Project: SemaphoreFileService, File2BadDir, File2ArchiveDir, File2Stream,
 * PrefixStream, PostfixStream, CsvStream2Transaction, then the list component. Compared with
 * CsvFileService it leaves out ConfigHeaderStream, FileName2Transaction and Transaction2Thread. It
 * is also the only service shown that calls the three-argument SemaphoreFileService constructor.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.file.File2ArchiveDir;
import com.brirodor.server.service.component.file.File2BadDir;
import com.brirodor.server.service.component.file.File2Stream;
import com.brirodor.server.service.component.stream.CsvStream2Transaction;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.transaction.Transaction2EnrichmentList;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class EnrichmentListService extends AbstractShortcutService {

    /**
     * The list name is passed only to the innermost Transaction2EnrichmentList. A
     * ConfigurationException from any link aborts construction.
     */
    public EnrichmentListService(Configuration configuration, String listName) throws ConfigurationException {
        super(configuration);
        // The extra false argument selects a SemaphoreFileService option that the other file
        // services leave at the two-argument default; its effect is defined in
        // SemaphoreFileService.
        mInternalService = new SemaphoreFileService(
                configuration,
                false,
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
                                                        new CsvStream2Transaction(
                                                                configuration,
                                                                new Transaction2EnrichmentList(configuration, listName)
                                                        )
                                                )
                                        )
                                )
                        )
                )
        );
    }
}
