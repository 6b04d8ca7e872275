/*
 * Uses the same hex bitmap layout as the ASCII variant: four bits per character, with the first
 * bit as the high bit of the first character. Each hex character is then converted to its EBCDIC
 * byte through EncoderUtils. Decoding converts each byte back before checking it and taking its
 * nibble. The shared instance is stateless, so copy returns it. Decoded arrays hold four booleans
 * per byte, so bits added to complete the last character come back as false.
 */
package com.brirodor.dataformat.iso8583.encoder;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.core.EncoderUtils;

/**
 * {@code Encoder} implementation that encodes boolean arrays as bitmaps consisting
 * of EBCDIC (Cp1047) hexadecimal characters.
 * This class uses the Singleton pattern. Access the singleton instance via
 * {@code getInstance()}.
 */
class EbcdicBitmapEncoder implements Encoder<boolean[]> {
    /**
     * The EBCDIC form of '0', used to fill unused trailing bytes of a fixed region so that they
     * read back as all-false nibbles.
     */
    private static final byte PADDING_BYTE = EncoderUtils.iso885912Ebcdic((byte)'0');
    private static final EbcdicBitmapEncoder sInstance = new EbcdicBitmapEncoder();

    /**
     * Gets the singleton instance of this class.
     * @return singleton instance
     */
    static EbcdicBitmapEncoder getInstance() {
        return sInstance;
    }

    private EbcdicBitmapEncoder() {}

    @Override
    public EbcdicBitmapEncoder copy() {
        return this;
    }

    @Override
    public byte[] encode(boolean[] value) throws DataFormatException {
        int bitCount = value == null ? 0 : value.length;
        if (bitCount == 0) {
            return EncoderUtils.EMPTY_BYTE_ARRAY;
        }
        // One character for every started group of four bits: 9 bits give (9+3)/4 = 3.
        int byteCount = (bitCount + 3) / 4;
        byte[] result = new byte[byteCount];
        for (int bitIndex = 0; bitIndex < bitCount; bitIndex++) {
            if (value[bitIndex]) {
                // Bit 0 sets mask 8 of the first character and bit 3 sets mask 1, and bit 4 starts
                // the next character.
                result[bitIndex / 4] |= 1 << (3 - (bitIndex % 4));
            }
        }
        for (int idx = 0; idx < byteCount; ++idx) {
            // The nibble becomes an ASCII hex character first and is then converted to EBCDIC,
            // because the conversion takes the character's byte. Nibble 11, for example, becomes
            // 'B' and then its EBCDIC byte.
            result[idx] = result[idx] <= 9 ? (byte)('0' + result[idx]) : (byte)('A' + (result[idx] - 10));
            result[idx] = EncoderUtils.iso885912Ebcdic(result[idx]);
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
        // The region is zeroed first because bits are ORed in below.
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
            array[offset+idx] = EncoderUtils.iso885912Ebcdic(array[offset+idx]);
        }
        for (int idx = byteCount; idx < length; ++idx) {
            array[offset+idx] = PADDING_BYTE;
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
            // Each byte is converted to ISO form before the range check, so the check and the
            // digit arithmetic work on ASCII values, while the error message still shows the raw
            // byte.
            byte byt = EncoderUtils.ebcdic2Iso88591(value[offset+idx]);
            // Only '0'-'9' and uppercase 'A'-'F' are accepted after conversion.
            if (byt < '0' || byt > 'F' || (byt > '9' && byt < 'A')) {
                throw new DataFormatException("invalid byte for EBCDIC (Cp1047) hex digit: " + Integer.toHexString(value[offset+idx]&0xff));
            }
            int hexDigit = byt <= '9' ? byt-'0' : byt+10-'A';
            for (int i = 0; i < 4; ++i) {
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
