/*
 * Distinguishes clean end of input from truncation. When input ends before any byte of a new frame
 * has been read, EOFAtSafePointException is thrown; when it ends inside a frame, -1 is returned as
 * usual. The caller marks each boundary with setSafePoint, which also forwards the mark to an
 * inner FramedInputStream.
 */
package com.brirodor.server.service.component.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SafePointInputStream extends FilterInputStream implements FramedInputStream {

   private boolean atSafePoint = true;

   public SafePointInputStream(InputStream in) {
      super(in);
   }

   public void setSafePoint() {
      atSafePoint = true;
      if (in instanceof FramedInputStream) {
         ((FramedInputStream)in).setSafePoint();
      }
   }

   public int read() throws IOException {
      int returnValue = in.read();
      if (returnValue == -1 && atSafePoint) {
         throw new EOFAtSafePointException();
      }
      // Any completed call clears the flag until the next setSafePoint, including one returning -1
      // mid-frame or 0.
      atSafePoint = false;
      return returnValue;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      int returnValue = in.read(b, off, len);
      if (returnValue == -1 && atSafePoint) {
         throw new EOFAtSafePointException();
      }
      atSafePoint = false;
      return returnValue;
   }

   public long skip(long n) throws IOException {
      long returnValue = in.skip(n);
      if (n != 0 && returnValue == 0 && atSafePoint) {
         throw new EOFAtSafePointException();
      }
      atSafePoint = false;
      return returnValue;
   }
}
