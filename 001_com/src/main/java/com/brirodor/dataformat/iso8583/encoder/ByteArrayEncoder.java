/*
 * Passes ByteArray values through as raw bytes without converting them. The single instance holds
 * no state, so copy returns it. When writing into a fixed-size region, the value goes at the start
 * and zero bytes fill the rest. getByteSize reports only the value's own size, and a null value
 * counts as empty.
 */
package com.brirodor.dataformat.iso8583.encoder;

import com.brirodor.dataformat.core.ByteArray;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.core.EncoderUtils;

import java.util.Arrays;

/**
 * {@code Encoder} implementation that stores byte arrays in fixed size fields,
 * filling up at the end.
 */
class ByteArrayEncoder implements Encoder<ByteArray> {
    private static final byte PADDING_BYTE = (byte)0x00;
    private static final ByteArrayEncoder sInstance = new ByteArrayEncoder();

    /**
     * Gets the singleton instance of {@code ByteArrayEncoder}.
     * @return singleton instance
     */
    static ByteArrayEncoder getInstance() {
        return sInstance;
    }

    private ByteArrayEncoder(){}

    @Override
    public Encoder<ByteArray> copy() {
        return this;
    }

    @Override
    public byte[] encode(ByteArray value) throws DataFormatException {
        if (value == null) {
            return EncoderUtils.EMPTY_BYTE_ARRAY;
        }
        // Returns whatever array the container hands out, without making a copy here.
        return value.getArray();
    }

    @Override
    public void encode(ByteArray value, byte[] array, int offset, int length) throws DataFormatException {
        EncoderUtils.checkBounds(array, offset, length);
        // A null value gives a count of zero, so the loop below never calls value.get and the
        // whole region becomes padding.
        int byteCount = value == null ? 0 : value.size();
        if (length < byteCount) {
            throw new DataFormatException("invalid byte count (" + length + ") for value of size (" + byteCount + ")");
        }
        for (int idx = 0; idx < byteCount; ++idx) {
            array[idx+offset] = value.get(idx);
        }
        for (int idx = byteCount; idx < length; ++idx) {
            // For example, a 3-byte value in a 5-byte region leaves two 0x00 bytes at the end.
            array[idx+offset] = PADDING_BYTE;
        }
    }

    @Override
    public ByteArray decode(byte[] value) throws DataFormatException {
        return new ByteArray(value);
    }

    @Override
    public ByteArray decode(byte[] value, int offset, int length) throws DataFormatException {
        EncoderUtils.checkBounds(value, offset, length);
        // When the region covers the whole array, the array is wrapped directly instead of copying
        // the range.
        if (offset == 0 && value.length == length) {
            return new ByteArray(value);
        }
        return new ByteArray(Arrays.copyOfRange(value, offset, offset + length));
    }

    @Override
    public int getByteSize(ByteArray value) {
        return value == null ? 0 : value.size();
    }
}
