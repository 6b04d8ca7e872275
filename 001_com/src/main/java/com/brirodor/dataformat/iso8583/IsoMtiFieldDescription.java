/*
 * Describes the MTI field as an IsoNDataType over the given encoder, so its value must be all
 * digits and left-padded with "0".
 */
package com.brirodor.dataformat.iso8583;

import com.brirodor.dataformat.core.Encoder;
import com.brirodor.dataformat.iso8583.datatype.IsoNDataType;

class IsoMtiFieldDescription extends IsoFieldDescription<String>
{
    IsoMtiFieldDescription(int idx, String description, Encoder<String> encoder)
    {
        super(idx, description, new IsoNDataType(encoder), null, 4);
    }
}
