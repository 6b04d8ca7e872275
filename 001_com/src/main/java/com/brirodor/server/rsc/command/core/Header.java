package com.brirodor.server.rsc.command.core;

import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.Attribute;
import com.brirodor.server.rsc.core.XmlGlobals;
import com.brirodor.server.rsc.language.Language;

/**
 * Matrix Header implementation.
 *
 */
public class Header
{
	/* DATA */

	public enum HeaderType
	{
		DT_STRING("String"), DT_DOUBLE("Double"), DT_INT("Int"), DT_LONG("Long"),
		/**
		 * DT_BOOL and DT_CAT send the same DataType text, and both get a Value list.
		 */
		DT_BOOL("Categorical"), DT_CAT("Categorical"), DT_MULTI("MultiCategorical"),
		DT_PASSWD("Password"), DT_DATE("Date"), DT_U8("unsigned 8 Bit"), DT_U16("unsigned 16 Bit"), DT_U32("unsigned 32 Bit");

		private final String mValue;

		HeaderType(final String str)
		{
			mValue = str;
		}
	}

	private final String mTitle;
	private final String mName;
	private final HeaderType mType;
	private final String mDefault;
	private final Attribute mAttrib;

	/* CONSTRUCTORS */

	/**
	 * Create a new Header with a modified title and modified default value
	 * @param header The original header
	 * @param lang The language to get the new title
	 * @param tPropName The id in the language files containing the new title
	 * @param defValue The new default value, if null then the original default value is taken
	 */
	public Header(final Header header, final Language lang, final String tPropName, final String defValue)
	{
		// Keeps the name, type and attribute. The title is looked up under tPropName, with the
		// original title as fallback.
		if (header == null || lang == null || tPropName == null)
		{
			throw new IllegalArgumentException("invalid header parameters");
		}

		mName = header.mName;
		mTitle = Language.getText(lang, tPropName, mName, header.mTitle);
		mType = header.mType;
		mDefault = defValue == null ? header.mDefault : defValue;
		mAttrib = header.mAttrib;
	}

	public Header(final String tName, final String tTitle, final HeaderType type, final String defValue, final Attribute tAttrib)
	{
		if (tName == null || tTitle == null || type == null)
		{
			throw new IllegalArgumentException("invalid header parameters");
		}

		mName = tName;
		mTitle = tTitle;
		mType = type;
		mDefault = defValue;
		mAttrib = tAttrib;
	}

	/* ACCESS FUNCTIONS */

	public String getName()
	{
		return mName;
	}

	/**
	 * A null header produces an empty Col element. Otherwise the children are written in this
	 * order: XMLName, Title, DataType, attributes, Values, Default. cmdObj must be non-null
	 * whenever header is.
	 */
	public static void appendCol(StringBuilder sb, SessionContext sctx, final CommandObject cmdObj, final Header header, String q, String i)
	{
		sb.append(q).append("<Col>\n");

		if (header != null)
		{
			String[] vals;

			sb.append(XmlGlobals.getTag("XMLName", header.mName, i));
			sb.append(XmlGlobals.getTag("Title", XmlGlobals.wrap(header.mTitle), i));
			sb.append(XmlGlobals.getTag("DataType", header.mType.mValue, i));

			if (header.mAttrib != null)
			{
				sb.append(Attribute.get(header.mAttrib, false, i));
			}

			if (header.mType == HeaderType.DT_BOOL || header.mType == HeaderType.DT_CAT || header.mType == HeaderType.DT_MULTI)
			{
				vals = cmdObj.getCategorical(sctx, header.mName, null);
				if (vals != null)
				{
					for (String val : vals)
					{
						sb.append(XmlGlobals.getTag("Value", XmlGlobals.wrap(val), i));
					}
				}
			}

			// The command object may replace the header default. A null result omits the Default
			// element.
			String defValue = cmdObj.getDefaultValue(sctx, header.mName, header.mDefault);
			if (defValue != null)
			{
				sb.append(XmlGlobals.getTag("Default", XmlGlobals.wrap(defValue), i));
			}
		}

		sb.append(q).append("</Col>\n");
	}
}
