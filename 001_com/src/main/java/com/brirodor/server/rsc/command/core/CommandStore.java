package com.brirodor.server.rsc.command.core;

import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.TableObject;
import com.brirodor.server.rsc.core.XmlGlobals;

/**
 * CommandStore is the command registry which contains the local command info
 * to all available command objects.
 * It provides information about the list of available commands - Main menu, Left side menu -
 * and information about each command - its name and id.
 * For the later is the mapping between command objects and ids not fix, but it can changed on demand.
 * To allow that even different servers can use different implementation for the command objects.
 * So each server have to define its own mapping what includes also that even each server version,
 * may have a different mapping between command objects and ids.
 * Because of that has the STG file to be updated from the server by getting the 'GetCommands' command.
 *
 */
public class CommandStore
{
	private static final String XML_TAG_RESPONSE  = "Response";

	private static final String XML_TAG_ROOT      = "Commands";
	private static final String XML_TAG_COMMAND   = "Command";

	private static final String XML_TAG_NAME      = "Name";
	private static final String XML_TAG_ID        = "Id";
	private static final String XML_TAG_TYPE      = "Type";

	/**
	 * Ids are 1-based: id = array index + 1, so COMMANDS[0] has id 1 and 0 means "not found".
	 */
	private static final int INVALID_ID = 0;
	private static final int OFFSET = 1;

	/* DATA */

	public static CommandEntry[] COMMANDS;

	/* INTERFACE FUNCTIONS */

	public static int getId(final String tName)
	{
		// Linear search that returns the first matching slot. Null slots are separators and are
		// skipped.
		if (COMMANDS != null)
		{
			for (int i = 0; i < COMMANDS.length; i++)
			{
				if (COMMANDS[i] != null && COMMANDS[i].mName.equals(tName))
				{
					return i + OFFSET;
				}
			}
		}

		return INVALID_ID;
	}

	public static CommandEntry get(final String tName)
	{
		return get(getId(tName));
	}

	public static CommandEntry get(final int cmdId)
	{
		// Valid ids run from 1 to COMMANDS.length inclusive.
		if (COMMANDS != null && cmdId > INVALID_ID && cmdId <= COMMANDS.length)
		{
			return COMMANDS[cmdId - OFFSET];
		}

		return null;
	}

	public static String getCommands(final SessionContext sctx)
	{
		return getCommandsXml(sctx, null);
	}

	public static String getCommandsXml(final SessionContext sctx, String cmds)
	{
		// With no user, cmds stays null and the whole response is null.
		if (cmds == null)
		{
			if (sctx.getUser() != null)
			{
				cmds = getCommands(sctx, XmlGlobals.IND1);
			}
		}

		if (cmds != null)
		{
			String xml = XmlGlobals.getHeader(XML_TAG_RESPONSE);
			xml += XmlGlobals.IND1 + "<Version>" + CommandObject.XML_VERSION + "</Version>\n";
			xml += cmds;
			xml += XmlGlobals.getFooter(XML_TAG_RESPONSE);

			return xml;
		}

		return null;
	}

	/* HELPER FUNCTIONS */

	public static String getCommands(final SessionContext sctx, String q)
	{
		// Requires an active user. COMMANDS must already be set, since it is indexed without a
		// null check.
		if (sctx.getUser() != null && sctx.getUser().isActive())
		{
			String cmds = "";
			if (q == null)
			{
				q = "";
			}
			final String i = q + XmlGlobals.IND1;

			cmds += q + "<" + XML_TAG_ROOT + ">\n";

			// Normal Matrixes
			if (COMMANDS[0] != null && COMMANDS[0].mShow && (sctx.getUser() == null || !TableObject.isInternalName(sctx.getUser().getName())))
			{
				cmds += XmlGlobals.getTag(XML_TAG_COMMAND, "\n" + getCmd(0, sctx, q + XmlGlobals.IND2) + i, i);
			}

			if (!sctx.getUser().isExpired())
			{
				if (sctx.getUser().getPassword() != null && !sctx.getUser().doChangePassword())
				{
					// A run of null slots collapses into a single separator at the first null of
					// the run. It is emitted only once a visible command follows, so a trailing
					// separator is never written.
					boolean sep = false;
					boolean stdmat = true;
					int sepIndex = -1;

					for (int x = OFFSET; x < COMMANDS.length; x++)
					{
						if (COMMANDS[x] != null)
						{
							final CommandObject cmdObj = COMMANDS[x].mCommandObject;

							// With the old upload, RevisionUpload is hidden whatever the user's
							// rights.
							if (cmdObj.getTechName().equals("RevisionUpload") && sctx.useOldUpload())
							{
								stdmat = false;
							}
							else
							{
								stdmat = sctx.getUser().hasRight(cmdObj.getRight(sctx, CommandObject.RIGHT_VIEW));
							}

							if (stdmat)
							{
								sep = false;
							}
						}
						else if (!sep)
						{
							sep = true;
							sepIndex = x;
						}

						if (stdmat && COMMANDS[x] != null && COMMANDS[x].mShow)
						{
							if (sepIndex >= 0)
							{
								cmds += XmlGlobals.getTag(XML_TAG_COMMAND, "\n" + getCmd(sepIndex, sctx, q + XmlGlobals.IND2) + i, i);
								sepIndex = -1;
							}

							cmds += XmlGlobals.getTag(XML_TAG_COMMAND, "\n" + getCmd(x, sctx, q + XmlGlobals.IND2) + i, i);
						}
					}
				}
				else
				{
					sctx.addWarning("CmdChangePassword", "You must change your password");
				}
			}
			else
			{
				sctx.addWarning("CmdPasswordExpired", "Your password has expired");
			}

			cmds += q + "</" + XML_TAG_ROOT + ">\n";
			return cmds;
		}

		return null;
	}

	/* ACCESS FUNCTIONS */

	public static String getCmd(final int index, final SessionContext sctx, final String prefix)
	{
		String cmdDef = "";

		// An out-of-range index returns an empty string. A null slot renders as a Separator
		// carrying its id.
		if (index >= 0 && index < COMMANDS.length)
		{
			if (COMMANDS[index] != null)
			{
				final CommandObject cmdObj = COMMANDS[index].mCommandObject;
				if (cmdObj != null)
				{
					final String name = cmdObj.getName(sctx);
					final String type = cmdObj.getType(sctx);

					cmdDef += XmlGlobals.getTag(XML_TAG_NAME, XmlGlobals.wrap(name), prefix)
							+ XmlGlobals.getTag(XML_TAG_TYPE, type, prefix)
							+ XmlGlobals.getTag(XML_TAG_ID, index + OFFSET, prefix);
				}
			}
			else
			{
				cmdDef += XmlGlobals.getTag(XML_TAG_TYPE, "Separator", prefix)
						+ XmlGlobals.getTag(XML_TAG_ID, index + OFFSET, prefix);
			}
		}

		return cmdDef;
	}
}
