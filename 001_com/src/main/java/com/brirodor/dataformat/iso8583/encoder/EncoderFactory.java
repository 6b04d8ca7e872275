package com.brirodor.dataformat.iso8583.encoder;

import com.brirodor.dataformat.core.AsciiStringEncoder;
import com.brirodor.dataformat.core.ByteArray;
import com.brirodor.dataformat.core.Encoder;

/**
 * Factory class for accessing {@code Encoder} implementation instances
 * for fields identified by an {@code Encoding} value.
 */
public class EncoderFactory {
    public static enum Encoding {
        /**
         * ASCII-based encoding.
         */
        ASCII,
        /**
         * EBCDIC-based encoding, with CP1047 for strings, integers, and bitmaps.
         */
        EBCDIC,
        /**
         * Binary encoding.
         */
        BINARY,
        /**
         * Packed BCD encoding.
         */
        PACKED_BCD
    }

    /**
     * Gets an {@code Encoder} instance for boolean arrays as bitmaps
     * encoded in the given encoding.
     * @param encoding data encoding of the bitmap field
     * @return Encoder instance for boolean arrays as bitmaps
     * @throws IllegalArgumentException if no BitmapEncoder exists for the given encoding
     */
    public static Encoder<boolean[]> getBitmapEncoder(Encoding encoding) throws IllegalArgumentException {
        // A null encoding makes the switch throw NullPointerException.
        switch (encoding) {
            case ASCII:
                // Bitmap encoders hold no state, so every call returns the same shared instance.
                return AsciiBitmapEncoder.getInstance();
            case EBCDIC:
                return EbcdicBitmapEncoder.getInstance();
            case BINARY:
                return BinaryBitmapEncoder.getInstance();
        }
        // PACKED_BCD has no bitmap encoder and ends here.
        throw new IllegalArgumentException("no BitmapEncoder implemented for encoding " + encoding);
    }

    /**
     * Gets an {@code Encoder} instance for integers with a fixed number
     * of digits for the given encoding.
     * @param encoding data encoding of the field
     * @return Encoder instance for integers with a fixed number of digits, as specified by {@code params}
     * @param params parameters (exactly one integer with the digit count)
     * @throws IllegalArgumentException if the wrong number of parameters is
     *         passed, the first parameter is not an integer, or no IntegerEncoder
     *         exists for the given encoding.
     */
    public static Encoder<Integer> getIntegerEncoder(Encoding encoding, Object... params) throws IllegalArgumentException {
        if (params.length < 1) throw new IllegalArgumentException("missing digitCount parameter");
        if (params.length > 1) throw new IllegalArgumentException("too many parameters");
        // Only an Integer is accepted; a Long or Short digit count is rejected even if its value
        // fits.
        if (!(params[0] instanceof Integer)) throw new IllegalArgumentException("digitCount parameter has wrong type");
        int digitCount = ((Integer)params[0]).intValue();
        // A new instance per call, since integer encoders return a reused internal buffer from
        // encode; the constructor rejects a digitCount of zero or less.
        switch (encoding) {
            case ASCII:
                return new AsciiIntegerEncoder(digitCount);
            case EBCDIC:
                return new EbcdicIntegerEncoder(digitCount);
            case PACKED_BCD:
                return new PackedBcdIntegerEncoder(digitCount);
        }
        // BINARY has no integer encoder and ends here.
        throw new IllegalArgumentException("no IntegerEncoder implemented for encoding " + encoding);
    }

    /**
     * Gets an {@code Encoder} instance for string values
     * in the given encoding.
     * @param encoding data encoding of the field
     * @param params optional parameters
     * @return Encoder instance for strings
     * @throws IllegalArgumentException if no StringEncoder exists for the given encoding
     */
    public static Encoder<String> getStringEncoder(Encoding encoding, Object... params) throws IllegalArgumentException {
        // params are not used; a new encoder is returned on every call.
        switch (encoding) {
            case ASCII:
                return new AsciiStringEncoder();
            case EBCDIC:
                return new EbcdicStringEncoder();
            case PACKED_BCD:
                return new PackedBcdStringEncoder();
        }
        // BINARY has no string encoder and ends here.
        throw new IllegalArgumentException("no StringEncoder implemented for encoding " + encoding);
    }

    /**
     * Gets an {@code Encoder} instance for byte array values
     * that stores byte arrays as they are.
     * @return Encoder instance for byte arrays in a {@code ByteArray} container
     */
    public static Encoder<ByteArray> getByteArrayEncoder() {
        // Returns the shared singleton; it holds no state.
        return ByteArrayEncoder.getInstance();
    }
}
