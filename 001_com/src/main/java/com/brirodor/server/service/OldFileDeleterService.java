package com.brirodor.server.service;

import com.brirodor.server.service.component.process.OldFileDeleterProcess;
import com.brirodor.server.service.core.AbstractShortcutService;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class OldFileDeleterService extends AbstractShortcutService {

	public OldFileDeleterService(Configuration pCfg, String pPath, Double pHours, Double pDays) throws ConfigurationException {
		super(pCfg);
		// Runs OldFileDeleterProcess on the scheduler, which receives the path and the age in hours and
		// days.
		mInternalService = new SchedulerService(pCfg, new OldFileDeleterProcess(pCfg, pPath, pHours, pDays));
	}

}
