/*
 * Streams a log line to a connected stream for each Cuc that the CucPool adds or removes, for as
 * long as the peer keeps the stream open. request stores the stream and registers this object as a
 * pool listener. It then blocks, reading the input until end of stream or an I/O error, and logs
 * each received character. onEvent is called from the pool's notifying thread, formats one
 * comma-separated line per add or remove event and writes it under the object lock. finish
 * unregisters the listener, then flushes and clears the stream under the same lock, so later
 * events write nothing.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolEvent;
import com.brirodor.server.cuc.pool.CucPoolEventListener;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

import java.io.IOException;
import java.nio.charset.Charset;

public class CsvStream2CucRevisionMonitoring extends AbstractComponent<ComponentStream,Void> implements CucPoolEventListener {
  
  private static final String CFG_CHARSET = "Charset";
  
  private final Charset mCharset;
  /**
   * Volatile because onEvent reads it on pool-notification threads while request and finish set it
   * on the component's own thread.
   */
  private volatile ComponentStream mComponentStream = null;

  public CsvStream2CucRevisionMonitoring(Configuration configuration) throws ConfigurationException {
    super(configuration);
    
    // Charset
    String charsetStr = configuration.getTrimmedValue(CFG_CHARSET);
    try {
      // A missing Charset parameter falls back to the JVM default charset. An unknown or malformed
      // name makes Charset.forName throw IllegalArgumentException, which is reported as a
      // ConfigurationException.
      mCharset = charsetStr == null ? Charset.defaultCharset() : Charset.forName(charsetStr);
    }
    catch (IllegalArgumentException e) {
      throw new ConfigurationException("invalid " + configuration.getParameter(CFG_CHARSET) + ": " + charsetStr);
    }
    
  }
  
  @Override
  public void request(ComponentStream request) throws ComponentException {
    assert mComponentStream == null;
    mComponentStream = request;

    // wait for the stream to be broken
    CucPool.getInstance().addEventListener(this);
    try {
      int c = mComponentStream.read();
      for(; c != -1; c = mComponentStream.read())
        log(LogCode.SRV_1282, (char)c);
    }
    catch (IOException e) {
      log(LogCode.SRV_1283, e.getMessage());
    }
  }
  
  @Override
  public void onEvent(CucPoolEvent event, Cuc cuc) throws EventException {
    // build log string
    String logStr = null;
    try {
      switch(event) {
        case AFTER_ADD:
          // For example, an added Cuc produces a line of the form
          // "LOADED,<name>,<revision>,<status>" ending in a newline; removal uses "UNLOADED" with
          // the same fields.
          logStr = "LOADED," + cuc.getName() + "," + cuc.getRevision() + "," + cuc.getStatus() + "\n";
          break;
        case AFTER_REMOVE:
          logStr = "UNLOADED," + cuc.getName() + "," + cuc.getRevision() + "," + cuc.getStatus() + "\n";
          break;
        // Any other event kind leaves logStr null, so nothing is written or logged.
        default:
          break;
      }
      
      // write log into the stream and flush it
      if(logStr != null) {
        // Shares the lock with finish, so a write never overlaps the final flush or the clearing
        // of the stream.
        synchronized (this) {
          if(mComponentStream != null) {
            mComponentStream.write(logStr.getBytes(mCharset));
            mComponentStream.getOutputStream().flush();
          }
        }
        log(LogCode.SRV_1281, logStr);
      }
    }
    catch (IOException e) {
      log(LogCode.SRV_1284, e.getMessage());
    }
  }
  
  @Override
  public void finish() throws ComponentException {
    try {
      super.finish();
    }
    finally {
      // In the finally block so the listener is removed even when super.finish throws.
      CucPool.getInstance().removeEventListener(this);
      synchronized (this) {
        try {
          if(mComponentStream != null) {
            mComponentStream.getOutputStream().flush();
          }
        }
        catch (IOException e) {
          throw new ComponentException(SysTool.getStackTrace(e));
        }
        finally {
          // Cleared even if the flush fails, so any event arriving afterwards finds null and skips
          // the write.
          mComponentStream = null;
        }
      }
    }
  }

}
