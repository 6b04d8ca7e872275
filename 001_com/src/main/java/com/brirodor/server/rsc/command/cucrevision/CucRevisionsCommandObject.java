/*
 * Serves a matrix view listing the revisions of one named CUC document and runs the row commands
 * on them. The list is filtered either to the challenger/RfP/operational statuses or to archived
 * ones. The row commands are download, status changes, saving comment and simulation settings,
 * starting or viewing a bulk simulation, and uploading a new revision. processCommand dispatches
 * on a numeric command code. The two list commands store the document name and status set in the
 * session context, and getList, getName and the upload check later read them back, so a list
 * command must run first. getListRevisions builds the XML table from the parallel HEADER and
 * ATTRIB arrays, the user's rights and each revision's status.
 */
package com.brirodor.server.rsc.command.cucrevision;

import com.elsatra.common.SysTool;
import com.elsatra.terminatable.Terminatable;
import com.elsatra.terminatable.Terminator;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucAlreadyExistsException;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolWarning;
import com.brirodor.server.cuc.pool.MatrixCompatibilityException;
import com.brirodor.server.cuc.revision.CucRevision;
import com.brirodor.server.cuc.revision.CucRevisionConcurrentModificationException;
import com.brirodor.server.cuc.revision.CucRevisionService;
import com.brirodor.server.cuc.revision.CucRevisionTooFewOperationalException;
import com.brirodor.server.cuc.revision.CucRevisionTooManyOperationalException;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.mail.MailServer;
import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.command.bulksimulation.definition.BulkSimulationCfgPool;
import com.brirodor.server.rsc.command.bulksimulation.definition.SimulationDef;
import com.brirodor.server.rsc.command.bulksimulation.definition.SimulationDefPool;
import com.brirodor.server.rsc.command.bulksimulation.runtime.Simulation;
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
import com.brirodor.shared.compression.TransportFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The command object to manage BriroDor documents (CUC revisions).
 */
public class CucRevisionsCommandObject
        implements
            CommandObject,
            Terminatable {

    private static final Logger LOG = Logger.getLogger(CucRevisionsCommandObject.class);

    // ========== XML ELEMENTS ==========

    /** the root tag */
    private static final String XML_TAG_ROOT = "CucRevisions";
    /** the status root tag */
    private static final String XML_TAG_STATUS_ROOT = "CucRevisionStatus";

    /**
     * Column tags. Each one is also the key under which a revision's Properties hold that column's
     * value, because appendItem looks values up by the header name. Renaming a tag therefore
     * changes which stored property the column shows.
     */
    private static final String XML_TAG_REVISION = "Revision";
    private static final String XML_TAG_STATUS = "Status";
    private static final String XML_TAG_LAST_BY = "LastBy";
    private static final String XML_TAG_LAST_ON = "LastOn";
    private static final String XML_TAG_RFP_BY = "RfPBy";
    private static final String XML_TAG_RFP_ON = "RfPOn";
    private static final String XML_TAG_CONFIRMED_BY = "ConfirmedBy";
    private static final String XML_TAG_CONFIRMED_ON = "ConfirmedOn";
    private static final String XML_TAG_RETIRED_BY = "RetiredBy";
    private static final String XML_TAG_RETIRED_ON = "RetiredOn";
    private static final String XML_TAG_SIM_TITLE = "Simulation";
    private static final String XML_TAG_SIM_EMAIL = "Email";
    private static final String XML_TAG_SIM_TIMESTAMP = "Timestamp";
    private static final String XML_TAG_SIM_RESULT = "Result";
    private static final String XML_TAG_COMMENT = "Comment";

    // ========== CONTEXT PROPERTIES ==========

    private static final String CONTEXT_PROPERTY_CURRENT_CUC_REVISION = "CucRevisions_CurrentRevision";
    /**
     * Session-context keys holding the document name and the status set chosen by the last list
     * command. getList rebuilds the table from them, and getName picks the dialog title from the
     * set. The UPLOAD branch compares the archive's document name with the stored name and tests
     * the set to see which view is open.
     */
    private static final String CONTEXT_PROPERTY_CURRENT_STATUS_SET = "CucRevisions_CurrentStatusSet";

    /**
     * Parallel arrays filled in the static block below. HEADER[i] describes column i and ATTRIB[i]
     * gives that column's attribute, so both must keep the same length and order. appendItem and
     * appendUploadItem index them together.
     */
    private static final Header[] HEADER;
    private static final Attribute[] ATTRIB;

    /**
     * Used as the host document's title list when a revision has no host document, so
     * isValidSimulation can treat the two title lists alike without null checks.
     */
    private static final List<String> EMPTY_LIST = Collections.emptyList();

    /**
     * Target statuses of the five status-change commands. processCommand indexes this array with
     * the command number minus CucRevisionCommand.RFP. The mapping therefore holds only if RFP,
     * DECLINE, CONFIRM, ARCHIVE and DELETE are consecutive codes in that order: RFP gives index 0
     * (Status.RFP), DELETE gives index 4 (Status.DELETED).
     */
    private static final Status[] ALL_STATUS = {Status.RFP, Status.CHALLENGER, Status.OPERATIONAL, Status.ARCHIVED,
            Status.DELETED};

    /** The name of the submitted CUC revision archive. */
    private static final String REVISION = "revision.zip";

    /** Maximal length for simulation result. */
    private static final int MAX_SIM_RESULT_LENGTH = 100;

    /**
     * Immutable status filters for the two list views. The chosen set is stored in the session and
     * later tested with contains. getName and the upload warning tell the views apart by whether
     * ARCHIVED or CHALLENGER is a member.
     */
    private static final Set<Status> STATUS_SET_CHR_RFP_OP;
    static {
        @SuppressWarnings({"unchecked", "rawtypes"})
        Set<Status> set = new HashSet<Status>(Arrays.asList(new Status[] {Status.CHALLENGER, Status.RFP, Status.OPERATIONAL}));
        STATUS_SET_CHR_RFP_OP = Collections.unmodifiableSet(set);
    }

    private static final Set<Status> STATUS_SET_ARCH;
    static {
        @SuppressWarnings({"unchecked", "rawtypes"})
        Set<Status> set = new HashSet<Status>(Arrays.asList(new Status[] {Status.ARCHIVED}));
        STATUS_SET_ARCH = Collections.unmodifiableSet(set);
    }

    /** the dialog title name for archived projects */
    public static final String DIALOG_ARCHIVED = "DialogTitleArchived";

    /** the dialog title name for active projects */
    public static final String DIALOG_ACTIVE = "DialogTitleActive";

    /**
     * Language key for the prompt that appendUploadItem writes into the Name column of the extra
     * upload row. That row is only added when the old upload style is in use.
     */
    public static final String UPLOAD_LINE = "UploadLine";

    /** simulations started from this {@link CucRevisionsCommandObject} */
    private final Terminator mSimulationTerminator = new Terminator();

    static {

        // Seventeen columns in display order, with the Id column hidden. Columns 12 to 15 hold
        // bulk simulation data, and showHeader drops them when the user may not simulate. Column
        // 12 is categorical, and getCategorical supplies its choices.
        HEADER = new Header[17];
        HEADER[0] = new Header("Id", "Id", Header.HeaderType.DT_STRING, null, Attribute.HIDDEN);
        HEADER[1] = new Header("Name", "Name", Header.HeaderType.DT_STRING, null, null);
        HEADER[2] = new Header(XML_TAG_REVISION, "Revision", Header.HeaderType.DT_STRING, null, null);
        HEADER[3] = new Header(XML_TAG_STATUS, "Status", Header.HeaderType.DT_STRING, null, null);
        HEADER[4] = new Header(XML_TAG_LAST_BY, "Edited by", Header.HeaderType.DT_STRING, null, null);
        HEADER[5] = new Header(XML_TAG_LAST_ON, "Last Edit", Header.HeaderType.DT_STRING, null, null);
        HEADER[6] = new Header(XML_TAG_RFP_BY, "RfP by", Header.HeaderType.DT_STRING, null, null);
        HEADER[7] = new Header(XML_TAG_RFP_ON, "RfP", Header.HeaderType.DT_STRING, null, null);
        HEADER[8] = new Header(XML_TAG_CONFIRMED_BY, "Confirmed by", Header.HeaderType.DT_STRING, null, null);
        HEADER[9] = new Header(XML_TAG_CONFIRMED_ON, "Confirmed", Header.HeaderType.DT_STRING, null, null);
        HEADER[10] = new Header(XML_TAG_RETIRED_BY, "Retired By", Header.HeaderType.DT_STRING, null, null);
        HEADER[11] = new Header(XML_TAG_RETIRED_ON, "Retired", Header.HeaderType.DT_STRING, null, null);
        HEADER[12] = new Header(XML_TAG_SIM_TITLE, "Bulk Simulation", Header.HeaderType.DT_CAT, null, null);
        HEADER[13] = new Header(XML_TAG_SIM_EMAIL, "Notification email", Header.HeaderType.DT_STRING, null, null);
        HEADER[14] = new Header(XML_TAG_SIM_TIMESTAMP, "Last simulation at", Header.HeaderType.DT_STRING, null, null);
        HEADER[15] = new Header(XML_TAG_SIM_RESULT, "Simulation result", Header.HeaderType.DT_STRING, null, null);
        HEADER[16] = new Header(XML_TAG_COMMENT, "Comment", Header.HeaderType.DT_STRING, null, null);

        // Only the simulation title (12), notification email (13) and comment (16) start as
        // DEFAULT; every other column is READONLY. appendItemColumn also derives a per-row
        // read-only flag from the user's rights and passes it to Attribute.get together with this
        // value.
        ATTRIB = new Attribute[17];
        ATTRIB[0] = Attribute.READONLY;
        ATTRIB[1] = Attribute.READONLY;
        ATTRIB[2] = Attribute.READONLY;
        ATTRIB[3] = Attribute.READONLY;
        ATTRIB[4] = Attribute.READONLY;
        ATTRIB[5] = Attribute.READONLY;
        ATTRIB[6] = Attribute.READONLY;
        ATTRIB[7] = Attribute.READONLY;
        ATTRIB[8] = Attribute.READONLY;
        ATTRIB[9] = Attribute.READONLY;
        ATTRIB[10] = Attribute.READONLY;
        ATTRIB[11] = Attribute.READONLY;
        ATTRIB[12] = Attribute.DEFAULT;
        ATTRIB[13] = Attribute.DEFAULT;
        ATTRIB[14] = Attribute.READONLY;
        ATTRIB[15] = Attribute.READONLY;
        ATTRIB[16] = Attribute.DEFAULT;
    }

    @Override
    public void terminate() {
        // Calls terminateAll on the shared terminator. Each Simulation created by the SIMULATE
        // command in processCommand is constructed with this same terminator.
        mSimulationTerminator.terminateAll();
    }

    @Override
    public String getTechName() {
        return XML_TAG_ROOT;
    }

    @Override
    public String getName(SessionContext context) {
        // The status set is whatever the last list command stored. Before any list command it is
        // null, and the generic menu title is used. ARCHIVED is tested before CHALLENGER, so the
        // archived view is recognised first. A set with neither status also falls back to the menu
        // title.
        Set<Status> statusSet = (Set<Status>) context.getProperty(CONTEXT_PROPERTY_CURRENT_STATUS_SET);
        if (statusSet != null) {
            if (statusSet.contains(Status.ARCHIVED)) {
                // archived revisions view
                return Language.getText(context.mLang, XML_TAG_ROOT, DIALOG_ARCHIVED, "Revisions");
            } else if (statusSet.contains(Status.CHALLENGER)) {
                // challenger/RfP/operational revisions view
                return Language.getText(context.mLang, XML_TAG_ROOT, DIALOG_ACTIVE, "Revisions");
            }
        }
        return Language.getText(context.mLang, XML_TAG_ROOT, "Menu", "Revisions");
    }

    @Override
    public String getType(SessionContext context) {
        return CommandObject.MATRIX;
    }

    @Override
    public Right getRight(SessionContext context, int command) {
        // Only the view command is tied to a right here; every other command number gets null. The
        // row commands are instead offered or hidden per row by appendItemCommands, according to
        // the user's rights and the revision's status.
        switch (command) {
            case CommandObject.RIGHT_VIEW : {
                return CucRevisionManagementRightGroup.RIGHT_VIEW;
            }
            default : {
                return null;
            }
        }
    }

    @Override
    public String getList(SessionContext context) {
        /*
         * Recreates the list for the revision name and status set stored in the
         * context by the last list command.
         */

        String currentRevisionName = (String) context.getProperty(CONTEXT_PROPERTY_CURRENT_CUC_REVISION);
        // Both values exist only after VIEW_CHR_RFP_OP or VIEW_ARCH has run in this session. The
        // assertion states that precondition before the table is rebuilt from the stored name and
        // set.
        Set<Status> currentStatusSet = (Set<Status>) context.getProperty(CONTEXT_PROPERTY_CURRENT_STATUS_SET);
        assert currentRevisionName != null && currentStatusSet != null : "currentCucRevision=" + currentRevisionName
                + ", currentStatusSet=" + currentStatusSet;
        return getListRevisions(context, currentRevisionName, currentStatusSet);
    }

    @Override
    public String processCommand(SessionContext context, String command, CmdEntry xml, ByteFile[] byteFiles) {
        try {
            // Command parameters arrive as the child elements of the request. A null result skips
            // all commands and adds the no-properties error.
            Properties props = xml.getChildrenAsProperties();
            if (props != null) {
                CucRevision rev = null;
                boolean ok = false;
                // the command is a number
                int number = Integer.parseInt(command);
                // A non-numeric command code throws NumberFormatException, which the outer catch
                // turns into the internal-error message. Every branch that does not return sets ok
                // only on success. The check after the switch then adds the generic
                // operation-failed error, so a failed command usually reports both a specific
                // error and the generic one.
                switch (number) {

                    case CucRevisionCommand.OPEN : { // download revision
                        // Download: the revision must resolve, have a name and point to an
                        // existing archive file before that file is attached to the response under
                        // the fixed name revision.zip.
                        CucRevision tempRev = getCucRevision(props);
                        if (tempRev != null) {
                            File file = tempRev.getZipFile(); // the data of this revision
                            if (tempRev.getName() == null || file == null || !file.exists()) {
                                context.addError("PrjAccessData", "cannot access revision data");
                            } else {
                                try {
                                    // send revision archive to client
                                    context.add(new TransportFile(REVISION, file));
                                    ok = true;
                                } catch (Throwable t) {
                                    LOG.log(LogCode.DBG_FATAL, SysTool.getStackTrace(t));
                                    context.addError("PrjCreateArchive", "cannot create revision archive");
                                }
                            }
                            // The download attempt is logged whether the send succeeded or not; ok
                            // chooses between the success and failure codes.
                            LOG.log(ok ? LogCode.ATR_0082 : LogCode.ATR_0083,
                                    context.getUsername(),
                                    tempRev.getName(),
                                    tempRev.getRevision(),
                                    tempRev.getStatusName());
                        } else {
                            context.addError("PrjNotFound", "revision not found");
                        }
                        break;
                    }

                    case CucRevisionCommand.RFP : // set RfP
                    case CucRevisionCommand.DECLINE : // decline
                    case CucRevisionCommand.CONFIRM : // confirm
                    case CucRevisionCommand.ARCHIVE : // archive
                    case CucRevisionCommand.DELETE : { // delete
                        CucRevision tempCucRev = getCucRevision(props);
                        if (tempCucRev != null) {
                            /*
                             * Get the status from which the CUC revision will
                             * be moved.
                             */
                            String fromState = tempCucRev.getStatusName();
                            // fromState is read before the update, so the ARCHIVE and DELETE log
                            // entries name the status the revision was in, whatever update does to
                            // the object.
                            try {
                                // Warning recording is switched on before the update. The
                                // collected warnings are read in the finally block, so warnings
                                // recorded before an exception still reach the user.
                                CucPool.getInstance().recordWarnings();
                                try {
                                    // The target status is ALL_STATUS at the command's offset from
                                    // RFP; for example, offset 0 gives Status.RFP and offset 3
                                    // gives Status.ARCHIVED. The user's comment is passed as sent
                                    // and may be null when none was given.
                                    ok = CucRevisionService.getInstance().update(tempCucRev, ALL_STATUS[number - CucRevisionCommand.RFP],
                                            context.getUsername(), (String) props.get(XML_TAG_COMMENT));
                                } finally {
                                    // Each recorded warning becomes a localized user warning, with
                                    // its arguments filled into the ${n} placeholders. An unknown
                                    // warning type throws. Because this loop runs in finally, that
                                    // exception replaces any exception from update and ends in the
                                    // outer internal-error handler.
                                    for (CucPoolWarning warning : CucPool.getInstance().getWarnings()) {
                                        switch (warning.getType()) {
                                            case PRJ_DIFFERENT_IO_INTERFACE :
                                                context.addWarning("PrjDifferentIOInterface",
                                                        "The I/O interface definition of this document is different from the last operational revision (${1}).",
                                                        warning.getArgs());
                                                break;
                                            case PRJ_WARN_ARCHIVE_OLDEST :
                                                context.addWarning("PrjWarnArchiveOldest",
                                                        "The maximal number of operational revisions has been reached for this document (${1}).\nThe oldest operational revision (${2}) has been automatically archived.",
                                                        warning.getArgs());
                                                break;
                                            case PRJ_WARN_ARCHIVE_OLDEST_FAILED :
                                                context.addWarning("PrjWarnArchiveOldestFailed",
                                                        "The maximal number of operational revisions has been reached for this document (${1}).\nThe oldest operational revision (${2}) could not be automatically archived.",
                                                        warning.getArgs());
                                                break;
                                            default :
                                                throw new RuntimeException(
                                                        "warning message not yet implemented for message type " + warning.getType());
                                        }
                                    }
                                }
                            } catch (Cuc.InvalidCucException e) {
                                // Each expected failure of the update maps to its own user error
                                // message. ok stays false, so the generic failure message is added
                                // as well after the switch.
                                context.addError("PrjDeserializeError",
                                        "The revision cannot be deserialized.\nThis version of the BriroDor-Client may not be supported by the BriroDor-Server.\nPlease contact your system administrator.");
                            } catch (MatrixCompatibilityException e) {
                                context.addError("PrjInvalidMatrix",
                                        "At least one matrix of the revision does not match with the corresponding local variable.");
                            } catch (CucRevisionTooFewOperationalException e) {
                                context.addError("PrjTooFewOpRevisions",
                                        "There are not enough operational revisions of this document to perform this operation.\nAt least ${1} revisions of this document need to be operational.",
                                        String.valueOf(e.getMin()));
                            } catch (CucRevisionTooManyOperationalException e) {
                                context.addError("PrjTooManyOpRevisions",
                                        "There are too many operational revisions of this document to perform this operation.\nAt most ${1} revisions of this document can be operational in the same time.",
                                        String.valueOf(e.getMax()));
                            } catch (CucRevisionConcurrentModificationException e) {
                                context.addError("PrjConcurrentModification",
                                        "This revision has been concurrently modified by another user.");
                            }
                            // Each status change is logged with a pass/fail code pair chosen by
                            // ok. ARCHIVE and DELETE log the earlier fromState. DECLINE and
                            // CONFIRM log the status name read now, and RFP logs no status.
                            switch (number) {
                                case CucRevisionCommand.RFP : {
                                    LOG.log(ok ? LogCode.USR_0086 : LogCode.USR_0087,
                                            context.getUsername(),
                                            tempCucRev.getName(),
                                            tempCucRev.getRevision());
                                    break;
                                }
                                case CucRevisionCommand.DECLINE : {
                                    LOG.log(ok ? LogCode.USR_0088 : LogCode.USR_0089,
                                            context.getUsername(),
                                            tempCucRev.getName(),
                                            tempCucRev.getRevision(),
                                            tempCucRev.getStatusName());
                                    break;
                                }
                                case CucRevisionCommand.CONFIRM : {
                                    LOG.log(ok ? LogCode.USR_0090 : LogCode.USR_0091,
                                            context.getUsername(),
                                            tempCucRev.getName(),
                                            tempCucRev.getRevision(),
                                            tempCucRev.getStatusName());
                                    break;
                                }
                                case CucRevisionCommand.ARCHIVE : {
                                    LOG.log(ok ? LogCode.USR_0092 : LogCode.USR_0093,
                                            context.getUsername(),
                                            tempCucRev.getName(),
                                            tempCucRev.getRevision(),
                                            fromState);
                                    break;
                                }
                                case CucRevisionCommand.DELETE : {
                                    LOG.log(ok ? LogCode.USR_0094 : LogCode.USR_0095,
                                            context.getUsername(),
                                            tempCucRev.getName(),
                                            tempCucRev.getRevision(),
                                            fromState);
                                    break;
                                }
                            }
                        } else {
                            context.addError("PrjNotFound", "revision not found");
                        }
                        break;
                    }

                    // Stores the editable row fields sent with the command: simulation title,
                    // notification email and comment. save validates them and adds its own errors
                    // before the generic failure message.
                    case CucRevisionCommand.SAVE : { // save
                        CucRevision tempCucRev = getCucRevision(props);
                        if (tempCucRev != null) {
                            ok = save(context, tempCucRev, (String) props.get(XML_TAG_COMMENT), props);
                        } else {
                            context.addError("PrjNotFound", "revision not found");
                        }
                        break;
                    }

                    case CucRevisionCommand.SIMULATE : { // start bulk simulation
                        CucRevision tempCucRev = getCucRevision(props);
                        if (tempCucRev != null) {
                            final String revName = tempCucRev.getName();
                            try {
                                // Only one bulk simulation may run per revision at a time; a
                                // second request is refused with an error and ok stays false.
                                if (!tempCucRev.hasRunningSimulation()) {
                                    String simTitle = tempCucRev.getSimTitle();
                                    // isValidSimulation adds its own error when the stored title
                                    // is empty, unknown, invalid or tied to another document.
                                    if (isValidSimulation(context, revName, simTitle)) {
                                        SimulationDef simDef = SimulationDefPool.getInstance().get(context.getTenant().getId(), simTitle);
                                        // A definition without counters cannot be run, so the user
                                        // is asked to edit that definition instead.
                                        if (simDef.getCounters().size() > 0) {
                                            // The new Simulation is not stored here. It is given
                                            // mSimulationTerminator, the same terminator whose
                                            // terminateAll is called by terminate().
                                            new Simulation(simDef, tempCucRev, context.mLang, mSimulationTerminator);
                                            context.addInfo("PrjSimulationStarted",
                                                    "The bulk simulation was started. The results will be sent per email.");
                                            ok = true;
                                        } else {
                                            context.addError("PrjEmptySimulation",
                                                    "The bulk simulation cannot be started because '${1}' does not define any counter.\nPlease edit the bulk simulation definition '${1}'.",
                                                    simTitle);
                                        }
                                    }
                                } else {
                                    context.addError("PrjNoSimulationAllowed",
                                            "No bulk simulation allowed for this revision. A bulk simulation was already started.");
                                }
                            } catch (SimulationException se) {
                                // A failure to start is reported as a warning carrying the
                                // exception message; ok stays false.
                                context.addWarning("PrjCannotStartSimulation",
                                        "The bulk simulation cannot be started: ${1}", se.getMessage());
                            } finally {
                                // Logged in finally, so every start attempt is recorded with its
                                // outcome, including one that ended in SimulationException.
                                LOG.log(ok ? LogCode.ATR_0095 : LogCode.ATR_0096,
                                        context.getUsername(),
                                        revName,
                                        tempCucRev.getRevision(),
                                        tempCucRev.getStatusName());
                            }
                        } else {
                            context.addError("PrjNotFound", "revision not found");
                        }
                        break;
                    }

                    case CucRevisionCommand.VIEW_SIM_RESULT : { // show last simulation result
                        CucRevision tempCucRev = getCucRevision(props);
                        if (tempCucRev != null) {
                            // The full stored result is shown here, unlike the table cell, which
                            // appendItem cuts to one short line.
                            String simResult = tempCucRev.getSimResult();
                            context.addInfo("PrjSimulationResult",
                                    "Result of the last bulk simulation on document ${1} (revision ${2}):\n${3}",
                                    tempCucRev.getName(), String.valueOf(tempCucRev.getRevision()), simResult);
                            ok = true;
                        } else {
                            context.addError("PrjNotFound", "revision not found");
                        }
                        break;
                    }

                    case CucRevisionCommand.VIEW_CHR_RFP_OP : // list challenger/RfP/operational revisions
                    case CucRevisionCommand.VIEW_ARCH : { // list archived revisions
                        // The document name comes straight from the request, while the status set
                        // is fixed by which of the two list commands was sent.
                        String name = (String) props.get("Name");
                        
                        Set<Status> statusSet;
                        switch (number) {
                            case CucRevisionCommand.VIEW_CHR_RFP_OP : {
                                statusSet = STATUS_SET_CHR_RFP_OP;
                                break;
                            }
                            case CucRevisionCommand.VIEW_ARCH : {
                                statusSet = STATUS_SET_ARCH;
                                break;
                            }
                            default : {
                                // Only the two list commands enter this case. The throwing default
                                // lets Java treat statusSet as always assigned after the switch.
                                throw new RuntimeException();
                            }
                        }

                        /*
                         * Store current name and status set in context so that
                         * the list can be recreated later.
                         */
                        context.setProperty(CONTEXT_PROPERTY_CURRENT_CUC_REVISION, name);
                        context.setProperty(CONTEXT_PROPERTY_CURRENT_STATUS_SET, statusSet);
                        
                        // Returns the XML table directly, which skips the generic failure check
                        // after the outer switch.
                        return getListRevisions(context, name, statusSet);
                    }

                    case CucRevisionCommand.UPLOAD : { // upload revision
                        // The upload must carry an entry named revision.zip among the byte files;
                        // otherwise the zip-not-found error is added.
                        ByteFile file = ByteFile.get(byteFiles, CucRevisionsCommandObject.REVISION);
                        if (file != null) {
                            byte[] bytes = file.getBytes();
                            final CucRevisionService cucRevisionService = CucRevisionService.getInstance();
                            try {
                                // The document name is read from the archive itself. The upload is
                                // accepted only when that name equals the document of the list
                                // view stored by the last list command.
                                String name = cucRevisionService.getNameFromArchive(bytes);
                                
                                // Check if upload is allowed for the CUC name
                                final String currentCucRevision = (String) context.getProperty(CONTEXT_PROPERTY_CURRENT_CUC_REVISION);
                                final Set<Status> currentStatusSet = (Set<Status>) context.getProperty(CONTEXT_PROPERTY_CURRENT_STATUS_SET);
                                if (!currentCucRevision.equals(name)) {
                                    context.addError("PrjWrongProjectView",
                                            "This revision cannot be uploaded in the management of another revision (${1}).",
                                            currentCucRevision);
                                } else {
                                    // The name of the uploaded revision matches with the locally loaded CUC revision
                                    boolean cucVisible;
                                    // Visibility is checked while holding the tenant's
                                    // multitenancy object. isValidSimulation takes the same lock
                                    // before asking for a host document.
                                    synchronized (context.getTenant().getMultitenancy()) {
                                        cucVisible = context.getTenant().isCucVisible(name);
                                    }
                                    if (cucVisible) {
                                        try {
                                            CucPool.getInstance().recordWarnings();
                                            try {
                                                // add returns the stored revision. Only a non-null
                                                // result counts as success, and rev also decides
                                                // which entry is logged after this branch.
                                                rev = cucRevisionService.add(name, bytes, context.getUsername(),
                                                        (String) props.get(XML_TAG_COMMENT), props);
                                                if (rev != null) {
                                                    ok = true;
                                                }
                                            } finally {
                                                // Only the differing I/O interface warning is
                                                // expected from an upload. Any other type throws out
                                                // of this finally block into the outer
                                                // internal-error handler.
                                                for (CucPoolWarning warning : CucPool.getInstance().getWarnings()) {
                                                    switch (warning.getType()) {
                                                        case PRJ_DIFFERENT_IO_INTERFACE :
                                                            context.addWarning("PrjDifferentIOInterface",
                                                                    "The I/O interface definition of this document is different from the last operational revision (${1}).",
                                                                    warning.getArgs());
                                                            break;
                                                        default :
                                                            throw new RuntimeException(
                                                                    "warning message not yet implemented for message type " + warning.getType());
                                                    }
                                                }
                                                // When the upload is made from the archived view,
                                                // the new revision does not appear in the current
                                                // list, so the user is told which view shows it.
                                                if (rev != null && !currentStatusSet.contains(Status.CHALLENGER)) {
                                                    context.addWarning("PrjWarnUploadedInOtherView",
                                                            "The uploaded revision (${1}) is displayed in the Challenger/RfP/Operation view of this revision.",
                                                            rev.getRevision());
                                                }
                                            }
                                        } catch (CucAlreadyExistsException e) {
                                            context.addError("PrjAlreadyExists",
                                                    "The revision ${1} of this document already exists on the BriroDor-Server.\nPlease contact your system administrator.",
                                                    e.getCucRevision());
                                        } catch (Cuc.InvalidCucException e) {
                                            context.addError("PrjDeserializeError",
                                                    "The revision cannot be deserialized.\nThis version of the BriroDor-Client may not be supported by the BriroDor-Server.\nPlease contact your system administrator.");
                                        } catch (MatrixCompatibilityException e) {
                                            context.addError("PrjInvalidMatrix",
                                                    "At least one matrix of the revision does not match with the corresponding local variable.");
                                        }
                                    } else {
                                        context.addError("PrjWrongClient",
                                                "This revision can not be uploaded for the selected client");
                                    }
                                }
                            } catch (IOException e) {
                                LOG.log(LogCode.DBG_ERROR, SysTool.getMessageOrStackTrace(e));
                                context.addError("PrjAccessData",
                                        "The revision file can not be read.\nPlease contact your system administrator.");
                            }
                        } else {
                            context.addError("PrjZipNotFound", "revision data zip archive not found");
                        }
                        // The upload is logged once at the end. On success the entry carries the
                        // document name and revision number; on failure it carries only the user
                        // name.
                        if (rev == null) {
                            LOG.log(LogCode.ATR_0085, context.getUsername());
                        } else {
                            LOG.log(LogCode.ATR_0084, context.getUsername(), rev.getName(), rev.getRevision());
                        }
                        break;
                    }

                    default : {
                        // Unknown command numbers end here. ok stays false, so the generic failure
                        // error follows this one.
                        context.addError("PrjNotSupported", "command currently not supported");
                    }
                }
                if (!ok)
                    context.addError("PrjOperationFailed", "operation failed");
            } else {
                context.addError("PrjNoProps", "no properties");
            }
        } catch (Throwable t) {
            // Any unexpected throwable, such as a non-numeric command code or an unhandled warning
            // type, is logged with its stack trace and shown as an internal error instead of
            // propagating to the caller.
            LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(t));
            context.addError("ChgInternalError", "An internal error has occurred. Please contact your system administrator.");
        }
        // Every command except the two list views returns null. The client gets their outcome
        // through the messages and files added to the context.
        return null;
    }

    @Override
    public void closeCommand(SessionContext context) {
    }

    @Override
    public String getDefaultValue(SessionContext context, String columnName, String value) {
        // Columns have no computed defaults, so the submitted value is kept unchanged.
        return value;
    }

    @Override
    public String[] getCategorical(SessionContext context, String columnName, String value) {
        // Only the simulation title column has a fixed set of choices; every other column is free
        // or read-only.
        if (!columnName.equals(XML_TAG_SIM_TITLE)) {
            return null;
        }
        
        Set<String> simTitles;
        if (BulkSimulationCfgPool.isBulkSimulationEnabled()) {
            simTitles = SimulationDefPool.getInstance().getAllTitles(context.getTenant().getId());
        } else {
            simTitles = new HashSet<String>();
        }
        // Slot 0 is the empty entry meaning no simulation, followed by the tenant's titles in set
        // iteration order. For example, titles {A, B} give three entries: the empty one, then A
        // and B. With bulk simulation disabled, the array holds only the empty entry.
        String[] aValues = new String[simTitles.size() + 1];
        aValues[0] = ""; // no bulk simulation
        int idx = 1;
        for (String title : simTitles) {
            aValues[idx++] = title;
        }
        return aValues;
    }

    /**
     * Returns the revisions as an XML string.
     * 
     * @param context Session information
     * @param cucName The name of the CUC which is managed.
     * @param statusSet The valid set of statuses for the entries. This value
     *        depends on the view where we are coming from.
     * 
     * @return the revisions as an XML string
     */
    private java.lang.String getListRevisions(SessionContext context, String cucName, Set<Status> statusSet) {
        
        /*
         * Log the opening of the view only if this object is not already the
         * current location.
         */
        if (!context.isLocation(this)) {
            // The list commands store the new status set before calling this method, so getName
            // already returns the archived or active title for the view being opened.
            LOG.log(LogCode.USR_0081, context.getUsername(), getName(context));
        }
        
        // Rights are read once per table and passed down, so every row is built from the same set
        // of permissions. Simulation columns and commands need both the global bulk simulation
        // switch and the simulate right.
        final boolean opParam = context.getUser().hasRight(CucRevisionManagementRightGroup.RIGHT_OPEN);
        final boolean uploadRev = context.getUser().hasRight(CucRevisionManagementRightGroup.RIGHT_UPLOAD);
        final boolean setRfpRev = context.getUser().hasRight(CucRevisionManagementRightGroup.RIGHT_RFP);
        final boolean confRev = context.getUser().hasRight(CucRevisionManagementRightGroup.RIGHT_CONFIRM);
        final boolean archRev = context.getUser().hasRight(CucRevisionManagementRightGroup.RIGHT_ARCHIVE);
        final boolean deleteRev = context.getUser().hasRight(CucRevisionManagementRightGroup.RIGHT_DELETE);
        final boolean simuRev = BulkSimulationCfgPool.isBulkSimulationEnabled()
                && context.getUser().hasRight(CucRevisionManagementRightGroup.RIGHT_SIMULATE);

        StringBuilder resp = new StringBuilder();
        resp.append(XmlGlobals.getHeader(CommandObject.MATRIX));
        resp.append(XmlGlobals.IND1).append("<Version>").append(1).append("</Version>\n");
        resp.append(XmlGlobals.IND1).append("<RootTag>").append(XML_TAG_ROOT).append("</RootTag>\n");
        resp.append(XmlGlobals.IND1).append("<Id>").append(CommandStore.getId(XML_TAG_ROOT)).append("</Id>\n");
        resp.append(XmlGlobals.IND1).append("<Commands></Commands>\n");
        resp.append(XmlGlobals.IND1).append("<Header>\n");
        for (Header aHEADER : HEADER) {
            // The header keeps only the columns showHeader allows. appendItem applies the same
            // filter with the same simuRev to every row, so header and cells stay aligned.
            if (showHeader(aHEADER.getName(), simuRev)) {
                Header.appendCol(resp, context, this, new Header(aHEADER, context.mLang, XML_TAG_ROOT, null), XmlGlobals.IND2, XmlGlobals.IND3);
            }
        }
        resp.append(XmlGlobals.IND1).append("</Header>\n");
        resp.append(XmlGlobals.IND1).append("<Items>\n");

        // Revisions of the named document whose status is in the view's set, one table row each.
        List<CucRevision> revisions = CucRevisionService.getInstance().getRevisions(cucName, statusSet);
        
        // Known simulation titles for the tenant. appendItem uses them to blank references to
        // definitions that are not among them.
        Set<String> simTitles;
        if (BulkSimulationCfgPool.isBulkSimulationEnabled()) {
            simTitles = SimulationDefPool.getInstance().getAllTitles(context.getTenant().getId());
        } else {
            simTitles = new HashSet<String>();
        }
        
        for (int i = 0, number = revisions.size(); i < number; i++) {
            appendItem(resp, context, revisions.get(i), simTitles,
                    opParam, setRfpRev, confRev, archRev, deleteRev, simuRev);
        }

        // Adds the old style upload menu as the last table row.
        if (context.useOldUpload() && uploadRev) {
            appendUploadItem(resp, context);
        }

        resp.append(XmlGlobals.IND1).append("</Items>\n");
        resp.append(XmlGlobals.getFooter(CommandObject.MATRIX));
        return resp.toString();
    }

    /**
     * Writes one table row for a revision: its commands first, then one Col per visible column in
     * HEADER order. A revision without Properties produces no row at all. Whether the comment is
     * editable comes from isSetCommentAllowed, which receives the user name, or null when there is
     * no user, together with the RfP and confirm rights.
     */
    private void appendItem(StringBuilder resp, SessionContext context, CucRevision revision, Set<String> simTitles ,
            boolean opParam, boolean setRfpRev, boolean confRev, boolean archRev, boolean deleteRev, boolean simuRev) {
        Properties p = revision.getProperties();
        if (p != null) {
            final boolean setCommentEnabled = revision.isSetCommentAllowed(
                    context.getUser() == null ? null : context.getUser().getName(),
                    setRfpRev, confRev);
            
            resp.append(XmlGlobals.IND2).append("<Item>\n");
            appendItemCommands(resp, context, revision, opParam, setRfpRev, confRev, archRev, deleteRev, simuRev, setCommentEnabled);
            for (int colNo = 0, colNumber = HEADER.length; colNo < colNumber; colNo++) {
                String colName = HEADER[colNo].getName();
                if (!showHeader(colName, simuRev))
                    continue;
                // Each cell value is looked up in the revision's Properties under the column tag;
                // a missing property is written as an empty cell.
                String value = p.getProperty(colName);
                if (XML_TAG_SIM_TITLE.equals(colName)) {
                    // A title that is not among the tenant's known titles is logged as a warning
                    // and shown as empty, so the categorical cell never shows a choice that
                    // getCategorical does not offer.
                    if (value != null && value.length() > 0 && !simTitles.contains(value)) {
                        LOG.log(LogCode.DBG_WARN, "bulk simulation '" + value + "' does not exist!");
                        value = "";
                    }
                } else if (XML_TAG_SIM_RESULT.equals(colName)) {
                    if (value != null) {
                        int vLength = value.length();
                        int indexOfCR = value.indexOf('\r');
                        int indexOfLF = value.indexOf('\n');
                        // Long or multi-line results are cut to one line ending in the localized
                        // more-marker. With the default marker '(more...)' of 9 characters the
                        // limit is 100 - 9 - 1 = 90. A 150-character result becomes its first 90
                        // characters, a space and the marker, 100 in all. 'OK\nDetails' is cut at
                        // the line feed to 'OK (more...)'.
                        if (indexOfCR >= 0 || indexOfLF >= 0 || vLength > MAX_SIM_RESULT_LENGTH) {
                            String temp = context.mLang.getMessage("PrjSimulationMore", "(more...)");
                            int newLength = Math.min(vLength, MAX_SIM_RESULT_LENGTH - temp.length() - 1);
                            newLength = Math.min(newLength, indexOfCR < 0 ? vLength : indexOfCR);
                            newLength = Math.min(newLength, indexOfLF < 0 ? vLength : indexOfLF);
                            value = value.substring(0, newLength) + ' ' + temp;
                        }
                    }
                } else if (XML_TAG_STATUS.equals(colName)) {
                    // The stored status name is translated for display, falling back to the name
                    // itself when no text is defined.
                    value = Language.getText(context.mLang, XML_TAG_STATUS_ROOT, value, value);
                }
                appendItemColumn(resp, colName, ATTRIB[colNo], simuRev, setCommentEnabled, value);
            }
            resp.append(XmlGlobals.IND2).append("</Item>\n");
        }
    }

    /**
     * Writes an extra row whose only command is UPLOAD. Its Name column (index 1) shows the upload
     * prompt and every other cell is empty. Both flags are passed as false, so appendItemColumn
     * marks every cell of this row read-only.
     */
    private void appendUploadItem(StringBuilder resp, SessionContext context) {
        resp.append(XmlGlobals.IND2).append("<Item>\n");
        resp.append(XmlGlobals.IND3).append("<Commands>\n");
        resp.append(CucRevisionCommand.get(context, XML_TAG_ROOT, CucRevisionCommand.UPLOAD,
                XmlGlobals.IND4, XmlGlobals.IND5));
        resp.append(XmlGlobals.IND3).append("</Commands>\n");
        for (int colNo = 0; colNo < HEADER.length; colNo++) {
            appendItemColumn(resp, HEADER[colNo].getName(), ATTRIB[colNo], false, false,
                    colNo == 1 ? Language.getText(context.mLang, XML_TAG_ROOT, UPLOAD_LINE, "Right-click to upload") : "");
        }
        resp.append(XmlGlobals.IND2).append("</Item>\n");
    }

    /**
     * Chooses the row commands from the user's rights, the revision's status and who made its last
     * change or RfP, then writes them in a fixed order. No Commands element is written when none
     * applies. Save appears when simulation settings or the comment are editable; start and view
     * simulation need a non-blank title or result. For example, an RfP requested by the current
     * user with peer confirmation on offers decline but not confirm.
     */
    private void appendItemCommands(StringBuilder resp, SessionContext context, CucRevision revision,
            boolean opParam, boolean setRfpRev, boolean confRev, boolean archRev, boolean deleteRev, boolean simuRev,
            boolean setCommentEnabled) {
        boolean cmdSetRfpRev = false;
        boolean cmdConfirmRev = false;
        boolean cmdDeclineRev = false;
        boolean cmdArchiveRev = false;
        boolean cmdDeleteRev = false;
        boolean cmdSave = simuRev || setCommentEnabled;
        boolean cmdStartSim = simuRev && SysTool.trim2Null(revision.getSimTitle()) != null;
        boolean cmdGetSimResult = simuRev && SysTool.trim2Null(revision.getSimResult()) != null;
        // DELETED and any other status get none of the status commands, only open, save and the
        // simulation commands where these apply.
        switch (revision.getStatus()) {
            case CHALLENGER : {
                cmdSetRfpRev = setRfpRev;
                cmdArchiveRev = archRev;
                cmdDeleteRev = deleteRev;
                // getLastChange may be null, so it is checked before its author is compared with
                // the current user.
                if (revision.getLastChange() != null && revision.getLastChange().isBy(context.getUser().getName())) {
                    // user who made the last change may archive/delete his own revision if enabled
                    cmdArchiveRev |= revision.isArchiveOwnEnabled();
                    cmdDeleteRev |= revision.isDeleteOwnEnabled();
                }
                break;
            }
            case RFP : {
                cmdConfirmRev = confRev;
                cmdDeclineRev = confRev;
                if (revision.getRfP() != null && revision.getRfP().isBy(context.getUser().getName())) {
                    // with peer confirmation enabled the user who made the RfP cannot confirm it
                    cmdConfirmRev &= !revision.isPeerConfirmationEnabled();
                    // user who made the Rfp is allowed to decline his own revision here
                    cmdDeclineRev |= revision.isDeclineOwnEnabled();
                }
                break;
            }
            case OPERATIONAL : {
                cmdArchiveRev = archRev;
                cmdDeleteRev = deleteRev;
                break;
            }
            case ARCHIVED : {
                cmdDeleteRev = deleteRev;
                break;
            }
            default : {
                break;
            }
        }
        if (opParam || cmdSetRfpRev || cmdConfirmRev || cmdDeclineRev || cmdArchiveRev || cmdDeleteRev ||
                cmdSave || cmdStartSim || cmdGetSimResult) {
            resp.append(XmlGlobals.IND3).append("<Commands>\n");
            if (opParam) {
                resp.append(CucRevisionCommand.get(context, XML_TAG_ROOT, CucRevisionCommand.OPEN,
                        XmlGlobals.IND4, XmlGlobals.IND5));
            }
            if (cmdSetRfpRev) {
                resp.append(CucRevisionCommand.get(context, XML_TAG_ROOT, CucRevisionCommand.RFP,
                        XmlGlobals.IND4, XmlGlobals.IND5));
            }
            if (cmdDeclineRev) {
                resp.append(CucRevisionCommand.get(context, XML_TAG_ROOT, CucRevisionCommand.DECLINE,
                        XmlGlobals.IND4, XmlGlobals.IND5));
            }
            if (cmdConfirmRev) {
                resp.append(CucRevisionCommand.get(context, XML_TAG_ROOT, CucRevisionCommand.CONFIRM,
                        XmlGlobals.IND4, XmlGlobals.IND5));
            }
            if (cmdArchiveRev) {
                resp.append(CucRevisionCommand.get(context, XML_TAG_ROOT, CucRevisionCommand.ARCHIVE,
                        XmlGlobals.IND4, XmlGlobals.IND5));
            }
            if (cmdDeleteRev) {
                resp.append(CucRevisionCommand.get(context, XML_TAG_ROOT, CucRevisionCommand.DELETE,
                        XmlGlobals.IND4, XmlGlobals.IND5));
            }
            if (cmdSave) {
                resp.append(CucRevisionCommand.get(context, XML_TAG_ROOT, CucRevisionCommand.SAVE,
                        XmlGlobals.IND4, XmlGlobals.IND5));
            }
            if (cmdStartSim) {
                resp.append(CucRevisionCommand.get(context, XML_TAG_ROOT, CucRevisionCommand.SIMULATE,
                        XmlGlobals.IND4, XmlGlobals.IND5));
            }
            if (cmdGetSimResult) {
                resp.append(CucRevisionCommand.get(context, XML_TAG_ROOT, CucRevisionCommand.VIEW_SIM_RESULT,
                        XmlGlobals.IND4, XmlGlobals.IND5));
            }
            resp.append(XmlGlobals.IND3).append("</Commands>\n");
        }
    }

    /**
     * Writes one cell: the value inside CDATA, with null written as empty, followed by any
     * attribute markup from Attribute.get. The read-only flag follows setCommentEnabled for the
     * comment column and is the inverse of simuRev for every other column. It is passed to
     * Attribute.get together with the column's static attribute.
     */
    private void appendItemColumn(StringBuilder resp, String colName, Attribute attribute,
            boolean simuRev, boolean setCommentEnabled, String value) {
        resp.append(XmlGlobals.IND3).append("<Col>\n");
        resp.append(XmlGlobals.IND4).append("<").append(colName).append(">");
        resp.append("<![CDATA[").append(value == null ? "" : value).append("]]>");
        resp.append("</").append(colName).append(">\n");
        boolean readOnly = colName.equals(XML_TAG_COMMENT)
                ? !setCommentEnabled
                : !simuRev;
        String attributes = Attribute.get(attribute, readOnly, XmlGlobals.IND4);
        if (attributes != null) {
            resp.append(attributes);
        }
        resp.append(XmlGlobals.IND3).append("</Col>\n");
    }
    
    /**
     * The four simulation columns are shown only when the user may simulate; every other column is
     * always shown.
     */
    private boolean showHeader(String headerName, boolean simuRev) {
        if (simuRev) {
            return true;
        }
        if (headerName.equals(XML_TAG_SIM_TITLE)
                || headerName.equals(XML_TAG_SIM_EMAIL)
                || headerName.equals(XML_TAG_SIM_TIMESTAMP)
                || headerName.equals(XML_TAG_SIM_RESULT)) {
            return false;
        }
        return true;
    }

    /**
     * Gets the revision specified by the properties.<br>
     * First the properties "Name" and <code>XML_TAG_REVISION</code> are used;
     * if they do not identify a revision, the property "Id" is used.
     * 
     * @param props The property list to be checked.
     * 
     * @return The revision specified by the properties or <code>null</code> if
     *         no revision was found.
     */
    private CucRevision getCucRevision(Properties props) {
        CucRevision revision = null;
        String name = (String) props.get("Name");
        String rev = (String) props.get(XML_TAG_REVISION); // revision as integer
        // The name and revision pair is tried first and wins when it finds a revision. A revision
        // string that is not an integer is logged, and the lookup then falls back to the id.
        if (name != null && rev != null) {
            try {
                revision = CucRevisionService.getInstance().get(name, Integer.parseInt(rev));
            } catch (NumberFormatException nfe) {
                LOG.log(LogCode.DBG_FATAL, SysTool.getStackTrace(nfe));
            }
        }
        if (revision == null) {
            String id = (String) props.get("Id");
            try {
                // A missing id reaches Long.parseLong as null, which throws NumberFormatException.
                // That is logged and null is returned, which callers report as revision not found.
                revision = CucRevisionService.getInstance().get(Long.parseLong(id));
            } catch (NumberFormatException nfe) {
                LOG.log(LogCode.DBG_FATAL, SysTool.getStackTrace(nfe));
            }
        }
        return revision;
    }
    
    /**
     * Saves the changed revision properties.
     */
    private boolean save(SessionContext context, CucRevision revision, String comment, Properties props) {        
        String simTitle = props.getProperty(XML_TAG_SIM_TITLE);
        final String simEmail = props.getProperty(XML_TAG_SIM_EMAIL);
        // Simulation fields are validated and written only when bulk simulation is enabled and the
        // user holds the simulate right; otherwise any submitted simulation values are ignored.
        final boolean simuRev = BulkSimulationCfgPool.isBulkSimulationEnabled()
                && context.getUser().hasRight(CucRevisionManagementRightGroup.RIGHT_SIMULATE);
        
        if (simuRev) { // make sure that **all** simulation parameters are valid!
            // Check 'SimTitle'
            if (simTitle == null || simTitle.length() == 0) {
                simTitle = "";
            } else if (!isValidSimulation(context, revision.getName(), simTitle)) {
                return false;
            }
            // Check 'SimEmail'
            if (simEmail != null) {
                // A missing mail server only adds an error and does not return. The address check
                // below still runs and decides the result.
                if (MailServer.getInstance() == null) {
                    context.addError("SimInvalidMailServer", "The server is not properly configured to send emails.\nPlease contact your system administrator.");
                }
                if (!SysTool.isValidEmailsList(simEmail)) {
                    context.addError("SimInvalidEmail", "the email address is not valid.");
                    return false;
                }
            }
        }

        boolean ok = false;
        synchronized (revision) {
            // guard against concurrent changes of the revision
            if (simuRev) {
                revision.setSimTitle(simTitle);
                revision.setSimEmail(simEmail);
            }
            // The comment changes only when one was sent, it differs from the stored one, and the
            // user holds the RfP right. A null comment leaves the stored one untouched.
            if (comment != null && !comment.equals(revision.getComment())
                    && context.getUser().hasRight(CucRevisionManagementRightGroup.RIGHT_RFP)) {
                revision.setComment(comment);
            }
            try {
                // A failed write is logged and returned as false, and the caller then adds the
                // generic failure error.
                revision.save();
                ok = true;
            } catch (IOException e) {
                LOG.log(LogCode.DBG_ERROR, SysTool.getMessageOrStackTrace(e));
            }
        }
        return ok;
    }
    
    /**
     * Language keys for the error messages that isValidSimulation adds to the context.
     */
    private static final String NO_DEFINED_SIMULATION = "SimNoDefinedSimulation";
    private static final String SIMULATION_DOESNT_FIT = "SimSimulationDoesntFit";
    private static final String INVALID_SIMULATION = "SimInvalidSimulation";
    private static final String CHOOSE_SIMULATION = "SimNoChosenSimulation";

    /**
     * Checks whether the provided simulation title is valid. This can be a
     * simulation related to this revision, or belonging to the same host
     * project. The simulation is checked only whether it is defined and valid,
     * and whether it is related to this revision's name or to the host project
     * name.
     * 
     * @param simTitle or an empty {@code String} if no bulk simulation was
     *        chosen.
     * 
     * @return {@code True} if the simulation title could be selected.
     */
    private boolean isValidSimulation(SessionContext context, String revName, String simTitle) {
        final long tenantId = context.getTenant().getId();
        
        // An empty title is an error here. save checks for the empty title itself and treats it as
        // choosing no simulation before it ever calls this method.
        if (simTitle == null || simTitle.isEmpty()) {
            String errMsg = "Please choose a bulk simulation";
            context.addError(CHOOSE_SIMULATION, errMsg);
            if (LOG.isDebugEnabled()) {
                LOG.log(LogCode.DBG_DEBUG, errMsg);
            }
            return false;
        }
        
        SimulationDef simulationDef = SimulationDefPool.getInstance().get(tenantId, simTitle);
        // An unknown title and a definition that fails its own validity check give the same
        // invalid-simulation error.
        if (simulationDef == null || !simulationDef.isValid()) {
            String errMsg = "The bulk simulation is invalid. Please check its definition.";
            context.addError(INVALID_SIMULATION, errMsg);
            LOG.log(LogCode.DBG_DEBUG, errMsg);
            return false;
        }
        
        // A definition is accepted when it is configured for this revision's document or for the
        // host document the tenant maps it to. For example, revision document A with host H
        // accepts definitions configured for A or for H; any other definition is rejected.
        if (!revName.equals(simulationDef.getConfig().getCucName())) {
            // check if the revision's host project is the one of the simulation
            String hostRevForDev;
            synchronized (context.getTenant().getMultitenancy()) {
                hostRevForDev = context.getTenant().getHostCucForTenantCuc(revName);
            }
            if (hostRevForDev == null || !hostRevForDev.equals(simulationDef.getConfig().getCucName())) {
                // nothing related?
                List<String> revSimTitles = SimulationDefPool.getInstance().getTitles(tenantId, revName);
                List<String> hostRevForDevSimTitles = hostRevForDev == null
                        ? EMPTY_LIST
                        : SimulationDefPool.getInstance().getTitles(tenantId, hostRevForDev);
                if (revSimTitles.isEmpty() && hostRevForDevSimTitles.isEmpty()) {
                    String errMsg = "The chosen bulk simulation was not defined for this document.\nThere is no bulk simulation defined for this document";
                    context.addError(NO_DEFINED_SIMULATION, errMsg);
                    LOG.log(LogCode.DBG_DEBUG, errMsg);
                    return false;
                }
                String errMsg = "The chosen bulk simulation was not defined for this document.\nYou can choose one of the following: ";
                StringBuilder definedSimulations = new StringBuilder();
                for (String aTitle : revSimTitles) {
                    definedSimulations.append("\n - ").append(aTitle);
                }
                for (String aTitle : hostRevForDevSimTitles) {
                    definedSimulations.append("\n - ").append(aTitle);
                }
                context.addError(SIMULATION_DOESNT_FIT, errMsg, definedSimulations.toString());
                LOG.log(LogCode.DBG_DEBUG, errMsg + definedSimulations.toString());
                return false;
            }
        }
        return true;
    }

}
