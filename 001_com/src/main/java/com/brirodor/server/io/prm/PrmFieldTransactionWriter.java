package com.brirodor.server.io.prm;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.DataType;
import com.brirodor.dataformat.core.EncoderUtils;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.common.AbstractTransactionOutputStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * <p>
 * Transaction writer writing fields in the proprietary transaction format.
 * </p>
 * 
 * <p>
 * Fields are read from the {@link Transaction Transaction} with a given name.
 * Values received from the functional code are encoded using the field's data
 * type before these values are written into the transmitted data.
 * </p>
 * 
 * <p>
 * Optionally, no name may be assigned to a field, which makes it a filler field
 * in the transmitted data, i.e. a part of a transaction containing reserved or
 * unused information, in which case the field is written using its default
 * value.
 * </p>
 */
class PrmFieldTransactionWriter extends AbstractTransactionOutputStreamWriter {

    private final String   mName;
    private final String   mDataTypeDescription;
    private final int      mLength;
    
    private DataType<String> mDataType;
    private byte[] mDefaultByteValue;

    /**
     * Creates a <code>PrmFieldTransactionWriter</code>.
     * 
     * @param name
     *            the field's name, may be <code>null</code>
     * @param dataType
     *            the field's data type, may not be
     *            <code>null</code>
     * @param defaultValue
     *            the field's default value, may be <code>null</code> or empty
     *            to default to spaces
     * @throws DataFormatException
     *             if the value does not fit the data type.
     * @throws IllegalArgumentException
     *             if the data type is invalid.
     * @throws IOException
     *             if an I/O error occurs evaluating the default value against
     *             the data type.
     */
    PrmFieldTransactionWriter(String name, String dataType,
            String defaultValue) throws DataFormatException, IOException,
            IllegalArgumentException {
        mName = name;
        mDataTypeDescription = dataType;
        mDataType = PrmDataTypes.createDataType(dataType);
        mLength = PrmDataTypes.getLength(dataType);

        // A null or empty default falls back to spaces.
        if (defaultValue != null && defaultValue.length() > 0) {
            // A default that fails the data type is rejected here, so a bad configuration fails at
            // construction rather than on first write.
            checkValue(defaultValue);

            // determine default value's bytes by encoding defaultValue using
            // data type
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(
                    mLength);
            // The default is encoded once. write then emits these bytes as they are, without
            // calling the data type again.
            mDataType.write(bufferStream, defaultValue, mLength);
            mDefaultByteValue = bufferStream.toByteArray();

        } else {
            // default value is a byte array filled with spaces
            mDefaultByteValue = new byte[mLength];
            // For X(3) this is three space bytes. The array length is always mLength.
            Arrays.fill(mDefaultByteValue, EncoderUtils.asciiChar2Byte(' '));
        }
    }

    @Override
    public TransactionWriter copy() {
        PrmFieldTransactionWriter copy = (PrmFieldTransactionWriter) super.copy();
        copy.mDataType = mDataType.copy();
        // The copy gets its own default bytes rather than sharing the array.
        copy.mDefaultByteValue = Arrays.copyOf(mDefaultByteValue, mLength);
        return (copy);
    }

    @Override
    public void write(OutputStream sink, Transaction transaction) throws DataFormatException, IOException {
        // An unnamed field never looks at the transaction and always writes its default bytes.
        String value = mName == null ? null : transaction.getValueAsString(mName);
        // An empty value is treated like a missing one and also gets the default.
        if (value != null && value.length() > 0) {
            checkValue(value);
            mDataType.write(sink, value, mLength);
        } else {
            sink.write(mDefaultByteValue);
        }
    }

    /**
     * This is checked for every transaction value and for a non-empty default. For a default on an
     * unnamed field the message shows "null" as the name.
     */
    private void checkValue(String value) throws DataFormatException {
        if (!mDataType.isValid(value)) {
            throw new DataFormatException("invalid " + mName + ": '" + value + "' does " +
            		"not fit data type " + mDataTypeDescription);
        }
        // A value valid for the type can still be too long, for example four characters for X(3).
        if (mDataType.getLength(value) > mLength) {
            throw new DataFormatException("invalid " + mName + ": '" + value + "' does " +
                    "not fit data type " + mDataTypeDescription);
        }
    }

}
