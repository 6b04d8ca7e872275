/*
 * Writes a non-negative int as a fixed number of ASCII decimal digits, zero-padded on the left,
 * and reads exactly that many digits back. The digit count given to the constructor is also the
 * byte count. encode(Integer) fills and returns the encoder's own buffer, so the next call on the
 * same instance overwrites that result, while copy gives each copy its own buffer. A null value is
 * encoded as zero.
 */
package com.brirodor.dataformat.iso8583.encoder;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.EncoderUtils;

/**
 * {@code Encoder} implementation that encodes integer values as fixed size
 * ASCII numbers with the given number of digits and decodes ASCII numbers
 * with the same (fixed) number of digits.
 */
class AsciiIntegerEncoder extends AbstractIntegerEncoder {

    /**
     * Creates a new encoder for integer values with the given number of decimal
     * digits
     * @param digitCount number of decimal digits per value
     */
    AsciiIntegerEncoder(int digitCount)  throws IllegalArgumentException {
        super(digitCount, digitCount);
    }

    @Override
    public byte[] encode(Integer integer) throws DataFormatException {
        int integerValue = integer == null ? 0 : integer.intValue();
        if (integerValue < 0) throw new DataFormatException("cannot encode negative integer value: " + integerValue);
        int origValue = integerValue;
        // Digits are produced from the last byte backwards, and once the value reaches zero the
        // remaining bytes become '0'. For 3 digits and 42, the bytes get '2', '4' and '0' from
        // right to left, giving "042".
        for (int idx = mByteSize-1; idx >= 0; --idx) {
            if (integerValue == 0) {
                mBuffer[idx] = '0';
            }
            else {
                mBuffer[idx] = (byte)('0' + (integerValue % 10));
                integerValue /= 10;
            }
        }
        // A value left over means it has more digits than bytes: 1234 in 3 digits leaves 1.
        if (integerValue != 0) {
            throw new DataFormatException(origValue + " cannot be encoded in " + mByteSize + " ASCII bytes");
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
        // Only the last mByteSize bytes of the region receive digits. With length 5 and 3 digits,
        // 42 becomes "00042", and the loop below fills the two leading bytes.
        for (int idx = offset + length-1; idx >= offset + length - mByteSize; --idx) {
            if (integerValue == 0) {
                array[idx] = '0';
            }
            else {
                array[idx] = (byte)('0' + (integerValue % 10));
                integerValue /= 10;
            }
        }
        if (integerValue != 0) {
            throw new DataFormatException(origValue + " cannot be encoded in " + mByteSize + " ASCII bytes");
        }
        for (int idx = offset + length - mByteSize-1; idx >= offset; --idx) {
            array[idx] = '0';
        }
    }

    @Override
    public Integer decode(byte[] array) throws DataFormatException {
        return decode(array, 0, array.length);
    }

    @Override
    public Integer decode(byte[] value, int offset, int length) throws DataFormatException {
        EncoderUtils.checkBounds(value, offset, length);
        // The region must match the digit count exactly, and a mismatch raises
        // IllegalArgumentException rather than DataFormatException.
        if (length != mByteSize) {
            throw new IllegalArgumentException("invalid byte count: " + length + " !=" + mByteSize);
        }
        int integerValue = 0;
        for (int idx = 0; idx < length; ++idx) {
            int digit = value[idx+offset];
            if (digit < '0' || digit > '9') {
                throw new DataFormatException("invalid byte for ASCII digit: " + Integer.toHexString(digit&0xff));
            }
            // Digits are accumulated most significant first: "042" gives 0, then 4, then 42.
            integerValue = integerValue * 10 + digit - '0';
        }
        return integerValue;
    }

}
