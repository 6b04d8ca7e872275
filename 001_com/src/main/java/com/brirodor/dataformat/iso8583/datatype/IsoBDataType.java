/*
 * Byte-array type with a no-argument constructor, so its encoder from
 * EncoderFactory.getByteArrayEncoder and its right padding with zero bytes are fixed.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.AbstractDataType;
import com.brirodor.dataformat.core.ByteArray;
import com.brirodor.dataformat.iso8583.encoder.EncoderFactory;

public class IsoBDataType extends AbstractDataType<ByteArray>
{
    private static final byte PADDING_BYTE = 0;
    
    public IsoBDataType()
    {
        super(EncoderFactory.getByteArrayEncoder(), PaddingType.RIGHT, PADDING_BYTE, ByteArray.class);
    }

}
