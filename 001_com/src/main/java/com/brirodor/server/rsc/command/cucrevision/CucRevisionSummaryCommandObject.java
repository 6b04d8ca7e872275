/*
 * Builds the revisions matrix for the user's tenant and handles the commands sent back from it;
 * the matrix has one row per document name, with counts of challenger, RfP, operational and
 * archived revisions plus per-row context commands. getList sorts the tenant's names, appendItem
 * queries CucRevisionService for the four counts, and appendItemCol writes each cell using the
 * HEADER and ATTRIB tables by column id. processCommand forwards the two view commands to the
 * details object created with this instance and handles revision zip uploads itself, reporting
 * outcomes through the session context rather than its return value. Both list building and the
 * visibility check during upload synchronize on the tenant's multitenancy object.
 */
package com.brirodor.server.rsc.command.cucrevision;

import com.elsatra.common.SysTool;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucAlreadyExistsException;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolWarning;
import com.brirodor.server.cuc.pool.MatrixCompatibilityException;
import com.brirodor.server.cuc.revision.CucRevision;
import com.brirodor.server.cuc.revision.CucRevisionService;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.command.core.CommandEntry;
import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.command.core.CommandStore;
import com.brirodor.server.rsc.command.core.Header;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.Attribute;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.core.XmlGlobals;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.right.CucRevisionManagementRightGroup;
import com.brirodor.server.rsc.right.Right;
import com.brirodor.shared.compression.ByteFile;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class CucRevisionSummaryCommandObject implements CommandObject
{
	private static final Logger LOG                   = Logger.getLogger(CucRevisionSummaryCommandObject.class);

	public static final String XML_TAG_ROOT            = "CucRevisionSummary";
	private static final String XML_TAG_REV            = "CucRevisions";
	private static final String XML_TAG_CHALLENGER     = "Challenger";
	private static final String XML_TAG_RFP            = "RfP";
	private static final String XML_TAG_OPERATIONAL    = "Operational";
	private static final String XML_TAG_ARCHIVED       = "Archived";
	private static final String XML_TAG_COMMENT        = "Comment";
	/**
	 * Seven column definitions indexed by column id 0 to 6; appendItem and appendUploadItem write
	 * exactly these ids, and ATTRIB must keep the same length and order.
	 */
	private static final Header [] HEADER            = new Header [7];
	/**
	 * Cell attribute for each column id; every column is written read-only in item rows, even
	 * Name, which the header marks mandatory.
	 */
	private static final Attribute[] ATTRIB           = new Attribute[7];

	private static final String                REVISION  = "revision.zip";

	/**
	 * Shared instance handed out by getInstance and registered by initialize.
	 */
	private static final CucRevisionSummaryCommandObject INSTANCE = new CucRevisionSummaryCommandObject();

	public static CucRevisionSummaryCommandObject getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Registers both this object and its details object, so the view commands forwarded in
	 * processCommand reach the same details instance that the command list holds.
	 */
	public static void initialize(List<CommandEntry> commandList)
	{
		commandList.add(new CommandEntry(INSTANCE));
		commandList.add(new CommandEntry(INSTANCE.mCucRevisionDetailsCommandObject));
	}

	/**
	 * Target of the active and archived revision views; appendItem binds the view commands to it
	 * and processCommand forwards them to it.
	 */
	private final CucRevisionsCommandObject mCucRevisionDetailsCommandObject = new CucRevisionsCommandObject();

	/**
	 * Language keys for the two view dialog titles and the upload row label, each looked up under
	 * the CucRevisions context.
	 */
	public static final String DIALOG_ARCHIVED = "DialogTitleArchived";
	public static final String DIALOG_ACTIVE   = "DialogTitleActive";
	public static final String UPLOAD_LINE  = "UploadLine";

	//											name					lang					type							categorical	attributes
	static	{HEADER[0] = new Header("Id"                     , "Id"                     , Header.HeaderType.DT_STRING, null, Attribute.HIDDEN);}
	static	{HEADER[1] = new Header("Name"                   , "Name"                   , Header.HeaderType.DT_STRING, null, Attribute.MANDATORY);}
	static	{HEADER[2] = new Header(XML_TAG_CHALLENGER       , XML_TAG_CHALLENGER       , Header.HeaderType.DT_U16   , null, Attribute.READONLY );}
	static	{HEADER[3] = new Header(XML_TAG_RFP              , XML_TAG_RFP              , Header.HeaderType.DT_U16   , null, Attribute.READONLY );}
	static	{HEADER[4] = new Header(XML_TAG_OPERATIONAL      , XML_TAG_OPERATIONAL      , Header.HeaderType.DT_U16   , null, Attribute.READONLY );}
	static	{HEADER[5] = new Header(XML_TAG_ARCHIVED         , XML_TAG_ARCHIVED         , Header.HeaderType.DT_U16   , null, Attribute.READONLY );}
	static	{HEADER[6] = new Header(XML_TAG_COMMENT          , XML_TAG_COMMENT          , Header.HeaderType.DT_STRING, null, Attribute.HIDDEN);}

	static	{ATTRIB[0] = Attribute.READONLY;}
	static	{ATTRIB[1] = Attribute.READONLY;}
	static	{ATTRIB[2] = Attribute.READONLY;}
	static	{ATTRIB[3] = Attribute.READONLY;}
	static	{ATTRIB[4] = Attribute.READONLY;}
	static	{ATTRIB[5] = Attribute.READONLY;}
	static	{ATTRIB[6] = Attribute.READONLY;}

	//-----------------------------------------------------------------------------------------------------------------
	// Methods of Command
	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public String getTechName()
	{
		return XML_TAG_ROOT;
	}

	@Override
	public String getName(SessionContext context)
	{
		return Language.getText(context.mLang, this.getTechName(), "Menu", "Revisions");
	}

	@Override
	public String getType(SessionContext context)
	{
		return MATRIX;
	}

	@Override
	public Right getRight(SessionContext context, int colId)
	{
		// Only the view column is tied to a right; every other column id yields null.
		switch (colId)
		{
			case CommandObject.RIGHT_VIEW:  return CucRevisionManagementRightGroup.RIGHT_VIEW;
			default: return null;
		}
	}

	@Override
	public String getList(SessionContext context)
	{
		// Points the context at the user's own tenant before listing, so the rows come from the
		// user's tenant whatever tenant the context held before.
		context.setTenant(context.getUser().getTenant()); 

		return getList(context, this.getTechName());
	}

	protected String getList(SessionContext context, String techName)
 	{
		// Holds the tenant's multitenancy monitor for the whole build, the same monitor
		// processCommand takes around isCucVisible.
		synchronized (context.getTenant().getMultitenancy())
		{
			// Logs the user opening this view only when the context is not already located at this
			// object.
			if(!context.isLocation(this))
			{
				LOG.log(LogCode.USR_0081, context.getUsername(), this.getName(context));
			}
	
			StringBuilder msg = new StringBuilder();
	
			msg.append(XmlGlobals.getHeader(MATRIX));
	
			// VERSION
	
			msg.append(XmlGlobals.IND1).append("<Version>").append(1).append("</Version>\n");
			msg.append(XmlGlobals.IND1).append("<RootTag>").append(XML_TAG_ROOT).append("</RootTag>\n");
			msg.append(XmlGlobals.IND1).append("<Id>").append(CommandStore.getId(techName)).append("</Id>\n");
			// Empty at matrix level; every command sits in an item's own Commands block.
			msg.append(XmlGlobals.IND1).append("<Commands></Commands>\n");
	
			// HEADER
	
			msg.append(XmlGlobals.IND1).append("<Header>\n");
	
			// Writes a header column built from each template for the session language and this
			// tech name.
			for (Header aHEADER : HEADER)
				Header.appendCol(msg, context, this, new Header(aHEADER, context.mLang, techName, null), XmlGlobals.IND2, XmlGlobals.IND3);
	
			msg.append(XmlGlobals.IND1).append("</Header>\n");
	
			// ITEMS
	
			msg.append(XmlGlobals.IND1).append("<Items>\n");
	
			// Row count so far, which becomes the Id of the optional upload row: with three names
			// the document rows get ids 0 to 2 and the upload row 3, and with no names the upload
			// row gets 0.
			int i = 0;
	
			if (context.getTenant().getCucs() != null)
			{
				String names[];
				
				// Only the map's values are listed; natural String order is case-sensitive, so
				// upper-case names sort before lower-case ones.
				names = context.getTenant().getCucs().values().toArray(new String[0]);
	
				// alphabetical sorting
				Arrays.sort(names);
	
				i = names.length;
	
				for (int index = 0; index < i; index++)
					appendItem(msg, context, names[index], index);
			}
	
			// The extra upload row appears only in old upload mode and only for users holding the
			// upload right.
			if (context.useOldUpload() && context.getUser().hasRight(CucRevisionManagementRightGroup.RIGHT_UPLOAD))
				appendUploadItem(msg, context, i);
	
			msg.append(XmlGlobals.IND1).append("</Items>\n");
	
			// FOOTER
	
			msg.append(XmlGlobals.getFooter(MATRIX));
	
			return msg.toString();
		}
	}

	@Override
	public String processCommand(SessionContext context, String id, CmdEntry cmd, ByteFile[] A)
	{
		try
		{
			// Without child properties nothing is dispatched and PrjNoProps is reported.
			Properties props = cmd.getChildrenAsProperties();
			if (props != null)
			{
				CucRevision revision = null;

				// A non-numeric id throws NumberFormatException, which the outer catch turns into
				// the generic internal error.
				switch (Integer.parseInt(id))
				{
				case CucRevisionCommand.VIEW_CHR_RFP_OP:
				case CucRevisionCommand.VIEW_ARCH:
					// The details object's return value is dropped; this method returns null for
					// every command.
					mCucRevisionDetailsCommandObject.processCommand(context, id, cmd, A);
					break;
				case CucRevisionCommand.UPLOAD:
					// Picks the attachment named revision.zip; if it is absent, PrjZipNotFound is
					// reported and nothing is stored.
					ByteFile file = ByteFile.get(A, REVISION);
					if (file != null)
					{
						byte[]             data = file.getBytes();
						CucRevisionService s    = CucRevisionService.getInstance();
						try
						{
							// The document name comes from the archive itself, not from the
							// selected row, and decides the tenant visibility check below; an
							// IOException while reading it becomes PrjAccessData.
							String             name = s.getNameFromArchive(data);
							boolean            cucVisible; 
							
							synchronized (context.getTenant().getMultitenancy())
							{
								cucVisible = context.getTenant().isCucVisible(name);
							}

							if (cucVisible)
							{
								try
								{
									// Starts recording pool warnings before add so the finally
									// block can report those raised while storing the revision.
									CucPool.getInstance().recordWarnings();
									try
									{
										revision = s.add(name, data, context.getUsername(), (String) props.get(XML_TAG_COMMENT), props); 
									}
									finally
									{
										// Runs even when add throws; only
										// PRJ_DIFFERENT_IO_INTERFACE becomes a session warning,
										// while any other type throws a RuntimeException that
										// replaces any exception from add and ends in the
										// outermost catch as an internal error.
										for(CucPoolWarning w: CucPool.getInstance().getWarnings())
										{
											switch(w.getType())
											{
												case PRJ_DIFFERENT_IO_INTERFACE: 	context.addWarning("PrjDifferentIOInterface", "The I/O interface definition of this document is different from the last operational revision (${1}).", w.getArgs()); break;
												
												default: throw new RuntimeException("warning message not yet implemented for message type "+ w.getType());
											}
										}
									}
								}
								catch (CucAlreadyExistsException e)
								{
									// The conflicting revision carried by the exception fills the
									// ${1} placeholder.
									context.addError("PrjAlreadyExists", "The revision ${1} of this document already exists on the BriroDor-Server.\nPlease contact your system administrator.", e.getCucRevision());
								}
								catch (Cuc.InvalidCucException e)
								{
									context.addError("PrjDeserializeError", "The revision cannot be deserialized.\nThis version of the BriroDor-Client may not be supported by the BriroDor-Server.\nPlease contact your system administrator.");
								}
								catch (MatrixCompatibilityException e)
								{
									context.addError("PrjInvalidMatrix", "At least one matrix of the revision does not match with the corresponding local variable.");
								}
							}
							else
							{
								context.addError("PrjWrongClient", "This revision can not be uploaded for the selected client");
							}
						}
						catch (IOException e)
						{
							LOG.log(LogCode.DBG_ERROR, SysTool.getMessageOrStackTrace(e));
							context.addError("PrjAccessData", "The revision file can not be read.\nPlease contact your system administrator.");
						}
					}
					else
					{
						context.addError("PrjZipNotFound", "revision data zip archive not found");
					}
					// Audit entry: ATR_0085 when no revision was stored for any handled reason
					// above, otherwise ATR_0084 with the stored name and revision; no info message
					// is added on success.
					if (revision == null)
						LOG.log(LogCode.ATR_0085, context.getUsername());
					else
						LOG.log(LogCode.ATR_0084, context.getUsername(), revision.getName(), revision.getRevision());
					break;
				default:
					// Any other id, including revision command ids such as OPEN or SAVE, is
					// rejected with the raw id as argument.
					context.addError("CfgInvalidCmd", id);
					break;
				}
			}
			else
				context.addError("PrjNoProps", "no properties");
		}
		catch (Throwable e)
		{
			// Catches every Throwable, Errors included, logging the full stack trace and giving
			// the user only a generic message.
			LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(e));
			context.addError("ChgInternalError", "An internal error has occurred. Please contact your system administrator.");
		}
		
		// Results travel through the context's errors and warnings, never through the return
		// value.
		return null;
	}

	@Override
	public void closeCommand(SessionContext context)
	{
	}

	@Override
	public String getDefaultValue(SessionContext context, String colTechName, String rawValue)
	{
		// Raw values pass through unchanged.
		return rawValue;
	}

	@Override
	public String[] getCategorical(SessionContext context, String colTechName, String fldTechName)
	{
		// No column has categorical values.
		return null;
	}

	//-----------------------------------------------------------------------------------------------------------------
	// Collection part
	//-----------------------------------------------------------------------------------------------------------------

	private void appendItem(StringBuilder msg, SessionContext context, String cucTechName, int i)
	{
		// Four separate service queries, one per status, for this document name.
		int C = CucRevisionService.getInstance().size(cucTechName, Status.CHALLENGER);
		int R = CucRevisionService.getInstance().size(cucTechName, Status.RFP);
		int O = CucRevisionService.getInstance().size(cucTechName, Status.OPERATIONAL);
		int A = CucRevisionService.getInstance().size(cucTechName, Status.ARCHIVED);

		msg.append(XmlGlobals.IND2).append("<Item>\n");
		msg.append(XmlGlobals.IND3).append("<Commands>\n");

		// Example: C=0, R=1, O=0 and A=2 gives the active view, the archived view, a separator and
		// the upload entry; a name with no revisions gets only the upload entry, with no
		// separator.
		if (C + R + O > 0)
			msg.append(CucRevisionCommand     .get(context, XML_TAG_ROOT, CucRevisionCommand.VIEW_CHR_RFP_OP, XmlGlobals.IND4, XmlGlobals.IND5, mCucRevisionDetailsCommandObject, Language.getText(context.mLang, XML_TAG_REV, DIALOG_ACTIVE  , "Revisions")));
		if (      A > 0)
			msg.append(CucRevisionCommand     .get(context, XML_TAG_ROOT, CucRevisionCommand.VIEW_ARCH   , XmlGlobals.IND4, XmlGlobals.IND5, mCucRevisionDetailsCommandObject, Language.getText(context.mLang, XML_TAG_REV, DIALOG_ARCHIVED, "Revisions")));

		if (C + R + O + A > 0)
			msg.append(CucRevisionCommand     .get(context, XML_TAG_ROOT, CucRevisionCommand.SEPARATOR     , XmlGlobals.IND4, XmlGlobals.IND5));

		// Added to every document row regardless of its counts.
		msg.append(CucRevisionCommand .get(context, XML_TAG_ROOT, CucRevisionCommand.UPLOAD,             XmlGlobals.IND4, XmlGlobals.IND5));
        msg.append(XmlGlobals.IND3).append("</Commands>\n");

		// Column 0 carries the row index as Id, and column 6, the comment, is always empty in this
		// listing.
		appendItemCol(msg, 0, Integer.toString(i));
		appendItemCol(msg, 1, cucTechName);
		appendItemCol(msg, 2, Integer.toString(C));
		appendItemCol(msg, 3, Integer.toString(R));
		appendItemCol(msg, 4, Integer.toString(O));
		appendItemCol(msg, 5, Integer.toString(A));
		appendItemCol(msg, 6, "");

        msg.append(XmlGlobals.IND2).append("</Item>\n");
	}

	/**
	 * Extra row holding only the upload command, with its label in the Name column and every count
	 * column empty.
	 */
	private void appendUploadItem(StringBuilder msg, SessionContext context, int i)
	{
		msg.append(XmlGlobals.IND2).append("<Item>\n");
		msg.append(XmlGlobals.IND3).append("<Commands>\n");
		msg.append(CucRevisionCommand  .get(context, XML_TAG_ROOT, CucRevisionCommand.UPLOAD, XmlGlobals.IND4, XmlGlobals.IND5));
        msg.append(XmlGlobals.IND3).append("</Commands>\n");

		appendItemCol(msg, 0, Integer.toString(i));
		appendItemCol(msg, 1, Language.getText(context.mLang, XML_TAG_REV, UPLOAD_LINE, "Right-click to upload"));
		appendItemCol(msg, 2, "");
		appendItemCol(msg, 3, "");
		appendItemCol(msg, 4, "");
		appendItemCol(msg, 5, "");
		appendItemCol(msg, 6, "");

        msg.append(XmlGlobals.IND2).append("</Item>\n");
	}

	/**
	 * Writes one cell: the value under the tag named by the column's header, then the column's
	 * attribute markup when Attribute.get returns any; an aColId outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void appendItemCol(StringBuilder aMsg, int aColId, String aValue)
	{
		aMsg.append(XmlGlobals.IND3).append("<Col>\n");
		aMsg.append(XmlGlobals.getTag(HEADER[aColId].getName(), XmlGlobals.wrap(aValue), XmlGlobals.IND4));
		String s;
		if ((s = Attribute.get(ATTRIB[aColId], false, XmlGlobals.IND4)) != null)
			aMsg.append(s);
		aMsg.append(XmlGlobals.IND3).append("</Col>\n");
	}
}
