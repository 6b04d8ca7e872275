/*
 * Accumulates Kafka consumer statistics per category in a tree of named monitors and writes one
 * log line per monitor. Children are created on demand through getChild and a factory. doLog walks
 * the tree depth-first: each child logs its line, folds its frequency and sum into its parent
 * through add, and resets before the parent logs, so a parent's line includes its children's
 * totals for that round. The read-write lock lets lockLog hold off doLog and terminate, and
 * categories marked immutable keep their first value across resets.
 */
package com.brirodor.server.service.component.kafka;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.statistic.StatisticCategory;
import com.brirodor.server.statistic.StatisticData;
import com.brirodor.server.statistic.StatisticMonitor;
import com.brirodor.server.statistic.StatisticMonitorFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class KafkaStatisticMonitor implements StatisticMonitor {

    private final Logger mLogger;
    private final String mName;
    private final String mLogPrefix;

    /**
     * Children are keyed by their short name, kept sorted, and guarded by synchronizing on the map
     * itself.
     */
    private final Map<String, KafkaStatisticMonitor> mChilds;

    /**
     * doLog and terminate take the read lock and lockLog takes the write lock, so a caller holding
     * lockLog keeps this monitor from logging or terminating until unlockLog.
     */
    private final ReadWriteLock mLockObj;
    private final Lock mReadLock;
    private final Lock mWriteLock;

    /**
     * Per-category totals, guarded by synchronizing on the map; an entry is created by the first
     * add for its category and is never removed.
     */
    private final Map<StatisticCategory, StatisticData> mStatData;
    /**
     * Null when no immutable categories were given, and every check treats null as none.
     */
    private final Set<StatisticCategory> mImmutableCategories;
    private final LogCode mLogCode;

    /**
     * Package-private, so the factory supplies the log code and the immutable categories; the
     * logger name carries the full dotted name, so that logger's debug level decides isEnabled.
     */
    KafkaStatisticMonitor(String name, String logPrefix, LogCode logCode, StatisticCategory... immutableCategories) {
        mLogger = Logger.getLogger("StatisticMonitor." + name);

        mName = name;
        mLogPrefix = logPrefix;
        mLogCode = logCode;
        mImmutableCategories = immutableCategories == null || immutableCategories.length == 0 ? null :
                new HashSet<>(Arrays.asList(immutableCategories));
        mChilds = new TreeMap<>();

        mStatData = new TreeMap<>();

        mLockObj = new ReentrantReadWriteLock();
        mReadLock = mLockObj.readLock();
        mWriteLock = mLockObj.writeLock();
    }

    /**
     * Returns the existing child for name, or creates one with the factory while holding the child
     * lock; the child's name is this name, a dot and name, and logPrefix and factory only matter
     * on the first call for a given name.
     */
    public KafkaStatisticMonitor getChild(String name, String logPrefix,
                                          StatisticMonitorFactory<KafkaStatisticMonitor> factory) {
        KafkaStatisticMonitor statMonitor;

        synchronized (mChilds) {
            statMonitor = mChilds.get(name);
            if (statMonitor == null) {
                statMonitor = factory.create(mName + "." + name, logPrefix);
                mChilds.put(name, statMonitor);
            }
        }

        return statMonitor;
    }

    /**
     * The removed child logs once more with this monitor as parent, so its last counts are folded
     * in here rather than lost; that call runs outside the child lock.
     */
    public void removeChild(String name) {
        KafkaStatisticMonitor statMonitor;

        synchronized (mChilds) {
            statMonitor = mChilds.remove(name);
        }
        if (statMonitor != null) {
            statMonitor.doLog(this);
        }
    }

    @Override
    public void lockLog() {
        mWriteLock.lock();
    }

    @Override
    public void unlockLog() {
        mWriteLock.unlock();
    }

    @Override
    public void add(StatisticCategory category, long value) {
        // A single sample counts as frequency 1 with sum value.
        add(category, 1, value);
    }

    @Override
    public void add(StatisticCategory category, long frequency, long sum) {
        StatisticData statData;

        synchronized (mStatData) {
            statData = mStatData.get(category);
            // The first value creates the entry, and for an immutable category it is the only add
            // that lands, which the factory uses to fix a count of 1.
            if (statData == null) {
                statData = new KafkaStatisticData();
                mStatData.put(category, statData);
            }
            else {
                // immutable categories only take their first value
                if (mImmutableCategories != null && mImmutableCategories.contains(category)) {
                    return;
                }
            }
        }
        statData.add(frequency, sum);
    }

    @Override
    public boolean isEnabled() {
        return mLogger.isDebugEnabled();
    }

    @Override
    public void doLog(StatisticMonitor parent) {
        // With debug off nothing is logged, passed up or reset, so counts keep growing until
        // logging is enabled.
        if (!isEnabled()) {
            return;
        }

        mReadLock.lock();
        try {
            // Children go first so their totals reach this monitor before its own line is written;
            // for example, a topic with three partition children logs partitions=3, while their
            // NUM_OF_TOPICS adds are ignored because that category is immutable in the topic
            // monitor.
            synchronized (mChilds) {
                for (StatisticMonitor child : mChilds.values()) {
                    child.doLog(this);
                }
            }

            mLogger.log(mLogCode, toString());

            // A root monitor is called with a null parent and only logs and resets.
            if (parent != null) {
                synchronized (mStatData) {
                    for (Map.Entry<StatisticCategory, StatisticData> entry : mStatData.entrySet()) {
                        StatisticData parentStatData = entry.getValue();
                        parent.add(entry.getKey(), parentStatData.getFrequency(), parentStatData.getSum());
                    }
                }
            }
            // Resetting after passing totals up keeps each round's counts from being reported
            // twice.
            reset();
        }
        finally {
            mReadLock.unlock();
        }
    }

    @Override
    public void reset() {
        // Immutable categories are skipped, so a topic's NUM_OF_TOPICS of 1 is handed to its
        // parent again every round, and a general parent that resets its own copy reports its
        // current number of topic children.
        synchronized (mStatData) {
            for (Map.Entry<StatisticCategory, StatisticData> entry : mStatData.entrySet()) {
                if (mImmutableCategories == null || !mImmutableCategories.contains(entry.getKey())) {
                    entry.getValue().reset();
                }
            }
        }
    }

    @Override
    public void terminate() {
        // Terminates and drops the children recursively; this monitor's own data is neither logged
        // nor reset.
        mReadLock.lock();
        try {
            synchronized (mChilds) {
                for (StatisticMonitor child : mChilds.values()) {
                    child.terminate();
                }
                mChilds.clear();
            }
        }
        finally {
            mReadLock.unlock();
        }
    }

    @Override
    public String toString() {
        long numOfTopics;
        long numOfPartitions;
        long numOfPolls;
        long numOfEmptyPolls;
        long numOfDataPolls;
        long numOfMessages;
        double avgMessagesPerPoll;
        double avgMessagesPerDataPoll;
        long numOfBytes;
        double avgBytesPerPoll;
        double avgBytesPerDataPoll;
        double avgDelayPerMessage;
        long idleTimeMs;

        // Poll counts come from frequencies: each IDLE_TIME sample is an empty poll and each
        // NUM_OF_BYTES sample a data poll; for example, 4 idle and 6 byte samples give polls=10,
        // and 300 messages then average 30.0 per poll and 50.0 per data poll.
        synchronized (mStatData) {
            StatisticData numOfTopicsStatData = mStatData.get(KafkaLLServiceStatisticCategory.NUM_OF_TOPICS);
            StatisticData numOfPartitionsStatData = mStatData.get(KafkaLLServiceStatisticCategory.NUM_OF_PARTITIONS);
            StatisticData numOfMessagesStatData = mStatData.get(KafkaLLServiceStatisticCategory.NUM_OF_MSGS);
            StatisticData numOfBytesStatData = mStatData.get(KafkaLLServiceStatisticCategory.NUM_OF_BYTES);
            StatisticData avgDelayPerMessageStatData = mStatData.get(KafkaLLServiceStatisticCategory.DELAY_PER_MSG);
            StatisticData idleTimeStatData = mStatData.get(KafkaLLServiceStatisticCategory.IDLE_TIME);

            numOfTopics = numOfTopicsStatData == null ? 0 : numOfTopicsStatData.getSum();
            numOfPartitions = numOfPartitionsStatData == null ? 0 : numOfPartitionsStatData.getSum();
            numOfEmptyPolls = idleTimeStatData == null ? 0 : idleTimeStatData.getFrequency();
            numOfDataPolls = numOfBytesStatData == null ? 0 : numOfBytesStatData.getFrequency();
            numOfPolls = numOfEmptyPolls + numOfDataPolls;
            numOfMessages = numOfMessagesStatData == null ? 0 : numOfMessagesStatData.getSum();
            numOfBytes = numOfBytesStatData == null ? 0 : numOfBytesStatData.getSum();
            avgDelayPerMessage = avgDelayPerMessageStatData == null ? 0 : avgDelayPerMessageStatData.getAverage();
            idleTimeMs = idleTimeStatData == null ? 0 : idleTimeStatData.getSum();
            // A zero count or zero divisor yields 0.0 instead of dividing.
            avgMessagesPerPoll = numOfMessages == 0 || numOfPolls == 0 ? 0.0 : (1.0 * numOfMessages) / numOfPolls;
            avgMessagesPerDataPoll =
                    numOfMessages == 0 || numOfDataPolls == 0 ? 0.0 : (1.0 * numOfMessages) / numOfDataPolls;
            avgBytesPerPoll = numOfBytes == 0 || numOfPolls == 0 ? 0.0 : (1.0 * numOfBytes) / numOfPolls;
            avgBytesPerDataPoll =
                    numOfBytes == 0 || numOfDataPolls == 0 ? 0.0 : (1.0 * numOfBytes) / numOfDataPolls;
        }

        return String.format("%s: topics=%s, partitions=%s, polls=%s (empty polls=%s, data polls=%s), " +
                        "messages=%s (avg per poll=%.1f, avg per data poll=%.1f), bytes=%s (avg per poll=%.1f, " +
                        "avg per data poll=%.1f), avg delay=%.1f ms, idle time=%s ms", mLogPrefix, numOfTopics,
                numOfPartitions, numOfPolls, numOfEmptyPolls, numOfDataPolls, numOfMessages, avgMessagesPerPoll,
                avgMessagesPerDataPoll, numOfBytes, avgBytesPerPoll, avgBytesPerDataPoll, avgDelayPerMessage,
                idleTimeMs);
    }

    /**
     * Categories read by toString; a category outside this set can be added but is not printed.
     */
    public enum KafkaLLServiceStatisticCategory implements StatisticCategory {
        NUM_OF_TOPICS,
        NUM_OF_PARTITIONS,
        NUM_OF_MSGS,
        NUM_OF_BYTES,
        DELAY_PER_MSG,
        IDLE_TIME
    }
}
