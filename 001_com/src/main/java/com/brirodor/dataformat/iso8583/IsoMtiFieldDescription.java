package com.brirodor.dataformat.iso8583;

import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.iso8583.datatype.IsoNDataType;

class IsoMtiFieldDescription extends IsoFieldDescription<String>
{
    IsoMtiFieldDescription(int messageLengthIndex, String encodingId, Encoder<String> overrideEncoder)
    {
        // The MTI uses the numeric type, so only digits pass validation.
        super(messageLengthIndex, encodingId, new IsoNDataType(overrideEncoder), null, 4);
    }
}
