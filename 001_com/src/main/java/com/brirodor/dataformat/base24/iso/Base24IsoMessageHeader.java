package com.brirodor.dataformat.base24.iso;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.EncoderUtils;
import com.brirodor.dataformat.core.Header;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * BASE24 ISO 8583 header.
 * 
 */
public class Base24IsoMessageHeader implements Header {

    /**
     * Wire layout: data prefix, transaction code, the literal "ISO", then 9 header bytes. These
     * hold product indicator (0-1), release number (2-3), status (4-6), originator (7) and
     * responder (8).
     */
    private static final byte ISO[] = { 'I', 'S', 'O' };

    private static final int START_LITERAL_MAX_LENGTH = ISO.length;
    private static final int HEADER_MAX_LENGTH = 9;

    /**
     * the optional data prefix.
     */
    private final byte[] mDataPrefix;

    /**
     * the optional transaction code
     */
    private final byte[] mTransactionCode;

    /**
     * Product Indicator.
     */
    public enum ProductIndicator {

        /**
         * Codes are two characters wide because write copies exactly two bytes into header
         * positions 0-1. A new constant must keep that width.
         */
        BASE("00", "Base (network management messages)"), 
        ATM("01", "BASE24-atm"), 
        POS("02", "BASE-24-pos"), 
        TELLER("03", "BASE24-teller"), 
        HOST("08", "BASE24-from host maintenance"), 
        TELEBANKING("14", "BASE24-telebanking and billpay product uses");

        private final String mCode;
        private final String mDesc;

        /**
         * Get product indicator of a code.
         * 
         * @param code the code.
         * @return the product indicator.
         * @throws DataFormatException if the product indicator is invalid.
         */
        public static ProductIndicator valueOfCode(String code) throws DataFormatException {
            if (code == null) {
                throw new DataFormatException("invalid product indicator: " + code);
            }
            // Matching is exact and case-sensitive. A code not listed throws rather than returning
            // null.
            for (ProductIndicator pi : values()) {
                if (pi.mCode.equals(code)) {
                    return pi;
                }
            }
            throw new DataFormatException("invalid product indicator: " + code);
        }

        /**
         * Constructor.
         * 
         * @param code the code.
         * @param desc the description.
         */
        private ProductIndicator(String code, String desc) {
            mCode = code;
            mDesc = desc;
        }

        /**
         * @return the code.
         */
        public String getCode() {
            return mCode;
        }

        /**
         * @return the description.
         */
        public String getDescription() {
            return mDesc;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return mCode + " - " + mDesc;
        }

    }

    /**
     * Message status.
     */
    public enum Status {

        /**
         * Codes are three characters wide, filling header bytes 4-6.
         */
        E000("000", "No error"), 
        E196("196", "Generic key synchronization error"), 
        E199("199", "Security device failure"), 
        E210("210", "MSG key synchronization error"), 
        E211("211", "Invalid MSG error"), 
        E220("220", "MAC key synchronization error"), 
        E221("221", "Invalid MAC error"), 
        E230("230", "PIN key synchronization error"), 
        E231("231", "Invalid PIN error");

        private final String mCode;
        private final String mDesc;

        /**
         * Get the status error of a code.
         * 
         * @param code the code.
         * @return the status.
         * @throws DataFormatException if the status is invalid.
         */
        public static Status valueOfCode(String code) throws DataFormatException {
            if (code == null) {
                throw new DataFormatException("invalid status: " + code);
            }
            for (Status status : values()) {
                if (status.mCode.equals(code)) {
                    return status;
                }
            }
            throw new DataFormatException("invalid status: " + code);
        }

        /**
         * Constructor
         * 
         * @param code the code.
         * @param desc the description.
         */
        private Status(String code, String desc) {
            mCode = code;
            mDesc = desc;
        }

        /**
         * @return the code.
         */
        public String getCode() {
            return mCode;
        }

        /**
         * @return the description.
         */
        public String getDescription() {
            return mDesc;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return mCode + " - " + mDesc;
        }
    }

    /**
     * Network entity.
     */
    public enum NetworkEntity {

    /**
     * One-character codes, each filling a single header byte (7 or 8).
     */
    NE0("0", "Undetermined"), 
    NE1("1", "Device controlled by a BASE24 process"), 
    NE2("2", "Device Handler process"), 
    NE3("3", "Authorization process"), 
    NE4("4", "ISO Host Interface process"), 
    NE5("5", "Host"), 
    NE6("6", "Interchange Interface process or remote banking standard unit interface process"), 
    NE7("7", "Interchange or remote banking endpoint device"), 
    NE8("8", "Scheduled Transaction Initiator process"), 
    NE9("9", "XPNET Billpay Server process");

        private final String mCode;
        private final String mDesc;

        /**
         * Get the network entity of a code.
         * 
         * @param code the code.
         * @return the network entity.
         * @throws DataFormatException if the network entity is invalid.
         */
        public static NetworkEntity valueOfCode(String code) throws DataFormatException {
            if (code == null) {
                throw new DataFormatException("invalid network entity: " + code);
            }
            for (NetworkEntity status : values()) {
                if (status.mCode.equals(code)) {
                    return status;
                }
            }
            throw new DataFormatException("invalid network entity: " + code);
        }

        /**
         * Constructor
         * 
         * @param code the code.
         * @param desc the description.
         */
        private NetworkEntity(String code, String desc) {
            mCode = code;
            mDesc = desc;
        }

        /**
         * @return the code.
         */
        public String getCode() {
            return mCode;
        }

        /**
         * @return the description.
         */
        public String getDescription() {
            return mDesc;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return mCode + " - " + mDesc;
        }
    }

    /**
     * Both read and write overwrite these buffers on every call.
     */
    private final byte[] mStartLiteral = new byte[START_LITERAL_MAX_LENGTH];
    private final byte[] mHeader = new byte[HEADER_MAX_LENGTH];

    /**
     * Product indicator.
     */
    private ProductIndicator mProductIndicator = null;

    /**
     * Release number
     */
    private String mReleaseNumber = null;

    /**
     * Message status.
     */
    private Status mStatus = null;

    /**
     * BASE24 network entity where the message originated.
     */
    private NetworkEntity mOriginatorCode = null;

    /**
     * Indicates where the message is to be sent.
     */
    private NetworkEntity mResponderCode = null;

    /**
     * Constructor.
     * 
     * @param dataPrefixLength the data prefix length.
     * @param transactionCodeLength the transaction code length.
     */
    Base24IsoMessageHeader(int dataPrefixLength, int transactionCodeLength) {
        // The lengths are fixed here. setDataPrefix and setTransactionCode accept only arrays of
        // exactly these lengths.
        mDataPrefix = new byte[dataPrefixLength];
        mTransactionCode = new byte[transactionCodeLength];
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brirodor.dataformat.core.Header#read(java.io.InputStream)
     */
    @Override
    public void read(InputStream in) throws IOException, DataFormatException {
        // The prefix and transaction code precede the literal, so wrongly configured lengths show
        // up as an invalid start literal.
        readFully(in, mDataPrefix);
        readFully(in, mTransactionCode);
        readFully(in, mStartLiteral);
        if (!Arrays.equals(mStartLiteral, ISO)) {
            // ISO-8859-1 maps each byte to one character, so the message shows the bytes as read.
            throw new DataFormatException("invalid Start-of-BASE24-header: " + new String(mStartLiteral, "ISO-8859-1"));
        }
        readFully(in, mHeader);
        // Fields are decoded and set one by one. An invalid code throws after the earlier fields
        // were already replaced, leaving the header partly updated.
        setProductIndicator(ProductIndicator.valueOfCode(EncoderUtils.asciiBytes2String(new byte[] { mHeader[0], mHeader[1] })));
        setReleaseNumber(EncoderUtils.asciiBytes2String(new byte[] { mHeader[2], mHeader[3] }));
        setStatus(Status.valueOfCode(EncoderUtils.asciiBytes2String(new byte[] { mHeader[4], mHeader[5], mHeader[6] })));
        setOriginatorCode(NetworkEntity.valueOfCode(EncoderUtils.asciiBytes2String(new byte[] { mHeader[7] })));
        setResponderCode(NetworkEntity.valueOfCode(EncoderUtils.asciiBytes2String(new byte[] { mHeader[8] })));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brirodor.dataformat.core.Header#write(java.io.OutputStream)
     */
    @Override
    public void write(OutputStream out) throws IOException, DataFormatException {
        // All fields are checked before anything is written, so a missing value leaves the stream
        // untouched.
        if (mProductIndicator == null) {
            throw new DataFormatException("missing product indicator");
        }
        if (mReleaseNumber == null) {
            throw new DataFormatException("missing release number");
        }
        if (mStatus == null) {
            throw new DataFormatException("missing status");
        }
        if (mOriginatorCode == null) {
            throw new DataFormatException("missing originator code");
        }
        if (mResponderCode == null) {
            throw new DataFormatException("missing responder code");
        }
        out.write(mDataPrefix);
        out.write(mTransactionCode);
        out.write(ISO);

        // A fixed number of bytes is copied per field. The enum code widths and the two-character
        // release number rule keep these indexes in range.
        byte[] b1 = EncoderUtils.asciiString2Bytes(mProductIndicator.mCode);
        mHeader[0] = b1[0];
        mHeader[1] = b1[1];

        b1 = EncoderUtils.asciiString2Bytes(mReleaseNumber);
        mHeader[2] = b1[0];
        mHeader[3] = b1[1];

        b1 = EncoderUtils.asciiString2Bytes(mStatus.mCode);
        mHeader[4] = b1[0];
        mHeader[5] = b1[1];
        mHeader[6] = b1[2];

        b1 = EncoderUtils.asciiString2Bytes(mOriginatorCode.mCode);
        mHeader[7] = b1[0];

        b1 = EncoderUtils.asciiString2Bytes(mResponderCode.mCode);
        mHeader[8] = b1[0];

        out.write(mHeader);
    }

    /**
     * @return the data prefix.
     */
    public byte[] getDataPrefix() {
        // Returns the internal array, so changes made by the caller alter what write sends.
        return mDataPrefix;
    }

    /**
     * Set the data prefix.
     * 
     * @param dataPrefix the data prefix.
     * @throws IOException if an i/o error occurs.
     * @throws DataFormatException if the provided value is invalid.
     */
    public void setDataPrefix(byte[] dataPrefix) throws IOException, DataFormatException {
        // The length must equal the configured length. Bytes are copied, so later changes to the
        // argument do not affect the header.
        int len = mDataPrefix.length;
        if (dataPrefix == null || dataPrefix.length != len) {
            throw new DataFormatException("invalid data prefix: " + (dataPrefix == null ? "null" : new String(dataPrefix, "ISO-8859-1")));
        }
        for (int i = 0; i < len; i++) {
            mDataPrefix[i] = dataPrefix[i];
        }
    }

    /**
     * @return the transaction code.
     */
    public byte[] getTransactionCode() {
        // Returns the internal array, so changes made by the caller alter what write sends.
        return mTransactionCode;
    }

    /**
     * Set the transaction code.
     * 
     * @param transactionCode the transaction code.
     * @throws IOException if an i/o error occurs.
     * @throws DataFormatException if the provided value is invalid.
     */
    public void setTransactionCode(byte[] transactionCode) throws IOException, DataFormatException {
        int len = mTransactionCode.length;
        // The length must equal the configured length; a zero-length code accepts only an empty
        // array.
        if (transactionCode == null || transactionCode.length != len) {
            throw new DataFormatException("invalid transaction code: " + (transactionCode == null ? "null" : new String(transactionCode, "ISO-8859-1")));
        }
        for (int i = 0; i < len; i++) {
            mTransactionCode[i] = transactionCode[i];
        }
    }

    /**
     * @return the product indicator.
     */
    public ProductIndicator getProductIndicator() {
        return mProductIndicator;
    }

    /**
     * Set the product indicator.
     * 
     * @param productIndicator the product indicator.
     * 
     * @throws DataFormatException if the provided value is invalid.
     */
    public void setProductIndicator(ProductIndicator productIndicator) throws DataFormatException {
        if (productIndicator == null) {
            throw new DataFormatException("invalid product indicator: " + productIndicator);
        }
        mProductIndicator = productIndicator;
    }

    /**
     * @return the release number.
     */
    public String getReleaseNumber() {
        return mReleaseNumber;
    }

    /**
     * Set the release number
     * 
     * @param releaseNumber the release number.
     * 
     * @throws DataFormatException if the provided value is invalid.
     */
    public void setReleaseNumber(String releaseNumber) throws DataFormatException {
        // Exactly two characters are required because write copies two bytes into header positions
        // 2-3.
        if (releaseNumber == null || releaseNumber.length() != 2) {
            throw new DataFormatException("invalid release number: " + releaseNumber);
        }
        mReleaseNumber = releaseNumber;
    }

    /**
     * @return the message status code.
     */
    public Status getStatus() {
        return mStatus;
    }

    /**
     * Set the message status code.
     * 
     * @param status the status code.
     * 
     * @throws DataFormatException if the provided value is invalid.
     */
    public void setStatus(Status status) throws DataFormatException {
        if (status == null) {
            throw new DataFormatException("invalid status: " + status);
        }
        mStatus = status;
    }

    /**
     * @return the code that represents the network entity from which the message originated.
     */
    public NetworkEntity getOriginatorCode() {
        return mOriginatorCode;
    }

    /**
     * Set the code that represents the network entity from which the message originated.
     * 
     * @param originatorCode the originator code.
     * 
     * @throws DataFormatException if the provided value is invalid.
     */
    public void setOriginatorCode(NetworkEntity originatorCode) throws DataFormatException {
        if (originatorCode == null) {
            throw new DataFormatException("invalid originator code: " + originatorCode);
        }
        mOriginatorCode = originatorCode;
    }

    /**
     * @return the code that represents where the message is to be sent.
     */
    public NetworkEntity getResponderCode() {
        return mResponderCode;
    }

    /**
     * Set the code that represents where the message is to be sent.
     * 
     * @param responderCode responder code.
     * 
     * @throws DataFormatException if the provided value is invalid.
     */
    public void setResponderCode(NetworkEntity responderCode) throws DataFormatException {
        if (responderCode == null) {
            throw new DataFormatException("invalid responder code: " + responderCode);
        }
        mResponderCode = responderCode;
    }

    /**
     * Read all the specified bytes.
     * 
     * @param in the input stream.
     * @param b the destination byte array.
     * 
     * @throws IOException if an i/o error occurs reading the header.
     */
    private void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            // read may return fewer bytes than asked for, so the loop runs until the array is
            // full. End of stream before that throws EOFException. A zero-length array reads
            // nothing.
            int l = in.read(b, off, b.length - off);
            if (l == -1) {
                throw new EOFException("could not read message header because of: unexpected EOF");
            }
            off += l;
        }
    }

    /**
     * @return the total header length in bytes.
     */
    public int getLength() {
        // For example, prefix 4 and transaction code 0 give 4 + 0 + 3 + 9 = 16 bytes.
        return mDataPrefix.length + mTransactionCode.length + START_LITERAL_MAX_LENGTH + HEADER_MAX_LENGTH;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Product Indicator: ").append(mProductIndicator).append(", ");
        b.append("Release Number: ").append(mReleaseNumber).append(", ");
        b.append("Status: ").append(mStatus).append(", ");
        b.append("Originator Code: ").append(mOriginatorCode).append(", ");
        b.append("Responder Code: ").append(mResponderCode);
        return b.toString();
    }
}
