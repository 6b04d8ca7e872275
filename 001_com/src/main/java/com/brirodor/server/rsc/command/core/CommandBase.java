/*
 * Builds the XML fragment that describes one command for subclasses: a Command element holding a
 * localized Name, an optional Type (or a nested SubMatrix command) and the Id. Every overload
 * funnels into the ten-argument get, filling the missing type, command object or name override
 * with null. The array overloads first choose the default title and description by the command's
 * offset from firstId. Separator commands skip the Name and return early.
 */
package com.brirodor.server.rsc.command.core;

import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.CommandType;
import com.brirodor.server.rsc.core.XmlGlobals;
import com.brirodor.server.rsc.language.Language;

public class CommandBase
{
	/* CONSTRUCTORS */

	protected CommandBase()
	{
	}

	/* HELPER FUNCTIONS */

	private static final String XML_TAG_COMMAND      = "Command";

	private static final String XML_TAG_NAME         = "Name";
	private static final String XML_TAG_TYPE         = "Type";
	private static final String XML_TAG_ID           = "Id";

	protected static String get(final SessionContext sctx, final String basePropSuffix, final String defaultTitle, final String defaultDesc,
			final int cmdId, final String type, final CommandObject tObj, final String tName, final String q, final String prefix)
	{
		// Indent for the children of the nested sub-command, two spaces deeper than the caller's
		// prefix.
		final String i = prefix + "  ";
		String body = "";

		if (type != null)
		{
			body = XmlGlobals.getTag(XML_TAG_TYPE, type, prefix);
			// A separator carries only Type and Id, so the method returns here without the
			// localized Name.
			if (type.equals(CommandType.SEPARATOR.toString()))
			{
				body += XmlGlobals.getTag(XML_TAG_ID, cmdId, prefix);

				return XmlGlobals.getTag(XML_TAG_COMMAND, "\n" + body + q, q);
			}
		}
		else if (tObj != null)
		{
			// The nested command's Id comes from CommandStore by technical name, which yields 0
			// when the object is not registered.
			String subBody = XmlGlobals.getTag(XML_TAG_ID, CommandStore.getId(tObj.getTechName()), i);
			subBody = XmlGlobals.getTag(XML_TAG_TYPE, "Matrix", i) + subBody;
			// A non-null tName replaces the object's own display name.
			subBody = XmlGlobals.getTag(XML_TAG_NAME, XmlGlobals.wrap((tName == null) ? tObj.getName(sctx) : tName), i) + subBody + q;
			subBody = XmlGlobals.getTag(XML_TAG_COMMAND, "\n" + subBody + "  ", prefix);

			body = XmlGlobals.getTag(XML_TAG_TYPE, "SubMatrix", prefix) + subBody;
		}

		// The text key is basePropSuffix plus "Command", so the suffix "Export" looks up
		// "ExportCommand"; the two defaults go to Language.getText as fallbacks.
		String cmdInfo = XmlGlobals.getTag(XML_TAG_NAME, XmlGlobals.wrap(Language.getText(sctx.mLang, basePropSuffix + "Command", defaultDesc, defaultTitle)), prefix);
		cmdInfo += body;
		cmdInfo += XmlGlobals.getTag(XML_TAG_ID, cmdId, prefix);

		cmdInfo = "\n" + cmdInfo + q;
		return XmlGlobals.getTag(XML_TAG_COMMAND, cmdInfo, q);
	}

	private static String get(final SessionContext sctx, final String basePropSuffix, final String defaultTitle, final String defaultDesc,
		final int cmdId, final String type, final CommandObject tObj, final String q, final String prefix)
	{
		return get(sctx, basePropSuffix, defaultTitle, defaultDesc, cmdId, type, tObj, null, q, prefix);
	}

	private static String get(final SessionContext sctx, final String basePropSuffix, final String defaultTitle, final String defaultDesc,
			final int cmdId, final String type, final String q, final String prefix)
	{
		return get(sctx, basePropSuffix, defaultTitle, defaultDesc, cmdId, type, null, q, prefix);
	}

	private static String get(final SessionContext sctx, final String basePropSuffix, final String[] defaultTitles, final String[] defaultDescs,
			final int firstId, final int cmdId, final String type, final CommandObject tObj, final String q, final String prefix)
	{
		// For example, firstId 10 and cmdId 12 give n = 2 and use defaultTitles[2], while cmdId 9
		// gives n = -1 and returns null. Only defaultTitles is bounds-checked, so defaultDescs
		// must be at least as long.
		final int n = cmdId - firstId;

		if (n >= 0 && n < defaultTitles.length)
		{
			return get(sctx, basePropSuffix, defaultTitles[n], defaultDescs[n], cmdId, type, tObj, q, prefix);
		}

		return null;
	}

	protected static String get(final SessionContext sctx, final String basePropSuffix, final String[] defaultTitles, final String[] defaultDescs,
		final int firstId, final int cmdId, final CommandObject tObj, final String q, final String prefix)
	{
		return get(sctx, basePropSuffix, defaultTitles, defaultDescs, firstId, cmdId, null, tObj, q, prefix);
	}

	protected static String get(final SessionContext sctx, final String basePropSuffix,
		final String[] defaultTitles, final String[] defaultDescs, final int firstId, final int cmdId, final String type, final String q, final String prefix)
	{
		return get(sctx, basePropSuffix, defaultTitles, defaultDescs, firstId, cmdId, type, null, q, prefix);
	}

	protected static String get(final SessionContext sctx, final String basePropSuffix,
			final String[] defaultTitles, final String[] defaultDescs, final int firstId, final int cmdId, final String q, final String prefix)
	{
		// The cast is needed because a bare null would match both the String type overload and the
		// CommandObject overload.
		return get(sctx, basePropSuffix, defaultTitles, defaultDescs, firstId, cmdId, (String)null, q, prefix);
	}

	protected static String get(final SessionContext sctx, final String basePropSuffix,
			final String defaultTitle, final String defaultDesc, final int firstId, final int cmdId, final String q, final String prefix)
	{
		return get(sctx, basePropSuffix, defaultTitle, defaultDesc, cmdId, null, q, prefix);
	}
}
