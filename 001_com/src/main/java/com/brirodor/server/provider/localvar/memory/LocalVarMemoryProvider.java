package com.brirodor.server.provider.localvar.memory;

import com.elsatra.FormatedDateTime;
import com.elsatra.common.FileManagementException;
import com.elsatra.common.MemorySize;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.process.AbstractProcess;
import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.server.provider.localvar.AbstractLocalVarProvider;
import com.brirodor.server.provider.localvar.LocalVarException;
import com.brirodor.shared.compression.Compressor;
import com.brirodor.shared.compression.CompressorException;
import com.brirodor.shared.compression.CompressorFactory;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In-memory provider for local variables properties.
 */
public class LocalVarMemoryProvider extends AbstractLocalVarProvider {

    /** Logger. */
    private static final Logger LOG = Logger.getLogger(LocalVarMemoryProvider.class);

    /** Entries older than that number of days are dropped when loading, restoring or saving the cache (0 keeps them forever). */
    private static final String CFG_DAYS_IN_MEMORY = "DaysInMemory";
    /** If set, backup the cache to file by this directory. */
    private static final String CFG_BACKUP_DIR = "BackupDir";
    /** If set, backup the cache to file at these times. At least one of CFG_BACKUP_TIME and
     *  CFG_BACKUP_SCHEDULER must be set if CFG_BACKUP_DIR is set. */
    private static final String CFG_BACKUP_TIME = "BackupTime";
    /** If set, backup the cache to file whenever the scheduler is active.
     *  At least one of CFG_BACKUP_TIME and CFG_BACKUP_SCHEDULER must be set if CFG_BACKUP_DIR is set. */
    private static final String CFG_BACKUP_SCHEDULER = "BackupScheduler";
    /** If set along with CFG_BACKUP_SCHEDULER, offset the cache backups to disk. */
    private static final String CFG_BACKUP_SCHEDULER_OFFSET = "BackupSchedulerOffset";
    /** If set, disable incremental backups. */
    private static final String CFG_DISABLE_INCREMENTAL_BACKUP = "DisableIncrementalBackup";
    /** Local variable charset. */
    public static final String CFG_LOCAL_VAR_CHARSET = "LocalVarCharset";
    /** How many threads can concurrently write to the cache (default: 100 threads). */
    private static final String CFG_CONCURRENCY_LEVEL = "ConcurrencyLevel";
    /** Number of keys in near cache (disabled if 0: no keys cached). */
    private static final String CFG_NEAR_CACHE_SIZE = "NearCacheSize";
    /** Cache eviction policy. */
    private static final String CFG_NEAR_CACHE_EVICTION_POLICY = "NearCacheEvictionPolicy";

    /** Default charset. */
    public static final String DEF_LOCAL_VAR_CHARSET = "UTF-8";

    /** Default concurrency level. */
    private static final int DEF_CONCURRENCY_LEVEL = 100;

    /** Default initial capacity. */
    private static final int DEF_INITIAL_CAPACITY = 10000;

    /** Buffer size. */
    private static final int BUFFER_SIZE = 1048576; // 1MB

    /** LVM data format. */
    public static final int LVM_VERSION = 3;
    /** Full XML backup file. */
    public static final String BACKUP_FILE_XML = "lvmCache.xml";
    /** Full index backup file. */
    public static final String BACKUP_FILE_IDX = "lvmCache.idx";
    /** Full data backup file. */
    public static final String BACKUP_FILE_DAT = "lvmCache.dat";
    /** Temporary extension for save. */
    private static final String TMP_EXT = ".tmp";
    /** Backup extension for save. */
    private static final String BCK_EXT = ".bck";

    /* XML properties keys. */

    /** Local variable properties. */
    public static final String XML_PROP_PROPERTIES    = "Properties";

    /** Version. */
    public static final String XML_PROP_VERSION = "Version";

    /** Number of keys. */
    private static final String XML_PROP_SIZE = "Size";

    /** Date of last backup. */
    private static final String XML_PROP_LASTBACKUP = "LastBackup";

    /** Key length. */
    private static final String XML_PROP_KEYLEN = "KeyLen";

    /** Local Variable charset (for migration only). */
    private static final String XML_PROP_LOCALVARCHARSET = "LocalVarCharset";

    /** Main cache. */
    private final ConcurrentMap<String, CacheObject> mCache;

    /** Near cache. */
    private final NearCache mNearCache;

    /** Days in memory (memory days) (0 means infinite). */
    private final int mDaysInMemory;

    /** Compressor. */
    private final Compressor mCompressor;

    /** Backup directory. */
    private final File mBackupDir;

    /** Full XML backup file. */
    private final File mBackupFileXml;

    /** Full index backup file. */
    private final File mBackupFileIdx;

    /** Full data backup file. */
    private final File mBackupFileDat;

    /** Incremental backup. */
    private final LocalVarMemoryIncrementalBackup mIncrementalBackup;

    /** Full backup scheduler. */
    private final Scheduler mFullBackupScheduler;

    /** Properties. */
    private final Properties mXmlProperties = new Properties();

    /** Full backup lock. */
    private final Object mFullBackupLock = new Object();

    /** Set to false whenever cache is saved to disk, and set to true whenever modified. Reduces HDD write. */
    private final AtomicBoolean mIsModified = new AtomicBoolean();

    /**
     * Constructor.
     *
     * @param configuration configuration
     * @throws ConfigurationException if the configuration is invalid
     * @throws InterruptedException when thread is interrupted
     */
    public LocalVarMemoryProvider(Configuration configuration) throws ConfigurationException, InterruptedException {
        super(configuration);

        LOG.log(LogCode.SRV_1220, mSection);

        // Days in memory.
        mDaysInMemory = configuration.getRequiredIntValue(CFG_DAYS_IN_MEMORY);
        if (mDaysInMemory < 0) {
            throw new ConfigurationException("invalid " + configuration.getParameter(CFG_DAYS_IN_MEMORY) + ": " + mDaysInMemory);
        }

        // Concurrency Level.
        final int concurrencyLevel = configuration.getValue(CFG_CONCURRENCY_LEVEL, DEF_CONCURRENCY_LEVEL);
        if (concurrencyLevel <= 0) {
            throw new ConfigurationException("invalid " + configuration.getParameter(CFG_CONCURRENCY_LEVEL) + ": " + concurrencyLevel);
        }

        // Near cache.
        final int nearCacheSize = configuration.getValue(CFG_NEAR_CACHE_SIZE, 0);
        if (nearCacheSize < 0) {
            throw new ConfigurationException("invalid " + configuration.getParameter(CFG_NEAR_CACHE_SIZE) + ": " + nearCacheSize);
        }
        NearCache.EvictionPolicy evictionPolicy = null;
        try {
            evictionPolicy = NearCache.EvictionPolicy.valueOf(configuration.getTrimmedValue(
                    CFG_NEAR_CACHE_EVICTION_POLICY, NearCache.EvictionPolicy.LRI.toString()).toUpperCase());
        }
        catch (IllegalArgumentException e) {
            throw new ConfigurationException("invalid " + configuration.getParameter(CFG_NEAR_CACHE_EVICTION_POLICY) + ": "
                    + configuration.getValue(CFG_NEAR_CACHE_EVICTION_POLICY));
        }
        mNearCache = nearCacheSize == 0 ? null : new NearCache(nearCacheSize, concurrencyLevel, evictionPolicy);

        // Charset.
        setCharset(configuration.getTrimmedValue(CFG_LOCAL_VAR_CHARSET, DEF_LOCAL_VAR_CHARSET));

        // Compressor.
        mCompressor = CompressorFactory.get(configuration);

        // Backup.
        final String dirPath = configuration.getTrimmedValue(CFG_BACKUP_DIR);
        if (dirPath != null) {
            try {
                mBackupDir = SysTool.ensureDirectory(dirPath);
            }
            catch (FileManagementException e) {
                throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BACKUP_DIR) + ": " + e.getMessage());
            }
            mBackupFileXml = new File(mBackupDir, BACKUP_FILE_XML);
            mBackupFileIdx = new File(mBackupDir, BACKUP_FILE_IDX);
            mBackupFileDat = new File(mBackupDir, BACKUP_FILE_DAT);

            // Check files exist together before loading cache and set initial capacity accordingly.
            if (mBackupFileIdx.exists() && !mBackupFileDat.exists()) {
                throw new ConfigurationException("found '" + mBackupFileIdx + "' but not '" + mBackupFileDat + "'");
            }
            if (mBackupFileDat.exists() && !mBackupFileIdx.exists()) {
                throw new ConfigurationException("found '" + mBackupFileDat + "' but not '" + mBackupFileIdx + "'");
            }
            if (mBackupFileIdx.exists() && !mBackupFileXml.exists()) {
                throw new ConfigurationException("found '" + mBackupFileIdx + "' and '" + mBackupFileDat
                        + "' but not '" + mBackupFileXml + "'");
            }

            // Load XML properties.
            try {
                loadXmlProperties(mBackupFileXml, mXmlProperties);
            }
            catch (IOException e) {
                throw new ConfigurationException("could not read '" + mBackupFileXml + "' because of: "
                        + SysTool.getMessageOrStackTrace(e));
            }

            // Migrate if requires.
            maybeMigrate(configuration);

            // Initial capacity.
            int previousSize;
            try {
                previousSize = Integer.parseInt(mXmlProperties.getProperty(XML_PROP_SIZE, Integer.toString(DEF_INITIAL_CAPACITY)));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("invalid value for " + XML_PROP_SIZE + " in '" + mBackupFileXml + "': "
                        + e.getMessage());
            }
            if (previousSize < 0) {
                throw new ConfigurationException("invalid value for " + XML_PROP_SIZE + " in '" + mBackupFileXml + "': "
                        + previousSize);
            }
            // We want to size the cache to match previous size + 20%
            int initialCapacity = (int) Math.ceil(previousSize * 1.2 / 0.75);

            // Instantiate in-memory cache with an initial capacity estimated up-front.
            mCache = new ConcurrentHashMap<>(initialCapacity, 0.75f, concurrencyLevel);

            // Full backup restoring.
            try {
                load();
            }
            catch (IOException e) {
                throw new ConfigurationException("could not load full backup: " + SysTool.getMessageOrStackTrace(e));
            }

            // Incremental backup.
            if (!configuration.getValue(CFG_DISABLE_INCREMENTAL_BACKUP, false)) {
                mIncrementalBackup = new LocalVarMemoryIncrementalBackup(configuration);
                // Restoring.
                try {
                    int countRestored = restore(mIncrementalBackup.load());
                    LOG.log(LogCode.SRV_1227, mSection, countRestored);
                }
                catch (IOException e) {
                    throw new ConfigurationException("unable to start incremental backup process because of: "
                            + SysTool.getMessageOrStackTrace(e));
                }
                // Start.
                mIncrementalBackup.start();
            }
            else {
                mIncrementalBackup = null; // Stop.
            }

            // Full backup scheduler.
            boolean backupSchedulerStarted = false;
            try {
                SchedulerConfiguration fullBackupSchedulerConfig = null;

                String backupScheduler = configuration.getTrimmedValue(CFG_BACKUP_SCHEDULER);
                if (backupScheduler != null) {
                    if (!configuration.getProfile().existsSection(backupScheduler)) {
                        throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BACKUP_SCHEDULER) + ": cannot find section" + " [" + backupScheduler + "]");
                    }

                    fullBackupSchedulerConfig = new SchedulerConfiguration(Configuration.valueOf(configuration.getProfile(), backupScheduler));

                    if (configuration.getValue(CFG_BACKUP_SCHEDULER_OFFSET) != null) {
                        int backupSchedulerOffset = configuration.getValue(CFG_BACKUP_SCHEDULER_OFFSET, 0);
                        try {
                            fullBackupSchedulerConfig.setPeriodOffset(backupSchedulerOffset);
                        }
                        catch (ConfigurationException e) {
                            throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BACKUP_SCHEDULER_OFFSET) + ": " + e.getMessage());
                        }
                    }
                }

                String backupTime = configuration.getTrimmedValue(CFG_BACKUP_TIME);
                if (backupTime != null) {
                    if (fullBackupSchedulerConfig == null) {
                        fullBackupSchedulerConfig = new SchedulerConfiguration(Configuration.getDefault(CFG_BACKUP_TIME));
                    }
                    try {
                        fullBackupSchedulerConfig.setScheduleTimes(backupTime);
                    }
                    catch (ConfigurationException e) {
                        throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BACKUP_TIME) + ": " + e.getMessage());
                    }
                }

                if (fullBackupSchedulerConfig == null) {
                    throw new ConfigurationException("invalid backup configuration: at least "
                            + CFG_BACKUP_TIME + " or " + CFG_BACKUP_SCHEDULER + " must be configured to enable full backups");
                }

                mFullBackupScheduler = new Scheduler(fullBackupSchedulerConfig,
                        new FullBackupProcess(), mSection + "/" + fullBackupSchedulerConfig.getName());
                mFullBackupScheduler.start();
                backupSchedulerStarted = true;
            }
            catch (SchedulerException e) {
                throw new ConfigurationException("invalid backup configuration: " + e.getMessage());
            }
            finally {
                if (!backupSchedulerStarted) {
                    if (mIncrementalBackup != null) {
                        mIncrementalBackup.terminate();
                    }
                }
            }
        }
        else {
            // Instantiate in-memory cache with an initial capacity estimated up-front.
            mCache = new ConcurrentHashMap<>(DEF_INITIAL_CAPACITY, 0.75f, concurrencyLevel);

            // Backup disabled.
            mBackupDir = null;
            mBackupFileXml = null;
            mBackupFileIdx = null;
            mBackupFileDat = null;
            mIncrementalBackup = null;
            mFullBackupScheduler = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public String get(String key) throws LocalVarException {
        if (key == null) {
            return null;
        }

        mPerformanceCounterRead.start();

        String strVal = null;

        // Near cache.
        if (mNearCache != null) {
            strVal = mNearCache.get(key);
        }

        if (strVal == null) {
            CacheObject cacheObject = mCache.get(key);
            try {
                strVal = cacheObject == null ? null : cacheObject.getStringValue();
            }
            catch (CompressorException e) {
                throw new LocalVarException("could not get value for key '" + key + "': " + e.getMessage());
            }
        }

        mPerformanceCounterRead.stop();

        return strVal;
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getBytes(String key) throws LocalVarException {
        if (key == null) {
            return null;
        }
        CacheObject cacheObject = mCache.get(key);
        try {
            return cacheObject == null ? null : cacheObject.getUncompressedBytes();
        }
        catch (CompressorException e) {
            throw new LocalVarException("could not get value for key '" + key + "': " + e.getMessage());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void put(String key, String value) throws LocalVarException, InterruptedException {
        mPerformanceCounterWrite.start();

        putBytes(key, string2Bytes(value));

        if (mNearCache != null) {
            mNearCache.put(key, value);
        }

        mPerformanceCounterWrite.stop();
    }

    /** {@inheritDoc} */
    @Override
    public void putBytes(String key, byte[] bytes) throws LocalVarException, InterruptedException {
        if (key == null) {
            return;
        }

        CacheObject cacheObject = null;
        if (bytes != null && bytes.length > 0) {
            try {
                cacheObject = new CacheObject(mCompressor, mCharset, bytes);
            }
            catch (CompressorException e) {
                throw new LocalVarException("could not store local var object for key '" + key + "':" + e.getMessage());
            }
        }

        if (cacheObject != null) {
            mCache.put(key, cacheObject);
        }
        else {
            mCache.remove(key);
        }
        if (mNearCache != null) {
            mNearCache.put(key, null);
        }
        mIsModified.set(true);

        if (mIncrementalBackup != null) {
            try {
                mIncrementalBackup.write(new KeyedCacheObject(key, cacheObject != null ? cacheObject : new CacheObject(mCompressor, mCharset, null)));
            }
            catch (LocalVarException | CompressorException e) {
                // Do not stop the cache if this error occurs. Just write it in the logs.
                // Typically, the LVM is being terminated while being used.
                LOG.log(LogCode.DBG_ERROR, "[" + mSection + "] could not write local var object for key '" + key + "' in incremental backup: " + e.getMessage());
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getLocalVarProperties() {
        return mXmlProperties.getProperty(XML_PROP_PROPERTIES);
    }

    /** {@inheritDoc} */
    @Override
    public void setLocalVarProperties(String localVarProperties) {
        if (localVarProperties != null) {
            mXmlProperties.setProperty(XML_PROP_PROPERTIES, localVarProperties);
        }
        else {
            mXmlProperties.remove(XML_PROP_PROPERTIES);
        }
        saveXmlProperties(mBackupFileXml, mXmlProperties);
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        return mCache.size();
    }

    /** {@inheritDoc} */
    @Override
    public void terminate() {

        LOG.log(LogCode.SRV_1229, mSection);

        mPerformanceCounterRead.log();
        mPerformanceCounterWrite.log();

        // Stop backups first.

        if (mFullBackupScheduler != null) {
            // 1.- Stops and waits until the full backup has completed.
            // This may take a while depending on the full backup defined schedule, but
            // given that the incremental is still collecting data, we can have full data backup.
            mFullBackupScheduler.terminate();
        }
        if (mIncrementalBackup != null) {
            // 2.- Stops and waits until the incremental backup has terminated.
            mIncrementalBackup.terminate();
        }

        // 3.- Saves the cache 1 last time. This overrides the last full backup if required. This
        // operation is not included by the scheduler process and can be called directly.
        if (mBackupDir != null) {
            save(); // cleanup of empty and outdated entries included in this method
        }

        // 4.- Cleans up the incremental logs.
        if (mIncrementalBackup != null) {
            mIncrementalBackup.cleanupLogs();
        }
    }

    /**
     * Retrieves the cache object.
     * <p>
     * This method is intended to be used only for maintenance purpose.
     *
     * @return object key/val cache
     */
    public Map<String, CacheObject> getCache() {
        return mCache;
    }

    /** Resets the cache. */
    public void reset() {
        final Set<String> keys = getKeys();
        mCache.clear();
        if (mNearCache != null) {
            for (String key : keys) {
                mNearCache.put(key, null);
            }
        }
        mIsModified.set(true);
    }

    /**
     * Returns a set of keys.
     * @return keys
     */
    public Set<String> getKeys() {
        return new HashSet<String>(mCache.keySet());
    }

    /**
     * The full backup with the current cache.
     *
     * <p>
     * The incremental log is closed to ensure all data is flushed. The incremental logs are only cleaned up
     * if the full backup succeeded.
     */
    public void fullBackup() {

        synchronized (mFullBackupLock) {
            // Carefully close IB to ensure data is flushed.
            if (mIncrementalBackup != null) {
                mIncrementalBackup.close();
            }

            // Backup full.
            if (save()) {
                // Only continue if successful: if an error happened, files were not rename
                // and IB files are still needed.

                // Only clean if needed.
                if (mIncrementalBackup != null) {
                    mIncrementalBackup.cleanupLogs();
                }
            }
        }
    }

    /**
     * Whether or not the cache object is outdated and need to be cleaned up.
     *
     * @param cacheObject cache object
     * @param today today day
     * @return true if outdated.
     */
    private boolean isOutdated(CacheObject cacheObject, int today) {
        return cacheObject != null && mDaysInMemory > 0 && (today - cacheObject.mUpdateDay > mDaysInMemory - 1);
    }

    /**
     * Restore method called by the incremental backups to restore incremental files.
     *
     * @param keyedCacheObjects keyed cache objects
     * @return number restored
     */
    private int restore(List<KeyedCacheObject> keyedCacheObjects) {

        int countRestored = 0;

        // Current day.
        final int day = (int) (System.currentTimeMillis() / 86400000L);

        CacheObject otherCacheObject;
        for (KeyedCacheObject otherKeyedCacheObject : keyedCacheObjects) {
            otherCacheObject = otherKeyedCacheObject.mCacheObject;
            if (!isOutdated(otherCacheObject, day)) {
                final String key = otherKeyedCacheObject.mKey;
                final CacheObject thisCacheObject = mCache.get(key);
                // Put if there is no current entry or if other entry is more recent.
                if (thisCacheObject == null || otherCacheObject.mUpdateDay >= thisCacheObject.mUpdateDay) {
                    if (otherCacheObject.mUncompressedSize > 0) {
                        mCache.put(key, otherCacheObject);
                    }
                    else {
                        mCache.remove(key);
                    }
                    ++countRestored;
                    mIsModified.set(true);
                }
            }
        }
        return countRestored;
    }

    /**
     * Loads the cache from file.
     *
     * @throws IOException I/O exception
     */
    private void load() throws IOException {

        // Plain values.
        String extras = "";
        int size = 0;
        int countAgedOut = 0;

        if (mBackupFileIdx.exists() && mBackupFileDat.exists()) {

            // Start timer.
            final long millis = System.currentTimeMillis();

            // Current day.
            final int day = (int) (millis / 86400000L);

            // Stats.
            long sizeCompressedTotal = 0;
            long sizeCompressed = 0;
            long sizeUncompressedTotal = 0;
            int sizeMin = Integer.MAX_VALUE;
            int sizeMax = 0;

            // 1 MB buffered input stream.
            try {
                DataInputStream dis_cache_idx = new DataInputStream(new BufferedInputStream(new FileInputStream(mBackupFileIdx), BUFFER_SIZE));
                try {
                    DataInputStream dis_cache_dat = new DataInputStream(new BufferedInputStream(new FileInputStream(mBackupFileDat), BUFFER_SIZE));
                    try {

                        KeyedCacheObject keyedCacheObject;
                        CacheObject cacheObject;
                        int sizeCompressedObj;

                        // Read until the end of the files is signalled by an EOF exception.
                        for (;;) {
                            keyedCacheObject = new KeyedCacheObject(dis_cache_idx, dis_cache_dat);

                            cacheObject = keyedCacheObject.mCacheObject;
                            sizeCompressedObj = cacheObject.getCompressedSize();

                            sizeCompressed += sizeCompressedObj;

                            // Check age out.
                            if (isOutdated(cacheObject, day) || cacheObject.mUncompressedSize == 0) {
                                ++countAgedOut;
                            }
                            else {
                                mCache.put(keyedCacheObject.mKey, cacheObject);
                                ++size;

                                sizeCompressedTotal += sizeCompressedObj;
                                sizeUncompressedTotal += cacheObject.mUncompressedSize;

                                if (cacheObject.mUncompressedSize > sizeMax) {
                                    sizeMax = cacheObject.mUncompressedSize;
                                }
                                if (cacheObject.mUncompressedSize < sizeMin) {
                                    sizeMin = cacheObject.mUncompressedSize;
                                }
                            }
                        }
                    }
                    finally {
                        dis_cache_dat.close();
                    }
                }
                finally {
                    dis_cache_idx.close();
                }
            }
            catch (NormalExitEOFException e) {
                // Normal EOF.
            }
            catch (EOFException e) {
                // Abnormal EOF.
                LOG.log(LogCode.SRV_1230, mSection, size + countAgedOut);
                LOG.log(LogCode.DBG_ERROR, String.format("[%s] EOF position: %,d",
                        mSection, sizeCompressed));
            }

            // extras.
            if (size > 0) {
                final MemorySize.Unit unit = MemorySize.getAdaptedUnit(sizeCompressedTotal);
                final double sizeUncompressedTotalDouble = unit.fromBytes(sizeUncompressedTotal);
                final double sizeCompressedTotalDouble = unit.fromBytes(sizeCompressedTotal);

                extras = String.format(
                    ", uncompressed total = %,.2f %s (avg = %,d, min = %,d, max = %,d), compressed total = %,.2f %s, compression factor = %.2f (%.2f%%), elapsed time = %,d ms",
                    sizeUncompressedTotalDouble,
                    unit,
                    sizeUncompressedTotal / size,
                    sizeMin,
                    sizeMax,
                    sizeCompressedTotalDouble,
                    unit,
                    sizeCompressedTotalDouble > 0 ? sizeUncompressedTotalDouble / sizeCompressedTotalDouble : 0.0,
                    sizeUncompressedTotalDouble > 0 ? 100.0 - sizeCompressedTotalDouble / sizeUncompressedTotalDouble * 100.0 : 0.0,
                    System.currentTimeMillis() - millis);
            }
        }

        // Log.
        LOG.log(LogCode.SRV_1226, mSection, size, countAgedOut, extras);
    }

    /**
     * Backs up (save) the cache to file.
     *
     * @return true if successfully saved, false otherwise
     */
    private boolean save() {
        synchronized (mFullBackupLock) {
            // Check modified.
            if (!mIsModified.getAndSet(false)) {
                LOG.log(LogCode.SRV_1224, mSection);
                return true;
            }
            LOG.log(LogCode.SRV_1223, mSection);

            // The files are saved to a temporary location first. Once successfully saved, if there was a previous full backup,
            // this one is renamed and then the tmp file is switched to its real location.

            boolean saved = false;

            // Temporary files.
            File tmp_cache_idx = new File(mBackupDir, BACKUP_FILE_IDX + TMP_EXT);
            File tmp_cache_dat = new File(mBackupDir, BACKUP_FILE_DAT + TMP_EXT);
            // Backup files.
            File bck_cache_idx = new File(mBackupDir, BACKUP_FILE_IDX + BCK_EXT);
            File bck_cache_dat = new File(mBackupDir, BACKUP_FILE_DAT + BCK_EXT);

            // Delete tmp files if exist
            if (tmp_cache_idx.exists()) {
                tmp_cache_idx.delete();
                LOG.log(LogCode.DBG_WARN, "[" + mSection + "] deleted old temporary index file [" + tmp_cache_idx.getName() + "]");
            }
            if (tmp_cache_dat.exists()) {
                tmp_cache_dat.delete();
                LOG.log(LogCode.DBG_WARN, "[" + mSection + "] deleted old temporary data file [" + tmp_cache_dat.getName() + "]");
            }
            // Delete back files if exist
            if (bck_cache_idx.exists()) {
                bck_cache_idx.delete();
            }
            if (bck_cache_dat.exists()) {
                bck_cache_dat.delete();
            }

            try {
                // Start timer.
                final long millis = System.currentTimeMillis();

                // Current day.
                final int day = (int) (millis / 86400000L);

                // Totals
                int countTotal = 0;
                int countSaved = 0;
                int countEmpty = 0;
                int countAgedOut = 0;

                // Stats.
                long sizeCompressedTotal = 0;
                long sizeUncompressedTotal = 0;
                int sizeMin = Integer.MAX_VALUE;
                int sizeMax = 0;

                SysTool.ensureDirectory(mBackupDir);
                // 1 MB buffered output stream.
                DataOutputStream dos_cache_idx = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp_cache_idx), BUFFER_SIZE));
                try {
                    DataOutputStream dos_cache_dat = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp_cache_dat), BUFFER_SIZE));
                    try {
                        for (Iterator<Map.Entry<String, CacheObject>> i = mCache.entrySet().iterator(); i.hasNext();) {

                            Map.Entry<String, CacheObject> entry = i.next();

                            final String key = entry.getKey();
                            final CacheObject cacheObject = entry.getValue();

                            ++countTotal;

                            // Check empty and age out.
                            if (cacheObject == null || cacheObject.mUncompressedSize == 0 || isOutdated(cacheObject, day)) {

                                try {
                                    lock(key); // use the same locking as other methods when removing keys from in-memory cache
                                    try {
                                        if (mCache.get(key) == cacheObject) { // only remove if still there and has not been modified in the meantime
                                            i.remove();

                                            // Make sure to reset values set to the near cache by get().
                                            if (mNearCache != null) {
                                                mNearCache.put(key, null);
                                            }
                                            if (cacheObject == null || cacheObject.mUncompressedSize == 0) {
                                                ++countEmpty;
                                            }
                                            else {
                                                ++countAgedOut;
                                            }
                                        }
                                    }
                                    finally {
                                        unlock(key);
                                    }
                                }
                                catch (LocalVarException e) {
                                    LOG.log(LogCode.DBG_ERROR, "could not remove "
                                            + (cacheObject == null || cacheObject.mUncompressedSize == 0 ? "empty" : "outdated")
                                            + " value for key '" + key + "': " + e.getMessage());
                                }
                                catch (InterruptedException e) {
                                    LOG.log(LogCode.DBG_ERROR, "could not remove "
                                            + (cacheObject == null || cacheObject.mUncompressedSize == 0 ? "empty" : "outdated")
                                            + " value for key '" + key + "': interrupted");
                                }
                                continue;
                            }

                            new KeyedCacheObject(key, cacheObject).write(dos_cache_idx, dos_cache_dat);

                            ++countSaved;
                            // Stats.
                            sizeCompressedTotal += cacheObject.getCompressedSize();
                            sizeUncompressedTotal += cacheObject.mUncompressedSize;
                            if (cacheObject.mUncompressedSize < sizeMin) {
                                sizeMin = cacheObject.mUncompressedSize;
                            }
                            if (cacheObject.mUncompressedSize > sizeMax) {
                                sizeMax = cacheObject.mUncompressedSize;
                            }
                        }
                    }
                    finally {
                        dos_cache_dat.close();
                    }
                }
                finally {
                    dos_cache_idx.close();
                }

                // Log aged out.
                if (countAgedOut > 0) {
                    LOG.log(LogCode.SRV_1228, mSection, countAgedOut, countTotal);
                }
                // Log empty values.
                if (countEmpty > 0) {
                    LOG.log(LogCode.SRV_1222, mSection, countEmpty, countTotal);
                }

                // extras.
                String extras = "";
                if (countSaved > 0) {
                    final MemorySize.Unit unit = MemorySize.getAdaptedUnit(sizeCompressedTotal);
                    final double sizeUncompressedTotalDouble = unit.fromBytes(sizeUncompressedTotal);
                    final double sizeCompressedTotalDouble = unit.fromBytes(sizeCompressedTotal);

                    extras = String.format(
                        ", uncompressed total = %,.2f %s (avg = %,d bytes, min = %,d bytes, max = %,d bytes), compressed total = %,.2f %s, compression factor = %.2f (%.2f%%),  elapsed time = %,d ms",
                        sizeUncompressedTotalDouble,
                        unit,
                        sizeUncompressedTotal / countSaved,
                        sizeMin,
                        sizeMax,
                        sizeCompressedTotalDouble,
                        unit,
                        sizeCompressedTotalDouble > 0 ? sizeUncompressedTotalDouble / sizeCompressedTotalDouble : 0.0,
                        sizeUncompressedTotalDouble > 0 ? 100.0 - sizeCompressedTotalDouble / sizeUncompressedTotalDouble * 100.0 : 0.0,
                        System.currentTimeMillis() - millis);
                }

                // Log.
                LOG.log(LogCode.SRV_1225, mSection, countSaved, extras);

                // Replace old lvmCache files with new ones
                if (mBackupFileIdx.exists() && !SysTool.safeRenameTo(mBackupFileIdx, bck_cache_idx)) {
                    throw new RuntimeException("[" + mSection + "] saving of LocalVarMemory failed: could not rename [" + mBackupFileIdx + "] to [" + bck_cache_idx + "]");
                }
                if (mBackupFileDat.exists() && !SysTool.safeRenameTo(mBackupFileDat, bck_cache_dat)) {
                    throw new RuntimeException("[" + mSection + "] saving of LocalVarMemory failed: could not rename [" + mBackupFileDat + "] to [" + bck_cache_dat + "]");
                }
                if (!SysTool.safeRenameTo(tmp_cache_idx, mBackupFileIdx)) {
                    throw new RuntimeException("[" + mSection + "] saving of LocalVarMemory failed: could not rename [" + tmp_cache_idx + "] to [" + mBackupFileIdx + "]");
                }
                if (!SysTool.safeRenameTo(tmp_cache_dat, mBackupFileDat)) {
                    throw new RuntimeException("[" + mSection + "] saving of LocalVarMemory failed: could not rename [" + tmp_cache_dat + "] to [" + mBackupFileDat + "]");
                }

                // Save cache size and last backup date to XML
                mXmlProperties.setProperty(XML_PROP_SIZE, Integer.toString(countSaved));
                mXmlProperties.setProperty(XML_PROP_LASTBACKUP, new FormatedDateTime().toString());
                saveXmlProperties(mBackupFileXml, mXmlProperties);

                saved = true;
            }
            catch (IOException e) {
                LOG.log(LogCode.SRV_1221, mSection, SysTool.getMessageOrStackTrace(e));
            }
            finally {
                if (!saved) {
                    mIsModified.set(true);
                }
            }

            return saved;
        }
    }

    /**
     * Loads the properties from file.
     *
     * @param file file
     * @param properties properties to load
     * @throws IOException I/O exception
     */
    private void loadXmlProperties(File file, Properties properties) throws IOException {
        if (file != null && file.exists()) {
            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                properties.loadFromXML(in);
            }
            finally {
                in.close();
            }
        }
    }

    /**
     * Saves the local variable properties to file.
     *
     * @param file file
     * @param properties properties to save
     */
    private void saveXmlProperties(File file, Properties properties) {
        if (file != null) {
            try {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    properties.storeToXML(out, "LocalVarMemory configuration - Please do not edit");
                }
                finally {
                    out.close();
                }
            }
            catch (IOException e) {
                LOG.log(LogCode.DBG_ERROR, "[" + mSection + "] error saving properties file [" + mBackupFileXml + "]: " + SysTool.getMessageOrStackTrace(e));
            }
        }
    }

    /**
     * Upgrades the data structure to the current running version.
     *
     * @param configuration configuration
     * @throws ConfigurationException if fails to migrate
     */
    private void maybeMigrate(Configuration configuration) throws ConfigurationException {

        if (mXmlProperties.isEmpty()) {
            // New cache.
            mXmlProperties.setProperty(XML_PROP_VERSION, Integer.toString(LVM_VERSION));
            return;
        }

        // Get version.
        int version;
        try {
            version = Integer
                    .parseInt(mXmlProperties.getProperty(XML_PROP_VERSION, "1"));
        }
        catch (NumberFormatException e) {
            throw new ConfigurationException("invalid '" + BACKUP_FILE_XML + "'" + ": invalid XML value: " + XML_PROP_VERSION + " = "
                    + mXmlProperties.getProperty(XML_PROP_VERSION));
        }

        if (version == LVM_VERSION) {
            // Current version, nothing to do.
            return;
        }

        // Migrate.

        int migratedSize;
        try {
            switch (version) {
                case 1:
                    // Version 1 -> 3.
                    // Get key length.
                    short keyLen;
                    try {
                        keyLen = mXmlProperties.getProperty(XML_PROP_KEYLEN) != null ? Short
                                .parseShort(mXmlProperties.getProperty(XML_PROP_KEYLEN)) : (short) configuration.getRequiredIntValue(XML_PROP_KEYLEN);
                    }
                    catch (NumberFormatException e) {
                        throw new ConfigurationException("could not migrate from version " + version + " to version "
                                + LVM_VERSION + " because of: invalid '" + BACKUP_FILE_XML + "'"
                                + ": invalid XML value: " + XML_PROP_KEYLEN + " = "
                                + mXmlProperties.getProperty(XML_PROP_KEYLEN));
                    }

                    // Migrate data.
                    migratedSize = LocalVarMemoryUtils.migrateVersion1To3(mSection, mBackupDir, keyLen);
                    break;
                case 2:
                    // Version 2 -> 3.
                    // Get charset.
                    Charset charset;
                    try {
                        charset = Charset.forName(mXmlProperties.getProperty(XML_PROP_LOCALVARCHARSET));
                    }
                    catch (IllegalArgumentException e) {
                        throw new ConfigurationException("invalid '" + BACKUP_FILE_XML + "'" + ": invalid XML value: " + XML_PROP_LOCALVARCHARSET
                                + " = " + mXmlProperties.getProperty(XML_PROP_LOCALVARCHARSET));
                    }
                    // Migrate data.
                    migratedSize = LocalVarMemoryUtils.migrateVersion2To3(mSection, mBackupDir, charset,
                            Short.parseShort(mXmlProperties.getProperty(XML_PROP_KEYLEN)));
                    break;
                default:
                    throw new ConfigurationException("invalid '" + BACKUP_FILE_XML + "'" + ": invalid XML value: " + XML_PROP_VERSION + " = " + version);
            }
        }
        catch (IOException e) {
            throw new ConfigurationException("could not migrate from version " + version + " to version " + LVM_VERSION + " because of: "
                    + SysTool.getMessageOrStackTrace(e));
        }

        // Update xml properties.
        mXmlProperties.setProperty(XML_PROP_VERSION, Integer.toString(LVM_VERSION));
        mXmlProperties.setProperty(XML_PROP_SIZE, Integer.toString(migratedSize));
        mXmlProperties.setProperty(XML_PROP_LASTBACKUP, new FormatedDateTime().toString());
        mXmlProperties.remove(XML_PROP_KEYLEN);
        mXmlProperties.remove(XML_PROP_LOCALVARCHARSET);
        saveXmlProperties(mBackupFileXml, mXmlProperties);
    }

    /**
     * Full backup process.
     *
     */
    private final class FullBackupProcess extends AbstractProcess {

        /** {@inheritDoc} */
        @Override
        public void process() {
            LocalVarMemoryProvider.this.fullBackup();
        }
    }
}
