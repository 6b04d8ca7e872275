package com.brirodor.shared.wsv;

import com.elsatra.common.SysTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * Simple WSV (white-space-value) reader.
 */
public class WsvReader {
    private final BufferedReader mReader;
    private final String mSep;
    private final boolean mTrim;
    private int mFieldCount;
    private int[] mEndIndexes;

    /**
     * Creates a White-Space-Value (WSV) reader using XD/MDW framework standard default settings
     * (separator-char=',' and trimming=on).
     *
     * @param reader Data source reader.
     */
    public WsvReader(Reader reader) {
        this(reader, ',', true);
    }

    /**
     * Creates a White-Space-Value (WSV) reader.
     *
     * @param reader Source of the WSV data.
     * @param sepChar Field value separator character in the WSV data.
     * @param padding If true, padding characters are trimmed from the field values.
     */
    public WsvReader(Reader reader, char sepChar, boolean padding) {
        mReader = new BufferedReader(reader);
        mSep = Character.toString(sepChar);
        mTrim = padding;
    }

    /**
     * Reads and parses the WSV header. If the first data-row of a WSV file must be used to
     * initialize the field width characteristics, this method can also be used to parse that row.
     *
     * @return an ordered map of each field name associated with its width. If the source is empty
     *         null is returned.
     * @throws WsvReaderException when the header format is not a valid WSV header.
     * @throws IOException when attempting to read from this reader.
     */
    public LinkedHashMap<String,Integer> readHeader() throws WsvReaderException, IOException {
        // Process the header.
        final String header = mReader.readLine();
        // An empty source returns null and leaves the field count and end-index table unchanged.
        if (header == null) return null;
        final String[] hdrTokens = SysTool.getTokens(header, mSep);
        mFieldCount = hdrTokens.length;

        // Setup the field name/width map and field index->end-index table.
        final LinkedHashMap<String,Integer> fieldNames = new LinkedHashMap<>(mFieldCount, 1);
        mEndIndexes = new int[mFieldCount];
        // The end-index table holds running sums of the widths: widths 3, 5, 2 give end indexes 3,
        // 8, 10.
        for (int i = 0, lastEnd = 0, numValue; i < mFieldCount; i++) {
            final String token = hdrTokens[i];
            if (token == null) throw new WsvReaderException("empty field name not allowed");
            final int sep = token.indexOf(':');
            if (sep < 0) throw new WsvReaderException("invalid header field '" + token + '\'');
            String s;
            final String name = (s = token.substring(0, sep).trim());
            if (name.isEmpty()) throw new WsvReaderException("invalid header field '" + token + '\'');
            try {
                s = token.substring(sep + 1, token.length()).trim();
                // Widths must be positive so the end indexes strictly ascend, as the binary search
                // in readLine requires.
                if ((numValue = Integer.parseInt(s)) <= 0) throw new WsvReaderException("invalid header field '" + token + '\'');
            } catch (NumberFormatException ex) {
                throw new WsvReaderException("invalid header field '" + token + '\'');
            }
            // A repeated name is rejected even though put has already stored the later width.
            if (fieldNames.put(name, numValue) != null) throw new WsvReaderException("duplicate field name '" + name + '\'');
            mEndIndexes[i] = (lastEnd += numValue);
        }

        return fieldNames;
    }

    /**
     * Initializes the field width characteristics from a first data-row of a WSV file. It is
     * expected that this method is called immediately after the (potentially same) source of this
     * reader was opened and prior to calling the file's header attributes. This reader itself will
     * never read any data in the process of the initialization.
     *
     * @param widths Required field widths of an WSV output file.
     */
    public void initializeHeader(int[] widths) {
        // The widths are expected to be positive so the end indexes strictly ascend. Nothing is
        // read from the source here.
        mFieldCount = widths.length;
        mEndIndexes = new int[mFieldCount];
        for (int i = 0, lastEnd = 0; i < mFieldCount; i++) {
            mEndIndexes[i] = (lastEnd += widths[i]);
        }
    }

    /**
     * Reads the next line of WSV data.
     *
     * @return an array of field values or null if the end of the file is reached.
     * @throws IOException when attempting to read from this reader.
     */
    public String[] readLine() throws IOException {
        // Read the next line of data.
        final String line = mReader.readLine();
        if (line == null) return null;
        final int len = line.length();

        // Compute the number of fields to extract: one more than the index of the matching end
        // index, or one more than the insertion point if the line length is not an end index.
        final int found = Arrays.binarySearch(mEndIndexes, len);
        // With end indexes 3, 8, 10: length 8 finds index 1 and gives 2 fields. Length 9 gives
        // insertion point 2 and 3 fields. Length 12 gives 4 fields, one past the header. An empty
        // line gives 1 empty field.
        final int count = found >= 0 ? found + 1 : -found;

        // Read the field values.
        int begIdx = 0;
        final String[] res = new String[count];
        for (int i = 0, endIdx; i < count; i++) {
            // Only one field past the header can occur, and it takes the rest of the line.
            endIdx = i < mFieldCount ? mEndIndexes[i] : len;
            // On a short line, the field that spans the end is cut at the line length.
            if (endIdx > len) endIdx = len;
            final String s = line.substring(begIdx, endIdx);
            res[i] = mTrim ? s.trim() : s;
            begIdx = endIdx;
        }

        return res;
    }

    /**
     * Skips the next line of WSV data.
     *
     * @return true if skipping was possible (end-of-file not reached), otherwise false.
     * @throws IOException when attempting to read from this reader.
     */
    public boolean skipLine() throws IOException {
        return mReader.readLine() != null;
    }

    /**
     * Checks the ready-status of the reader.
     *
     * @return see {@link java.io.BufferedReader#ready()}.
     * @throws IOException when attempting to read from this reader.
     */
    public boolean ready() throws IOException {
        return mReader.ready();
    }

    /**
     * Closes the reader's source, releasing all resources.
     */
    public void close() throws IOException {
        try {
            mReader.close();
        }
        finally {
            // After closing, a header must be read or initialized again before readLine can be
            // used.
            mFieldCount = 0;
            mEndIndexes = null;
        }
    }

    /**
     * Thrown on illegal/invalid WSV data.
     */
    public static class WsvReaderException extends Exception {

        /**
         * Creates a new exception.
         *
         * @param message Description of the exception's cause.
         */
        private WsvReaderException(String message) {
            super(message);
        }
    }
}
