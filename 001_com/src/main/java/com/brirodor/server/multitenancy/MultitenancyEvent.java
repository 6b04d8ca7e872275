package com.brirodor.server.multitenancy;

/**
 * ids of multitenancy events to be fired
 */

public enum MultitenancyEvent
{
  /**
   * Only constant of this enum, so every multitenancy event carries it.
   */
  AFTER_SET_ACTIVE
}
