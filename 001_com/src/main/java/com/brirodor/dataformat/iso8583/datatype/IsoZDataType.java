/*
 * Defines the Track2 data type, whose encoder wraps a string encoder and adds one trailing LRC
 * byte from EncoderUtils.getLRC over the bytes before it. Encoding writes the text through the
 * string encoder and then stores the LRC in the last byte. Decoding recomputes the LRC over all
 * but the last byte, throws DataFormatException on a mismatch, and otherwise builds a Track2 from
 * the decoded text. Padding is to the right, with a byte taken from getPaddingByte for the same
 * string encoder and a space.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.AbstractDataType;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.core.EncoderUtils;
import com.brirodor.dataformat.core.Track2;

public class IsoZDataType extends AbstractDataType<Track2>
{
    private static final String SPACE_CHAR = " ";
    
    public IsoZDataType(Encoder<String> encoder)
    {
        super(new Track2Encoder(encoder), PaddingType.RIGHT, getPaddingByte(encoder, SPACE_CHAR), Track2.class);
    }

    private static class Track2Encoder implements Encoder<Track2>
    {
        /**
         * Not final, so that copy() can reassign it on the cloned instance.
         */
        private Encoder<String> mStringEncoder;
        
        private Track2Encoder(Encoder<String> stringEncoder)
        {
            mStringEncoder = stringEncoder;
        }

        @Override
        public byte[] encode(Track2 value) throws DataFormatException
        {
            // Example: text that encodes to 37 bytes needs 38, with bytes 0–36 holding the text
            // and byte 37 the LRC of bytes 0–36.
            final int byteCount = getByteSize(value);
            // Zero only for a null value, since any non-null value needs at least the LRC byte;
            // value.toString() below is therefore never reached with null.
            if (byteCount == 0)
                return EncoderUtils.EMPTY_BYTE_ARRAY;
            final byte[] dst = new byte[byteCount];
            mStringEncoder.encode(value.toString(), dst, 0, byteCount);
            // last byte holds the LRC of the preceding bytes
            dst[byteCount - 1] = EncoderUtils.getLRC(dst, 0, byteCount - 1);
            return dst;
        }

        @Override
        public void encode(Track2 value, byte[] dst, int dstPos, int byteCount) throws DataFormatException
        {
            EncoderUtils.checkBounds(dst, dstPos, byteCount);
            // The window must hold the text plus the LRC byte; a larger window is accepted, and
            // the string is encoded across the whole window before the LRC overwrites its last
            // byte.
            final int chunkByteCount = getByteSize(value); 
            if (byteCount < chunkByteCount)
                throw new DataFormatException("invalid byte count ("+byteCount+") for Track2 value ("+value+")");
            // A null value is written as an empty string and gets no LRC, because chunkByteCount
            // is then 0.
            mStringEncoder.encode(value == null ? "" : value.toString(), dst, dstPos, byteCount);
            // The LRC goes in the window's last byte, at dstPos + byteCount - 1, and covers the
            // preceding bytes of the window.
            if (chunkByteCount > 0)
                dst[dstPos + byteCount - 1] = EncoderUtils.getLRC(dst, dstPos, byteCount - 1);
        }

        @Override
        public Track2 decode(byte[] src) throws DataFormatException
        {
            // At least two bytes are needed, one or more of text plus the LRC, so an empty or
            // one-byte array is rejected.
            final int contentByteCount = src.length - 1;
            
            if (contentByteCount <= 0)
                throw new DataFormatException("invalid Track2 field: cannot be empty");
            
            final String s = mStringEncoder.decode(src, 0, contentByteCount);
            
            final byte calculatedLrc = EncoderUtils.getLRC(src, 0, contentByteCount);
            
            // Both bytes are masked with 0xff so a negative byte prints as two hex digits, for
            // example -13 as f3 rather than fffffff3.
            if (calculatedLrc != src[contentByteCount])
                throw new DataFormatException("invalid Track2 field '" + s + "': LRC does not match: " +
                      Integer.toHexString(src[contentByteCount] & 0xff) + " != " + 
                      Integer.toHexString(calculatedLrc & 0xff));
            
            return new Track2(s);
        }

        @Override
        public Track2 decode(byte[] src, int srcPos, int byteCount) throws DataFormatException
        {
            // Same checks as decode(byte[]) applied to the window from srcPos, whose last byte, at
            // srcPos + byteCount - 1, is the LRC.
            final int contentByteCount = byteCount - 1;

            if (contentByteCount <= 0)
                throw new DataFormatException("invalid Track2 field: cannot be empty");
            
            final String s = mStringEncoder.decode(src, srcPos, contentByteCount);

            final byte calculatedLrc = EncoderUtils.getLRC(src, srcPos, contentByteCount);

            if (calculatedLrc != src[srcPos + contentByteCount])
                throw new DataFormatException("invalid Track2 field '" + s + "': LRC does not match: " +
                      Integer.toHexString(src[srcPos + contentByteCount] & 0xff) + " != " + 
                      Integer.toHexString(calculatedLrc & 0xff));

            return new Track2(s);
        }

        @Override
        public int getByteSize(Track2 value)
        {
            // Null takes no bytes; any other value takes one byte more than its string encoding,
            // for the LRC.
            return value == null ? 0 : mStringEncoder.getByteSize(value.toString()) + 1;
        }
        
        @Override
        public Track2Encoder copy()
        {
            try
            {
                // clone is shallow and would share mStringEncoder, so the copy gets the string
                // encoder's own copy() instead.
                final Track2Encoder copy = (Track2Encoder) clone();
                copy.mStringEncoder = mStringEncoder.copy();
                return copy;
            }
            catch (CloneNotSupportedException ex)
            {
                // better not to get here...
                throw new RuntimeException(ex.getMessage());
            }
        }
    }
    
}
