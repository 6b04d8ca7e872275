/*
 * Integer type with the caller's encoder, padded on the left with 0.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.AbstractDataType;
import com.brirodor.dataformat.core.Encoder;

public class IsoIntegerDataType extends AbstractDataType<Integer>
{
    public IsoIntegerDataType(Encoder<Integer> encoder)
    {
        super(encoder, PaddingType.LEFT, 0, Integer.class);
    }

}
