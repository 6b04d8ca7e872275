package com.brirodor.server.rsc.command.bulksimulation;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.command.bulksimulation.definition.ConditionDef;
import com.brirodor.server.rsc.command.bulksimulation.definition.CounterDef;
import com.brirodor.server.rsc.command.bulksimulation.definition.Operation;
import com.brirodor.server.rsc.command.bulksimulation.definition.SimulationDef;
import com.brirodor.server.rsc.command.bulksimulation.definition.SimulationDefPool;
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

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides counter definitions for bulk simulations
 *
 */
public class CounterCfgManager implements CommandObject
{
//**************************************** CLASS VARIABLES *********************************************

	/**
	 * Variable:
	 * the logger
	 */
	private static final Logger LOG = Logger.getLogger(CounterCfgManager.class);

	/**
	 * Variable:
	 * the headers
	 */
	private static final Map<String, Header> HEADERS = new HashMap<String, Header>(6, 1.0F);

	/**
	 * Variable:
	 * the attributes within counters
	 */
	private static final Map<String, Attribute> ATTRIBS_COUNTER = new HashMap<String, Attribute>(6, 1.0F);

	/**
	 * Variable:
	 * the attributes within conditions
	 */
	private static final Map<String, Attribute> ATTRIBS_CONDITION = new HashMap<String, Attribute>(6, 1.0F);

	//--- header keys and XML tags
	/**
	 * Constant:
	 * the name use in the XML document for counters
	 */
	private static final String XML_TAG_COUNTER = "Counter";
	/**
	 * Constant:
	 * the name use in the XML document for condition ids
	 */
	private static final String XML_TAG_COND_ID = "ConditionId";
	/**
	 * Constant:
	 * the name use in the XML document for variables
	 */
	private static final String XML_TAG_VARIABLE = "Variable";
	/**
	 * Constant:
	 * the name use in the XML document for operations
	 */
	private static final String XML_TAG_OPERATION = "Operation";
	/**
	 * Constant:
	 * the name use in the XML document for values
	 */
	private static final String XML_TAG_VALUE = "Value";

	/**
	 * Constant:
	 * the operations to be used in the counter conditions
	 */
	private static final String[] OPERATIONS;

	/**
	 * Constant:
	 * the empty string
	 */
	private static final String EMPTY_STRING = "";

	/**
	 * Constant:
	 * the pattern of a counter title; the surrounding brackets are optional
	 */
	private static final Pattern PATTERN_TITLE = Pattern.compile("\\[?([^\\[\\]]+)\\]?");

	/**
	 * Constant:
	 * the root of the generated XML document.
	 */
	private static final String XML_TAG_ROOT = "CounterCfg";

	/**
	 * Constant:
	 * the session context property holding the current simulation
	 */
	private static final String CONTEXT_PROPERTY_CURRENT_SIM = "CounterCfgManager_CurrentSimulation";

//************************************** STATIC INITIALISER ********************************************

	/**
	 * Static initialiser:
	 * initialises the headers, the attributes and the operations
	 */
	static
	{
		HEADERS.put("Id", new Header("Id", "Id", Header.HeaderType.DT_STRING, null, Attribute.HIDDEN));
		HEADERS.put(XML_TAG_COUNTER, new Header(XML_TAG_COUNTER, XML_TAG_COUNTER, Header.HeaderType.DT_STRING, null, Attribute.HIDDEN));
		HEADERS.put(XML_TAG_COND_ID, new Header(XML_TAG_COND_ID, XML_TAG_COND_ID, Header.HeaderType.DT_STRING, null, Attribute.HIDDEN));
		HEADERS.put(XML_TAG_VARIABLE, new Header(XML_TAG_VARIABLE, XML_TAG_VARIABLE, Header.HeaderType.DT_STRING, null, Attribute.MANDATORY));
		HEADERS.put(XML_TAG_OPERATION, new Header(XML_TAG_OPERATION, XML_TAG_OPERATION, Header.HeaderType.DT_CAT, null, Attribute.DEFAULT));
		HEADERS.put(XML_TAG_VALUE, new Header(XML_TAG_VALUE, XML_TAG_VALUE, Header.HeaderType.DT_STRING, null, Attribute.DEFAULT));

		//--- counters
		ATTRIBS_COUNTER.put("Id", Attribute.READONLY);
		ATTRIBS_COUNTER.put(XML_TAG_COUNTER, Attribute.READONLY);
		ATTRIBS_COUNTER.put(XML_TAG_COND_ID, Attribute.READONLY);
		ATTRIBS_COUNTER.put(XML_TAG_VARIABLE, Attribute.MANDATORY);
		ATTRIBS_COUNTER.put(XML_TAG_OPERATION, Attribute.DEFAULT);
		ATTRIBS_COUNTER.put(XML_TAG_VALUE, Attribute.DEFAULT);

		//--- conditions
		ATTRIBS_CONDITION.put("Id", Attribute.READONLY);
		ATTRIBS_CONDITION.put(XML_TAG_COUNTER, Attribute.READONLY);
		ATTRIBS_CONDITION.put(XML_TAG_COND_ID, Attribute.READONLY);
		ATTRIBS_CONDITION.put(XML_TAG_VARIABLE, Attribute.MANDATORY);
		ATTRIBS_CONDITION.put(XML_TAG_OPERATION, Attribute.MANDATORY);
		ATTRIBS_CONDITION.put(XML_TAG_VALUE, Attribute.MANDATORY);

		assert (HEADERS.size() == ATTRIBS_COUNTER.size());
		assert (HEADERS.size() == ATTRIBS_CONDITION.size());

		//--- operations
		final String[] OPER = Operation.valuesAsString().toArray(new String[0]);

		OPERATIONS = new String[OPER.length + 1];
		OPERATIONS[0] = EMPTY_STRING;

		for (int i = 0; i < OPER.length; i++)
		{
			OPERATIONS[i + 1] = OPER[i];
		}
	}

//***************************************** IMPLEMENTATION ********************************************

	/**
	 * Member Function:
	 * is called when the command object is closed.
	 * @param	sessionContext	the session context
	 */
	@Override
	public void closeCommand(final SessionContext sessionContext)
	{
		final SimulationDef simulation = (SimulationDef)sessionContext.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);

		simulation.update();

		if (!simulation.isValid())
		{
			sessionContext.addError("SimInvalidSimulation", "The bulk simulation is invalid. Please check its definition.");
		}
	}

	/**
	 * Member Function:
	 * returns the categorical values for a specified column
	 * @param	sessionContext	the session context
	 * @param	columnName		the column name
	 * @param	parentValue		the parent value; null if no parent row exists
	 * @return	the categorical values for a specified column; null if the column does not know about categorical values
	 */
	@Override
	public String[] getCategorical(final SessionContext sessionContext, final String columnName, final String parentValue)
	{
		if (columnName.equals(XML_TAG_OPERATION))
		{
			return OPERATIONS;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Member Function:
	 * returns the default value for the specified column
	 * @param	sessionContext	the session context
	 * @param	columnName		the column name
	 * @param	parentValue		the parent value; null if there is no parent row.
	 * @return	the default value for the specified column
	 */
	@Override
	public String getDefaultValue(final SessionContext sessionContext, final String columnName, final String parentValue)
	{
		return parentValue;
	}

	/**
	 * Member Function:
	 * returns the list of elements to be shown to the user
	 * @param	sessionContext	the session context
	 * @return	the list of elements to be shown to the user
	 */
	@Override
	public String getList(final SessionContext sessionContext)
	{
		final SimulationDef simulation = (SimulationDef)sessionContext.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
		assert (simulation != null);

		return getListCounters(sessionContext, simulation);
	}

	/**
	 * Member Function:
	 * returns the name of the command object
	 * @param	sessionContext	the session context
	 * @return	the name of the command object
	 */
	@Override
	public String getName(final SessionContext sessionContext)
	{
		return Language.getText(sessionContext.mLang, "CounterCfg", "Menu", "Bulk Simulation Counters");
	}

	/**
	 * Member Function:
	 * returns the specified right
	 * @param	sessionContext	the session context
	 * @param	index			the index of the command
	 * @return	the specified right for the command object; null if there is no right with that id
	 */
	@Override
	public Right getRight(final SessionContext sessionContext, final int index)
	{
		switch (index)
		{
			case CommandObject.RIGHT_DELETE:
				return SimCfgRightGroup.RIGHT_DELETE;

			case CommandObject.RIGHT_EDIT:
				return SimCfgRightGroup.RIGHT_EDIT;

			case CommandObject.RIGHT_VIEW:
				return SimCfgRightGroup.RIGHT_VIEW;

			default:
				return null;
		}
	}

	/**
	 * Member Function:
	 * returns the technical name of the object
	 * @return	the technical name of the object
	 */
	@Override
	public String getTechName()
	{
		return XML_TAG_ROOT;
	}

	/**
	 * Member Function:
	 * returns the type of the CommandObject
	 * @param	sessionContext	the session context
	 * @return	the type of the CommandObject
	 */
	@Override
	public String getType(final SessionContext sessionContext)
	{
		return CommandObject.MATRIX;
	}

	/**
	 * Member Function:
	 * processes the specified command
	 * @param	sessionContext	the session context
	 * @param	command			the command to be processed
	 * @param	cmdEntry		the command entry; null if there is no data
	 * @param	files			the content of the uploaded files; is null of no files were uploaded
	 * @return	the output for the user; may be null of there are no data
	 */
	@Override
	public String processCommand(final SessionContext sessionContext, final String command, final CmdEntry cmdEntry,
		final ByteFile[] files)
	{
		String xmlOutput = null;

		try
		{
			final int commandId = Integer.parseInt(command);
			final SimulationDef current = (SimulationDef)sessionContext.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);

			if ((commandId != ContextMenu.OPEN_COUNTERS_LIST) && (current != null) && !current.getOwner().equals(sessionContext.getUsername()))
			{
				sessionContext.addError("CfgInvalidCmd", command);
				return null;
			}

			switch (commandId)
			{
				case ContextMenu.OPEN_COUNTERS_LIST:
					xmlOutput = setCfgData(sessionContext, cmdEntry);
					break;

				case ContextMenu.ADD_COUNTER:
					create(sessionContext, cmdEntry);
					break;

				case ContextMenu.DELETE_COUNTER:
					counterDelete(sessionContext, cmdEntry);
					break;

				case ContextMenu.ADD_NEW_CONDITION:
					addCondition(sessionContext, cmdEntry);
					break;

				case ContextMenu.SAVE_CONDITION:
					editCondition(sessionContext, cmdEntry);
					break;

				case ContextMenu.DELETE_CONDITION:
					conditionDelete(sessionContext, cmdEntry);
					break;

				default:
					sessionContext.addError("CfgInvalidCmd", command);
					break;
			}
		}
		catch (final SimulationException e)
		{
			LOG.log(LogCode.DBG_ERROR, "invalid counter: " + e.getMessage());
			sessionContext.addError("SimInvalidCounter", "Invalid counter.");
		}
		catch (final Exception e)
		{
			LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(e));
			sessionContext.addError("ChgInternalError", "An internal error has occurred. Please contact your system administrator.");
		}

		return xmlOutput;
	}

	/**
	 * Member Function:
	 * adds a condition to the selected counter
	 * @param	sessionContext	the session context
	 * @param	cmdEntry		the command entry
	 * @exception	Exception	if an error occurs
	 */
	private void addCondition(final SessionContext sessionContext, final CmdEntry cmdEntry) throws Exception
	{
		final SimulationDef simulation = (SimulationDef)sessionContext.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);

		final String counterName = SimTool.getTrimmedValue(cmdEntry, XML_TAG_COUNTER);
		final CounterDef counter = simulation.getCounter(counterName);

		final int id = counter.getNextId();
		counter.put(new ConditionDef(id, "", null, ""));
	}

	/**
	 * Member Function:
	 * adds a counter to the simulation
	 * @param	sessionContext	the session context
	 * @param	cmdEntry		the command entry
	 * @exception	Exception	if an error occurs
	 */
	private void create(final SessionContext sessionContext, final CmdEntry cmdEntry) throws Exception
	{
		final String variable = SimTool.getTrimmedValue(cmdEntry, XML_TAG_VARIABLE);

		if (variable == null)
		{
			sessionContext.addError("SimCounterWithoutTitle", "the counter has no title. Please type a title first.");
		}
		else
		{
			final Matcher matcher = PATTERN_TITLE.matcher(variable);

			if ((variable.length() == 0) || !matcher.matches())
			{
				sessionContext.addError("SimCounterInvalidTitle", "the counter title is invalid");
			}
			else
			{
				final SimulationDef simulation = (SimulationDef)sessionContext.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
				final String name = matcher.group(1);

				if (simulation.hasCounter(name))
				{
					sessionContext.addError("SimCounterExists", "the counter exists already");
				}
				else
				{
					simulation.putCounter(new CounterDef(name));
				}
			}
		}
	}

	/**
	 * Member Function:
	 * removes the specified counter from the simulation
	 * @param	sessionContext	the session context
	 * @param	cmdEntry		the command entry
	 * @exception	Exception	if an error occurs
	 */
	private void counterDelete(final SessionContext sessionContext, final CmdEntry cmdEntry) throws Exception
	{
		final SimulationDef simulation = (SimulationDef)sessionContext.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
		final String counterName = SimTool.getTrimmedValue(cmdEntry, XML_TAG_COUNTER);

		if (simulation.hasRatioThatUses(counterName))
		{
			sessionContext.addError("SimCounterUsedInRatio", "The counter cannot be deleted because it is used in a ratio.");
		}
		else if (simulation.hasGroupByCounterThatUses(counterName))
		{
			sessionContext.addError("SimCounterUsedInCounter", "The counter cannot be deleted because it is used by another counter.");
		}
		else
		{
			final CounterDef counter = simulation.removeCounter(counterName);

			if (counter != null)
			{
				counter.clear();
			}

			simulation.update();

			if (simulation.isValid())
			{
				SimulationDefPool.getInstance().update(simulation);
			}
		}
	}

	/**
	 * Member Function:
	 * removes the specified condition from the counter
	 * @param	sessionContext	the session context
	 * @param	cmdEntry		the command entry
	 * @exception	Exception	if an error occurs
	 */
	private void conditionDelete(final SessionContext sessionContext, final CmdEntry cmdEntry) throws Exception
	{
		final SimulationDef simulation = (SimulationDef)sessionContext.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
		final CounterDef counter = simulation.getCounter(SimTool.getTrimmedValue(cmdEntry, XML_TAG_COUNTER));

		counter.remove(Integer.valueOf(SimTool.getTrimmedValue(cmdEntry, XML_TAG_COND_ID)));

		if (!counter.isValid())
		{
			sessionContext.addWarning("SimInvalidCounter", "the counter is not valid");
		}
		else
		{
			simulation.update();

			if (!simulation.isValidCounter(counter))
			{
				sessionContext.addError("SimInvalidCounter", "the counter is not valid");
			}
			else if (simulation.isValid())
			{
				SimulationDefPool.getInstance().update(simulation);
			}
		}
	}

	/**
	 * Member Function:
	 * edits a condition of the specified counter
	 * @param	sessionContext	the session context
	 * @param	cmdEntry		the command entry
	 * @exception	Exception	if an error occurs
	 */
	private void editCondition(final SessionContext sessionContext, final CmdEntry cmdEntry) throws Exception
	{
		final SimulationDef simulation = (SimulationDef)sessionContext.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
		final CounterDef counter = simulation.getCounter(SimTool.getTrimmedValue(cmdEntry, XML_TAG_COUNTER));
		final ConditionDef condition = ConditionDef.valueOf(cmdEntry);

		if (!condition.isValid())
		{
			sessionContext.addError("SimInvalidCondition", "the condition is not valid");
		}
		else
		{
			counter.put(condition);

			if (!counter.isValid())
			{
				sessionContext.addError("SimInvalidCounter", "the counter is not valid");
			}
			else
			{
				simulation.update();

				if (!simulation.isValidCounter(counter))
				{
					sessionContext.addError("SimInvalidCounter", "the counter is not valid");
				}
				else if (simulation.isValid())
				{
					SimulationDefPool.getInstance().update(simulation);
				}
			}
		}
	}

	/**
	 * Member Function:
	 * appends the headers to the XML document
	 * @param	sessionContext		the session context
	 * @param	xmlOutput			the xml document the information is to be appended to
	 * @param	objectName			the name of the object
	 * @param	rowCount			the number of rows this header refers to
	 * @param	lastCounter			the last counter
	 */
	private void appendHeaderCounter(final SessionContext sessionContext, final StringBuilder xmlOutput, final String objectName,
		final int rowCount, final CounterDef lastCounter)
	{
		xmlOutput.append(XmlGlobals.IND1).append("<Header>\n");
			SimTool.appendHeaderCol(this, sessionContext, xmlOutput, objectName, HEADERS.get("Id"));
			SimTool.appendHeaderCol(this, sessionContext, xmlOutput, objectName, HEADERS.get(XML_TAG_COUNTER));
			SimTool.appendHeaderCol(this, sessionContext, xmlOutput, objectName, HEADERS.get(XML_TAG_COND_ID));
			SimTool.appendHeaderCol(this, sessionContext, xmlOutput, objectName, HEADERS.get(XML_TAG_VARIABLE));
			SimTool.appendHeaderCol(this, sessionContext, xmlOutput, objectName, HEADERS.get(XML_TAG_OPERATION));
			SimTool.appendHeaderCol(this, sessionContext, xmlOutput, objectName, HEADERS.get(XML_TAG_VALUE));
		xmlOutput.append(XmlGlobals.IND1).append("</Header>\n");
	}

	/**
	 * Member Function:
	 * appends a counter to the XML document
	 * @param	sessionContext		the session context
	 * @param	xmlOutput			the xml document the information is to be appended to
	 * @param	isEditable			flag indicating the editability of the whole simulation
	 * @param	isDeletable			flag indicating the deletability of the whole simulation
	 * @param	counter				the counter to be appended
	 * @param	nextId				the id of the counter
	 * @return	the id of the next counter
	 */
	private int appendItemCounter(final SessionContext sessionContext, final StringBuilder xmlOutput,
		final boolean isEditable, final boolean isDeletable,
		final CounterDef counter, final int nextId)
	{
		int id = nextId;

		xmlOutput.append(XmlGlobals.IND2).append("<Item>\n");
		xmlOutput.append(XmlGlobals.IND3).append("<Commands>\n");

			if (isEditable && !counter.isGroupByCounter())
			{
				xmlOutput.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.ADD_NEW_CONDITION, XmlGlobals.IND4, XmlGlobals.IND5, null));
			}

			if (isDeletable)
			{
				xmlOutput.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.DELETE_COUNTER, XmlGlobals.IND4, XmlGlobals.IND5, null));
				xmlOutput.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.SEPARATOR, XmlGlobals.IND4, XmlGlobals.IND5));
			}

		xmlOutput.append(XmlGlobals.IND3).append("</Commands>\n");

		SimTool.appendItemCol(xmlOutput, "Id", String.valueOf(id++), false, ATTRIBS_COUNTER);
		SimTool.appendItemCol(xmlOutput, XML_TAG_COUNTER, counter.getTitle(), false, ATTRIBS_COUNTER);
		SimTool.appendItemCol(xmlOutput, XML_TAG_COND_ID, null, false, ATTRIBS_COUNTER);
		SimTool.appendItemCol(xmlOutput, XML_TAG_VARIABLE, '[' + counter.getTitle() + ']', false, ATTRIBS_COUNTER);
		SimTool.appendItemCol(xmlOutput, XML_TAG_OPERATION, EMPTY_STRING, false, ATTRIBS_COUNTER);
		SimTool.appendItemCol(xmlOutput, XML_TAG_VALUE, EMPTY_STRING, false, ATTRIBS_COUNTER);
		xmlOutput.append(XmlGlobals.IND2).append("</Item>\n");

		for (final ConditionDef condition : counter.getConditions())
		{
			xmlOutput.append(XmlGlobals.IND2).append("<Item>\n");
			xmlOutput.append(XmlGlobals.IND3).append("<Commands>\n");

				if (isEditable)
				{
					xmlOutput.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.SAVE_CONDITION, XmlGlobals.IND4, XmlGlobals.IND5, null));

					if (!counter.isGroupByCounter())
					{
						xmlOutput.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.ADD_NEW_CONDITION, XmlGlobals.IND4, XmlGlobals.IND5, null));
					}
				}

				if (isDeletable)
				{
					xmlOutput.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.DELETE_CONDITION, XmlGlobals.IND4, XmlGlobals.IND5, null));
					xmlOutput.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.DELETE_COUNTER, XmlGlobals.IND4, XmlGlobals.IND5, null));
					xmlOutput.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.SEPARATOR, XmlGlobals.IND4, XmlGlobals.IND5));
				}

			xmlOutput.append(XmlGlobals.IND3).append("</Commands>\n");

			SimTool.appendItemCol(xmlOutput, "Id", String.valueOf(id++), false, ATTRIBS_CONDITION);
			SimTool.appendItemCol(xmlOutput, XML_TAG_COUNTER, counter.getTitle(), false, ATTRIBS_CONDITION);
			SimTool.appendItemCol(xmlOutput, XML_TAG_COND_ID, String.valueOf(condition.getId()), isEditable, ATTRIBS_CONDITION);
			SimTool.appendItemCol(xmlOutput, XML_TAG_VARIABLE, condition.getVariable(), isEditable, ATTRIBS_CONDITION);
			SimTool.appendItemCol(xmlOutput, XML_TAG_OPERATION, (condition.getOperation() == null) ? EMPTY_STRING : condition.getOperation().toString(), isEditable, ATTRIBS_CONDITION);
			SimTool.appendItemCol(xmlOutput, XML_TAG_VALUE, condition.getValue(), isEditable, ATTRIBS_CONDITION);
			xmlOutput.append(XmlGlobals.IND2).append("</Item>\n");
		}

		return id;
	}

	/**
	 * Member Function:
	 * returns the XML document containing the counters of the bulk simulation
	 * @param	sessionContext	the session context
	 * @param	simulation		the simulation definition
	 * @return	the list of counters in a XML document
	 */
	private String getListCounters(final SessionContext sessionContext, final SimulationDef simulation)
	{
		if (!sessionContext.isLocation(this))
		{
			LOG.log(LogCode.USR_0161, sessionContext.getUsername(), getName(sessionContext));
		}

		final String objectName = getTechName();
		final boolean isOwner = simulation.getOwner().equals(sessionContext.getUsername());
		final boolean isViewable = sessionContext.getUser().hasRight(SimCfgRightGroup.RIGHT_VIEW);
		final boolean isEditable = sessionContext.getUser().hasRight(SimCfgRightGroup.RIGHT_EDIT) && isOwner;
		final boolean isDeletable = sessionContext.getUser().hasRight(SimCfgRightGroup.RIGHT_DELETE) && isOwner;

		final Collection<CounterDef> counters = simulation.getCounters();

		final StringBuilder items = new StringBuilder();
		items.append(XmlGlobals.IND1).append("<Items>\n");

		//--- generate the matrix
		int id = 0;
		CounterDef lastCounter = null;

		if (isViewable)
		{
			for (final CounterDef counter : counters)
			{
				//--- write the counters
				id = appendItemCounter(sessionContext, items, isEditable, isDeletable, counter, id);

				lastCounter = counter;
			}
		}

		appendEmptyItemCounter(sessionContext, items, (id == 0), (lastCounter == null) || lastCounter.isEmpty(), isEditable);

		items.append(XmlGlobals.IND1).append("</Items>\n");

		//--- assemble the parts of XML document
		final StringBuilder xmlOutput = new StringBuilder();

		xmlOutput.append(XmlGlobals.getHeader(CommandObject.MATRIX));
		xmlOutput.append(XmlGlobals.IND1).append("<Version>").append(1).append("</Version>\n");
		xmlOutput.append(XmlGlobals.IND1).append("<RootTag>").append(XML_TAG_ROOT).append("</RootTag>\n");
		xmlOutput.append(XmlGlobals.IND1).append("<Id>").append(CommandStore.getId(objectName)).append("</Id>\n");
		xmlOutput.append(XmlGlobals.IND1).append("<Commands></Commands>\n<Attribute>NoSort</Attribute>\n");
		appendHeaderCounter(sessionContext, xmlOutput, objectName, id, lastCounter);
		xmlOutput.append(items);
		xmlOutput.append(XmlGlobals.getFooter(CommandObject.MATRIX));

		return xmlOutput.toString();
	}

	/**
	 * Member Function:
	 * appends the EMPTY_ITEM block (to show the creation of counters) to the XML document
	 * @param	sessionContext	the session context
	 * @param	xmlOutput		the xml document the information is to be appended to
	 * @param	isEmpty	 		flag indicating whether no items were written
	 * @param	isCounterEmpty  flag indicating whether there is no last counter or the last counter is empty
	 * @param	isEditable	 	flag indicating the editability of the whole simulation; the block is only output if set
	 */
	private void appendEmptyItemCounter(final SessionContext sessionContext, final StringBuilder xmlOutput,
		final boolean isEmpty, final boolean isCounterEmpty,
		final boolean isEditable)
	{
		if (isEditable)
		{
			xmlOutput.append(XmlGlobals.IND2).append("<EmptyItem>\n");
			xmlOutput.append(XmlGlobals.IND3).append("<Commands>\n");
				xmlOutput.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.ADD_COUNTER, XmlGlobals.IND4, XmlGlobals.IND5, null));
			xmlOutput.append(XmlGlobals.IND3).append("</Commands>\n");
			xmlOutput.append(XmlGlobals.IND2).append("</EmptyItem>\n");
		}
	}

	/**
	 * Member Function:
	 * selects the simulation given by the command entry as the current simulation
	 *
	 * @param	sessionContext	the session context
	 * @param	cmdEntry		the command entry
	 * @return	the XML document with the counters of the simulation
	 * @exception	Exception	if an error occurs
	 */
	private String setCfgData(final SessionContext sessionContext, final CmdEntry cmdEntry) throws Exception
	{
		final SimulationDef definition = SimulationDef.valueOf(cmdEntry);
		final SimulationDef simulation = SimulationDefPool.getInstance().get(definition.getTenantId(), definition.getTitle());

		assert (simulation != null);
		sessionContext.setProperty(CONTEXT_PROPERTY_CURRENT_SIM, simulation);

		return getListCounters(sessionContext, simulation);
	}
}
