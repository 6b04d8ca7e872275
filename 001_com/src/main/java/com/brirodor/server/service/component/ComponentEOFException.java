/*
 * Message-only ComponentIOException subtype that callers can catch on its own.
 */
package com.brirodor.server.service.component;

public class ComponentEOFException extends ComponentIOException
{
  public ComponentEOFException(final String message)
  {
    super(message);
  }
}
