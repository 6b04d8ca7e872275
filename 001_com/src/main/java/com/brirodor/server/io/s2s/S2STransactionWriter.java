/*
 * Encodes each transaction as a transaction block of (id, value) pairs, giving each variable name
 * a short id and a value type the first time it is seen. The block is built in an in-memory buffer
 * first, because a config block must come before it on the wire whenever the mapping changed, and
 * that is only known once all values are encoded. The config block goes through the buffered
 * wrapper, which is flushed before the in-memory bytes are copied directly to the underlying
 * stream, keeping the two blocks in order. The name map persists across calls and is cleared once
 * it grows past the configured cache size.
 */
package com.brirodor.server.io.s2s;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.common.AbstractTransactionOutputStreamWriter;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class S2STransactionWriter extends AbstractTransactionOutputStreamWriter {
    private static final Logger LOG = Logger.getLogger(S2STransactionWriter.class);
    private static final int BUFFER_SIZE = 256 * 1024;
    /**
     * Number of mapped names above which the map is cleared at the start of the next write.
     */
    private final long mVariableCacheSize;
    private DataOutputStream mDataOutputStream;
    private OutputStream mOutputStream;
    private ByteArrayOutputStream mBaos;
    private DataOutputStream mDos;
    private Map<String, VarConfig> mVarConfigMap;

    public S2STransactionWriter(long variableCacheSize) throws ConfigurationException {
        mDataOutputStream = null;
        mOutputStream = null;
        mBaos = new ByteArrayOutputStream(100 * 1024);
        mDos = new DataOutputStream(mBaos);
        mVarConfigMap = new HashMap<String, VarConfig>();
        mVariableCacheSize = variableCacheSize;
    }

    @Override
    public TransactionWriter copy() {
        S2STransactionWriter copy = (S2STransactionWriter) super.copy();
        copy.mDataOutputStream = null;
        copy.mOutputStream = null;
        copy.mBaos = new ByteArrayOutputStream(100 * 1024);
        copy.mDos = new DataOutputStream(copy.mBaos);
        copy.mVarConfigMap = new HashMap<String, VarConfig>();
        return copy;
    }

    @Override
    public void write(OutputStream os, Transaction transaction) throws DataFormatException, IOException {
        boolean configChanged = false;
        boolean configCleared = false;
        // The check runs before this call adds names, so the map can pass the limit within one
        // call. For example, with a limit of 100 and 100 names mapped, a transaction with 5 new
        // names leaves 105, and the next write clears the map.
        if (mVarConfigMap.size() > mVariableCacheSize) {
            mVarConfigMap.clear();
            configCleared = true;
        }
        // A new or different stream gets a fresh wrapper and forces a config block, because the
        // reader on that stream has not yet seen the mapping.
        if (mDataOutputStream == null || mOutputStream != os) {
            mDataOutputStream = new DataOutputStream(new BufferedOutputStream(os, BUFFER_SIZE));
            mOutputStream = os;
            configChanged = true;
        }
        // Bytes left from an earlier write that failed are dropped, and the config is resent since
        // ids may have been added to the mapping without reaching the reader.
        if (mBaos.size() > 0) {
            mBaos.reset();
            configChanged = true;
        }
        mDos.write(DataType.TRANSACTION.getId());
        Map<String, Object> varsAndValues = transaction.getValues();
        // Null values are skipped below, so the count covers only non-null values and matches the
        // number of pairs that follow.
        int nonNullValues = 0;
        for (Map.Entry<String, Object> nameAndValue : varsAndValues.entrySet()) {
            if (nameAndValue.getValue() != null) {
                nonNullValues++;
            }
        }
        mDos.writeShort(nonNullValues);
        // New ids continue from the map size, so ids run 1..n without gaps while the map only
        // grows or is cleared as a whole. For example, with 3 names mapped, the next two new names
        // get ids 4 and 5.
        int varId = mVarConfigMap.size() + 1;

        for (Map.Entry<String, Object> nameAndValue : varsAndValues.entrySet()) {
            String name = nameAndValue.getKey();
            Object value = nameAndValue.getValue();
            if (value != null) {
                VarConfig varConfig = mVarConfigMap.get(name);
                if (varConfig == null) {
                    // The type is chosen from the exact runtime class name, and a class not listed
                    // in VarType maps to UNKNOWN.
                    varConfig = new VarConfig((short) varId, VarType.get(value.getClass().getName()), name);
                    mVarConfigMap.put(name, varConfig);
                    configChanged = true;
                    varId++;
                }
                mDos.writeShort(varConfig.getId());
                try {
                    varConfig.getType().writeValue(mDos, value);
                } catch (ClassCastException e) {
                    varConfig = new VarConfig(varConfig.getId(), VarType.get(value.getClass().getName()), name);
                    mVarConfigMap.put(name, varConfig);
                    configChanged = true;
                    varConfig.getType().writeValue(mDos, nameAndValue.getValue());
                }

            }
        }
        // Every mapped variable is listed, not only new ones, because the reader replaces its
        // whole map on each config block.
        if (configChanged) {
            mDataOutputStream.write(DataType.CONFIGURATION.getId());
            mDataOutputStream.writeShort(mVarConfigMap.size());
            for (VarConfig varConfig : mVarConfigMap.values()) {
                mDataOutputStream.writeShort(varConfig.getId());
                mDataOutputStream.write(varConfig.getType().getId());
                S2SUTFConverter.writeUTF(mDataOutputStream, varConfig.getName());
            }
            if (LOG.isDebugEnabled()) {
                LOG.log(mLogPrefix, LogCode.DBG_DEBUG, new Object[]{String.format(
                        "sending variable config because the %s variables. Now the config contains %,d variables",
                        configCleared ? "config was cleared and refilled since it held more than VariableCacheSize = "
                                + mVariableCacheSize : "transaction contains new", mVarConfigMap.size())}
                );
            }
        }
        // The config block must reach the stream before the transaction bytes, which bypass the
        // wrapper and go straight to the underlying stream.
        mDataOutputStream.flush();
        mDos.flush();
        try {
            mBaos.writeTo(mOutputStream);
        } finally {
            mBaos.reset();
        }
    }

    @Override
    public void writePostfix(OutputStream os) throws IOException {
        super.writePostfix(os);
        // The wrapper is dropped after flushing, in both writePostfix and flush, so the next write
        // builds a new one and sends the full config again.
        if (mDataOutputStream != null) mDataOutputStream.flush();
        mDataOutputStream = null;
    }

    @Override
    public void flush(OutputStream os) throws IOException {
        super.flush(os);
        if (mDataOutputStream != null) mDataOutputStream.flush();
        mDataOutputStream = null;
    }
}
