/*
 * Builds a file-driven chain: SemaphoreFileService, File2BadDir, File2Stream, PrefixStream,
 * PostfixStream, CsvStream2Record and Record2FraudMatch. It ends in a record component rather than
 * a transaction or project component, so it takes no project name. It also has no File2ArchiveDir,
 * unlike CsvFileService.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.file.File2BadDir;
import com.brirodor.server.service.component.file.File2Stream;
import com.brirodor.server.service.component.record.Record2FraudMatch;
import com.brirodor.server.service.component.stream.CsvStream2Record;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class FraudMatchService extends AbstractShortcutService {

    /**
     * InterruptedException is declared as well as ConfigurationException; either one raised while
     * building the chain goes to the caller.
     */
    public FraudMatchService(Configuration configuration) throws ConfigurationException, InterruptedException {
        super(configuration);
        // CsvStream2Record produces records for Record2FraudMatch directly. No Transaction2Thread
        // sits between them, unlike the project-bound services.
        mInternalService = new SemaphoreFileService(
                configuration,
                new File2BadDir(
                        configuration,
                        new File2Stream(
                                configuration,
                                new PrefixStream(
                                        configuration,
                                        new PostfixStream(
                                                configuration,
                                                new CsvStream2Record(
                                                        configuration,
                                                        new Record2FraudMatch(configuration)
                                                )
                                        )
                                )
                        )
                )
        );
    }

}
