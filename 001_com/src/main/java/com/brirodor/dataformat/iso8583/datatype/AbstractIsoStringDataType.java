/*
 * Base for string data types that check a value one character at a time through the subclass's
 * isValidChar; it passes the encoder, padding and String.class up to AbstractDataType.
 */
package com.brirodor.dataformat.iso8583.datatype;

import com.brirodor.dataformat.core.AbstractDataType;
import com.brirodor.dataformat.core.Encoder;

public abstract class AbstractIsoStringDataType extends AbstractDataType<String>
{
    protected AbstractIsoStringDataType(Encoder<String> defaultEncoder, PaddingType paddingType,
            String paddingValue)
    {
        super(defaultEncoder, paddingType, paddingValue, String.class);
    }

    @Override
    public boolean isValid(String value)
    {
        // Null passes here, and so does the empty string, since it has no character to check.
        if (value == null)
            return true; // a null value is valid

        final char[] ca = value.toCharArray();
        for (char c : ca)
            if (!isValidChar(c))
                return false;
        
        return true;
    }

    protected abstract boolean isValidChar(char c);
}
