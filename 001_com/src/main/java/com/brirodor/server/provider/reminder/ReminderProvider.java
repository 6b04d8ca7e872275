/*
 * Keeps reminders in memory, ordered by due time, and hands out the earliest one once it is due.
 * When a backup directory is configured, it persists them in two layers: a full snapshot file,
 * written by a scheduler and on terminate, and a ReminderLogger that records each add and each
 * successful remove. At construction the snapshot is loaded first and the logs are replayed on top
 * of it. During a full save the live map is swapped into mBackupCache, so the disk write runs
 * outside mLock while add, remove and next keep working. Afterwards the two maps are merged back.
 */
package com.brirodor.server.provider.reminder;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.process.AbstractProcess;
import com.brirodor.server.process.ProcessException;
import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.server.provider.Provider;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ReminderProvider implements Provider {
   private static final Logger LOG = Logger.getLogger(ReminderProvider.class);

   private static final String CFG_BACKUP_DIR = "BackupDir";
   private static final String CFG_LOG_THREAD_COUNT = "LogThreadCount";
   private static final String CFG_LOG_QUEUE_SIZE = "LogQueueSize";
   private static final String CFG_LOG_ENTRIES = "LogEntries";
   private static final String CFG_LOG_AUTO_FLUSH = "LogAutoFlush";

   private static final int DEF_LOG_THREAD_COUNT = 0;
   private static final int DEF_LOG_QUEUE_SIZE = 1;
   private static final int DEF_LOG_ENTRIES = 1;
   private static final int DEF_LOG_AUTO_FLUSH = 0;

   private static final String BACKUP_DAT_FILE = "rmdCache.dat";
   private static final String BACKUP_TMP_FILE = BACKUP_DAT_FILE + ".tmp";
   private static final String BACKUP_BAK_FILE = BACKUP_DAT_FILE + ".bak";

   private final String mName;
   private final File mBackupDir;

   private final Object mLock = new Object();
   /**
    * Ordered by CacheKey, that is, reminder time and then key. While a save is running it holds
    * only entries added since the swap.
    */
   private SortedMap<CacheKey, CacheObject> mCache = new TreeMap<>();
   /**
    * Non-null only while saveCache writes the snapshot. Entries removed in that window stay in
    * this map and are recorded in mBackupRemovedKeys, so the map being written is never changed.
    */
   private SortedMap<CacheKey, CacheObject> mBackupCache = null;
   /**
    * Set together with mBackupCache and cleared together with it.
    */
   private Set<CacheKey> mBackupRemovedKeys = null;
   /**
    * Maps each string key to its CacheKey across both maps. It is the single source for size() and
    * for lookups by key.
    */
   private final Map<String, CacheKey> mCacheKeys = new HashMap<>();
   /**
    * Stored at the head of the snapshot file, so keys stay unique after a restart.
    */
   private long mLastId = 0;

   private final Scheduler mFullBackupScheduler;
   private final ReminderLogger mIncrementalBackup;

   /**
    * Set by every change. saveCache writes nothing while it is false.
    */
   private boolean mModified = false;

   public ReminderProvider(final Configuration configuration) throws ConfigurationException, InterruptedException {
      mName = configuration.getName();
      // Without a BackupDir the provider is memory-only. The three null fields make add, remove
      // and next skip logging, and make terminate skip saving.
      if (configuration.getTrimmedValue(CFG_BACKUP_DIR) != null) {
         boolean constructed = false;
         try {
            mBackupDir = SysTool.ensureDirectory(configuration.getTrimmedRequiredValue(CFG_BACKUP_DIR));
            // Loading must precede restoreFromLogs so that logged changes are applied on top of
            // the snapshot.
            loadCache();

            int logThreadCount = configuration.getValue(CFG_LOG_THREAD_COUNT, DEF_LOG_THREAD_COUNT);
            if (logThreadCount < 0) {
               throw new ConfigurationException("invalid " + configuration.getParameter(CFG_LOG_THREAD_COUNT) + ": " + logThreadCount);
            }
            int logQueueSize = configuration.getValue(CFG_LOG_QUEUE_SIZE, DEF_LOG_QUEUE_SIZE);
            if (logQueueSize < 0) {
               throw new ConfigurationException("invalid " + configuration.getParameter(CFG_LOG_QUEUE_SIZE) + ": " + logQueueSize);
            }
            int logEntries = configuration.getValue(CFG_LOG_ENTRIES, DEF_LOG_ENTRIES);
            // Thread count, queue size and auto-flush may be zero, but the entry count must be at
            // least one.
            if (logEntries <= 0) {
               throw new ConfigurationException("invalid " + configuration.getParameter(CFG_LOG_ENTRIES) + ": " + logEntries);
            }
            int logAutoFlush = configuration.getValue(CFG_LOG_AUTO_FLUSH, DEF_LOG_AUTO_FLUSH);
            if (logAutoFlush < 0) {
               throw new ConfigurationException("invalid " + configuration.getParameter(CFG_LOG_AUTO_FLUSH) + ": " + logAutoFlush);
            }

            mIncrementalBackup = new ReminderLogger(mName, mBackupDir, logThreadCount, logQueueSize, logEntries, logAutoFlush);
            // Replays logged changes on the loaded snapshot.
            restoreFromLogs();

            mFullBackupScheduler = new Scheduler(new ReminderProviderSchedulerConfiguration(configuration), new FullBackupProcess());
            mFullBackupScheduler.start();
            constructed = true;
         } catch (final FileManagementException e) {
            throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BACKUP_DIR) + ": " + e.getMessage());
         } catch (final IOException e) {
            throw new ConfigurationException("could not load cache because of: " + SysTool.getStackTrace(e));
         } catch (final SchedulerException e) {
            throw new ConfigurationException(e.getMessage());
         } finally {
            // If construction fails part-way, this stops whatever was already started. Final
            // fields that were not yet assigned still read as null here and are skipped by
            // cleanup.
            if (!constructed) {
               cleanup();
            }
         }
      } else {
         mBackupDir = null;
         mFullBackupScheduler = null;
         mIncrementalBackup = null;
      }
   }

   public String getName() {
      return mName;
   }

   public String add(final Date pReminderTime, final Map<String, Object> pVariables) throws InterruptedException {
      assert (pVariables != null);

      final long reminderTime = pReminderTime.getTime();
      final String key;
      final CacheObject cacheObject;
      synchronized (mLock) {
         // The id makes the key unique even for equal times. For example, time 1000 with mLastId
         // at 4 gives "1000_5".
         key = reminderTime + "_" + ++mLastId;
         final CacheKey cacheKey = new CacheKey(key, reminderTime);
         cacheObject = new CacheObject(key, reminderTime, pVariables);
         mCacheKeys.put(key, cacheKey);
         mCache.put(cacheKey, cacheObject);
         mModified = true;
      }
      // Logging happens outside the lock, so a blocking logger does not stall other callers.
      if (mIncrementalBackup != null) {
         mIncrementalBackup.logAdd(cacheObject);
      }

      return key;
   }

   public Map<String, Object> remove(final String pKey) throws InterruptedException {
      CacheObject cacheObject = null;
      synchronized (mLock) {
         final CacheKey cacheKey = mCacheKeys.remove(pKey);
         if (cacheKey != null) {
            cacheObject = mCache.remove(cacheKey);
            // During a save the entry may sit only in the snapshot map. It is marked as removed
            // rather than deleted, and the merge in saveCache drops it later.
            if (cacheObject == null && mBackupCache != null) {
               cacheObject = mBackupCache.get(cacheKey);
               mBackupRemovedKeys.add(cacheKey);
            }
            mModified = true;
         }
      }
      // Unknown keys return null and write no log record.
      if (cacheObject == null) {
         return null;
      }
      if (mIncrementalBackup != null) {
         mIncrementalBackup.logRemove(pKey);
      }

      return cacheObject.getVariables();
   }

   public Map<String, Object> next(final Date pTime) throws InterruptedException {
      CacheObject cacheObject = null;
      synchronized (mLock) {
         CacheKey cacheKey = null;
         boolean isBackup = false;

         // Outside a save the removed set is null, so getEldestKey takes the first key directly.
         cacheKey = getEldestKey(mCache, mBackupRemovedKeys);
         if (mBackupCache != null) {
            CacheKey backupCacheKey = getEldestKey(mBackupCache, mBackupRemovedKeys);
            // The snapshot entry wins only when strictly earlier, so on equal times the live map
            // is used.
            if (backupCacheKey != null && (cacheKey == null || backupCacheKey.mReminderTime < cacheKey.mReminderTime)) {
               cacheKey = backupCacheKey;
               isBackup = true;
            }
         }

         // Only reminders strictly before pTime are returned. With pTime 5000, an entry at 5000
         // stays and one at 4999 is returned.
         if (cacheKey != null && cacheKey.mReminderTime < pTime.getTime()) {
            mCacheKeys.remove(cacheKey.mKey);
            if (isBackup) {
               cacheObject = mBackupCache.get(cacheKey);
               mBackupRemovedKeys.add(cacheKey);
            } else {
               cacheObject = mCache.remove(cacheKey);
            }
            mModified = true;
         }
      }
      if (cacheObject == null) {
         return null;
      }
      if (mIncrementalBackup != null) {
         mIncrementalBackup.logRemove(cacheObject.getKey());
      }

      return cacheObject.getVariables();
   }

   public int size() {
      synchronized (mLock) {
         // mCacheKeys spans both maps and excludes removed keys, so it gives the true count even
         // during a save.
         return mCacheKeys.size();
      }
   }

   public Map<String, Map<String, Object>> getValues() {
      synchronized (mLock) {
         final Map<String, Map<String, Object>> values = new HashMap<>(mCacheKeys.size());
         // Snapshot entries are copied first and live entries second. A key is never in both maps,
         // so neither pass overwrites the other.
         if (mBackupCache != null) {
            for (final Map.Entry<CacheKey, CacheObject> entry : mBackupCache.entrySet()) {
               if (!mBackupRemovedKeys.contains(entry.getKey())) {
                  values.put(entry.getValue().getKey(), entry.getValue().getVariables());
               }
            }
         }
         for (final CacheObject cacheObject : mCache.values()) {
            values.put(cacheObject.getKey(), cacheObject.getVariables());
         }
         return values;
      }
   }

   @Override
   public void terminate() {
      // The scheduler is stopped before the final save, so no scheduled save can run alongside it.
      cleanup();
      if (mBackupDir != null) {
         saveCache();
      }
   }

   private void loadCache() throws IOException {
      LOG.log(LogCode.SRV_1601, mName);

      final File backupFile = new File(mBackupDir, BACKUP_DAT_FILE);
      if (backupFile.exists()) {
         int count = 0;
         synchronized (mLock) {
            mCacheKeys.clear();
            mCache.clear();
            final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(backupFile)));
            try {
               // File layout is one long for the last id, then CacheObject records until end of
               // file.
               mLastId = in.readLong();
               while (true) {
                  final CacheObject cacheObject = new CacheObject(in);
                  final CacheKey cacheKey = new CacheKey(cacheObject.getKey(), cacheObject.getReminderTime());
                  mCacheKeys.put(cacheKey.mKey, cacheKey);
                  mCache.put(cacheKey, cacheObject);
                  ++count;
               }
            } catch (final EOFException e) {
               // ignore
            } finally {
               in.close();
            }
         }

         LOG.log(LogCode.SRV_1602, mName, count);
      }
   }

   private void saveCache() {
      final long lastId;
      synchronized (mLock) {
         if (!mModified) {
            return;
         }

         if (mIncrementalBackup != null) {
            mIncrementalBackup.close();
         }

         lastId = mLastId;
         // Swap: the current map becomes the snapshot to write, and new adds go to a fresh map.
         mBackupRemovedKeys = new HashSet<>();
         mBackupCache = mCache;
         mCache = new TreeMap<>();
         mModified = false;
      }

      LOG.log(LogCode.SRV_1603, mName);
      boolean cacheSaved = false;
      try {
         // Runs outside the lock. Other threads only read mBackupCache while it is set, so writing
         // it here does not race with them.
         saveCache(lastId, mBackupCache);
         cacheSaved = true;
      } catch (final Throwable t) {
         LOG.log(LogCode.SRV_1605, mName, SysTool.getStackTrace(t));
      }

      synchronized (mLock) {
         // Merge: adds entries created during the save, then deletes those removed during it. For
         // example, a snapshot {A,B}, an add C and a remove of A give {B,C}.
         mBackupCache.putAll(mCache);
         for (final CacheKey cacheKey : mBackupRemovedKeys) {
            mBackupCache.remove(cacheKey);
         }
         mCache.clear();
         mCache = mBackupCache;
         mBackupCache = null;
         mBackupRemovedKeys = null;

         // On failure the data is marked modified so the next scheduled run retries, and log
         // cleanup is not requested.
         if (!cacheSaved) {
            mModified = true;
         } else if (mIncrementalBackup != null) {
            mIncrementalBackup.cleanupLogs();
         }
      }
   }

   private void saveCache(final long pLastId, final SortedMap<CacheKey, CacheObject> pCache) throws IOException {
      int count = 0;
      final File bakupFileTmp = new File(mBackupDir, BACKUP_TMP_FILE);
      final File bakupFileBak = new File(mBackupDir, BACKUP_BAK_FILE);
      // Leftover temporary and backup files from an earlier run are removed first.
      SysTool.ensureDeleted(bakupFileTmp);
      SysTool.ensureDeleted(bakupFileBak);
      final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(bakupFileTmp)));
      try {
         out.writeLong(pLastId);
         for (final CacheObject cacheObject : pCache.values()) {
            // Null values are skipped so they never reach the file.
            if (cacheObject != null) {
               cacheObject.write(out);
               ++count;
            }
         }
      } finally {
         out.close();
      }

      final File bakupFileDat = new File(mBackupDir, BACKUP_DAT_FILE);
      // The old snapshot is renamed to the .bak name before the new one takes the .dat name. If
      // the second rename fails, the previous snapshot is still on disk under the .bak name.
      if (bakupFileDat.exists()) {
         if (!SysTool.safeRenameTo(bakupFileDat, bakupFileBak)) {
            throw new IOException("could not rename [" + bakupFileDat + "] to [" + bakupFileBak + "]");
         }
      }
      if (!SysTool.safeRenameTo(bakupFileTmp, bakupFileDat)) {
         throw new IOException("could not rename [" + bakupFileTmp + "] to [" + bakupFileDat + "]");
      }

      LOG.log(LogCode.SRV_1604, mName, count);
   }

   private void restoreFromLogs() throws IOException {
      int addCount = 0;
      int removeCount = 0;
      synchronized (mLock) {
         // Records marked removed delete a key only if it is present. Other records insert or
         // replace the entry for their key.
         for (final CacheObject cacheObject : mIncrementalBackup.getCacheObjectsFromLogs().values()) {
            final String key = cacheObject.getKey();
            if (cacheObject.isRemoved()) {
               final CacheKey cacheKey = mCacheKeys.remove(key);
               if (cacheKey != null) {
                  mCache.remove(cacheKey);
                  mModified = true;
                  ++removeCount;
               }
            } else {
               final CacheKey cacheKey = new CacheKey(key, cacheObject.getReminderTime());
               mCacheKeys.put(key, cacheKey);
               mCache.put(cacheKey, cacheObject);
               mModified = true;
               ++addCount;
            }
         }
      }

      LOG.log(LogCode.SRV_1606, mName, addCount + removeCount, addCount, removeCount);
   }

   /**
    * Returns the first key in sort order that is not in the removed set, or null if none. While
    * removed keys sit at the front, this scans past each of them.
    */
   private CacheKey getEldestKey(final SortedMap<CacheKey, CacheObject> pCache, final Set<CacheKey> pBackupRemovedKeys) {
      if (pBackupRemovedKeys == null) {
         return pCache.isEmpty() ? null : pCache.firstKey();
      }

      for (final CacheKey key : pCache.keySet()) {
         if (!pBackupRemovedKeys.contains(key)) {
            return key;
         }
      }
      return null;
   }

   private void cleanup() {
      if (mFullBackupScheduler != null) {
         mFullBackupScheduler.terminate();
      }
      if (mIncrementalBackup != null) {
         mIncrementalBackup.terminate();
      }
   }

   /**
    * Runs one full save per scheduler run. The method is synchronized on the process object, so
    * two runs of this process cannot overlap.
    */
   private class FullBackupProcess extends AbstractProcess {
      @Override
      public synchronized void process() throws ProcessException, InterruptedException {
         saveCache();
      }
   }

   private static class CacheKey implements Comparable<CacheKey> {
      private final String mKey;
      private final long mReminderTime;

      private CacheKey(final String pKey, final long pReminderTime) {
         mKey = pKey;
         mReminderTime = pReminderTime;
      }

      /**
       * Orders by reminder time, then by key string. Two keys with the same time therefore still
       * differ, and equals agrees with this ordering.
       */
      @Override
      public int compareTo(final CacheKey pCacheKey) {
         final long diff = mReminderTime - pCacheKey.mReminderTime;
         if (diff > 0) {
            return 1;
         }
         if (diff < 0) {
            return -1;
         }

         return mKey.compareTo(pCacheKey.mKey);
      }

      @Override
      public boolean equals(final Object pCacheKey) {
         return pCacheKey instanceof CacheKey && compareTo((CacheKey) pCacheKey) == 0;
      }

      @Override
      public int hashCode() {
         int result = 17;
         result = 31 * result + mKey.hashCode();
         // Folds the 64-bit time into 32 bits the same way Long.hashCode does.
         result = 31 * result + (int) (mReminderTime ^ (mReminderTime >>> 32));
         return result;
      }
   }

   private static final class ReminderProviderSchedulerConfiguration extends SchedulerConfiguration {
      public ReminderProviderSchedulerConfiguration(final Configuration pConfiguration) throws ConfigurationException {
         // Reads this provider's schedule settings from its own configuration under these
         // parameter names.
         super(pConfiguration, "ScheduleTimes", "PollTime", "PollOffset", "PollUnit", "PollRanges", "PollAlign", "ThreadPriority");
      }
   }
}
