/*
 * String type that accepts any value, null included, because both isValid and isValidChar are
 * overridden to return true; it is right-padded with a space unless padding is given.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.Encoder;

public class IsoANSDataType extends AbstractIsoStringDataType
{
    public IsoANSDataType(Encoder<String> encoder, PaddingType paddingType, String paddingValue)
    {
        super(encoder, paddingType, paddingValue);
    }

    public IsoANSDataType(Encoder<String> encoder)
    {
        this(encoder, PaddingType.RIGHT, " ");
    }

    @Override
    public boolean isValid(String value)
    {
        // any character allowed
        return true;
    }

    @Override
    protected boolean isValidChar(char c)
    {
        // any character allowed
        return true;
    }
}
