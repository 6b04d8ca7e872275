/*
 * Wraps Jetty's TLS connections so that the decrypted stream can end on a configured
 * end-of-transmission byte, and so that decrypted request bytes and outgoing response bytes can be
 * copied into dump files. The constructor reads the settings once. newSslConnection then builds a
 * CustomSslConnection, which swaps in a CustomDecryptedEndPoint. That endpoint opens its dump
 * streams when it is created, strips the EOT byte in fill, copies bytes in fill and flush, and
 * closes the streams on shutdownOutput or close.
 */
package com.brirodor.server.http;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.ssl.SslConnection;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

class CustomSslConnectionFactory extends SslConnectionFactory
{
  private static final Logger LOG = Logger.getLogger(CustomSslConnectionFactory.class);


  private static final String CFG_EOT_BYTE          = "EotByte";
  private static final String KEY_REQUEST_DUMP_FILE = "RequestDumpFile";
  private static final String KEY_RESPONSE_DUMP_FILE = "ResponseDumpFile";



  private final String mName;
  /**
   * A null value turns EOT detection off entirely; any non-null value is compared against the last
   * byte of each fill.
   */
  private final Byte   mEotByte;
  private final File   mRequestDumpFile;
  private final File   mResponseDumpFile;


  /**
   * @throws ConfigurationException
   */                                                                     
  @SuppressWarnings("deprecation")
  CustomSslConnectionFactory(Configuration consumerConfiguration, 
                             Configuration consumerDefaultsConfiguration, 
                             SslContextFactory sslContextFactory, 
                             String nextProtocol) 
  throws ConfigurationException
  {
    super(sslContextFactory, nextProtocol);
    
    mName = consumerConfiguration.getName();
    // The trimmed string decides whether the key exists in the consumer or default configuration.
    // Only then is it read as a byte, with 0 as the last fallback, so a missing key gives null
    // rather than 0.
    mEotByte = (consumerConfiguration.getTrimmedValue(CFG_EOT_BYTE, consumerDefaultsConfiguration.getTrimmedValue(CFG_EOT_BYTE)) == null) ? null :
               consumerConfiguration.getValue(CFG_EOT_BYTE, consumerDefaultsConfiguration.getValue(CFG_EOT_BYTE, (byte)0)) ;
    // Unlike the EOT byte, the dump paths come only from the consumer configuration, with no
    // default fallback.
    mRequestDumpFile = (consumerConfiguration.getTrimmedValue(KEY_REQUEST_DUMP_FILE) == null) ? null :
        new File(consumerConfiguration.getTrimmedValue(KEY_REQUEST_DUMP_FILE));
    mResponseDumpFile = (consumerConfiguration.getTrimmedValue(KEY_RESPONSE_DUMP_FILE) == null) ? null :
    new File(consumerConfiguration.getTrimmedValue(KEY_RESPONSE_DUMP_FILE));
  }


  /* (non-Javadoc)
   * @see org.eclipse.jetty.server.SslConnectionFactory#newSslConnection(org.eclipse.jetty.server.Connector, org.eclipse.jetty.io.EndPoint, javax.net.ssl.SSLEngine)
   */
  @Override
  protected SslConnection newSslConnection(Connector connector, 
                                           EndPoint endPoint, 
                                           SSLEngine engine) 
  {
    // The connection shares the connector's buffer pool and executor rather than owning its own.
    return new CustomSslConnection(connector.getByteBufferPool(), 
                                   connector.getExecutor(),
                                   endPoint, engine);
  }





  /**
   * Nested class CustomSslConnection.
   */
  private class CustomSslConnection extends SslConnection
  {
    
    CustomSslConnection(ByteBufferPool byteBufferPool, 
                        Executor executor, 
                        EndPoint endPoint, 
                        SSLEngine engine) 
    {
      super(byteBufferPool, executor, endPoint, engine);
    }


    /* (non-Javadoc)
     * @see org.eclipse.jetty.io.ssl.SslConnection#newDecryptedEndPoint()
     */
    @Override
    protected DecryptedEndPoint newDecryptedEndPoint() 
    {
      // Replacing the decrypted endpoint is what routes all application reads and writes through
      // the fill and flush overrides below.
      return new CustomDecryptedEndPoint();
    }


    /**
     * Nested class CustomDecryptedEndPoint.
     */
    private class CustomDecryptedEndPoint extends DecryptedEndPoint
    {
      private final OutputStream mRequestDumpStream;
      private final OutputStream mResponseDumpStream;
      /**
       * Once set, this stays true, and every later fill reports end of stream without reading.
       */
      private boolean mIsEot;
      /**
       * A scratch array shared by request and response dumping. It grows to the largest length
       * seen and is then reused.
       */
      private byte[] mBuffer;


      private CustomDecryptedEndPoint() {
        OutputStream requestDumpStream = null;
        OutputStream responseDumpStream = null;

        // Dumping needs both a configured file and trace level on the per-consumer request logger.
        // Both are checked once here, so later logger changes don't affect connections that
        // already exist.
        if (mRequestDumpFile != null && 
            Logger.getLogger("com.brirodor.server.service.component.stream.Stream2DumpFile." + mName + ".request").isTraceEnabled()) {
          try {
            // Locking on the class serializes free-file selection and stream creation across all
            // endpoints of every connection.
            synchronized (CustomDecryptedEndPoint.class) {
              requestDumpStream = new BufferedOutputStream(new FileOutputStream(SysTool.getNextFreeFile(mRequestDumpFile)));
            }
          } catch (IOException ex) {
            // On failure the stream stays null and the connection carries on without a request
            // dump.
            LOG.log(LogCode.DBG_ERROR, "could not create dump file for request: " + ex.getMessage());
          }
        }

        if (mResponseDumpFile != null && 
            Logger.getLogger("com.brirodor.server.service.component.stream.Stream2DumpFile." + mName + ".response").isTraceEnabled()) {
          try {
            synchronized (CustomDecryptedEndPoint.class) {
              responseDumpStream = new BufferedOutputStream(new FileOutputStream(SysTool.getNextFreeFile(mResponseDumpFile)));
            }
          } catch (IOException ex) {
            LOG.log(LogCode.DBG_ERROR, "could not create dump file for response: " + ex.getMessage());
          }
        }

        mRequestDumpStream = requestDumpStream;
        mResponseDumpStream = responseDumpStream;
      }

      
      /* (non-Javadoc)
       * @see org.eclipse.jetty.io.ssl.SslConnection.DecryptedEndPoint#fill(java.nio.ByteBuffer)
       */
      @Override
      public int fill(ByteBuffer buffer) throws IOException 
      {
        if (mIsEot) 
        {
          return -1;
        }
        
        // Jetty's fill appends decrypted bytes just before the buffer limit. The nFilled newest
        // bytes therefore sit at limit - nFilled, which is what the dump call below relies on.
        int nFilled = super.fill(buffer);
        
        if (nFilled <= 0) {
          return nFilled;
        }
          
        if (mEotByte != null && 
            buffer.limit() > 0) {
          // determine if an EOT is present?
          int position = buffer.position();
          try {
            // Only the final byte of the buffer is checked, so an EOT byte in the middle of a fill
            // is passed through as data.
            buffer.position(buffer.limit() - 1);
            if (buffer.get() == mEotByte.byteValue()) {
              mIsEot = true;
              // A fill of 5 bytes ending in EOT returns 4 and shrinks the limit by one. A fill of
              // just the EOT byte returns -1 at once, and nothing is dumped because the length is
              // not positive.
              if (nFilled == 1) {
                nFilled = -1;
              } else {
                nFilled -= 1;
              }
              buffer.limit(buffer.limit() - 1); // remove EOT byte from message
            }
          } finally {
            // Restoring the position leaves the caller's unread region unchanged; only the limit
            // was moved.
            buffer.position(position);
          }
        }
        
        dump(mRequestDumpStream, buffer, buffer.limit() - nFilled, nFilled);
        
        return nFilled;
      }

      
      /* (non-Javadoc)
       * @see org.eclipse.jetty.io.ssl.SslConnection.DecryptedEndPoint#flush(java.nio.ByteBuffer[])
       */
      @Override
      public boolean flush(ByteBuffer... buffers) throws IOException {
        // Without a response dump there is nothing to record, so the override adds no cost.
        if (mResponseDumpStream == null) {
          return super.flush(buffers);
        }
        
        int nbrBuffers = buffers.length;
        // super.flush advances each buffer's position by the bytes it wrote. Recording the start
        // positions lets the loop below dump exactly what was written, including partial writes.
        int[] offsets = new int[nbrBuffers];
        for (int i = 0; i < nbrBuffers; i++) {
          offsets[i] = buffers[i].position();
        }
        
        boolean ret = super.flush(buffers);

        for (int i = 0; i < nbrBuffers; i++) {
          ByteBuffer buffer = buffers[i];
          int offset = offsets[i];
          dump(mResponseDumpStream, buffer, offset, buffer.position() - offset);
        }
        
        return ret;
      }


      /* (non-Javadoc)
       * @see org.eclipse.jetty.io.ssl.SslConnection.DecryptedEndPoint#shutdownOutput()
       */
      @Override
      public void shutdownOutput() {
        super.shutdownOutput();
        // The dump streams are closed after the underlying shutdown, so data flushed during it has
        // already been recorded.
        closeDumps();
      }
      
      
      /* (non-Javadoc)
       * @see org.eclipse.jetty.io.ssl.SslConnection.DecryptedEndPoint#close()
       */
      @Override
      public void close() {
        super.close();
        closeDumps();
      }
      
      
      /**
       * Method closeDumps.
       */
      private void closeDumps() {
        // Each stream is closed separately, so a failure on the request dump still lets the
        // response dump close.
        if (mRequestDumpStream != null) {
          try {
            mRequestDumpStream.close();
          } catch (IOException ex) {
            LOG.log(LogCode.DBG_ERROR, "could not close dump file for request: " + SysTool.getMessageOrStackTrace(ex));
          }
        }
        if (mResponseDumpStream != null) {
          try {
            mResponseDumpStream.close();
          } catch (IOException ex) {
            LOG.log(LogCode.DBG_ERROR, "could not close dump file for response: " + SysTool.getMessageOrStackTrace(ex));
          }
        }
      }
      
      
      /**
       * Method dump.
       * @param stream
       * @param buffer
       * @param offset
       * @param len
       */
      private synchronized void dump(OutputStream stream, ByteBuffer buffer, int offset, int len)
      {
        // Skips a missing stream and non-positive lengths, such as the -1 from an EOT-only fill,
        // which gives an offset past the limit.
        if (stream == null ||
            offset < 0 ||
            len <= 0) {
          return;
        }
        
        try {
          if (mBuffer == null ||
              mBuffer.length < len) {
            mBuffer = new byte[len];
          }
          int position = buffer.position();
          try {
            // The copy is made by moving the position temporarily; the finally block puts it back
            // even if get throws.
            buffer.position(offset);
            buffer.get(mBuffer, 0, len);
          } finally {
            buffer.position(position);
          }
          // A write failure is logged at error level, and the data stays in the connection
          // untouched.
          stream.write(mBuffer, 0, len);
        } catch (IOException ex) {
          LOG.log(LogLevel.ERROR, 
                  LogCode.SRV_1000, 
                  "[" + mName + "] could not write to dump file: " + 
                  ex.getMessage());
        }
      }


    }





    
  }
  
}
