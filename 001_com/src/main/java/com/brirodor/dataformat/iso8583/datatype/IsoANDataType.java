/*
 * String type that accepts letters, digits and whitespace in Character's Unicode sense, so
 * non-ASCII letters and digits pass too; it is right-padded with a space unless padding is given.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.Encoder;

@SuppressWarnings("serial")
public class IsoANDataType extends AbstractIsoStringDataType
{
    public IsoANDataType(Encoder<String> encoder, PaddingType paddingType, String paddingValue)
    {
        super(encoder, paddingType, paddingValue);
    }

    public IsoANDataType(Encoder<String> encoder)
    {
        this(encoder, PaddingType.RIGHT, " ");
    }

    @Override
    protected boolean isValidChar(char c)
    {
        return Character.isLetter(c) || Character.isDigit(c) || Character.isWhitespace(c);
    }

}
