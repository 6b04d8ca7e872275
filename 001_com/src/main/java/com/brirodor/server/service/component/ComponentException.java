/*
 * Checked base exception for component calls; each constructor passes its message, its cause, or
 * both straight to Exception.
 */
package com.brirodor.server.service.component;

public class ComponentException extends Exception
{
  public ComponentException(final String message)
  {
    super(message);
  }

  public ComponentException(final Throwable cause)
  {
    super(cause);
  }

  public ComponentException(final String message, final Throwable cause)
  {
    super(message, cause);
  }
}
