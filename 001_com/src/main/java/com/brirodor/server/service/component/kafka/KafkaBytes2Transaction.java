/*
 * Turns each Kafka message wrapper into a new Transaction and passes it to the child component.
 * Before the configured transaction reader parses the payload into the transaction, request can
 * copy the topic, offset, partition, client name and decoded key into configured variables. If the
 * message asks for it, request also parses a timestamp variable after the payload is read and adds
 * the message delay to a running sum, which getAndResetMsgDelay reads and clears. A transaction
 * that reaches the child belongs to the child. On every other path it is terminated here. copy
 * gives each clone its own reader, counter, date format and delay sum.
 */
package com.brirodor.server.service.component.kafka;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionIOFactory;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates transactions from Kafka messages.
 */
public class KafkaBytes2Transaction extends AbstractComponent<KafkaMessageWrapper, Transaction> {

    /**
     * Configuration keys. Each variable key is optional, and when it is absent the matching value
     * is not written to the transaction.
     */
    private static final String CFG_TOPIC = "Topic";
    private static final String CFG_OFFSET_VARIABLE = "OffsetVariable";
    private static final String CFG_PARTITION_VARIABLE = "PartitionVariable";
    private static final String CFG_PARTITION_KEY_VARIABLE = "PartitionKeyVariable";
    private static final String CFG_STREAM_ID_VARIABLE = "StreamIdVariable";
    private static final String CFG_TIMESTAMP_VARIABLE = "TimestampVariable";
    private static final String CFG_TIMESTAMP_FORMAT = "TimestampFormat";

    /**
     * Property keys for the key charset. The first one wins over the second, and "UTF-8" is used
     * when neither is set.
     */
    private static final String PROP_KEY_SERIALIZER_ENCODING = "key.serializer.encoding";
    private static final String PROP_KEY_ENCODING = "serializer.encoding";

    private final String mTopicVariable;
    private final String mOffsetVariable;
    private final String mPartitionVariable;
    private final String mPartitionKeyVariable;
    /**
     * Decodes message keys into strings, and also decodes key and payload for trace output.
     */
    private final Charset mPartitionKeyEncoding;
    private final String mStreamIdVariable;
    private final String mTimestampVariable;
    /**
     * Not final so that copy can give each clone its own formatter, because SimpleDateFormat keeps
     * mutable parse state.
     */
    private SimpleDateFormat mTimestampFormat;
    private TransactionReader mTrxReader;
    private PerformanceCounter mRequestPerformanceCounter;
    /**
     * Sum in milliseconds of all delays measured since the last getAndResetMsgDelay call.
     */
    private AtomicLong mMsgDelay;

    public KafkaBytes2Transaction(Configuration config, TransactionIOFactory trxIOFactory,
            Component<Transaction, ?, ?> child) throws ConfigurationException, InterruptedException {
        super(config, child);

        // The Topic value is a CSV list, and its optional second entry names the variable that
        // receives the topic. For example, "orders, topicVar" gives "topicVar", while "orders"
        // alone gives null.
        String[] topicParam = config.getTrimmedRequiredCsvValues(CFG_TOPIC);
        mTopicVariable = topicParam.length > 1 ? topicParam[1] : null;
        mOffsetVariable = config.getTrimmedValue(CFG_OFFSET_VARIABLE);
        mPartitionVariable = config.getTrimmedValue(CFG_PARTITION_VARIABLE);
        mPartitionKeyVariable = config.getTrimmedValue(CFG_PARTITION_KEY_VARIABLE);

        String encoding = config.getTrimmedValue(PROP_KEY_SERIALIZER_ENCODING,
                config.getTrimmedValue(PROP_KEY_ENCODING, "UTF-8"));
        try {
            mPartitionKeyEncoding = Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("invalid property " + PROP_KEY_SERIALIZER_ENCODING + " or " + PROP_KEY_ENCODING
                    + ": " + encoding);
        }

        mStreamIdVariable = config.getTrimmedValue(CFG_STREAM_ID_VARIABLE);
        mTimestampVariable = config.getTrimmedValue(CFG_TIMESTAMP_VARIABLE);

        String timestampFormatStr = config.getTrimmedValue(CFG_TIMESTAMP_FORMAT);
        try {
            // With no format, the timestamp variable is later parsed as plain epoch milliseconds.
            mTimestampFormat = timestampFormatStr != null ? new SimpleDateFormat(timestampFormatStr) : null;
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("invalid " + config.getParameter(CFG_TIMESTAMP_FORMAT) + ": " + timestampFormatStr);
        }

        mMsgDelay = new AtomicLong();
        mTrxReader = trxIOFactory.createTransactionReader(config, true);
        mRequestPerformanceCounter = createPerformanceCounter("request");
    }

    @Override
    public KafkaBytes2Transaction copy() {
        KafkaBytes2Transaction clone = (KafkaBytes2Transaction) super.copy();
        clone.mTrxReader = mTrxReader.copy();
        clone.mRequestPerformanceCounter = mRequestPerformanceCounter.copy();
        clone.mTimestampFormat = mTimestampFormat != null ? new SimpleDateFormat(mTimestampFormat.toPattern()) : null;
        // The clone starts with a zero delay sum rather than sharing this one.
        clone.mMsgDelay = new AtomicLong();
        return clone;
    }

    @Override
    public void handleProperty(Object expectedKey, Object value) throws ComponentException {
        super.handleProperty(expectedKey, value);

        // Runs after super.handleProperty so the reader gets the log prefix as it stands once the
        // superclass has handled the new client name.
        if (expectedKey == ComponentProperties.clientName) {
            mTrxReader.setLogPrefix(mLogPrefix);
        }
    }

    @Override
    public void request(KafkaMessageWrapper req) throws ComponentException {

        // The check avoids building the full trace string, which includes the decoded payload,
        // when tracing is off.
        if (isTraceEnabled()) {
            logMessageDetails(req);
        }

        // Only the conversion is timed. The counter stops before the child is called, so the
        // child's time is not counted.
        mRequestPerformanceCounter.start();
        Transaction trx = new Transaction();
        try {
            if (mTopicVariable != null) {
                trx.set(mTopicVariable, req.getTopic());
            }
            if (mOffsetVariable != null) {
                trx.set(mOffsetVariable, req.getOffset());
            }
            if (mPartitionVariable != null) {
                trx.set(mPartitionVariable, req.getPartition());
            }
            if (mStreamIdVariable != null) {
                trx.set(mStreamIdVariable, mClientName);
            }
            if (mPartitionKeyVariable != null) {
                // The wrapper never returns a null key, so a message without a key sets an empty
                // string.
                trx.set(mPartitionKeyVariable, new String(req.getMessageKey(), mPartitionKeyEncoding));
            }
            mTrxReader.read(req.getMessagePayload(), trx);
            // Delay is measured only when the message asks for it and a timestamp variable is
            // configured. A missing value is skipped silently.
            if (req.isMeasureMsgDelay() && mTimestampVariable != null) {
                final String timestamp = trx.getValueAsString(mTimestampVariable);
                if (timestamp != null) {
                    try {
                        // Without a format, a value of "1000" read when the clock shows 1500 adds
                        // 500 to the sum. With a format, SimpleDateFormat parses the text into a
                        // Date first.
                        long newTimestamp = (mTimestampFormat != null) ? mTimestampFormat.parse(timestamp).getTime() : Long.parseLong(timestamp);
                        // A timestamp ahead of the local clock adds a negative delay.
                        mMsgDelay.addAndGet(System.currentTimeMillis() - newTimestamp);
                    } catch (NumberFormatException e) {
                        log(LogLevel.ERROR, "could not parse creation timestamp '" + timestamp + "'");
                    } catch (ParseException e) {
                        log(LogLevel.ERROR, "could not parse creation timestamp '" + timestamp + "': " + SysTool.getMessageOrStackTrace(e));
                    }
                }
            }
            mRequestPerformanceCounter.stop();
            mChild.request(trx);
            // Setting null hands ownership to the child, so the finally block does not terminate
            // it. If the child throws, trx is still set and gets terminated.
            trx = null;
        } catch (DataFormatException e) {
            log(LogLevel.ERROR, "could not parse message because of: " + e.getMessage());
        } catch (IOException e) {
            log(LogLevel.ERROR, "could not parse message because of: " +
                    SysTool.getMessageOrStackTrace(e));
        } finally {
            if (trx != null) {
                trx.terminate();
            }
        }
    }

    @Override
    public void response(Transaction rsp) {
        // Terminates each transaction that comes back from the child.
        rsp.terminate();
    }

    @Override
    public void finish() throws ComponentException {
        try {
            super.finish();
        } finally {
            // Counter statistics are logged even when super.finish throws.
            mRequestPerformanceCounter.log();
        }
    }

    public Set<String> getProjectNames() {
        return mTrxReader.getProjectNames();
    }

    /**
     * Reads and clears the sum in one atomic step. For example, delays of 500 and 300 return 800,
     * and the next call returns 0 if nothing was measured in between.
     */
    public long getAndResetMsgDelay() {
        return mMsgDelay.getAndSet(0);
    }

    private void logMessageDetails(KafkaMessageWrapper message) {
        final StringBuilder sb = new StringBuilder();
        sb.append(KafkaBytes2Transaction.class.getSimpleName()).append(": received Kafka message: ");

        sb.append("topic = '").append(message.getTopic()).append("', ");

        sb.append("partition = ").append(message.getPartition()).append(", ");

        sb.append("offset = ").append(message.getOffset()).append(", ");

        // Key and payload are both decoded with the key charset, only for the trace line.
        sb.append("key = '").append(new String(message.getMessageKey(), mPartitionKeyEncoding)).append("', ");

        sb.append("payload size = ").append(message.getMessagePayloadSize()).append(", ");

        sb.append("payload: '").append(new String(message.getMessagePayload(), mPartitionKeyEncoding)).append("'");
        
        log(LogLevel.TRACE, sb.toString());
    }
}
