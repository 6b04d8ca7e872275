/*
 * Keeps one process-wide registry of named statistic monitors and, when the configuration gives a
 * schedule or period, a scheduler that periodically makes every registered monitor log. startup
 * creates the single instance, getStatisticMonitor returns the monitor registered under a name or
 * creates it through the caller's factory, and shutdown stops the scheduler, logs and terminates
 * every monitor, then drops the instance. Without an instance, or without a configured schedule,
 * callers get the factory's disabled monitor and nothing is registered.
 */
package com.brirodor.server.statistic;

import com.brirodor.server.process.AbstractProcess;
import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

//===============================================================================================================================

public final class StatisticMonitorManager
{
  /**
   * Set by startup and cleared by shutdown; read through the synchronized getInstance.
   */
  private static StatisticMonitorManager sInstance = null;

//===============================================================================================================================

  public static synchronized void startup ( Configuration pConfiguration ) throws ConfigurationException, InterruptedException
  {
    assert sInstance == null;
    // Assigned only after the constructor returns, so a scheduler that fails to start leaves no
    // manager and getStatisticMonitor keeps returning disabled monitors.
    sInstance = new StatisticMonitorManager(pConfiguration);

  } // startup ( Configuration )

//===============================================================================================================================

  public static synchronized void shutdown()
  {
    if (sInstance != null)
    {
      sInstance.terminate();
      sInstance = null;
    } // if

  } // shutdown()

//===============================================================================================================================

  public static synchronized StatisticMonitorManager getInstance()
  {
    return sInstance;

  } // getInstance()

//===============================================================================================================================

  public static <T extends StatisticMonitor> T getStatisticMonitor ( String pName, String pDescription, StatisticMonitorFactory<T> pFactory ) throws StatisticMonitorException
  {
    final StatisticMonitorManager statisticMonitorManager = getInstance();

    // Example: before startup or after shutdown getInstance returns null, so a request for any
    // name yields pFactory.getDisabled().
    return (statisticMonitorManager != null) ? statisticMonitorManager.getOrCreateStatisticMonitor(pName, pDescription, pFactory) : pFactory.getDisabled();

  } // getStatisticMonitor ( String, String, StatisticMonitorFactory )

//===============================================================================================================================

  private final Map<String, StatisticMonitor> mStatisticMonitors = new HashMap<String, StatisticMonitor>();
  /**
   * Null exactly when neither schedule times nor a positive period are configured;
   * getOrCreateStatisticMonitor treats that null as the off switch.
   */
  private final Scheduler                     mAutoLogScheduler;

//===============================================================================================================================

  private StatisticMonitorManager ( Configuration pConfiguration ) throws ConfigurationException, InterruptedException
  {
    final SchedulerConfiguration schedulerConfiguration = new SchedulerConfiguration(pConfiguration);

    // the AutoLog process runs only if a schedule or a period is configured
    Scheduler scheduler = null;
    // Example: a period of 0 and no schedule times means no scheduler, so every monitor request
    // returns a disabled monitor.
    if (schedulerConfiguration.getScheduleTimes() != null || schedulerConfiguration.getPeriodTime() > 0)
    {
      try {
        scheduler = new Scheduler(schedulerConfiguration, new AutoLogProcess());
        scheduler.start();
      } catch (SchedulerException e) {
        // Converted so that startup reports a scheduler failure as a configuration error.
        throw new ConfigurationException("could not start AutoLog process because of: " + e.getMessage());
      } // try/catch
    } // if

    mAutoLogScheduler = scheduler;

  } // StatisticMonitorManager ( Configuration )

//===============================================================================================================================

  private <T extends StatisticMonitor> T getOrCreateStatisticMonitor ( String pName, String pDescription, StatisticMonitorFactory<T> pFactory ) throws StatisticMonitorException
  {
    // Disabled monitors are never stored, so shutdown has nothing to log or terminate for them.
    if (mAutoLogScheduler == null) return pFactory.getDisabled();

    StatisticMonitor statisticMonitor = null;

    // Lookup and creation happen under one lock, so two callers asking for the same new name
    // receive the same monitor.
    synchronized(mStatisticMonitors)
    {
      try {
        statisticMonitor = mStatisticMonitors.get(pName);
      } catch (ClassCastException e) {
        throw new StatisticMonitorException("found an existing StatisticMonitor with class '" + mStatisticMonitors.get(pName).getClass() + "' for name '" + pName + "' while expecting class '" + pFactory.getClass() + "'");
      } // try/catch

      if (statisticMonitor == null)
      {
        statisticMonitor = pFactory.create(pName, pDescription);
        // A null from the factory is returned but not stored, so the next request for that name
        // calls create again.
        if (statisticMonitor != null) mStatisticMonitors.put(pName, statisticMonitor);
      } // if
    } // synchronized

    return (T) statisticMonitor;

  } // getOrCreateStatisticMonitor ( String, String, StatisticMonitorFactory )

//===============================================================================================================================

  private void terminate ()
  {
    // The scheduler is asked to stop before the final pass below.
    if (mAutoLogScheduler != null) mAutoLogScheduler.terminate(1);

    synchronized(mStatisticMonitors)
    {
      for (StatisticMonitor statisticMonitor: mStatisticMonitors.values())
      {
        // Makes the same doLog(null) call that the AutoLog process makes on each run, once more
        // before the monitor is terminated.
        statisticMonitor.doLog(null);

        statisticMonitor.terminate();

      } // for

      // Emptied while still locked, so no later request can pick up a terminated monitor from the
      // map.
      mStatisticMonitors.clear();
    } // synchronized

  } // terminate ()

//===============================================================================================================================

  private final class AutoLogProcess extends AbstractProcess
  {
    @Override
    public void process()
    {
      StatisticMonitor array[] = null;

      // take a snapshot so that logging happens outside the lock
      synchronized (mStatisticMonitors)
      {
        // Copying under the lock lets doLog run without holding it, so monitor creation is not
        // blocked while logging runs.
        array = mStatisticMonitors.values().toArray(new StatisticMonitor[0]);
      } // synchronized

      for (StatisticMonitor statisticMonitor: array)
        statisticMonitor.doLog(null);

    } // process()

//===============================================================================================================================

  } // class AutoLogProcess

//===============================================================================================================================

} // class StatisticMonitorManager

//===============================================================================================================================
