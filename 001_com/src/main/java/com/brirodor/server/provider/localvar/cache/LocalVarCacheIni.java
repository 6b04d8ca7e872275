/*
 * Reads and validates the LocalVar section of a Configuration in the constructor and then only
 * hands the results out through getters. The constructor loads the configured LocalVarObject
 * implementation by reflection and checks the key length against that type. It then fills a
 * LocalVarCacheBackupCfg, checks the reuse and retention settings, and collects the integer-named
 * entries as data paths with the index path appended last. Any missing or out-of-range value
 * aborts construction with a ConfigurationException, so a constructed instance has passed every
 * check.
 */
package com.brirodor.server.provider.localvar.cache;

import com.elsatra.common.SysTool;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Vector;

/**
 * LocalVarCache configuration parameters.
 */
public class LocalVarCacheIni {

	public static final String	LV_OBJECT			= "LocalVarObject";

	public static final String	KEY_LEN				= "KeyLen";

	public static final String	LV_LEN				= "LocalVarLen";

	public static final String	LV_CHARSET			= "LocalVarCharset";

	public static final String	ENTRIES_PER_FILE	= "EntriesPerFile";

	public static final String	INDEX_PATH			= "IndexPath";

	public static final String	BACKUP_PATH			= "BackupPath";

	public static final String	BACKUP_SIZE			= "BackupSize";

	public static final String	BACKUP_ZIP			= "BackupZip";

	public static final String	BACKUP_BUFFER		= "BackupBuffer";

	public static final String	REUSE_THREADS		= "ReuseThreads";

	public static final String	REUSE_SLEEP_SECONDS	= "ReuseSleepSeconds";

	public static final String	REUSE_TIME			= "ReuseTime";

	public static final String	REUSE_ENTRY_COUNT	= "ReuseEntryCount";

	public static final String	DAYS_IN_CACHE		= "DaysInCache";

	public static final String	REORG_TIME			= "ReorgTime";

	private final LocalVarObject			mLocalVarObject;

	private final int						mKeyLen;

	private final int						mLocalVarLen;

	private final String					mLocalVarCharset;

	private final int						mEntriesPerFile;

	private final String[]					mDataPath;

	private final LocalVarCacheBackupCfg	mBackupCfg			= new LocalVarCacheBackupCfg();

	private final int						mReuseThreads;

	private final long						mReuseSleepSeconds;

	private final String					mReuseTime;

	private final int						mReuseEntryCount;

	private final long						mDaysInCache;

	private final String					mReorgTime;

	/**
	 * Construct a LocalVarCache configuration.
	 * @param pCfg a {@link Configuration} object.
	 * @throws ConfigurationException if the configuration file contains an error.
	 */
	public LocalVarCacheIni(final Configuration pCfg) throws ConfigurationException {
		// The section has to exist before any value is read; otherwise every required lookup below
		// would fail with a less specific message.
		if (!pCfg.existsSection())
			throw new ConfigurationException("LocalVar section is required");
		String	lLocalVarObjectName = pCfg.getTrimmedRequiredValue(LV_OBJECT);
		try {
			// The class name is built by replacing the simple name in LocalVarObject's full name,
			// so the configured value must name a class in this package with a public no-argument
			// constructor; e.g. "LocalVarString" loads
			// com.brirodor.server.provider.localvar.cache.LocalVarString.
			mLocalVarObject = (LocalVarObject) (Class.forName(LocalVarObject.class.getName().replace(LocalVarObject.class.getSimpleName(), lLocalVarObjectName)).getConstructor().newInstance());
		}
		catch (final ClassNotFoundException e) {
			// Each reflective failure is turned into the same ConfigurationException naming the
			// parameter and the configured value, so callers only have to handle one exception
			// type.
			throw new ConfigurationException("invalid " + pCfg.getParameter(LV_OBJECT) + ": " + lLocalVarObjectName);
		}
		catch (final NoSuchMethodException e) {
			throw new ConfigurationException("invalid " + pCfg.getParameter(LV_OBJECT) + ": " + lLocalVarObjectName);
		}
		catch (final IllegalArgumentException e) {
			throw new ConfigurationException("invalid " + pCfg.getParameter(LV_OBJECT) + ": " + lLocalVarObjectName);
		}
		catch (final SecurityException e) {
			throw new ConfigurationException("invalid " + pCfg.getParameter(LV_OBJECT) + ": " + lLocalVarObjectName);
		}
		catch (final InstantiationException e) {
			throw new ConfigurationException("invalid " + pCfg.getParameter(LV_OBJECT) + ": " + lLocalVarObjectName);
		}
		catch (final IllegalAccessException e) {
			throw new ConfigurationException("invalid " + pCfg.getParameter(LV_OBJECT) + ": " + lLocalVarObjectName);
		}
		catch (final InvocationTargetException e) {
			throw new ConfigurationException("invalid " + pCfg.getParameter(LV_OBJECT) + ": " + lLocalVarObjectName);
		}
		// KeyLen is optional and defaults to 0; only negative values are rejected here, and the
		// type checks below decide whether 0 is allowed.
		mKeyLen = pCfg.getValue(KEY_LEN, 0);
		if (mKeyLen < 0)
			throw new ConfigurationException("invalid " + pCfg.getParameter(KEY_LEN) + ": " + mKeyLen);
		// LocalVarString writes every key padded to KeyLen bytes, so it needs a positive maximum.
		// LocalVarLong always writes a fixed 8-byte key, so KeyLen must stay 0. For example,
		// LocalVarString with KeyLen missing gives 0 and is rejected.
		if (mLocalVarObject instanceof LocalVarString && mKeyLen == 0)
			throw new ConfigurationException("invalid " + KEY_LEN + " configuration entry for object: " + LocalVarString.class.getSimpleName());
		if (mLocalVarObject instanceof LocalVarLong && mKeyLen != 0)
			throw new ConfigurationException("invalid " + KEY_LEN + " configuration entry for object: " + LocalVarLong.class.getSimpleName());
		// LocalVarLen is required and must be at least 1.
		mLocalVarLen = pCfg.getRequiredIntValue(LV_LEN);
		if (mLocalVarLen <= 0)
			throw new ConfigurationException("invalid " + pCfg.getParameter(LV_LEN) + ": " + mLocalVarLen);
		mLocalVarCharset = pCfg.getTrimmedValue(LV_CHARSET);
		mEntriesPerFile = pCfg.getRequiredIntValue(ENTRIES_PER_FILE);
		if (mEntriesPerFile <= 0)
			throw new ConfigurationException("invalid " + pCfg.getParameter(ENTRIES_PER_FILE) + ": " + mEntriesPerFile);
		mBackupCfg.mPath = pCfg.getTrimmedValue(BACKUP_PATH);
		// BackupSize and BackupBuffer default to 0 when absent; only negative values are rejected.
		mBackupCfg.mEntriesPerFile = pCfg.getValue(BACKUP_SIZE, 0);
		if (mBackupCfg.mEntriesPerFile < 0)
			throw new ConfigurationException("invalid " + pCfg.getParameter(BACKUP_SIZE) + ": " + mBackupCfg.mEntriesPerFile);
		mBackupCfg.mIsZip = pCfg.getValue(BACKUP_ZIP, false);
		mBackupCfg.mBufferSize = pCfg.getValue(BACKUP_BUFFER, 0);
		if (mBackupCfg.mBufferSize < 0)
			throw new ConfigurationException("invalid " + pCfg.getParameter(BACKUP_BUFFER) + ": " + mBackupCfg.mBufferSize);
		mReuseThreads = pCfg.getValue(REUSE_THREADS, 0);
		if (mReuseThreads < 0)
			throw new ConfigurationException("invalid " + pCfg.getParameter(REUSE_THREADS) + ": " + mReuseThreads);
		mReuseTime = pCfg.getTrimmedValue(REUSE_TIME);
		mReuseSleepSeconds = pCfg.getValue(REUSE_SLEEP_SECONDS, 0);
		// Reuse threads need a schedule, either a ReuseTime or a positive ReuseSleepSeconds. For
		// example, ReuseThreads=2 with no ReuseTime and ReuseSleepSeconds=0 is rejected. With
		// ReuseThreads=0, neither setting is checked.
		if (mReuseThreads > 0 && mReuseTime == null && mReuseSleepSeconds <= 0L)
			throw new ConfigurationException("invalid " + pCfg.getParameter(REUSE_SLEEP_SECONDS));
		mReuseEntryCount = pCfg.getValue(REUSE_ENTRY_COUNT, 0);
		if (mReuseEntryCount < 0)
			throw new ConfigurationException("invalid " + pCfg.getParameter(REUSE_ENTRY_COUNT) + ": " + mReuseEntryCount);
		// DaysInCache defaults to 1 day and must be positive.
		mDaysInCache = pCfg.getValue(DAYS_IN_CACHE, 1);
		if (mDaysInCache <= 0L)
			throw new ConfigurationException("invalid " + pCfg.getParameter(DAYS_IN_CACHE) + ": " + mDaysInCache);
		mReorgTime = pCfg.getTrimmedValue(REORG_TIME);
		final String			lIndexPath = pCfg.getTrimmedRequiredValue(INDEX_PATH);
		final Vector<String>	lPaths = new Vector<String>(5, 5);
		int						lEntries;
		// Every entry whose key parses as an int becomes a data path, with its value passed
		// through SysTool.trim2Null. Keys that are not numbers, such as IndexPath, fall into the
		// NumberFormatException catch and are skipped. Paths are kept in the order getEntries
		// returns them, not sorted by their number.
		for (final Map.Entry<String, String> lEntry : pCfg.getEntries())
			try {
				lEntries = Integer.parseInt(lEntry.getKey());
				if (lEntries < 0)
					throw new ConfigurationException("invalid ini file entry: " + lEntry.getKey());
				lPaths.add(SysTool.trim2Null(lEntry.getValue()));
			}
			catch (final NumberFormatException e) {
				// No number: ignore
			}
		lEntries = lPaths.size();
		// At least one numbered data path is required in addition to IndexPath.
		if (lEntries == 0)
			throw new ConfigurationException("no entries for " + pCfg.getParameter(INDEX_PATH));
		// The array is one slot longer than the data paths so the index path can sit last. For
		// example, entries 0=/a and 1=/b with IndexPath=/idx give {"/a", "/b", "/idx"}, assuming
		// getEntries returns 0 before 1.
		mDataPath = new String[lEntries + 1];
		for (int bx = 0; bx < lEntries; bx++)
			mDataPath[bx] = lPaths.get(bx);
		mDataPath[lEntries] = lIndexPath;
	}

	/**
	 * @return the local variable.
	 */
	public LocalVarObject getLocalVarObject() {
		return mLocalVarObject;
	}

	/**
	 * @return Returns the key length.
	 */
	public int getKeyLen() {
		// The constructor already rejects negative values, so this clamp returns mKeyLen
		// unchanged: 0 for LocalVarLong and the configured maximum for LocalVarString.
		return mKeyLen > 0 ? mKeyLen : 0;
	}

	/**
	 * @return Returns the backup configuration.
	 */
	public LocalVarCacheBackupCfg getBackupCfg() {
		// The stored instance is returned rather than a copy, so changes made to its fields by a
		// caller are seen by every later caller.
		return mBackupCfg;
	}

	/**
	 * @return Returns the local variable length.
	 */
	public int getLocalVarLen() {
		return mLocalVarLen;
	}

	/**
	 * @return Returns the local variable character set.
	 */
	public String getLocalVarCharset() {
		return mLocalVarCharset;
	}

	/**
	 * @return Returns the number of entries per file.
	 */
	public int getEntriesPerFile() {
		return mEntriesPerFile;
	}

	/**
	 * @return Returns the data paths.
	 */
	public String[] getDataPath() {
		// A copy is returned so callers cannot replace entries in the stored array. The last
		// element is the index path and the elements before it are the data paths.
		final String[] lResult = new String[mDataPath.length];
		System.arraycopy(mDataPath, 0, lResult, 0, lResult.length);
		return lResult;
	}

	/**
	 * @return Returns the number of reuse threads.
	 */
	public int getReuseThreads() {
		return mReuseThreads;
	}

	/**
	 * @return Returns the reuse sleep seconds.
	 */
	public long getReuseSleepSeconds() {
		return mReuseSleepSeconds;
	}

	/**
	 * @return Returns the time, when the reuse of the entries starts.
	 */
	public String getReuseTime() {
		return mReuseTime;
	}

	/**
	 * @return Returns the entry count to reuse.
	 */
	public int getReuseEntryCount() {
		return mReuseEntryCount;
	}

	/**
	 * @return Returns the number of days to keep the data in the cache.
	 */
	public long getDaysInCache() {
		return mDaysInCache;
	}

	/**
	 * @return Returns the time when the index reorganization should start.
	 */
	public String getReorgTime() {
		return mReorgTime;
	}
}
