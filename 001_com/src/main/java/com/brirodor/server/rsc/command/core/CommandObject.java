package com.brirodor.server.rsc.command.core;

import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.context.SessionContextLocation;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.core.CommandType;
import com.brirodor.server.rsc.right.Right;
import com.brirodor.shared.compression.ByteFile;

/**
 * Interface for both DataObjects, Commands and Special Matrixes
 *
 */
public interface CommandObject extends SessionContextLocation
{
	/* DATA */

	public static int RIGHT_VIEW     = 1;
	/**
	 * Mode values passed to getRight. CommandStore uses RIGHT_VIEW to decide whether a command
	 * appears in the list.
	 */
	public static int RIGHT_EDIT     = 2;
	public static int RIGHT_DELETE   = 3;
	public static int RIGHT_PRJ_MAN  = 4;

	public static final String CHANGE_PASSWORD = "Change Password";

	public static final String MATRIX      = CommandType.MATRIX.toString();
	public static final String PROJECT_ZIP   = CommandType.PROJECT_ZIP.toString();

	public static final String XML_TAG_ID = "Id";
	public static final String XML_TAG_NAME = "Name";

	/**
	 * Written as the Version element of every command-list response.
	 */
	public static final int XML_VERSION = 1;

	/* INTERFACE FUNCTIONS */

	/**
	 * The matrix-TechName is the internal name of the matrix, which is handed in to the server
	 * via method processCommand as a parameter to select the matrix.
	 */
	public String getTechName();

	/**
	 * The matrix-Name is the external representation of the matrix, which is displayed
	 * to the user. The Name is returned by method cmdGetList so the user can select the matrix.
	 */
	public String getName(final SessionContext sctx);

	/**
	 * Written as the Type element of the command's entry in the command list.
	 */
	public String getType(final SessionContext sctx);

	/**
	 * The matrix-Right is used to determine if the current user has the required access
	 * to the matrix. It used to check for edit/delete access in matrix specific methods,
	 * but has also to be defined to check for read access during processCommand, to verify
	 * that the user has at least read access to the matrix on which he wants to execute a
	 * command and in cmdGetList to determine if the matrix should be returned at all.
	 * The existing layout may of course be used to determine in cmdGetList, if the user has
	 * read access or not.
	 */
	public Right getRight(final SessionContext sctx, final int mode);

	public String getList(final SessionContext sctx);

	public String processCommand(final SessionContext sctx, final String cmd, final CmdEntry entry, final ByteFile[] bfArr);

	public void closeCommand(final SessionContext sctx);

	/**
	 * Header.appendCol passes the header's own default as defValue. Returning null leaves out the
	 * Default element.
	 */
	public String getDefaultValue(final SessionContext sctx, final String colName, final String defValue);

	/**
	 * Called for Categorical and MultiCategorical columns with attrName null. A null result emits
	 * no Value elements.
	 */
	public String[] getCategorical(final SessionContext sctx, final String colName, final String attrName);
}
