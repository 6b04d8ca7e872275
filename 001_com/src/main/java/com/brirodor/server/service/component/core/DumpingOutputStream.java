package com.brirodor.server.service.component.core;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.Logger;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each byte to the main stream and a copy to the dump stream. Dump failures are logged and
 * swallowed, while main stream failures propagate.
 */
public class DumpingOutputStream extends FilterOutputStream
{
  public DumpingOutputStream(final String name, final OutputStream out, final OutputStream dumpStream)
  {
    super(out);

    mName = name;
    mDumpStream = dumpStream;
  }

  @Override
  public void write(final int b) throws IOException
  {
    // Main stream first: if it throws, the byte is not dumped.
    super.out.write(b);

    try
    {
      mDumpStream.write(b);
    }
    catch(IOException e) // do not pass exception from dump stream (otherwise the further process of request/response would be terminated!)
    {
      LOG.log(LogLevel.ERROR, LogCode.SRV_1000, new Object[]{"[" + mName + "] could not write to dump file: " + e.getMessage()});
    }
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException
  {
    // Overridden so that blocks, including write(byte[]) inherited from FilterOutputStream, reach
    // both streams in one call rather than byte by byte.
    super.out.write(b, off, len);

    try
    {
      mDumpStream.write(b, off, len);
    }
    catch(IOException e) // do not pass exception from dump stream (otherwise the further process of request/response would be terminated!)
    {
      LOG.log(LogLevel.ERROR, LogCode.SRV_1000, new Object[]{"[" + mName + "] could not write to dump file: " + e.getMessage()});
    }
  }

  @Override
  public void flush() throws IOException
  {
    // The main stream is flushed first. Its failure propagates and skips the dump flush.
    super.flush();

    try
    {
      mDumpStream.flush();
    }
    catch(IOException e) // do not pass exception from dump stream (otherwise the further process of request/response would be terminated!)
    {
      LOG.log(LogLevel.ERROR, LogCode.SRV_1000, new Object[]{"[" + mName + "] could not flush to dump file: " + e.getMessage()});
    }
  }

  @Override
  public void close() throws IOException
  {
    // super.close flushes and closes the main stream. The dump is closed afterwards, even if that
    // throws an exception.
    try
    {
      super.close();
    }
    finally
    {
      try
      {
        mDumpStream.close();
      }
      catch(IOException e) // do not pass exception from dump stream (otherwise the further process of request/response would be terminated!)
      {
        LOG.log(LogLevel.ERROR, LogCode.SRV_1000, new Object[]{"[" + mName + "] could not close dump file: " + e.getMessage()});
      }
    }
  }

  private static final Logger LOG = Logger.getLogger(DumpingInputStream.class);

  private final String mName;
  private final OutputStream mDumpStream;
}
