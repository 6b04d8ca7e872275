/*
 * Packs a boolean bitmap into raw bytes and unpacks bytes back into booleans. Each byte holds
 * eight bits, and the first bit is the most significant bit of the first byte. The shared instance
 * is stateless, so copy returns itself. Sizes round up to whole bytes, and decode returns eight
 * booleans per byte, so bits added by the rounding come back as false.
 */
package com.brirodor.dataformat.iso8583.encoder;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.core.EncoderUtils;

/**
 * {@code Encoder} implementation that encodes boolean arrays as bitmaps consisting
 * of bytes.
 * This class uses the Singleton pattern. Access the singleton instance via
 * {@code getInstance()}.
 */
class BinaryBitmapEncoder implements Encoder<boolean[]> {
    private static final BinaryBitmapEncoder sInstance = new BinaryBitmapEncoder();

    /**
     * Gets the singleton instance of this class.
     * @return singleton instance
     */
    static BinaryBitmapEncoder getInstance() {
        return sInstance;
    }

    private BinaryBitmapEncoder() {}

    @Override
    public BinaryBitmapEncoder copy() {
        return this;
    }

    @Override
    public byte[] encode(boolean[] bitmap) throws DataFormatException {
        int bitCount = bitmap == null ? 0 : bitmap.length;
        if (bitCount == 0) {
            return EncoderUtils.EMPTY_BYTE_ARRAY;
        }
        // Round up to whole bytes: 10 bits need (10+7)/8 = 2 bytes.
        byte[] result = new byte[(bitCount + 7) / 8];
        for (int bitIndex = 0; bitIndex < bitCount; bitIndex++) {
            if (bitmap[bitIndex]) {
                // Bit 9, for example, goes to byte 1 with mask 1 << 6 = 0x40.
                result[bitIndex / 8] |= 1 << (7 - (bitIndex % 8));
            }
        }

        return result;
    }

    @Override
    public void encode(boolean[] value, byte[] array, int offset, int length) throws DataFormatException {
        EncoderUtils.checkBounds(array, offset, length);
        int bitCount = value == null ? 0 : value.length;
        int byteCount = (bitCount + 7) / 8;
        if(length < byteCount) {
            throw new DataFormatException("invalid byte count (" + length + ") for bitmap size (" + bitCount + ")");
        }
        // The region is cleared first because bits are ORed in, and bytes beyond the bitmap's size
        // stay zero.
        for (int idx = 0; idx < length; ++idx) {
            array[offset+idx] = 0;
        }
        for (int bitIndex = 0; bitIndex < bitCount; bitIndex++) {
            if (value[bitIndex]) {
                array[offset+(bitIndex / 8)] |= 1 << (7 - (bitIndex % 8));
            }
        }
    }

    @Override
    public boolean[] decode(byte[] value) {
        return decode(value, 0, value.length);
    }

    @Override
    public boolean[] decode(byte[] value, int offset, int length) {
        EncoderUtils.checkBounds(value, offset, length);
        boolean[] bitmap = new boolean[length*8];
        for (int idx = 0; idx < length; ++idx) {
            for (int i = 0; i < 8; ++i) {
                // Bit i of the byte (0 = least significant) goes to position 7-i, so 0x80 decodes
                // to true followed by seven false. Testing only bits 0..7 makes a negative byte
                // decode the same as its unsigned form.
                bitmap[idx*8+(7-i)] = (value[offset+idx] & (1<<i)) != 0;
            }
        }
        return bitmap;
    }

    @Override
    public int getByteSize(boolean[] value) {
        int bitCount = value == null ? 0 : value.length;
        int byteCount = (bitCount + 7) / 8;
        return byteCount;
    }
}
