/*
 * Mutable pair of an input and an output stream, passed between components. Each read and write
 * goes straight to whichever stream is set at call time. After a setter swaps in a wrapping
 * stream, all later reads and writes go through the new one. Neither stream is checked for null,
 * so reading or writing with none set throws NullPointerException.
 */
package com.brirodor.server.service.component.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ComponentStream
{
  public ComponentStream(final InputStream inputStream, final OutputStream outputStream)
  {
    mInputStream = inputStream;
    mOutputStream = outputStream;
  }

  public InputStream getInputStream()
  {
    return mInputStream;
  }

  public void setInputStream(final InputStream inputStream)
  {
    mInputStream = inputStream;
  }

  public void setOutputStream(final OutputStream outputStream)
  {
    mOutputStream = outputStream;
  }

  public OutputStream getOutputStream()
  {
    return mOutputStream;
  }

  public int read() throws IOException
  {
    // Returns the inner stream's result unchanged, including -1 at end of stream.
    return mInputStream.read();
  }

  public int read(final byte b[]) throws IOException
  {
    return mInputStream.read(b);
  }

  public int read(final byte b[], final int off, final int len) throws IOException
  {
    return mInputStream.read(b, off, len);
  }

  public void write(final int b) throws IOException
  {
    // Writes at once to the current output; this class does no buffering or flushing.
    mOutputStream.write(b);
  }

  public void write(final byte[] b) throws IOException
  {
    mOutputStream.write(b);
  }

  public void write(final byte[] b, final int off, final int len) throws IOException
  {
    mOutputStream.write(b, off, len);
  }

  private InputStream mInputStream;
  private OutputStream mOutputStream;
}
