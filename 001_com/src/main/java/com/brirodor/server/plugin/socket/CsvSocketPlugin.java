/*
 * Supplies CSV-based stream converters to the socket plugin base: the writer turns each request
 * into a CSV line holding the configured Variables, and the reader splits response lines into
 * ResponseVariables. Both factories read the same Charset, SepChar, QuoteChar and Trim keys, so
 * one setting shapes both directions, while AllowMultiline and Lenient only affect the reader.
 * Each factory checks its charset itself, so either one can be called first.
 */
package com.brirodor.server.plugin.socket;

import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.csv.CsvTransactionReader;
import com.brirodor.server.io.csv.CsvTransactionWriter;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.nio.charset.Charset;

public class CsvSocketPlugin extends AbstractSocketPlugin {
    private static final String CFG_VARIABLES = "Variables";
    private static final String CFG_RESPONSE_VARIABLES = "ResponseVariables";
    private static final String CFG_SEP_CHAR = "SepChar";
    private static final String CFG_QUOTE_CHAR = "QuoteChar";
    private static final String CFG_TRIM = "Trim";
    private static final String CFG_ALLOW_MULTILINE = "AllowMultiline";
    private static final String CFG_LENIENT = "Lenient";
    private static final String CFG_CHARSET = "Charset";

    public CsvSocketPlugin(final PluginConfiguration configuration)
            throws ConfigurationException, InterruptedException {
        super(configuration);
    }

    @Override
    protected TransactionWriter createTrxStreamWriter(final PluginConfiguration configuration)
            throws ConfigurationException {
        // A missing Charset falls back to the JVM default charset name, so the encoding can differ
        // between hosts unless it is set explicitly.
        final String charset = configuration.getTrimmedValue(CFG_CHARSET,
                Charset.defaultCharset().name());
        try {
            // The result is discarded; the call only validates the name, because both illegal and
            // unsupported charset names throw subclasses of IllegalArgumentException, which become
            // a ConfigurationException naming the parameter.
            Charset.forName(charset);
        }
        catch (final IllegalArgumentException ex) {
            throw new ConfigurationException("invalid " //$NON-NLS-1$
                    + configuration.getParameter(CFG_CHARSET) + ": " + charset);//$NON-NLS-1$
        }
        // Variables is required for the writer, so a missing key fails configuration, whereas
        // ResponseVariables for the reader is optional and may yield an empty array.
        final String[] requestParams = configuration.getTrimmedRequiredCsvValues(CFG_VARIABLES);
        final char sepChar = configuration.getValue(CFG_SEP_CHAR, ',');
        final char quoteChar = configuration.getValue(CFG_QUOTE_CHAR, '"');
        final boolean trim = configuration.getValue(CFG_TRIM, false);
        return new CsvTransactionWriter(charset, requestParams, sepChar, quoteChar, trim, false, false);
    }

    @Override
    protected TransactionReader createTrxStreamReader(final PluginConfiguration configuration)
            throws ConfigurationException {
        final String charset = configuration.getTrimmedValue(CFG_CHARSET,
                Charset.defaultCharset().name());
        try {
            Charset.forName(charset);
        }
        catch (final IllegalArgumentException ex) {
            throw new ConfigurationException("invalid " //$NON-NLS-1$
                    + configuration.getParameter(CFG_CHARSET) + ": " + charset);//$NON-NLS-1$
        }
        // Unlike the request side, an absent ResponseVariables does not throw here.
        final String[] responseParams = configuration.getTrimmedCsvValues(CFG_RESPONSE_VARIABLES);
        final char sepChar = configuration.getValue(CFG_SEP_CHAR, ',');
        final char quoteChar = configuration.getValue(CFG_QUOTE_CHAR, '"');
        final boolean trim = configuration.getValue(CFG_TRIM, false);
        // Multiline and lenient parsing are off unless configured, and only the reader takes them.
        final boolean multiline = configuration.getValue(CFG_ALLOW_MULTILINE, false);
        final boolean lenient = configuration.getValue(CFG_LENIENT, false);
        return new CsvTransactionReader(charset, responseParams, sepChar, quoteChar, trim, multiline, lenient);
    }

}
