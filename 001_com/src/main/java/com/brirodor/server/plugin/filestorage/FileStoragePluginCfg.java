/*
 * Reads and checks the file storage plugin's parameters from a PluginConfiguration in the
 * constructor, falling back to defaults for absent values, and exposes them through
 * package-private getters. A missing or unusable BaseDir, an out-of-range number, Include together
 * with Exclude, or a CloseScheduler naming no existing profile section raises
 * ConfigurationException, which makes the FileStoragePlugin constructor fail.
 */
package com.brirodor.server.plugin.filestorage;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class FileStoragePluginCfg {
    // Plugin parameter

    private static final String CFG_BASE_DIR = "BaseDir";

    private static final String CFG_ENTRIES = "Entries";

    private static final String CFG_AUTO_CLOSE = "AutoClose";

    private static final String CFG_IS_ZIP = "IsZip";

    private static final String CFG_BUFFER_SIZE = "BufferSize";

    private static final String CFG_THREAD_COUNT = "ThreadCount";

    private static final String CFG_QUEUE_SIZE = "QueueSize";

    private static final String CFG_INCLUDE = "Include";

    private static final String CFG_EXCLUDE = "Exclude";

    private static final String CFG_RETRY_ATTEMPTS = "RetryAttempts";

    private static final String CFG_RETRY_SECONDS = "RetrySeconds";

    private static final String CFG_MULTI_INSTANCE = "MultiInstance";

    private static final String CFG_CLOSE_SCHEDULER = "CloseScheduler";

    // Default values

    private static final int DEF_ENTRIES = 1;

    private static final int DEF_AUTO_CLOSE = 10;

    private static final boolean DEF_IS_ZIP = false;

    private static final int DEF_BUFFER_SIZE = 4 * 1024 * 1024;

    private static final int DEF_THREAD_COUNT = 0;

    private static final int DEF_QUEUE_SIZE = 1;

    private static final int DEF_RETRY_ATTEMPTS = 0;

    private static final int DEF_RETRY_SECONDS = 10;

    private static final boolean DEF_MULTI_INSTANCE = false;

    // Instance members

    private final String mName;

    private final String mServerProject;

    private final File mBaseDir;

    private final int mEntries;

    private final int mAutoClose;

    private final boolean mIsZip;

    private final int mBufferSize;

    private final int mThreadCount;

    private final int mQueueSize;

    private final Set<String> mInclude;

    private final String[] mExclude;

    private final int mRetryAttempts;

    private final int mRetrySeconds;

    private final boolean mMultiInstance;

    private final SchedulerConfiguration mCloseSchedulerConfiguration;

    FileStoragePluginCfg(PluginConfiguration cfg) throws ConfigurationException {
        mName = cfg.getName();
        mServerProject = cfg.getServerProject();


        {
            // set and validate base directory

            try {
                // BaseDir is required; a directory problem reported by SysTool.ensureDirectory
                // becomes a ConfigurationException that names the parameter.
                String s = cfg.getTrimmedRequiredValue(CFG_BASE_DIR);
                mBaseDir = SysTool.ensureDirectory(s);
            } catch (FileManagementException e) {
                throw new ConfigurationException("invalid " + cfg.getParameter(CFG_BASE_DIR) + ": " + e.getMessage());
            }
        }


        {
            // set and validate entries

            mEntries = cfg.getValue(CFG_ENTRIES, DEF_ENTRIES);
            // Entries must be at least 1; the default of 1 closes each file after a single
            // transaction.
            if (mEntries <= 0) {
                throw new ConfigurationException("invalid " + cfg.getParameter(CFG_ENTRIES) + ": " + mEntries);
            }
        }

        {
            // set and validate auto close

            mAutoClose = cfg.getValue(CFG_AUTO_CLOSE, DEF_AUTO_CLOSE);
            // AutoClose 0 is allowed and means no CloserThread is started; the default is 10
            // seconds.
            if (mAutoClose < 0) {
                throw new ConfigurationException("invalid " + cfg.getParameter(CFG_AUTO_CLOSE) + ": " + mAutoClose);
            }
        }

        {
            // IsZip

            mIsZip = cfg.getValue(CFG_IS_ZIP, DEF_IS_ZIP);
        }

        {
            // BufferSize

            mBufferSize = cfg.getValue(CFG_BUFFER_SIZE, DEF_BUFFER_SIZE);
            // Passed to each FileStorageTransactionWriter; the default is 4 * 1024 * 1024 =
            // 4,194,304.
            if (mBufferSize <= 0) {
                throw new ConfigurationException("invalid " + cfg.getParameter(CFG_BUFFER_SIZE) + ": " + mBufferSize);
            }
        }

        {
            // ThreadCount

            mThreadCount = cfg.getValue(CFG_THREAD_COUNT, DEF_THREAD_COUNT);
            // 0, the default, means the calling thread writes directly, without a queue or
            // consumer threads.
            if (mThreadCount < 0) {
                throw new ConfigurationException("invalid " + cfg.getParameter(CFG_THREAD_COUNT) + ": " + mThreadCount);
            }
        }

        {
            // QueueSize

            mQueueSize = cfg.getValue(CFG_QUEUE_SIZE, DEF_QUEUE_SIZE);
            // 0 means an unbounded queue, 1 (the default) a hand-off SynchronousQueue, and larger
            // values a bounded queue of that capacity; only used when ThreadCount is above 0.
            if (mQueueSize < 0) {
                throw new ConfigurationException("invalid " + cfg.getParameter(CFG_QUEUE_SIZE) + ": " + mQueueSize);
            }
        }

        {
            // Include

            String[] ss = cfg.getTrimmedCsvValues(CFG_INCLUDE);
            // An empty Include list becomes null, which the plugin reads as no include filter, so
            // Exclude applies instead.
            mInclude = (ss.length <= 0) ? null : new HashSet<String>(Arrays.asList(ss));
        }

        {
            // Exclude

            mExclude = cfg.getTrimmedCsvValues(CFG_EXCLUDE);
        }

        // Exclude stays an array, possibly empty, so this check uses its length while Include is
        // tested for null.
        if (mInclude != null && mExclude.length > 0) {
            throw new ConfigurationException("Include and Exclude must not be defined in the same time");
        }

        {
            // RetryAttempts

            mRetryAttempts = cfg.getValue(CFG_RETRY_ATTEMPTS, DEF_RETRY_ATTEMPTS);
        }

        {
            // RetrySeconds

            mRetrySeconds = cfg.getValue(CFG_RETRY_SECONDS, DEF_RETRY_SECONDS);
            // RetryAttempts has no range check here; RetrySeconds must not be negative, and 0
            // retries without waiting.
            if (mRetrySeconds < 0) {
                throw new ConfigurationException("invalid " + cfg.getParameter(CFG_RETRY_SECONDS) + ": " + mRetrySeconds);
            }
        }

        {
            // MultiInstance

            mMultiInstance = cfg.getValue(CFG_MULTI_INSTANCE, DEF_MULTI_INSTANCE);
        }

        {
            // CloseScheduler

            String s = cfg.getTrimmedValue(CFG_CLOSE_SCHEDULER);
            // A missing value gives null, which means no scheduled closing and no close Scheduler
            // in any consumer.
            if (s == null) {
                mCloseSchedulerConfiguration = null;
            } else {
                // The named section must exist in the same profile before a SchedulerConfiguration
                // is built from it.
                if (!cfg.getProfile().existsSection(s)) {
                    throw new ConfigurationException(
                        String.format("invalid %s: cannot find section [%s]", cfg.getParameter(CFG_CLOSE_SCHEDULER), s)
                    );
                }
                mCloseSchedulerConfiguration = new SchedulerConfiguration(cfg.getProfile(), s);
            }
        }
    }

    //--- Getter ---

    String getName() {
        return mName;
    }

    String getServerProject() {
        return mServerProject;
    }

    File getBaseDir() {
        return mBaseDir;
    }

    int getEntries() {
        return mEntries;
    }

    int getAutoClose() {
        return mAutoClose;
    }

    boolean getIsZip() {
        return mIsZip;
    }

    int getBufferSize() {
        return mBufferSize;
    }

    int getThreadCount() {
        return mThreadCount;
    }

    int getQueueSize() {
        return mQueueSize;
    }

    Set<String> getInclude() {
        // Null when Include was empty; the plugin then filters with getExclude().
        return mInclude;
    }

    String[] getExclude() {
        return mExclude;
    }

    int getRetryAttempts() {
        return mRetryAttempts;
    }

    int getRetrySeconds() {
        return mRetrySeconds;
    }

    boolean getMultiInstance() {
        return mMultiInstance;
    }

    SchedulerConfiguration getCloseSchedulerConfiguration() {
        return mCloseSchedulerConfiguration;
    }
}
