/*
 * Decodes a stream of S2S transactions, hands each one to the child, and writes the answers back
 * onto the same stream. request reads until the reader reports end of stream, and it stores the
 * stream's output side in mOutputStream. response encodes each finished transaction onto that
 * output when responses are enabled, and finish writes the closing postfix and drops the stream.
 * So request must come before response and finish, and each request needs a finish before the next
 * one, as the assertion checks. Two performance counters time decoding and encoding separately and
 * are logged in finish.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.s2s.S2STransactionReader;
import com.brirodor.server.io.s2s.S2STransactionWriter;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.ComponentIOException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Component for parsing an S2S stream into transactions.
 */
public class S2SStream2Transaction extends AbstractComponent<ComponentStream, Transaction> {

    private static final String CFG_VARIABLE_CACHE_SIZE = "VariableCacheSize";

    private TransactionReader mReader;
    private TransactionWriter mWriter;
    private PerformanceCounter mRequestPerformanceCounter;
    private PerformanceCounter mResponsePerformanceCounter;
    private OutputStream mOutputStream;

    /**
     * Creates a new component from the given configuration.
     * @param config the configuration for the component.
     * @param child the child for the component.
     * @throws ConfigurationException if the configuration is invalid.
     */
    public S2SStream2Transaction(final Configuration config, final Component<Transaction, ?, ?> child) throws ConfigurationException {
        super(config, child);

        // The default is 1000; zero or a negative value is rejected before the writer is built
        // with it.
        long variableCacheSize = config.getValue(CFG_VARIABLE_CACHE_SIZE, 1000L);
        if (variableCacheSize <= 0) {
            throw new ConfigurationException("invalid " + config.getParameter(CFG_VARIABLE_CACHE_SIZE) + ": must be greater than 0");
        }

        mReader = new S2STransactionReader();
        mWriter = new S2STransactionWriter(variableCacheSize);
        mRequestPerformanceCounter = createPerformanceCounter("request");
        mResponsePerformanceCounter = createPerformanceCounter("response");
    }

    @Override
    public S2SStream2Transaction copy() {
        // The copy gets the reader, writer and counters returned by their own copy methods rather
        // than this instance's objects.
        final S2SStream2Transaction copy = (S2SStream2Transaction) super.copy();
        copy.mReader = mReader.copy();
        copy.mWriter = mWriter.copy();
        copy.mRequestPerformanceCounter = mRequestPerformanceCounter.copy();
        copy.mResponsePerformanceCounter = mResponsePerformanceCounter.copy();

        return copy;
    }

    @Override
    public void handleProperty(final Object name, final Object value) throws ComponentException {
        super.handleProperty(name, value);
        // Whenever the client name property arrives, passes the current mLogPrefix to the reader
        // and writer, after super has handled the property.
        if (name == ComponentProperties.clientName) {
            mReader.setLogPrefix(mLogPrefix);
            mWriter.setLogPrefix(mLogPrefix);
        }
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.service.component.Component#request(java.lang.Object)
     */
    @Override
    public void request(final ComponentStream stream) throws ComponentException {
        // A stored output stream here means an earlier request was not followed by finish.
        assert (mOutputStream == null);

        Transaction txn = null;
        try {
            InputStream inputStream = stream.getInputStream();
            mOutputStream = stream.getOutputStream();
            // The loop ends only through an exception; an EOFException from the reader is the
            // normal way out.
            while (true) {
                if (mIsInterrupted) {
                    throw new InterruptedComponentException();
                }
                // The counter covers decoding only, not the child's processing.
                mRequestPerformanceCounter.start();
                txn = new Transaction();
                mReader.read(inputStream, txn);
                mRequestPerformanceCounter.stop();

                mChild.request(txn);
                // Once the child has returned, this method no longer terminates the transaction.
                // The finally block terminates txn only when reading or the child's request failed
                // before this line.
                txn = null;
            }
        } catch (EOFException e) {
            // normal end of stream
        } catch (IOException e) {
            throw new ComponentException("error reading transaction from stream: " + SysTool.getMessageOrStackTrace(e));
        } catch (DataFormatException e) {
            throw new ComponentException("could not read request: " + SysTool.getMessageOrStackTrace(e));
        } finally {
            if (txn != null) {
                txn.terminate();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.service.component.Component#response(java.lang.Object)
     */
    @Override
    public void response(final Transaction txn) throws ComponentException {
        // When responses are off, nothing is written, but the transaction is still terminated
        // below.
        if (mSendResponse) {
            mResponsePerformanceCounter.start();
            try {
                mWriter.write(mOutputStream, txn);
            } catch (IOException e) {
                // Write failures use ComponentIOException, which sets them apart from encoding
                // errors.
                throw new ComponentIOException("error writing transaction to stream: " + SysTool.getMessageOrStackTrace(e));
            } catch (DataFormatException e) {
                throw new ComponentException("could not read request: " + SysTool.getMessageOrStackTrace(e));
            } finally {
                mResponsePerformanceCounter.stop();
            }
        }

        // Ends the transaction's life whether or not it was written.
        txn.terminate();
    }

    /* (non-Javadoc)
     * @see com.brirodor.server.service.component.Component#finish()
     */
    @Override
    public void finish() throws ComponentException {
        try {
            super.finish();
        } finally {
            try {
                // The postfix is written only if request got as far as taking the output stream.
                if (mOutputStream != null) {
                    mWriter.writePostfix(mOutputStream);
                }
            } catch (IOException e) {
                throw new ComponentException(SysTool.getStackTrace(e));
            } finally {
                // Clearing the stream and logging the counters happen even if writing the postfix
                // fails, so the next request's assertion still holds.
                mOutputStream = null;
                mRequestPerformanceCounter.log();
                mResponsePerformanceCounter.log();
            }
        }
    }
}
