/*
 * Builds a file-driven service: a SemaphoreFileService feeds files into nested components. These
 * pass a file on to bad-dir and archive-dir handling, read it into a stream, apply prefix and
 * postfix stream handling, then turn it into transactions. Transaction2Thread and
 * Transaction2Project then deliver those transactions. pProjectName goes to PrmStream2Transaction,
 * while Transaction2Project gets only the configuration.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.file.File2ArchiveDir;
import com.brirodor.server.service.component.file.File2BadDir;
import com.brirodor.server.service.component.file.File2Stream;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.component.stream.PrmStream2Transaction;
import com.brirodor.server.service.component.transaction.FileName2Transaction;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.server.service.component.transaction.Transaction2Thread;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class PrmFileService extends AbstractShortcutService {

	public PrmFileService(Configuration pCfg, String pProjectName) throws ConfigurationException {
		super(pCfg);
		// The nesting order is the processing order, from outermost to innermost, and every
		// component reads the same pCfg.
		mInternalService = new SemaphoreFileService(pCfg,
				new File2BadDir(pCfg,
						new File2ArchiveDir(pCfg,
								new File2Stream(pCfg,
										new PrefixStream(pCfg,
												new PostfixStream(pCfg,
														new PrmStream2Transaction(pCfg, pProjectName,
																new FileName2Transaction(pCfg,
																		new Transaction2Thread(pCfg,
																				new Transaction2Project(pCfg))))))))));
	}

}
