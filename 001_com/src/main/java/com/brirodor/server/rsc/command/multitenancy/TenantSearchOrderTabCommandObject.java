/*
 * Lists and edits the search orders of the match definition, one row per order, with Save (id 61)
 * as the only command. getList rebuilds the shared Matrix under a lock on mMultitenancy and offers
 * Save only to users with the edit right. processCommand, under the same lock, finds the order by
 * its id, sets its sort number and comment, re-sorts the list and persists through
 * MultitenancyManager. It then warns that the changes still have to be set active.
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

public class TenantSearchOrderTabCommandObject implements CommandObject {
	
	static final String XML_TAG_ROOT = "TenantSearchOrderTab";
	
	private final Multitenancy mMultitenancy;
	private final Matrix mMatrix;
	private final Matrix.Header.Col mIdCol;
	private final Matrix.Header.Col mKeyCol;
	private final Matrix.Header.Col mSortNoCol;
	private final Matrix.Header.Col mCommentCol;
	private final Matrix.Command mSaveCommand = new Matrix.Command("Save", "Save", 61);
	
	TenantSearchOrderTabCommandObject(final Multitenancy multitenancy) {
		 mMultitenancy = multitenancy;
		 mMatrix = new Matrix(XML_TAG_ROOT);
		 mIdCol = mMatrix.addColumn("Id", Datatype.STRING, Attribute.HIDDEN, null);	
		 mKeyCol = mMatrix.addColumn("Key", Datatype.STRING, Attribute.DEFAULT, null);
		 // The column is declared as U16 and mandatory, and processCommand reads it with
		 // Integer.parseInt.
		 mSortNoCol = mMatrix.addColumn("SortNo", Datatype.U16, Attribute.MANDATORY, null);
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
			if (context.getUser().hasRight(TenantManagementRightGroup.RIGHT_EDIT)) {
				mMatrix.addCommand(mSaveCommand);
			}	
			for (final Multitenancy.MatchDefinition.SearchOrder searchOrder : mMultitenancy.getMatchDefinition().getSearchOrders()) {
				final Matrix.Items.Item item = new Matrix.Items.Item();
				item.addCol(mIdCol.getXMLName(), Long.toString(searchOrder.getId()), Attribute.READONLY);		
				// Key is read-only in each row even though its column is declared with the default
				// attribute, so Save never reads it.
				item.addCol(mKeyCol.getXMLName(), searchOrder.getKey(), Attribute.READONLY);
				item.addCol(mSortNoCol.getXMLName(), Integer.toString(searchOrder.getSortNo()), Attribute.DEFAULT);
				item.addCol(mCommentCol.getXMLName(), searchOrder.getComment(), Attribute.DEFAULT);		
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
			// The fields are parsed inside case 61, so any other command id changes nothing and
			// still returns null.
			switch (Integer.parseInt(cmdId)) {
				case 61: {
					final Properties valueProp = cmdEntry.getChildrenAsProperties();
					final long id = Long.parseLong(valueProp.getProperty(mIdCol.getXMLName()));
					final int sortNo = Integer.parseInt(valueProp.getProperty(mSortNoCol.getXMLName()));
					// The comment is stored exactly as received, without trimming.
					final String comment = valueProp.getProperty(mCommentCol.getXMLName());
					// A linear search by id; if no order matches, nothing is changed, but the list
					// is still re-sorted and saved.
					for (final Multitenancy.MatchDefinition.SearchOrder searchOrder : mMultitenancy.getMatchDefinition().getSearchOrders()) {
						if (searchOrder.getId() == id) {
							searchOrder.setSortNo(sortNo);
							searchOrder.setComment(comment);
							break;
						}
					}
					// Re-sorting after the change puts the list in the new order. For example,
					// with orders A=1 and B=2, setting B to 0 lists B before A on the next
					// getList.
					mMultitenancy.getMatchDefinition().sortSearchOrders();
					// Only the save is guarded, so a ComplexMessageException from it is reported
					// as a session error and the warning is skipped.
					try {
						MultitenancyManager.getInstance().save();
						context.addWarning("CltSetActivePending", "Changes have to be set active!");
					} catch (final ComplexMessageException e) {
						context.addError(e.getId(), e.getMessage(), e.getArgs());
					}
					break;
				}
			}
		}
		return null;
	}

	@Override
	public String getTechName() {
		return XML_TAG_ROOT;
	}

	@Override
	public String getType(SessionContext context) {
		return CommandObject.MATRIX;
	}

	@Override
	public String getName(SessionContext context) {
		// The localized menu name falls back to "Tenant Search Rule".
		return Language.getText(context.mLang, XML_TAG_ROOT, "Menu", "Tenant Search Rule");
	}

	@Override
	public Right getRight(SessionContext context, int right) {
		switch (right) {
			case CommandObject.RIGHT_VIEW: return TenantManagementRightGroup.RIGHT_VIEW;
			case CommandObject.RIGHT_EDIT: return TenantManagementRightGroup.RIGHT_EDIT;
			case CommandObject.RIGHT_DELETE: return TenantManagementRightGroup.RIGHT_DELETE;
			default: return null;
		}
	}

	@Override
	public String[] getCategorical(SessionContext context, String id, String column) {
		return null;
	}

	@Override
	public String getDefaultValue(SessionContext context, String id, String column) {
		return null;
	}

	@Override
	public void closeCommand(SessionContext context) {
		// Nothing to do	
	}
}
