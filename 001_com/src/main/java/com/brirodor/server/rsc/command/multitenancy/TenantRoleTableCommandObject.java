/*
 * Role table tab for tenant management that reuses RoleTableCommandObject over UserManagement's
 * role table. It differs only in its root tag "TenantRoleTab", which is both its technical name
 * and the root passed to the inherited list builder.
 */
package com.brirodor.server.rsc.command.multitenancy;

import com.brirodor.server.rsc.command.user.RoleTableCommandObject;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.user.UserManagement;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public class TenantRoleTableCommandObject extends RoleTableCommandObject {
	
	static final String			XML_TAG_ROOT	= "TenantRoleTab";
	
	TenantRoleTableCommandObject(Configuration configuration) throws ConfigurationException {
		 super(configuration, UserManagement.getRoleTable());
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
