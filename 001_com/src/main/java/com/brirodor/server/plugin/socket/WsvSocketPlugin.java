/*
 * Supplies WSV stream converters to the socket plugin base: the writer emits the variables listed
 * in Variables, and the reader maps responses to the variables listed in ResponseVariables. Both
 * lists are written as a single WSV header line and parsed with WsvReader.readHeader into an
 * ordered LinkedHashMap. Charset, SepChar and Trim are read by both factories, Lenient only by the
 * reader, and no quote character is configurable. Each factory validates its charset itself,
 * turning an illegal or unsupported name into a ConfigurationException.
 */
package com.brirodor.server.plugin.socket;

import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.wsv.WsvTransactionReader;
import com.brirodor.server.io.wsv.WsvTransactionWriter;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.wsv.WsvReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;

public class WsvSocketPlugin extends AbstractSocketPlugin {
    private static final String CFG_VARIABLES = "Variables";
    private static final String CFG_RESPONSE_VARIABLES = "ResponseVariables";
    private static final String CFG_SEP_CHAR = "SepChar";
    private static final String CFG_TRIM = "Trim";
    private static final String CFG_LENIENT = "Lenient";
    private static final String CFG_CHARSET = "Charset";

    public WsvSocketPlugin(final PluginConfiguration configuration)
            throws ConfigurationException, InterruptedException {
        super(configuration);
    }

    @Override
    protected TransactionWriter createTrxStreamWriter(final PluginConfiguration configuration)
            throws ConfigurationException {
        // Without Charset the JVM default charset name is used.
        final String charset = configuration.getTrimmedValue(CFG_CHARSET, Charset.defaultCharset().name());
        try {
            // Called only for its check; the returned Charset is discarded and the name string is
            // passed on.
            Charset.forName(charset);
        }
        catch (final IllegalArgumentException ex) {
            throw new ConfigurationException("invalid " //$NON-NLS-1$
                    + configuration.getParameter(CFG_CHARSET) + ": " + charset);//$NON-NLS-1$
        }
        // Variables is required, so the writer cannot be built without a request layout.
        final String requestParams = configuration.getTrimmedRequiredValue(CFG_VARIABLES);
        LinkedHashMap vars;
        try {
            // The value is parsed as a WSV header line, and the LinkedHashMap keeps the order in
            // which the names appear, which the writer receives unchanged.
            vars = new WsvReader(new StringReader(requestParams)).readHeader();
        }
        catch (final WsvReader.WsvReaderException ex) {
            // A malformed header and a read failure on the in-memory reader are both reported as a
            // ConfigurationException naming the Variables parameter.
            throw new ConfigurationException("invalid "
                    + configuration.getParameter(CFG_VARIABLES) + ": "
                    + ex.getMessage());
        }
        catch (final IOException ex) {
            throw new ConfigurationException("invalid "
                    + configuration.getParameter(CFG_VARIABLES) + ": "
                    + ex.getMessage());
        }
        final char sepChar = configuration.getValue(CFG_SEP_CHAR, ',');
        final boolean trim = configuration.getValue(CFG_TRIM, false);
        return new WsvTransactionWriter(charset, vars, sepChar, trim, false);
    }

    @Override
    protected TransactionReader createTrxStreamReader(final PluginConfiguration configuration)
            throws ConfigurationException {
        final String charset = configuration.getTrimmedValue(CFG_CHARSET, Charset.defaultCharset().name());
        try {
            Charset.forName(charset);
        }
        catch (final IllegalArgumentException ex) {
            throw new ConfigurationException("invalid " //$NON-NLS-1$
                    + configuration.getParameter(CFG_CHARSET) + ": " + charset);//$NON-NLS-1$
        }
        // ResponseVariables is optional; when it is absent, no header is parsed and null is passed
        // to the reader as its variable map.
        final String responseParams = configuration.getTrimmedValue(CFG_RESPONSE_VARIABLES);
        LinkedHashMap v = null;
        if (responseParams != null) {
            try {
                v = new WsvReader(new StringReader(responseParams)).readHeader();
            }
            catch (final WsvReader.WsvReaderException ex) {
                // Parse errors in ResponseVariables are reported against that parameter, so the
                // message points to the faulty key.
                throw new ConfigurationException("invalid " //$NON-NLS-1$
                        + configuration.getParameter(CFG_RESPONSE_VARIABLES) + ": " + ex.getMessage());//$NON-NLS-1$
            }
            catch (final IOException ex) {
                throw new ConfigurationException("invalid " //$NON-NLS-1$
                        + configuration.getParameter(CFG_RESPONSE_VARIABLES) + ": " + ex.getMessage());//$NON-NLS-1$
            }
        }
        final char sepChar = configuration.getValue(CFG_SEP_CHAR, ',');
        final boolean trim = configuration.getValue(CFG_TRIM, false);
        // Lenient defaults to false and is the only option the writer does not receive.
        final boolean lenient = configuration.getValue(CFG_LENIENT, false);
        return new WsvTransactionReader(charset, v, sepChar, trim, lenient);
    }
}
