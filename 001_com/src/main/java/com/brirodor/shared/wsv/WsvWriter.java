package com.brirodor.shared.wsv;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

/**
 * Simple WSV (white-space-value) writer.
 */
public class WsvWriter {
    private final static String NEW_LINE = System.getProperty("line.separator");
    private static final Map<String,Integer> DEF_MAP = Collections.emptyMap();
    private static final int DEF_WIDTH = 20;
    private final Writer mWriter;
    private final char mSepChar;
    private final boolean mTrim;
    private final Map<String,Integer> mKnownWidths;
    private final StringBuilder mLineBuilder = new StringBuilder(8192);
    private int[] mWidths = null;
    private int mFieldCount = 0;

    /**
     * Creates a White-Space-Value (WSV) writer using XD/MDW framework standard settings
     * (separator-char=',', trimming=on and no known field widths).
     *
     * @param writer Data target writer.
     */
    public WsvWriter(Writer writer) {
        this(writer, ',', true, DEF_MAP);
    }

    /**
     * Creates a White-Space-Value (WSV) writer.
     *
     * @param writer Target of the WSV data.
     * @param sepChar Field value separator character for the WSV target
     * @param padding If true, padding characters are trimmed from the field values.
     * @param knownWidths Map of field names to field widths for fields with well-known widths only
     *                    (other fields, with unknown widths will default to {@link #DEF_WIDTH}).
     */
    public WsvWriter(Writer writer, char sepChar, boolean padding, Map<String,Integer> knownWidths) {
        mWriter = writer;
        mSepChar = sepChar;
        mTrim = padding;
        mKnownWidths = knownWidths;
    }

    /**
     * Writes a data row of WSV data to the output destination.
     *
     * @param values Data field values.
     * @throws IOException If writing to the output was not possible.
     */
    public void writeLine(String[] values) throws IOException {
        // On the first call this writes the header line built from the values, not a data row.
        mWriter.write(formatLine(values));
    }

    /**
     * Composes a data row of WSV data.
     *
     * @param values Data field values.
     * @return the WSV line.
     */
    public String formatLine(String[] values) {
        // When there's no WSV header setup, set it up now (a first data row initializes the header,
        // as required for writing the original WSV header to disk).
        final int len = values.length;
        // The first row is taken as field names and returned as the header instead of data. Names
        // found in the known-width map get that width, others get 20. For example, "id" and
        // "amount" with amount mapped to 12 give "id:20,amount:12".
        if (mWidths == null) {
            mFieldCount = len;
            mWidths = new int[len];
            for (int i = 0; i < len; i++) {
                final Integer s = mKnownWidths.get(values[i]);
                mWidths[i] = s == null ? DEF_WIDTH : s;
            }
            mLineBuilder.setLength(0);
            for (int i = 0; i < len; i++) {
                if (i > 0) mLineBuilder.append(mSepChar);
                mLineBuilder.append(values[i]).append(':').append(mWidths[i]);
            }
            mLineBuilder.append(NEW_LINE);
            return mLineBuilder.toString();
        }

        // Write a regular line. If there are more fields than configured we ignore them. Each
        // value is left-padded with spaces to its field width or cut off at it.
        mLineBuilder.setLength(0);
        // Extra values are dropped. If there are fewer values than fields, the trailing fields are
        // left out entirely instead of being padded.
        final int min = len > mFieldCount ? mFieldCount : len;
        for (int i = 0; i < min; i++) {
            String s = values[i];
            if (mTrim && s != null) s = s.trim();
            final int exSp = mWidths[i];
            // A null value becomes a run of spaces as wide as its field. With width 5, "ab" is
            // written as "   ab" and "abcdefg" as "abcde".
            final int missSp = s == null ? exSp : exSp - s.length();
            int c = missSp;
            while (c-- > 0) mLineBuilder.append(' ');
            if (s != null) mLineBuilder.append(missSp >= 0 ? s : s.substring(0, exSp));
        }
        mLineBuilder.append(NEW_LINE);

        return mLineBuilder.toString();
    }

    /**
     * Flush the output stream.
     *
     * @throws IOException If an I/O error occurs
     */
    public void flush() throws IOException {
        mWriter.flush();
    }

    /**
     * Closes the writers output stream, flushing and releasing all resources.
     *
     * @throws IOException If an I/O error occurs
     */
    public void close() throws IOException {
        try {
            mWriter.close();
        }
        finally {
            // After closing, the next formatted row would be treated as a header again.
            mWidths = null;
            mFieldCount = 0;
        }
    }
}
