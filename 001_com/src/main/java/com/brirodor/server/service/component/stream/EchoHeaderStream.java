/*
 * Reads a fixed number of leading bytes from the request stream. When responses are enabled, it
 * writes them straight back and flushes, then hands the same stream, now positioned after those
 * bytes, to the child. The byte count comes from a numeric parameter; zero means nothing is read
 * or echoed.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.ComponentIOException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class EchoHeaderStream extends AbstractComponent<ComponentStream,ComponentStream> {

  private final int mLength;
  
  public EchoHeaderStream(Configuration configuration, Double param, Component<ComponentStream,?,?> child) throws ConfigurationException {
    super(configuration, child);
    mLength = param.intValue();
    // The parameter must be a non-negative whole number. For example, 4.5 truncates to 4, which
    // differs from 4.5, so it is rejected.
    if(mLength != param || mLength < 0) {
      throw new ConfigurationException("invalid number of skipped bytes: " + param);
    }
  }

  @Override
  public void request(ComponentStream request) throws ComponentException {
    if(mLength > 0) {
      try {
        byte[] h = readFully(request.getInputStream(), mLength);
        if(mSendResponse) {
          request.write(h);
          request.getOutputStream().flush();
        }
      } catch (IOException e) {
        // Any read or write failure, including a stream that ends early, is reported as a
        // ComponentIOException.
        throw new ComponentIOException(SysTool.getMessageOrStackTrace(e));
      }
    }
    
    mChild.request(request);
  }
  
  /**
   * Loops because a single read may return fewer bytes than requested. If the stream ends first,
   * for example after 6 of 10 bytes, it throws EOFException.
   */
  private byte[] readFully(InputStream is, int n) throws IOException {
    byte[] b = new byte[n];
    for(int offset = 0; offset < n;) {
      int cnt = is.read(b, offset, n-offset);
      if(cnt >= 0) {
        offset += cnt;
      }
      else {
        throw new EOFException();
      }
    }
    return b;
  }

}
