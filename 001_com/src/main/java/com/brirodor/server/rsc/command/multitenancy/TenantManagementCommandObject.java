/*
 * Serves the tenant management table to the client and runs its commands. initialize creates one
 * instance over the edited multitenancy taken from MultitenancyManager and registers it together
 * with the seven child command objects it builds for revisions, simulations, users, roles,
 * variables, search order and map. getList and processCommand both lock the shared Multitenancy
 * and reuse the one TenantManagementMatrix. getList rebuilds the matrix's rows, path choices and
 * command list from the caller's tenant and rights before rendering it. processCommand maps the
 * numeric caller id to a command constant, and any ComplexMessageException becomes a session
 * error.
 */
package com.brirodor.server.rsc.command.multitenancy;

import com.elsatra.profile.Profile;
import com.brirodor.server.multitenancy.Multitenancy;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.rsc.command.bulksimulation.definition.BulkSimulationCfgPool;
import com.brirodor.server.rsc.command.core.CommandEntry;
import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.command.user.RoleTableCommandObject;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.right.Right;
import com.brirodor.server.rsc.right.SimCfgRightGroup;
import com.brirodor.server.rsc.right.TenantManagementRightGroup;
import com.brirodor.shared.compression.ByteFile;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.List;
import java.util.Properties;

public class TenantManagementCommandObject implements CommandObject {

   /**
    * Command ids are consecutive offsets from this base, so SAVE is 61 and SET_ACTIVE is 72; they
    * are passed to the matrix commands and parsed back from the caller id in processCommand, so
    * both sides must agree.
    */
   private static final int BASE = 61;

   public static final int SAVE = BASE;
   public static final int DELETE = BASE + 1;
   public static final int DELETE_AND_SET_ACTIVE = BASE + 2;
   public static final int EDIT_CUCS = BASE + 3;
   public static final int EDIT_SIMULATIONS = BASE + 4;
   public static final int EDIT_USERS = BASE + 5;
   public static final int EDIT_ROLES = BASE + 6;
   public static final int EDIT_MAP = BASE + 7;
   /**
    * Used only to build the separator entry in the matrix; processCommand has no case for it, so
    * this id reaches the default branch.
    */
   public static final int SEPARATOR = BASE + 8;
   public static final int EDIT_VARIABLES = BASE + 9;
   public static final int EDIT_SEARCHES = BASE + 10;
   public static final int SET_ACTIVE = BASE + 11;

   public static void initialize(Profile srvProperties, List<CommandEntry> result) throws ConfigurationException {
      Multitenancy multitenancy = MultitenancyManager.getInstance().getEditedMultitenancy();
      Configuration config = Configuration.valueOf(srvProperties, "Client");

      // Every entry added here refers to this one instance or its fields, so all callers share one
      // matrix and must go through the lock on the multitenancy.
      TenantManagementCommandObject it = new TenantManagementCommandObject(multitenancy, config);
      result.add(new CommandEntry(it));
      result.add(new CommandEntry(it.mEditProjects));
      result.add(new CommandEntry(it.mEditSimulations));
      result.add(new CommandEntry(it.mEditUsers));
      result.add(new CommandEntry(it.mEditRoles));
      result.add(new CommandEntry(it.mEditVariables));
      result.add(new CommandEntry(it.mEditSearcheOrder));
      result.add(new CommandEntry(it.mEditMap));
   }

   private final RoleTableCommandObject mEditRoles;
   private final TenantUserTableCommandObject mEditUsers;
   private final CommandObject mEditProjects;
   private final TenantSimulationCommandObject mEditSimulations;
   private final TenantVariablesTabCommandObject mEditVariables;
   private final TenantSearchOrderTabCommandObject mEditSearcheOrder;
   private final TenantMapTabCommandObject mEditMap;
   private final Multitenancy mMultitenancy;
   /**
    * Holds per-request state that getList overwrites on each call, which is why every use is
    * guarded by synchronizing on mMultitenancy.
    */
   private final TenantManagementMatrix mMatrix;
   /**
    * Read from the MayDeleteTenant setting, false when absent; while false no delete right is
    * reported and no delete command is offered, whatever rights the user holds.
    */
   private final boolean mDeleteEntry;


   private TenantManagementCommandObject(Multitenancy multitenancy, Configuration config) throws ConfigurationException {
      assert multitenancy != null;
      mMultitenancy = multitenancy;
      mMatrix = new TenantManagementMatrix(mMultitenancy);
      mDeleteEntry = config.getValue("MayDeleteTenant", false);
      mEditRoles = new TenantRoleTableCommandObject(config);
      mEditUsers = new TenantUserTableCommandObject(config);
      mEditProjects = new TenantCucRevisionSummaryCommandObject();
      mEditSimulations = new TenantSimulationCommandObject();
      mEditMap = new TenantMapTabCommandObject(mMultitenancy);
      mEditVariables = new TenantVariablesTabCommandObject(mMultitenancy);
      mEditSearcheOrder = new TenantSearchOrderTabCommandObject(mMultitenancy);
   }

   @Override
   public String getList(SessionContext context) {
      // The same lock as processCommand, so rows and rights set up for one caller cannot be mixed
      // with another caller's request before toString runs.
      synchronized (mMultitenancy) {
         mMatrix.setPathList(context.getUser().getTenant());
         mMatrix.setSubTenants(context.getUser().getTenant());
         boolean mayEdit = context.getUser().hasRight(TenantManagementRightGroup.RIGHT_EDIT);
         // Deleting needs both the configuration switch and the user's delete right.
         boolean mayDelete = mDeleteEntry ? context.getUser().hasRight(TenantManagementRightGroup.RIGHT_DELETE) : false;
         boolean mayEditCucRevision = context.getUser().hasRight(TenantManagementRightGroup.RIGHT_PRJ_MAN);
         // Bulk simulations are offered only while the feature is enabled globally and the user
         // may view simulation configurations.
         boolean mayEditSimulations = BulkSimulationCfgPool.isBulkSimulationEnabled() && context.getUser().hasRight(SimCfgRightGroup.RIGHT_VIEW);
         // Only the host tenant gets the map, variables, searches and set active commands, because
         // this flag is passed to setRights as pathEditable.
         boolean isHost = context.getUser().getTenant().isHost();
         List<Tenant> tenants = context.getUser().getTenant().getTenants();
         // True only when the user's tenant has exactly one sub-tenant and that sub-tenant has
         // none. For example, a tenant with a single leaf child gets Delete and Put into Operation
         // instead of plain Delete.
         boolean showSetActive = tenants != null && tenants.size() == 1 && (tenants.get(0).getTenants() == null || tenants.get(0).getTenants().size() == 0);
         mMatrix.setRights(mayEdit, mayDelete, mayEditSimulations, isHost, mayEditCucRevision, showSetActive);
         mMatrix.setLanguage(context.mLang);
         return mMatrix.toString();
      }
   }

   @Override
   public String getName(SessionContext context) {
      // The menu label is looked up under the matrix root tag, with Client Management given as the
      // default text.
      return Language.getText(context.mLang, mMatrix.getRootTag(), "Menu", "Client Management");
   }

   @Override
   public String getTechName() {
      return mMatrix.getRootTag();
   }

   @Override
   public Right getRight(SessionContext context, int id) {
      switch (id) {
         case CommandObject.RIGHT_VIEW:  return TenantManagementRightGroup.RIGHT_VIEW;
         case CommandObject.RIGHT_EDIT: return TenantManagementRightGroup.RIGHT_EDIT;
         // Reports no delete right while deletion is disabled, matching the check in getList.
         case CommandObject.RIGHT_DELETE: return (mDeleteEntry) ? TenantManagementRightGroup.RIGHT_DELETE : null;
         case CommandObject.RIGHT_PRJ_MAN: return TenantManagementRightGroup.RIGHT_PRJ_MAN;
         default: return null;
      }
   }

   @Override
   public String processCommand(SessionContext context, String callerId, CmdEntry command, ByteFile[] byteFiles) {
      // Matrix lookups, tenant changes and saving run under this lock, so a concurrent getList
      // never renders a half-changed tenant tree.
      synchronized (mMultitenancy) {
         try {
            Properties properties = command.getChildrenAsProperties();
            // Only ComplexMessageException is caught below, so a caller id that is not a number
            // makes Integer.parseInt throw out of this method.
            switch (Integer.parseInt(callerId)) {
               case SAVE: {
                  // The two-argument version keeps the edit inside the user's own tenant subtree
                  // before the whole multitenancy is saved.
                  mMatrix.setTenantProperties(properties, context.getUser().getTenant());
                  MultitenancyManager.getInstance().save();
                  // Saving only stores the edited configuration, so the user is warned that it
                  // takes effect after a set active.
                  context.addWarning("CltSetActivePending", "Changes have to be set active!");
                  break;
               }
               case DELETE: {
                  // The lookup returns null for a new row (id 0), for an unknown id, and for a
                  // tenant outside the user's subtree; all three are reported as a concurrent
                  // delete.
                  Tenant tenant = mMatrix.getTenant(properties, context.getUser().getTenant());
                  if (tenant == null)
                     throw new ComplexMessageException("CltConcurrentDelete", "This tenant has been concurrently deleted by another user.");
                  tenant.delete();
                  MultitenancyManager.getInstance().save();
                  context.addWarning("CltSetActivePending", "Changes have to be set active!");
                  break;
               }
               case DELETE_AND_SET_ACTIVE: {
                  Tenant tenant = mMatrix.getTenant(properties, context.getUser().getTenant());
                  if (tenant == null)
                     throw new ComplexMessageException("CltConcurrentDelete", "This tenant has been concurrently deleted by another user.");
                  tenant.delete();
                  MultitenancyManager.getInstance().save();
                  // Unlike DELETE, this case saves and then activates the configuration at once,
                  // recorded under the current user name.
                  MultitenancyManager.getInstance().setActive(context.getUsername());
                  context.addInfo("CltSetActiveDone", "Configuration is now online");
                  break;
               }
               case EDIT_CUCS:
               case EDIT_SIMULATIONS:
               case EDIT_USERS:
               case EDIT_ROLES: {
                  // These cases only store the selected tenant in the session; the command object
                  // that the client opens next works on that tenant.
                  Tenant tenant = mMatrix.getTenant(properties, context.getUser().getTenant());
                  if (tenant == null)
                     throw new ComplexMessageException("CltConcurrentDelete", "This tenant has been concurrently deleted by another user.");
                  context.setTenant(tenant);
                  break;
               }
               // Needs no selected tenant and has no precondition, so it only confirms the
               // command.
               case EDIT_VARIABLES:
               {
                  break;
               }
               case EDIT_MAP:{
                  // A map can only be edited once the match definition has at least one variable;
                  // the same rule guards EDIT_SEARCHES.
                  if (mMultitenancy.getMatchDefinition().getVariables().isEmpty())
                     throw new ComplexMessageException("CltMissingVariables", "Variables must be defined before a map can be edited");
                  Tenant tenant = mMatrix.getTenant(properties, context.getUser().getTenant());
                  if (tenant == null)
                     throw new ComplexMessageException("CltConcurrentDelete", "This tenant has been concurrently deleted by another user.");
                  context.setTenant(tenant);
                  break;
               }
               case EDIT_SEARCHES:
               {
                  if (mMultitenancy.getMatchDefinition().getVariables().isEmpty())
                     throw new ComplexMessageException("CltMissingVariables", "Variables must be defined before searches can be edited");
                  break;
               }
               case SET_ACTIVE:
               {
                  MultitenancyManager.getInstance().setActive(context.getUsername());
                  context.addInfo("CltSetActiveDone", "Configuration is now online");
                  break;
               }
               default: throw new ComplexMessageException("CltUnknownCommand", "unknown command id " + callerId, "unknown command id " + callerId);
            }
         } catch (ComplexMessageException message) {
            // Errors are reported through the session, and the method always returns null.
            context.addError(message.getId(), message.getMessage(), message.getArgs());
         }
      }
      return null;
   }

   @Override
   public void closeCommand(SessionContext context) {
      // NOTHING TO DO
   }

   @Override
   public String getType(SessionContext context) {
      return CommandObject.MATRIX;
   }

   @Override
   public String[] getCategorical(SessionContext context, String id, String filter) {
      return null;
   }

   @Override
   public String getDefaultValue(SessionContext context, String id, String filter) {
      return null;
   }

}
