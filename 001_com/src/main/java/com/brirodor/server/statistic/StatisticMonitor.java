/*
 * Contract for a named statistics collector that StatisticMonitorManager keeps: values are added
 * per StatisticCategory with an optional frequency, and the manager calls doLog(null) on each
 * scheduled run and once more before terminate at shutdown.
 */
package com.brirodor.server.statistic;

//===============================================================================================================================

public interface StatisticMonitor
{
  void    lockLog       ();
  void    unlockLog     ();
  void    add           ( StatisticCategory pCategory, long pSum );
  void    add           ( StatisticCategory pCategory, long pSum, long pFrequency );
  boolean isEnabled     ();
  void    doLog         ( StatisticMonitor pStatisticMonitor );
  void    reset         ();
  void    terminate     ();

//===============================================================================================================================

}; // interface StatisticMonitor

//===============================================================================================================================
