/*
 * Replaces Jetty's error pages with empty responses. handle sets a text/plain content type, using
 * the request charset or UTF-8, with a content length of 0, and badMessageError returns an empty
 * buffer, so malformed-request responses have no body either.
 */
package com.brirodor.server.http;

import java.nio.ByteBuffer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * Class SimpleErrorHandler
 * 
 */
class SimpleErrorHandler extends ErrorHandler
{

  @Override
  public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
  {
    String charset = baseRequest.getCharacterEncoding();
    response.setContentType("text/plain" + ";charset=" + ((charset == null) ? "UTF-8" : charset));
    // No body is written, so the length of 0 matches what is actually sent.
    response.setContentLength(0);
  }
  
  @Override
  public ByteBuffer badMessageError(int status, String reason, HttpFields fields) {
    return ByteBuffer.allocate(0);
  }
}
