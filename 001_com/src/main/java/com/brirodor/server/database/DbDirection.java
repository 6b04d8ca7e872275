/*
 * Three direction constants, IN, OUT and INOUT, with no data attached.
 */
package com.brirodor.server.database;

public enum DbDirection {
   IN, OUT, INOUT
}
