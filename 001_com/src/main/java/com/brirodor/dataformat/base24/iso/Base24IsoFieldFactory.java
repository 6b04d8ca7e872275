package com.brirodor.dataformat.base24.iso;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Header;
import com.brirodor.dataformat.iso8583.IsoFieldFactory;
import com.brirodor.dataformat.iso8583.encoder.EncoderFactory.Encoding;
import com.brirodor.shared.configuration.ConfigurationException;

/**
 * ISO 8583 field factory that creates BASE24 message headers.
 * 
 */
public class Base24IsoFieldFactory extends IsoFieldFactory {

    /**
     * Upper bound for the data prefix and transaction code lengths. Negatives are also rejected,
     * so each lies in 0..9.
     */
    private static final int DATA_PREFIX_MAX_LENGTH = 9;
    private static final int TRANSACTION_CODE_MAX_LENGTH = 9;

    private final int mDataPrefixLength;
    private final int mTransactionCodeLength;

    /**
     * Constructor.
     * 
     * @param iniFileName the configuration file (ini format) with the field definitions.
     * @param mtiEncoding the Message Type Indicator encoding.
     * @param charEncoding the character encoding for all types except 'N' (=numeric).
     * @param numericEncoding the numeric encoding.
     * @param varCountEncoding the encoding of the varcount value.
     * @param bitmapEncoding the bitmap encoding.
     * 
     * @throws ConfigurationException if the fields configurations are invalid.
     * @throws DataFormatException if the configurations are invalid.
     */
    public Base24IsoFieldFactory(String iniFileName, Encoding mtiEncoding, Encoding charEncoding, Encoding numericEncoding,
                    Encoding varCountEncoding, Encoding bitmapEncoding) throws ConfigurationException, DataFormatException {
        // Zero lengths mean headers carry neither a data prefix nor a transaction code and start
        // directly with "ISO".
        this(iniFileName, mtiEncoding, charEncoding, numericEncoding, varCountEncoding, bitmapEncoding, 0, 0);

    }

    /**
     * Constructor.
     * 
     * @param iniFileName the configuration file (ini format) with the field definitions.
     * @param mtiEncoding the Message Type Indicator encoding.
     * @param charEncoding the character encoding for all types except 'N' (=numeric).
     * @param numericEncoding the numeric encoding.
     * @param varCountEncoding the encoding of the varcount value.
     * @param bitmapEncoding the bitmap encoding.
     * @param dataPrefixLength the data prefix length.
     * @param transactionCodeLength the transaction code length.
     * 
     * @throws ConfigurationException if the fields configurations are invalid.
     * @throws DataFormatException if the configurations are invalid.
     */
    public Base24IsoFieldFactory(String iniFileName, Encoding mtiEncoding, Encoding charEncoding, Encoding numericEncoding,
                    Encoding varCountEncoding, Encoding bitmapEncoding, int dataPrefixLength, int transactionCodeLength)
                                    throws ConfigurationException, DataFormatException {
        super(iniFileName, mtiEncoding, charEncoding, numericEncoding, varCountEncoding, bitmapEncoding);
        // These checks run after the superclass constructor, so its field configuration is already
        // loaded even when the lengths are then rejected.
        if (dataPrefixLength < 0 || dataPrefixLength > DATA_PREFIX_MAX_LENGTH) {
            throw new DataFormatException("invalid data prefix length " + dataPrefixLength + " (0 <= data prefix length <= " + DATA_PREFIX_MAX_LENGTH + ")");
        }
        if (transactionCodeLength < 0 || transactionCodeLength > TRANSACTION_CODE_MAX_LENGTH) {
            throw new DataFormatException(
                            "invalid transaction code length " + transactionCodeLength + " (0 <= transaction code length <= " + TRANSACTION_CODE_MAX_LENGTH + ")");
        }
        // The lengths are stored only after both checks pass.
        mDataPrefixLength = dataPrefixLength;
        mTransactionCodeLength = transactionCodeLength;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brirodor.dataformat.iso8583.IsoFieldFactory#newHeader()
     */
    @Override
    public Header newHeader() {
        // Each call returns a new header. Its size is prefix + code + 12 bytes; for example,
        // prefix 4 and code 2 give 18.
        return new Base24IsoMessageHeader(mDataPrefixLength, mTransactionCodeLength);
    }

}
