/*
 * Describes one field by name, format and byte length, and turns its fixed-width bytes into Java
 * values and back. At construction each instance builds one codec for its format: PICX and PIC9
 * carry String values, NUMBER a Long and BINARY a ByteArray. read and write delegate to that codec
 * and put the field name in front of any IOException message. Every codec reads or writes exactly
 * the field length. Content equal to the codec's fill (spaces, ASCII zeros or zero bytes) decodes
 * to null, so a null value and a blank one look the same on the wire.
 */
package com.brirodor.dataformat.base24;

import com.brirodor.dataformat.core.ByteArray;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.EncoderUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains the information, type and length, of one token field.
 *
 */
class TokenFieldType<T> {

    enum Format {
        PICX("X"),
        PIC9("9"),
        NUMBER("N"),
        BINARY("B");

        private final String mName;

        Format(final String name) {
            mName = name;
        }

        String getName() {
            return mName;
        }

        /**
         * Maps a one-letter code back to its format and returns null for an unknown code.
         */
        public static Format get(final String name) {
            for (final Format format : values()) {
                if (format.getName().equals(name)) {
                    return format;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
    
    /**
     * Gives the TokenFieldType the generic value type that matches the codec the constructor picks
     * for the format.
     */
    public static TokenFieldType<?> create(
            final String name,
            final Format format,
            final int length) {
        switch (format) {
        case PICX:
            return new TokenFieldType<String>(name, format, length);
        case PIC9:
            return new TokenFieldType<String>(name, format, length);
        case NUMBER:
            return new TokenFieldType<Long>(name, format, length);
        case BINARY:
            return new TokenFieldType<ByteArray>(name, format, length);
        default:
            throw new IllegalStateException("unimplemented format: " + format);
        }
    }

    private final String mName;
    private final Format mFormat;
    private final int mLength;
    private final TokenFieldFormat<T> mTokenFieldFormat;

    TokenFieldType(
            final String name,
            final Format format,
            final int length) {
        mName = name;
        mFormat = format;
        mLength = length;
        
        // The casts are unchecked; the value type is only enforced when a codec's write casts its
        // argument.
        switch (mFormat) {
        case PICX:
            mTokenFieldFormat = (TokenFieldFormat<T>) new PicXTokenFieldFormat(mLength);
            break;
        case PIC9:
            mTokenFieldFormat = (TokenFieldFormat<T>) new Pic9TokenFieldFormat(mLength);
            break;
        case NUMBER:
            mTokenFieldFormat = (TokenFieldFormat<T>) new NumberTokenFieldFormat(mLength);
            break;
        case BINARY:
            mTokenFieldFormat = (TokenFieldFormat<T>) new BinaryTokenFieldFormat(mLength);
            break;
        default:
            throw new IllegalStateException("unimplemented format: " + mFormat);
        }
        
    }

    /**
     * Rethrows with the field name in front, e.g. "LGTH: reached end of data after 2 bytes,
     * missing 3 bytes", so the failing field can be identified.
     */
    T read(final InputStream in) throws IOException {
        try {
            return mTokenFieldFormat.read(in);
        } catch (IOException e) {
            throw new IOException(mName + ": " + e.getMessage());
        }
    }

    void write(final OutputStream out, final T value) throws IOException {
        try {
            mTokenFieldFormat.write(out, value);
        } catch (IOException e) {
            throw new IOException(mName + ": " + e.getMessage());
        }
    }

    /**
     * Each call gives a fresh field holding null; Token uses this to rebuild its fields for each
     * type it reads.
     */
    TokenField<T> createField() {
        return new TokenField<T>(this);
    }

    String getName() {
        return mName;
    }

    Format getFormat() {
        return mFormat;
    }

    int getLength() {
        return mLength;
    }

    @Override
    public String toString() {
        return mName + " = " + mFormat;
    }

    /**
     * Each codec owns one buffer of the field length, which every read and write reuses and
     * overwrites.
     */
    private static abstract class TokenFieldFormat<T> {
        
        protected final int mLength;
        protected final byte[] mBuffer;
        
        protected TokenFieldFormat(final int length) {
            mLength = length;
            mBuffer = new byte[mLength];            
        }
        
        protected abstract T read(final InputStream in) throws IOException;
        protected abstract void write(final OutputStream out, final T value) throws IOException;
    }
    
    /**
     * Text field, left-aligned and padded with spaces (byte 32).
     */
    private static class PicXTokenFieldFormat extends TokenFieldFormat<String> {
        
        private final StringBuilder mStringBuilder = new StringBuilder();

        private PicXTokenFieldFormat(final int length) {
            super(length);
        }
        
        @Override
        protected String read(final InputStream in) throws IOException {
            // The builder is a field kept between reads, so it is cleared first.
            mStringBuilder.setLength(0);
            boolean isEmpty = true;
            for (int index = 0; index < mLength; ++index) {
                final int b = in.read();
                if (b == -1) {
                    // Example: for X(5) and an end of stream after 2 bytes, the message reports 2
                    // bytes read and 3 missing.
                    throw new IOException(
                            "reached end of data after "
                            + index
                            + " bytes, missing "
                            + (mLength - index) 
                            + " bytes");
                }
                mBuffer[index] = (byte) b;
                // Each byte is converted by EncoderUtils.asciiByte2Char, while the blank test
                // looks at the raw byte value 32.
                mStringBuilder.append(EncoderUtils.asciiByte2Char(mBuffer[index]));
                isEmpty = isEmpty && (b == 32);
            }
            // All spaces decode to null, so an empty or all-space string written earlier reads
            // back as null.
            return isEmpty ? null : mStringBuilder.toString();
        }

        @Override
        protected void write(final OutputStream out, final String value) throws IOException {
            int count = 0;
            if (value != null) {
                // Longer values are refused rather than cut.
                if (value.length() > mLength) {
                    throw new IOException("value is too long: " + value.length() + " > " + mLength);
                }
                count = value.length();
                try {
                    for (int index = 0; index < count; ++index) {
                        mBuffer[index] = EncoderUtils.asciiChar2Byte(value.charAt(index));
                    }
                } catch (DataFormatException e) {
                    throw new IOException(e.getMessage());
                }
            }
            // Example: "AB" in X(5) is written as A, B and three spaces.
            if (count < mLength) {
                for (int index = count; index < mLength; ++index) {
                    mBuffer[index] = 32;
                }
            }
            out.write(mBuffer);
        }

        @Override
        public String toString() {
            return "X(" + mLength + ")";
        }
    }
    
    /**
     * Digit field, right-aligned and padded with ASCII zeros.
     */
    private static class Pic9TokenFieldFormat extends TokenFieldFormat<String> {
        
        private static final byte ZERO = 0x30;

        private Pic9TokenFieldFormat(final int length) {
            super(length);
        }
        
        @Override
        protected String read(final InputStream in) throws IOException {
            final StringBuilder sb = new StringBuilder();
            boolean isEmpty = true;
            for (int index = 0; index < mLength; ++index) {
                final int b = in.read();
                if (b == -1) {
                    throw new IOException("reached end of data after "
                            + index
                            + " bytes, missing "
                            + (mLength - index) + " bytes");
                }
                // Any byte outside 0x30 to 0x39 fails the read, so callers that parse the result
                // as an integer only see digits.
                if (b < 0x30 || b > 0x39) {
                    throw new IOException("invalid byte for ASCII digit: " + Integer.toHexString((byte) b & 0xFF));
                }
                mBuffer[index] = (byte) b;
                isEmpty = isEmpty && (b == ZERO);
                sb.append((char) b);
            }
            
            // All zeros decode to null; otherwise the digits come back with their leading zeros,
            // e.g. 00012.
            return isEmpty ? null : sb.toString();
        }

        @Override
        protected void write(final OutputStream out, final String value) throws IOException {
            if (value == null) {
                for (int index = 0; index < mLength; ++index) {
                    mBuffer[index] = ZERO;
                }
            } else {
                final int length = value.length();
                if (length > mLength) {
                    throw new IOException(value + " cannot be encoded in " + mLength + " ASCII bytes");
                }

                // Example: "12" in 9(5) gets three leading zeros and is written as 00012.
                for (int index = 0; index < mLength - length; ++index) {
                    mBuffer[index] = ZERO;
                }
                for (int index = 0, offset = mLength - length; offset < mLength; ++offset, ++index) {
                    // Each char is written as its low byte.
                    mBuffer[offset] = (byte) value.charAt(index);
                }
            }
            out.write(mBuffer);
        }

        @Override
        public String toString() {
            return "9(" + mLength + ")";
        }
    }
    
    /**
     * Unsigned big-endian binary number, as wide as the field.
     */
    private static class NumberTokenFieldFormat extends TokenFieldFormat<Long> {

        private NumberTokenFieldFormat(final int length) {
            super(length);
        }

        @Override
        protected Long read(final InputStream in) throws IOException {
            long value = 0;
            boolean isEmpty = true;
            for (int index = 0; index < mLength; ++index) {
                final int b = in.read();
                if (b == -1) {
                    throw new IOException("reached end of data after "
                            + index
                            + " bytes, missing "
                            + (mLength - index)
                            + " bytes");
                }
                mBuffer[index] = (byte) b;
                isEmpty = isEmpty && (b == 0x00);
                // big-endian: shift as long so bytes beyond the lowest four are not lost
                value += (long) b << (mLength - index - 1) * 8;
            }
            
            // All zero bytes decode to null, so a 0 written earlier reads back as null. Example:
            // in N(2), the bytes 0x01 0x02 give (1 << 8) + 2 = 258.
            return isEmpty ? null : value;
        }

        @Override
        protected void write(final OutputStream out, final Long num) throws IOException {
            // null is written like 0, as all zero bytes.
            long value = (num == null) ? 0 : num;
            // The format has no sign, so negative values are refused.
            if (value < 0) {
                throw new IOException(num + " is negative");
            }
            // Zero gives all zero bytes, the same output the loop below would give.
            if (value == 0) {
                for (int index = 0; index < mLength; ++index) {
                    mBuffer[index] = 0x00;
                }
            } else {
                // Fills from the last byte backwards, taking the low 8 bits each time. Bits beyond
                // the field width are dropped: 258 in N(1) writes only 0x02.
                for (int index = mLength - 1; index >= 0; --index) {
                    mBuffer[index] = (byte) (value & 0xFF);
                    value >>= 8;
                }
            }
            
            out.write(mBuffer);
        }
        
        @Override
        public String toString() {
            return "N(" + mLength + ")";
        }
        
    }
    
    /**
     * Raw bytes of fixed width, where all zero bytes stand for null.
     */
    private static class BinaryTokenFieldFormat extends TokenFieldFormat<ByteArray> {

        private BinaryTokenFieldFormat(final int length) {
            super(length);
        }

        @Override
        protected ByteArray read(final InputStream in) throws IOException {
            boolean isEmpty = true;
            for (int index = 0; index < mLength; ++index) {
                final int b = in.read();
                if (b == -1) {
                    throw new IOException("reached end of data after "
                            + index
                            + " bytes, missing "
                            + (mLength - index)
                            + " bytes");
                }
                mBuffer[index] = (byte) b;
                isEmpty = isEmpty && (b == 0x00);
            }

            return isEmpty ? null : new ByteArray(mBuffer);
        }

        @Override
        protected void write(final OutputStream out, final ByteArray bytes) throws IOException {
            if (bytes == null) {
                for (int index = 0; index < mLength; ++index) {
                    mBuffer[index] = 0;
                }
            } else {
                // Only the first length bytes of the value are written.
                for (int index = 0; index < mLength; ++index) {
                    mBuffer[index] = bytes.get(index);
                }
            }
            out.write(mBuffer);
        }

        @Override
        public String toString() {
            return  "B(" + mLength + ")";
        }
    }
}
