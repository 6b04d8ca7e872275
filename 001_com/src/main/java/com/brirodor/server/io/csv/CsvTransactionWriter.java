/*
 * Turns a transaction into one formatted CSV line string, with column names from the configured
 * header or, when none is given, from the transaction's own keys. The header is written either
 * once through writePrefix or before every line by toString, depending on the always-write flag.
 * Each written key is marked consumed on the transaction.
 */
package com.brirodor.server.io.csv;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.common.AbstractTransactionStringWriter;
import com.brirodor.shared.csv.CsvWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes a transaction as a record of a CSV destination.
 */
public class CsvTransactionWriter extends AbstractTransactionStringWriter {
    // CHECKSTYLE ParameterNumber OFF
    public CsvTransactionWriter(String charset, String[] header, char sepChar, char quoteChar, boolean trim,
                                boolean alwaysWriteHeader, boolean firstClientId) {
        super(charset);

        // An empty header counts as none, so columns then come from each transaction; putting the
        // tenant id first needs a fixed header.
        mVariables = header == null || header.length <= 0 ? null : header;
        assert !firstClientId || mVariables != null;

        mSepChar = sepChar;
        mQuoteChar = quoteChar;
        mTrim = trim;
        mAlwaysWriteHeader = alwaysWriteHeader;
        mFirstClientId = firstClientId;

        mCsvWriter = new CsvWriter(new StringWriter(), sepChar, quoteChar, trim);
        mFormattedHeader = mVariables == null ? null : mCsvWriter.formatLine(mVariables);
    }
    // CHECKSTYLE ParameterNumber ON


    public TransactionWriter copy() {
        CsvTransactionWriter writer = (CsvTransactionWriter) super.copy();
        // The copy gets its own CsvWriter rather than sharing the original's.
        writer.mCsvWriter = new CsvWriter(new StringWriter(), mSepChar, mQuoteChar, mTrim);
        return writer;
    }


    public void writePrefix(Writer writer) throws IOException {
        if (mFormattedHeader != null && !mAlwaysWriteHeader) {
            writer.write(mFormattedHeader);
        }
    }


    public String toString(Transaction transaction) throws IOException {
        String[] keys;
        if (mVariables != null) {
            keys = mVariables;
        } else {
            Map<String, Object> variables;
            // Sorting copies the values into a TreeMap so columns follow key order rather than the
            // transaction map's order.
            if (mSortedVariables) {
                variables = new TreeMap<String, Object>(transaction.getValues());
            } else {
                variables = transaction.getValues();
            }
            keys = variables.keySet().toArray(EMPTY_ARRAY);
        }

        int length = keys.length;
        String[] values = new String[length];

        // Column 0 carries the tenant id instead of the first key's value, and the loop starts at
        // 1, so that key is neither read nor marked consumed.
        if (mFirstClientId) {
            values[0] = String.valueOf(transaction.getTenantId());
        }
        for (int i = (mFirstClientId ? 1 : 0); i < length; ++i) {
            String key = keys[i];
            // A missing value becomes an empty field, e.g. keys a,b with only a=1 give the values
            // 1 and empty.
            values[i] = transaction.getValueAsString(key, "");
            transaction.setConsumed(key);
        }

        String line = mCsvWriter.formatLine(values);
        if (!mAlwaysWriteHeader) {
            return line;
        }

        // Without a configured header, the header is formatted from this transaction's keys, so it
        // can differ between records.
        String header = mFormattedHeader != null ? mFormattedHeader : mCsvWriter.formatLine(keys);
        return header + line;
    }

    private static final String[] EMPTY_ARRAY = new String[0];

    private final String[] mVariables;
    private final char mSepChar;
    private final char mQuoteChar;
    private final boolean mTrim;
    private final boolean mAlwaysWriteHeader;
    private final boolean mFirstClientId;
    private final String mFormattedHeader;

    private CsvWriter mCsvWriter;
}
