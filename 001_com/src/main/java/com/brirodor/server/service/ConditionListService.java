/*
 * Assembles a SemaphoreFileService whose nested chain runs through file, prefix/postfix stream,
 * CSV-record and bulk components and ends in Bulk2ConditionList, then stores it as the inherited
 * internal service.
 */
package com.brirodor.server.service;

import com.brirodor.server.service.component.bulk.Bulk2ConditionList;
import com.brirodor.server.service.component.file.File2ArchiveDir;
import com.brirodor.server.service.component.file.File2BadDir;
import com.brirodor.server.service.component.file.File2Stream;
import com.brirodor.server.service.component.record.Record2Bulk;
import com.brirodor.server.service.component.stream.CsvStream2Record;
import com.brirodor.server.service.component.stream.PostfixStream;
import com.brirodor.server.service.component.stream.PrefixStream;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class ConditionListService extends AbstractShortcutService {
	
	public ConditionListService(Configuration config, String project) throws ConfigurationException {
		// Java requires super(config) to run first, so the superclass is initialised before
		// mInternalService is assigned.
		super(config);
		// Unlike Base24IsoFileService, this passes an extra false flag to SemaphoreFileService.
		// The project name goes only to the innermost Bulk2ConditionList, which is constructed
		// first because arguments are evaluated before each outer constructor runs.
		mInternalService = new SemaphoreFileService(
								config,
								false,
								new File2BadDir(
									config,
									new File2ArchiveDir(
										config,
										new File2Stream(
											config,
											new PrefixStream(
												config,
												new PostfixStream(
													config,
													new CsvStream2Record(
														config,
														new Record2Bulk(
															config,
															new Bulk2ConditionList(
																config, 
																project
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
