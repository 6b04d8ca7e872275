/*
 * String type that rejects any character Character.isLetter accepts, Unicode letters included, so
 * digits, spaces and symbols pass; it is right-padded with a space by default.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.Encoder;

@SuppressWarnings("serial")
public class IsoNSDataType extends AbstractIsoStringDataType
{
    public IsoNSDataType(Encoder<String> encoder, PaddingType paddingType, String paddingValue)
    {
        super(encoder, paddingType, paddingValue);
    }

    public IsoNSDataType(Encoder<String> encoder)
    {
        this(encoder, PaddingType.RIGHT, " ");
    }

    @Override
    protected boolean isValidChar(char c)
    {
        return !Character.isLetter(c);
    }

}
