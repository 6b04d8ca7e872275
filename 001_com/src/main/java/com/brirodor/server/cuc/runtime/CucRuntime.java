package com.brirodor.server.cuc.runtime;

import com.brirodor.cucrt.CalcUnitException;
import com.brirodor.cucrt.CucRtJ;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

/**
 * This class represents an extension of the CucRt Runtime (Java Wrapper), adding some functions
 * to the runtime and overwriting functions from the runtime to hook in some custom behaviour.
 */
public class CucRuntime extends CucRtJ
{

private static final Logger LOG = Logger.getLogger(CucRuntime.class);

// the version of the cucrt library
private static int sLibraryVersion;

// text about the version, etc. of the cucrt library
private static String sLibraryAbout;

/**
 * Retrieve the name of the native library for the calculation unit.
 * 
 * @return the name of the native library for the calculation unit
 */
public static String getLibraryName()
    {
    return "cucrtj";
    }

/**
 * Retrieve the text about the version, etc. of the cucrt library.
 * 
 * @return the text about the version, etc. of the cucrt library
 */
public static synchronized String getLibraryAbout()
    {
    // This getter and loadLibrary lock on the same class monitor, so loading and caching happen
    // only once even with concurrent callers.
    loadLibrary();

    return sLibraryAbout;
    }

/**
 * Retrieve the version of the cucrt library.
 * 
 * @return the version of the cucrt library
 */
public static synchronized int getLibraryVersion()
    {
    loadLibrary();

    return sLibraryVersion;
    }

/**
 * If not yet done initialize the calculation unit library and retrieve some information
 * about the library.
 */
public static synchronized void loadLibrary()
    {
    // if not initialized call static init method which will load and initialize
    // the underlying library
    if (!CucRtJ.mLibLoaded)
        {
        try
            {
            // Calling init through the subclass still runs CucRtJ's static init, which loads and
            // initializes the native library.
            CucRuntime.init();
            }
        catch (CalcUnitException cue)
            {
            // Init failure is rethrown unchecked, so even the simple getters can throw
            // RuntimeException.
            throw new RuntimeException(cue);
            }
        }

    // The values are cached after the first read. A version of 0 or a null about text makes every
    // later call read both again.
    if ((sLibraryVersion == 0) || (sLibraryAbout == null))
        {
        sLibraryVersion = CucRtJ.getLibraryVersion();
        sLibraryAbout   = CucRtJ.getLibraryAbout();
        }
    }

/**
 * Get corresponding constant value for error level.
 *
 * @param msgType  code defining the error level:<br>
 *                 <br>
 *                 msgType = 0 -> MSG_TYPE_ERROR <br>
 *                 msgType = 1 -> MSG_TYPE_WARN  <br>
 *                 msgType = 2 -> MSG_TYPE_INFO  <br>
 *                 msgType = 3 -> MSG_TYPE_FATAL <br>
 *                 msgType = 4 -> MSG_TYPE_DEBUG <br>
 *
 * @return the constant value
 */
private static LogCode getMsgLogCode(int msgType)
    {
    LogCode logcode;

    // The native code passes its message type here. Any value outside 0..4 is logged at error
    // level, the same as 0.
    switch (msgType)
        {
        case 0:
            logcode = LogCode.SRV_1021_ERROR;
            break;
        case 1:
            logcode = LogCode.SRV_1021_WARN;
            break;
        case 2:
            logcode = LogCode.SRV_1021_INFO;
            break;
        case 3:
            logcode = LogCode.SRV_1021_FATAL;
            break;
        case 4:
            logcode = LogCode.SRV_1021_DEBUG;
            break;
        default:
            logcode = LogCode.SRV_1021_ERROR;
        }

    return logcode;
    }

/**
 * instantiate a calculation unit instance.
 *
 * @throws Exception    if there is a problem with initializing a calculation unit
 *                      instance
 */
public CucRuntime()
    throws Exception
    {
    super();
    }

/**
 * copy a calculation unit instance.
 *
 * @param runtime  the instance to be copied
 */
public CucRuntime(CucRuntime runtime)
    {
    super(runtime);
    }

/**
 * Use log for error reporting.
 * 
 * @param code      the error code
 * @param function  in which function the error occurred
 * @param error     the error
 */
@Override
protected void errCallback(int code, String function, String error)
    {
    // The function argument is not logged; only the message text is logged, at the level derived
    // from the code.
    LOG.log(getMsgLogCode(code), error);
    }

}
