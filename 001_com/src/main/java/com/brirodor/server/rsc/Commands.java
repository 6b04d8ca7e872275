/*
 * Builds the server's command table and sets the order in which the user interface shows it.
 * initialize lets each command family add its CommandEntry objects to a shared list. It then
 * reorders that list to follow MENU, inserts null separators and copies each entry's visibility
 * flag. The result is published in CommandStore.COMMANDS, which terminate later walks to shut down
 * command objects that implement Terminatable. initialize must run before terminate can have any
 * effect.
 */
package com.brirodor.server.rsc;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.elsatra.terminatable.Terminatable;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.command.bulksimulation.CounterCfgManager;
import com.brirodor.server.rsc.command.bulksimulation.FilterCfgManager;
import com.brirodor.server.rsc.command.bulksimulation.RatioCfgManager;
import com.brirodor.server.rsc.command.bulksimulation.SimulationCfgManager;
import com.brirodor.server.rsc.command.core.CommandEntry;
import com.brirodor.server.rsc.command.core.CommandStore;
import com.brirodor.server.rsc.command.cucrevision.CucRevisionSummaryCommandObject;
import com.brirodor.server.rsc.command.cucrevision.CucRevisionsCommandObject;
import com.brirodor.server.rsc.command.cucrevision.UploadCommandObject;
import com.brirodor.server.rsc.command.multitenancy.TenantCucRevisionSummaryCommandObject;
import com.brirodor.server.rsc.command.multitenancy.TenantManagementCommandObject;
import com.brirodor.server.rsc.command.multitenancy.TenantMapTabCommandObject;
import com.brirodor.server.rsc.command.multitenancy.TenantRoleTableCommandObject;
import com.brirodor.server.rsc.command.multitenancy.TenantSearchOrderTabCommandObject;
import com.brirodor.server.rsc.command.multitenancy.TenantSimulationCommandObject;
import com.brirodor.server.rsc.command.multitenancy.TenantUserTableCommandObject;
import com.brirodor.server.rsc.command.multitenancy.TenantVariablesTabCommandObject;
import com.brirodor.server.rsc.command.user.ChangePasswordCommandObject;
import com.brirodor.server.rsc.command.user.RoleTableCommandObject;
import com.brirodor.server.rsc.command.user.UserTableCommandObject;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

public class Commands {
   private static final Logger	LOG							= Logger.getLogger(Commands.class);
	/**
	 * Sets display order: each non-null item pulls the first matching command entry forward, and
	 * each null becomes a null separator in the final table. Commands with no item here keep their
	 * relative order after all ordered ones.
	 */
	private static final MenuItem MENU[] = new MenuItem[] {		// MENU entries which are displayed on the user interface
      new MenuItem(ChangePasswordCommandObject.class),
      null,													// separator before top level object with children
      new MenuItem(CucRevisionSummaryCommandObject.class),
   
      new MenuItem(CucRevisionsCommandObject.class, false),
      
      new MenuItem(SimulationCfgManager.class),
      new MenuItem(CounterCfgManager.class, false),
      new MenuItem(RatioCfgManager.class, false),
      new MenuItem(FilterCfgManager.class, false),
      null,													// separator before top level object with children
      new MenuItem(TenantManagementCommandObject.class),
      new MenuItem(TenantCucRevisionSummaryCommandObject.class, false),
      new MenuItem(TenantSimulationCommandObject.class, false),
      new MenuItem(TenantUserTableCommandObject.class, false),
      new MenuItem(TenantRoleTableCommandObject.class, false),
      new MenuItem(TenantVariablesTabCommandObject.class, false),
      new MenuItem(TenantSearchOrderTabCommandObject.class, false),
      new MenuItem(TenantMapTabCommandObject.class, false),
      new MenuItem(UserTableCommandObject.class),
      new MenuItem(RoleTableCommandObject.class),
      null,													// separator before top level object with children
      new MenuItem(UploadCommandObject.class)
   };

   /**
    * Pairs a command object class with the show flag that initialize copies onto the matching
    * CommandEntry.
    */
   private static class MenuItem {
      private final Class<?> mClass;
      private final boolean mShow;

      /**
       * Items made with this constructor are shown; the two-argument form with false marks entries
       * that are not displayed on their own.
       */
      private MenuItem(Class<?> objClass) {
         this(objClass, true);
      }

      private MenuItem(Class<?> objClass, boolean show) {
         mClass = objClass;
         mShow = show;
      }
   }

   /**
    * Collects all command entries, rejects an empty result, orders them by MENU and stores them as
    * the global command array.
    */
   public static void initialize(Profile profile) throws ConfigurationException {
      List list = new ArrayList();

      // The static initialize methods append their own entries to the list, so how many entries
      // each family adds depends on its code and the profile.
      try {		
		   list.add(new CommandEntry(new ChangePasswordCommandObject()));
         UserTableCommandObject.initialize(profile, list);
         RoleTableCommandObject.initialize(profile, list);

		   CucRevisionSummaryCommandObject.initialize(list);

         TenantManagementCommandObject.initialize(profile, list);
         SimulationCfgManager.initialize(list);

         list.add(new CommandEntry(new UploadCommandObject()));
      }
      catch (RuntimeException ex) {
         // Any RuntimeException from an initializer is logged with its stack trace and reported as
         // a ConfigurationException, so a partial list is never published.
         LOG.log(LogCode.DBG_FATAL, SysTool.getStackTrace(ex));
         throw new ConfigurationException("Initialization of commands failed: RuntimeException");
		}

      if (list.size() == 0) {
         throw new ConfigurationException("Initialization of commands failed: no commands added");
      }

      // pos is the next slot in the ordered prefix. Example: list [Upload, ChangePassword]; the
      // ChangePassword item moves it to index 0 (pos 1), then the null item inserts a separator at
      // index 1 (pos 2), giving [ChangePassword, null, Upload].
      int pos = 0;
      int size = list.size();
      for (MenuItem menuItem: MENU) {
         if (menuItem != null) {
            // Only indices from pos onward are searched, so entries already placed and separators
            // already inserted are never moved again.
            for (int cnt = pos; cnt < size; cnt++) {
               final CommandEntry cmd = (CommandEntry) list.get(cnt);
               // Only the first matching entry is moved for each item, and null entries in the
               // list are skipped.
               if ((cmd != null) && menuItem.mClass.equals(cmd.getObjClass())) {
                  cmd.mShow = menuItem.mShow;
                  // Removing and reinserting keeps the list length unchanged, so size only has to
                  // be recomputed after a separator is added.
                  list.remove(cnt);
                  list.add(pos++, cmd);
                  break;
               }
            }
         }
         else {
            list.add(pos++, null);
            size = list.size();
         }
      }

      // The published array keeps the null separators, so readers of COMMANDS must allow null
      // elements.
      CommandStore.COMMANDS = (CommandEntry[]) list.toArray(new CommandEntry[0]);
   }

   /**
    * Calls terminate on each command object that implements Terminatable, skipping separators. It
    * does nothing while COMMANDS is null.
    */
   public static void terminate() {
      if (CommandStore.COMMANDS != null) {
         for (CommandEntry commandEntry: CommandStore.COMMANDS) {
            if ((commandEntry != null) && (commandEntry.mCommandObject != null) && (commandEntry.mCommandObject instanceof Terminatable)) {
               ((Terminatable) commandEntry.mCommandObject).terminate();
            }
         }
      }
   }
}
