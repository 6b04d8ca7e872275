/*
 * Serves the bulk simulation filter matrix for one simulation definition at a time.
 * OPEN_FILTERS_LIST fetches the definition from SimulationDefPool and stores it in the session
 * context, and getList and the save and delete commands read it back from there. Every change
 * first checks that the session user owns the definition, then updates the definition and pushes
 * it back to the pool. getListFilters renders the matrix XML, with SimTool writing each header and
 * row column. Errors are reported through context.addError, and processCommand returns XML only
 * for the open command.
 */
package com.brirodor.server.rsc.command.bulksimulation;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.command.bulksimulation.definition.FilterDef;
import com.brirodor.server.rsc.command.bulksimulation.definition.FilterOperation;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterCfgManager implements CommandObject {

    private static final Logger LOG = Logger.getLogger(FilterCfgManager.class);

    private static final String XML_TAG_ROOT = "FilterCfg";
    private static final String XML_TAG_VARIABLE = "Variable";
    private static final String XML_TAG_OPERATION = "Operation";
    private static final String XML_TAG_VALUE = "Value";

    // Headers
    private static final Map<String, Header> HEADERS = new HashMap<>();
    /**
     * Per-column attributes for item rows, passed to SimTool.appendItemCol and keyed by the same
     * tags as HEADERS; the static block asserts that both maps hold the same number of keys.
     */
    private static final Map<String, Attribute> ATTRIBS = new HashMap<>();

    /**
     * Choices for the Operation column: slot 0 is an empty string, then every FilterOperation in
     * declaration order, so three constants would give four entries. getCategorical hands out this
     * same array, not a copy.
     */
    private static final String[] OPERATIONS = new String[FilterOperation.values().length + 1];

    /**
     * Session-context key for the simulation opened by OPEN_FILTERS_LIST; it differs from the
     * ratio manager's key, so each screen keeps its own current simulation.
     */
    private static final String CONTEXT_PROPERTY_CURRENT_SIM = "FilterCfgManager_CurrentSimulation";

    static {
        // Id is hidden and only carries the row position back in save and delete commands;
        // Operation is categorical, so its choices come from getCategorical.
        HEADERS.put("Id", new Header("Id", "Id", Header.HeaderType.DT_STRING, null, Attribute.HIDDEN));
        HEADERS.put(XML_TAG_VARIABLE, new Header(XML_TAG_VARIABLE, XML_TAG_VARIABLE, Header.HeaderType.DT_STRING, null, Attribute.MANDATORY));
        HEADERS.put(XML_TAG_OPERATION, new Header(XML_TAG_OPERATION, XML_TAG_OPERATION, Header.HeaderType.DT_CAT, null, Attribute.MANDATORY));
        HEADERS.put(XML_TAG_VALUE, new Header(XML_TAG_VALUE, XML_TAG_VALUE, Header.HeaderType.DT_STRING, null, Attribute.DEFAULT));
        
        ATTRIBS.put("Id", Attribute.READONLY);
        ATTRIBS.put(XML_TAG_VARIABLE, Attribute.DEFAULT);
        ATTRIBS.put(XML_TAG_OPERATION, Attribute.DEFAULT);
        ATTRIBS.put(XML_TAG_VALUE, Attribute.DEFAULT);

        assert HEADERS.size() == ATTRIBS.size();
        
        // Create reusable array
        FilterOperation[] operations = FilterOperation.values();
        OPERATIONS[0] = ""; // Allow empty selection
        for (int i = 0; i < operations.length; i++) {
            OPERATIONS[i + 1] = operations[i].toString();
        }        
    }

    @Override
    public void closeCommand(SessionContext context) {
         // Do nothing
    }

    @Override
    public String getTechName() {
        return XML_TAG_ROOT;
    }

    @Override
    public String getName(SessionContext context) {
        return Language.getText(context.mLang, XML_TAG_ROOT, "Menu", "Bulk Simulation Filters");
    }

    @Override
    public String getType(SessionContext context) {
        return CommandObject.MATRIX;
    }

    @Override
    public Right getRight(SessionContext context, int viewType) {
        // Any view type other than view, edit or delete yields null.
        switch (viewType) {
            case CommandObject.RIGHT_VIEW:
                return SimCfgRightGroup.RIGHT_VIEW;
            case CommandObject.RIGHT_EDIT:
                return SimCfgRightGroup.RIGHT_EDIT;
            case CommandObject.RIGHT_DELETE:
                return SimCfgRightGroup.RIGHT_DELETE;
        }
        return null;
    }

    @Override
    public String getList(SessionContext context) {
        // Relies on OPEN_FILTERS_LIST having stored a simulation; the assert is only checked with
        // assertions enabled, otherwise a missing property fails with a NullPointerException
        // inside getListFilters.
        SimulationDef sim = (SimulationDef) context.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
        assert sim != null;
        return getListFilters(context, sim);
    }

    @Override
    public String[] getCategorical(SessionContext context, String column, String id) {
        // Only the Operation column is categorical; every other column gets null.
        return column.equals(XML_TAG_OPERATION) ? OPERATIONS : null;
    }

    @Override
    public String getDefaultValue(SessionContext context, String column, String id) {
        // The id argument is returned unchanged for every column.
        return id;
    }

    @Override
    public String processCommand(SessionContext context, String command, CmdEntry entry, ByteFile[] files) {
        try {
            // A non-numeric command throws NumberFormatException, which the outer catch reports as
            // an internal error.
            switch (Integer.parseInt(command)) {

                case ContextMenu.SAVE_NEW_FILTER:
                    try {
                        // A SimulationException thrown anywhere in this block is reported as an
                        // invalid filter rather than an internal error.
                        FilterDef filter = FilterDef.valueOf(entry);
                        if (filter.isValid()) {                            
                            SimulationDef sim = (SimulationDef) context.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
                            // Only the definition's owner may change its filters; break leaves the
                            // whole switch, so nothing is stored for anyone else.
                            if (!sim.getOwner().equals(context.getUsername())) {
                                context.addError("CfgInvalidCmd", command);
                                break;
                            }
                            // The filter must pass both its own isValid check and
                            // sim.isValidFilter for this simulation before it is added and the
                            // pool is updated.
                            if (sim.isValidFilter(filter)) {
                                sim.addFilter(filter);
                                SimulationDefPool.getInstance().update(sim);
                            } else {
                                context.addError("SimInvalidFilter", "the filter definition is not valid");
                            }
                        } else {
                            context.addError("SimInvalidFilter", "the filter definition is not valid");
                        }

                    } catch (SimulationException ex) {
                        context.addError("SimInvalidFilter", "the filter definition is not valid");
                    }
                    break;

                case ContextMenu.SAVE_FILTER:
                    try {
                        FilterDef filter = FilterDef.valueOf(entry);
                        if (filter.isValid()) {
                            SimulationDef sim = (SimulationDef) context.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
                            if (!sim.getOwner().equals(context.getUsername())) {
                                context.addError("CfgInvalidCmd", command);
                                break;
                            }
                            // Id is the row position assigned in getListFilters, so the third
                            // listed filter comes back as 2. The filter is set on the definition
                            // before sim.isValidFilter runs, and only the pool update depends on
                            // that check. A missing or non-numeric Id ends in the outer catch.
                            sim.setFilter(Integer.parseInt(entry.getProperty("Id").trim()), filter);
                            if (sim.isValidFilter(filter)) {
                                SimulationDefPool.getInstance().update(sim);
                            } else {
                                context.addError("SimInvalidFilter", "the filter definition is not valid");
                            }
                        } else {
                            context.addError("SimInvalidFilter", "the filter definition is not valid");
                        }
                    } catch (SimulationException ex) {
                        context.addError("SimInvalidFilter", "the filter definition is not valid");
                    }
                    break;

                case ContextMenu.DELETE_FILTER:
                    SimulationDef sim = (SimulationDef) context.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
                    if (!sim.getOwner().equals(context.getUsername())) {
                        context.addError("CfgInvalidCmd", command);
                        break;
                    }
                    // The filter at the row position is removed with no validity check, and the
                    // pool update stores the change.
                    sim.removeFilter(Integer.parseInt(entry.getProperty("Id").trim()));
                    SimulationDefPool.getInstance().update(sim);
                    break;

                case ContextMenu.OPEN_FILTERS_LIST:
                    // The parsed entry is used only for its tenant id and title; the definition
                    // the pool returns for that pair replaces it, and later commands act on that
                    // instance.
                    SimulationDef newSim = SimulationDef.valueOf(entry);
                    newSim = SimulationDefPool.getInstance().get(newSim.getTenantId(), newSim.getTitle());
                    assert newSim != null;
                    // Must run before getList or any save or delete branch, since they all read
                    // this property.
                    context.setProperty(CONTEXT_PROPERTY_CURRENT_SIM, newSim);
                    return getListFilters(context, newSim);

                default:
                    context.addError("CfgInvalidCmd", command);
            }
        } catch (Exception ex) {
            LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(ex));
            context.addError("ChgInternalError", "An internal error has occurred. Please contact your system administrator.");
        }
        return null;
    }

    /**
     * Builds the matrix XML in a fixed order: header, column definitions, one Item per filter when
     * the user may view, and an EmptyItem for adding when the user may edit.
     */
    private String getListFilters(SessionContext context, SimulationDef sim) {

        // log the access unless the user is already at this location
        if (!context.isLocation(this)) {
            LOG.log(LogCode.USR_0161, context.getUsername(), getName(context));
        }
        String techName = getTechName();

        boolean isDefOwner = sim.getOwner().equals(context.getUsername());
        boolean rightView = context.getUser().hasRight(SimCfgRightGroup.RIGHT_VIEW);
        // Editing and deleting need both the right and ownership, while viewing needs only the
        // right, so a non-owner with view right sees rows without commands.
        boolean rightEdit = context.getUser().hasRight(SimCfgRightGroup.RIGHT_EDIT) && isDefOwner;
        boolean rightDelete = context.getUser().hasRight(SimCfgRightGroup.RIGHT_DELETE) && isDefOwner;

        List<FilterDef> filters = sim.getFilters();

        // Xml generation
        StringBuilder builder = new StringBuilder();
        builder.append(XmlGlobals.getHeader(CommandObject.MATRIX));
        builder.append(XmlGlobals.IND1).append("<Version>").append(1).append("</Version>\n");
        builder.append(XmlGlobals.IND1).append("<RootTag>").append(XML_TAG_ROOT).append("</RootTag>\n");
        builder.append(XmlGlobals.IND1).append("<Id>").append(CommandStore.getId(techName)).append("</Id>\n");
        builder.append(XmlGlobals.IND1).append("<Commands>").append("</Commands>\n");
        appendHeaderFilter(context, builder, techName, filters.size());
        builder.append(XmlGlobals.IND1).append("<Items>\n");

        // Row Ids count from 0 in list order; these are the positions that the save and delete
        // branches parse back.
        int id = 0;
        if (rightView) {
            for (FilterDef filter : filters) {
                appendItemFilter(context, builder, rightEdit, rightDelete, filter, id++);
            }
        }
        // Called even when rows are hidden, but writes nothing without edit rights.
        appendEmptyItemFilter(context, builder, rightEdit);

        builder.append(XmlGlobals.IND1).append("</Items>\n");
        builder.append(XmlGlobals.getFooter(CommandObject.MATRIX));

        return builder.toString();
    }

    private void appendHeaderFilter(SessionContext sessionContext, StringBuilder builder, String name, int number) {

        builder.append(XmlGlobals.IND1).append("<Header>\n");
        // Columns are written as Id, Variable, Operation, Value, the same order as the Col
        // elements in appendItemFilter.
        SimTool.appendHeaderCol(this, sessionContext, builder, name, HEADERS.get("Id"));
        SimTool.appendHeaderCol(this, sessionContext, builder, name, HEADERS.get(XML_TAG_VARIABLE));
        SimTool.appendHeaderCol(this, sessionContext, builder, name, HEADERS.get(XML_TAG_OPERATION));
        SimTool.appendHeaderCol(this, sessionContext, builder, name, HEADERS.get(XML_TAG_VALUE));
        builder.append(XmlGlobals.IND1).append("</Header>\n");
    }

    private void appendItemFilter(SessionContext sessionContext, StringBuilder builder, boolean rightEdit, boolean rightDelete, FilterDef filter, int rowId) {

        builder.append(XmlGlobals.IND2).append("<Item>\n");
        builder.append(XmlGlobals.IND3).append("<Commands>\n");
        // The Commands block holds SAVE_FILTER with edit rights and DELETE_FILTER with delete
        // rights, and stays empty with neither.
        if (rightEdit) {
            builder.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.SAVE_FILTER, XmlGlobals.IND4, XmlGlobals.IND5, null));
        }
        if (rightDelete) {
            builder.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.DELETE_FILTER, XmlGlobals.IND4, XmlGlobals.IND5, null));
        }
        builder.append(XmlGlobals.IND3).append("</Commands>\n");
        // Id is never editable, while the other columns follow rightEdit; a null operation is
        // written as the empty string, which matches OPERATIONS slot 0.
        SimTool.appendItemCol(builder, "Id", String.valueOf(rowId), false, ATTRIBS);
        SimTool.appendItemCol(builder, XML_TAG_VARIABLE, filter.getVariable(), rightEdit, ATTRIBS);
        SimTool.appendItemCol(builder, XML_TAG_OPERATION, filter.getOperation() == null ? "" : filter.getOperation().toString(), rightEdit, ATTRIBS);
        SimTool.appendItemCol(builder, XML_TAG_VALUE, filter.getValue(), rightEdit, ATTRIBS);
        builder.append(XmlGlobals.IND2).append("</Item>\n");

    }

    private void appendEmptyItemFilter(SessionContext sessionContext, StringBuilder builder, boolean rightEdit) {
        // Only editors get the blank row, and its single command is SAVE_NEW_FILTER.
        if (rightEdit) {

            builder.append(XmlGlobals.IND2).append("<EmptyItem>\n");
            builder.append(XmlGlobals.IND3).append("<Commands>\n");
            builder.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.SAVE_NEW_FILTER, XmlGlobals.IND4, XmlGlobals.IND5, null));
            builder.append(XmlGlobals.IND3).append("</Commands>\n");
            builder.append(XmlGlobals.IND2).append("</EmptyItem>\n");
        }
    }

}
