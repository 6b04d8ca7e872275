/*
 * Builds the tenant management table and checks edits to it before they are applied to the tenant
 * tree. The constructor creates every command and the fixed columns once. setRights rebuilds the
 * visible command list, setSubTenants rebuilds the columns and one row per tenant below a root
 * tenant, and setPathList fills the choices for the Path column. setTenantProperties checks a
 * submitted row for path, name, sibling uniqueness and document overwrite rules before changing a
 * new or existing tenant. The versions of setTenantProperties and getTenant that take a root
 * tenant also limit the operation to that root's subtree. The instance keeps state between these
 * calls, so callers must not use it concurrently.
 */
package com.brirodor.server.rsc.command.multitenancy;

import com.elsatra.common.SysTool;
import com.brirodor.server.multitenancy.Multitenancy;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.multitenancy.TenantUtils;
import com.brirodor.server.rsc.command.core.Matrix;
import com.brirodor.server.rsc.core.Attribute;
import com.brirodor.server.rsc.core.Datatype;
import com.brirodor.server.rsc.language.ComplexMessageException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TenantManagementMatrix extends Matrix {

   private final Multitenancy mMultitenancy;

   /**
    * Built once in the constructor and added again by setRights after each clearCommands; the
    * numeric ids tie each one to a TenantManagementCommandObject constant.
    */
   private final Matrix.Command mSaveCommand;
   private final Matrix.Command mDeleteCommand;
   private final Command mEditCucsCommand;
   private final Command mEditSimulationsCommand;
   private final Command mEditUsersCommand;
   private final Command mEditRolesCommand;
   private final Command mEditMapCommand;
   private final Command mSeparatorCommand;
   private final Command mEditVariablesCommand;
   private final Command mEditSearchesCommand;
   private final Command mSetActiveCommand;
   private final Command mDeleteAndSetActiveCommand;

   /* columns, which are static */
   private final Header.Col mIdCol;
   private final Header.Col mNameCol;
   private final Header.Col mPathCol;
   private final Header.Col mCommentCol;

   public TenantManagementMatrix(Multitenancy multitenancy) {
      super("TenantTab");
      mMultitenancy = multitenancy;
      mSaveCommand = addCommand(new Command("Save", "Save", TenantManagementCommandObject.SAVE));
      mDeleteCommand = addCommand(new Command("Delete", "Delete", TenantManagementCommandObject.DELETE));
      mDeleteAndSetActiveCommand = addCommand(new Command("DeleteAndSetActive", "Delete and Put into Operation", TenantManagementCommandObject.DELETE_AND_SET_ACTIVE));
      // The last argument equals the tech name returned by TenantCucRevisionSummaryCommandObject,
      // which links this command to that object; the other edit commands likewise name a tenant
      // tab or configuration.
      mEditCucsCommand = addCommand(new Command("EditProjects", "Revisions", TenantManagementCommandObject.EDIT_CUCS, TenantCucRevisionSummaryCommandObject.XML_TAG_ROOT));
      mEditSimulationsCommand = addCommand(new Command("EditSimulations", "Bulk Simulations", TenantManagementCommandObject.EDIT_SIMULATIONS, "TenantSimulationCfg"));
      mEditUsersCommand = addCommand(new Command("EditUsers", "Users", TenantManagementCommandObject.EDIT_USERS, "TenantUserTab"));
      mEditRolesCommand = addCommand(new Command("EditRoles", "Roles", TenantManagementCommandObject.EDIT_ROLES, "TenantRoleTab"));
      mEditMapCommand = addCommand(new Command("EditMap", "Edit map", TenantManagementCommandObject.EDIT_MAP, "TenantMapTab"));
      mSeparatorCommand = addCommand(new Command(TenantManagementCommandObject.SEPARATOR));
      mEditVariablesCommand = addCommand(new Command("EditVariables","Edit variables",TenantManagementCommandObject.EDIT_VARIABLES, "TenantVariablesTab"));
      mEditSearchesCommand = addCommand(new Command("EditSearches","Edit searches",TenantManagementCommandObject.EDIT_SEARCHES, "TenantSearchOrderTab"));
      mSetActiveCommand = addCommand(new Command("SetActive", "Set active", TenantManagementCommandObject.SET_ACTIVE));
      // Carries the tenant id, and 0 marks a new tenant in setTenantProperties and getTenant.
      mIdCol = new Header.Col("Id", Datatype.STRING, Attribute.HIDDEN, null);
      mNameCol = new Header.Col("Name", Datatype.STRING, Attribute.MANDATORY, null);
      // Categorical, so the allowed values come from setPathList.
      mPathCol = new Header.Col("Path", Datatype.CATEGORICAL, Attribute.MANDATORY, null);
      mCommentCol = new Header.Col("Comment", Datatype.STRING, Attribute.DEFAULT, null);
   }

   /**
    * Lists the full name plus a trailing slash for each tenant visited from the given tenant and
    * sorts them alphabetically. The trailing slash matches the form that setTenantProperties
    * compares against a tenant's full name when it rejects a move into the tenant itself.
    */
   public void setPathList(Tenant tenant) {
      List<String> pathList = new ArrayList<String>();
      TenantUtils.processOnAllTenants(tenant, new TenantUtils.Process() {
         @Override
         public void execute(Tenant lTenant) {
            pathList.add(lTenant.getFullName() + "/");
         }
      });
      Collections.sort(pathList);
      mPathCol.setValues(pathList);
   }

   /**
    * Clears and rebuilds the command list on each call. Delete and Put into Operation replaces
    * plain Delete when showSetActive is set. The host-only commands are added only when the user
    * may also edit, and only editors get the empty item.
    */
   public void setRights(boolean mayEdit, boolean mayDelete, boolean mayEditSimulations, boolean pathEditable, boolean mayManageProjects, boolean showSetActive) {
      clearCommands();
      if(mayDelete){
         if(showSetActive){
            addCommand(mDeleteAndSetActiveCommand);
         } else {
            addCommand(mDeleteCommand);
         }
      }
      if(mayEdit) {
         addCommand(mSaveCommand);
         addCommand(mEditRolesCommand);
         addCommand(mEditUsersCommand);
         if (pathEditable) {
            addCommand(mEditMapCommand);
            addCommand(mSeparatorCommand);
            addCommand(mEditVariablesCommand);
            addCommand(mEditSearchesCommand);
            addCommand(mSetActiveCommand);
         }
         addEmptyItem();
      }
      if(mayManageProjects)
         addCommand(mEditCucsCommand);
      if(mayEditSimulations)
         addCommand(mEditSimulationsCommand);
   }

   public void setSubTenants(Tenant rootTenant) {
      final List<Tenant> tenants = rootTenant.getTenants();
      // A LinkedHashMap keeps the column order: the root's own documents first, then inherited
      // keys in the order they are first met.
      final Map<String, String> cucs = new LinkedHashMap<String, String>();
      final Map<String, String> rootTenantCucs = rootTenant.getCucs();
      if (rootTenantCucs != null)
         cucs.putAll(rootTenantCucs);
      // For each document key used by any tenant below the root but missing from the root, walks
      // the root's ancestors upward from its parent and takes the value from the nearest one that
      // defines it. For example, if a sub-tenant uses key B, the root lacks it and the root's
      // parent has B, a column Cuc_B is added. A key that no ancestor defines gets no column.
      if (tenants != null) {
         /* CUCs of sub-tenants are looked up in the ancestors of the root tenant */
         for (Tenant t : tenants) {
            TenantUtils.processOnAllTenants(t, new TenantUtils.Process() {
               @Override
               public void execute(Tenant tenant) {
                  Map<String, String> values = tenant.getCucs();
                  if (values != null) {
                     for (String key : values.keySet()) {
                        if (!cucs.containsKey(key)) {
                           Tenant parent = rootTenant.getParent();
                           while (parent != null) {
                              Map<String, String> pcucs = parent.getCucs();
                              if ((pcucs != null) && pcucs.containsKey(key)) {
                                 cucs.put(key, pcucs.get(key));
                                 break;
                              }
                              parent = parent.getParent();
                           }
                        }
                     }
                  }
               }
            });
         }
      }
      // Columns are rebuilt on every call because the set of document columns depends on the root
      // tenant passed in.
      clearColumns();
      addColumn(mIdCol);
      addColumn(mNameCol);
      addColumn(mPathCol);
      // Columns for documents the root itself defines are editable; inherited ones are read-only.
      for (Map.Entry<String, String> entry : cucs.entrySet()) {
         if (rootTenantCucs != null && rootTenantCucs.containsKey(entry.getKey())) {
            addColumn(new Header.Col("Cuc_" + entry.getKey(), entry.getValue(), Datatype.STRING, Attribute.DEFAULT, null));
         } else {
            addColumn(new Header.Col("Cuc_" + entry.getKey(), entry.getValue(), Datatype.STRING, Attribute.READONLY, null));
         }
      }
      addColumn(mCommentCol);
      // Clears the rows of any earlier call before this root's tenants are added.
      clearItems();
      if (tenants != null) {
         for (Tenant t : tenants) {
            // Each tenant visited below each direct child becomes one row. Its cells follow the
            // same editable or read-only split as the columns, and a tenant with no document map
            // gets null cells.
            TenantUtils.processOnAllTenants(t, new TenantUtils.Process() {
               @Override
               public void execute(Tenant t) {
                  Items.Item item = new Items.Item();
                  item.addCol(mIdCol.getXMLName(), Long.toString(t.getId()), Attribute.READONLY);
                  item.addCol(mNameCol.getXMLName(), t.getName(), Attribute.DEFAULT);
                  item.addCol(mPathCol.getXMLName(), t.getPath(), Attribute.DEFAULT);
                  Map<String, String> values = t.getCucs();
                  for (Map.Entry<String, String> entry : cucs.entrySet()) {
                     if (rootTenantCucs != null && rootTenantCucs.containsKey(entry.getKey())) {
                        item.addCol("Cuc_" + entry.getKey(), (values == null) ? null : values.get(entry.getKey()), Attribute.DEFAULT);
                     } else {
                        item.addCol("Cuc_" + entry.getKey(), (values == null) ? null : values.get(entry.getKey()), Attribute.READONLY);
                     }
                  }
                  item.addCol(mCommentCol.getXMLName(), t.getComment(), Attribute.DEFAULT);
                  addItem(item);
               }
            });
         }
      }
   }

   /**
    * updates an existing tenant or create a new one
    *
    * @param properties all properties
    * @throws ComplexMessageException
    */
   public void setTenantProperties(Properties properties) throws ComplexMessageException {
      // The path is required and trimmed to null when blank; the parent is resolved from it only
      // after the move checks below.
      String path = SysTool.trim2Null(properties.getProperty(mPathCol.getXMLName()));
      if (path == null)
         throw new ComplexMessageException("CltMissingClientPath", "A parent node must be selected for the tenant");
      String name = SysTool.trim2Null(properties.getProperty(mNameCol.getXMLName()));
      if (name == null)
         throw new ComplexMessageException("CltMissingClientName", "Tenant must have a name");
      // Long.parseLong throws NumberFormatException if the Id property is missing or not a number.
      // An id of 0 creates a tenant with the next free id; any other id must still exist.
      long id = Long.parseLong(properties.getProperty(mIdCol.getXMLName()));
      Tenant tenant;
      if (id == 0) {
         tenant = new Tenant(mMultitenancy, mMultitenancy.getNextTenantId(), name);
      } else {
         tenant = mMultitenancy.getTenant(id);
         /* Is there a tenant with the given id? */
         if (tenant == null)
            throw new ComplexMessageException("CltConcurrentDelete", "This tenant has been concurrently deleted by another user.");
         // The move checks run only when the path changes. The target may not be the tenant's own
         // full name plus a slash, nor start with the path of any direct child.
         if (!path.equals(tenant.getPath())) {
            /* Is the user trying to move the tenant to itself? */
            if (path.equals(tenant.getFullName() + "/"))
               throw new ComplexMessageException("CltInvalidClientPath", "cannot move tenant '" + tenant.getFullName() + "' to itself");
            List<Tenant> tenants = tenant.getTenants();
            /* Is the user trying to move the tenant to one of its children */
            if (tenants != null && tenants.size() > 0) {
               for (Tenant t : tenants) {
                  if (path.startsWith(t.getPath()))
                     throw new ComplexMessageException("CltInvalidClientPath", "cannot move tenant '" + tenant.getFullName() + "' to its sub-tenant");
               }
            }
         }
      }
      /* does the new path exist? */
      Tenant parent = mMultitenancy.getTenant(path);
      if (parent == null)
         throw new ComplexMessageException("CltInvalidClientPath", "could not find path '" + path + "'");

      /* tenants on the same level must have unique names */
      List<Tenant> tenants = parent.getTenants();
      if (tenants != null) {
         for (Tenant t : tenants) {
            // The tenant's own entry is skipped by id, so saving an unchanged name does not count
            // as a duplicate.
            if (t.getId() == id) continue;
            if (t.getName().equals(name)) {
               throw new ComplexMessageException("CltDuplicateClient", "A tenant with the stated name '" + name + "' already exists", name);
            }
         }
      }

      /* read the cucs from the request */
      Map<String, String> cucIds = mMultitenancy.getHost().getCucs();
      Map<String, String> cucs = new HashMap<String, String>();
      if (cucIds != null) {
         for (String key : cucIds.values()) {
            cucs.put(key, properties.getProperty("Cuc_" + key));
         }
      }

      /* check assignment */
      for (Map.Entry<String, String> entry : cucs.entrySet()) {
         String cucId = entry.getValue();
         if(cucId != null) {
            List<Tenant> overwritingTenants = mMultitenancy.overwritingCucTenants(cucId);
            overwritingTenants.remove(tenant);
            if (cucs.get(cucId) != null && !cucs.get(cucId).equals(cucId))
               overwritingTenants.add(tenant);
            if (overwritingTenants.size() > 0) {
               throw new ComplexMessageException("CltTenantAssignError",
                          "The document '${1}' cannot overwrite '${2}' because " +
                          "it is itself overwritten for tenants:\n - ${3}",
                          cucId, entry.getKey(),
                          SysTool.toString(overwritingTenants, "\n - "));
            }
         }
      }

      /* store all properties */
      tenant.setName(name);
      // Name, parent, documents and comment are set only after every check has passed, so a
      // rejected request leaves an existing tenant unchanged.
      tenant.setParent(parent);
      for (Map.Entry<String, String> entry : cucs.entrySet()) {
         // Null values are passed to setCuc as well, so a document absent from the request is
         // given to the tenant as null.
         tenant.setCuc(entry.getKey(), entry.getValue());
      }
      tenant.setComment(properties.getProperty(mCommentCol.getXMLName()));
   }

   /**
    * updates an existing sub-tenant of the given root tenant or creates a new one below it
    *
    * @param properties all properties
    * @param rootTenant the tenant whose sub-tree may be edited
    * @throws ComplexMessageException
    */
   public void setTenantProperties(Properties properties, Tenant rootTenant) throws ComplexMessageException {
      String path = SysTool.trim2Null(properties.getProperty(mPathCol.getXMLName()));
      String name = SysTool.trim2Null(properties.getProperty(mNameCol.getXMLName()));
      // The subtree checks run only when both path and name are present; otherwise the
      // one-argument version below reports the missing field.
      if (path != null && name != null) {
         Tenant parent = mMultitenancy.getTenant(path);
         // A parent outside the root's subtree is reported as not found. Because isInSubtree
         // accepts the root itself, new tenants may be placed directly under the root.
         if (parent != null && !isInSubtree(parent, rootTenant))
            throw new ComplexMessageException("CltInvalidClientPath", "could not find path '" + path + "'");
         Tenant tenant = getTenant(properties);
         // An existing tenant whose current parent lies outside the subtree is reported as
         // concurrently deleted, the same message as for an unknown id.
         if (tenant != null && !isInSubtree(tenant.getParent(), rootTenant))
            throw new ComplexMessageException("CltConcurrentDelete", "This tenant has been concurrently deleted by another user.");
      }
      setTenantProperties(properties);
   }

   public Tenant getTenant(Properties properties) {
      // Returns null for id 0, which marks a new row. A missing or non-numeric id makes
      // Long.parseLong throw NumberFormatException.
      long id = Long.parseLong(properties.getProperty(mIdCol.getXMLName()));
      if (id == 0)
         return null;
      return mMultitenancy.getTenant(id);
   }

   /**
    * returns the sub-tenant of the given root tenant addressed by the properties
    *
    * @param properties all properties
    * @param rootTenant the tenant whose sub-tree is searched
    * @return the tenant or null if there is no such sub-tenant
    */
   public Tenant getTenant(Properties properties, Tenant rootTenant) {
      Tenant tenant = getTenant(properties);
      // Tests the tenant's parent, not the tenant itself, so only strict descendants of the root
      // are returned and the root tenant never is.
      if (tenant == null || !isInSubtree(tenant.getParent(), rootTenant))
         return null;
      return tenant;
   }

   /**
    * Walks parent links upward and compares ids, so it is true when the tenant is the root or lies
    * below it, and false for null or a tenant on another branch.
    */
   private static boolean isInSubtree(Tenant tenant, Tenant rootTenant) {
      for (Tenant t = tenant; t != null; t = t.getParent()) {
         if (t.getId() == rootTenant.getId())
            return true;
      }
      return false;
   }



}
