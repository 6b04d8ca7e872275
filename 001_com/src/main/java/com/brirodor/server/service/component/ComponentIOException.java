/*
 * Message-only ComponentException subtype for I/O failures.
 */
package com.brirodor.server.service.component;

public class ComponentIOException extends ComponentException
{
  public ComponentIOException(final String message)
  {
    super(message);
  }
}
