/*
 * Forwards the Service calls start, terminate, getName, getInfo and isManual to the inner service
 * in mInternalService, which a subclass has to assign, since the constructor here ignores its
 * configuration and leaves the field null. Only the started state is kept locally: isStarted
 * reports this wrapper's own flag and does not ask the inner service.
 */
package com.brirodor.server.service.core;

import com.brirodor.shared.configuration.Configuration;

//===============================================================================================================================

public abstract class AbstractShortcutService implements Service
{
  /**
   * Target of every delegated call except isStarted; while it is still null, start, terminate and
   * the getters throw NullPointerException.
   */
  protected Service     mInternalService = null;
  private   boolean     mIsStarted       = false;

//===============================================================================================================================

  protected AbstractShortcutService ( Configuration pConfiguration )
  {
  } // AbstractShortcutService ( Configuration )

//===============================================================================================================================

  @Override
  public void start() throws ServiceException, InterruptedException
  {
    mInternalService.start();

    // Set only after the inner start returns, so a ServiceException or InterruptedException leaves
    // the flag false.
    mIsStarted = true;

  } // start()

//===============================================================================================================================

  @Override
  public void terminate()
  {
    mInternalService.terminate();

    // Cleared after the inner terminate returns; if that call throws, the flag stays true.
    mIsStarted = false;

  } // terminate()

//===============================================================================================================================

  @Override
  public String getName()
  {
    return mInternalService.getName();

  } // getName()

//===============================================================================================================================

  @Override
  public String getInfo()
  {
    return mInternalService.getInfo();

  } // getInfo()

//===============================================================================================================================

  @Override
  public boolean isStarted()
  {
    return mIsStarted;

  } // isStarted()

//===============================================================================================================================

  @Override
  public boolean isManual()
  {
    return mInternalService.isManual();

  } // isManual()

//===============================================================================================================================

} // class AbstractShortcutService

//===============================================================================================================================
