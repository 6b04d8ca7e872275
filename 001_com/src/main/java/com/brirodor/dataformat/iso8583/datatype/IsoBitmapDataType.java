/*
 * Bitmap type over boolean arrays with the caller's encoder, right-padded with a one-element array
 * holding false.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.AbstractDataType;
import com.brirodor.dataformat.core.Encoder;

@SuppressWarnings("serial")
public class IsoBitmapDataType extends AbstractDataType<boolean[]>
{
    private static final boolean[] PADDING_VALUE = new boolean[]{false};
    
    public IsoBitmapDataType(Encoder<boolean[]> encoder)
    {
        super(encoder, PaddingType.RIGHT, PADDING_VALUE, boolean[].class);
    }

}
