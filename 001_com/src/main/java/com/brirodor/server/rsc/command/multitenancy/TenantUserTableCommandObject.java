/*
 * User table tab for tenant management built on UserTableCommandObject over UserManagement's user
 * table. Its only change is the root tag "TenantUserTab", returned as the technical name and
 * passed to the inherited list builder.
 */
package com.brirodor.server.rsc.command.multitenancy;

import com.brirodor.server.rsc.command.user.UserTableCommandObject;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.user.UserManagement;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class TenantUserTableCommandObject extends UserTableCommandObject {
	
	static final String			XML_TAG_ROOT	= "TenantUserTab";
	
	TenantUserTableCommandObject(final Configuration cfg) throws ConfigurationException {
		 super(cfg, UserManagement.getUserTable());
	}
	
	@Override
	public String getTechName() {
		return XML_TAG_ROOT;
	}
	
	@Override
	public String getList(SessionContext context) {
		return super.getList(context, XML_TAG_ROOT);
	}
}
