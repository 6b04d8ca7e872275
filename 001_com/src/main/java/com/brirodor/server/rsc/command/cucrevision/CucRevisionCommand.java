/*
 * Supplies the context-menu command entries for revision management, mapping command ids 71 to 83
 * onto parallel label and language-key tables and delegating the markup to CommandBase.get.
 */
package com.brirodor.server.rsc.command.cucrevision;

import com.brirodor.server.rsc.command.core.CommandBase;
import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.CommandType;

class CucRevisionCommand extends CommandBase
{
	/**
	 * BASE is subtracted from a command id to index mCommand and mLang, so OPEN at 71 maps to
	 * index 0 and UPLOAD at 83 to index 12; new ids must stay contiguous and get a matching entry
	 * in both tables.
	 */
	public static final int BASE             = 71;
	public static final int OPEN             = 71;
	public static final int RFP              = 72;
	public static final int DECLINE          = 73;
	public static final int CONFIRM          = 74;
	public static final int ARCHIVE          = 75;
	public static final int DELETE           = 76;
	public static final int SAVE             = 77;
	public static final int SIMULATE         = 78;
	public static final int VIEW_SIM_RESULT  = 79;
	static final int VIEW_CHR_RFP_OP         = 80;
	static final int VIEW_ARCH               = 81;
	static final int SEPARATOR               = 82;
	public static final int UPLOAD           = 83;
	
	/**
	 * Both tables hold 13 entries in id order, and SEPARATOR at index 11 has an empty label.
	 */
	private static final String[] mCommand   = { "Open", "Set RfP", "Decline", "Confirm", "Archive" , "Delete" , "Save", "Start Bulk Simulation", "View Bulk Simulation Result", "Active Revisions", "Archived Revisions", "", "Upload Revision"};
	private static final String[] mLang      = { "Open", "RfP"     , "Decline", "Confirm", "Archive"     , "Delete" , "Save", "Simulate", "ViewSimResult", "ViewChrRfPOp", "ViewArchived", ""  , "Upload"};
	
	

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private CucRevisionCommand()
	{
	}

	//-----------------------------------------------------------------------------------------------------------------

	public static String get(SessionContext context, String techNameContext, int type, String indent1, String indent2)
	{
		// Stays null except for SEPARATOR, which passes the separator command type, and UPLOAD,
		// which passes the project zip type.
		String specificTypeOfSeparators = null;
		
		if (type == SEPARATOR)
			specificTypeOfSeparators = CommandType.SEPARATOR.toString();
		else if(type == UPLOAD)
			specificTypeOfSeparators = CommandType.PROJECT_ZIP.toString();
		
		return CommandBase.get(context, techNameContext, mCommand, mLang, BASE, type, specificTypeOfSeparators, indent1, indent2);
	}

	public static String get(SessionContext context, String techNameContext, int type, String indent1, String indent2, CommandObject object, String dialogTitle)
	{
		// Indexes the tables directly, so a type outside 71 to 83 throws
		// ArrayIndexOutOfBoundsException; the entry is bound to the given command object and
		// dialog title.
		return CommandBase.get(context, techNameContext, mCommand[type - BASE], mLang[type - BASE], type, null, object, dialogTitle, indent1, indent2);
	}
}
