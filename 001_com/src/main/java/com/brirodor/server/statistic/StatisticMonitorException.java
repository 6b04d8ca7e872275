/*
 * Checked exception for failures while handing out statistic monitors; StatisticMonitorManager
 * declares it on getStatisticMonitor and on its lookup of registered monitors.
 */
package com.brirodor.server.statistic;

//===============================================================================================================================

public class StatisticMonitorException extends Exception
{
  public StatisticMonitorException ( String pMessage )
  {
    super(pMessage);

  } // StatisticMonitorException ( String )

//===============================================================================================================================

}; // class StatisticMonitorException

//===============================================================================================================================
