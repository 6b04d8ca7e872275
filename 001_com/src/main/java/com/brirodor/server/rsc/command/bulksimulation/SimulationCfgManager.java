/*
 * Publishes the current tenant's bulk simulation definitions as an XML matrix grid and applies the
 * create, update and delete commands sent back from that grid to SimulationDefPool.
 * getListSimulations writes a header row, then one item per definition with a context menu that
 * depends on the user's view, edit and delete rights and on ownership, and finally an empty item
 * for creating a new definition. Counter, ratio and filter commands are passed unchanged to three
 * sub-managers that this instance creates once and owns. initialize registers the singleton and
 * its sub-managers as command entries only when bulk simulation is enabled.
 */
package com.brirodor.server.rsc.command.bulksimulation;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.command.bulksimulation.definition.BulkSimulationCfgPool;
import com.brirodor.server.rsc.command.bulksimulation.definition.SimulationDef;
import com.brirodor.server.rsc.command.bulksimulation.definition.SimulationDefPool;
import com.brirodor.server.rsc.command.core.CommandEntry;
import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.command.core.CommandStore;
import com.brirodor.server.rsc.command.core.Header;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.Attribute;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.core.XmlGlobals;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.right.Right;
import com.brirodor.server.rsc.right.SimCfgRightGroup;
import com.brirodor.shared.compression.ByteFile;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages the Bulk Simulation Definition.<br>
 * <br>
 * Command Ids:
 * <ul>
 * <li> 61: Create Bulk Simulation Definition
 * <li> 62: Edit Bulk Simulation Definition
 * <li> 63: Delete Bulk Simulation Definition
 * <li> 64: Counter configuration (delegated to the counter manager)
 * <li> 65: Ratio configuration (delegated to the ratio manager)
 * <li> 66: Filter configuration (delegated to the filter manager)
 * </ul>
 */
public class SimulationCfgManager implements CommandObject 
{
	/**
	 * Records the list-access audit entry and the errors caught in processCommand.
	 */
	private static final Logger LOG = Logger.getLogger (SimulationCfgManager.class);
	
	/**
	 * Default category value of the Source column, and the value shown when a stored source is no
	 * longer among the valid names.
	 */
	private static final String EMPTY_STRING = "";
	
	/**
	 * Column definitions keyed by column name; a capacity of 9 with load factor 1.0 holds the
	 * seven entries without a rehash.
	 */
	private static final Map<String, Header> HEADERS = new HashMap<String, Header> (9, 1.0f);
	/**
	 * Per-column attributes handed to SimTool.appendItemCol; Id, Owner and ClientId are read-only
	 * while the other columns use the default attribute.
	 */
	private static final Map<String, Attribute> ATTRIBS = new HashMap<String, Attribute> (9, 1.0f);
	static 
	{
		HEADERS.put ("Id", new Header ("Id", "Id", Header.HeaderType.DT_STRING, null, Attribute.HIDDEN));
		HEADERS.put ("Title", new Header ("Title", "Title", Header.HeaderType.DT_STRING, null, Attribute.MANDATORY));
		HEADERS.put ("Source", new Header ("Source", "Source", Header.HeaderType.DT_CAT, EMPTY_STRING, Attribute.MANDATORY));
		HEADERS.put ("From", new Header ("From", "From", Header.HeaderType.DT_DATE, null, Attribute.MANDATORY));
		HEADERS.put ("To", new Header ("To", "To", Header.HeaderType.DT_DATE, null, Attribute.MANDATORY));
		HEADERS.put ("Owner", new Header ("Owner", "Owner", Header.HeaderType.DT_STRING, null, Attribute.READONLY));
		HEADERS.put ("ClientId", new Header ("ClientId", "ClientId", Header.HeaderType.DT_STRING, null, Attribute.HIDDEN));

		ATTRIBS.put ("Id", Attribute.READONLY);
		ATTRIBS.put ("Title", Attribute.DEFAULT);
		ATTRIBS.put ("Source", Attribute.DEFAULT);
		ATTRIBS.put ("From", Attribute.DEFAULT);
		ATTRIBS.put ("To", Attribute.DEFAULT);
		ATTRIBS.put ("Owner", Attribute.READONLY);
		ATTRIBS.put ("ClientId", Attribute.READONLY);

		// Compares only the sizes of the two maps, not their keys, and runs only when assertions
		// are enabled.
		assert HEADERS.size () == ATTRIBS.size ();
	}
	
	/**
	 * Serves as the grid's root tag, the technical name and the context-menu key for this object.
	 */
	public static final String XML_TAG_ROOT = "SimulationCfg";
	
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static SimulationCfgManager instance = null;
	
	/**
	 * Sorted cache of source configuration names, filled on the first getCategorical call for
	 * Source and never refreshed afterwards.
	 */
	private String [] sources;
	
	/**
	 * The same sub-manager objects are passed to ContextMenu for each row, receive the delegated
	 * commands, and are registered by initialize.
	 */
	private final CounterCfgManager counterCfg;
	private final RatioCfgManager ratioCfg;
	private final FilterCfgManager filterCfg;
	
	// ------------------------------------------------------------------------

	public SimulationCfgManager ()
	{
		counterCfg = new CounterCfgManager ();		
		ratioCfg = new RatioCfgManager ();
		filterCfg = new FilterCfgManager ();
	}

	// --------------------------------- methods from CommandObject -----------------------------------

	/**
	 * NOP: does not perform anything.
	 */
	public void closeCommand  (SessionContext sessionContext)
	{
	}
	
	/**
	 * Gets the categoricals for the provided attribute name.
	 */
	public String [] getCategorical (final SessionContext sc, final String attribName, final String colName)
	{
		// Source is the only categorical column; every other attribute name yields null.
		if (attribName.equals ("Source"))
		{
			if (sources == null)
			{
				sources = BulkSimulationCfgPool.getInstance ().getCfgNames ().toArray (new String [0]);
				
				// The sort is required because getEnsuredCat looks values up by binary search.
				Arrays.sort (sources);
			}
			// An empty cache stays non-null, so it is not rebuilt, and this error is added on
			// every call while the empty array is still returned.
			if (sources.length == 0)
			{
				sc.addError ("SimNoSource", "The server is not properly configured to define bulk simulations.\n" +
						"Please contact your system administrator."); 
			}
			return sources;
		}
		return null;
	}   
	
	/**
	 * Gets the default value for the provided attribute name.
	 */
	public String getDefaultValue (final SessionContext sc, final String attribName, final String defaultValue)
	{
		// A null name falls through and returns the supplied default.
		if (attribName != null)
		{
			if (attribName.equals ("ClientId"))
			{
				// New rows default to the session tenant, e.g. tenant id 7 gives "7".
				return String.valueOf (sc.getTenant ().getId ());
			}
		}
		return defaultValue;
	}
	
	/**
	* Gets the list of simulation definitions.
	*/
	public String getList (final SessionContext sc)
	{
		// force tenant to user's tenant
		sc.setTenant (sc.getUser ().getTenant ());
		
		// Because the tenant was reset just above, the list contains only the definitions of the
		// user's own tenant.
		return getList (sc, getTechName ());
	}
	
	/**
	 * Unlike the one-argument form, this leaves the session tenant as it is.
	 */
	public String getList (final SessionContext sc, final String techName)
	{
		return getListSimulations (sc, techName);
	}

	/**
	 * Adds a blank row that carries only the save-new command, so users with edit right can create
	 * a definition; nothing is written without that right.
	 */
	private void appendEmptyItemSimulation (final SessionContext sc, final StringBuilder sb, final boolean simCfgEdit)
	{
		if (! simCfgEdit)
		{
			return;
		}
		
		final String commandsTag = XmlGlobals.IND3 + "<Commands>\n";

		sb.append (XmlGlobals.IND2).append ("<EmptyItem>\n");
		sb.append (commandsTag);

		sb.append (ContextMenu.get (sc, XML_TAG_ROOT, ContextMenu.SAVE_NEW_SIMULATION, XmlGlobals.IND2, XmlGlobals.IND5, null));

		sb.append (XmlGlobals.IND3).append ("</Commands>\n");
		sb.append (XmlGlobals.IND2).append ("</EmptyItem>\n");
	}
	
	/**
	 * Writes one grid row for a definition; rowNum becomes the row's Id value.
	 */
	private void appendItemSimulation (final SessionContext sc, StringBuilder sb, final boolean simCfgEdit, final boolean simCfgDelete, 
			final SimulationDef def, int rowNum)
	{
		final String owner = def.getOwner ();
		final String title = def.getTitle (); 
		
		// Edit right alone is not enough: the update command and editable Source, From and To
		// cells appear only when the session user is the owner.
		boolean simCfgEditOwn = simCfgEdit && owner.equals (sc.getUsername ());
		
		final String commandsTag = XmlGlobals.IND3 + "<Commands>\n";

		sb.append (XmlGlobals.IND2).append ("<Item>\n");
		sb.append (commandsTag);

		if (simCfgEditOwn) 
		{
			sb.append (ContextMenu.get (sc, XML_TAG_ROOT, ContextMenu.UPDATE_SIMULATION, XmlGlobals.IND4, XmlGlobals.IND5, null));
		}
		// The counter, ratio and filter menus are added for every row regardless of edit right,
		// each bound to its sub-manager.
		sb.append (ContextMenu.get (sc, XML_TAG_ROOT, ContextMenu.OPEN_COUNTERS_LIST, XmlGlobals.IND4, XmlGlobals.IND5, counterCfg));
		sb.append (ContextMenu.get (sc, XML_TAG_ROOT, ContextMenu.OPEN_RATIOS_LIST, XmlGlobals.IND4, XmlGlobals.IND5, ratioCfg));
		sb.append (ContextMenu.get (sc, XML_TAG_ROOT, ContextMenu.OPEN_FILTERS_LIST, XmlGlobals.IND4, XmlGlobals.IND5, filterCfg));
		
		// The delete command depends only on the delete right, not on ownership.
		if (simCfgDelete) 
		{
			sb.append (ContextMenu.get (sc, XML_TAG_ROOT, ContextMenu.DELETE_SIMULATION, XmlGlobals.IND4, XmlGlobals.IND5, null));
		}

		sb.append (XmlGlobals.IND3).append ("</Commands>\n");
		
		// Id is the position in this listing, not a stored key; e.g. the third definition gets
		// "2".
		SimTool.appendItemCol (sb, "Id", String.valueOf (rowNum), false, ATTRIBS);
		SimTool.appendItemCol (sb, "Title", title, false, ATTRIBS);
		SimTool.appendItemCol (sb, "Owner", owner, false, ATTRIBS);
		// A source that is no longer configured is shown as empty rather than dropped, and a
		// warning is added.
		SimTool.appendItemCol (sb, "Source", getEnsuredCat (sc, title, def.getSourceName (), sources), simCfgEditOwn, ATTRIBS);
		SimTool.appendItemCol (sb, "From", def.getFrom (), simCfgEditOwn, ATTRIBS);
		SimTool.appendItemCol (sb, "To", def.getTo (), simCfgEditOwn, ATTRIBS);
		SimTool.appendItemCol (sb, "ClientId", String.valueOf (def.getTenantId ()), false, ATTRIBS);
		
		sb.append (XmlGlobals.IND2).append ("</Item>\n");
	}
	
	/**
	 * Uses a binary search, so cats must be sorted; e.g. with cats {"A","C"} and catValue "B" the
	 * search returns -2, so a warning naming the value and the title is added and the empty string
	 * is returned.
	 */
	private String getEnsuredCat (final SessionContext sc, final String simTitle, final String catValue, final String [] cats)
	{
		final boolean found = Arrays.binarySearch (cats, catValue) >= 0;

		if (! found)
		{
            sc.addWarning ("SimValueNoMoreValid", "A value in one of the bulk simulation definitions is no more valid and will be not shown.", 
            			catValue, simTitle);
            return EMPTY_STRING;
		}
		return catValue;
	}
	
	/**
	 * Header columns are written in the same order as the item cells; the Owner column also
	 * receives the current username.
	 */
	private void appendHeaderSimulations (final SessionContext sc, StringBuilder sb, final String techName, int rowCount)
	{
		sb.append (XmlGlobals.IND1).append ("<Header>\n");
		
		SimTool.appendHeaderCol (this, sc, sb, techName, HEADERS.get ("Id"));
		SimTool.appendHeaderCol (this, sc, sb, techName, HEADERS.get ("Title"));
		SimTool.appendHeaderCol (this, sc, sb, techName, HEADERS.get ("Owner"), sc.getUsername ());
		SimTool.appendHeaderCol (this, sc, sb, techName, HEADERS.get ("Source"));
		SimTool.appendHeaderCol (this, sc, sb, techName, HEADERS.get ("From"));
		SimTool.appendHeaderCol (this, sc, sb, techName, HEADERS.get ("To"));
		SimTool.appendHeaderCol (this, sc, sb, techName, HEADERS.get ("ClientId"));
		
		sb.append (XmlGlobals.IND1).append ("</Header>\n");
	}
	
	/**
	 * @see com.brirodor.server.rsc.command.core.CommandObject#getName (com.brirodor.server.rsc.context.SessionContext)
	 */
	public String getName (final SessionContext sc)
	{
		// The menu label is looked up in the session language under this object's root tag.
		return Language.getText (sc.mLang, XML_TAG_ROOT, "Menu", "Simulation Definition");
	}

	/**
	 * @see com.brirodor.server.rsc.command.core.CommandObject#getRight (com.brirodor.server.rsc.context.SessionContext, int)
	 */
	public Right getRight (SessionContext sc, int rightType)
	{
		// Maps the generic right types to the simulation-configuration rights; any other type
		// yields null.
		switch (rightType) 
		{
			case CommandObject.RIGHT_VIEW: 	return SimCfgRightGroup.RIGHT_VIEW;
			case CommandObject.RIGHT_EDIT: 	return SimCfgRightGroup.RIGHT_EDIT;
			case CommandObject.RIGHT_DELETE:		return SimCfgRightGroup.RIGHT_DELETE;
			default:	return null;
		}
	}
	
	/**
	 * Gets the technical name associated with this command object.
	 */
	public String getTechName ()
	{
		return XML_TAG_ROOT;
	}

	/**
	 * Gets the type for the Grid.
	 */
	public String getType (final SessionContext sc)
	{
		// The same grid type is used for the XML header and footer in getListSimulations.
		return MATRIX;
	}
	
	/**
	 * Processes the received command.
	 */
	public String processCommand (SessionContext sessionContext, String cmd, CmdEntry entry, ByteFile [] files)
	{
		// Parsing happens outside the try, so a non-numeric cmd throws NumberFormatException to
		// the caller instead of being reported as an error.
		final int cmdId = Integer.parseInt (cmd);
		
		try
		{
			switch (cmdId)
			{
				case ContextMenu.SAVE_NEW_SIMULATION:
				{
					// For a new definition the duplicate title is checked in the definition's own
					// tenant taken from the entry, and this check runs before validation.
					final SimulationDef def = SimulationDef.valueOf (entry);
					
					if (SimulationDefPool.getInstance ().get (def.getTenantId (), def.getTitle ()) != null)
					{
						sessionContext.addError ("SimTitleExists", "the title of the bulk simulation exists already.");
						break;
					}
					if (! def.isValid ())
					{
						sessionContext.addError ("SimInvalidSimulation", "The bulk simulation is invalid. Please check its definition.");
						break;
					}
					
					SimulationDefPool.getInstance ().put (def);
					break;
				}
				// For an update the incoming values are validated, the stored definition is found
				// by session tenant and title, and only its owner may change it; a missing
				// definition and a different owner produce the same warning.
				case ContextMenu.UPDATE_SIMULATION:
				{
					final SimulationDef simulationDef = SimulationDef.valueOf (entry);
					if (! simulationDef.isValid ())
					{
						sessionContext.addError ("SimInvalidSimulation", "The bulk simulation is invalid. Please check its definition.");
						break;
					}
					
	  				final SimulationDef simulationDefExisting = SimulationDefPool.getInstance ().
	  						get (sessionContext.getTenant ().getId (), simulationDef.getTitle ());
	  				if (simulationDefExisting == null || ! sessionContext.getUsername ().equals (simulationDefExisting.getOwner ()))
	  				{
						sessionContext.addWarning ("SimNotFound", "the bulk simulation was not found.");
						break;
	  				}
					// The merged definition is validated again because only the incoming values
					// were checked before.
					simulationDefExisting.updateFrom (simulationDef);
					if (! simulationDefExisting.isValid ())
					{
						sessionContext.addError ("SimInvalidSimulation", "The bulk simulation is invalid. Please check its definition.");
						break;
					}
					SimulationDefPool.getInstance ().update (simulationDefExisting);
					break;
				}
				case ContextMenu.DELETE_SIMULATION:
				{
					// Deletes by trimmed title within the session tenant; there is no ownership
					// check, and a missing title only produces a warning.
					SimulationDef deletedSimulationDef = SimulationDefPool.getInstance ().remove (
								sessionContext.getTenant ().getId (), SimTool.getTrimmedValue (entry, "Title"));
					
					if (deletedSimulationDef == null)
					{
						sessionContext.addWarning ("SimNotFound", "the bulk simulation was not found.");
						break;
					}
					
					break;
				}
				// Each sub-manager receives the unchanged cmd string, entry and files.
				case ContextMenu.OPEN_COUNTERS_LIST:
				{
					counterCfg.processCommand (sessionContext, cmd, entry, files);
					break;
				}
				case ContextMenu.OPEN_RATIOS_LIST:
				{
					ratioCfg.processCommand (sessionContext, cmd, entry, files);
					break;
				}
				case ContextMenu.OPEN_FILTERS_LIST:
				{
					filterCfg.processCommand (sessionContext, cmd, entry, files);
					break;
				}
				default:
					// Unknown command ids are reported together with the received cmd text.
					sessionContext.addError ("SimInvalidCmd", "invalid command", cmd);
			}
		}
		catch (SimulationException simException)
		{
			// Definition errors log only the message, while the user gets the generic
			// invalid-definition error.
			LOG.log (LogCode.DBG_ERROR, "invalid bulk simulation: " + simException.getMessage ());
			sessionContext.addError ("SimInvalidSimulation", "The bulk simulation is invalid. Please check its definition.");
		}
		catch (Exception ex)
		{
			// Any other exception logs its full stack trace and is reported to the user as an
			// internal error.
			LOG.log (LogCode.DBG_ERROR, SysTool.getStackTrace (ex));
			sessionContext.addError ("ChgInternalError", "An internal error has occurred. Please contact your system administrator.");
		}
		
		// Always returns null; outcomes reach the client only through the errors and warnings
		// added to the session.
		return null;
	}
	
	// ------------------------------------------------------------------------
	
	private String getListSimulations (final SessionContext sc, final String techName)
	{
		final StringBuilder sb = new StringBuilder ();
		
		// The audit entry is logged only when the session is not already located at this object.
		if (! sc.isLocation (this))
		{
	        LOG.log (LogCode.USR_0161, sc.getUsername (), getName (sc));
		}

		// Rights are read once, and the same values are used for every row.
		final boolean viewSimCfg = sc.getUser ().hasRight (SimCfgRightGroup.RIGHT_VIEW);
		final boolean editSimCfg = sc.getUser ().hasRight (SimCfgRightGroup.RIGHT_EDIT);
		final boolean deleteSimCfg = sc.getUser ().hasRight (SimCfgRightGroup.RIGHT_DELETE);
		
		sb.append (XmlGlobals.getHeader (MATRIX));
		sb.append (XmlGlobals.IND1).append ("<Version>").append (1).append ("</Version>\n");
		sb.append (XmlGlobals.IND1).append ("<RootTag>").append (techName).append ("</RootTag>\n");
		sb.append (XmlGlobals.IND1).append ("<Id>").append (CommandStore.getId (techName)).append ("</Id>\n");
		sb.append (XmlGlobals.IND1).append ("<Commands></Commands>\n");
		
		// The header is written even without the view right; items, including the empty item, are
		// written only when the user has that right.
		final Collection <SimulationDef> defs = SimulationDefPool.getInstance ().getAllSimulationDefs (sc.getTenant ().getId ());
		// Append the header 
		appendHeaderSimulations (sc, sb, techName, defs.size ()); 
		
		// Append the items in <Items></Items>
		sb.append (XmlGlobals.IND1).append ("<Items>\n");
		
		if (viewSimCfg)
		{
			// A running counter numbers the rows from zero in the collection's iteration order.
			int counter = 0;
			for (SimulationDef def : defs)
			{
				appendItemSimulation (sc, sb, editSimCfg, deleteSimCfg, def, counter++);
			}
			appendEmptyItemSimulation (sc, sb, editSimCfg);
		}
		sb.append (XmlGlobals.IND1).append ("</Items>\n");
		
		sb.append (XmlGlobals.getFooter (MATRIX));
		
		return sb.toString ();
	}
	
	public CounterCfgManager getCounterCfg ()
	{
		return counterCfg;
	}
	
	public RatioCfgManager getRatioCfg ()
	{
		return ratioCfg;
	}
	
	public FilterCfgManager getFilterCfg ()
	{
		return filterCfg;
	}
	
	/**
	 * Asserts that bulk simulation is enabled, a check that runs only when assertions are on, then
	 * creates the instance on first use.
	 */
	public static SimulationCfgManager getInstance ()
	{
		assert BulkSimulationCfgPool.isBulkSimulationEnabled ();
		
		if (instance == null)
		{
			instance = new SimulationCfgManager ();
		}
		return instance;
	}
	
	/**
	 * Adds four entries in a fixed order: this manager, then its counter, ratio and filter
	 * managers; nothing is added when bulk simulation is disabled.
	 */
	public static void initialize (final List <CommandEntry> lstCommands)
	{
		if (! BulkSimulationCfgPool.isBulkSimulationEnabled ())
		{
			return;
		}

		SimulationCfgManager simulationCfgMgr = SimulationCfgManager.getInstance ();
		
		lstCommands.add (new CommandEntry (simulationCfgMgr));
		lstCommands.add (new CommandEntry (simulationCfgMgr.getCounterCfg ()));
		lstCommands.add (new CommandEntry (simulationCfgMgr.getRatioCfg ()));
		lstCommands.add (new CommandEntry (simulationCfgMgr.getFilterCfg ()));
	}
}
