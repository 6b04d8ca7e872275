/*
 * Lifecycle contract used by ServicePool: start brings a service up and may fail with
 * ServiceException, terminate comes from Terminatable, and services reporting isManual are
 * registered at pool startup without being started.
 */
package com.brirodor.server.service.core;

import com.elsatra.terminatable.Terminatable;

//===============================================================================================================================

public interface Service extends Terminatable
{
  void    start() throws ServiceException, InterruptedException;
  String  getName();
  String  getInfo();
  boolean isStarted();
  boolean isManual();

//===============================================================================================================================

} // interface Service

//===============================================================================================================================
