/*
 * A DataFormatException whose message is the message type string given to the constructor.
 */
package com.brirodor.server.io.common;

import com.brirodor.dataformat.core.DataFormatException;

public class IgnoredMessageTypeException extends DataFormatException
{
    public IgnoredMessageTypeException(String messageType)
    {
        super(messageType);
    }
}
