/*
 * Input filter that ends a logical frame at the first occurrence of a terminator byte. After the
 * terminator, reads return -1 until setSafePoint clears the flag. The terminator itself is never
 * returned. Bytes read from the inner stream past the terminator are kept in a pushback buffer.
 * They are served first once the next frame starts, so no data is lost between frames.
 */
package com.brirodor.server.service.component.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteSplicedInputStream extends FilterInputStream implements FramedInputStream
{
  public ByteSplicedInputStream(final byte eotByte, final InputStream in)
  {
    super(in);

    mEotByte = eotByte;
  }

  @Override
  public void setSafePoint()
  {
    // Clears the end-of-frame state and passes the call on, so stacked framed streams all start a
    // new frame together.
    mIsEot = false;

    if(in instanceof FramedInputStream)
    {
      ((FramedInputStream)in).setSafePoint();
    }
  }

  @Override
  public int read() throws IOException
  {
    if(mIsEot)
    {
      return -1;
    }

    int b;


    if(mPushbackSize == 0)
    {
      b = in.read();
    }
    else
    {
      // Masking turns the signed byte into 0..255, as the read() contract requires.
      b = mPushbackBuffer[mPushbackPos++] & 0xFF;

      maybeResetPushback();
    }

    // Masked comparison: a terminator of (byte)0xFF is compared as 255, so it is never confused
    // with -1 for end of stream.
    if(b == (mEotByte & 0xFF))
    {
      mIsEot = true;

      b = -1;
    }

    return b;
  }

  @Override
  public int read(final byte[] b, int off, int len) throws IOException
  {
    if(mIsEot)
    {
      return -1;
    }

    int readBytes = 0;

    // process pushback buffer
    while(mPushbackPos < mPushbackSize && len > 0)
    {
      final byte pushBackByte = mPushbackBuffer[mPushbackPos++];

      maybeResetPushback();

      // Both values are signed bytes here, so no masking is needed.
      if(pushBackByte == mEotByte)
      {
        // EOT byte found (so do not process this byte) and finish (once everything is read from the pushback buffer)

        mIsEot = true;

        // For example, pushback "ab<EOT>c" with enough room returns 2 for "ab" and leaves "c" for
        // the next frame.
        return readBytes == 0 ? -1 : readBytes;
      }

      b[off++] = pushBackByte;

      --len;
      ++readBytes;
    }

    // process streams buffers
    if(len > 0)
    {
      // The scratch buffer only grows, to the largest len asked for, and is reused after that.
      if(mBuffer.length < len)
      {
        mBuffer = new byte[len];
      }

      // Asks for at most the space left in the caller's array, so everything read can be copied or
      // pushed back.
      final int currReadBytes = in.read(mBuffer, 0, len);

      if(currReadBytes == -1)
      {
        // finish (no more data from the stream)

        return readBytes == 0 ? -1 : readBytes;
      }

      // process current buffer
      int i;

      for(i = 0; i < currReadBytes; ++i)
      {
        if(mBuffer[i] == mEotByte)
        {
          // EOT byte found (so do not process this byte) and finish
          // copy remaining bytes to pushback buffer

          mIsEot = true;

          // Pushback is empty at this point, because the loop above used it up and
          // maybeResetPushback set the position to zero. It can be overwritten safely. For
          // example, 5 bytes read with the terminator at index 2 save bytes 3 and 4, so
          // mPushbackSize is 2.
          if(i < currReadBytes - 1)
          {
            mPushbackSize = currReadBytes - i - 1;

            if(mPushbackBuffer == null || mPushbackBuffer.length < mPushbackSize)
            {
              mPushbackBuffer = new byte[mPushbackSize];
            }

            for(int j = 0; j < mPushbackSize; ++j)
            {
              mPushbackBuffer[j] = mBuffer[i + 1 + j];
            }
          }

          // Returns -1 rather than 0, so the caller sees the frame end instead of an empty read.
          if(i == 0 && readBytes == 0)
          {
            // EOT encountered at the beginning of the buffer + no bytes were read => finish

            return -1;
          }

          // finish (EOT found)
          break;
        }

        b[off++] = mBuffer[i];
      }

      // i counts the bytes copied before the terminator, or all bytes read if no terminator was
      // found.
      readBytes += i;
    }

    return readBytes;
  }

  @Override
  public int available() throws IOException
  {
    // Counts the unread pushback bytes too, but does not stop at a terminator inside them.
    return super.available() + mPushbackSize - mPushbackPos;
  }

  @Override
  public long skip(long n) throws IOException
  {
    long skipBytes = 0;

    if(mIsEot)
    {
      return 0;
    }

    if(mPushbackSize > 0)
    {
      skipBytes = mPushbackSize - mPushbackPos;

      if(n < skipBytes)
      {
        skipBytes = n;
      }

      for(int i = 0; i < skipBytes; ++i)
      {
        // A terminator in pushback ends the skip there. The count excludes the terminator, and the
        // position moves just past it.
        if(mPushbackBuffer[mPushbackPos + i] == mEotByte)
        {
          mPushbackPos += i + 1;
          mIsEot = true;

          maybeResetPushback();

          return i;
        }
      }

      n -= skipBytes;
      mPushbackPos += skipBytes;

      maybeResetPushback();
    }

    if(n > 0)
    {
      // The rest is skipped one byte at a time through read(), so terminator detection and
      // pushback handling still apply.
      while(n > 0 && read() != -1)
      {
        --n;
        ++skipBytes;
      }
    }

    return skipBytes;
  }

  /**
   * Once the pushback is fully used, it is reset so that read() goes back to the inner stream,
   * since read() checks mPushbackSize == 0.
   */
  private void maybeResetPushback()
  {
    if(mPushbackPos >= mPushbackSize)
    {
      mPushbackSize = 0;
      mPushbackPos = 0;
    }
  }

  private final byte mEotByte;

  private byte[] mBuffer = new byte[1024];

  private byte[] mPushbackBuffer;
  private int mPushbackSize;
  private int mPushbackPos;

  private boolean mIsEot;
}
