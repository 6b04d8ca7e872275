/*
 * Keeps the next offset for one topic partition in memory. It is loaded once at construction from
 * a text file and written back only when saveOffsets is called. The file sits in the given
 * directory and is named after the filename-safe topic, an underscore, the partition and ".txt". A
 * null directory turns off both reading and writing. Without a directory, a readable file or a
 * valid number, the offset starts at -1. The field is volatile, so a value set on one thread is
 * visible to others, but nothing here locks.
 */
package com.brirodor.server.service.component.kafka;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class KafkaSimpleConsumerOffsetManager implements OffsetManager {

    private static final Logger LOG = Logger.getLogger(KafkaSimpleConsumerOffsetManager.class);

    private static final String FILE_OFFSET_EXT = ".txt";
    /**
     * Value used when no offset could be read from the file.
     */
    private static final long DEFAULT_OFFSET = -1;

    private final String mServiceName;
    private final String mTopic;
    private final int mPartition;
    private final File mOffsetFile;

    /**
     * Volatile so that getters and saveOffsets on other threads see the latest setNextOffset
     * value.
     */
    private volatile long mNextOffset;

    public KafkaSimpleConsumerOffsetManager(String serviceName, String topic, int partition, File offsetDir) {
        mServiceName = serviceName;
        mTopic = topic;
        mPartition = partition;
        // For example, topic "orders" and partition 3 give "orders_3.txt", assuming the filename
        // conversion leaves "orders" unchanged.
        mOffsetFile = offsetDir != null ? new File(offsetDir, SysTool.convertToValidFilename(mTopic) +
                "_" + mPartition + FILE_OFFSET_EXT) : null;
        // Must run last, because readPartitionOffset logs mServiceName and mPartition, which are
        // assigned above.
        mNextOffset = readPartitionOffset(mOffsetFile);
    }

    @Override
    public long getNextOffset() {
        // Reads the volatile field once so the logged value and the returned value are the same.
        long result = mNextOffset;
        if (LOG.isDebugEnabled()) {
            LOG.log(LogCode.DBG_DEBUG, "[" + mServiceName + "] get next offset = '" + result + "' for [" + mTopic +
                    "," + mPartition + "]");
        }
        return result;
    }

    @Override
    public void setNextOffset(long offset) {
        mNextOffset = offset;
        if (LOG.isDebugEnabled()) {
            LOG.log(LogCode.DBG_DEBUG, "[" + mServiceName + "] set next offset = '" + offset + "' for [" + mTopic +
                    "," + mPartition + "]");
        }
    }

    @Override
    public void saveOffsets() {
        if (mOffsetFile != null) {
            // Takes one snapshot of the volatile offset, so the written value and the logged value
            // match.
            String data = String.valueOf(mNextOffset);
            try {
                // FileOutputStream overwrites any earlier content. Only the decimal number is
                // written, with no line break, and readLine reads it back on the next start.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mOffsetFile), "UTF-8"));
                try {
                    writer.write(data);
                } finally {
                    writer.close();
                }
                if (LOG.isDebugEnabled()) {
                    LOG.log(LogCode.DBG_DEBUG, "[" + mServiceName + "] successfully wrote offset = '" + data +
                            "' for [" + mTopic + "," + mPartition + "] in '" + mOffsetFile + "'");
                }
            } catch (IOException e) {
                // Write failures are only logged. The offset stays in memory and the file keeps
                // whatever the failed write left.
                LOG.log(LogCode.DBG_ERROR, "[" + mServiceName + "] could not write offset = '" + data +
                        "' for [" + mTopic + "," + mPartition + "] in '" + mOffsetFile + "': " +
                        SysTool.getMessageOrStackTrace(e));
            }
        }
    }

    private long readPartitionOffset(final File offsetFile) {
        // A missing path or one that is not a regular file yields -1 without logging.
        if (offsetFile != null && offsetFile.isFile()) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(offsetFile), "UTF-8"));
                try {
                    String line = reader.readLine();
                    // Only the first line is read. An empty file gives -1, and text such as " 42"
                    // fails parseLong and falls through to -1 after logging.
                    return (line != null) ? Long.parseLong(line) : DEFAULT_OFFSET;
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                LOG.log(LogCode.DBG_ERROR, "[" + mServiceName + "] could not read offset for partition '" + mPartition +
                        "' from '" + offsetFile + "': " + SysTool.getMessageOrStackTrace(e));
            } catch (NumberFormatException e) {
                LOG.log(LogCode.DBG_ERROR, "[" + mServiceName + "] could not read offset for partition '" + mPartition +
                        "' from '" + offsetFile + "': invalid content: " + e.getMessage());
            }
        } else {
            return DEFAULT_OFFSET;
        }
        // Reached only after an I/O or number format error has been logged.
        return DEFAULT_OFFSET;
    }
}
