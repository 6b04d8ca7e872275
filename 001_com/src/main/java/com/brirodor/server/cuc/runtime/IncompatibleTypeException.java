package com.brirodor.server.cuc.runtime;

/**
 * Exception to be raised if an setter for a specific Datatype is invoked with a value
 * that does not match the type expected by that setter.
 */
public class IncompatibleTypeException extends Exception 
{

/**
 * Constructor.
 * 
 * @param errMsg  error message to be attached
 */
public IncompatibleTypeException(String errMsg)
    {
    // Only the message is kept; no cause is attached.
    super(errMsg);
    }

} // end of class IncompatibleTypeException
