package com.brirodor.server.rsc.command.bulksimulation.definition;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.DatabaseConfiguration;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.database.DatabaseUtils;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.project.ServerProject;
import com.brirodor.server.project.ServerProjectPool;
import com.brirodor.server.project.ServerProjectPoolEvent;
import com.brirodor.server.project.ServerProjectPoolEventListener;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * This class stores the properties parsed from an XML profile for one bulk
 * simulation configuration.
 */
public class BulkSimulationCfg implements ServerProjectPoolEventListener {

    // logger for this class
    private static final Logger LOG
	    = Logger.getLogger(BulkSimulationCfg.class);

    /** Profile entry name: server project */
    private static final String CFG_PROJECT = "Project";

    /** Profile entry name: CUC name */
    private static final String CFG_CUC = "Cuc";

    /** Profile entry name: remote database */
    private static final String CFG_DATABASE = "Database";

    /** Profile entry name: table name infix */
    private static final String CFG_INFIX = "Infix";

    /** Profile entry name: one shared table */
    private static final String CFG_ONE_TABLE = "OneTable";

    /** Profile entry name: included simulations */
    private static final String CFG_INCLUDE = "Include";

    /** Profile entry name: simulation name */
    private static final String CFG_NAME = "Name";

    /** Profile entry name: directory for console output */
    private static final String CFG_BASE_DIR = "BaseDir";

    /** Profile entry name: maximum of values in top most reported group by */
    private static final String CFG_TOP_REPORTED_GROUPBY
	    = "TopReportedGroupByValues";

    /** Profile entry name: client id variable */
    private static final String CFG_CLIENT_ID_VAR
	    = "ClientIdVar";

    /** Profile entry name: which character set to use for reports */
    private static final String CFG_REPORT_CHARSET = "ReportCharset";

    /** Profile entry name: enable this simulation or not */
    static final String CFG_ENABLE = "Enable";

    /** Profile section name */
    private final String mSectionName;

    /** Whether to enable this simulation or not */
    private final boolean mEnable;

    /** Directory for console output */
    private final File mBaseDir;

    /** Simulation name */
    private final String mName;

    /** Server project */
    private final String mServerProject;

    /** CUC name */
    private final String mCucName;

    /** Remote database */
    private final DatabaseConfiguration mDatabaseCfg;

    /** Database table name infix */
    private final String mInfix;

    /** All years in one database table */
    private final boolean mOneTable;

    /** Included simulations */
    private final String[] mInclude;

    /**
     * How many values will appear up in the report in the top-most group by
     */
    private final int mTopReportedGroupByValues;

    /**
     * Client id variable name
     */
    private final String mClientIdVar;

    /** Which character set to use for reports */
    private final Charset mReportCharset;

    /**
     * Public constructor.
     *
     * @param cfg the profile section with all simulation configuration entries
     * @throws ConfigurationException if the XML profile contains invalid
     *         entries
     * @throws InterruptedException if the profile task was interrupted and the
     *         parsing of the profile was cancelled
     */
    BulkSimulationCfg(Configuration cfg)
	    throws ConfigurationException, InterruptedException {
	mEnable = cfg.getValue(CFG_ENABLE, false);
	if (!mEnable) {
	    mSectionName = null;
	    mServerProject = null;
	    mCucName = null;
	    mDatabaseCfg = null;
	    mInfix = null;
	    mOneTable = false;
	    mInclude = null;
	    mTopReportedGroupByValues = 0;
	    mClientIdVar = null;
	    mName = null;
	    mBaseDir = null;
	    mReportCharset = null;
	    return;
	}
	mSectionName = cfg.getSectionName();
	String cucName = cfg.getTrimmedRequiredValue(CFG_CUC);
	if (cucName.length() >= 2 && cucName.startsWith("\"")
		&& cucName.endsWith("\"")) {
	    if (cucName.length() == 2) {
		throw new ConfigurationException("invalid "
			+ cfg.getParameter(CFG_CUC) + ": " + cucName);
	    }
	    mCucName = cucName.substring(1, cucName.length() - 1);
	} else {
	    mCucName = cucName;
	}
	mInfix = cfg.getTrimmedValue(CFG_INFIX);
	mOneTable = cfg.getValue(CFG_ONE_TABLE, false);
	mInclude = cfg.getTrimmedCsvValues(CFG_INCLUDE);
	mTopReportedGroupByValues = cfg.getValue(CFG_TOP_REPORTED_GROUPBY, 0);
	if (mTopReportedGroupByValues < 0) {
	    throw new ConfigurationException("invalid "
		    + cfg.getParameter(CFG_TOP_REPORTED_GROUPBY)
		    + ": " + mTopReportedGroupByValues);
	}
	mClientIdVar = cfg.getTrimmedValue(CFG_CLIENT_ID_VAR);
	String charsetName = cfg.getTrimmedValue(CFG_REPORT_CHARSET);
	try {
	    mReportCharset = charsetName == null ? Charset.defaultCharset()
		    : Charset.forName(charsetName);
	} catch (IllegalArgumentException e) {
	    throw new ConfigurationException("invalid "
		    + cfg.getParameter(CFG_REPORT_CHARSET) + ": " + charsetName);
	}
	String projectName = cfg.getTrimmedRequiredValue(CFG_PROJECT);
	if (projectName.length() >= 2 && projectName.startsWith("\"")
		&& projectName.endsWith("\"")) {
	    if (projectName.length() == 2) {
		throw new ConfigurationException("invalid "
			+ cfg.getParameter(CFG_PROJECT) + ": "
			+ projectName);
	    }
	    mServerProject
		    = projectName.substring(1, projectName.length() - 1);
	} else {
	    mServerProject = projectName;
	}
	if (!ServerProjectPool.getInstance().exists(mServerProject)) {
	    throw new ConfigurationException("invalid "
		    + cfg.getParameter(CFG_PROJECT)
		    + ": Server project '" + mServerProject + "' not found");
	}
	AbstractDatabase database = null;
	try {
	    // test database connection
	    mDatabaseCfg = new DatabaseConfiguration(DatabaseFactory.
		    getDatabaseSection(cfg.getTrimmedRequiredValue(
			CFG_DATABASE)));
	    LOG.log(LogCode.DBG_INFO, "[" + mSectionName
		    + "] test database connection");
	    database = DatabaseFactory.getInstance(mDatabaseCfg);
	} catch (DatabaseException e) {
	    throw new ConfigurationException("invalid "
		    + cfg.getParameter(CFG_DATABASE)
		    + ": " + e.getMessage());
	} finally {
	    if (database != null) {
		database.terminate();
	    }
	}
	mName = cfg.getTrimmedValue(CFG_NAME, mCucName + "/"
		+ mDatabaseCfg.getGuiName() + "/" + DatabaseUtils.
		getTableNameTemplate(mInfix, mOneTable));
	try {
	    String base = "sim/" + mName;
	    StringBuilder buffer = new StringBuilder(base.length());
	    for (int i = 0; i < base.length(); i++) {
		char c = base.charAt(i);
		if (c != ' ' && c != '(' && c != ')' && c != '/'
			&& c != '_' && (c < '0' || c > '9')
			&& (c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
		    buffer.append('_');
		} else {
		    buffer.append(c);
		}
	    }
	    mBaseDir = SysTool.ensureDirectory(cfg.getTrimmedValue(CFG_BASE_DIR,
		    buffer.toString()));
	} catch (FileManagementException e) {
	    throw new ConfigurationException("invalid "
		    + cfg.getParameter(CFG_BASE_DIR)
		    + ": " + e.getMessage());
	}

	ServerProjectPool.addEventListener(this);
    }

    /**
     * This method must be called when the simulation pool terminates.
     */
    void terminate() {
	if (mServerProject != null) {
	    ServerProjectPool.removeEventListener(this);
	}
    }

    /**
     * Returns whether the simulation is enabled or not.
     *
     * @return whether the simulation is enabled or not
     */
    public boolean isEnabled() {
	return mEnable;
    }

    /**
     * Returns the profile section name.
     *
     * @return the profile section name
     */
    public String getSectionName() {
	return mSectionName;
    }

    public File getBaseDir() {
	return mBaseDir;
    }

    /**
     * Returns the simulation name.
     *
     * @return the simulation name
     */
    public String getName() {
	return mName;
    }

    /**
     * Returns the server project that should be used by this simulation.
     *
     * @return the server project that should be used by this simulation
     */
    public String getServerProject() {
	return mServerProject;
    }

    /**
     * Returns the CUC name.
     *
     * @return the CUC name
     */
    public String getCucName() {
	return mCucName;
    }

    /**
     * Returns the database configuration used by this simulation.
     *
     * @return the database configuration used by this simulation
     */
    public DatabaseConfiguration getDatabaseCfg() {
	return mDatabaseCfg;
    }

    /**
     * Returns the database table infix.
     *
     * @return the database table infix
     */
    public String getInfix() {
	return mInfix;
    }

    /**
     * Returns whether all years should be stored in one database table.
     *
     * @return whether all years should be stored in one database table
     */
    public boolean getOneTable() {
	return mOneTable;
    }

    /**
     * Returns Simulation includes
     *
     * @return the included simulation names
     */
    public String[] getInclude() {
	return mInclude;
    }

    /**
     * Returns how many values will appear up in the report in the top-most
     * group by.
     *
     * @return how many values will appear up in the report in the top-most
     *         group by
     */
    public int getTopReportedGroupByValues() {
	return mTopReportedGroupByValues;
    }

    /**
     * Returns the client id variable name.
     *
     * @return the client id variable name
     */
    public String getClientIdVar() {
	return mClientIdVar;
    }

    /**
     * Returns which character set to use for reports.
     *
     * @return which character set to use for reports
     */
    public Charset getReportCharset() {
	return mReportCharset;
    }

    @Override
    public void onEvent(ServerProjectPoolEvent event,
	    Map<String, ServerProject> serverProjects) throws EventException {
	switch (event) {
	case BEFORE_UPDATE:
	    if (!serverProjects.containsKey(mServerProject)) {
		throw new EventException("the server project '"
			+ mServerProject + "' is used by ["
			+ mSectionName + "] and cannot be deleted");
	    }
	    break;

	default:
	    // do nothing
	}
    }
}
