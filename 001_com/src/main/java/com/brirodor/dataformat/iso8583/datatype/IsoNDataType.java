/*
 * String type that accepts only digits and is left-padded with "0"; unlike the other string types
 * here, it has no constructor for choosing the padding.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.Encoder;

public class IsoNDataType extends AbstractIsoStringDataType
{
    public IsoNDataType(Encoder<String> encoder)
    {
        super(encoder, PaddingType.LEFT, "0");
    }

    @Override
    protected boolean isValidChar(char c)
    {
        return Character.isDigit(c);
    }

}
