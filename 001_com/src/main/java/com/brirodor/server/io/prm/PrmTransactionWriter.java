package com.brirodor.server.io.prm;

import com.elsatra.profile.Profile;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.DataType;
import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.common.AbstractTransactionOutputStreamWriter;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Transaction writer using the proprietary transaction format and allowing to
 * be configured for both requests and responses.
 * </p>
 * 
 * <p>
 * Configuration parameters are:
 * <ul>
 * <li><code>RequestMtiVariable</code> or <code>ResponseMtiVariable</code>:
 * the MessageTypeIdentifier (MTI), if request or response transaction,
 * respectively, is configured (see parameter <code>request</code> in the
 * constructor). A constant MTI must reference a valid MTI as defined in the
 * <code>RequestMti</code> or <code>ResponseMti</code> configuration section,
 * respectively.</li>
 * <li><code>RequestMti</code> or <code>ResponseMti</code>: (optional) a
 * configuration section maintaining a map of requests or responses configured
 * in sub-configurations. The section for request definitions maybe omitted,
 * i.e. not even be declared, which is equivalent to "0" requests to define.</li>
 * </ul>
 * 
 * @see PrmTransactionReader
 */
public class PrmTransactionWriter extends AbstractTransactionOutputStreamWriter {
    
    private static final String CFG_REQUEST_MTI_VARIABLE = "RequestMtiVariable";
    private static final String CFG_RESPONSE_MTI_VARIABLE = "ResponseMtiVariable";
    private static final String SECTION_REQUEST_MTI = "RequestMti";
    private static final String SECTION_RESPONSE_MTI = "ResponseMti";

    private final Parameter                mMtiParameter;
    private Map<String, TransactionWriter> mMtiWriters;

    private DataType<String> mMtiDataType;

    /**
     * Creates a <code>PrmTransactionWriter</code>.
     * 
     * @param configuration
     *            a configuration containing the document
     * @param request
     *            <code>true</code>, if responses to requests are written;
     *            <code>false</code> to write requests.
     * @throws ConfigurationException
     *             if essential configuration data is missing or invalid.
     */
    public PrmTransactionWriter(final Configuration configuration,
            final boolean request) throws ConfigurationException {
        super();

        // define configuration sub-section depending on writer's role
        Configuration mtiConfiguration =
                Configuration.valueOf(configuration.getName(),
                        configuration.getProfile(), request ?
                                SECTION_RESPONSE_MTI : SECTION_REQUEST_MTI);

        // configure a writer for each message type ID
        mMtiWriters = new HashMap<String, TransactionWriter>(
                mtiConfiguration.getEntryCount(), 1.0f);

        for (Map.Entry<String, String> entry : mtiConfiguration.getEntries()) {
            String mti = entry.getKey();
            String fileName = entry.getValue();
            try {
                TransactionWriter writer = new MtiSpecificPrmTransactionWriter(
                        Configuration.valueOf(new Profile(fileName), ""),
                        request);
                mMtiWriters.put(mti, writer);
                registerChild(writer);
                registerResource(new FileResource(fileName));
            } catch (IOException e) {
                throw (new ConfigurationException(e.getMessage()));
            } catch (ParseException e) {
                throw (new ConfigurationException(e.getMessage()));
            }
        }

        // holds the value of either "ResponseMtiVariable" or "RequestMtiVariable"
        mMtiParameter = new Parameter(configuration.getTrimmedValue(request
                ? CFG_RESPONSE_MTI_VARIABLE
                : CFG_REQUEST_MTI_VARIABLE));

        // verify that a constant MTI is among the configured MTIs
        if (mMtiParameter.isLiteral() && mMtiWriters.get(mMtiParameter.getLiteralValueAsString()) == null) {
            throw (new ConfigurationException("invalid " + configuration.getParameter(request
                    ? CFG_RESPONSE_MTI_VARIABLE
                    : CFG_REQUEST_MTI_VARIABLE) + ": " + mMtiParameter.getLiteralValueAsString()
                    + " is not defined in [" + mtiConfiguration.getSectionName() + "]"));
        }

        mMtiDataType = new PrmDataType9();
    }

    @Override
    public TransactionWriter copy() {
        PrmTransactionWriter copy = (PrmTransactionWriter) super.copy();
        // As in the reader, the copy owns fresh copies of every per-MTI writer and registers them
        // as its own children.
        copy.mMtiWriters = new HashMap<String, TransactionWriter>(mMtiWriters
                .size(), 1.0f);
        for (Map.Entry<String, TransactionWriter> entry : mMtiWriters
                .entrySet()) {
            TransactionWriter copyOfWriter = entry.getValue().copy();
            copy.mMtiWriters.put(entry.getKey(), copyOfWriter);
            copy.registerChild(copyOfWriter);
        }
        copy.mMtiDataType = mMtiDataType.copy();
        return (copy);
    }

    @Override
    public void write(OutputStream sink, Transaction transaction)
            throws DataFormatException, IOException {
        // value of MTI is retrieved from transaction using its key
        String mti = mMtiParameter.getValueAsString(transaction);
        // A null MTI writes nothing at all, matching doWrite, which reports false in the same
        // case.
        if (mti == null) {
            return;
        }

        // MTI is written using PRM data type, then the MTI-specific writer
        // writes the remains of the transaction.
        TransactionWriter writer = mMtiWriters.get(mti);
        if (writer != null) {
            // The MTI is emitted as a four-character numeric field ahead of the body, in the order
            // the reader expects.
            mMtiDataType.write(sink, mti, 4);
            writer.write(sink, transaction);
        } else {
            throw new DataFormatException("unknown MTI '" + mti + "'");
        }
    }
    
    @Override
    public boolean doWrite(Transaction transaction) {
        // This uses the same test as the early return in write, so callers can skip transactions
        // that would produce no output.
        return (mMtiParameter.getValueAsString(transaction) != null);
    }

}
