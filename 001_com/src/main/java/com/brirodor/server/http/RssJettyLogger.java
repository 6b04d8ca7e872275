/*
 * Plugs into Jetty's logging API and forwards each call to the server's Logger, checking the level
 * first and prefixing every message with "[Jetty] ". Logger names are forced under
 * org.eclipse.jetty, and Jetty's "{}" placeholders are filled by the private format method.
 */
package com.brirodor.server.http;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import org.eclipse.jetty.util.log.AbstractLogger;

/**
 * 
 *
 * RssJettyLogger is needed to 'redirect' the Jetty's log messages to RiskShields's server logging
 */
public class RssJettyLogger extends AbstractLogger
{
  private static final String FORMAT_PLACEHOLDER = "{}";
  private static final String LOG_PREFIX = "[Jetty] ";

  private final Logger mLogger;
  private final String mName;
  
  
  public RssJettyLogger() {
    this("org.eclipse.jetty.util.log");
  }
  
  public RssJettyLogger(String name) {
    if (name == null) {
      name = "org.eclipse.jetty.util.log";
    }
    // Names are normalized under the Jetty namespace: "foo" becomes "org.eclipse.jetty.foo".
    if (!name.startsWith("org.eclipse.jetty")) {
      name = "org.eclipse.jetty." + name;
    }
    mLogger = Logger.getLogger(name);
    mName = name;
  }
  
  @Override
  public String getName() {
    return mName;
  }

  @Override
  public void warn(String msg, Object... args) 
  {
    if (mLogger.isWarnEnabled()) {
      mLogger.log(LOG_PREFIX, LogCode.DBG_WARN, format(msg, args));
    }
  }


  @Override
  public void warn(Throwable thrown) 
  {
    if (mLogger.isWarnEnabled()) {
      mLogger.log(LOG_PREFIX, LogCode.DBG_WARN, SysTool.getStackTrace(thrown));
    }
  }


  @Override
  public void warn(String msg, Throwable thrown) {
    if (mLogger.isWarnEnabled()) {
      mLogger.log(LOG_PREFIX, LogCode.DBG_WARN, msg + ": " + SysTool.getStackTrace(thrown));
    }
  }


  @Override
  public void info(String msg, Object... args) 
  {
    if (mLogger.isInfoEnabled()) {
      mLogger.log(LOG_PREFIX, LogCode.DBG_INFO, format(msg, args));
    }
  }


  @Override
  public void info(Throwable thrown) {
    if (mLogger.isInfoEnabled()) {
      mLogger.log(LOG_PREFIX, LogCode.DBG_INFO, SysTool.getStackTrace(thrown));
    }
  }


  @Override
  public void info(String msg, Throwable thrown) {
    if (mLogger.isInfoEnabled()) {
      mLogger.log(LOG_PREFIX, LogCode.DBG_INFO, msg + ": " + SysTool.getStackTrace(thrown));
    }
  }


  @Override
  public boolean isDebugEnabled() {
    return mLogger.isDebugEnabled();
  }


  /**
   * Left empty because the debug level follows the server logger's configuration, not Jetty.
   */
  @Override
  public void setDebugEnabled(boolean enabled) {
  }


  @Override
  public void debug(Throwable thrown) {
    if (mLogger.isDebugEnabled()) {
      mLogger.log(LOG_PREFIX, LogCode.DBG_DEBUG, SysTool.getStackTrace(thrown));
    }
  }


  @Override
  public void debug(String msg, Object... args) 
  {
    if (mLogger.isDebugEnabled()) {
      mLogger.log(LOG_PREFIX, LogCode.DBG_DEBUG, format(msg, args));
    }
  }


  @Override
  public void debug(String msg, Throwable thrown) {
    if (mLogger.isDebugEnabled()) {
      mLogger.log(LOG_PREFIX, LogCode.DBG_DEBUG, msg+ ": " + SysTool.getStackTrace(thrown));
    }
  }


  /**
   * Exceptions Jetty chooses to ignore appear only at trace level, logged with the debug code.
   */
  @Override
  public void ignore(Throwable ignored) {
    if (mLogger.isTraceEnabled()) {
      mLogger.log(LOG_PREFIX, LogCode.DBG_DEBUG, SysTool.getStackTrace(ignored));
    }
  }


  /**
   * Jetty calls this to create named child loggers, which pass through the same name
   * normalization.
   */
  @Override
  protected org.eclipse.jetty.util.log.Logger newLogger(String fullname) {
    return new RssJettyLogger(fullname);
  }
  
  
  private static String format(String msg, Object... args)
  {
    if (msg == null) {
      return "";
    }
    
    int nbrArgs = args == null ? 0 : args.length;
    if (nbrArgs == 0) {
      return msg;
    }
    
    int from = 0;
    int pos = msg.indexOf(FORMAT_PLACEHOLDER, from);
    if (pos < 0) {
      return msg;
    }
    
    StringBuilder buffer = new StringBuilder();
    int argsIndex = 0;
    
    // Arguments fill placeholders left to right. Extra arguments are appended with spaces before
    // the trailing text, and unused placeholders stay literal: "x {} y" with [1, 2] gives "x 1 2
    // y".
    while (pos >= 0 && argsIndex < nbrArgs) {
      buffer.append(msg.substring(from, pos));
      buffer.append(args[argsIndex++]);
      // Skips the two characters of "{}" so that the next search starts after it.
      from = pos + 2;
      pos = msg.indexOf(FORMAT_PLACEHOLDER, from);
    }
    
    while (argsIndex < nbrArgs) {
      buffer.append(" ").append(args[argsIndex++]);
    }

    buffer.append(msg.substring(from));
    
    return buffer.toString();
  }

  
}
