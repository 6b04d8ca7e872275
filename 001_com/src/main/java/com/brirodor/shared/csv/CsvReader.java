package com.brirodor.shared.csv;

import com.brirodor.shared.util.SimpleStringBuilder;
import com.brirodor.shared.util.SimpleStringList;
import com.brirodor.shared.util.TrimmingStringBuilder;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads CSV formatted text.
 *
 */
public class CsvReader {
    /**
     * Parsing state carries over between calls: the buffer, its read position and the pending-LF
     * flag are shared by readLine, skipLine and ready, so calls on one instance must not overlap.
     */
    private final Reader mReader;
    private final char mSep;
    private final char mQuote;
    private final boolean mAllowMultiline;
    private final SimpleStringList mFields = new SimpleStringList();
    private final SimpleStringBuilder mFieldBuilder;
    /**
     * Characters are read in blocks of up to 8192, so one line may span several blocks and one
     * block may hold several lines.
     */
    private final char[] mCharBuffer = new char[8192];
    private int mNumChars = 0;
    private int mNextChar = 0;
    /**
     * Set when a line ends on '\r'. The next call drops one '\n' at the start of the buffer, so
     * "\r\n" ends only one line.
     */
    private boolean mSkipLF = false;

    /**
     * Creates a new CsvReader with fields separated by commas (,) and quoted
     * with double quotes ("). All field values are trimmed, and multiline
     * values are not allowed.
     *
     * @param reader the reader to read CSV formatted text from
     */
    public CsvReader(Reader reader) {
        this(reader, ',', '"', true, false);
    }

    /**
     * Creates a CsvReader with the specified separator and quote characters.
     *
     * @param reader         the reader to read CSV formatted text from
     * @param separator      the character to use to separate fields
     * @param quote          the character to use to quote fields that have the
     *                       separator value in them
     * @param trim           remove leading and trailing whitespace?
     * @param allowMultiline allow multiline fields?
     */
    public CsvReader(Reader reader, char separator, char quote, boolean trim, boolean allowMultiline) {
        mReader = reader;
        mSep = separator;
        mQuote = quote;
        mFieldBuilder = trim ? new TrimmingStringBuilder() : new SimpleStringBuilder();
        mAllowMultiline = allowMultiline;
    }

    /**
     * Reads the next CSV formatted line from the input. Returns null if there
     * are no more lines.
     *
     * @return the parsed CSV formatted line
     * @throws IOException if reading from the underlying reader fails
     */
    public String[] readLine() throws IOException {
        mFields.clear();
        mFieldBuilder.clear();

        // This flag is false at the start of each field. Outside quotes it turns true once the
        // field has a character. Inside quotes, true means the quoted section is open and false
        // means a quote just closed it.
        boolean lastCharWasSep = false;
        boolean inQuotedField = false;

        while (true) {
            // After fill, either mNumChars is -1 or mNextChar < mNumChars, so indexing the buffer
            // below stays in range.
            fill();

            // if previous read had no data, we read to eof, so exit
            if (mNumChars == -1) {
                // Example: "a," at EOF gives ["a", ""]. "a\n" followed by EOF gives ["a"] and then
                // null, so a final line ending adds no empty line.
                if (mFieldBuilder.getLength() > 0) {
                    // add possible last trailing field
                    mFields.add(mFieldBuilder.toString());
                } else if (!lastCharWasSep && mFields.getLength() > 0) {
                    // a separator was read last, so there is a trailing empty field
                    mFields.add("");
                }

                // don't return an empty list for the last line if there are no more lines
                if (mFields.getLength() == 0) {
                    return null;
                } else {
                    return mFields.getArray();
                }
            }

            // if the last read left us in the middle of a line ending, check if
            // the next character completes it.
            if (mSkipLF && mCharBuffer[mNextChar] == '\n') {
                mNextChar++;
            }

            mSkipLF = false;

            for (; mNextChar < mNumChars; mNextChar++) {
                char c = mCharBuffer[mNextChar];

                if (c == mSep) {
                    if (inQuotedField && lastCharWasSep) {
                        // inside an open quoted section the separator is literal
                        mFieldBuilder.append(c);
                    } else {
                        // found field, add it
                        mFields.add(mFieldBuilder.toString());
                        mFieldBuilder.clear();

                        // reset flags for next field
                        lastCharWasSep = false;
                        inQuotedField = false;
                    }
                } else if (c == mQuote) {
                    // Example with quote '"': "a""b" yields a"b. The second quote closes the
                    // section, and the third reopens it and appends one quote.
                    if (inQuotedField) {
                        if (lastCharWasSep) {
                            // a quote closes the open quoted section
                            lastCharWasSep = false;
                        } else {
                            // a quote right after a closing quote is an escaped quote char
                            mFieldBuilder.append(c);
                            lastCharWasSep = true;
                        }
                    } else {
                        // A quote opens a quoted field only as the field's first character. x"y is
                        // kept as written.
                        if (lastCharWasSep) {
                            // the field already has content, so the quote is literal
                            mFieldBuilder.append(c);
                        } else {
                            // if this is the first char of a field, mark it
                            // quoted, and don't append any quote chars
                            inQuotedField = true;
                            lastCharWasSep = true;
                        }
                    }
                } else {
                    // text after a closing quote ends the quoted mode
                    if (inQuotedField && !lastCharWasSep) {
                        inQuotedField = false;
                    }

                    // if multilining is not allowed, or we're not in a quoted field, 
                    // check for line ending
                    if (!inQuotedField || !mAllowMultiline) {
                        if (c == '\r' || c == '\n') {
                            // if this is a carriage return, indicate it 
                            // should be skipped starting with the next read
                            if (c == '\r') {
                                mSkipLF = true;
                            }

                            mFields.add(mFieldBuilder.toString());
                            mFieldBuilder.clear();
                            // The return skips the loop increment, so the line-ending character is
                            // consumed here. Otherwise the next call would return an empty line.
                            mNextChar++;
                            return mFields.getArray();
                        }
                    }

                    // no special parsing matters, so append the char and continue
                    mFieldBuilder.append(c);
                    lastCharWasSep = true;
                }
            }
        }
    }

    /**
     * Skips the next line of CSV formatted input.
     *
     * @return true if a line ending was reached; at the end of the input,
     *         whether the unterminated last field had content
     * @throws IOException if reading from the underlying reader fails
     */
    public boolean skipLine() throws IOException {
        // Same state machine as readLine, without building field values. The flags change exactly
        // as they do in readLine.
        boolean lastCharWasSep = false;
        boolean inQuotedField = false;

        while (true) {
            fill();

            // if previous read had no data, we read to eof, so exit
            if (mNumChars == -1) {
                // At EOF the result is the flag alone. It is false for empty input and for input
                // ending in a separator or a closed quote, and true if the last field had content
                // or a quote is still open.
                return lastCharWasSep;
            }

            // if the last read left us in the middle of a line ending, check if
            // the next character completes it.
            if (mSkipLF && mCharBuffer[mNextChar] == '\n') {
                mNextChar++;
            }

            mSkipLF = false;

            for (; mNextChar < mNumChars; mNextChar++) {
                char c = mCharBuffer[mNextChar];

                if (c == mSep) {
                    if (lastCharWasSep && inQuotedField) {
                        // inside an open quoted section the separator is literal
                    } else {
                        // reset flags for next field
                        lastCharWasSep = false;
                        inQuotedField = false;
                    }
                } else if (c == mQuote) {
                    if (inQuotedField) {
                        // Toggles between the close and reopen cases that readLine handles in
                        // separate branches.
                        lastCharWasSep = !lastCharWasSep;
                    } else {
                        if (lastCharWasSep) {
                            // the field already has content, so the quote is literal
                        } else {
                            lastCharWasSep = true;
                            inQuotedField = true;
                        }
                    }
                } else {
                    // text after a closing quote ends the quoted mode
                    if (inQuotedField && !lastCharWasSep) {
                        inQuotedField = false;
                    }

                    // if multilining is not allowed, or we're not in a quoted field, 
                    // check for line ending
                    if (!inQuotedField || !mAllowMultiline) {
                        if (c == '\r' || c == '\n') {
                            // if this is a carriage return, indicate it 
                            // should be skipped starting with the next read
                            if (c == '\r') {
                                mSkipLF = true;
                            }

                            // Consumed here for the same reason as in readLine.
                            mNextChar++;
                            return true;
                        }
                    }

                    lastCharWasSep = true;
                }
            }
        }
    }

    /**
     * Returns true if the stream is ready to be read - there are buffered
     * characters ready to parse, or the underlying reader is ready to read.
     */
    public boolean ready() throws IOException {
        // see if we're in the middle of a two-character line separator, and
        // can read from the reader
        if (mSkipLF) {
            // A block is pulled in only when the buffer is exhausted and the reader reports it can
            // deliver. This lets a pending '\n' be dropped before answering.
            if (mNextChar >= mNumChars && mReader.ready()) {
                fill();
            }

            // a pending \n is buffered but not yet consumed, so check the
            // buffer instead of relying on the reader's ready method.
            if (mNextChar < mNumChars) {
                // if the next character is \n, consume it
                if (mCharBuffer[mNextChar] == '\n') {
                    mNextChar++;
                }

                // Cleared even when the next character is not '\n', matching the check at the
                // start of readLine.
                mSkipLF = false;
            }
        }

        // Because a '\n' left after '\r' is dropped above, a stream ending in "\r\n" reports false
        // once the last line is read and that '\n' is buffered.
        return mNextChar < mNumChars || mReader.ready();
    }

    /**
     * Closes the underlying reader, effectively closing CsvReader itself
     */
    public void close() throws IOException {
        mReader.close();
    }

    // fills up the buffer, doing reads on our underlying reader, and 
    // dealing with eofs
    private void fill() throws IOException {
        if (mNextChar >= mNumChars) {
            // loop until some data is read or EOF is reached
            do {
                // Reader.read may return 0, so the loop retries until there is data or -1. At EOF
                // mNumChars stays -1 and mNextChar is 0, so every later call reads again.
                mNumChars = mReader.read(mCharBuffer, 0, mCharBuffer.length);
            } while (mNumChars == 0);

            mNextChar = 0;
        }
    }
}
