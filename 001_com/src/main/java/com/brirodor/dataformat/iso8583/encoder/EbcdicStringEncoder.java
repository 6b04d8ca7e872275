/*
 * Converts Java strings to EBCDIC (Cp1047) bytes, one byte per char, and back again, using the
 * EncoderUtils character conversions. Decoding builds the result in the character buffer inherited
 * from AbstractStringEncoder. Each decode calls reset before appending and reads the result with
 * getString. Fixed-size regions are right-padded with EBCDIC spaces.
 */
package com.brirodor.dataformat.iso8583.encoder;

import com.brirodor.dataformat.core.AbstractStringEncoder;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.EncoderUtils;

/**
 * StringEncoder implementation for characters encoded in EBCDIC (Cp1047).
 */
class EbcdicStringEncoder extends AbstractStringEncoder {
    private static final byte PADDING_BYTE;
    static {
        try {
            // The EBCDIC space, used to right-pad strings in fixed regions.
            PADDING_BYTE = EncoderUtils.ebcdic1047Char2Byte(' ');
        } catch (DataFormatException ex) {
            // The checked exception is wrapped, so a failing conversion makes class initialization
            // fail.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public byte[] encode(String value) throws DataFormatException {
        int length = value == null ? 0 : value.length();
        if (length == 0) {
            return EncoderUtils.EMPTY_BYTE_ARRAY;
        }
        char[] charArray = value.toCharArray();
        byte[] result = new byte[length];
        for (int idx = 0; idx < length; ++idx) {
            // A character the conversion cannot map raises DataFormatException, which propagates
            // to the caller.
            result[idx] = EncoderUtils.ebcdic1047Char2Byte(charArray[idx]);
        }
        return result;
    }

    @Override
    public void encode(String value, byte[] array, int offset, int length) throws DataFormatException {
        EncoderUtils.checkBounds(array, offset, length);
        int strLength = value == null ? 0 : value.length();
        // The string must fit in the region. A 3-char string in a 5-byte region gets two EBCDIC
        // spaces after it.
        if (length < strLength) {
            throw new DataFormatException("invalid byte count (" + length + ") for string value (" + value + ")");
        }
        char[] charArray = value == null ? null : value.toCharArray();
        for (int idx = 0; idx < strLength; ++idx) {
            array[idx+offset] = EncoderUtils.ebcdic1047Char2Byte(charArray[idx]);
        }
        for (int idx = strLength; idx < length; ++idx) {
            array[idx+offset] = PADDING_BYTE;
        }
    }

    @Override
    public String decode(byte[] array) throws DataFormatException {
        // Clears characters left in the inherited buffer by an earlier decode, which would
        // otherwise start the result.
        reset();
        int count = array.length;

        for(int idx = 0; idx < count; ++idx) {
            byte b = array[idx];
            this.append(EncoderUtils.ebcdic1047Byte2Char(b));
        }

        return this.getString();
    }

    @Override
    public String decode(byte[] value, int offset, int length) throws DataFormatException {
        EncoderUtils.checkBounds(value, offset, length);
        reset();
        for (int idx = offset; idx < offset+length; ++idx) {
            append(EncoderUtils.ebcdic1047Byte2Char(value[idx]));
        }
        return getString();
    }

    @Override
    public int getByteSize(String value) {
        // Each char takes exactly one byte, so the size equals the string length.
        return value == null ? 0 : value.length();
    }
}
