/*
 * String type that rejects any character Character.isDigit counts as a digit, Unicode digits
 * included, and accepts letters, spaces and symbols; it is right-padded with a space by default.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.Encoder;

@SuppressWarnings("serial")
public class IsoASDataType extends AbstractIsoStringDataType
{
    public IsoASDataType(Encoder<String> encoder, PaddingType paddingType, String paddingValue)
    {
        super(encoder, paddingType, paddingValue);
    }

    public IsoASDataType(Encoder<String> encoder)
    {
        this(encoder, PaddingType.RIGHT, " ");
    }

    @Override
    protected boolean isValidChar(char c)
    {
        return !Character.isDigit(c);
    }

}
