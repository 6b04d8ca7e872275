/*
 * Adapts the server's internal logger to the plugin-facing Logger interface, so that custom
 * plugins can write log entries. Every level method funnels into one private log routine. That
 * routine checks the message number range, skips the call when the level is disabled, and
 * otherwise forwards the text as the only argument of the fixed API_0000 log code. Fatal entries
 * append the throwable's stack trace to the message after a newline.
 */
package com.brirodor.server.plugin.custom;

import com.elsatra.common.SysTool;
import com.brirodor.server.api.Logger;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;

public class CustomLogger implements Logger {
  /**
   * Receives every forwarded entry; CustomPlugin passes the hosting plugin's own logger from
   * getLogger().
   */
  private final com.brirodor.server.logging.Logger mLogger;

  public CustomLogger(final com.brirodor.server.logging.Logger logger) {
    mLogger = logger;
  }

  @Override
  public void fatal(final String message, final Throwable throwable) {
    log(LogLevel.FATAL, message + "\n" + SysTool.getStackTrace(throwable));
  }

  @Override
  public void fatal(final int messageNumber, final String message, final Throwable throwable) {
    log(LogLevel.FATAL, messageNumber, message + "\n" + SysTool.getStackTrace(throwable));
  }

  @Override
  public void error(final String message) {
    log(LogLevel.ERROR, message);
  }

  @Override
  public void error(final int messageNumber, final String message) {
    log(LogLevel.ERROR, messageNumber, message);
  }

  @Override
  public void warn(final String message) {
    log(LogLevel.WARN, message);
  }

  @Override
  public void warn(final int messageNumber, final String message) {
    log(LogLevel.WARN, messageNumber, message);
  }

  @Override
  public void info(final String message) {
    log(LogLevel.INFO, message);
  }

  @Override
  public void info(final int messageNumber, final String message) {
    log(LogLevel.INFO, messageNumber, message);
  }

  @Override
  public void debug(final String message) {
    log(LogLevel.DEBUG, message);
  }

  @Override
  public void debug(final int messageNumber, final String message) {
    log(LogLevel.DEBUG, messageNumber, message);
  }

  @Override
  public void trace(final String message) {
    log(LogLevel.TRACE, message);
  }

  @Override
  public void trace(final int messageNumber, final String message) {
    log(LogLevel.TRACE, messageNumber, message);
  }

  /**
   * Calls without a number log under message number 0, which passes the range check.
   */
  private void log(final LogLevel level, final String message) {
    log(level, 0, message);
  }

  private void log(final LogLevel level, final int messageNumber, final String message) {
    // The range check runs before isEnabledFor, so a bad number throws even when the level is
    // disabled; for example 9999 passes and 10000 throws IllegalArgumentException.
    if (messageNumber < 0 || messageNumber > 9999) {
      throw new IllegalArgumentException("invalid message number " + messageNumber + ", must be between 0 and 9999");
    }
    if (mLogger.isEnabledFor(level)) {
      mLogger.log(level, messageNumber, LogCode.API_0000, new Object[] {message});
    }
  }
}
