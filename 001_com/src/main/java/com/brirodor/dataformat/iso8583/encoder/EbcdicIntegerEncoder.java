/*
 * Writes a non-negative int as a fixed number of EBCDIC decimal digits, left-padded with the
 * EBCDIC zero, and reads exactly that many EBCDIC digits back. Each digit is built as an ASCII
 * character and converted through EncoderUtils. Decoding converts each byte back and requires
 * '0'..'9'. The digit count also fixes the byte count. encode(Integer) returns the encoder's own
 * buffer, which the next call overwrites, while copy gives each copy a fresh buffer. A null value
 * encodes as zero.
 */
package com.brirodor.dataformat.iso8583.encoder;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.EncoderUtils;

/**
 * {@code Encoder} implementation that encodes integer values as fixed size
 * EBCDIC (Cp1047) numbers with the given number of digits and decodes EBCDIC
 * numbers with the same (fixed) number of digits.
 */
class EbcdicIntegerEncoder extends AbstractIntegerEncoder {
    /**
     * The EBCDIC '0', computed once when the class loads.
     */
    private static final byte PADDING_BYTE;
    static {
        try {
            PADDING_BYTE = EncoderUtils.ebcdic1047Char2Byte('0');
        } catch (DataFormatException ex) {
            // The checked exception is wrapped, so a failing conversion makes class initialization
            // fail.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Creates a new encoder for integer values with the given number of decimal
     * digits
     * @param digitCount number of decimal digits per value
     */
    EbcdicIntegerEncoder(int digitCount)  throws IllegalArgumentException {
        super(digitCount, digitCount);
    }

    @Override
    public byte[] encode(Integer integer) throws DataFormatException {
        int integerValue = integer == null ? 0 : integer.intValue();
        if (integerValue < 0) throw new DataFormatException("cannot encode negative integer value: " + integerValue);
        int origValue = integerValue;
        // Digits are filled from the last byte backwards. For 4 digits and 42, byte 3 gets EBCDIC
        // '2' and byte 2 gets EBCDIC '4', and with the value now zero, bytes 1 and 0 get padding.
        for (int idx = mByteSize-1; idx >= 0; --idx) {
            if (integerValue == 0) {
                mBuffer[idx] = PADDING_BYTE;
            }
            else {
                byte byt = (byte)('0' + (integerValue % 10));
                mBuffer[idx] = EncoderUtils.iso885912Ebcdic(byt);
                integerValue /= 10;
            }
        }
        // A value left over means it did not fit: 12345 in 4 digits leaves 1.
        if (integerValue != 0) {
            throw new DataFormatException(origValue + " cannot be encoded in " + mByteSize + " EBCDIC (Cp1047) bytes");
        }
        return mBuffer;
    }

    @Override
    public void encode(Integer integer, byte[] array, int offset, int length) throws DataFormatException {
        EncoderUtils.checkBounds(array, offset, length);
        int integerValue = integer == null ? 0 : integer.intValue();
        if (integerValue < 0) throw new DataFormatException("cannot encode negative integer value: " + integerValue);
        if(length < mByteSize) {
            throw new DataFormatException("invalid byte count (" + length + ") for digit count (" + mDigitCount + ")");
        }
        int origValue = integerValue;
        // Digits go into the last mByteSize bytes of the region. With offset 0, length 6 and 4
        // digits, bytes 2..5 hold the number.
        for (int idx = offset+length-1; idx >= offset+length-mByteSize; --idx) {
            if (integerValue == 0) {
                array[idx] = PADDING_BYTE;
            }
            else {
                array[idx] = EncoderUtils.iso885912Ebcdic((byte)('0' + (integerValue % 10)));
                integerValue /= 10;
            }
        }
        if (integerValue != 0) {
            throw new DataFormatException(origValue + " cannot be encoded in " + mByteSize + " EBCDIC (Cp1047) bytes");
        }
        // The bytes in front of the digits (bytes 0..1 in that example) receive EBCDIC zeros.
        for (int idx = offset+length - mByteSize-1; idx >= offset; --idx) {
            array[idx] = PADDING_BYTE;
        }
    }

    @Override
    public Integer decode(byte[] array) throws DataFormatException {
        return decode(array, 0, array.length);
    }

    @Override
    public Integer decode(byte[] value, int offset, int length) throws DataFormatException {
        EncoderUtils.checkBounds(value, offset, length);
        // The length must equal the digit count exactly, and a mismatch raises
        // IllegalArgumentException.
        if (length != mByteSize) {
            throw new IllegalArgumentException("invalid byte count: " + length + " !=" + mByteSize);
        }
        int integerValue = 0;
        for (int idx = 0; idx < length; ++idx) {
            // Each byte is converted to ISO form before the check, and the error message reports
            // the original byte.
            byte digit = EncoderUtils.ebcdic2Iso88591(value[offset+idx]);
            if (digit < '0' || digit > '9') {
                throw new DataFormatException("invalid byte for EBCDIC (Cp1047) digit: " + Integer.toHexString(value[offset+idx]&0xff));
            }
            // Digits are accumulated most significant first.
            integerValue = integerValue * 10 + digit - '0';
        }
        return integerValue;
    }
}
