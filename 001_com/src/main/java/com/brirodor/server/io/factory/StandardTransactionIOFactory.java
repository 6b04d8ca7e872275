/*
 * Builds transaction readers and writers from a configuration by mapping its Format value to one
 * constant of a private enum, whose methods read that format's own settings and construct the
 * matching reader or writer class. A single shared instance is exposed through getInstance. Format
 * lookup ignores case. An unknown format, an unreadable profile file, a bad variable list, a
 * failing XSLT file or an unknown charset each become a ConfigurationException naming the
 * parameter involved.
 */
package com.brirodor.server.io.factory;

import com.elsatra.profile.Profile;
import com.brirodor.server.io.TransactionIOFactory;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.avro.AvroTransactionReader;
import com.brirodor.server.io.avro.AvroTransactionWriter;
import com.brirodor.server.io.base24iso.Base24IsoTransactionReader;
import com.brirodor.server.io.base24iso.Base24IsoTransactionWriter;
import com.brirodor.server.io.common.NoneTransactionReader;
import com.brirodor.server.io.common.NoneTransactionWriter;
import com.brirodor.server.io.csv.CsvTransactionReader;
import com.brirodor.server.io.csv.CsvTransactionWriter;
import com.brirodor.server.io.http.UrlEncodedPlaceholderTransactionWriter;
import com.brirodor.server.io.http.UrlEncodedTransactionReader;
import com.brirodor.server.io.http.UrlEncodedTransactionWriter;
import com.brirodor.server.io.wsv.WsvTransactionReader;
import com.brirodor.server.io.wsv.WsvTransactionWriter;
import com.brirodor.server.io.xml.XsltDefaultXmlTransactionReader;
import com.brirodor.server.io.xml.XsltDefaultXmlTransactionWriter;
import com.brirodor.server.io.xml.XsltXmlTransactionReader;
import com.brirodor.server.io.xml.XsltXmlTransactionWriter;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.wsv.WsvReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.LinkedHashMap;

/**
 * Standard factory for transaction formatters.
 */
public class StandardTransactionIOFactory implements TransactionIOFactory {
    /**
     * Returns the shared factory; it has no instance fields, so one instance serves every caller.
     */
    public static TransactionIOFactory getInstance() {
        return sInstance;
    }


    public TransactionReader createTransactionReader(Configuration configuration, boolean noIn)
        throws ConfigurationException, InterruptedException {

        MessageFormat format;
        try {
            // The required Format value is trimmed and upper-cased before the enum lookup, so
            // "csv" or " Csv " both select CSV. A name with no matching constant makes valueOf
            // throw IllegalArgumentException, reported with the parameter and its raw value.
            format = MessageFormat.valueOf(configuration.getTrimmedRequiredValue(CFG_FORMAT).toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new ConfigurationException("invalid " + configuration.getParameter(CFG_FORMAT)
                + ": " + configuration.getValue(CFG_FORMAT));
        }
        // The chosen constant builds the reader; noIn is passed through, and only the BASE24ISO
        // reader uses it.
        return format.createTransactionReader(configuration, noIn);
    }


    public TransactionWriter createTransactionWriter(Configuration configuration, boolean noOut)
        throws ConfigurationException, InterruptedException {

        MessageFormat format;
        try {
            // Same trimmed, upper-cased lookup and error message as for readers, so both
            // directions accept the same format names.
            format = MessageFormat.valueOf(configuration.getTrimmedRequiredValue(CFG_FORMAT).toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new ConfigurationException("invalid " + configuration.getParameter(CFG_FORMAT)
                + ": " + configuration.getValue(CFG_FORMAT));
        }
        // noOut only matters for BASE24ISO, where it also decides the MTI argument.
        return format.createTransactionWriter(configuration, noOut);
    }


    /**
     * Parameter names read below. Several are shared between formats: Variables is a header array
     * for CSV and URL writers, a WSV header text, or XSLT parameter names, depending on Format.
     */
    private static final String CFG_FORMAT = "Format";
    private static final String CFG_CHARSET = "Charset";
    private static final String CFG_AVRO_SCHEMA = "AvroSchema";
    private static final String CFG_BASE24ISO_INI_FILE = "Base24IsoInitializationFile";
    private static final String CFG_VARIABLES = "Variables";
    private static final String CFG_SEP_CHAR = "SepChar";
    private static final String CFG_QUOTE_CHAR = "QuoteChar";
    private static final String CFG_TRIM = "Trim";
    private static final String CFG_ALLOW_MULTILINE = "AllowMultiline";
    private static final String CFG_LENIENT = "Lenient";
    private static final String CFG_DISABLE_HEADER = "DisableHeader";
    private static final String CFG_URL_ENCODED_FORMAT = "UrlEncodedFormat";
    private static final String CFG_XSLT_FILE = "XsltFile";

    private static final TransactionIOFactory sInstance = new StandardTransactionIOFactory();

    /**
     * Each constant pairs one Format value with its reader and writer construction; a new format
     * needs a constant implementing both abstract methods.
     */
    private enum MessageFormat {
        // CHECKSTYLE Anon OFF
        AVRO {
            @Override
            protected TransactionReader createTransactionReader(Configuration configuration, boolean noIn) throws ConfigurationException {
                // Reader and writer both require the same AvroSchema value and pass it on as
                // given.
                return new AvroTransactionReader(configuration.getTrimmedRequiredValue(CFG_AVRO_SCHEMA));
            }

            @Override
            protected TransactionWriter createTransactionWriter(Configuration configuration, boolean noOut) throws ConfigurationException {
                return new AvroTransactionWriter(configuration.getTrimmedRequiredValue(CFG_AVRO_SCHEMA));
            }
        },
        BASE24ISO {
            @Override
            protected TransactionReader createTransactionReader(Configuration configuration, boolean noIn) throws ConfigurationException {
                try {
                    // The required profile file is loaded and wrapped as a configuration under the
                    // outer configuration's name; read and parse errors become
                    // ConfigurationException against that parameter.
                    Profile profile = new Profile(configuration.getTrimmedRequiredValue(CFG_BASE24ISO_INI_FILE));
                    Configuration profileConfiguration = Configuration.valueOf(configuration.getName(), profile, "");
                    // The second argument is null here, while the writer may pass an MTI name.
                    return new Base24IsoTransactionReader(profileConfiguration, null, noIn);
                } catch (IOException exception) {
                    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BASE24ISO_INI_FILE) + ": " + exception.getMessage());
                } catch (ParseException exception) {
                    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BASE24ISO_INI_FILE) + ": " + exception.getMessage());
                }
            }

            @Override
            protected TransactionWriter createTransactionWriter(Configuration configuration, boolean noOut) throws ConfigurationException {
                try {
                    Profile profile = new Profile(configuration.getTrimmedRequiredValue(CFG_BASE24ISO_INI_FILE));
                    Configuration profileConfiguration = Configuration.valueOf(configuration.getName(), profile, "");

                    // The writer gets "RequestMti" only when noOut is set and Format reads
                    // BASE24ISO in any case; otherwise it gets null.
                    String mti = noOut && BASE24ISO.toString().equalsIgnoreCase(configuration.getTrimmedValue(CFG_FORMAT)) ? "RequestMti" : null;
                    return new Base24IsoTransactionWriter(profileConfiguration, mti, noOut);
                } catch (IOException exception) {
                    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BASE24ISO_INI_FILE) + ": " + exception.getMessage());
                } catch (ParseException exception) {
                    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BASE24ISO_INI_FILE) + ": " + exception.getMessage());
                }
            }
        },
        CSV {
            @Override
            protected TransactionReader createTransactionReader(Configuration configuration, boolean noIn) throws ConfigurationException, InterruptedException {
                String charset = getCharset(configuration);
                // Unset CSV options default to comma separator, double-quote quoting, no trimming,
                // single-line records and strict column counts. When Variables yields null or an
                // empty array, the reader takes the header from the input.
                String[] header = configuration.getTrimmedCsvValues(CFG_VARIABLES);
                char sepChar = configuration.getValue(CFG_SEP_CHAR, ',');
                char quoteChar = configuration.getValue(CFG_QUOTE_CHAR, '"');
                boolean trim = configuration.getValue(CFG_TRIM, false);
                boolean allowMultiline = configuration.getValue(CFG_ALLOW_MULTILINE, false);
                boolean lenient = configuration.getValue(CFG_LENIENT, false);
                return new CsvTransactionReader(charset, header, sepChar, quoteChar, trim, allowMultiline, lenient);
            }

            @Override
            protected TransactionWriter createTransactionWriter(Configuration configuration, boolean noOut) throws ConfigurationException, InterruptedException {
                String charset = getCharset(configuration);
                String[] header = configuration.getTrimmedCsvValues(CFG_VARIABLES);
                char sepChar = configuration.getValue(CFG_SEP_CHAR, ',');
                char quoteChar = configuration.getValue(CFG_QUOTE_CHAR, '"');
                boolean trim = configuration.getValue(CFG_TRIM, false);
                // DisableHeader is inverted into the always-write flag, so by default each
                // formatted record is preceded by the header; the tenant-id-first option is off
                // here.
                boolean alwaysWriteHeader = !configuration.getValue(CFG_DISABLE_HEADER, false);
                return new CsvTransactionWriter(charset, header, sepChar, quoteChar, trim, alwaysWriteHeader, false);
            }
        },
        NONE {
            @Override
            protected TransactionReader createTransactionReader(Configuration configuration, boolean noIn) throws ConfigurationException, InterruptedException {
                // NONE returns the shared NoneTransactionReader and NoneTransactionWriter
                // instances and reads no settings.
                return NoneTransactionReader.getInstance();
            }

            @Override
            protected TransactionWriter createTransactionWriter(Configuration configuration, boolean noOut) throws ConfigurationException, InterruptedException {
                return NoneTransactionWriter.getInstance();
            }
        },
        URL {
            @Override
            protected TransactionReader createTransactionReader(Configuration configuration, boolean noIn) throws ConfigurationException, InterruptedException {
                String charset = getCharset(configuration);
                return new UrlEncodedTransactionReader(charset);
            }

            @Override
            protected TransactionWriter createTransactionWriter(Configuration configuration, boolean noOut) throws ConfigurationException, InterruptedException {
                String charset = getCharset(configuration);
                // A UrlEncodedFormat value selects the placeholder writer, and Variables is then
                // ignored; otherwise the plain writer gets the Variables list.
                String format = configuration.getTrimmedValue(CFG_URL_ENCODED_FORMAT);
                if (format != null) {
                    return new UrlEncodedPlaceholderTransactionWriter(format, charset);
                }

                String[] header = configuration.getTrimmedCsvValues(CFG_VARIABLES);
                return new UrlEncodedTransactionWriter(null, charset, header);
            }
        },
        WSV {
            @Override
            protected TransactionReader createTransactionReader(Configuration configuration, boolean noIn) throws ConfigurationException, InterruptedException {
                String charset = getCharset(configuration);

                // For the reader, Variables is optional: when absent the index map stays null and
                // is passed on as such, while the writer below requires it.
                LinkedHashMap indexMap = null;
                String variables = configuration.getTrimmedValue(CFG_VARIABLES);
                if (variables != null) {
                    try {
                        // The Variables text is parsed as a WSV header into an ordered map; parse
                        // and read errors are reported against the Variables parameter.
                        indexMap = new WsvReader(new StringReader(variables)).readHeader();
                    } catch (WsvReader.WsvReaderException exception) {
                        throw new ConfigurationException("invalid " + configuration.getParameter(CFG_VARIABLES) + ": " + exception.getMessage());
                    } catch (IOException exception) {
                        throw new ConfigurationException("invalid " + configuration.getParameter(CFG_VARIABLES) + ": " + exception.getMessage());
                    }
                }
                // WSV has no quote character setting; the separator and trim defaults match CSV.
                char sepChar = configuration.getValue(CFG_SEP_CHAR, ',');
                boolean trim = configuration.getValue(CFG_TRIM, false);
                boolean lenient = configuration.getValue(CFG_LENIENT, false);
                return new WsvTransactionReader(charset, indexMap, sepChar, trim, lenient);
            }

            @Override
            protected TransactionWriter createTransactionWriter(Configuration configuration, boolean noOut) throws ConfigurationException, InterruptedException {
                String charset = getCharset(configuration);

                LinkedHashMap indexMap;
                String variables = configuration.getTrimmedRequiredValue(CFG_VARIABLES);
                try {
                    indexMap = new WsvReader(new StringReader(variables)).readHeader();
                } catch (WsvReader.WsvReaderException exception) {
                    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_VARIABLES) + ": " + exception.getMessage());
                } catch (IOException exception) {
                    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_VARIABLES) + ": " + exception.getMessage());
                }

                char sepChar = configuration.getValue(CFG_SEP_CHAR, ',');
                boolean trim = configuration.getValue(CFG_TRIM, false);
                // As for CSV, the header is written unless DisableHeader is true.
                boolean alwaysWriteHeader = !configuration.getValue(CFG_DISABLE_HEADER, false);
                return new WsvTransactionWriter(charset, indexMap, sepChar, trim, alwaysWriteHeader);
            }
        },
        XML {
            @Override
            protected TransactionReader createTransactionReader(Configuration configuration, boolean noIn) throws ConfigurationException, InterruptedException {
                String xsltFile = configuration.getTrimmedValue(CFG_XSLT_FILE);

                try {
                    // Without XsltFile a default reader is used; a ConfigurationException from
                    // loading the given file is rethrown with the XsltFile parameter name
                    // prefixed.
                    return xsltFile == null ? new XsltDefaultXmlTransactionReader() : new XsltXmlTransactionReader(xsltFile);
                } catch (ConfigurationException exception) {
                    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_XSLT_FILE) + ": " + exception.getMessage());
                }
            }

            @Override
            protected TransactionWriter createTransactionWriter(Configuration configuration, boolean noOut) throws ConfigurationException, InterruptedException {
                // Variables supplies XSLT parameter names; only the file-based writer also
                // receives the configuration name.
                String[] xsltParameterNames = configuration.getTrimmedCsvValues(CFG_VARIABLES);

                String xsltFile = configuration.getTrimmedValue(CFG_XSLT_FILE);
                String charset = getCharset(configuration);

                try {
                    return xsltFile == null ? new XsltDefaultXmlTransactionWriter(charset, null, null, xsltParameterNames) :
                        new XsltXmlTransactionWriter(configuration.getName(), xsltFile, charset, null, null, xsltParameterNames);
                } catch (ConfigurationException exception) {
                    throw new ConfigurationException("invalid " + configuration.getParameter(CFG_XSLT_FILE) + ": " + exception.getMessage());
                }
            }
        };
        // CHECKSTYLE Anon ON

        protected abstract TransactionReader createTransactionReader(Configuration configuration, boolean noIn) throws ConfigurationException, InterruptedException;

        protected abstract TransactionWriter createTransactionWriter(Configuration configuration, boolean noOut) throws ConfigurationException, InterruptedException;

        protected String getCharset(Configuration configuration) throws ConfigurationException {
            // Charset defaults to UTF-8. Charset.forName throws IllegalArgumentException
            // subclasses for an illegal or unsupported name, which is reported as a configuration
            // error. The checked name itself is returned, not the Charset object.
            String charset = configuration.getTrimmedValue(CFG_CHARSET, "UTF-8");
            try {
                Charset.forName(charset);
            } catch (IllegalArgumentException exception) {
                throw new ConfigurationException("invalid " + configuration.getParameter(CFG_CHARSET) + ": " + charset);
            }
            return charset;
        }
    }

    /**
     * Private, so the instance behind getInstance is the only one.
     */
    private StandardTransactionIOFactory() {
    }
}
