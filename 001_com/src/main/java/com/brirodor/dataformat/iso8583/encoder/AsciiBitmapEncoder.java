/*
 * Turns a boolean bitmap into uppercase ASCII hex characters and parses such characters back into
 * booleans. Each character holds four bits, and the first bit is the high bit of the first
 * character. The single shared instance holds no state, so copy returns it unchanged. Both encode
 * methods and getByteSize use the same size rule of one character for every started group of four
 * bits. Decode yields four booleans per character, so a bitmap whose length is not a multiple of
 * four comes back with trailing false bits.
 */
package com.brirodor.dataformat.iso8583.encoder;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.core.EncoderUtils;

/**
 * {@code Encoder} implementation that encodes boolean arrays as bitmaps consisting
 * of ASCII hexadecimal characters.
 * This class uses the Singleton pattern. Access the singleton instance via
 * {@code getInstance()}.
 */
class AsciiBitmapEncoder implements Encoder<boolean[]> {
    private static final AsciiBitmapEncoder sInstance = new AsciiBitmapEncoder();

    /**
     * Gets the singleton instance of this class.
     * @return singleton instance
     */
    static AsciiBitmapEncoder getInstance() {
        return sInstance;
    }

    private AsciiBitmapEncoder() {}

    @Override
    public AsciiBitmapEncoder copy() {
        return this;
    }

    @Override
    public byte[] encode(boolean[] value) throws DataFormatException {
        int bitCount = value == null ? 0 : value.length;
        if (bitCount == 0) {
            return EncoderUtils.EMPTY_BYTE_ARRAY;
        }
        // Round up to whole hex digits: 5 bits need (5+3)/4 = 2 characters.
        int byteCount = (bitCount + 3) / 4;
        byte[] result = new byte[byteCount];
        for (int bitIndex = 0; bitIndex < bitCount; bitIndex++) {
            if (value[bitIndex]) {
                // Bit 0 maps to mask 8 of character 0 and bit 3 to mask 1. For example, bits
                // true,false,true,true,false give nibble values 11 and 0, which the next loop
                // turns into "B0".
                result[bitIndex / 4] |= 1 << (3 - (bitIndex % 4));
            }
        }
        for (int idx = 0; idx < byteCount; ++idx) {
            result[idx] = result[idx] <= 9 ? (byte)('0' + result[idx]) : (byte)('A' + (result[idx] - 10));
        }

        return result;
    }

    @Override
    public void encode(boolean[] value, byte[] array, int offset, int length) throws DataFormatException {
        EncoderUtils.checkBounds(array, offset, length);
        int bitCount = value == null ? 0 : value.length;
        int byteCount = (bitCount + 3) / 4;
        if(length < byteCount) {
            throw new DataFormatException("invalid byte count (" + length + ") for bitmap size (" + bitCount + ")");
        }
        // The region is cleared first because bits are ORed in below, so leftover bytes would
        // corrupt the nibbles.
        for (int idx = 0; idx < length; ++idx) {
            array[offset+idx] = 0;
        }
        for (int bitIndex = 0; bitIndex < bitCount; bitIndex++) {
            if (value[bitIndex]) {
                array[offset+(bitIndex / 4)] |= 1 << (3 - (bitIndex % 4));
            }
        }
        for (int idx = 0; idx < byteCount; ++idx) {
            array[offset+idx] = array[offset+idx] <= 9 ? (byte)('0' + array[offset+idx]) : (byte)('A' + (array[offset+idx] - 10));
        }
        // Bytes past the bitmap's own digits get the character '0', which reads back as four false
        // bits.
        for (int idx = byteCount; idx < length; ++idx) {
            array[offset+idx] = '0';
        }
    }


    @Override
    public boolean[] decode(byte[] value) throws DataFormatException {
        return decode(value, 0, value.length);
    }

    @Override
    public boolean[] decode(byte[] value, int offset, int length) throws DataFormatException {
        EncoderUtils.checkBounds(value, offset, length);

        boolean[] bitmap = new boolean[length*4];
        for (int idx = 0; idx < length; ++idx) {
            byte byt = value[offset+idx];
            // Only '0'-'9' and uppercase 'A'-'F' are accepted, so lowercase hex raises
            // DataFormatException.
            if (byt < '0' || byt > 'F' || (byt > '9' && byt < 'A')) {
                throw new DataFormatException("invalid byte for ASCII hex digit: " + Integer.toHexString(byt&0xff));
            }
            int hexDigit = byt <= '9' ? byt-'0' : byt+10-'A';
            for (int i = 0; i < 4; ++i) {
                // With i = 3 the nibble's high bit lands first, so 'B' (11 = 1011) decodes to
                // true,false,true,true.
                bitmap[idx*4+(3-i)] = (hexDigit & (1<<i)) != 0;
            }
        }
        return bitmap;
    }

    @Override
    public int getByteSize(boolean[] value) {
        int bitCount = value == null ? 0 : value.length;
        int byteCount = (bitCount + 3) / 4;
        return byteCount;
    }
}
