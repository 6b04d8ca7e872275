/*
 * Runs one bulk simulation on its own thread and reports the counts and ratios it finds. The
 * constructor sets the revision's running-simulation flag under the revision's lock, reads the
 * document's input variables, resolves the tenants, prepares the counters, registers with the
 * terminator and starts the thread; if any step fails it clears the flag and releases what was set
 * up. run() builds the text report, reads the needed columns from one table or from one table per
 * day, and hands each row to a component chain; the inner component's response() passes each
 * returned transaction to processResult, which updates the counters. After all tables it trims and
 * sorts the group-by counters, computes the ratios, saves the short result on the revision, writes
 * a zipped report and emails it, then clears the flag and cleans up.
 */
package com.brirodor.server.rsc.command.bulksimulation.runtime;

import com.elsatra.FormatedDate;
import com.elsatra.FormatedDateTime;
import com.elsatra.common.SysTool;
import com.elsatra.terminatable.Terminatable;
import com.elsatra.terminatable.Terminator;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.Revision;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.revision.CucRevision;
import com.brirodor.server.cuc.runtime.Variable;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.DatabaseConfiguration;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.database.DatabaseUtils;
import com.brirodor.server.database.NoColumnsException;
import com.brirodor.server.database.ResultSetUtils;
import com.brirodor.server.database.RobustConnection;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.mail.MailServer;
import com.brirodor.server.mail.MailServerException;
import com.brirodor.server.multitenancy.Multitenancy;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.command.bulksimulation.definition.BulkSimulationCfg;
import com.brirodor.server.rsc.command.bulksimulation.definition.BulkSimulationCfgPool;
import com.brirodor.server.rsc.command.bulksimulation.definition.ConditionDef;
import com.brirodor.server.rsc.command.bulksimulation.definition.CounterDef;
import com.brirodor.server.rsc.command.bulksimulation.definition.FilterDef;
import com.brirodor.server.rsc.command.bulksimulation.definition.RatioDef;
import com.brirodor.server.rsc.command.bulksimulation.definition.SimulationDef;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.transaction.Transaction2Project;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Executes a bulk simulation.
 */
public final class Simulation implements Runnable, Terminatable {

    /**
     * Debug logger.
     */
    private static final Logger LOG = Logger.getLogger(Simulation.class);

    // lock to prevent concurrent creation of report files.
    private static final Object CREATE_FILE_LOCK = new Object();

    // pattern for formatting of ratios as percentages with two decimals
    private static final String        RATIO_FORMAT_PATTERN = "#################0.00%";
    /**
     * Shared by every simulation. DecimalFormat is not thread-safe, so generateShortResult formats
     * only while holding this object's lock. The '%' in the pattern multiplies by 100, so 0.1234
     * prints as "12.34%".
     */
    private static final NumberFormat  RATIO_FORMAT;
    static {
        // Starts from the default locale's symbols, then forces '.' as the decimal separator, so
        // ratios print the same whatever the server locale.
        final DecimalFormatSymbols sym = new DecimalFormatSymbols();
        sym.setDecimalSeparator('.');
        RATIO_FORMAT = new DecimalFormat(RATIO_FORMAT_PATTERN, sym);
    }

    /**
     * terminate() waits this long for the thread to notice mIsInterrupted before interrupting it.
     */
    private static final long    TERMINATE_TIMEOUT_MILLIS = 10000;

    /**
     * Passed to DatabaseUtils.getTableName for every table name and printed in the report as the
     * sources.
     */
    private final String                                              mInfix;
    /**
     * When true, one table is read and rows are limited by an ID_DATE range; when false, one table
     * per day from the definition's from date to its to date is read.
     */
    private final boolean                                             mOneTable;

    /**
     * Extra column names added to the set of columns queried from each table.
     */
    private final String[]                                            mInclude;

    /**
     * Directory in which createReportFile places the zipped report.
     */
    private final File                                                mBaseDir;

    /**
     * Encoding of the report text written inside the zip entry.
     */
    private final Charset                                             mReportCharset;
    /**
     * Trimmed to null when blank; null means no mail server is fetched and sendNotification sends
     * nothing.
     */
    private final String                                              mEmailTo;

    /**
     * Supplies Cuc instances: the constructor borrows one to read the input variables, and every
     * SimulationTransaction is built on this pool. cleanUp terminates it.
     */
    private final SimulationCucPool                                   mSimCucPool;

    /**
     * Name, revision number and status are read from the revision under its lock and then only
     * used for building Cuc pools and report text.
     */
    private final String                                              mProject;
    private final int                                                 mRevision;
    private final Revision                                            mRevisionObject;
    private final Status                                              mStatus;

    /**
     * Their IDs are always part of the column set queried in run().
     */
    private final Variable[]                                          mCucInputVariables;

    /**
     * Used for every user-visible text and for the localized keys below.
     */
    private final Language                                            mLang;

    /**
     * Localized text used both as a report label and as the key of the total-transactions entry in
     * mAbsoluteCounters.
     */
    private final String                                              mTransactionNb;
    /**
     * Localized text used as a key inside each group-by ratio map to hold the overall ratio
     * computed from distinct-value counts.
     */
    private final String                                              mAbsoluteRatioValue;
    /**
     * Localized text used as a key inside each group-by counter map to hold the number of distinct
     * group-by values seen.
     */
    private final String                                              mNbGroupByValues;
    /**
     * Maximum number of group-by values kept per counter; zero or less keeps them all.
     */
    private final int                                                 mNbReportedGroupByValues;

    /**
     * Null means no tenant filter. doSimulation replaces it with the column name as spelled in the
     * table, so the SQL uses the table's own spelling.
     */
    private String /** <i>not final !</i> */                          mClientIdVar;
    /**
     * Parallel to mClientNames: the edited tenant first, then its sub-tenants that use the same
     * document. Both stay empty without a client id variable.
     */
    private final List<Long>                                          mClientIds;
    private final List<String>                                        mClientNames;

    // counters
    private final Map<String, Long/** use primitive? */               > mAbsoluteCounters;
    /**
     * Counter title mapped to a map from the joined group-by values to their count, plus an entry
     * under mNbGroupByValues for the number of distinct values.
     */
    private final Map<String, Map<String, Long/** use primitive? */ > > mGroupByCounters;

    /**
     * Receives one map of column values per row. Started in the constructor, finished after every
     * table and terminated in cleanUp.
     */
    private final Component<Map<String, Object>, ?, ?>                mSimVariablesProcessor;

    // state
    private final SimulationDef                                       mDefinition;
    /**
     * Its monitor guards the running flag and the stored results; the constructor, run() and
     * notifyResults all lock it.
     */
    private final CucRevision                                         mCucRevision;
    /**
     * Created and started as the last step of the constructor, after every field it reads has been
     * set.
     */
    private final Thread                                              mSimulationThread;
    /**
     * Registered with this object in the constructor and released in cleanUp.
     */
    private final Terminator                                          mTerminator;

    /**
     * Marked read-only in run() just before the database is opened.
     */
    private final DatabaseConfiguration                               mDatabaseCfg;
    /**
     * Stays null until run() opens the database; cleanUp checks for null because it may run from
     * the constructor's failure path.
     */
    private AbstractDatabase                                          mDatabase;

    /**
     * Grows throughout run() and is also appended to by terminate(), which runs on the caller's
     * thread.
     */
    private final StringBuilder                                       mReport;
    /**
     * Set when run() starts; null before that, so toString prints "n/a". Also used in the report
     * file name and as the stored simulation timestamp.
     */
    private FormatedDateTime                                          mTimestamp;

    /**
     * Null when no email address is set.
     */
    private final MailServer                                          mMailer;

    /**
     * Volatile because terminate() sets it from another thread while run() polls it before each
     * table and each row.
     */
    private volatile boolean                                          mIsInterrupted = false;


    /**
     * @param aDefinition
     *            definition of this simulation.
     * @param aCucRevision
     *            revision on which the simulation will be executed.
     * @param aTerminator
     *            terminator of this Thread.
     * @param aLang
     *            current language.
     * @throws SimulationException if the bulk simulation could not be performed.
     */
    public Simulation(final SimulationDef aDefinition, final CucRevision aCucRevision, final Language aLang, final Terminator aTerminator) throws SimulationException {
        // Set first so every catch block below can build a localized message even when a later
        // step fails.
        mLang       = aLang;
        // Stays true until the thread has started. Any failure before that, including unchecked
        // exceptions, clears the running flag it set and releases what was already set up.
        boolean doClean = true;
        // Records whether this constructor set the running flag, so a start refused because
        // another simulation is running does not clear that other simulation's flag.
        boolean ownsRunningFlag = false;
        try {
            mDefinition = aDefinition.copy();

            // The check and the setting of the flag happen under one lock on the revision, so two
            // constructors cannot both pass the check for the same revision.
            synchronized (aCucRevision) {
                // Refused when bulk simulation is disabled globally or when the revision already
                // has a running simulation.
                if(!BulkSimulationCfgPool.isBulkSimulationEnabled() || aCucRevision.hasRunningSimulation()){
                    throw new SimulationException(mLang.getMessage("PrjNoSimulationAllowed", "The bulk simulation cannot be started for this revision. Another bulk simulation is already running."));
                }

                aCucRevision.setRunningSimulation(true);
                ownsRunningFlag = true;

                // initialize report and status
                mEmailTo      = SysTool.trim2Null(aCucRevision.getSimEmail());
                mProject      = aCucRevision.getName();
                mRevision     = aCucRevision.getRevision();
                mRevisionObject = new Revision(mRevision);
                mStatus       = aCucRevision.getStatus();

                mCucRevision  = aCucRevision;

            }

            // A mail server is only looked up when there is an address to send to.
            mMailer       = (mEmailTo == null) ? null : MailServer.getInstance();

            // An address without a configured mail server fails the start, rather than silently
            // dropping the report later.
            if(mEmailTo != null && mMailer == null){
                throw new SimulationException(mLang.getMessage("SimInvalidMailServer", "The server is not properly configured to send emails.\nPlease contact your system administrator."));
            }

            // initialize Cuc
            mSimCucPool = new SimulationCucPool(mProject, mRevisionObject, mStatus);

            // A borrowed Cuc is returned to the pool in the finally block below even if loading
            // throws.
            final Cuc cuc = mSimCucPool.getCuc();
            if(cuc == null){
                throw new SimulationException(mLang.getMessage("SimNoSimulationOnRevision", "No bulk simulation can be run on this revision! The document definition was not found, please contact your system administrator."));
            }
            try{
                // May throw Cuc.InvalidCucException, which the catch below turns into the
                // localized "cannot be deserialized" message.
                cuc.load();
                mCucInputVariables = cuc.getInputVariables();
            }
            finally{
                mSimCucPool.reuseCuc(cuc);
            }

            mAbsoluteRatioValue = aLang.getMessage("SimAbsoluteRatioValue", "Absolute value");
            mNbGroupByValues    = aLang.getMessage("SimNbGroupByValues", "Number of group by values" );
            mTransactionNb      = aLang.getMessage("SimRunTrxNb", "Number of transactions");

            // check & remember config pool settings
            final BulkSimulationCfg cfg = mDefinition.getConfig();
            // Checked only when assertions are enabled; otherwise a null config fails on the next
            // line.
            assert cfg != null;
            mClientIdVar = cfg.getClientIdVar();
            mNbReportedGroupByValues = cfg.getTopReportedGroupByValues();
            mDatabaseCfg = cfg.getDatabaseCfg();
            mInfix = cfg.getInfix();
            mOneTable = cfg.getOneTable();
            mInclude = cfg.getInclude();

            mBaseDir = cfg.getBaseDir();
            mReportCharset = cfg.getReportCharset();

            // set up component to process variables
            final String serverProject = cfg.getServerProject();
            final Configuration config = Configuration.getDefault();
            // Rows go first to SimVariables2Transaction, which turns them into transactions and
            // passes them to a Transaction2Project for the configured server project.
            mSimVariablesProcessor = new SimVariables2Transaction(config,new Transaction2Project(config, serverProject));
            // May throw ComponentException or InterruptedException; both are mapped below to the
            // localized internal-error message.
            mSimVariablesProcessor.start();


            // initialize tenant ids
            mClientIds  = new ArrayList<Long>();
            mClientNames= new ArrayList<String>();
            // Without a client id variable the tenant lists stay empty, and getSqlString then adds
            // no tenant condition.
            if(mClientIdVar != null){
                // main client first, then its sub clients using the same CUC
                final Multitenancy multitenancy = MultitenancyManager.getInstance().getEditedMultitenancy();
                // The tenant tree is read while holding its lock so the tenant and its sub-tenants
                // come from one consistent state.
                synchronized (multitenancy) {
                    // get the root of the client tree using the CUC
                    final Tenant client = multitenancy.getTenant(mDefinition.getTenantId());
                    // A tenant removed since the definition was made stops the start with a
                    // localized message.
                    if (client == null) {
                        throw new SimulationException(mLang.getMessage("SimDeletedTenant", "The tenant for this bulk simulation has been deleted."));
                    }

                    mClientIds.add(client.getId());
                    mClientNames.add(client.getFullName());
                    // Only sub-tenants that use this document's Cuc are added after the edited
                    // tenant.
                    for (final Tenant curClient : client.getSubTenantsUsingSameCuc(mProject)) {
                        mClientIds.add(curClient.getId());
                        mClientNames.add(curClient.getFullName());
                    }
                }
            }

            // initialize counters
            mAbsoluteCounters = new HashMap<String, Long>( mDefinition.getAbsoluteCounters().size() + 1, 1);
            for(final CounterDef counter : mDefinition.getAbsoluteCounters()){
                mAbsoluteCounters.put(counter.getTitle(), 0L);
            }
            // Every row adds one to this entry in processResult.
            mAbsoluteCounters.put(mTransactionNb, 0L);

            // Each group-by counter starts with an empty value map, so processResult always finds
            // a map for its title.
            mGroupByCounters = new HashMap<String, Map<String, Long>>( mDefinition.getGroupByCounters().size(), 1);
            for(final CounterDef counter : mDefinition.getGroupByCounters()){
                mGroupByCounters.put(counter.getTitle(), new HashMap<String, Long>());
            }

            mReport = new StringBuilder();

            // add shutdown hook
            mTerminator = aTerminator;
            // Lets the terminator call terminate(); cleanUp removes the registration again.
            aTerminator.terminatable(this);

            // run simulation
            mSimulationThread = new Thread(this);
            // After this line the thread owns the running flag and the cleanup, so the finally
            // block must not undo them.
            mSimulationThread.start();

            // successfully initialized: no clean up needed in "finally" block
            doClean = false;
        }
        catch (final Cuc.InvalidCucException e) {
            LOG.log(LogCode.DBG_ERROR, e.getMessage());
            // The detailed cause only goes to the log; the caller gets a generic localized
            // message.
            throw new SimulationException(mLang.getMessage("PrjDeserializeError","The revision cannot be deserialized.\nThis version of the BriroDor-Client may not be supported by the BriroDor-Server.\nPlease contact your system administrator."));
        }
        catch (final ConfigurationException e) {
            LOG.log(LogCode.DBG_ERROR, e.getMessage());
            // Configuration failures are reported to the caller only as the generic internal-error
            // message.
            throw new SimulationException(mLang.getMessage("PrjSimulationInternalError", "An internal error has occurred. Please contact your system administrator."));
        } catch (final ComponentException e) {
            LOG.log(LogCode.DBG_ERROR, "could not start transaction processing component for bulk simulation because of: "+e.getMessage());
            throw new SimulationException(mLang.getMessage("PrjSimulationInternalError", "An internal error has occurred. Please contact your system administrator."));
        } catch (final InterruptedException e) {
            LOG.log(LogCode.DBG_ERROR, "could not start transaction processing component for bulk simulation because of: interrupted");
            throw new SimulationException(mLang.getMessage("PrjSimulationInternalError", "An internal error has occurred. Please contact your system administrator."));
        }
        finally{
            // Runs for every failure before the thread started, including unchecked exceptions
            // that none of the catch blocks handle.
            if(doClean){
                if(ownsRunningFlag){
                    synchronized (aCucRevision) {
                        aCucRevision.setRunningSimulation(false);
                    }
                }
                // cleanUp tolerates fields that were never assigned, because each resource is
                // checked for null.
                cleanUp();
            }
        }
    }

    /**
     * Called by the terminator. Sets the stop flag, waits up to TERMINATE_TIMEOUT_MILLIS for run()
     * to stop at its next table or row, then interrupts the thread and waits for it without a
     * limit. Afterwards it appends an interrupted notice and the end time to the report and mails
     * it without an attachment.
     */
    @Override
    public void terminate() {
        try{
            mIsInterrupted = true;
            mSimulationThread.join(TERMINATE_TIMEOUT_MILLIS);
            mSimulationThread.interrupt();
            mSimulationThread.join();
        } catch (InterruptedException e) {
            // An interrupt of the thread calling terminate is rethrown unchecked, because
            // terminate() declares no exceptions.
            throw new RuntimeException(e);
        }

        LOG.log(LogCode.DBG_INFO, "bulk simulation interrupted");

        // notify results and exit
        mReport.append(mLang.getMessage("SimRunAtExit", "Bulk simulation interrupted."));
        mReport.append(mLang.getMessage("SimRunSimulationEnd", "\nBulk simulation ended at ${1}", new FormatedDateTime()));
        sendNotification(mReport.toString(), null);
    }

    /**
     * Body of the simulation thread. It writes the header and definition to the report, opens the
     * database read-only, gathers the needed columns, runs doSimulation for each existing table,
     * then computes and reports the results. Any Throwable is logged and mailed with the report so
     * far; the finally block always clears the running flag and releases resources.
     */
    @Override
    public void run() {
        try{
            // Taken once so the report header, the mail subject, the file name and the stored
            // timestamp all show the same start time.
            mTimestamp = new FormatedDateTime();

            mReport.append(
                mLang.getMessage(
                    "SimRunText",
                    "Bulk Simulation:\n===========\nDocumentt: ${1}\nRevision: ${2}\nStatus: ${3}\nStarted at: ${4}\nBulk simulation definition:",
                    mProject,
                    mRevision,
                    mStatus.toString(),
                    mTimestamp
                )
            );
            mReport.append(
                mLang.getMessage(
                    "SimRunFullDesc1",
                    "\n - Title=${1}\n - Document=${2}\n - Database=${3}\n - From=${4}\n - To=${5}\n - Owner=${6}\n - Sources (Infixes)=${7}",
                    mDefinition.getTitle(),
                    mProject,
                    mDatabaseCfg.getGuiName(),
                    mDefinition.getFrom(),
                    mDefinition.getTo(),
                    mDefinition.getOwner(),
                    mInfix
                )
            );

            // client ids & names
            //========================================================================
            if(mClientNames.size() > 0){
                // The tenant section is printed only when a client id variable is configured,
                // since the name list is empty otherwise.
                mReport.append(mLang.getMessage("SimRunFullDesc4", "\n - Clients whose transactions are processed:" ));
                for(final String name : mClientNames){
                    mReport.append('\n').append('\t').append(name);
                }
            }

            // definitions
            //========================================================================

            // absolute & group by counters
            //------------------------
            if(mDefinition.getCounters().size() > 0){
                mReport.append(mLang.getMessage("SimRunFullDesc2", "\n - Counters:"));
                for(final CounterDef counter : mDefinition.getCounters()){
                    mReport.append('\n').append('\t').append(counter);
                }
            }

            // ratios
            //------------------------
            if(mDefinition.getRatios().size() > 0){
                mReport.append(mLang.getMessage("SimRunFullDesc3", "\n - Ratios:"));
                for(final RatioDef ratio : mDefinition.getRatios()){
                    mReport.append('\n').append('\t').append(ratio);
                }
            }

            // filters
            //------------------------
            if(mDefinition.getFilters().size() > 0){
                mReport.append(mLang.getMessage("SimRunFullDesc5", "\n - Filters:"));
                for(final FilterDef filter : mDefinition.getFilters()){
                    mReport.append('\n').append('\t').append(filter);
                }
            }

            // run bulk simulation
            //========================================================================
            mReport.append(mLang.getMessage("SimRunDetails", "\n\nDetails:\n========\n"));
            mReport.append(
                mLang.getMessage(
                    "SimRunDesc",
                    "Bulk simulation '${1}' on the document '${2}' revision '${3}' (${4}) started at ${5}",
                    mDefinition.getTitle(),
                    mProject,
                    mRevision,
                    mStatus.toString(),
                    mTimestamp
                )
            );

            // open database
            mDatabaseCfg.setReadOnly(true); // ensure that the connection is read-only!
            // The configuration was marked read-only on the line above, so the opened database
            // only reads.
            mDatabase = DatabaseFactory.getInstance( mDatabaseCfg );


            // collect the columns needed by the simulation
            final Set<String> columnNames = new HashSet<String>();
            for(final Variable variable : mCucInputVariables){
                columnNames.add(variable.getID());
            }
            for( final CounterDef counter : mDefinition.getAbsoluteCounters()){
                for( final ConditionDef condition : counter.getConditions()){
                    columnNames.add(condition.getVariable());
                }
            }
            for( final CounterDef counter : mDefinition.getGroupByCounters()){
                for( final String variable : counter.getGroupByVariables()){
                    columnNames.add(variable);
                }
            }
            for( final String variable : mInclude ){
                columnNames.add(variable);
            }

            // process contents of each selected table
            try{
                // Table names are computed from the definition's dates, or a single name in
                // one-table mode.
                final List<String> tableNames = createTableList();
                for ( final String tableName : tableNames) {
                    // Checked before each table; an InterruptedException ends up in the catch of
                    // Throwable below.
                    if(mIsInterrupted){
                        throw new InterruptedException();
                    }

                    // ensure tables exist
                    if(mDatabase.existsTable(tableName)){
                        // Days whose table does not exist are skipped without a line in the
                        // report.
                        doSimulation(tableName, columnNames);
                    }
                }
            }
            catch (final SQLException e) {
                // Turned into a DatabaseException, which the catch of Throwable below reports and
                // mails.
                throw new DatabaseException("while doing Simulation: " + SysTool.getStackTraceMessages(e));
            }

            // ratios
            //========================================================================
            final Map<String, Map<String, Long/** use primitive? */ > > sortedGroupByCounters = getBestSortedGroupByCounters();

            // Filled by calculateRatios: ratios of two absolute counters go to absoluteRatios, all
            // other ratios go to groupByRatios keyed by ratio title.
            final Map<String, Double      /** use primitive? */ > absoluteRatios  = new HashMap<String, Double>();
            final Map<String, Map<String, Double> > groupByRatios         = new HashMap<String, Map<String, Double> >();

            // Must run after getBestSortedGroupByCounters, because it uses the size of each map in
            // mGroupByCounters as its distinct-value count once the count entry has been removed.
            calculateRatios( sortedGroupByCounters, absoluteRatios, groupByRatios );

            // notify results
            //========================================================================
            final String simpleResult   = generateShortResult ( mAbsoluteCounters, absoluteRatios );
            // The detailed result holds every group-by counter and every ratio with at least one
            // group-by side.
            final String complexResult  = generateDetailedResult( sortedGroupByCounters, groupByRatios );

            // Stores the short result on the revision, writes the zip file and sends the mail.
            notifyResults(simpleResult, complexResult);
        }
        catch (final Throwable e) {
            LOG.log(LogCode.DBG_ERROR, "error while executing bulk simulation:\n"+SysTool.getStackTrace(e));
            LOG.log(LogCode.DBG_ERROR, "bulk simulation report:\n"+mReport.toString());

            // Names the simulation through toString(); when the error has no message, its class is
            // shown instead.
            mReport.append(mLang.getMessage("SimRunNoSimulation", "\n${1} failed. Error message: ${2}", this, (e.getLocalizedMessage() == null) ? e.getClass() : e.getLocalizedMessage()));
            mReport.append(mLang.getMessage("SimRunSimulationEnd", "\nBulk simulation ended at ${1}", new FormatedDateTime()));
            sendNotification(mReport.toString(), null);
        }
        finally{
            // Always clears the running flag, on success and on failure, so a new simulation can
            // start on this revision.
            synchronized (mCucRevision) {
                mCucRevision.setRunningSimulation(false);
            }
            // clean up Cuc, database, notify shutdown hook, ...
            cleanUp();
        }
    }


    /**
     * @return describes this simulation.
     */
    @Override
    public String toString(){
        // Used as the subject of every notification mail. Before run() sets the timestamp the
        // start time reads "n/a".
        return mLang.getMessage(
                    "SimRunDesc",
                    "Bulk simulation '${1}' on the document '${2}' revision '${3}' (${4}) started at ${5}",
                    mDefinition.getTitle(),
                    mProject,
                    mRevision,
                    mStatus.toString(),
                    (mTimestamp == null) ? "n/a" : mTimestamp
                );
    }



    /**
     * Clean up resources.
     */
    private void cleanUp(){
        // Reached from the constructor's failure path and from run()'s finally block. Each
        // resource is checked for null because, on the failure path, fields after the failing step
        // are still unassigned.
        if(mTerminator != null){
            mTerminator.noLongerTerminatable(this);
        }
        if( mSimCucPool != null ){
            mSimCucPool.terminate();
        }
        if( mDatabase != null ){
            mDatabase.terminate();
        }

        if(mSimVariablesProcessor != null){
            mSimVariablesProcessor.terminate();
        }

        LOG.log(LogCode.DBG_INFO, "BulkSimulation ["+mDefinition.getTitle()+"] terminated");
    }

    /**
     * In one-table mode the list has one name built with a null date. Otherwise there is one name
     * per calendar day from the from date to the to date, both included: a range from day D to day
     * D+2 gives three names. A from date after the to date gives an empty list, and run() then
     * reports zero counts.
     */
    private List<String> createTableList() throws SimulationException
    {
        final List<String> tableNames = new ArrayList<String>();

        if( mOneTable ){
            tableNames.add(DatabaseUtils.getTableName(null, mInfix, mOneTable));
        }else{
            final Date fromDate = mDefinition.getFromDate();
            final Date toDate   = mDefinition.getToDate();

            // Uses the default time zone. The loop compares full times of day, so when the from
            // date's time of day is later than the to date's, the last day's step falls after the
            // to date and that table is not included.
            final Calendar calendar = new GregorianCalendar();
            calendar.setTime(fromDate);

            // one table per day
            while( ! calendar.getTime().after(toDate)){
                tableNames.add(DatabaseUtils.getTableName(new FormatedDate(calendar.getTime()), mInfix, mOneTable));

                // Adding to DAY_OF_MONTH carries over into the next month and year.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        return tableNames;
    }

    /**
     * @param tableName
     *            name of the table which will be simulated.
     * @param columnNames
     *            names of the columns needed by the simulation.
     * @throws InterruptedException
     *             if the thread has been interrupted.
     */
    private void doSimulation( final String tableName, final Set<String> columnNames ) throws InterruptedException
    {

        // Every table gets a heading line in the report, followed by a result line from the
        // finally block.
        mReport.append(
            mLang.getMessage( "SimRunProcessingTable", "\nProcessing contents of the table ${1}", tableName )
        );

        // Counts rows handed to the processor; reported in the finally block even when the table
        // fails part way through.
        int nbProcessedRows = 0;
        RobustConnection.RobustResultSet rs = null;

        try{

            final String[] columns;
            {
                // Sorted with the same case-insensitive comparator that the binary searches below
                // use. Searching with a different order would give undefined results.
                final String[] tmpColumnNames = mDatabase.getColumnNames(tableName);
                Arrays.sort(tmpColumnNames, String.CASE_INSENSITIVE_ORDER);

                // keep only the columns that exist in the table
                final Set<String> toBeRetrievedColumns = new HashSet<String>(columnNames.size(),1);
                // Keeps the needed names as they are spelled in the definition, but only those the
                // table has in any letter case.
                for( final String curColName : columnNames ){
                    if( Arrays.binarySearch(tmpColumnNames, curColName, String.CASE_INSENSITIVE_ORDER) >= 0){
                        toBeRetrievedColumns.add(curColName);
                    }
                }

                // Thrown as a SimulationException, which the catch below records in the report;
                // run() then goes on with the next table.
                if(toBeRetrievedColumns.isEmpty()){
                    throw new SimulationException( mLang.getMessage( "SimNoIntersection", "No intersection between the bulk simulation definition, the document definition and the contents of the table ${1}", tableName ) );
                }

                // check clientId var
                if( mClientIdVar != null ){
                    // A configured client id column missing from this table stops this table only,
                    // through the SimulationException catch.
                    final int index = Arrays.binarySearch(tmpColumnNames, mClientIdVar, String.CASE_INSENSITIVE_ORDER);
                    if ( index < 0 ){
                        throw new SimulationException( mLang.getMessage( "SimNoClientIdVar", "The clientId variable ${1} could not be found in the table ${2}.", mClientIdVar, tableName ) );
                    }

                    // Replaced with the table's spelling. Because the search ignores case, the new
                    // value still matches in later tables.
                    mClientIdVar = tmpColumnNames[index];
                }

                columns = toBeRetrievedColumns.toArray(new String[0]);
            }

            // The statement behind rs is closed in the finally block below.
            rs = executeQuery(tableName, Arrays.asList(columns));
            while (rs.next()) {
                // Checked before each row so terminate() can stop a long table between rows.
                if(mIsInterrupted){
                    throw new InterruptedException();
                }

                // Columns whose value is null are left out of the map, so the transaction built
                // from it never gets those variables set.
                final Map<String, Object> values = new HashMap<String, Object>();
                for(final String column : columns){
                    final Object value = ResultSetUtils.getObject(rs, column);
                    if(value != null){
                        values.put(column, value);
                    }
                }

                // Counting is not done here: the inner component's response() calls processResult
                // for each transaction it returns.
                mSimVariablesProcessor.request(values);
                nbProcessedRows++;
           }
        }
        catch (final InterruptedException e) {
            // The only failure passed on: it makes run() stop and skip the remaining tables. The
            // other catch blocks below only record the failure, so the loop continues with the
            // next table.
            mReport.append(
                mLang.getMessage( "SimRunProcessingError", "\nThe transactions of the table ${1} could not been simulated completely. Cause: ${2}", tableName, "interrupted" )
            );
            LOG.log(LogCode.DBG_ERROR, "BulkSimulation ["+mDefinition.getTitle()+"] could not simulate with table '"+tableName+"' completely because of: interrupted");
            throw e;
        }
        catch(final SimulationException e){
            // Covers an empty column intersection and a missing client id column.
            mReport.append(
                mLang.getMessage( "SimRunProcessingError", "\nThe transactions of the table ${1} could not been simulated completely. Cause: ${2}", tableName,  e.getMessage() )
            );
            LOG.log(LogCode.DBG_ERROR, "BulkSimulation ["+mDefinition.getTitle()+"] could not simulate with table '"+tableName+"' completely because of: "+e.getMessage());
        }
        catch (final ComponentException e) {
            mReport.append(
                mLang.getMessage( "SimRunProcessingError", "\nThe transactions of the table ${1} could not been simulated completely. Cause: ${2}", tableName,  e.getMessage() )
            );
            LOG.log(LogCode.DBG_ERROR, "BulkSimulation ["+mDefinition.getTitle()+"] could not simulate with table '"+tableName+"' completely because of: "+e.getMessage());
        }
        catch (final NoColumnsException e) {
            mReport.append(
                mLang.getMessage( "SimRunProcessingError", "\nThe transactions of the table ${1} could not been simulated completely. Cause: ${2}", tableName,  e.getMessage() )
            );
            LOG.log(LogCode.DBG_ERROR, "BulkSimulation ["+mDefinition.getTitle()+"] could not simulate with table '"+tableName+"' completely because of: "+e.getMessage());
        }
        catch (final SQLException e) {
            // The exception itself is inserted into the message rather than its message text, and
            // the full stack trace messages go to the log.
            mReport.append(
                mLang.getMessage( "SimRunProcessingError", "\nThe transactions of the table ${1} could not been simulated completely. Cause: ${2}", tableName,  e )
            );
            LOG.log(LogCode.DBG_ERROR, "BulkSimulation ["+mDefinition.getTitle()+"] could not simulate with table '"+tableName+"' completely because of: "+SysTool.getStackTraceMessages(e));
        }
        finally{

            // finish() runs after every table, complete or not, before the row count is written to
            // the report.
            try{
                mSimVariablesProcessor.finish();
            }
            catch (final ComponentException e) {
                mReport.append(
                    mLang.getMessage( "SimRunProcessingError", "\nThe transactions of the table ${1} could not been simulated completely. Cause: ${2}", tableName,  e )
                );
                LOG.log(LogCode.DBG_ERROR, e.getMessage());
            }

            mReport.append(
                mLang.getMessage( "SimRunProcessingRows", "\n => Number of processed rows: ${1}", nbProcessedRows )
            );

            // rs is null when the query could not be executed; in that case executeQuery already
            // closed its own statement.
            if (rs != null) {
                try {
                   rs.getStatement().close();
                }
                catch (final SQLException e) {
                   LOG.log(LogCode.DBG_ERROR, "error by closing statement" + SysTool.getStackTraceMessages(e));
                }
            }
        }
    }


    /**
     * @param tableName
     *            name of the table whose rows will be processed.
     * @param columnNames
     *            names of the columns needed for the simulation.
     * @return the result set of the executed query.
     * @throws InterruptedException
     *             if the thread has been interrupted.
     * @throws SQLException if the query could not be executed.
     */
    private RobustConnection.RobustResultSet executeQuery(final String tableName, final Collection<String> columnNames )
                                                                                          throws SQLException, InterruptedException
    {
        // Parallel lists of parameter names and values. Their order must match the placeholder
        // order that getSqlString writes: filter values, then the two ID_DATE bounds, then one
        // entry per tenant id.
        final List<String> fNames = new ArrayList<String>();
        final List<Object> fValues = new ArrayList<Object>();


        // add conditions
        for (final FilterDef filter : mDefinition.getFilters()) {
            // Every SQL value of a filter is paired with that filter's variable name.
            for (final String value : filter.getSqlValues()) {
                fNames.add(filter.getVariable());
                fValues.add(value);
            }
        }

        // add OneTable conditions
        if( mOneTable ){
            // Added twice because getSqlString writes two placeholders for this column: the lower
            // bound first, then the upper bound.
            fNames.add("ID_DATE");
            fNames.add("ID_DATE");
            fValues.add(mDefinition.getFromTimestamp());
            fValues.add(mDefinition.getToTimestamp());
        }

        // add clientIds filter
        if(mClientIdVar != null ){
            // One parameter per tenant, matching the chain of "= ?" terms that getSqlString
            // writes.
            for (final Long clientId : mClientIds) {
                fNames.add(mClientIdVar);
                fValues.add(clientId);
            }
        }

        // The tenant count is passed even without a client id variable; the list is then empty, so
        // no tenant condition is written.
        final String sqlString = getSqlString(tableName, mOneTable, columnNames, mClientIds.size());

        RobustConnection.RobustResultSet rs = null;
        RobustConnection.RobustPreparedStatement statement = mDatabase.getPreparedStatement(
            sqlString,
            fNames.toArray(new String[0])
        );
        // rs stays null when getResultSet throws, so the finally block closes the statement. On
        // success the caller owns the statement and closes it through rs.getStatement().
        try {
            rs = mDatabase.getResultSet(statement, fValues.toArray(new Object[0]));
            return rs;
        }
        finally {
            if (rs == null) {
                try {
                    statement.close();
                }
                catch (final SQLException e) {
                    LOG.log(LogCode.DBG_ERROR, "error by closing statement" + SysTool
                        .getStackTraceMessages(e));
                }
            }
        }
    }

    /**
     * @param tableName
     *            name of the table to be queried.
     * @param oneTable
     *            whether only one table is used for the retrieval. If <code>true</code> timestamp filters are appended.
     * @param columnNames
     *            names of the columns to be retrieved.
     * @param clientIdsSize
     *            number of tenant Ids to retrieve. Must be >= 0.
     * @return the SQL string to retrieve data from the specified table. May contain place holders.
     * @throws SQLException if the statement could not be created.
     */
    private String getSqlString(final String tableName, final boolean oneTable, final Collection<String> columnNames, final int clientIdsSize) throws SQLException{

        // For columns A,B, one filter, one-table mode and two tenants with client id column C,
        // this gives "SELECT A,B FROM T WHERE <filter> AND ID_DATE >= ? AND ID_DATE <= ? AND (C =
        // ? OR C = ?)". The first condition always starts with WHERE and each later one with AND.
        final StringBuilder builder = new StringBuilder();

        builder.append("SELECT ");
        for (final String column : columnNames) {
            builder.append(column).append(',');
        }
        // Removes the trailing comma. doSimulation never calls this with an empty column set,
        // because it stops the table before querying.
        builder.deleteCharAt(builder.length() - 1);

        builder.append(" FROM ").append(tableName);

        boolean isFirstCondition = true;

        // add conditions
        for (final FilterDef filter : mDefinition.getFilters()) {
            builder.append(isFirstCondition ? " WHERE " : " AND ").append(filter.getSqlString());
            isFirstCondition = false;
        }

        // add OneTable conditions
        if( oneTable ){
            builder.append(isFirstCondition ? " WHERE " : " AND ").append("ID_DATE >= ? AND ID_DATE <= ?");
            isFirstCondition = false;
        }

        // add clientIds filter
        if (clientIdsSize > 0) {
            builder.append(isFirstCondition ? " WHERE " : " AND ");
            // Parentheses are needed only when the OR chain follows other conditions, so that AND
            // does not bind to just the first tenant term. A single tenant needs none.
            if ((!isFirstCondition) && (clientIdsSize > 1)) {
                builder.append("(");
            }
            builder.append(mClientIdVar).append(" = ?");
            for (int i = 1; i < clientIdsSize; i++) {
                builder.append(" OR ").append(mClientIdVar).append(" = ?");
            }
            if ((!isFirstCondition) && (clientIdsSize > 1)) {
                builder.append(")");
            }
            isFirstCondition = false;
        }

        return builder.toString();
    }



    /**
     * @param values
     *            values of the current result.
     */
    private void processResult(final Map<String, Object> values){
        // 0-value for 'Absolute transactions number' is already added in the
        // 'ctor'
        increment(mAbsoluteCounters, mTransactionNb);

        // check which conditions hold on the current result set
        for (final CounterDef counter : mDefinition.getAbsoluteCounters()) {
            // A counter counts a transaction only when all of its conditions hold; the loop stops
            // at the first failed one. A counter with no conditions counts every transaction.
            // Values are compared as strings, and a missing variable is passed as null.
            boolean isOk = true;
            for (final ConditionDef condition : counter.getConditions()) {
                final Object value = values.get(condition.getVariable());
                isOk = isOk && condition.isFulfilled((value != null) ? value.toString() : null);
                if (!isOk) {
                    break;
                }
            }

            // The group-by counters attached to an absolute counter are only updated for
            // transactions that counter accepted.
            if (isOk) {
                increment(mAbsoluteCounters, counter.getTitle());

                for (final CounterDef c : mDefinition.getGroupByCountersFor(counter.getTitle())) {
                    assert c.isGroupByCounter();

                    // extract group by values
                    final StringBuilder tmp = new StringBuilder();
                    // Values are joined with ", ", and a missing variable is appended as the text
                    // "null". Variables X and Y with values 5 and nothing give "5, null".
                    for (final String groupByVar : c.getGroupByVariables()) {
                        tmp.append(values.get(groupByVar)).append(", ");
                    }
                    // Removes the separator left after the last value.
                    final int len = tmp.length();
                    tmp.delete(len - 2, len);

                    final String groupBy = tmp.toString();

                    final Map<String, Long> cMap = mGroupByCounters.get(c.getTitle());
                    // The first time a value string appears, the distinct-value count stored under
                    // mNbGroupByValues goes up by one, so two rows with "5, null" and one with "6,
                    // 1" leave it at 2.
                    if (!cMap.containsKey(groupBy)) {
                        // new group by value: count it
                        increment(cMap, mNbGroupByValues);
                    }
                    increment(cMap, groupBy);
                }
            }
        }
    }


    /**
     * Increments the specified counter. Initializes counter if it does not exist.
     *
     * @param counters
     *            counters.
     * @param key
     *            key of the counter to increment.
     */
    private void increment( final Map<String, Long> counters, final String key ){
        // A missing key starts at 1. Every update replaces the boxed value with a new one.
        final Long value = counters.get( key );
        counters.put(key, (value == null) ? 1 : value + 1 );
    }



    /**
     * Sorts the group by counters descending related to their number and keeps only the top reported ones.
     * The 'Number of group by values' entry is removed from the original counters and added to the result.
     */
    private Map<String, Map<String, Long> > getBestSortedGroupByCounters()
    {
        // Changes mGroupByCounters: the distinct-value entry is removed from each map and not put
        // back. It is therefore called once, after all rows, and calculateRatios relies on that
        // state.
        final Map<String, Map<String, Long> > sortedCounters = new HashMap<String, Map<String, Long> >();

        for( final Map.Entry<String, Map<String, Long> > entry : mGroupByCounters.entrySet() ){

            sortedCounters.put(entry.getKey(), new HashMap<String, Long>());
            final Map<String, Long> sortedMap = sortedCounters.get(entry.getKey());



            // Removing the count first keeps it out of both the sorting and the top-N cut. It is
            // null when the counter never matched a row.
            final Map<String, Long> originalMap = entry.getValue();

            // remove nb-key ...
            final Long nb = originalMap.remove(mNbGroupByValues);

            // sort ...
            final List<String> keys = new ArrayList<String>(originalMap.keySet());
            // The comparator orders counts ascending, so reversing it puts the highest counts
            // first.
            Collections.sort(keys, Collections.reverseOrder(new CounterComparator( originalMap )));

            // ... from highest to lowest value ...
            final int keysSize = keys.size();
            // With 10 values and a limit of 3, the 3 highest are kept; with a limit of 0 or less,
            // all 10 are kept.
            final int nbReportedGroupBy =
                ( ( mNbReportedGroupByValues > 0 ) && ( keysSize > mNbReportedGroupByValues )) ? mNbReportedGroupByValues : keysSize;


            // ... and add nb-key again
            for( int idx = 0; idx < nbReportedGroupBy; idx++ ){
                // Copied into a HashMap, which does not keep the order, so generateDetailedResult
                // sorts again.
                final String key = keys.get(idx);
                sortedMap.put(key, originalMap.get(key));
            }
            // The distinct-value count is put back in the result even when it is null, and it
            // still counts every value, including those cut off.
            sortedMap.put(mNbGroupByValues, nb);
        }
        return sortedCounters;
    }


    /** Compares counters to obtain a sorted order of keys related to those counters. */
    private static class CounterComparator implements Comparator<String>
    {
        /**
         * Not copied; lookups go to the map as given, so it must not change while sorting.
         */
        private final Map<String /** key */, Long /** counter */ > counters;

        /**
         * @param counts
         *            map containing key/counter pairs.
         */
        public CounterComparator(final Map<String, Long> counts)
        {
            this.counters = counts;
        }


        /** @see java.util.Comparator#compare(java.lang.Object, java.lang.Object) */
        @Override
        public int compare(final String key1, final String key2) {

            final Long val1 = counters.get(key1);
            final Long val2 = counters.get(key2);


            // Null counts sort before real counts in ascending order, and so come last once the
            // order is reversed.
            if((val1 == null) && (val2 == null)){
                return 0;
            }

            // 'null' values will be last in descending order
            if(val1 == null){
                return -1;
            }
            if( val2 == null ){
                return 1;
            }

            return val1.compareTo(val2);
        }
    }



    /**
     * Calculates all ratios. If two counters are given they result in an absolute counter ratio, if one counter of two
     * is group by they results in a group by counter ratio. Two group by counters will be compared according to their
     * number of represented group by values.
     */
    private void calculateRatios( final Map<String, Map<String, Long> > counters,
                                  final Map<String, Double      /** use primitive? */ > resultAbsoluteRatios,
                                  final Map<String, Map<String, Double> > resultGroupByRatios )
    {
        // Each ratio is handled by which sides are absolute counters. A side that is not absolute
        // is looked up in the group-by maps. Divisions by zero produce no entry, which the report
        // later shows as "n/a".
        for( final RatioDef ratio : mDefinition.getRatios() ){

            final boolean dividendIsCounter = mDefinition.hasAbsoluteDividend(ratio);
            final boolean divisorIsCounter = mDefinition.hasAbsoluteDivisor(ratio);

            // absolute / absolute
            //------------------------
            if(dividendIsCounter){
                // An absolute counter that has no entry counts as 0.
                final Long absoluteDividend = mAbsoluteCounters.get( ratio.getDividend() );
                final long dividend = (absoluteDividend == null) ? 0 : absoluteDividend.longValue();

                if(divisorIsCounter){
                    final Long absoluteDivisor = mAbsoluteCounters.get( ratio.getDivisor() );
                    final long divisor = (absoluteDivisor == null) ? 0 : absoluteDivisor.longValue();

                    // With dividend 30 and divisor 120 the ratio is 0.25. A zero divisor leaves
                    // the ratio out, and the short result prints "n/a".
                    if( divisor != 0 ){
                        resultAbsoluteRatios.put(ratio.getTitle(), new Double( 1.0 * dividend / divisor ));
                    }
                    // absolute / group by
                    //------------------------
                }else{

                    final Map<String, Double> groupByRatio = new HashMap<String, Double>();
                    resultGroupByRatios.put( ratio.getTitle(), groupByRatio );

                    // Comes from the trimmed map, so only the top values get a ratio. Its
                    // distinct-value entry gets a ratio too, which generateDetailedResult skips
                    // when printing. Dividend 50 with counts {a=10, b=5} gives a=5.0 and b=10.0.
                    final Map<String, Long> divisorGrBy = counters.get( ratio.getDivisor() );
                    for(final Map.Entry<String, Long> entry : divisorGrBy.entrySet() ){
                        final long divisor = (entry.getValue() == null) ? 0 : entry.getValue().longValue();
                        if(divisor != 0){
                            groupByRatio.put( entry.getKey(), new Double( 1.0 * dividend / divisor ) );
                        }
                    }

                    // add mAbsoluteNumber value
                    final long divisor = mGroupByCounters.get(ratio.getDivisor()).size();
                    if(divisor != 0){
                        groupByRatio.put( mAbsoluteRatioValue, new Double( 1.0 * dividend / divisor ) );
                    }
                }

            // group by / absolute
            //------------------------
            }else if(divisorIsCounter){
                // Also from the trimmed map, so only the top values of the dividend get a ratio.
                final Map<String, Long> dividendGrBy = counters.get( ratio.getDividend() );
                final Long absoluteDivisor = mAbsoluteCounters.get( ratio.getDivisor() );
                final long divisor = (absoluteDivisor == null) ? 0 : absoluteDivisor.longValue();

                // A zero absolute divisor leaves the whole ratio out of the result, so the
                // detailed result prints "n/a" for it.
                if( divisor != 0 ){

                    final Map<String, Double> groupByRatio = new HashMap<String, Double>();
                    resultGroupByRatios.put( ratio.getTitle(), groupByRatio );

                    // A null count becomes a dividend of 0, so that value's ratio is 0.0 rather
                    // than missing.
                    for( final Map.Entry<String, Long> entry : dividendGrBy.entrySet() ){
                        final long dividend = (entry.getValue() == null) ? 0 : entry.getValue().longValue();
                        groupByRatio.put( entry.getKey(), new Double( 1.0 * dividend / divisor ) );
                    }

                    // add mAbsoluteNumber value
                    final long dividend  = mGroupByCounters.get( ratio.getDividend() ).size();
                    // The overall entry here divides the dividend's distinct-value count by the
                    // absolute divisor.
                    groupByRatio.put( mAbsoluteRatioValue, new Double( 1.0 * dividend / divisor ) );
                }

            // group by / group by
            //------------------------
            }else{
                // retrieve mapping of all values of both
                // maps to a ratio with a common key
                final Map<String, Double> groupByRatio = new HashMap<String, Double>();
                resultGroupByRatios.put( ratio.getTitle(), groupByRatio );

                // Keys come from the union of both trimmed maps, while the counts below come from
                // the untrimmed maps. A value missing from the divisor side gets no ratio, and one
                // missing from the dividend side gets 0.0.
                final Set<String> values = new HashSet<String>(counters.get( ratio.getDividend() ).keySet());
                values.addAll(counters.get( ratio.getDivisor() ).keySet());

                final Map<String, Long> dividendGrBy = mGroupByCounters.get( ratio.getDividend() );
                final Map<String, Long> divisorGrBy = mGroupByCounters.get( ratio.getDivisor() );

                for( final String curValue : values ){
                    final Long groupByDivisor = divisorGrBy.get( curValue );
                    final long divisor = (groupByDivisor == null) ? 0 : groupByDivisor.longValue();

                    if( divisor != 0 ){
                        // With dividend count 3 and divisor count 4 for the same value, the ratio
                        // is 0.75.
                        final long dividend = dividendGrBy.get(curValue) == null ? 0 : dividendGrBy.get(curValue).longValue();

                        groupByRatio.put(curValue, new Double( 1.0 * dividend / divisor ));
                    }
                }

                // add mAbsoluteNumber value
                final long dividend = mGroupByCounters.get( ratio.getDividend() ).size();
                final long divisor  = mGroupByCounters.get( ratio.getDivisor() ).size();

                // The overall entry divides the two distinct-value counts, for example 6 / 8 =
                // 0.75.
                if( divisor != 0 ){
                    groupByRatio.put( mAbsoluteRatioValue, new Double( 1.0 * dividend / divisor ) );
                }
            }
        }
    }



    /**
     * Only those ratios out of <i>resultRatios</i> will be listed which consist of two absolute counters (ratios of type
     * absolute / absolute).
     *
     * @param counters
     *            counters to consider for short report.
     * @param resultRatios
     *            ratios to consider for short report.
     * @return the simple result of a simulation.
     */
    private String generateShortResult( final Map<String, Long> counters, final Map<String, Double/** use primitive? */> resultRatios )
    {
        // The title comes first, then the total transactions, then the other absolute counters in
        // hash order, then each absolute-to-absolute ratio as a percentage.
        final StringBuilder builder = new StringBuilder();
        builder.append(mDefinition.getTitle()).append("\n");
        builder.append(mTransactionNb).append('=').append(counters.get( mTransactionNb )).append( "\n" );

        for (final Map.Entry<String, Long> entry : counters.entrySet()) {
            final String key = entry.getKey();
            final Long value = entry.getValue();

            // Skipped here because it was already written right after the title.
            if(key.equals(mTransactionNb)){
                continue;
            }

            builder.append(key).append('=');
            builder.append(((value == null) ? "n/a" : value)).append( "\n" );
        }

        for (final RatioDef ratio : mDefinition.getRatios()) {

            // Ratios with a group-by side appear only in the detailed result.
            if( ! mDefinition.hasAbsoluteDividend( ratio ) || ! mDefinition.hasAbsoluteDivisor( ratio ) ){
                continue;
            }

            final String key = ratio.getTitle();
            builder.append(key).append('=');

            final Double value = resultRatios.get(key);
            final String formattedRatio;
            if(value == null){
                formattedRatio = "n/a";
            }else{
                // Locks the shared formatter for the format call. A value of 0.25 prints as
                // "25.00%".
                synchronized(RATIO_FORMAT) {
                    formattedRatio = RATIO_FORMAT.format(value);
                }
            }

            builder.append(formattedRatio).append( "\n" );
        }

        return builder.toString();
    }


    /**
     * Only those ratios are added which are not already contained in the simple result.
     *
     * @param counters
     *            counters.
     * @param ratios
     *            ratios.
     * @return the rich or complex result of a simulation.
     */
    private String generateDetailedResult(
        final Map<String, Map<String, Long> > counters, final Map<String, Map<String, Double> > ratios)
    {
        // Writes one section per group-by counter, then one per ratio that has a group-by side.
        // Each section is the title line, a summary line, a header of the group-by variables and
        // rows sorted from the highest value down, followed by a blank line.
        final StringBuilder builder = new StringBuilder();

        for (final Map.Entry<String, Map<String, Long> > entry : counters.entrySet()) {

            // 'category' as line
            final String key = entry.getKey();
            builder.append(key).append( ":\n" );

            final Map<String, Long> value = entry.getValue();
            // A counter with no map, or an empty one, is printed as "n/a".
            if( (value == null) || value.isEmpty() ){
                builder.append( "n/a\n" );
            }
            else{
                // number of group by values
                builder.append(mNbGroupByValues).append('=').append(value.get(mNbGroupByValues)).append( "\n" );

                // header (count column labelled by #)
                for( final String var :  mDefinition.getCounter(key).getGroupByVariables() ){
                    // The header names the group-by variables in the same order processResult used
                    // to join the values, followed by "#" for the count column.
                    builder.append( var ).append( ", " );
                }
                builder.append( "#\n" );

                // order keys => sorting required
                final List<String> orderedKeys = new ArrayList<String>(value.keySet());
                // Sorted again because the trimmed map does not keep order.
                Collections.sort(orderedKeys, Collections.reverseOrder(new CounterComparator( value )));

                // output from highest to lowest number
                for( final String curKey : orderedKeys ){

                    // excluded 'Number of group by values' which will be added beforehand
                    if(mNbGroupByValues.equals(curKey)){
                        // The distinct-value count was already printed above the header.
                        continue;
                    }

                    // curKey is already the values joined with ", ", so each row lines up with the
                    // header columns.
                    builder.append(curKey).append( ", " );
                    builder.append(((value.get(curKey) == null) ? "n/a" : value.get(curKey))).append( "\n" );
                }
            }

            // single blank line after category
            builder.append( "\n" );
        }

        for (final RatioDef ratio : mDefinition.getRatios()) {

            // Ratios of two absolute counters were already listed in the short result.
            if( mDefinition.hasAbsoluteDividend( ratio ) && mDefinition.hasAbsoluteDivisor( ratio ) ){
                continue;
            }

            // 'category' as line
            final String key = ratio.getTitle();
            builder.append(key).append( ":\n" );

            // A ratio left out by calculateRatios because of a zero divisor has no map here and is
            // printed as "n/a".
            final Map<String, Double> value = ratios.get(key);
            if( (value == null) || value.isEmpty() ){
                builder.append( "n/a\n" );
            }
            else{

                // absolute value (this number is included in map (indicated by the key {@link mAbsoluteRatioValue})
                final Double absolute = value.get(mAbsoluteRatioValue);
                // The overall ratio is printed before the header, as a raw Double rather than a
                // percentage.
                builder.append(mAbsoluteRatioValue).append('=');
                builder.append(((absolute == null) ? "n/a" : absolute)).append( "\n" );

                // header (ratio column labelled by 'Ratio')
                for( final String var :  mDefinition.getCounter( mDefinition.hasAbsoluteDividend( ratio ) ? ratio.getDivisor() : ratio.getDividend() ).getGroupByVariables() ){
                    // The header uses the group-by variables of the group-by side; when both sides
                    // are group-by, the dividend's variables are used.
                    builder.append( var ).append( ", " );
                }
                builder.append( "Ratio\n" );

                // order keys => sorting required
                final List<String> orderedKeys = new ArrayList<String>(value.keySet());
                // The overall entry is sorted along with the others but skipped when printing.
                Collections.sort(orderedKeys, Collections.reverseOrder(new RatioComparator( value )));

                // output from highest to lowest ratio
                for( final String curKey : orderedKeys ){

                    // excluded 'Number of group by values' and absolute value entries which will be added
                    // beforehand
                    if(mAbsoluteRatioValue.equals(curKey) || mNbGroupByValues.equals(curKey)){
                        // Also skips the ratio computed for the distinct-value entry that came
                        // from the trimmed counter map.
                        continue;
                    }

                    builder.append(curKey).append( ", " );
                    // Per-value ratios print as raw Double values, unlike the percentages in the
                    // short result.
                    builder.append(((value.get(curKey) == null) ? "n/a" : value.get(curKey))).append( "\n" );
                }
            }

            // single blank line after category
            builder.append( "\n" );
        }

        return builder.toString();
    }


    /** Compares ratios to obtain a sorted order of keys related to those ratios. */
    private static class RatioComparator implements Comparator<String>
    {
        /**
         * Same ordering as CounterComparator, for Double values.
         */
        private final Map<String /** key */, Double /** ratio */ > ratios;

        /**
         * @param ratios
         *            map containing key/ratio pairs.
         */
        public RatioComparator(final Map<String, Double> ratios)
        {
            this.ratios = ratios;
        }


        /** @see java.util.Comparator#compare(java.lang.Object, java.lang.Object) */
        @Override
        public int compare(final String key1, final String key2) {

            final Double val1 = ratios.get(key1);
            final Double val2 = ratios.get(key2);


            // A null ratio sorts first in ascending order and so last after reversing.
            if((val1 == null) && (val2 == null)){
                return 0;
            }

            // 'null' values will be last in descending order
            if(val1 == null){
                return -1;
            }
            if( val2 == null ){
                return 1;
            }

            return val1.compareTo(val2);
        }
    }


    /**
     * Writes and notifies results.
     *
     * @param shortResult
     *            first part of bulk simulation result.
     * @param detailedResult
     *            second part of bulk simulation result.
     */
    private void notifyResults( final String shortResult, final String detailedResult )
    {
        // save in BriroDor Server
        synchronized (mCucRevision) {
            // The short result and start time are stored on the revision under its lock. A failed
            // save is only logged, and the mail and file are still produced.
            mCucRevision.setSimResult(shortResult);
            mCucRevision.setSimTimestamp(mTimestamp.toString());
            try {
                mCucRevision.save();
            }
            catch (final IOException e) {
                LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(e));
            }
        }

        // short result
        mReport.append(mLang.getMessage( "SimRunSimulationResult", "\nBulk simulation result:" ));
        mReport.append(shortResult);

        // The mail body is copied before the detailed result is added, so the mail carries the
        // short result and a pointer to the attachment, while the file gets the full report.
        final StringBuilder emailBody = new StringBuilder( mReport.toString() );

        // detailed result
        if(( detailedResult != null ) && (detailedResult.length() > 0) ){
            mReport.append(mLang.getMessage( "SimRunDetailedResult", "\nBulk simulation detailed result:" ));
            mReport.append(detailedResult);

            emailBody.append(mLang.getMessage( "SimRunDetailedResult", "\nBulk simulation detailed result:" ));
            emailBody.append(mLang.getMessage( "SimRunSeeDetailedResult", "\nPlease find enclosed the detailed result of the bulk simulation." ));
        }

        // One end time is written to both the report and the mail body, so they match.
        final FormatedDateTime endTs = new FormatedDateTime();
        mReport.append(mLang.getMessage( "SimRunSimulationEnd", "\nBulk simulation ended at ${1}", endTs ));
        emailBody.append(mLang.getMessage( "SimRunSimulationEnd", "\nBulk simulation ended at ${1}", endTs ));

        if(LOG.isTraceEnabled()){
            LOG.log(LogCode.DBG_TRACE, "BulkSimulation ["+mDefinition.getTitle()+"]\n"+mReport.toString());
        }
        try{
            // The file is always written, but attached only when there is a detailed result. If
            // writing fails, no mail is sent.
            final File zipFile = createReportFile(mReport.toString());
            sendNotification(emailBody.toString(), (detailedResult != null) && (detailedResult.length() > 0) ? zipFile : null);
        }
        catch (final IOException e) {
            LOG.log(LogCode.DBG_ERROR, "BulkSimulation ["+mDefinition.getTitle()+"] could not write into file because of: "+SysTool.getMessageOrStackTrace(e));
        }
    }

    /**
     * @param messageBody
     *            content of the report file.
     * @return the write file object.
     * @throws IOException if the report file could not be written.
     */
    private File createReportFile(final String messageBody) throws IOException
    {
        // append file ending
        final String fileName = SysTool.convertToValidFilename( mDefinition.getTitle()+'_'+mDefinition.getTenantId() ) +
                                '_' + String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS", mTimestamp ) + ".txt";

        // The name joins the title and tenant id, made a valid file name, with the start time as
        // year, month, day, hour, minute and second, plus ".txt". The zip file takes that name
        // plus ".zip".
        final File zipFile;
        final ZipOutputStream zipOut;
        // Choosing a free name and creating the file happen under one lock, so two simulations
        // with the same title and second cannot pick the same file.
        synchronized(CREATE_FILE_LOCK){
            zipFile = SysTool.getNextFreeFile( new File(mBaseDir,fileName+".zip"), false );
            zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
        }

        try{
            if(LOG.isDebugEnabled()){
                LOG.log(LogCode.DBG_DEBUG, "BulkSimulation ["+mDefinition.getTitle()+"] "+" writing result into file '"+zipFile+"'...");
            }
            // The highest compression level is used for the report entry.
            zipOut.setLevel(Deflater.BEST_COMPRESSION);
            // The entry inside the zip keeps the ".txt" name.
            zipOut.putNextEntry(new ZipEntry(fileName));

            // Encoded with the configured report charset.
            zipOut.write(messageBody.getBytes(mReportCharset));

            zipOut.closeEntry();
        }
        finally{
            // Closing also finishes the zip's central directory; it runs even when writing the
            // entry fails.
            zipOut.close();
        }

        if(LOG.isDebugEnabled()){
            LOG.log(LogCode.DBG_DEBUG, "BulkSimulation ["+mDefinition.getTitle()+"] "+" successfully wrote result into file '"+zipFile+"'");
        }

        return zipFile;
    }


    /**
     * Send report.
     *
     * @param messageBody
     *            body of the report email.
     * @param zipFile
     *            attachment to send.
     */
    private void sendNotification(final String messageBody, final File zipFile)
    {
        // Without an address nothing is sent; the report then exists only as the file and the log.
        if(mMailer != null){
            try{
                if(LOG.isDebugEnabled()){
                    LOG.log(LogCode.DBG_DEBUG, "BulkSimulation ["+mDefinition.getTitle()+"] "+" sending email to '"+mEmailTo+"'");
                }

                // The subject is this simulation's description from toString(). A mail failure is
                // only logged and does not fail the simulation.
                mMailer.send(null, mEmailTo, null, null, toString(), messageBody, zipFile, null);

                if(LOG.isDebugEnabled()){
                    LOG.log(LogCode.DBG_DEBUG, "BulkSimulation ["+mDefinition.getTitle()+"] "+" successfully sent email to '"+mEmailTo+"'");
                }
            }
            catch (final MailServerException e) {
                LOG.log(LogCode.DBG_ERROR, "BulkSimulation ["+mDefinition.getTitle()+"] could not send email to '"+mEmailTo+"' because of: "+e.getMessage());
            }
        }
    }



    /**
     * Process SimulationTransactions created from simulation run.
     */
    private class SimVariables2Transaction extends AbstractComponent<Map<String, Object>,Transaction>{

        /** @see AbstractComponent#AbstractComponent(Configuration,com.brirodor.server.service.component.Component) */
        private SimVariables2Transaction(final Configuration config, final Component<Transaction, ?, ?> child) {
            // The child receives each built transaction and is reached through mChild.
            super(config, child);
        }


        /**
         * Builds one SimulationTransaction per row and sets each column value by its column name,
         * then passes it to the child. Setting trx to null marks that the child took it over; if
         * setting a value or the child's request throws, the finally block terminates the
         * transaction.
         */
        @Override
        public void request(final Map<String, Object> aSendable) throws ComponentException {
            Transaction trx = new SimulationTransaction(mSimCucPool);
            try{
                for(final Map.Entry<String, Object> entry : aSendable.entrySet()){
                    trx.set(entry.getKey(), entry.getValue());
                }

                mChild.request(trx);
                trx = null;
            }finally{
                if(trx != null){
                    trx.terminate();
                }
            }
        }

        /**
         * Store transactions and terminate.
         */
        @Override
        public void response(final Transaction trx) {
            // Updates the counters from the transaction's values, then terminates it, since it is
            // no longer needed.
            processResult(trx.getValues());
            trx.terminate();
        }
    }
}
