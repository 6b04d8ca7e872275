/*
 * String type that accepts only letters and whitespace as Character judges them, so accented and
 * other Unicode letters pass; it is right-padded with a space unless padding is given.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.Encoder;

public class IsoADataType extends AbstractIsoStringDataType
{
    public IsoADataType(Encoder<String> encoder, PaddingType paddingType, String paddingValue)
    {
        super(encoder, paddingType, paddingValue);
    }

    public IsoADataType(Encoder<String> encoder)
    {
        this(encoder, PaddingType.RIGHT, " ");
    }

    @Override
    protected boolean isValidChar(char c)
    {
        return Character.isLetter(c) || Character.isWhitespace(c);
    }

}
