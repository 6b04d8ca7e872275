/*
 * Handles a standalone revision upload: it has no list of its own and only processes the revision
 * zip sent with a command. processCommand takes the revision.zip attachment and reads the document
 * name from it. It then checks, under the tenant's multitenancy lock, that the name is visible to
 * the tenant, and stores the revision through CucRevisionService while CucPool records warnings.
 * Each outcome is reported through the session context as an error, warning or info message and
 * logged with an audit code, and the method always returns null.
 */
package com.brirodor.server.rsc.command.cucrevision;

import com.elsatra.common.SysTool;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucAlreadyExistsException;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolWarning;
import com.brirodor.server.cuc.pool.MatrixCompatibilityException;
import com.brirodor.server.cuc.revision.CucRevision;
import com.brirodor.server.cuc.revision.CucRevisionService;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.right.CucRevisionManagementRightGroup;
import com.brirodor.server.rsc.right.Right;
import com.brirodor.shared.compression.ByteFile;

import java.io.IOException;
import java.util.Properties;

public class UploadCommandObject implements CommandObject
{
	private static final Logger LOG                   = Logger.getLogger(UploadCommandObject.class);

	/**
	 * Name of the attachment looked up among the uploaded files.
	 */
	private static final String                REVISION  = "revision.zip";
	
	private static final String XML_TAG_ROOT           = "RevisionUpload";
	private static final String XML_TAG_COMMENT        = "Comment";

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
		return Language.getText(context.mLang, this.getTechName(), "Menu", "RevisionUpload");
	}

	@Override
	public String getType(SessionContext context)
	{
		// Typed as a project zip command, the same type CucRevisionCommand passes for its UPLOAD
		// entry.
		return PROJECT_ZIP;
	}

	@Override
	public Right getRight(SessionContext context, int colId)
	{
		switch (colId)
		{
			// The view column maps to the upload right; other column ids have no right.
			case CommandObject.RIGHT_VIEW:  return CucRevisionManagementRightGroup.RIGHT_UPLOAD;
			default: return null;
		}
	}

	@Override
	public String getList(SessionContext context)
	{
		// No matrix to show, since the object only handles commands.
		return null;
	}

	@Override
	public String processCommand(SessionContext context, String id, CmdEntry cmd, ByteFile[] A)
	{
		try
		{
			// Without child properties no upload is attempted and PrjNoProps is reported.
			Properties props = cmd.getChildrenAsProperties();
			if (props != null)
			{
				CucRevision revision = null;

				// Null when no attachment has this name, which leads to PrjZipNotFound.
				ByteFile file = ByteFile.get(A, REVISION);
				if (file != null)
				{
					byte[]             data = file.getBytes();
					CucRevisionService s    = CucRevisionService.getInstance();
					try
					{
						// The name comes from the archive contents; a read failure here is logged
						// and becomes PrjAccessData.
						String             name = s.getNameFromArchive(data);
						boolean            cucVisible; 
						
						// Same monitor the revisions listing holds while reading the tenant's
						// documents.
						synchronized (context.getTenant().getMultitenancy())
						{
							cucVisible = context.getTenant().isCucVisible(name);
						}

						if (cucVisible)
						{
							try
							{
								// Recording starts before add so warnings raised while storing are
								// available in the finally block.
								CucPool.getInstance().recordWarnings();
								try
								{
									revision = s.add(name, data, context.getUsername(), (String) props.get(XML_TAG_COMMENT), props);
								}
								finally
								{
									// Drains warnings even if add failed; an unhandled warning
									// type throws a RuntimeException that replaces any exception
									// from add and ends in the generic internal error.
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
								// For a duplicate revision, the existing revision fills ${1}.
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
	
				// revision is set only by a successful add, so every handled failure logs
				// ATR_0085.
				if (revision == null)
				{
					LOG.log(LogCode.ATR_0085, context.getUsername());
				}
				else
				{
					LOG.log(LogCode.ATR_0084, context.getUsername(), revision.getName(), revision.getRevision());
					// Success is audited and also reported to the user with the document name and
					// revision.
					context.addInfo("PrjUploadedAsChallenger", "Uploaded document ${1}, revision ${2} as challenger.", revision.getName(), revision.getRevision());
				}
			}
			else
			{
				context.addError("PrjNoProps", "no properties");
			}
		}
		catch (Throwable e)
		{
			// Any Throwable, including the RuntimeException for an unknown warning type, is logged
			// with its stack trace and reported generically.
			LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(e));
			context.addError("ChgInternalError", "An internal error has occurred. Please contact your system administrator.");
		}
	
		// The outcome is carried only by the context's messages.
		return null;
	}

	@Override
	public void closeCommand(SessionContext context)
	{
	}

	@Override
	public String getDefaultValue(SessionContext context, String colTechName, String rawValue)
	{
		return rawValue;
	}

	@Override
	public String[] getCategorical(SessionContext context, String colTechName, String fldTechName)
	{
		return null;
	}
}
