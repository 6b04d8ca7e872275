/*
 * Pairs a LengthInputStream source with a SimpleByteArrayOutputStream sink, so a message can be
 * read and its reply written through one object. Every read overload delegates to the current
 * input stream and every write overload to the current output stream. The setters swap either side
 * without touching the other. Nothing here opens, flushes or closes either stream, so their
 * lifetime stays with the caller.
 */
package com.brirodor.server.service.component.core;

import com.brirodor.shared.io.LengthInputStream;
import com.brirodor.shared.io.SimpleByteArrayOutputStream;

import java.io.IOException;

public class MessageStream {

   private LengthInputStream mLengthInputStream;
   private SimpleByteArrayOutputStream mByteArrayOutputStream;

   public MessageStream(
      LengthInputStream lengthInputStream, SimpleByteArrayOutputStream byteArrayOutputStream)
   {
      mLengthInputStream = lengthInputStream;
      mByteArrayOutputStream = byteArrayOutputStream;
   }

   public LengthInputStream getInputStream() {
      return mLengthInputStream;
   }

   public void setInputStream(LengthInputStream lengthInputStream) {
      mLengthInputStream = lengthInputStream;
   }

   public SimpleByteArrayOutputStream getOutputStream() {
      return mByteArrayOutputStream;
   }

   public void setOutputStream(SimpleByteArrayOutputStream byteArrayOutputStream) {
      mByteArrayOutputStream = byteArrayOutputStream;
   }

   /**
    * Reads go to whichever input stream was set last, so a setInputStream call between reads
    * changes the source mid-message.
    */
   public int read() throws IOException {
      return mLengthInputStream.read();
   }

   public int read(byte b[]) throws IOException {
      return mLengthInputStream.read(b);
   }

   public int read(byte b[], int off, int len) throws IOException {
      return mLengthInputStream.read(b, off, len);
   }

   public void write(int b) throws IOException {
      mByteArrayOutputStream.write(b);
   }

   public void write(byte b[]) throws IOException {
      mByteArrayOutputStream.write(b);
   }

   public void write(byte b[], int off, int len) throws IOException {
      mByteArrayOutputStream.write(b, off, len);
   }
}
