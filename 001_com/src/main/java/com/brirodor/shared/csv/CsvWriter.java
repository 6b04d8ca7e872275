package com.brirodor.shared.csv;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes CSV lines to the specified writer.
 *
 */
public class CsvWriter {
    private final Writer mWriter;
    private final char mSep;
    private final char mQuote;
    private final boolean mTrim;
    private final Pattern mQuotePattern;
    private final String mQuoteEscape;
    private final String mStrQuote;
    private final char[] mNewLine;

    /**
     * Reused by every formatLine call, so calls on one instance must not overlap.
     */
    private final StringBuilder mLineBuilder = new StringBuilder(8192);

    /**
     * Creates a new CsvWriter with fields separated by commas (,) and quoted
     * with double quotes ("). All field values are trimmed.
     *
     * @param writer the writer the output will be written to
     */
    public CsvWriter(Writer writer) {
        this(writer, ',', '"', true);
    }

    /**
     * Creates a CsvWriter with the specified separator and quote characters.
     *
     * @param writer    the writer to write CSV format lines to
     * @param separator the character to use to separate fields
     * @param quote     the character to use to quote fields that have the
     *                  separator value in them
     * @param trim true if whitespace should be removed from before and after fields
     */
    public CsvWriter(Writer writer, char separator, char quote, boolean trim) {
        mWriter = writer;
        mSep = separator;
        mQuote = quote;
        mTrim = trim;
        
        // LITERAL and quoteReplacement keep a quote character such as '$' or '\\' from being read
        // as regex syntax.
        mQuotePattern = Pattern.compile(String.valueOf(quote), Pattern.LITERAL);
        mQuoteEscape = Matcher.quoteReplacement(String.valueOf(quote) + String.valueOf(quote));
        mStrQuote = String.valueOf(quote);
        
        // Every line ends with the JVM's line separator, which can be one or two characters.
        mNewLine = System.getProperty("line.separator").toCharArray();
    }

    /**
     * Writes the array of field values to the writer as a CSV formatted line.
     * 
     * @param values the field values to use for the line
     */
    public void writeLine(String[] values) throws IOException {
        mWriter.write(formatLine(values));
    }

    /**
     * Formats the array of values as a CSV line.
     * 
     * @param values the field values to use for the line
     * @return the CSV formatted line
     */
    public String formatLine(String[] values) {
        mLineBuilder.setLength(0);
        
        for (String value : values) {
            // A null value writes an empty field; the separator is still added below.
            if (value != null) {
                
                // build a quoted string where delimiters and quote characters are escaped,
                // only if we need to; characters we need to quote when present are:
                // mSep, mQuote, \r, and \n
                int length = value.length();
                for (int i = 0; i < length; i++) {
                    char c = value.charAt(i);
                    // Example with defaults: a,"b becomes "a,""b". Values without these characters
                    // are written unquoted.
                    if (c == mSep || c == mQuote || c == '\r' || c == '\n') {
                        // escape the quotes by doubling them
                        value = mStrQuote + mQuotePattern.matcher(value).replaceAll(mQuoteEscape) + mStrQuote;
                        break;
                    }
                }
                
                // Trimming runs after quoting, so a quoted value keeps its inner spaces. Only
                // unquoted values lose leading and trailing whitespace.
                if (mTrim) {
                    value = value.trim();
                }
                
                mLineBuilder.append(value);
            }
            
            // always add separator, even if no value, so we keep splits accurate
            mLineBuilder.append(mSep);
        }
        
        // replace the last field separator with the line separator
        if (mLineBuilder.length() > 0) {
            // Example: {"a", "b"} with "\r\n" builds "a,b,", then "a,b\r", then "a,b\r\n". An
            // empty array yields "" with no line separator.
            mLineBuilder.setCharAt(mLineBuilder.length() - 1, mNewLine[0]);
            
            if (mNewLine.length > 1) {
                for (int i = 1; i < mNewLine.length; i++) {
                    mLineBuilder.append(mNewLine[i]);
                }
            }
        }
        
        return mLineBuilder.toString();
    }

    /**
     * Flushes the writer so all CSV data written to it gets passed on.
     */
    public void flush() throws IOException {
        mWriter.flush();
    }

    /**
     * Closes the writer, therefore closing CsvWriter.
     */
    public void close() throws IOException {
        mWriter.close();
    }
}
