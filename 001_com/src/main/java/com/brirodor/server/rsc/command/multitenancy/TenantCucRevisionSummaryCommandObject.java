package com.brirodor.server.rsc.command.multitenancy;

import com.brirodor.server.rsc.command.cucrevision.CucRevisionSummaryCommandObject;
import com.brirodor.server.rsc.context.SessionContext;

/**
 * Root tag for this view, also used as the target view of the "EditProjects" command in
 * TenantManagementMatrix, so both stay linked.
 */
public class TenantCucRevisionSummaryCommandObject extends CucRevisionSummaryCommandObject {

   static final String XML_TAG_ROOT = "TenantCucRevisionSummary";

   @Override
   public String getTechName() {
      return XML_TAG_ROOT;
   }

   /**
    * Builds the list of the super class using this classes XML_TAG_ROOT as root tag.
    * @param context the session context
    * @return XML representation of the list
    */
   @Override
   public String getList(SessionContext context) {
      return getList(context, XML_TAG_ROOT);
   }

}
