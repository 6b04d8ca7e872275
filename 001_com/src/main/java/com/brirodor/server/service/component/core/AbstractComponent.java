/*
 * Base class for chain components, each with an optional child and a parent. Requests go down
 * through mChild, and results come back up through mParent.response. start, handleProperty,
 * finish, interrupt and terminate act on this component and then pass to the child, so a call on
 * the top reaches the whole chain. copy clones the chain and relinks each copied child to its new
 * parent. Logging adds a prefix built from the service name, which changes once a client name
 * property arrives.
 */
package com.brirodor.server.service.component.core;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.logging.LogMessageDescription;
import com.brirodor.server.logging.LogMessageProperties;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.logging.TransactionLogger;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.performance.PerformanceCounterManager;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.shared.configuration.Configuration;

public abstract class AbstractComponent<P, R> implements Component<P, R, AbstractComponent<P, R>>
{
  /**
   * Set by the setParent call from the parent's constructor or from copy; stays null for the top
   * of a chain.
   */
  protected Component<?, P, ?> mParent;

  protected String mServiceName; // name of the service (from config)
  protected String mClientName; // name of the client

  protected String mLogPrefix;

  /**
   * Changes only through sendResponseProperty; false until that property is handled.
   */
  protected boolean mSendResponse;

  /**
   * volatile so that a flag set by interrupt on one thread is seen by a thread that is running a
   * request.
   */
  protected volatile boolean mIsInterrupted;


  public AbstractComponent(final Configuration config)
  {
    mServiceName = config.getName();
    // For example, a config named "xml" gives "com.brirodor.server.service.xml", the key for the
    // logger, transaction logger and performance counters.
    mFullName = "com.brirodor.server.service." + mServiceName;
    mLogger = Logger.getLogger(mFullName);
    mTransactionLogger = new TransactionLogger(mFullName);

    mLogPrefix = "[" + mServiceName + "]: ";
  }

  public AbstractComponent(final Configuration config, final Component<R, ?, ?> child)
  {
    mServiceName = config.getName();
    mFullName = "com.brirodor.server.service." + mServiceName;
    mLogger = Logger.getLogger(mFullName);
    mTransactionLogger = new TransactionLogger(mFullName);
    mChild = child;
    // Links the child back to this component; without it, the child's responses would have no
    // receiver.
    mChild.setParent(this);

    mLogPrefix = "[" + mServiceName + "]: ";
  }

  @Override
  public void start() throws ComponentException, InterruptedException
  {
    if(mChild != null)
    {
      mChild.start();
    }
  }

  @Override
  public void setParent(final Component<?, P, ?> parent)
  {
    mParent = parent;
  }

  @Override
  @SuppressWarnings("unchecked")
  public AbstractComponent<P, R> copy()
  {
    try
    {
      // super.clone is shallow, so the copy shares mParent with the original and would share
      // mChild too if it were not replaced below.
      final AbstractComponent<P, R> copy = (AbstractComponent<P, R>)super.clone();

      if(mChild != null)
      {
        copy.mChild = (Component<R, ?, ?>)mChild.copy();
        // Points the copied child at the copy; otherwise its responses would go to the original
        // component.
        copy.mChild.setParent(copy);
      }

      return copy;
    }
    catch(CloneNotSupportedException e)
    {
      // Component extends Cloneable, so clone cannot throw here.
      throw new RuntimeException(e); //  shouldn't happen
    }
  }

  protected PerformanceCounter createPerformanceCounter(final String name)
  {
    // Counter name is the full name plus a suffix, e.g. "com.brirodor.server.service.xml.requests"
    // for name "requests".
    return PerformanceCounterManager.getInstance(mFullName + "." + name);
  }

  @Override
  public void handleProperty(final Object property, final Object value) throws ComponentException
  {
    // Properties are marker objects from ComponentProperties and are matched by identity. A value
    // of the wrong type throws ClassCastException.
    if(property == ComponentProperties.sendResponseProperty)
    {
      mSendResponse = (Boolean)value;
    }
    else if(property == ComponentProperties.clientName)
    {
      mClientName = (String)value;
      // For example, service "xml" and client "c1" give the prefix "[xml] c1: ".
      mLogPrefix = "[" + mServiceName + "] " + mClientName + ": ";
    }

    // Every property, handled here or not, is passed down so that each component in the chain can
    // react to it.
    if(mChild != null)
    {
      mChild.handleProperty(property, value);
    }
  }

  @Override
  public void response(final R response) throws ComponentException
  {
    // nop
  }

  @Override
  public void finish() throws ComponentException
  {
    if(mChild != null)
    {
      mChild.finish();
    }
  }

  @Override
  public void interrupt()
  {
    // The flag is set before the child is told, so this component sees the interrupt no later than
    // the components below it.
    mIsInterrupted = true;

    if(mChild != null)
    {
      mChild.interrupt();
    }
  }

  @Override
  public void terminate()
  {
    if(mChild != null)
    {
      mChild.terminate();
    }
  }

  public void log(final LogMessageDescription logMsgDesc, final Object... params)
  {
    // Checks the level first, so messages are formatted only when they will be written.
    if(mLogger.isEnabledFor(logMsgDesc.getLogLevel()))
    {
      mLogger.log(mLogPrefix + logMsgDesc.getMsgFormatter().format(params), logMsgDesc);
    }
  }

  protected void log(final LogLevel logLevel, final String msg, final LogMessageProperties logMsgProps)
  {
    // Always goes to the main logger. The transaction logger, which takes the extra properties,
    // gets it only when its own level allows.
    log(logLevel, msg);

    if(mTransactionLogger.isEnabledFor(logLevel))
    {
      mTransactionLogger.log(logLevel, logMsgProps, mLogPrefix + msg);
    }
  }

  protected void log(final LogLevel logLevel, final String msg)
  {
    if(mLogger.isEnabledFor(logLevel))
    {
      mLogger.log(logLevel, LogCode.SRV_1000, new Object[]{mLogPrefix + msg});
    }
  }

  protected boolean isTraceEnabled()
  {
    return mLogger.isTraceEnabled();
  }

  protected boolean isDebugEnabled()
  {
    return mLogger.isDebugEnabled();
  }

  protected String getLogPrefix()
  {
    return mLogPrefix;
  }

  protected String getFullName()
  {
    return mFullName;
  }

  /**
   * Null for components at the end of a chain; every method that passes calls to the child checks
   * for this.
   */
  protected Component<R, ?, ?> mChild;

  private final String mFullName;
  private final Logger mLogger;
  private final TransactionLogger mTransactionLogger;
}
