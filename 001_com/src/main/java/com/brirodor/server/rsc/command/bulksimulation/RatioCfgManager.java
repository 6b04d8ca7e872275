/*
 * Serves the bulk simulation ratio matrix for one simulation definition at a time.
 * OPEN_RATIOS_LIST fetches the definition from SimulationDefPool and stores it in the session
 * context, and getList, getCategorical and the save and delete commands read it back from there.
 * Saving requires a valid ratio, ownership of the definition and sim.isValidRatio before putRatio
 * runs and the pool is updated; deleting removes a ratio by its title. getListRatios renders
 * header, rows and a blank row as matrix XML through SimTool. Errors go to context.addError, and
 * processCommand returns XML only for the open command.
 */
package com.brirodor.server.rsc.command.bulksimulation;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.command.bulksimulation.definition.RatioDef;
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

public class RatioCfgManager implements CommandObject {

    private static final Logger LOG = Logger.getLogger(RatioCfgManager.class);

    // Headers
    private static final Map<String, Header> HEADERS = new HashMap<>(4, 1.0F);
    /**
     * Row attributes keyed like HEADERS; both maps are created with capacity 4 and load factor
     * 1.0, so their four entries fit without a resize.
     */
    private static final Map<String, Attribute> ATTRIBS = new HashMap<>(4, 1.0F);

    /**
     * Title names a ratio; Dividend and Divisor take their choices from the current simulation's
     * counter titles through getCategorical.
     */
    public final static String XML_TAG_TITLE = "Title";
    public final static String XML_TAG_DIVIDEND = "Dividend";
    public final static String XML_TAG_DIVISOR = "Divisor";

    private static final String XML_TAG_ROOT = "RatioCfg";

    /**
     * Session-context key for the simulation opened by OPEN_RATIOS_LIST, separate from the filter
     * manager's key.
     */
    private static final String CONTEXT_PROPERTY_CURRENT_SIM = "RatioCfgManager_CurrentSimulation";

    static {
        HEADERS.put("Id", new Header("Id", "Id", Header.HeaderType.DT_STRING, null, Attribute.HIDDEN));
        HEADERS.put(XML_TAG_TITLE, new Header(XML_TAG_TITLE, XML_TAG_TITLE, Header.HeaderType.DT_STRING, null, Attribute.MANDATORY));
        // Dividend and Divisor are categorical, so their choices come from getCategorical; the
        // three visible columns are all mandatory.
        HEADERS.put(XML_TAG_DIVIDEND, new Header(XML_TAG_DIVIDEND, XML_TAG_DIVIDEND, Header.HeaderType.DT_CAT, null, Attribute.MANDATORY));
        HEADERS.put(XML_TAG_DIVISOR, new Header(XML_TAG_DIVISOR, XML_TAG_DIVISOR, Header.HeaderType.DT_CAT, null, Attribute.MANDATORY));
        ATTRIBS.put("Id", Attribute.READONLY);
        ATTRIBS.put(XML_TAG_TITLE, Attribute.DEFAULT);
        ATTRIBS.put(XML_TAG_DIVIDEND, Attribute.DEFAULT);
        ATTRIBS.put(XML_TAG_DIVISOR, Attribute.DEFAULT);
        assert HEADERS.size() == ATTRIBS.size();
    }

    @Override
    public void closeCommand(SessionContext context) {
          // Do nothing
    }

    @Override
    public String[] getCategorical(SessionContext context, String column, String val_col) {
        // Both operand columns offer the current simulation's counter titles. When there are none,
        // a one-element array holding a single space is returned instead. This method has no
        // catch, so a missing current simulation throws NullPointerException to the caller.
        if ((column.equals(XML_TAG_DIVIDEND)) || (column.equals(XML_TAG_DIVISOR))) {
            SimulationDef sim = (SimulationDef) context.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
            String[] simCounters = sim.getCounterTitles();
            return simCounters != null && simCounters.length > 0 ? simCounters : new String[]{" "};
        }
        return null;
    }

    @Override
    public String getDefaultValue(SessionContext context, String column, String val_col) {
        // The val_col argument is returned unchanged for every column.
        return val_col;
    }

    @Override
    public String getList(SessionContext context) {
        SimulationDef sim = (SimulationDef) context.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
        // Relies on OPEN_RATIOS_LIST having stored a simulation; without assertions enabled, a
        // missing one fails inside getListRatios.
        assert sim != null;
        return getListRatios(context, sim);
    }

    @Override
    public String getName(SessionContext context) {
        return Language.getText(context.mLang, XML_TAG_ROOT, "Menu", "Bulk Simulation Ratios");
    }

    @Override
    public Right getRight(SessionContext context, int viewType) {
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
    public String getTechName() {
        return XML_TAG_ROOT;
    }

    @Override
    public String getType(SessionContext context) {
        return CommandObject.MATRIX;
    }

    @Override
    public String processCommand(SessionContext context, String command, CmdEntry entry, ByteFile[] files) {
        try {
            switch (Integer.parseInt(command)) {
                // The blank row and existing rows both send SAVE_RATIO, so this branch handles
                // adding and changing alike through putRatio.
                case ContextMenu.SAVE_RATIO:
                    try {
                        // A SimulationException thrown in this block is reported as an invalid
                        // ratio; the null assert is only checked with assertions enabled.
                        RatioDef ratio = RatioDef.valueOf(entry);
                        assert ratio != null;
                        if (ratio.isValid()) {
                            SimulationDef sim = (SimulationDef) context.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
                            // A non-owner gets CfgInvalidCmd and nothing is stored; the else-if
                            // chain has the same effect as the break used in the delete branch.
                            if (!sim.getOwner().equals(context.getUsername())) {
                                context.addError("CfgInvalidCmd", command);
                            } else if (sim.isValidRatio(ratio)) {
                                sim.putRatio(ratio);
                                SimulationDefPool.getInstance().update(sim);
                            } else {
                                context.addError("SimInvalidRatio", "the ratio definition is not valid");
                            }
                        } else {
                            // invalid ratio
                            context.addError("SimInvalidRatio", "the ratio definition is not valid");
                        }
                    } catch (SimulationException ex) {
                        context.addError("SimInvalidRatio", "the ratio definition is not valid");
                    }
                    break;

                case ContextMenu.DELETE_RATIO:
                    // Only the title of the posted row is used, so ratios are removed by title,
                    // not by the Id column; a parse failure here is not caught locally and ends as
                    // a generic internal error.
                    RatioDef ratio = RatioDef.valueOf(entry);
                    assert ratio != null;
                    SimulationDef sim = (SimulationDef) context.getProperty(CONTEXT_PROPERTY_CURRENT_SIM);
                    if (!sim.getOwner().equals(context.getUsername())) {
                        context.addError("CfgInvalidCmd", command);
                        break;
                    }
                    sim.removeRatio(ratio.getTitle());
                    SimulationDefPool.getInstance().update(sim);
                    break;

                case ContextMenu.OPEN_RATIOS_LIST:
                    SimulationDef newSim = SimulationDef.valueOf(entry);
                    // The parsed entry is used only for its tenant id and title; the definition
                    // the pool returns for that pair becomes the current simulation.
                    newSim = SimulationDefPool.getInstance().get(newSim.getTenantId(), newSim.getTitle());
                    assert newSim != null;
                    // Must run before getList, getCategorical or the save and delete branches,
                    // since they all read this property.
                    context.setProperty(CONTEXT_PROPERTY_CURRENT_SIM, newSim);
                    return getListRatios(context, newSim);

                default:
                    context.addError("CfgInvalidCmd", command);
            }
        } catch (Exception ex) {
            LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(ex));
            context.addError("ChgInternalError", "An internal error has occurred. Please contact your system administrator.");
        }
        return null;
    }

    private String getListRatios(SessionContext context, SimulationDef sim) {

        // log the access unless the user is already at this location
        if (!context.isLocation(this)) {
            LOG.log(LogCode.USR_0161, context.getUsername(), getName(context));
        }

        String name = getTechName();

        boolean isDefOwner = sim.getOwner().equals(context.getUsername());

        boolean view = context.getUser().hasRight(SimCfgRightGroup.RIGHT_VIEW);
        // Editing and deleting need both the right and ownership, while viewing needs only the
        // right.
        boolean edit = context.getUser().hasRight(SimCfgRightGroup.RIGHT_EDIT) && isDefOwner;
        boolean delete = context.getUser().hasRight(SimCfgRightGroup.RIGHT_DELETE) && isDefOwner;

        Collection<RatioDef> ratios = sim.getRatios();

        StringBuilder builder = new StringBuilder();

        builder.append(XmlGlobals.getHeader(CommandObject.MATRIX));
        builder.append(XmlGlobals.IND1).append("<Version>").append(1).append("</Version>\n");
        builder.append(XmlGlobals.IND1).append("<RootTag>").append(XML_TAG_ROOT).append("</RootTag>\n");
        builder.append(XmlGlobals.IND1).append("<Id>").append(CommandStore.getId(name)).append("</Id>\n");
        builder.append(XmlGlobals.IND1).append("<Commands>").append("</Commands>\n");
        appendHeaderRatio(context, builder, name, ratios.size());
        builder.append(XmlGlobals.IND1).append("<Items>\n");

        // Row Ids count from 0 and are written only as row positions; DELETE_RATIO locates the
        // ratio by title.
        int id = 0;
        if (view) {
            for (RatioDef ratioDef : ratios) {
                appendItemRatio(context, builder, edit, delete, ratioDef, id++);
            }
        }

        // Called even when rows are hidden, but writes nothing without edit rights.
        appendEmptyItemRatio(context, builder, edit);

        builder.append(XmlGlobals.IND1).append("</Items>\n");
        builder.append(XmlGlobals.getFooter(CommandObject.MATRIX));

        return builder.toString();
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // EMPTY ITEM 
    private void appendEmptyItemRatio(SessionContext sessionContext, StringBuilder builder, boolean edit) {
        if (edit) {
            builder.append(XmlGlobals.IND2).append("<EmptyItem>\n");

            builder.append(XmlGlobals.IND3).append("<Commands>\n");
            // The blank row's only command is SAVE_RATIO, the same command existing rows use for
            // changes.
            builder.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.SAVE_RATIO, XmlGlobals.IND4, XmlGlobals.IND5, null));
            builder.append(XmlGlobals.IND3).append("</Commands>\n");
            builder.append(XmlGlobals.IND2).append("</EmptyItem>\n");
        }
    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // ITEM 
    private void appendItemRatio(SessionContext sessionContext, StringBuilder builder, boolean edit, boolean delete, RatioDef ratioDef, int rowId) {

        builder.append(XmlGlobals.IND2).append("<Item>\n");

        builder.append(XmlGlobals.IND3).append("<Commands>\n");
        // The Commands block holds SAVE_RATIO with edit rights and DELETE_RATIO with delete
        // rights, and stays empty with neither.
        if (edit) {
            builder.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.SAVE_RATIO, XmlGlobals.IND4, XmlGlobals.IND5, null));
        }
        if (delete) {
            builder.append(ContextMenu.get(sessionContext, XML_TAG_ROOT, ContextMenu.DELETE_RATIO, XmlGlobals.IND4, XmlGlobals.IND5, null));
        }
        builder.append(XmlGlobals.IND3).append("</Commands>\n");

        // Id and Title are passed as not editable in rows, while Dividend and Divisor are passed
        // as editable in every row, whatever the edit flag.
        SimTool.appendItemCol(builder, "Id", String.valueOf(rowId), false, ATTRIBS);
        SimTool.appendItemCol(builder, XML_TAG_TITLE, ratioDef.getTitle(), false, ATTRIBS);
        SimTool.appendItemCol(builder, XML_TAG_DIVIDEND, ratioDef.getDividend(), true, ATTRIBS);
        SimTool.appendItemCol(builder, XML_TAG_DIVISOR, ratioDef.getDivisor(), true, ATTRIBS);
        builder.append(XmlGlobals.IND2).append("</Item>\n");

    }

    // ----------------------------------------------------------------------------------------------------------------------------------------------------
    // HEADER CONFIGURATION
    private void appendHeaderRatio(SessionContext sessionContext, StringBuilder builder, String name, int nbrCols) {

        // Columns are written as Id, Title, Dividend, Divisor, the same order as the Col elements
        // in appendItemRatio.
        builder.append(XmlGlobals.IND1).append("<Header>\n");

        // ID Column
        SimTool.appendHeaderCol(this, sessionContext, builder, name, HEADERS.get("Id"));
        // Title Column 
        SimTool.appendHeaderCol(this, sessionContext, builder, name, HEADERS.get(XML_TAG_TITLE));
        // Dividend Column 
        SimTool.appendHeaderCol(this, sessionContext, builder, name, HEADERS.get(XML_TAG_DIVIDEND));
        // Divisor Column
        SimTool.appendHeaderCol(this, sessionContext, builder, name, HEADERS.get(XML_TAG_DIVISOR));

        builder.append(XmlGlobals.IND1).append("</Header>\n");
    }
}
