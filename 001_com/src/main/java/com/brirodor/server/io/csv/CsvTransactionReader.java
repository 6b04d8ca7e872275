/*
 * Parses CSV records into transactions, one record per read call, by setting each header column
 * name to its field value. Stream input keeps one CsvReader and header per stream across calls, so
 * repeated calls walk through its records. String input is parsed fresh on each call. Both paths
 * share the private record step, with the header taken from configuration when non-empty, else
 * from the first input line.
 */
package com.brirodor.server.io.csv;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.common.AbstractTransactionReader;
import com.brirodor.shared.csv.CsvReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

/**
 * Reads a record from a CSV source into a transaction.
 */
public class CsvTransactionReader extends AbstractTransactionReader {
    // CHECKSTYLE ParameterNumber OFF
    public CsvTransactionReader(String charset, String[] header, char sepChar, char quoteChar, boolean trim,
                                boolean allowMultiline, boolean lenient) throws IllegalArgumentException {
        mCharset = charset;
        mHeader = header;
        mSepChar = sepChar;
        mQuoteChar = quoteChar;
        mTrim = trim;
        mAllowMultiline = allowMultiline;
        mLenient = lenient;
    }
    // CHECKSTYLE ParameterNumber ON


    public TransactionReader copy() {
        // The copy drops the per-stream parser, stream and header, so its first read builds its
        // own CsvReader instead of sharing the original's stream position.
        CsvTransactionReader reader = (CsvTransactionReader) super.copy();
        reader.mCsvReader = null;
        reader.mInputStream = null;
        reader.mCurrentHeader = null;
        return reader;
    }


    public void read(InputStream inputStream, Transaction request) throws DataFormatException, IOException {
        // The parser is rebuilt only when none exists or a different stream object arrives,
        // compared by identity; the same stream continues at its next record. If a new stream is
        // empty, no header is found and later calls on it read nothing.
        if (mCsvReader == null || mInputStream != inputStream) {
            mCsvReader = new CsvReader(
                new InputStreamReader(new BufferedInputStream(inputStream, 64 * 1024), mCharset),
                mSepChar, mQuoteChar, mTrim, mAllowMultiline);

            mInputStream = inputStream;
            mCurrentHeader = mHeader == null || mHeader.length <= 0 ? mCsvReader.readLine() : mHeader;
        }
        if (mCurrentHeader != null) {
            read(mCsvReader, request, mCurrentHeader);
        }
    }


    public void read(String string, Transaction request) throws DataFormatException, IOException {
        // Without a configured header the string must hold a header line then a record, e.g.
        // "id,amount" then "7,10" sets id=7 and amount=10.
        if (string == null || string.isEmpty()) {
            return;
        }
        CsvReader csvReader = new CsvReader(new StringReader(string), mSepChar, mQuoteChar, mTrim, mAllowMultiline);
        String[] header = mHeader == null || mHeader.length <= 0 ? csvReader.readLine() : mHeader;
        if (header != null) {
            read(csvReader, request, header);
        }
    }


    private void read(CsvReader csvReader, Transaction request, String[] header)
        throws DataFormatException, IOException {

        // A null record means the input is exhausted, and the transaction is left unchanged.
        String[] tokens = csvReader.readLine();
        if (tokens == null) {
            return;
        }

        // Lenient mode pairs only the overlapping columns: a 3-name header with a 2-field record
        // sets the first two names, while a 4-field record drops its last field.
        if (tokens.length != header.length && !mLenient) {
            throw new DataFormatException("size of record does not match header size: "
                + tokens.length + " != " + header.length);
        }

        int length = Math.min(header.length, tokens.length);
        for (int index = 0; index < length; ++index) {
            request.set(header[index], tokens[index]);
        }
    }

    private final String[] mHeader;
    private final char mSepChar;
    private final char mQuoteChar;
    private final boolean mTrim;
    private final boolean mAllowMultiline;
    private final boolean mLenient;

    private CsvReader mCsvReader;
    private InputStream mInputStream;
    private String[] mCurrentHeader;
}
