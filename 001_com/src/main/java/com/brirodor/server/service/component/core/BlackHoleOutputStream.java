/*
 * Output stream that discards every byte written to it and never throws.
 */
package com.brirodor.server.service.component.core;

import java.io.OutputStream;

public class BlackHoleOutputStream extends OutputStream
{
  @Override
  public void write(final byte[] b)
  {
    // nop
  }

  @Override
  public void write(final byte[] b, final int off, final int len)
  {
    // nop
  }

  @Override
  public void write(final int b)
  {
    // nop
  }

  /**
   * It holds no state, so one shared instance serves every caller.
   */
  public final static OutputStream instance = new BlackHoleOutputStream();
}
