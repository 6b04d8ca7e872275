package com.brirodor.server.service;

import com.brirodor.server.service.component.process.OldFileDeleterProcess;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class OldFileDeleterService extends AbstractShortcutService {

	public OldFileDeleterService(Configuration pCfg, String pPath, Double pMinAge, Double pMaxAge) throws ConfigurationException {
		super(pCfg);
		// Runs OldFileDeleterProcess on the scheduler, which receives the path and the minimum and
		// maximum age.
		mInternalService = new SchedulerService(pCfg, new OldFileDeleterProcess(pCfg, pPath, pMinAge, pMaxAge));
	}

}
