/*
 * Reads the database plugin's settings from a PluginConfiguration, on top of the database section
 * selected by the required "Database" parameter. Every rule that links two or more parameters is
 * checked once in the constructor, and any violation aborts construction with a
 * ConfigurationException. The getters then hand out the stored values without further checks. An
 * optional create file is read into a list of lines that skips comment lines.
 */
package com.brirodor.server.plugin.database;

import com.brirodor.server.database.DatabaseConfiguration;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.plugin.database.Database.TableType;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class DatabasePluginCfg extends DatabaseConfiguration
{
	public static final String CFG_INFIX = "Infix";
	public static final String CFG_ONE_TABLE = "OneTable";
	private static final String CFG_DATABASE = "Database";
	private static final String CFG_CREATE_FILE = "CreateFile";
	private static final String CFG_DROP_NEW_COLUMNS = "DropNewColumns";
	private static final String CFG_SYNC_MODE = "SyncMode";
	private static final String CFG_SYSTEM_KEY = "SystemKey";
	private static final String CFG_MARK_LAST_KEY = "MarkLastKey";
	private static final String CFG_INCLUDE = "Include";
	private static final String CFG_EXCLUDE = "Exclude";
	private static final String CFG_TABLE_DATE_COL = "TableDateCol";
	private static final String CFG_CASE_TRIGGER = "CaseTrigger";
	private static final String CFG_CASE_TRIGGER_VALUE = "CaseTriggerValue";
	private static final String CFG_TABLE_TYPE = "TableType";
	private static final String CFG_TIMESTAMPVARIABLE = "TimestampVariable";
	private static final String CFG_QUEUE_UPPER_BOUND = "QueueUpperBound";
	private static final String CFG_QUEUE_LOWER_BOUND = "QueueLowerBound";
	private static final String CFG_QUEUE_WARN_INTERVAL = "QueueWarnInterval";
	private static final String CFG_QUEUE_THREAD_COUNT = "QueueThreadCount";
	
	private final String mName;
	private final String mServerProject;
	private final String[] mCreateFileLines;
	private final boolean mDropNewColumns;
	private final boolean mOneTable;
	private final boolean mSyncMode;
	private final String mSystemKey;
	private final String mMarkLastKey;
	private final String[] mInclude;
	private final String[] mExclude;
	private final String mTabDateCol;
	private final String mCaseTrigger;
	private final double mCaseTriggerValue;
	private final TableType mTableType;
	private final String mInfix;
	private final String mTimestampVar;
	private final int mQueueUpperBound;
	private final int mQueueLowerBound;
	private final int mQueueWarnInterval;
	private final int mQueueThreadCount;
	
	DatabasePluginCfg(PluginConfiguration cfg) throws DatabaseException, ConfigurationException
	{
		// The database section is looked up by the required "Database" name; a DatabaseException
		// from the factory propagates to the caller.
		super(DatabaseFactory.getDatabaseSection(cfg.getTrimmedRequiredValue(CFG_DATABASE)));
		mName = cfg.getPluginName();
		mServerProject = cfg.getServerProject();
		mSystemKey = cfg.getTrimmedRequiredValue(CFG_SYSTEM_KEY);
		try
		{
			// CreateFile is optional; read failures such as a missing file are reported as a
			// ConfigurationException naming the parameter.
			mCreateFileLines = readCreateFile(cfg.getTrimmedValue(CFG_CREATE_FILE));
		}
		catch (IOException e)
		{
			throw new ConfigurationException("invalid "+cfg.getParameter(CFG_CREATE_FILE)+": "+e.getMessage());
		}
		mDropNewColumns = cfg.getValue(CFG_DROP_NEW_COLUMNS, false);
		mOneTable = cfg.getValue(CFG_ONE_TABLE, false);
		mSyncMode = cfg.getValue(CFG_SYNC_MODE, false);
		mMarkLastKey = cfg.getTrimmedValue(CFG_MARK_LAST_KEY);
		// MarkLastKey is accepted only together with OneTable=true; for example, OneTable unset
		// with MarkLastKey set is rejected.
		if (mMarkLastKey != null && ! mOneTable)
		{
			throw new ConfigurationException("invalid "+cfg.getParameter(CFG_MARK_LAST_KEY)+": could only be defined if '"+CFG_ONE_TABLE+"' is set to true");
		}
		// The DELETE checks below and the consumed-variable loop in DatabasePlugin read these
		// arrays without a null check.
		mInclude = cfg.getTrimmedCsvValues(CFG_INCLUDE);
		mExclude = cfg.getTrimmedCsvValues(CFG_EXCLUDE);
		mTabDateCol = cfg.getTrimmedValue(CFG_TABLE_DATE_COL);
		mCaseTrigger = cfg.getTrimmedValue(CFG_CASE_TRIGGER);
		try
		{
			// TableType defaults to APPEND and must match an enum constant name exactly, since
			// valueOf is case-sensitive; an unknown name becomes a ConfigurationException.
			mTableType = TableType.valueOf(cfg.getTrimmedValue(CFG_TABLE_TYPE, TableType.APPEND.name()));
		}
		catch (IllegalArgumentException e)
		{
			throw new ConfigurationException("invalid "+cfg.getParameter(CFG_TABLE_TYPE));
		}
		mInfix = cfg.getTrimmedValue(CFG_INFIX);
		mTimestampVar = cfg.getTrimmedValue(CFG_TIMESTAMPVARIABLE);
		// CaseTriggerValue is required only when CaseTrigger is set; otherwise it is fixed at 0.
		mCaseTriggerValue = mCaseTrigger == null ? 0 : cfg.getRequiredDoubleValue(CFG_CASE_TRIGGER_VALUE);
		// Both queue bounds default to 0 and must be non-negative, with lower <= upper; for
		// example, upper=100 with lower=50 passes, while lower=150 is rejected.
		mQueueUpperBound = cfg.getValue(CFG_QUEUE_UPPER_BOUND, 0);
		if (mQueueUpperBound < 0)
		{
			throw new ConfigurationException("invalid "+cfg.getParameter(CFG_QUEUE_UPPER_BOUND));
		}
		mQueueLowerBound = cfg.getValue(CFG_QUEUE_LOWER_BOUND, 0);
		if (mQueueLowerBound < 0)
		{
			throw new ConfigurationException("invalid "+cfg.getParameter(CFG_QUEUE_LOWER_BOUND));
		}
		if (mQueueLowerBound > mQueueUpperBound)
		{
			throw new ConfigurationException("invalid "+cfg.getParameter(CFG_QUEUE_LOWER_BOUND)+": could not be greater than parameter '"+CFG_QUEUE_UPPER_BOUND+"'");
		}
		// The warn interval defaults to 10000 and is compared with the upper bound only when that
		// bound is positive. With the default bound of 0, the default interval passes. With
		// upper=5000, the interval must be lowered to 5000 or less, because an equal value is
		// accepted.
		mQueueWarnInterval = cfg.getValue(CFG_QUEUE_WARN_INTERVAL, 10000);
		if (mQueueWarnInterval < 0)
		{
			throw new ConfigurationException("invalid "+cfg.getParameter(CFG_QUEUE_WARN_INTERVAL));
		}
		if (mQueueUpperBound > 0 && mQueueWarnInterval > mQueueUpperBound)
		{
			throw new ConfigurationException("invalid "+cfg.getParameter(CFG_QUEUE_WARN_INTERVAL)+": must be smaller than parameter '"+CFG_QUEUE_UPPER_BOUND+"'");
		}
		// The default thread count is 0 in sync mode and 1 otherwise; an explicit 0 is accepted
		// only in sync mode.
		mQueueThreadCount = cfg.getValue(CFG_QUEUE_THREAD_COUNT, mSyncMode ? 0 : 1);
		if (mQueueThreadCount < 0)
		{
			throw new ConfigurationException("invalid "+cfg.getParameter(CFG_QUEUE_THREAD_COUNT));
		}
		if (mQueueThreadCount == 0 && ! mSyncMode)
		{
			throw new ConfigurationException("invalid "+cfg.getParameter(CFG_QUEUE_THREAD_COUNT)+": must be greater than zero if not in SyncMode");
		}
	
		// For DELETE, Include, Exclude and CaseTrigger must all be unset.
		if (mTableType == TableType.DELETE)
		{
			// additional cfg parameters not supported by table type DELETE:
			if(mInclude.length > 0)
			{
				throw new ConfigurationException("invalid "+cfg.getParameter(CFG_INCLUDE)+": could not be defined if '"+CFG_TABLE_TYPE+"' is set to "+TableType.DELETE);
			}
			if(mExclude.length > 0)
			{
				throw new ConfigurationException("invalid "+cfg.getParameter(CFG_EXCLUDE)+": could not be defined if '"+CFG_TABLE_TYPE+"' is set to "+TableType.DELETE);
			}
			if(mCaseTrigger != null)
			{
				throw new ConfigurationException("invalid "+cfg.getParameter(CFG_CASE_TRIGGER)+": could not be defined if '"+CFG_TABLE_TYPE+"' is set to "+TableType.DELETE);
			}
		}
	}
	
	String getName()
	{
		return mName;
	}
	
	String getServerProject()
	{
		return mServerProject;
	}
	
	String[] getCreateFileLines()
	{
		return mCreateFileLines;
	}
	
	boolean isDropNewColumns()
	{
		return mDropNewColumns;
	}
	
	boolean isOneTable()
	{
		return mOneTable;
	}
	
	boolean isSyncMode()
	{
		return mSyncMode;
	}
	
	String getSystemKey()
	{
		return mSystemKey;
	}
	
	String getMarkLastKey()
	{
		return mMarkLastKey;
	}
	
	String[] getInclude()
	{
		return mInclude;
	}
	
	String[] getExclude()
	{
		return mExclude;
	}
	
	String getTabDateCol()
	{
		return mTabDateCol;
	}
	
	String getCaseTrigger()
	{
		return this.mCaseTrigger;
	}

	double getCaseTriggerValue()
	{
		return this.mCaseTriggerValue;
	}

	TableType getTableType()
	{
		return mTableType;
	}
	
	String getInfix()
	{
		return mInfix;
	}
	
	String getTimestampVar()
	{
		return mTimestampVar;
	}
	
	int getQueueUpperBound()
	{
		return mQueueUpperBound;
	}
	
	int getQueueLowerBound()
	{
		return mQueueLowerBound;
	}
	
	int getQueueWarnInterval()
	{
		return mQueueWarnInterval;
	}
	
	int getQueueThreadCount()
	{
		return mQueueThreadCount;
	}
	
	/**
	 * Returns null when no file name is configured. Lines whose first character is '#' are
	 * skipped, but an indented '#' line is kept. FileReader decodes with the platform default
	 * charset.
	 */
	private String[] readCreateFile(String createFileName) throws IOException
	{
		if (createFileName == null)
		{
			return null;
		}
		List<String> lines = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new FileReader(createFileName));
		try
		{
			String line = null;
			while ((line = br.readLine()) != null)
			{
				if (!line.startsWith("#"))
				{
					lines.add(line);
				}
			}
		}
		finally
		{
			// Closing in finally releases the file even when readLine throws.
			br.close();
		}
		// A file holding only comment lines, or no lines at all, yields null, the same result as
		// when no file is configured.
		return lines.isEmpty() ? null : lines.toArray(new String[0]);
	}
}
