/*
 * Tenant management view of the simulation configuration: all behaviour comes from
 * SimulationCfgManager, and only the root tag "TenantSimulationCfg" is supplied as the technical
 * name and the list root.
 */
package com.brirodor.server.rsc.command.multitenancy;

import com.brirodor.server.rsc.command.bulksimulation.SimulationCfgManager;
import com.brirodor.server.rsc.context.SessionContext;

public class TenantSimulationCommandObject extends SimulationCfgManager {
	
	static final String	XML_TAG_ROOT = "TenantSimulationCfg";
	
	@Override
	public String getTechName() {
		return XML_TAG_ROOT;
	}
	
	@Override
	public String getList(SessionContext context) {
		return super.getList(context, XML_TAG_ROOT);
	}
}
