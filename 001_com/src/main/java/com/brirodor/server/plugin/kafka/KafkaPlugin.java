/*
 * Publishes each transaction as a Kafka message through the kafka.javaapi Producer. The
 * constructor loads producer properties from a required file and builds one producer and one
 * TransactionWriter. onProcess resolves the topic and optional partition key from the transaction,
 * serializes it to bytes and sends it under a lock. With MultiInstance off, copies forward
 * processing to the model, so one producer and writer serve them all; with it on, copy gives each
 * instance its own producer, writer and lock. Send failures go to handleError, and terminate
 * closes the producer only on instances that own one.
 */
package com.brirodor.server.plugin.kafka;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionIOFactory;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.factory.StandardTransactionIOFactory;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.ConfigurationWithProperties;
import com.brirodor.shared.configuration.FileResource;
import com.brirodor.shared.configuration.Resource;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

/**
 * Sends a kafka message where the message content is serialized based on a
 * specification.
 * 
 */
public class KafkaPlugin extends AbstractPlugin<Void> {

    private static final String CFG_PRODUCER_PROPERTIES = "ProducerProperties";
    private static final String CFG_TOPIC = "Topic";
    private static final String CFG_PARTITION_KEY = "PartitionKey";
    private static final String CFG_SORTED_VARIABLES = "SortedVariables";
    /**
     * When true, every copy owns its producer, writer and lock; defaults to false.
     */
    private static final String CFG_MULTI_INSTANCE = "MultiInstance";

    /**
     * Default writer factory, used by the public constructor; the protected constructor accepts
     * another.
     */
    private static final TransactionIOFactory TRX_IO_FACTORY = StandardTransactionIOFactory.getInstance();

    private final Parameter mTopic;
    private final Parameter mPartitionKey;
    /**
     * Kept so that copy can build further producers from the same settings.
     */
    private final ProducerConfig mProducerConfig;
    /**
     * Used only in log and error messages.
     */
    private final String mBrokerList;

    private final boolean mMultiInstance;

    /**
     * Not final because copy replaces these on each copy in multi-instance mode.
     */
    private Producer<String, byte[]> mProducer;
    private TransactionWriter mTrxWriter;
    /**
     * Serializes writing and sending on whichever instance actually does the processing.
     */
    private Lock mLock = new ReentrantLock();

    public KafkaPlugin(PluginConfiguration cfg) throws ConfigurationException,
            InterruptedException {
        this(cfg, TRX_IO_FACTORY);
    }

    protected KafkaPlugin(PluginConfiguration cfg,
            TransactionIOFactory trxIOFactory) throws ConfigurationException,
            InterruptedException {
        super(cfg);

        // The topic is required and the partition key optional; both are Parameters evaluated
        // against each transaction.
        mTopic = new Parameter(cfg.getTrimmedRequiredValue(CFG_TOPIC));
        mPartitionKey = new Parameter(cfg.getTrimmedValue(CFG_PARTITION_KEY));
        mMultiInstance = cfg.getValue(CFG_MULTI_INSTANCE, false);

        final Properties props = new Properties();

        String producerPropertiesFileName = cfg
                .getTrimmedRequiredValue(CFG_PRODUCER_PROPERTIES);
        try {
            // The path comes straight from the configuration; a read or parse failure becomes a
            // ConfigurationException naming the configured parameter.
            InputStream inStr = new BufferedInputStream(new FileInputStream(
                    producerPropertiesFileName));
            try {
                props.load(inStr);
            } finally {
                inStr.close();
            }
        } catch (IOException exc) {
            throw new ConfigurationException("invalid "
                    + cfg.getParameter(CFG_PRODUCER_PROPERTIES) + ": "
                    + SysTool.getMessageOrStackTrace(exc));
        }
        if (isDebugEnabled())
            logDebug("producer properties: " + props);
        registerResource(new FileResource(producerPropertiesFileName));

        mProducerConfig = new ProducerConfig(props);
        mBrokerList = mProducerConfig.brokerList();

        // The producer exists before the writer, so if writer creation fails it is closed here
        // before the exception propagates.
        mProducer = new Producer<>(mProducerConfig);

        try {
            // The writer is configured from cfg together with the loaded producer properties.
            mTrxWriter = trxIOFactory.createTransactionWriter(
                    new ConfigurationWithProperties(cfg, props), false);
        } catch (ConfigurationException exc) {
            mProducer.close();
            throw exc;
        }
        mTrxWriter.setSortedVariables(cfg.getValue(CFG_SORTED_VARIABLES, false));
        mTrxWriter.setLogPrefix(mLogMsgPrefix);
        for (Resource resource : mTrxWriter.getResources())
            registerResource(resource);
    }

    @Override
    public KafkaPlugin copy() throws CheckedPluginException, InterruptedException {
        KafkaPlugin copy = (KafkaPlugin) super.copy();
        // Without MultiInstance nothing is replaced here; such copies forward onProcess to the
        // model instead.
        if (mMultiInstance) {
            copy.mProducer = new Producer<>(mProducerConfig);
            copy.mTrxWriter = mTrxWriter.copy();
            copy.mLock = new ReentrantLock();
        }
        return copy;
    }

    @Override
    public Void onProcess(Transaction trx) throws CheckedPluginException,
            InterruptedException {

        // Forwarding makes all non-multi-instance copies use the model's producer, writer and
        // lock, so the lock serializes them.
        if (!mMultiInstance && this != mModel) {
            // not a model: forward processing to model
            return mModel.onProcess(trx);
        }

        final String topic = mTopic.getValueAsString(trx);
        // A null topic or a writer veto skips the transaction silently, before the lock is taken.
        if (topic == null || !mTrxWriter.doWrite(trx))
            return null;

        // if parallel execution is enabled we have to ensure we don't write in
        // parallel to the same producer
        mLock.lockInterruptibly();
        try {
            String partitionKey = mPartitionKey.getValueAsString(trx);

            // Serialization happens inside the lock because the writer may be shared between
            // threads.
            byte[] msgPayload = mTrxWriter.toBytes(trx);

            KeyedMessage<String, byte[]> keyedMessage = new KeyedMessage<String, byte[]>(
                    topic, partitionKey, msgPayload);
            mProducer.send(keyedMessage);

            if (isTraceEnabled())
                logTrace(trx, "successfully sent Kafka message to '"
                        + mBrokerList + "': topic = '" + topic + "', key = '"
                        + partitionKey + "', payload = '"
                        + new String(msgPayload, "UTF-8") + "'");

        } catch (DataFormatException exc) {
            handleError(trx, "could not send Kafka message to '" + mBrokerList
                    + "' because of: " + exc.getMessage());
        } catch (IOException exc) {
            handleError(trx, "could not send Kafka message to '" + mBrokerList
                    + "' because of: " + SysTool.getMessageOrStackTrace(exc));
        } catch (Throwable thrw) {
            handleError(trx, "could not send Kafka message to '" + mBrokerList
                    + "' because of: " + SysTool.getStackTrace(thrw));
        } finally {
            mLock.unlock();
        }

        return null;
    }

    @Override
    public void terminate() {
        super.terminate();
        // Only instances that own a producer close it: the model, or every instance when
        // MultiInstance is on. Close failures are logged, not thrown.
        if (mMultiInstance || this == mModel) {
            try {
                mProducer.close();
            } catch (Throwable thrw) {
                logError("could not send kafka message because of: "
                        + SysTool.getStackTrace(thrw));
            }
        }
    }
}
