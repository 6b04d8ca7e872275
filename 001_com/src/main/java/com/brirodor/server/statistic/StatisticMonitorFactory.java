/*
 * Supplies monitors of one type T to StatisticMonitorManager, which calls create for a name not
 * yet registered and getDisabled when no manager exists or auto-logging is off.
 */
package com.brirodor.server.statistic;

//===============================================================================================================================

public interface StatisticMonitorFactory<T extends StatisticMonitor>
{
  T        create             ( String pName, String pDescription );
  T        getDisabled        ();
  Class<T> getStatisticMonitorClass();

//===============================================================================================================================

}; // interface StatisticMonitorFactory

//===============================================================================================================================
