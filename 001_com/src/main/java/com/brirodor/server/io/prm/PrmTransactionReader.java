package com.brirodor.server.io.prm;

import com.elsatra.profile.Profile;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.DataType;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.common.AbstractTransactionReader;
import com.brirodor.server.io.common.DataFormatIOException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Transaction reader using the proprietary transaction format and allowing to
 * be configured for both requests and responses.
 * </p>
 * 
 * <p>
 * Configuration parameters are:
 * <ul>
 * <li><code>RequestMtiVariable</code> or <code>ResponseMtiVariable</code>:
 * (optional) the variable receiving the MessageTypeIdentifier (MTI), if request
 * or response transaction, respectively, is configured (see argument
 * <code>request</code> in the constructor). If the MTI variable is not given in
 * configuration, the MTI is not written into the transaction, even though it
 * has been read.</li>
 * <li><code>RequestMti</code> or <code>ResponseMti</code>: (optional) a
 * configuration section maintaining a map of requests or responses configured
 * in sub-configurations. The section for request definitions maybe omitted,
 * in which case no request but only responses can be read.</li>
 * </ul>
 * 
 * @see PrmTransactionWriter
 */
public class PrmTransactionReader extends AbstractTransactionReader {
    
    private static final String CFG_REQUEST_MTI_VARIABLE = "RequestMtiVariable";
    private static final String CFG_RESPONSE_MTI_VARIABLE = "ResponseMtiVariable";
    private static final String SECTION_REQUEST_MTI = "RequestMti";
    private static final String SECTION_RESPONSE_MTI = "ResponseMti";

    private final String                  mMtiVariable;
    private Map<String, TransactionReader> mMtiReaders;

    private DataType<String> mMtiDataType;
    
    /**
     * Creates a <code>PrmTransactionReader</code>.
     * 
     * @param configuration
     *            a configuration containing the document
     * @param request
     *            <code>true</code>, if requests are read; <code>false</code> to
     *            read responses.
     * @throws ConfigurationException
     *             if essential configuration data is missing or invalid.
     */
    public PrmTransactionReader(final Configuration configuration,
            final boolean request) throws ConfigurationException {
        super();

        // holds the value of either "RequestMtiVariable" or "ResponseMtiVariable"
        mMtiVariable = configuration.getTrimmedValue(request
                ? CFG_REQUEST_MTI_VARIABLE : CFG_RESPONSE_MTI_VARIABLE);

        // define configuration sub-section depending on reader's role
        Configuration mtiConfiguration =
                Configuration.valueOf(configuration.getName(),
                        configuration.getProfile(), request ?
                                SECTION_REQUEST_MTI : SECTION_RESPONSE_MTI);

        // configure a reader for each message type ID
        mMtiReaders = new HashMap<String, TransactionReader>(
                mtiConfiguration.getEntryCount(), 1.0f);

        for (Map.Entry<String, String> entry : mtiConfiguration.getEntries()) {
            String mti = entry.getKey();
            String fileName = entry.getValue();
            try {
                // Each entry maps an MTI to a profile file holding that message's layout. I/O and
                // parse errors become ConfigurationException, so one bad file fails the whole
                // reader.
                TransactionReader reader = new MtiSpecificPrmTransactionReader(
                        Configuration.valueOf(new Profile(fileName), ""),
                        request);
                mMtiReaders.put(mti, reader);
                registerChild(reader);
                registerResource(new FileResource(fileName));
            } catch (IOException e) {
                throw (new ConfigurationException(e.getMessage()));
            } catch (ParseException e) {
                throw (new ConfigurationException(e.getMessage()));
            }
        }

        // The MTI is always read as a numeric field of four characters.
        mMtiDataType = new PrmDataType9();
        
        setCharset("ISO-8859-1");
    }

    @Override
    public TransactionReader copy() {
        PrmTransactionReader copy = (PrmTransactionReader) super.copy();
        // The copy builds a fresh map with copies of every per-MTI reader and registers them as
        // its own children, so the original and the copy share no readers.
        copy.mMtiReaders = new HashMap<String, TransactionReader>(mMtiReaders
                .size(), 1.0f);
        for (Map.Entry<String, TransactionReader> entry : mMtiReaders
                .entrySet()) {
            TransactionReader copyOfReader = entry.getValue().copy();
            copy.mMtiReaders.put(entry.getKey(), copyOfReader);
            copy.registerChild(copyOfReader);
        }
        copy.mMtiDataType = mMtiDataType.copy();
        return (copy);
    }

    @Override
    public void read(final InputStream source, final Transaction transaction) throws IOException {
        try {
            // The four MTI characters come first and choose the layout for the rest of the
            // message.
            String mti = mMtiDataType.read(source, 4);
            if (mMtiVariable != null) {
                // The MTI is stored before the lookup, so it is set even when the lookup then
                // fails.
                transaction.set(mMtiVariable, mti);
            }

            TransactionReader reader = mMtiReaders.get(mti);
            if (reader != null) {
                reader.read(source, transaction);
            } else {
                // With no layout for this MTI the remaining bytes cannot be parsed, so reading
                // stops here.
                throw new DataFormatIOException("unknown MTI '" + mti + "'");
            }
        } catch (DataFormatException e) {
            // dress up exception and re-throw
            throw (new DataFormatIOException(e.getMessage()));
        }
    }
    
}
