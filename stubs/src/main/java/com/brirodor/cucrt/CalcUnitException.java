/*
 * STAND-IN for com.brirodor.cucrt.CalcUnitException of the native calculation-unit runtime
 * "cucrtj" (a JNI library with its Java wrapper), which no package registry serves. Only the
 * members the server calls are here. See CucRtJ and the README, section "Stand-ins".
 */
package com.brirodor.cucrt;

/**
 * Error of the calculation-unit runtime (e.g. the library could not be initialised).
 */
public class CalcUnitException extends Exception
{
private static final long serialVersionUID = 1L;

public CalcUnitException(String message)
    {
    super(message);
    }
}
