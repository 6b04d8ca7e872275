/*
 * Input stream that can be told a frame boundary has been reached.
 */
package com.brirodor.server.service.component.core;

public interface FramedInputStream {

   public void setSafePoint();
}
