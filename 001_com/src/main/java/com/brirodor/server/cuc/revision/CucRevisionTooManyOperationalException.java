package com.brirodor.server.cuc.revision;

/**
 * Exception to be raised when attempts are made to reactivate revisions that cannot be
 * accepted.
 */
public class CucRevisionTooManyOperationalException extends Exception
{

private final int mMax;

/**
 * Constructor.
 * 
 * @param max  threshold for the maximum number of non-deleted/non-declined revisions
 */
CucRevisionTooManyOperationalException(int max)
    {
    super();

    // No message is passed to Exception, so getMessage() returns null. Callers read the threshold
    // from getMax() instead.
    mMax = max;
    }

/**
 * Retrieve the upper threshold (i.e. maximum) for number of non-deleted/non-declined revisions.
 * 
 * @return the maximum number of valid records
 */
public int getMax()
    {
    return mMax;
    }

} // end of class CucRevisionTooManyOperationalException
