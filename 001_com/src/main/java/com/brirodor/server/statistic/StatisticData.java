/*
 * Contract for an accumulator of long values: add records a value once or with an explicit
 * frequency, the getters report the sum, average and frequency, and reset is declared alongside
 * them.
 */
package com.brirodor.server.statistic;

//===============================================================================================================================

public interface StatisticData
{
  void   add        ( long pValue );
  void   add        ( long pValue, long pFrequency );
  long   getSum     ();
  double getAverage ();
  long   getFrequency ();
  void   reset      ();

//===============================================================================================================================

} // interface StatisticData

//===============================================================================================================================
