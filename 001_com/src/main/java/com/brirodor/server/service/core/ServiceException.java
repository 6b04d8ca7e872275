/*
 * Checked exception thrown by Service.start when a service cannot come up; ServicePool logs its
 * message during startup and wraps it in a ServicePoolException for the START command.
 */
package com.brirodor.server.service.core;

//===============================================================================================================================

public class ServiceException extends Exception
{
  public ServiceException ( String pMessage )
  {
    super(pMessage);
  } // ServiceException ( String )

//===============================================================================================================================

} // class ServiceException

//===============================================================================================================================
