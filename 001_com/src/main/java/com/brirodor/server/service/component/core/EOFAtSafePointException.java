/*
 * Unchecked signal that a stream ended exactly at a frame boundary.
 */
package com.brirodor.server.service.component.core;

public class EOFAtSafePointException extends RuntimeException {

}
