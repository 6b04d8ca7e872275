package com.brirodor.server.service.component.record;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessageProperties;
import com.brirodor.server.logging.LogMessageProperty;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Converts record request calls into transactions.
 * The first request call establishes the header fields for
 * the converter. Each following record is converted into a
 * transaction whose fields take over the names of the header
 * fields and the values of the record. If the {@code DataIdCol}
 * parameter is given for the component, the ID is taken over
 * from the field with the title addressed by the parameter.
 * <p>
 * The first response call establishes the response header from
 * the sorted field names of the transaction. Each response call
 * converts the transaction fields into a record, using
 * {@code toString()} for the values.
 */
public class Record2Transaction extends AbstractComponent<String[], Transaction> {

    /**
     * If TRUE, records whose size does not match the
     * header size are still converted.
     */
    private final boolean mLenient;
    
    /**
     * Request and response header title of a field that
     * is taken over into the transaction or response ID
     * else. {@code null} if no such field is expected.
     */
    private String mDataIdCol;

    /** DataIdCol of the configuration, in force again after each run. */
    private final String mCfgDataIdCol;
    
    /**
     * Input file name, if known.
     */
    private String mFileName;

    /**
     * Field titles of a request, i.e. input, data record.
     * Note that a request header needs not fit with the
     * titles of a response data record.
     */
    private String[] mRequestHeader;
    
    /**
     * Header size, which is set with the first call.
     */
    private int mRequestHeaderSize;
    
    /**
     * Field titles of a response, i.e. output, data record.
     * Note that a response header needs not fit with the
     * titles of a received data record.
     */
    private String[] mResponseHeader;
    
    /**
     * Header size, which is set with the first response call.
     */
    private int mResponseHeaderSize;

    /**
     * Current record count for header size messages,
     * updated with each request.
     */
    private long mRecordCount;

    private static final String KEY_LENIENT = "Lenient";
    private static final String KEY_DATA_ID_COL = "DataIdCol";

    
    /**
     * Constructor.
     *
     * @param  config  configuration
     * @param  parent  parent component
     * @throws ConfigurationException if a configuration error occurs
     */
    public Record2Transaction(Configuration config, Component<Transaction,?,?> parent)
    	throws ConfigurationException {
        super(config, parent);
        // Lenient defaults to false, so a size mismatch normally yields an empty transaction.
        mLenient = config.getValue(KEY_LENIENT, false);
        mDataIdCol = mCfgDataIdCol = config.getTrimmedValue(KEY_DATA_ID_COL);
    }

    
    @Override
    public void handleProperty(Object key, Object value) throws ComponentException {
        super.handleProperty(key, value);
        // Property keys are compared by identity, so only the ComponentProperties constants
        // themselves match.
        if (key == ComponentProperties.dataIdColProperty) {
            mDataIdCol = (String) value;
        } else if (key == ComponentProperties.fileProperty) {
            mFileName = ((File) value).getName();
        } else if (key == ComponentProperties.skipRecords) {
            // Counting resumes after the skipped records, so size messages give positions in the
            // whole input.
            mRecordCount = (Long) value; // continue counting after skipped records
        }
    }

    
    @Override
    public void request(String[] record) throws ComponentException {

        /**
         * Owned transaction, which will normally be passed 
         * to the child for a child to decide on its ownership.
         * Set to NULL if no longer owned.
         */
        Transaction transaction = new Transaction();
        try {
            // The first record of each run is the header; it is not passed on, and its transaction
            // is terminated in the finally block.
            if (mRequestHeader == null) {
                // set request header and size with the first call
                mRequestHeaderSize = record.length;
                // The header array is kept as given, not copied.
                mRequestHeader = record;
                
                // all field names must be given
                for (String name : mRequestHeader) {
                    if (name == null) {
                        throw new ComponentException("empty field name not allowed");
                    }
                }
                
            } else {
                // check request for match with the header
                ++mRecordCount;
                boolean matches = true;
                int valueSize = record.length;
                if (valueSize != mRequestHeaderSize) {
                    // message is always logged
                    String message = String.format("size of record %,d does not match header size: %,d != %,d",
                                                   mRecordCount, valueSize, mRequestHeaderSize);
                    // Room for the three properties added below; the file property is added only
                    // if the name is known.
                    LogMessageProperties properties = new LogMessageProperties(3);
                    if (mFileName != null) properties.add(new LogMessageProperty("file", mFileName));
                    properties.add(new LogMessageProperty("header", Arrays.toString(mRequestHeader)));
                    properties.add(new LogMessageProperty("record", Arrays.toString(record)));
                    if (mLenient) {
                        log(LogLevel.WARN, message, properties);
                        // Only the common prefix is converted. With a header of 5 and a record of
                        // 3, fields 0 to 2 are set; with a record of 7, values 5 and 6 are
                        // dropped.
                        valueSize = Math.min(mRequestHeader.length, record.length);
                    } else {
                        // an empty transaction is passed on
                        if (mSendResponse) message += " (sending empty response)";
                        log(LogLevel.ERROR, message, properties);
                        // The empty transaction is still passed to the child, so every data record
                        // yields one response.
                        matches = false;
                    }
                }
    
                if (matches) {
                    // take over the titles and values from the request fields
                    for (int i = 0; i < valueSize; ++i) {
                        String fieldName = mRequestHeader[i];
                        // The DataIdCol value becomes the transaction ID and is not also set as a
                        // field.
                        if (mDataIdCol != null && mDataIdCol.equals(fieldName)) {
                            transaction.setId(record[i]);
                        } else {
                            transaction.set(fieldName, record[i]);
                        }
                    }
                }
                
                // pass to the child
                mChild.request(transaction);
                // Cleared so the finally block does not terminate a transaction the child now
                // owns.
                transaction = null; // now owned by the child
            }
        } finally {
            // Reached for the header call, or if the child request throws.
            if (transaction != null) {
                // dispose all objects associated with the
                // transaction if it was not passed on
                transaction.terminate();
            }
        }
    }

    
    @Override
    public void response(Transaction transaction) throws ComponentException
    {
        // only send responses if requested and possible
        if (mSendResponse && mParent != null) {
            // add ID as field onto the response
            int idOffset = mDataIdCol == null ? 0 : 1;

            // set response header with the first transaction response by
            // taking over the titles from the response fields if not done yet
            if (mResponseHeader == null) {
                // The first response fixes the header. Later transactions are read by these
                // titles, so extra fields are dropped and missing ones become empty strings.
                mResponseHeaderSize = transaction.getValues().size() + idOffset;
                mResponseHeader = new String[mResponseHeaderSize];
                if (mDataIdCol != null) mResponseHeader[0] = mDataIdCol;
                int i = idOffset;
                // Names are sorted so the column order is stable, with the ID column first if
                // there is one. Fields {b, a} with DataIdCol "id" give [id, a, b], size 3.
                for (String field : new TreeSet<String>(transaction.getValues().keySet())) {
                    mResponseHeader[i] = field;
                    ++i;
                }

                // pass header to the parent
                mParent.response(mResponseHeader);
            }

            // take over ID and values from the transaction fields onto the
            // response fields by titles and pass to the parent
            String[] record = new String[mResponseHeaderSize];
            if (mDataIdCol != null) record[0] = transaction.getId();
            for (int i = idOffset; i < mResponseHeaderSize; ++i) {
                Object value = transaction.getValue(mResponseHeader[i]);
                // A missing value is written as an empty string, never as null.
                record[i] = value == null ? "" : value.toString();
            }
            mParent.response(record);
        }
        // dispose all objects associated with the transaction
        transaction.terminate();
    }


    @Override
    public void finish() throws ComponentException {
        try {
            super.finish();
        } finally {
            // All per-run state is reset, so the next run starts with new request and response
            // headers, a count of zero and the configured DataIdCol.
            mDataIdCol = mCfgDataIdCol;
            mFileName        = null;
            mRequestHeader   = null;
            mRequestHeaderSize = 0;
            mResponseHeader = null;
            mResponseHeaderSize = 0;
            mRecordCount = 0;
        }
    }
}
