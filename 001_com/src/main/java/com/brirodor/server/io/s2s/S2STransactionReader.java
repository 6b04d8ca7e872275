/*
 * Decodes one transaction per read call from a stream of typed blocks, using the variable config
 * most recently received by this reader. A config block, when present, replaces the whole
 * id-to-variable map and is followed by a transaction block. The transaction block lists (id,
 * value) pairs that are looked up in the map and set on the transaction by variable name. The map
 * survives across calls, so a transaction block with no config in front of it depends on a config
 * from an earlier call.
 */
package com.brirodor.server.io.s2s;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.common.AbstractTransactionReader;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class S2STransactionReader extends AbstractTransactionReader {
    private static final  int BUFFER_SIZE = 256 * 1024;

    private DataInputStream mDataInputStream;
    private InputStream mInputStream;
    private Map<Short, VarConfig> mVarConfigMap;

    public S2STransactionReader() throws ConfigurationException {
        mVarConfigMap = new HashMap<Short, VarConfig>();
    }

    @Override
    public TransactionReader copy() {
        // The copy starts with no stream wrapper and an empty map, so it needs a config block
        // before it can decode its first transaction.
        S2STransactionReader copy = (S2STransactionReader) super.copy();
        copy.mDataInputStream = null;
        copy.mInputStream = null;
        copy.mVarConfigMap = new HashMap<Short, VarConfig>();
        return copy;
    }

    @Override
    public void read(InputStream is, Transaction transaction) throws IOException {
        // The buffered wrapper is kept while the same stream is passed in; a different stream gets
        // a new wrapper, and any bytes the old buffer had read ahead are left behind with it.
        if (mDataInputStream == null || mInputStream != is) {
            mDataInputStream = new DataInputStream(new BufferedInputStream(is, BUFFER_SIZE));
            mInputStream = is;
        }
        // A -1 here means the stream ended cleanly between blocks and surfaces as EOFException,
        // while an end inside a block is rethrown below as a plain IOException.
        int intType = mDataInputStream.read();
        if (intType == -1) throw new EOFException();
        try {
            DataType type = DataType.get(intType);
            try {
                if (type == DataType.CONFIGURATION) {
                    // A config block is a full replacement, so ids missing from it are unknown
                    // afterwards.
                    mVarConfigMap.clear();
                    short count = mDataInputStream.readShort();
                    for (short i = 0; i < count; i++) {
                        short id = mDataInputStream.readShort();
                        int intVarType = mDataInputStream.read();
                        String name = S2SUTFConverter.readUTF(mDataInputStream);
                        // An unlisted type id yields UNKNOWN rather than an exception, so such a
                        // value is read as text.
                        VarType varType = VarType.get(intVarType);
                        mVarConfigMap.put(id, new VarConfig(id, varType, name));
                    }
                    // skip the data type byte of the transaction block that follows the config
                    mDataInputStream.read();
                }
                short count = mDataInputStream.readShort();
                for (short i = 0; i < count; i++) {
                    short id = mDataInputStream.readShort();
                    VarConfig varConfig = mVarConfigMap.get(id);
                    if (varConfig == null) throw new IOException("invalid transmission: unknown variable id " + id);
                    Object value = varConfig.getType().readValue(mDataInputStream);
                    transaction.set(varConfig.getName(), value);
                }
            } catch (EOFException e) {
                throw new IOException("premature end of transmission");
            }
        } catch (IllegalArgumentException e) {
            // Unknown block type ids, and any IllegalArgumentException raised while decoding
            // values, reach the caller as IOException.
            throw new IOException("invalid transmission: " + SysTool.getMessageOrStackTrace(e));
        }
    }
}
