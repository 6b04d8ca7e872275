/*
 * Builds the entries of a bulk simulation context menu: each public id is BASE plus a hex offset,
 * and two parallel string tables hold one entry per offset, a display text and a spelling without
 * spaces. Both get methods pass these tables, BASE and the chosen id to the inherited get. They
 * differ only in whether a command object or a command type string goes along.
 */
package com.brirodor.server.rsc.command.bulksimulation;

import com.brirodor.server.rsc.command.core.CommandBase;
import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.CommandType;

class ContextMenu extends CommandBase {
   /*****************************************************/
   /* CONSTANTS - hexadecimal section                   */
   /*****************************************************/
   public static final int BASE = 0x3D;

   /**
    * Offsets run without gaps from 0x00 to 0x10, seventeen ids in all, matching the seventeen
    * entries in each table below; the table comments count in decimal, so SAVE_FILTER at BASE +
    * 0x0F lines up with entry 15, "Save Filter".
    */
   public static final int SAVE_NEW_SIMULATION = BASE;
   public static final int UPDATE_SIMULATION = BASE + 0x01;
   public static final int DELETE_SIMULATION = BASE + 0x02;
   public static final int OPEN_COUNTERS_LIST = BASE + 0x03;
   public static final int OPEN_RATIOS_LIST = BASE + 0x04;
   public static final int OPEN_FILTERS_LIST = BASE + 0x05;

   public static final int ADD_COUNTER = BASE + 0x06;
   public static final int DELETE_COUNTER = BASE + 0x07;
   public static final int SEPARATOR = BASE + 0x08;

   public static final int ADD_NEW_CONDITION = BASE + 0x09;
   public static final int SAVE_CONDITION = BASE + 0x0A;
   public static final int DELETE_CONDITION = BASE + 0x0B;

   public static final int SAVE_RATIO = BASE + 0x0C;
   public static final int DELETE_RATIO = BASE + 0x0D;

   public static final int SAVE_NEW_FILTER = BASE + 0x0E;
   public static final int SAVE_FILTER = BASE + 0x0F;
   public static final int DELETE_FILTER = BASE + 0x10;

   /*****************************************************/
   /* CORE - data section                               */
   /*****************************************************/
   private static final String mCommand[] = { //
      "Save", "Save", "Delete", "Open Counters List", "Open Ratios List", "Open Filters List", // 00 - 05
         "Add Counter", "Delete Counter", "Separator", // 06 - 08
         "Add Condition", "Save Condition", "Delete Condition", // 09 - 11
         "Save Ratio", "Delete Ratio", // 12 - 13
         "Save Filter", "Save Filter", "Delete Filter" // 14 - 16
   };

   /**
    * Must keep the same length and order as mCommand, since both tables are always passed together
    * with the same BASE.
    */
   private static final String mLang[] = { //
      "Save", "Save", "Delete", "OpenCountersList", "OpenRatiosList", "OpenFiltersList", // 00 - 05
         "AddCounter", "DeleteCounter", "Separator", // 06 - 08
         "AddCondition", "SaveCondition", "DeleteCondition", // 09 - 11
         "SaveRatio", "DeleteRatio", // 12 - 13
         "SaveFilter", "SaveFilter", "DeleteFilter" // 14 - 16
   };

   /**
    * Private, so the class is used only through its static get methods.
    */
   private ContextMenu() {
      super();
   }

   public static String get(final SessionContext context, final String techName, final int id, final String indent1, final String indent2,
      final CommandObject object) {

      return get(context, techName, mCommand, mLang, BASE, id, object, indent1, indent2);
   }

   public static String get(final SessionContext context, final String techName, final int id, final String indent1, final String indent2) {

      // Only the separator id gets a command type string; every other id passes null here.
      final String cmdType = (id == SEPARATOR) ? CommandType.SEPARATOR.toString() : null;
      return get(context, techName, mCommand, mLang, BASE, id, cmdType, indent1, indent2);
   }
}
