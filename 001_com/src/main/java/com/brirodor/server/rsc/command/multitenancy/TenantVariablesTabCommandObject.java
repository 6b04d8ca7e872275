/*
 * Lists, adds, edits and deletes the variables of the match definition, each with an id, a name
 * and a comment. getList rebuilds the shared Matrix under a lock on mMultitenancy. It offers
 * Delete to users with the delete right, and Save plus an empty item to users with the edit right.
 * processCommand, under the same lock, applies Save (61) or Delete (62) to the match definition
 * and persists through MultitenancyManager. A ComplexMessageException is reported as a session
 * error.
 */
package com.brirodor.server.rsc.command.multitenancy;

import com.brirodor.server.multitenancy.Multitenancy;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.command.core.Matrix;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.Attribute;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.core.Datatype;
import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.right.Right;
import com.brirodor.server.rsc.right.TenantManagementRightGroup;
import com.brirodor.shared.compression.ByteFile;

import java.util.Properties;

public class TenantVariablesTabCommandObject implements CommandObject {
	
	static final String XML_TAG_ROOT = "TenantVariablesTab";
	
	private final Multitenancy mMultitenancy;
	private final Matrix mMatrix;
	private final Matrix.Header.Col mIdCol;
	private final Matrix.Header.Col mNameCol;
	private final Matrix.Header.Col mCommentCol;
	/**
	 * Save and Delete carry ids 61 and 62, the values matched in processCommand's switch.
	 */
	private final Matrix.Command mSaveCommand = new Matrix.Command("Save", "Save", 61);
	private final Matrix.Command mDeleteCommand = new Matrix.Command("Delete", "Delete", 62);
	
	TenantVariablesTabCommandObject(final Multitenancy multitenancy) {
		 mMultitenancy = multitenancy;
		 mMatrix = new Matrix(XML_TAG_ROOT);
		 mIdCol = mMatrix.addColumn("Id", Datatype.STRING, Attribute.HIDDEN, null);	
		 // The name is mandatory but is sent read-only in existing rows, so it can only be set
		 // when a variable is added.
		 mNameCol = mMatrix.addColumn("Name", Datatype.STRING, Attribute.MANDATORY, null);
		 mCommentCol = mMatrix.addColumn("Comment", Datatype.STRING, Attribute.DEFAULT, null);
	}
	
	@Override
	public String getList(SessionContext context) {
		final String list;
		synchronized (mMultitenancy) {
			// Build the command table and return it
			mMatrix.clearItems();
			// Clearing is needed because the matrix field is reused across calls.
			mMatrix.clearCommands();
			final boolean canEdit = context.getUser().hasRight(TenantManagementRightGroup.RIGHT_EDIT);
			if (context.getUser().hasRight(TenantManagementRightGroup.RIGHT_DELETE)) {
				mMatrix.addCommand(mDeleteCommand);
			}	
			if (canEdit) {
				mMatrix.addCommand(mSaveCommand);
				// The empty item is added only for editors, together with the Save command.
				mMatrix.addEmptyItem();
			}
			for (final Multitenancy.MatchDefinition.Variable variable : mMultitenancy.getMatchDefinition().getVariables()) {	
				final Matrix.Items.Item item = new Matrix.Items.Item();
				item.addCol(mIdCol.getXMLName(), Long.toString(variable.getId()), Attribute.READONLY);	
				item.addCol(mNameCol.getXMLName(), variable.getName(), Attribute.READONLY);
				item.addCol(mCommentCol.getXMLName(), variable.getComment(), Attribute.DEFAULT);			
				mMatrix.addItem(item);
			}
			mMatrix.setLanguage(context.mLang);
			list = mMatrix.toString();
		}
		return list;
	}
	
	@Override
	public String processCommand(SessionContext context, String cmdId, CmdEntry cmdEntry, ByteFile[] fileArray) {
		synchronized (mMultitenancy) {
			try {
				final Properties valueProp = cmdEntry.getChildrenAsProperties();
				// The id is parsed before the switch, so both Save and Delete need a numeric Id
				// field.
				final long id = Long.parseLong(valueProp.getProperty(mIdCol.getXMLName()));
				final String name = valueProp.getProperty(mNameCol.getXMLName());
				final String comment = valueProp.getProperty(mCommentCol.getXMLName());
				switch (Integer.parseInt(cmdId)) {
					case 61: {
						// An id of 0 adds a new variable with the given name and comment. Any
						// other id only updates the comment of that variable, so a changed name is
						// ignored.
						if (id == 0) {
							mMultitenancy.getMatchDefinition().addVariable(name, comment);	
						} else {
							mMultitenancy.getMatchDefinition().getVariable(id).setComment(comment);
						}
						MultitenancyManager.getInstance().save();
						break;
					}
					case 62: {
						// The variable is removed by id, and the change is saved at once.
						mMultitenancy.getMatchDefinition().removeVariable(id);
						MultitenancyManager.getInstance().save();
						break;
					}
				}
			} catch (final ComplexMessageException e) {
				// The error is recorded on the session, and the method still returns null.
				context.addError(e.getId(), e.getMessage(), e.getArgs());
			}
		}
		return null;
	}

	@Override
	public String getTechName() {
		return mMatrix.getRootTag();
	}
	
	@Override
	public String getType(SessionContext context) {
		return CommandObject.MATRIX;
	}

	@Override
	public String getName(SessionContext context) {
		// The localized menu name falls back to "Tenant Variable".
		return Language.getText(context.mLang, mMatrix.getRootTag(), "Menu", "Tenant Variable");
	}
	
	@Override
	public Right getRight(SessionContext context, int right) {
		// Maps the generic right codes to the tenant management group; any other code yields null.
		switch (right) {
			case CommandObject.RIGHT_VIEW: return TenantManagementRightGroup.RIGHT_VIEW;
			case CommandObject.RIGHT_EDIT: return TenantManagementRightGroup.RIGHT_EDIT;
			case CommandObject.RIGHT_DELETE: return TenantManagementRightGroup.RIGHT_DELETE;
			default: return null;
		}
	}

	@Override
	public void closeCommand(SessionContext context) {
		// Nothing to do	
	}

	@Override
	public String[] getCategorical(SessionContext context, String id, String column) {
		return null;
	}

	@Override
	public String getDefaultValue(SessionContext context, String id, String column) {
		return null;
	}
}
