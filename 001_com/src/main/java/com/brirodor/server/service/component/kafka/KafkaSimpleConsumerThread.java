/*
 * Consumes one partition of one Kafka topic on its own thread and passes each fetched message to a
 * transaction bridge. The constructor checks the configuration and builds an offset manager for
 * the topic and partition. It then finds the partition's leading broker by asking the configured
 * brokers for topic metadata. run() loops: it takes the next offset from the offset manager,
 * fetches from the leader, moves the offset forward for each message, wraps the message for the
 * bridge and records counts in the statistic monitor. A fetch failure closes the connection and
 * looks up the leader again. terminate() sets a volatile flag that the loop checks, then
 * interrupts and joins the thread; run()'s finally blocks then terminate the bridge, save offsets,
 * close the connection and notify the listener.
 */
package com.brirodor.server.service.component.kafka;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.elsatra.terminatable.Terminatable;
import com.elsatra.terminatable.TerminatableListener;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.kafka.KafkaStatisticMonitor.KafkaLLServiceStatisticCategory;
import com.brirodor.server.statistic.StatisticMonitor;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kafka.api.FetchRequest;
import kafka.api.FetchRequestBuilder;
import kafka.api.PartitionOffsetRequestInfo;
import kafka.common.ErrorMapping;
import kafka.common.TopicAndPartition;
import kafka.javaapi.FetchResponse;
import kafka.javaapi.OffsetRequest;
import kafka.javaapi.OffsetResponse;
import kafka.javaapi.PartitionMetadata;
import kafka.javaapi.TopicMetadata;
import kafka.javaapi.TopicMetadataRequest;
import kafka.javaapi.consumer.SimpleConsumer;
import kafka.message.Message;
import kafka.message.MessageAndOffset;

//-----------------------------------------------------------------------------------------------
public class KafkaSimpleConsumerThread
    extends Thread
    implements Terminatable
//-----------------------------------------------------------------------------------------------
{
    //--- Static fields
    //--------------------------------------------------------------
    private static Logger LOG = Logger.getLogger(KafkaSimpleConsumerThread.class);

    /**
     * Keys read from the service configuration: the topic list (only its first entry is used), the
     * thread priority, which must lie in Java's thread priority range, and the directory handed to
     * the offset manager.
     */
    private static final String CFG_TOPIC             = "Topic";
    private static final String CFG_THREAD_PRIORITY   = "ThreadPriority";
    private static final String CFG_OFFSET_DIR        = "OffsetDir";

    /**
     * Property names read from the same configuration, each with a default below. Apart from
     * client id, group id and offset reset, each must be non-negative; message size and receive
     * buffer must be strictly positive.
     */
    private static final String PROP_SOCKET_TIMEOUT_MS = "socket.timeout.ms";
    private static final String PROP_SOCKET_RECEIVE_BUFFER_BYTES = "socket.receive.buffer.bytes";
    private static final String PROP_FETCH_MESSAGE_MAX_BYTES = "fetch.message.max.bytes";
    private static final String PROP_FETCH_MIN_BYTES = "fetch.min.bytes";
    private static final String PROP_FETCH_WAIT_MAX_MS = "fetch.wait.max.ms";
    /**
     * Not sent to the broker: used as the sleep after an empty fetch and as the idle time added to
     * statistics for that fetch.
     */
    private static final String PROP_FETCH_IDLE_MS = "fetch.idle.ms";
    private static final String PROP_REFRESH_LEADER_BACKOFF_MS = "refresh.leader.backoff.ms";
    /**
     * A value of 0 makes findLeadingBroker retry without limit instead of giving up.
     */
    private static final String PROP_REFRESH_LEADER_BACKOFF_TRIES = "refresh.leader.backoff.tries";
    private static final String PROP_AUTO_OFFSET_RESET = "auto.offset.reset";
    private static final String PROP_CLIENT_ID = "client.id";
    private static final String PROP_GROUP_ID = "group.id";

    /**
     * How long terminate() waits for the loop to end on its own before it interrupts the thread.
     */
    private static final long   TERMINATE_TIMEOUT_MILLIS        = 10000L;
    private static final int    DEF_THREAD_PRIORITY             = 5;
    private static final int    DEF_SOCKET_TIMEOUT_MS           = 30000;
    private static final int    DEF_SOCKET_RECEIVE_BUFFER_BYTES = 64 * 1024;
    private static final int    DEF_FETCH_MESSAGE_MAX_BYTES     = 1024 * 1024;
    private static final int    DEF_FETCH_MIN_BYTES             = 1;
    private static final int    DEF_FETCH_WAIT_MAX_MS           = 100;
    private static final int    DEF_FETCH_IDLE_MS               = 50;
    private static final int    DEF_LEADER_BACKOFF_MS           = 200;
    private static final int    DEF_LEADER_BACKOFF_TRIES        = 3;
    /**
     * The constructor uppercases the configured or default text before AutoOffsetReset.valueOf, so
     * configuration may give it in any case.
     */
    private static final String DEF_AUTO_OFFSET_RESET           = AutoOffsetReset.LARGEST.toString();

    /**
     * Matches the whole string against letters, digits, dot, underscore and hyphen. A client.id
     * given by the user must match or construction fails; a derived id is rewritten by
     * convertToValidClientId instead.
     */
    private static final Pattern CLIENT_ID_PATTERN            = Pattern.compile("^[a-zA-Z0-9\\._\\-]+$");

    //--- Data members
    //--------------------------------------------------------------
    private final KafkaBrokerData[]           mBrokers;
    private final String                      mTopic;
    private final int                         mPartition;
    private final String                      mServiceName;
    private final String                      mClientName;
    /**
     * Receives each message through request(). It is started at the top of run(), finished when
     * the loop is left and terminated in the final cleanup; terminate() also interrupts it.
     */
    private final KafkaBytes2Transaction         mTransactionBridge;
    /**
     * Supplies the offset for each fetch and is updated with the next offset after each accepted
     * message; its offsets are saved through triggerOffset when run() ends.
     */
    private final OffsetManager               mOffsetManager;
    private final TerminatableListener        mListener;
    private final StatisticMonitor            mStatMonitor;
    private final int                         mSocketTimeout;
    private final int                         mMaxMsgSize;
    private final int                         mSockRecBufSize;
    private final int                         mFetchMinBytes;
    private final int                         mFetchWaitMaxMs;
    private final int                         mFetchIdle;
    private final int                         mLeaderBackoffMs;
    private final int                         mLeaderBackoffTries;
    private final AutoOffsetReset             mAutoOffset;
    private final String                      mClientId;

    /**
     * Written by findLeadingBroker and read from other threads through getLeadingBrokerData, hence
     * volatile. It is non-null once the constructor returns, because findLeadingBroker either sets
     * it or throws.
     */
    private volatile KafkaBrokerData          mLeadingBroker      = null;
    /**
     * Set by terminate() from another thread; the loop tests it once per iteration, so a fetch and
     * its message batch already under way finish first.
     */
    private volatile boolean                  mIsInterrupted      = false;

    //--- Constructor
    //--------------------------------------------------------------
    public KafkaSimpleConsumerThread(Configuration           pConfig,
            int                     pPartiton,
            KafkaBrokerData[]    pBrokerList,
            KafkaBytes2Transaction  pEventTransform,
            StatisticMonitor        pStatMonitor,
            TerminatableListener    pListener)
                    throws ConfigurationException, InterruptedException
    //--------------------------------------------------------------
    {
        // Values outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY are rejected as a
        // configuration error.
        int lPriority = pConfig.getValue(CFG_THREAD_PRIORITY, DEF_THREAD_PRIORITY);
        if ((lPriority < MIN_PRIORITY) || (lPriority > MAX_PRIORITY)) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(CFG_THREAD_PRIORITY) + ": " + lPriority);
        }
        mServiceName        = pConfig.getName();
        mTransactionBridge  = pEventTransform;
        mStatMonitor        = pStatMonitor;
        mListener           = pListener;
        mBrokers            = pBrokerList;
        // Topic is required; with several comma-separated topics, only the first is consumed by
        // this thread.
        mTopic              = pConfig.getTrimmedRequiredCsvValues(CFG_TOPIC)[0];
        mPartition          = pPartiton;

        // A missing OffsetDir passes null to the offset manager; otherwise the directory from
        // SysTool.ensureDirectory is used, and its FileManagementException is reported as a
        // ConfigurationException.
        String             lOffsetDir = pConfig.getTrimmedValue(CFG_OFFSET_DIR);
        try {
            mOffsetManager = new KafkaSimpleConsumerOffsetManager(
                    mServiceName,
                    mTopic,
                    mPartition,
                    (lOffsetDir == null) ? null : SysTool.ensureDirectory(lOffsetDir));
        }
        catch (FileManagementException e) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(CFG_OFFSET_DIR) + ": " + e.getMessage());
        }

        // Example: topic orders and partition 3 give Consumer(orders[3]), and the thread is named
        // with the service name in front, e.g. svc-Consumer(orders[3]).
        mClientName         = "Consumer(" + mTopic + "[" + mPartition + "])";
        setName(mServiceName + "-" + mClientName);

        String             lUserClientId = pConfig.getTrimmedValue(PROP_CLIENT_ID);
        if ((lUserClientId != null) && (CLIENT_ID_PATTERN.matcher(lUserClientId).matches() == false)) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(PROP_CLIENT_ID) + ": " + lUserClientId);
        }
        // Without client.id, the id comes from group.id, or else from the service name and
        // partition, e.g. svc-3. Characters outside the pattern in that derived value are
        // rewritten, not rejected.
        mClientId = (lUserClientId != null) ? lUserClientId : convertToValidClientId(
                pConfig.getTrimmedValue(PROP_GROUP_ID, mServiceName + "-" + mPartition));
        try {
            // An unknown mode makes valueOf throw IllegalArgumentException, which is reported with
            // the raw configured value.
            mAutoOffset = AutoOffsetReset.valueOf(pConfig.getTrimmedValue(PROP_AUTO_OFFSET_RESET, DEF_AUTO_OFFSET_RESET).toUpperCase());
        }
        catch (IllegalArgumentException e) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(PROP_AUTO_OFFSET_RESET) + ": " + pConfig.getValue(PROP_AUTO_OFFSET_RESET));
        }
        mSocketTimeout = pConfig.getValue(PROP_SOCKET_TIMEOUT_MS, DEF_SOCKET_TIMEOUT_MS);
        if (mSocketTimeout < 0) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(PROP_SOCKET_TIMEOUT_MS) + ": " + mSocketTimeout);
        }
        mMaxMsgSize = pConfig.getValue(PROP_FETCH_MESSAGE_MAX_BYTES, DEF_FETCH_MESSAGE_MAX_BYTES);
        if (mMaxMsgSize <= 0) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(PROP_FETCH_MESSAGE_MAX_BYTES) + ": " + mMaxMsgSize);
        }
        mSockRecBufSize = pConfig.getValue(PROP_SOCKET_RECEIVE_BUFFER_BYTES, DEF_SOCKET_RECEIVE_BUFFER_BYTES);
        if (mSockRecBufSize <= 0) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(PROP_SOCKET_RECEIVE_BUFFER_BYTES) + ": " + mSockRecBufSize);
        }
        mFetchMinBytes = pConfig.getValue(PROP_FETCH_MIN_BYTES, DEF_FETCH_MIN_BYTES);
        if (mFetchMinBytes < 0) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(PROP_FETCH_MIN_BYTES) + ": " + mFetchMinBytes);
        }
        mFetchWaitMaxMs = pConfig.getValue(PROP_FETCH_WAIT_MAX_MS, DEF_FETCH_WAIT_MAX_MS);
        if (mFetchWaitMaxMs < 0) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(PROP_FETCH_WAIT_MAX_MS) + ": " + mFetchWaitMaxMs);
        }
        mFetchIdle = pConfig.getValue(PROP_FETCH_IDLE_MS, DEF_FETCH_IDLE_MS);
        if (mFetchIdle < 0) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(PROP_FETCH_IDLE_MS) + ": " + mFetchIdle);
        }
        mLeaderBackoffMs = pConfig.getValue(PROP_REFRESH_LEADER_BACKOFF_MS, DEF_LEADER_BACKOFF_MS);
        if (mLeaderBackoffMs < 0) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(PROP_REFRESH_LEADER_BACKOFF_MS) + ": " + mLeaderBackoffMs);
        }
        mLeaderBackoffTries = pConfig.getValue(PROP_REFRESH_LEADER_BACKOFF_TRIES, DEF_LEADER_BACKOFF_TRIES);
        if (mLeaderBackoffTries < 0) {
            throw new ConfigurationException("invalid " + pConfig.getParameter(PROP_REFRESH_LEADER_BACKOFF_TRIES) + ": " + mLeaderBackoffTries);
        }

        // Finds the leader before the thread starts, so run() can connect on its first iteration.
        // Passing null means any reported leader is accepted on the first try. Failure after the
        // allowed tries makes construction fail.
        try {
            findLeadingBroker(null);
        }
        catch (KafkaConsumerException e) {
            throw new ConfigurationException(e.getMessage());
        }

        if (LOG.isDebugEnabled()) {
            LOG.log(LogCode.DBG_DEBUG, "[" + mServiceName + "] initialized thread: polling '" + mLeadingBroker + "' on [" + mTopic + "," + mPartition + "]");
        }
    }

    //--- run()
    //--------------------------------------------------------------
    @Override
    public void run()
    //--------------------------------------------------------------
    {
        if (LOG.isDebugEnabled()) {
            LOG.log(LogCode.DBG_DEBUG, "[" + mServiceName + "] starting thread:"
                    + " mClientName='" + mClientName + "'"
                    + " mMaxMsgSize=" + mMaxMsgSize
                    + " mFetchWaitMaxMs=" + mFetchWaitMaxMs
                    + " mFetchMinBytes=" + mFetchMinBytes
                    );
        }

        // Kept across iterations and recreated only after the catch below has closed it and set it
        // to null, so one connection serves many fetches.
        SimpleConsumer lConsumer = null;

        try {
            // The bridge receives the client name and is started before any message is handed to
            // it.
            mTransactionBridge.handleProperty(ComponentProperties.clientName, mClientName);
            mTransactionBridge.start();
            try {
                while (mIsInterrupted == false) {
                    if (lConsumer == null) {
                        lConsumer = new SimpleConsumer(mLeadingBroker.getHost(),
                                mLeadingBroker.getPort(),
                                mSocketTimeout,
                                mSockRecBufSize,
                                mClientId);
                    }
                    try {
                        // Each fetch starts at the offset manager's current next offset, which the
                        // message loop below moves forward.
                        long lLogOffset     = mOffsetManager.getNextOffset();
                        if (LOG.isDebugEnabled()) {
                            LOG.log(LogCode.DBG_DEBUG, "[" + mServiceName + "] " + mClientName
                                    + ": send fetch request with offset = '" + lLogOffset + "'"
                                    + " for [" + mTopic + "," + mPartition + "]");
                        }
                        FetchResponse lResponse = null;
                        try {
                            lResponse = lConsumer.fetch(getFetchRequest(lLogOffset));
                            if (LOG.isDebugEnabled()) {
                                LOG.log(LogCode.DBG_DEBUG, "[" + mServiceName + "] " + mClientName
                                        + ": received fetchResponse");
                            }
                        }
                        catch (Exception e) {
                            // Any fetch failure, including connection errors, is wrapped so that
                            // the inner catch handles it like a broker error: close, find the
                            // leader, reconnect.
                            throw new KafkaConsumerException(formatBrokerException(e));
                        }
                        if (lResponse.hasError()) {
                            short lErrCode = lResponse.errorCode(mTopic, mPartition);
                            // On an out-of-range offset, the next offset is reset from the broker
                            // through getLastOffset in the configured reset mode, and the loop
                            // fetches again without sleeping.
                            if (lErrCode == ErrorMapping.OffsetOutOfRangeCode()) {
                                LOG.log(LogCode.SRV_1808, mServiceName, mClientName, mAutoOffset.toString());
                                mOffsetManager.setNextOffset(getLastOffset(lConsumer));
                                continue;
                            }
                            // Retrying cannot fetch a message larger than fetch.message.max.bytes.
                            // This exception is not a KafkaConsumerException, so it leaves the
                            // loop and ends the thread.
                            if (lErrCode == ErrorMapping.MessageSizeTooLargeCode()) {
                                throw new ConfigurationException("received 'MessageSizeTooLarge' error code,"
                                        + " please check configuration parameter 'fetch.message.max.bytes' and restart");
                            }
                            // Any other error code is handled like a fetch failure: the connection
                            // is dropped and the leader looked up again.
                            throw new KafkaConsumerException("received error code = " + lErrCode);
                        }
                        int                        lNumOfMsgs  = 0;
                        long                       lNumOfBytes = 0;
                        // Reading isEnabled once per batch keeps the byte counting, the wrapper's
                        // flag and the statistic update below consistent for the whole batch.
                        boolean                    lDoLog      = mStatMonitor.isEnabled();
                        for(MessageAndOffset msgAndOffset : lResponse.messageSet(mTopic, mPartition)) {
                            long lCurrOffset = msgAndOffset.offset();
                            // Messages below the requested offset, e.g. offset 100 when 105 was
                            // asked for, are logged and skipped, so none is handed to the bridge
                            // twice.
                            if (lCurrOffset < lLogOffset) {
                                LOG.log(LogCode.SRV_1809, mServiceName, mClientName, lCurrOffset, lLogOffset);
                                continue;
                            }
                            // The offset moves forward before delivery, so a message whose request
                            // fails below is not fetched again.
                            mOffsetManager.setNextOffset(msgAndOffset.nextOffset());

                            Message    lInMessage = msgAndOffset.message();
                            ByteBuffer lPayload = lInMessage.payload();
                            lNumOfMsgs++;
                            if (lDoLog && (lPayload != null)) {
                                // Only payload bytes are counted, and only while statistics are
                                // on; a null payload adds nothing but still counts as a message.
                                lNumOfBytes += lPayload.limit();
                            }
                            // An interruption of the bridge is rethrown to stop the thread. Any
                            // other failure of one message is logged, and the loop moves on to the
                            // next message.
                            try {
                                mTransactionBridge.request(
                                        new KafkaMessageWrapper(
                                                lInMessage.key(),
                                                lPayload,
                                                mTopic,
                                                mPartition,
                                                lCurrOffset,
                                                lDoLog));
                            }
                            catch (InterruptedComponentException e) {
                                throw e;
                            }
                            catch (ComponentException e) {
                                LOG.log(LogCode.SRV_1803, mServiceName, mClientName, e.getMessage());
                            }
                            catch (Throwable e) {
                                LOG.log(LogCode.SRV_1803, mServiceName, mClientName, SysTool.getStackTrace(e));
                            }
                        }
                        // log statistics
                        if (lDoLog) {
                            try {
                                // All updates for one batch happen between lockLog and unlockLog.
                                // The unlock is in finally, so a failing add cannot leave the log
                                // locked.
                                mStatMonitor.lockLog();
                                // An empty fetch adds the configured idle time, which matches the
                                // sleep that follows it. A non-empty fetch adds byte and message
                                // counts plus the message count with the delay taken and reset
                                // from the bridge.
                                if (lNumOfMsgs == 0) {
                                    if (LOG.isDebugEnabled()) {
                                        LOG.log(LogCode.DBG_DEBUG, "[" + mServiceName + "] " + mClientName
                                                + ": logging idle ms");
                                    }
                                    mStatMonitor.add(KafkaLLServiceStatisticCategory.IDLE_TIME, mFetchIdle);
                                }
                                else {
                                    if (LOG.isDebugEnabled()) {
                                        LOG.log(LogCode.DBG_DEBUG, "[" + mServiceName + "] " + mClientName
                                                + ": logging numOfBytes=" + lNumOfBytes + " numOfMsgs=" + lNumOfMsgs);
                                    }
                                    mStatMonitor.add(KafkaLLServiceStatisticCategory.NUM_OF_BYTES, lNumOfBytes);
                                    mStatMonitor.add(KafkaLLServiceStatisticCategory.NUM_OF_MSGS,  lNumOfMsgs);
                                    mStatMonitor.add(
                                            KafkaLLServiceStatisticCategory.DELAY_PER_MSG,
                                            lNumOfMsgs,
                                            mTransactionBridge.getAndResetMsgDelay());
                                }
                            }
                            finally {
                                mStatMonitor.unlockLog();
                            }
                        }

                        // Sleeping only after an empty fetch avoids a busy loop but keeps
                        // non-empty fetches back to back. An interrupt during the sleep reaches
                        // the outer InterruptedException handler and ends the thread.
                        if (lNumOfMsgs == 0) {
                            Thread.sleep(mFetchIdle);
                        }
                    }
                    catch (KafkaConsumerException e) {
                        LOG.log(LogCode.SRV_1810, mServiceName, mClientName, mLeadingBroker, e.getMessage());

                        // The broken connection is dropped, and the next iteration opens a new one
                        // to whatever leader findLeadingBroker chose. The failed leader is passed
                        // in so an unchanged leader is not taken back at once. If no leader is
                        // found, the KafkaConsumerException thrown here is not caught by this
                        // catch and ends the thread.
                        lConsumer.close();
                        lConsumer = null;
                        findLeadingBroker(mLeadingBroker);
                    }
                }
            }
            //----
            finally {
                // finish() runs whenever the loop is left, before the outer catch logs the reason.
                mTransactionBridge.finish();
            }
        }
        //-----------
        catch (InterruptedException e) {
            // Both kinds of interruption are logged as a stop. Other failures are logged with
            // their message or stack trace, and the thread then cleans up in the finally below.
            LOG.log(LogCode.SRV_1804, mServiceName, mClientName);
        }
        catch (InterruptedComponentException e) {
            LOG.log(LogCode.SRV_1804, mServiceName, mClientName);
        }
        catch (ComponentException e) {
            LOG.log(LogCode.SRV_1803, mServiceName, mClientName, e.getMessage());
        }
        catch (KafkaConsumerException e) {
            LOG.log(LogCode.SRV_1805, mServiceName, mClientName, e.getMessage());
        }
        catch (Throwable e) {
            if (e instanceof InterruptedException) {
                LOG.log(LogCode.SRV_1804, mServiceName, mClientName);
            }
            else {
                LOG.log(LogCode.SRV_1805, mServiceName, mClientName, SysTool.getStackTrace(e));
            }
        }
        //----------------------------------------------------------
        finally {
            // The interrupt flag is cleared first, so blocking calls in this cleanup do not fail
            // at once on an interrupt set by terminate().
            try {
                // clear worker's interrupt flag
                Thread.interrupted();
                // terminate transaction bridge
                mTransactionBridge.terminate();
            }
            finally {
                // The nested finally blocks make each cleanup step run even if an earlier one
                // throws; the listener is always told last.
                try {
                    // trigger and save offset
                    triggerOffset();
                    // close consumer
                    if (lConsumer != null) {
                        lConsumer.close();
                    }
                }
                finally {
                    mListener.noLongerTerminatable(this);
                    if (LOG.isDebugEnabled()) {
                        LOG.log(LogCode.DBG_DEBUG, "[" + mServiceName + "] " + mClientName + ": thread stopped");
                    }
                }
            }
        }
    }

    //---
    //--------------------------------------------------------------
    @Override
    public void terminate()
    //--------------------------------------------------------------
    {
        // Shuts down in two stages. It sets the flag and interrupts the bridge, then waits up to
        // TERMINATE_TIMEOUT_MILLIS for the loop to end. It then interrupts this thread to break a
        // sleep or wait and joins without a limit. It must be called from another thread, since
        // join() on the current thread never returns.
        try {
            mIsInterrupted = true;
            mTransactionBridge.interrupt();
            join(TERMINATE_TIMEOUT_MILLIS);
            interrupt();
            join();
        }
        catch (InterruptedException e) {
            // If the calling thread is interrupted while waiting, the exception is rethrown
            // unchecked, because terminate() declares no exceptions.
            throw new RuntimeException(e);
        }
    }

    //---
    //--------------------------------------------------------------
    public String getClientName()
    //--------------------------------------------------------------
    {
        return mClientName;
    }

    //--------------------------------------------------------------
    public KafkaBrokerData getLeadingBrokerData()
    //--------------------------------------------------------------
    {
        // May change while the thread runs, each time findLeadingBroker switches leaders.
        return mLeadingBroker;
    }

    //--------------------------------------------------------------
    public int getPartition()
    //--------------------------------------------------------------
    {
        return mPartition;
    }

    //--------------------------------------------------------------
    public void triggerOffset()
    //--------------------------------------------------------------
    {
        // Also called by run() during final cleanup, after the bridge has been terminated and
        // before the connection is closed.
        mOffsetManager.saveOffsets();
    }

    //--------------------------------------------------------------
    private String convertToValidClientId(String pClientId)
    //--------------------------------------------------------------
    {
        // Null and already valid ids are returned unchanged. Otherwise each disallowed character
        // is replaced by an underscore, SysTool.toHexString of the character cast to a byte, and
        // another underscore, so a space in "a b" becomes "a_", its hex, "_b". The cast keeps only
        // the low 8 bits of characters above 0xFF.
        if ((pClientId != null) && (CLIENT_ID_PATTERN.matcher(pClientId).matches() == false)) {
            StringBuilder lPattern = new StringBuilder();
            for (char c : pClientId.toCharArray()) {
                if (((c >= '0') && (c <= '9'))
                        || ((c >= 'A') && (c <= 'Z'))
                        || ((c >= 'a') && (c <= 'z'))
                        || (c == '.')
                        || (c == '_')
                        || (c == '-')
                    ) {
                    lPattern.append(c);
                }
                else {
                    lPattern.append('_');
                    lPattern.append(SysTool.toHexString((byte)c, ""));
                    lPattern.append('_');
                }
            }
            return lPattern.toString();
        }
        return pClientId;
    }

    //--------------------------------------------------------------
    private FetchRequest getFetchRequest(long pOffset)
     //-------------------------------------------------------------
     {
         // Builds a fetch for this single partition: up to mMaxMsgSize bytes from pOffset, with
         // the broker waiting at most mFetchWaitMaxMs for at least mFetchMinBytes.
         FetchRequestBuilder lRequest = new FetchRequestBuilder();
         lRequest.clientId(mClientId);

         lRequest.maxWait(mFetchWaitMaxMs);
         lRequest.minBytes(mFetchMinBytes);

         lRequest.addFetch(mTopic, mPartition, pOffset, mMaxMsgSize);

         return lRequest.build();
     }

    //--------------------------------------------------------------
    private long getLastOffset(SimpleConsumer pConsumer)
    //--------------------------------------------------------------
    {
        // Asks the current connection for offsets in the configured reset mode, at most 100 of
        // them, and uses only the first. It returns -1 when there is no response, the response has
        // an error, or no offsets come back.
        TopicAndPartition     lPartition   = new TopicAndPartition(mTopic, mPartition);
        Map<TopicAndPartition, PartitionOffsetRequestInfo> lRequestInfo = new HashMap<TopicAndPartition, PartitionOffsetRequestInfo>();
        lRequestInfo.put(lPartition, new PartitionOffsetRequestInfo(mAutoOffset.toKafkaValue(), 100));
        OffsetResponse          lResponse   = pConsumer.getOffsetsBefore(
                new OffsetRequest(
                        lRequestInfo,
                        kafka.api.OffsetRequest.CurrentVersion(),
                        mClientId));
        if ((lResponse == null) || lResponse.hasError()) {
            LOG.log(
                    LogCode.SRV_1811,
                    mServiceName,
                    mClientName,
                    mLeadingBroker,
                    (lResponse == null) ? "no response" : "error code = " + lResponse.errorCode(mTopic, mPartition));

            return -1;
        }
        long[] lOffsets = lResponse.offsets(mTopic, mPartition);
        if ((lOffsets == null) || (lOffsets.length == 0)) {
            LOG.log(
                    LogCode.SRV_1811,
                    mServiceName,
                    mClientName,
                    mLeadingBroker,
                    "no offset data found");

            return -1;
        }

        LOG.log(
                LogCode.SRV_1814,
                mServiceName,
                mClientName,
                mAutoOffset,
                lOffsets[0],
                mTopic,
                mPartition);
        return lOffsets[0];
    }

    //--------------------------------------------------------------
    private void findLeadingBroker(KafkaBrokerData pInvalidLeader)
    //--------------------------------------------------------------
            throws KafkaConsumerException, InterruptedException
    {
        // With tries set to 0, the loop only ends when a leader is accepted. Otherwise it makes up
        // to mLeaderBackoffTries lookups and sleeps mLeaderBackoffMs after each rejected or failed
        // one; e.g. 3 tries at 200 ms sleep about 600 ms before giving up. With 2 tries or fewer,
        // a leader equal to pInvalidLeader is never accepted and the exception follows.
        for (int lBackoff = 0; (mLeaderBackoffTries == 0) || (lBackoff < mLeaderBackoffTries); lBackoff++) {
            PartitionMetadata lPartMeta = findPartitionMetaData(mTopic, mPartition);
            if ((lPartMeta != null) && (lPartMeta.leader() != null)) {
                try {
                    // An exception while building the broker data is logged, and that attempt
                    // counts as failed.
                    KafkaBrokerData lLeader = new KafkaBrokerData(lPartMeta.leader().host(), lPartMeta.leader().port());

                    // accept the leader if there was no previous one or it changed;
                    // the previous leader itself is accepted again only from the third attempt on
                    if ((pInvalidLeader == null) || (!pInvalidLeader.equals(lLeader)) || (lBackoff >= 2)) {
                        mLeadingBroker = lLeader;

                        LOG.log(LogCode.SRV_1813, mServiceName, mClientName, mLeadingBroker);
                        return;
                    }
                }
                catch (Exception e) {
                    LOG.log(LogCode.SRV_1812, mServiceName, mClientName, lPartMeta.leader(), mTopic, mPartition, formatBrokerException(e));
                }
            }
            Thread.sleep(mLeaderBackoffMs);
        }
        // Also thrown when tries is 0 would never reach here; the message reports the configured
        // count.
        throw new KafkaConsumerException("could not find new leading broker after " + mLeaderBackoffTries + " attempts");
    }

    //--------------------------------------------------------------
    private PartitionMetadata findPartitionMetaData(String pTopic, int pPartition)
    //--------------------------------------------------------------
    {
        // Asks each configured broker in turn over a short-lived connection that finally always
        // closes. It returns the first metadata entry with the requested partition id. A broker
        // that fails, or that lacks the partition, is logged or skipped, and null means no broker
        // supplied it.
        for (KafkaBrokerData broker : mBrokers) {
            SimpleConsumer lConsumer = null;
            try {
                lConsumer = new SimpleConsumer(
                        broker.getHost(),
                        broker.getPort(),
                        mSocketTimeout,
                        mSockRecBufSize,
                        "leaderLookup");

                List<String> lTopics = Collections.singletonList(pTopic);
                TopicMetadataRequest             lReq      = new TopicMetadataRequest(lTopics);
                @SuppressWarnings("deprecation")
                kafka.javaapi.TopicMetadataResponse lResponse = lConsumer.send(lReq);

                for (TopicMetadata lMetaData : lResponse.topicsMetadata()) {
                    for (PartitionMetadata lPartData : lMetaData.partitionsMetadata()) {
                        if (lPartData.partitionId() == pPartition) {
                            return lPartData;
                        }
                    }
                }
            }
            catch (Exception e) {
                LOG.log(LogCode.SRV_1812, mServiceName, mClientName, broker, pTopic, pPartition, formatBrokerException(e));
            }
            finally {
                if (lConsumer != null) {
                    lConsumer.close();
                }
            }
        }
        return null;
    }

    //--------------------------------------------------------------
    private static String formatBrokerException(Exception pException)
    //--------------------------------------------------------------
    {
        // A ClosedChannelException is logged by its toString alone; any other exception goes
        // through SysTool.getMessageOrStackTrace.
        return (pException instanceof ClosedChannelException) ? pException.toString() : SysTool.getMessageOrStackTrace(pException);
    }

}
