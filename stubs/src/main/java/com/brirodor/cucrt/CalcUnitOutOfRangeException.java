/*
 * STAND-IN for com.brirodor.cucrt.CalcUnitOutOfRangeException of the native calculation-unit
 * runtime "cucrtj" (a JNI library with its Java wrapper), which no package registry serves. Only
 * the members the server calls are here. See CucRtJ and the README, section "Stand-ins".
 */
package com.brirodor.cucrt;

/**
 * Thrown by the runtime's setters for a value outside the range of a variable.
 */
public class CalcUnitOutOfRangeException extends CalcUnitException
{
private static final long serialVersionUID = 1L;

public CalcUnitOutOfRangeException(String message)
    {
    super(message);
    }
}
