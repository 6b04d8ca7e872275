package com.brirodor.dataformat.iso8583.encoder;

import com.brirodor.dataformat.core.AbstractEncoder;

/**
 * Base class for IntegerEncoder implementations that store integers as
 * decimal digits.
 */
abstract class AbstractIntegerEncoder extends AbstractEncoder<Integer> {
    /** Number of digits. */
    protected final int mDigitCount;
    /** Number of bytes required for encoding. */
    protected final int mByteSize;
    /** Buffer for storing encoded digits. */
    protected byte[] mBuffer;

    /**
     * Creates a new encoder for integer values with the given number of decimal
     * digits.
     * @param digitCount number of decimal digits per value
     * @param byteSize required number of bytes for encoding
     * @throws IllegalArgumentException if {@code digitCount} is negative or zero
     * @throws IllegalArgumentException if {@code byteSize} is negative or zero
     */
    protected AbstractIntegerEncoder(int digitCount, int byteSize) throws IllegalArgumentException {
        if (digitCount <= 0) throw new IllegalArgumentException("invalid digit count: " + digitCount);
        if (byteSize <= 0) throw new IllegalArgumentException("invalid byte size: " + byteSize);
        mDigitCount = digitCount;
        mByteSize = byteSize;
        // Scratch buffer that subclasses fill and return from encode(Integer), so each call
        // overwrites the bytes returned by the previous one.
        mBuffer = new byte[mByteSize];
    }

    @Override
    public int getByteSize(Integer value) {
        // The size is fixed per instance and ignores the value, null included.
        return mByteSize;
    }

    @Override
    public AbstractIntegerEncoder copy() {
        AbstractIntegerEncoder copy = (AbstractIntegerEncoder)super.copy();
        // Gives the copy its own buffer, so the copy and this instance never write into the same
        // array.
        copy.mBuffer = new byte[mByteSize];
        return copy;
    }

}
