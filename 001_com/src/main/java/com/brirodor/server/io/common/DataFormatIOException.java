/*
 * An IOException subtype that carries only a message text.
 */
package com.brirodor.server.io.common;

import java.io.IOException;

public class DataFormatIOException extends IOException
{
    public DataFormatIOException(String message)
    {
        super(message);
    }
}
