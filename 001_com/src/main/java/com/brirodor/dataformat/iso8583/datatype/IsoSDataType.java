/*
 * String type that accepts only characters that are neither letters nor digits in Character's
 * Unicode sense, such as spaces and punctuation; it is right-padded with a space unless padding is
 * given.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.Encoder;

@SuppressWarnings("serial")
public class IsoSDataType extends AbstractIsoStringDataType
{
    public IsoSDataType(Encoder<String> encoder, PaddingType paddingType, String paddingValue)
    {
        super(encoder, paddingType, paddingValue);
    }

    public IsoSDataType(Encoder<String> encoder)
    {
        this(encoder, PaddingType.RIGHT, " ");
    }

    @Override
    protected boolean isValidChar(char c)
    {
        return !(Character.isLetter(c) || Character.isDigit(c));
    }

}
