package com.brirodor.server.io.prm;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.DataType;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.common.AbstractTransactionReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Reads fields in the proprietary transaction format.
 * </p>
 *
 * <p>
 * Fields are stored in the transaction using a given name. They may be trimmed
 * of leading and trailing white spaces before are stored.
 * </p>
 * 
 * <p>
 * Optionally, an unique name may be assigned to a field. If so, the value of
 * the field is written into the {@link Transaction Transaction}.
 * Thus, the field may be referenced by its name later in the transaction flow. If no
 * name is assigned to the field, its value is read and discarded.
 * </p>
 * 
 * <p>
 * Assigning no name and refraining from automatically trimming white spaces can
 * be used to skip filler fields, i.e. parts of a transaction containing
 * reserved or unused information.
 * </p>
 */
class PrmFieldTransactionReader extends AbstractTransactionReader {

    private final String   mName;
    private final String   mDescription;
    private final int      mLength;
    private final boolean  mTrim;
    
    private DataType<String> mDataType;

    /**
     * Creates a <code>PrmFieldTransactionReader</code>.
     * 
     * @param name
     *            the field's name, may be <code>null</code>.
     * @param dataType
     *            the field's data type.
     * @param trim
     *            whether to trim leading and trailing spaces.
     * @throws IllegalArgumentException
     *             if the data type is invalid.
     */
    PrmFieldTransactionReader(String name, String dataType, boolean trim)
            throws IllegalArgumentException {
        mName = name;
        // Gives, for example, "amount [9(5)V99]". It is used in error messages and by toString,
        // and falls back to the bare format for unnamed fields.
        mDescription = mName == null ? dataType : (mName + " [" + dataType + "]");
        mDataType = PrmDataTypes.createDataType(dataType);
        // For V99 formats the length already includes the two decimal digits.
        mLength = PrmDataTypes.getLength(dataType);
        mTrim = trim;
        setCharset("ISO-8859-1");
    }

    @Override
    public TransactionReader copy() {
        PrmFieldTransactionReader copy = (PrmFieldTransactionReader) super
                .copy();
        // The copy gets its own data type instance, so copies never share one.
        copy.mDataType = mDataType.copy();
        return copy;
    }

    @Override
    public void read(InputStream source, Transaction transaction)
            throws DataFormatException, IOException {
        try {
            // The read happens even for unnamed fields, so filler is consumed and the following
            // fields stay in step with the stream.
            String buffer = mDataType.read(source, mLength);
            // Nothing is stored for unnamed fields or when the data type returns null.
            if (mName != null && buffer != null) {
                transaction.set(mName, mTrim ? buffer.trim() : buffer);
            }
        } catch (DataFormatException e) {
            // dress up exception and re-throw
            throw (new DataFormatException(mDescription + ": " + e.getMessage()));
        }
    }
    
    @Override
    public String toString() {
    	return mDescription;
    }
}
