package com.brirodor.server.service.component.core;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.Logger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read into a dump stream while passing it on unchanged. Bytes passed over by
 * skip are not copied.
 */
public final class DumpingInputStream extends FilterInputStream
{
  public DumpingInputStream(final String name, final InputStream in, final OutputStream dumpStream)
  {
    super(in);

    mName = name;
    mDumpStream = dumpStream;
  }

  @Override
  public int read() throws IOException
  {
    final int b = super.read();

    // End of stream is not written to the dump.
    if(b != -1)
    {
      try
      {
        mDumpStream.write(b);
      }
      catch(IOException e) // do not pass exception from dump stream (otherwise the further process of request/response would be terminated!)
      {
        LOG.log(LogLevel.ERROR, LogCode.SRV_1000, new Object[]{"[" + mName + "] could not write to request dump file: " + e.getMessage()});
      }
    }

    return b;
  }


  @Override
  public int read(final byte[] b, final int off, final int len) throws IOException
  {
    final int readBytes = super.read(b, off, len);

    if(readBytes != -1)
    {
      try
      {
        // Only the bytes actually read are dumped, not len. FilterInputStream.read(byte[]) also
        // ends up here.
        mDumpStream.write(b, off, readBytes);
      }
      catch(IOException e) // do not pass exception from dump stream (otherwise the further process of request/response would be terminated!)
      {
        LOG.log(LogLevel.ERROR, LogCode.SRV_1000, new Object[]{"[" + mName + "] could not write to request dump file: " + e.getMessage()});
      }
    }

    return readBytes;
  }

  private static final Logger LOG = Logger.getLogger(DumpingInputStream.class);

  private final String mName;
  private final OutputStream mDumpStream;
}
