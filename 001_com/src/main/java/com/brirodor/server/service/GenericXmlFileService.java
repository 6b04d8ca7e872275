/*
 * Assembles the same file-driven chain as CsvFileService, but with GenericXmlStream2Transaction in
 * place of CsvStream2Transaction and no ConfigHeaderStream: SemaphoreFileService, File2BadDir,
 * File2ArchiveDir, File2Stream, PrefixStream, PostfixStream, GenericXmlStream2Transaction,
 * FileName2Transaction, Transaction2Thread and Transaction2Project. Every component is built with
 * the shared Configuration and the component nested inside it, innermost first. The two
 * constructors differ only in whether Transaction2Project receives a project name.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.file.File2ArchiveDir;
import com.brirodor.server.service.component.file.File2BadDir;
import com.brirodor.server.service.component.file.File2Stream;
import com.brirodor.server.service.component.stream.GenericXmlStream2Transaction;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.transaction.FileName2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Only the constructors are defined here; the chain stored in mInternalService, together with
 * AbstractShortcutService, supplies all runtime behaviour.
 */
public class GenericXmlFileService extends AbstractShortcutService {

    /**
     * The project name is used only by Transaction2Project. A ConfigurationException from any
     * component leaves the constructor before mInternalService is set.
     */
    public GenericXmlFileService(Configuration configuration, String projectName) throws ConfigurationException {
        super(configuration);
        // The PostfixStream output goes straight into GenericXmlStream2Transaction. Putting a
        // header component between them, as CsvFileService does, would change what the XML
        // component receives.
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
                                                        new GenericXmlStream2Transaction(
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
        );
    }

    /**
     * Same as the constructor above, but Transaction2Project is given only the configuration.
     */
    public GenericXmlFileService(Configuration configuration) throws ConfigurationException {
        super(configuration);
        // Copies the chain above exactly. Edits to the nesting have to be made in both
        // constructors to keep them equivalent.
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
                                                        new GenericXmlStream2Transaction(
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
        );
    }

}
