/*
 * Shows and edits the current session tenant's match values, one row per variable of the match
 * definition held by the Multitenancy object. getList rebuilds the single Matrix field from
 * scratch on each call and offers Save only to users with the edit right. processCommand handles
 * Save (id 61) by adding, updating or removing the tenant's condition for one variable, then
 * persists through MultitenancyManager. Both methods lock on mMultitenancy, because the Matrix is
 * shared between calls and the match data is changed in place.
 */
package com.brirodor.server.rsc.command.multitenancy;

import com.elsatra.common.SysTool;
import com.brirodor.server.multitenancy.Multitenancy;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.multitenancy.Tenant;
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

public class TenantMapTabCommandObject implements CommandObject {
	
	static final String			XML_TAG_ROOT	= "TenantMapTab";
	
	private final Multitenancy mMultitenancy;
	private final Matrix mMatrix;
	private final Matrix.Header.Col mIdCol;
	private final Matrix.Header.Col mVariableCol;
	private final Matrix.Header.Col mValueCol;
	/**
	 * Its id 61 is the value that processCommand's switch matches.
	 */
	private final Matrix.Command mSaveCommand = new Matrix.Command("Save", "Save", 61);
	
	TenantMapTabCommandObject(final Multitenancy multitenancy) {
		 mMultitenancy = multitenancy;
		 mMatrix = new Matrix(XML_TAG_ROOT);
		 // Hidden column that carries the variable id back on Save, where it is read with
		 // Long.parseLong.
		 mIdCol = mMatrix.addColumn("Id", Datatype.STRING, Attribute.HIDDEN, null);
		 mVariableCol = mMatrix.addColumn("Variable", Datatype.STRING, Attribute.READONLY, null);
		 mValueCol = mMatrix.addColumn("Value", Datatype.STRING, Attribute.DEFAULT, null);
	}
	
	@Override
	public String getList(SessionContext context) {
		String list;
		// processCommand takes the same lock, so a list is never built while a save is changing
		// the conditions or the shared matrix.
		synchronized (mMultitenancy) {
			// Build the command table and return it
			mMatrix.clearItems();
			// Items and commands are cleared first because the matrix is a field; without this,
			// rows and the Save command from earlier calls would pile up.
			mMatrix.clearCommands();
			if (context.getUser().hasRight(TenantManagementRightGroup.RIGHT_EDIT)) {
				mMatrix.addCommand(mSaveCommand);
			}	
			final Multitenancy.MatchDefinition matchDefinition = mMultitenancy.getMatchDefinition();
			for (final Multitenancy.MatchDefinition.Variable variable : matchDefinition.getVariables()) {	
				final Matrix.Items.Item item = new Matrix.Items.Item();
				item.addCol(mIdCol.getXMLName(), Long.toString(variable.getId()), Attribute.READONLY);	
				item.addCol(mVariableCol.getXMLName(), variable.getName(), Attribute.READONLY);
				// The value comes from the session's tenant, so different tenants see different
				// values for the same variables; a variable with no condition shows a null value.
				Tenant.MatchCondition matchCondition = context.getTenant().getMatchCondition(variable.getId());
				item.addCol(mValueCol.getXMLName(), matchCondition == null ? null : matchCondition.getValue(), Attribute.DEFAULT);
				mMatrix.addItem(item);
			}
			// The language is set before serializing so that the output uses the session's
			// language.
			mMatrix.setLanguage(context.mLang);
			list = mMatrix.toString();
	    }
		return list ;
	}
	
	@Override
	public String processCommand(SessionContext context, String cmdId, CmdEntry cmdEntry, ByteFile[] fileArray) {
		synchronized (mMultitenancy) {
			try {
				final Properties valueProp = cmdEntry.getChildrenAsProperties();
				final long id = Long.parseLong(valueProp.getProperty(mIdCol.getXMLName()));
				// A null result here takes the remove branch below.
				final String value = SysTool.trim2Null(valueProp.getProperty(mValueCol.getXMLName()));
				switch (Integer.parseInt(cmdId)) {
					case 61: {
						// The four outcomes: with no value, an existing condition is removed and a
						// missing one is left alone; with a value such as "EU", a missing
						// condition is added and an existing one is overwritten in place.
						final Tenant.MatchCondition matchCondition = context.getTenant().getMatchCondition(id);
						if (value == null) {
							if (matchCondition != null) {
								context.getTenant().removeMatchCondition(id);
							}
						} else {
							if (matchCondition == null) {
								context.getTenant().addMatchCondition(id, value);
							} else {
								matchCondition.setValue(value);
							}
						}
						// The save runs after every Save command, even when nothing changed; a
						// ComplexMessageException from it or from the tenant calls becomes a
						// session error.
						MultitenancyManager.getInstance().save();
						// The warning is added only after the save returns without a
						// ComplexMessageException.
						context.addWarning("CltSetActivePending", "Changes have to be set active!");
						break;
					}
				}
			} catch (ComplexMessageException e) {
				context.addError(e.getId(), e.getMessage(), e.getArgs());
			}
		}
		// Results reach the client only through the session's warnings and errors.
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
		return Language.getText(context.mLang, mMatrix.getRootTag(), "Menu", "Tenant Map");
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
	public String getDefaultValue(SessionContext context, String id,String column) {
		return null;
	}
}
