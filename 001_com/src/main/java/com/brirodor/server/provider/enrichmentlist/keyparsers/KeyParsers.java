/*
 * Supplies the KeyParser instances for enrichment list keys: strings as given or upper-cased,
 * longs, doubles, and dates turned into epoch milliseconds. The string, long and double parsers
 * are shared constants, while each date pattern gets a new DateParser. parse turns key text into a
 * comparable value, and normalize brings a stored value into the same form. Only the date parser
 * changes a value in normalize.
 */
package com.brirodor.server.provider.enrichmentlist.keyparsers;

import com.elsatra.common.SysTool;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.KeyParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The key parsers of the enrichment list types. A null value parses to null, which lists keep
 * under their null key.
 */
public final class KeyParsers {

    /**
     * The data type named in a key definition, e.g. "lessthan(amount,long)".
     */
    public enum DateType {
        STRING, LONG, DOUBLE, DATE
    }

    private static final KeyParser<String> CASE_SENSITIVE_PARSER = new StringParser(true);
    private static final KeyParser<String> CASE_INSENSITIVE_PARSER = new StringParser(false);

    private static final KeyParser<Long> LONG_PARSER = new KeyParser<Long>() {
        @Override
        public Long parse(String value) throws EnrichmentListException {
            // A null input or a null result of trim2Null parses to null, and the error message
            // keeps the untrimmed text. Long.valueOf rejects decimals such as '1.5' and values
            // beyond the long range.
            String v = SysTool.trim2Null(value);
            try {
                return v == null ? null : Long.valueOf(v);
            }
            catch (NumberFormatException e) {
                throw new EnrichmentListException("invalid long value '" + value + "'");
            }
        }

        @Override
        public Long normalize(Long value) {
            return value;
        }
    };

    private static final KeyParser<Double> DOUBLE_PARSER = new KeyParser<Double>() {
        @Override
        public Double parse(String value) throws EnrichmentListException {
            String v = SysTool.trim2Null(value);
            try {
                // Double.valueOf also accepts texts such as '1e3', 'NaN' or 'Infinity'.
                return v == null ? null : Double.valueOf(v);
            }
            catch (NumberFormatException e) {
                throw new EnrichmentListException("invalid double value '" + value + "'");
            }
        }

        @Override
        public Double normalize(Double value) {
            return value;
        }
    };

    private KeyParsers() {
    }

    /**
     * Keys that are not case-sensitive are compared in upper case.
     */
    public static KeyParser<String> getStringParser(boolean caseSensitive) {
        // Both string parsers are shared, and their only state is the final case flag.
        return caseSensitive ? CASE_SENSITIVE_PARSER : CASE_INSENSITIVE_PARSER;
    }

    public static KeyParser<Long> getLongParser() {
        return LONG_PARSER;
    }

    public static KeyParser<Double> getDoubleParser() {
        return DOUBLE_PARSER;
    }

    /**
     * Parses dates of the given SimpleDateFormat pattern to milliseconds since the epoch.
     * normalize cuts a time to the pattern's granularity, e.g. to the start of the day for
     * "yyyyMMdd".
     *
     * @throws IllegalArgumentException if the pattern is invalid
     */
    public static KeyParser<Long> getDateParser(String format) {
        return new DateParser(format);
    }

    private static final class StringParser implements KeyParser<String> {
        private final boolean mCaseSensitive;

        StringParser(boolean caseSensitive) {
            mCaseSensitive = caseSensitive;
        }

        @Override
        public String parse(String value) {
            // Locale.ENGLISH keeps upper-casing independent of the default locale, so 'abc' always
            // becomes 'ABC'.
            return value == null || mCaseSensitive ? value : value.toUpperCase(Locale.ENGLISH);
        }

        @Override
        public String normalize(String value) {
            return value;
        }
    }

    private static final class DateParser implements KeyParser<Long> {
        private final String mFormat;
        private final ThreadLocal<SimpleDateFormat> mDateFormat;

        DateParser(String format) {
            mFormat = format;
            // Throws IllegalArgumentException for an invalid pattern.
            new SimpleDateFormat(format, Locale.ENGLISH);
            // SimpleDateFormat is not thread-safe, so each thread gets its own. Non-lenient
            // parsing rejects out-of-range fields such as month 13 instead of rolling them over.
            mDateFormat = ThreadLocal.withInitial(() -> {
                SimpleDateFormat dateFormat = new SimpleDateFormat(mFormat, Locale.ENGLISH);
                dateFormat.setLenient(false);
                return dateFormat;
            });
        }

        @Override
        public Long parse(String value) throws EnrichmentListException {
            String v = SysTool.trim2Null(value);
            if (v == null) {
                return null;
            }
            try {
                // Fields missing from the pattern default as SimpleDateFormat sets them, and the
                // time is read in the JVM's default time zone.
                return mDateFormat.get().parse(v).getTime();
            }
            catch (ParseException e) {
                throw new EnrichmentListException("invalid date '" + value + "' for format '" + mFormat + "'");
            }
        }

        @Override
        public Long normalize(Long value) throws EnrichmentListException {
            if (value == null) {
                return null;
            }
            SimpleDateFormat dateFormat = mDateFormat.get();
            try {
                // Formatting and parsing back drops every field the pattern lacks. With
                // 'yyyyMMdd', a time of 15:30 becomes midnight of the same day; with a pattern
                // down to seconds, only the milliseconds drop.
                return dateFormat.parse(dateFormat.format(new Date(value))).getTime();
            }
            catch (ParseException e) {
                throw new EnrichmentListException("cannot normalize " + value + " with format '" + mFormat + "'");
            }
        }
    }
}
