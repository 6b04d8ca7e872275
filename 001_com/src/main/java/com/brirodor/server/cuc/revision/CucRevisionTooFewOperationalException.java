package com.brirodor.server.cuc.revision;

/**
 * Exception to be raised when attempts are made to set the revision status to invalid values.
 */
public class CucRevisionTooFewOperationalException extends Exception
{

private final int mMin;

/**
 * Constructor.
 * 
 * @param min  threshold for the minimum number of non-deleted/non-declined revisions
 */
CucRevisionTooFewOperationalException(int min)
    {
    super();

    // No message is passed to Exception, so getMessage() returns null. Callers read the threshold
    // from getMin() instead.
    mMin = min;
    }

/**
 * Retrieve the lower threshold (i.e. minimum) for number of non-deleted/non-declined revisions.
 * 
 * @return the minimum number of valid records
 */
public int getMin()
    {
    return mMin;
    }

} // end of class CucRevisionTooFewOperationalException
