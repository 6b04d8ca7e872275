/*
 * Provides the shared launcher and logging for command-line tools. A subclass's static main passes
 * its class to main, which installs a shutdown hook, reads the log level from a system property,
 * runs execute and exits the JVM with the resulting code. execute creates the tool reflectively,
 * prints a banner, calls the subclass's execute, maps the outcome to an exit code and prints a
 * footer with the elapsed time. The main thread and the shutdown hook share sIsDone under the main
 * thread's monitor. Log lines go to System.err and are filtered by sLogLevel, while logData writes
 * payload to System.out.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.ProdInfoUtils;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public abstract class AbstractTool {

    private static final String PROP_RSS_TOOL_LOGLEVEL = "rss.tool.loglevel";

    /**
     * Holds the thread that triggers class initialization, normally the one entering main; the
     * shutdown hook interrupts it and waits on its monitor for sIsDone.
     */
    private static final Thread sMainThread = Thread.currentThread();
    /**
     * Set once main has finished running the tool; read and written only while holding
     * sMainThread's monitor.
     */
    private static boolean      sIsDone = false;

    /**
     * Threshold used by log; it stays INFO until main reads the system property, so anything
     * logged before that is filtered at INFO.
     */
    private static LogLevel sLogLevel = LogLevel.INFO;

    protected static void main(Class<? extends AbstractTool> pToolClass, String[] pArgs) {
        // Default code 4 is kept only when execute throws instead of returning, e.g. when the tool
        // class cannot be instantiated.
        int     s_ExitCode = 4;

        // On JVM shutdown, e.g. Ctrl-C, the hook interrupts the main thread so blocking calls such
        // as sleep end, then waits until main sets sIsDone, so the tool's finally blocks and
        // footer run before the JVM halts.
        Thread  s_ShutdownHook = new Thread("ShutdownHook") {
            @Override
            public void run() {
                logInfo("running shutdown hook");
                sMainThread.interrupt();
                synchronized (sMainThread) {
                    try {
                        while (!sIsDone) {
                            sMainThread.wait();
                        }
                    } catch (InterruptedException ex) {
                        throw new RuntimeException();
                    }
                }
            }
        };
        Runtime.getRuntime().addShutdownHook(s_ShutdownHook);

        final String  PROPERTY = System.getProperty(PROP_RSS_TOOL_LOGLEVEL);
        try {
            // The value is upper-cased, so 'debug' maps to DEBUG; an unknown name makes valueOf
            // throw and the level stays INFO.
            sLogLevel = (PROPERTY == null ? LogLevel.INFO : LogLevel.valueOf(PROPERTY.toUpperCase()));
        } catch (IllegalArgumentException e) {
            logError("invalid system property '" + PROP_RSS_TOOL_LOGLEVEL + "': " + PROPERTY + ", using default INFO");
        }

        try {
            s_ExitCode = execute(pToolClass, pArgs);
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Removal throws IllegalStateException once shutdown has begun; the hook then
                // stays active and waits for the signal below.
                Runtime.getRuntime().removeShutdownHook(s_ShutdownHook);
            } catch (IllegalStateException dummy) {
                // JVM is already in shutdown
            }
        }

        // signal the JVM shutdown hook that the main thread is finished
        synchronized (sMainThread) {
            // The flag is set under the same lock the hook waits on, so the hook cannot miss it
            // between its check and its wait.
            sIsDone = true;
            sMainThread.notifyAll();
        }

        System.exit(s_ExitCode);
    }

    /**
     * Runs a tool without exiting and returns 0 on success, 1 for ConfigurationException (usage is
     * printed), 2 for ExecutionException and 3 for any other throwable. The class needs an
     * accessible no-arg constructor; instantiation failures are rethrown as RuntimeException.
     */
    public static int execute(Class<? extends AbstractTool> pToolClass, String... pArgs) {
        int s_ExitCode = 4;

        try {
            final AbstractTool    s_Tool = pToolClass.newInstance();
            final long            s_StartTime  = System.currentTimeMillis();

            logHeader(s_Tool);

            try {
                s_Tool.execute(pArgs);
                s_ExitCode = 0;
            } catch (ConfigurationException ex) {
                logError(ex.getMessage());
                logInfo();
                logInfo("USAGE:");
                s_Tool.printUsage();
                s_ExitCode = 1;
            } catch (ExecutionException ex) {
                logError(ex.getMessage());
                if (ex.getCause() != null) {
                    logStackTrace(ex.getCause());
                }
                s_ExitCode = 2;
            } catch (Throwable ex) {
                logStackTrace(ex);
                s_ExitCode = 3;
            } finally {
                // Logs elapsed time and code on every outcome, e.g. 'finished in 1,234 ms with
                // exit code 0'.
                logFooter(System.currentTimeMillis() - s_StartTime, s_ExitCode);
            }
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
        return s_ExitCode;
    }

    protected abstract void execute(String[] pArgs) throws ConfigurationException, ExecutionException;

    protected abstract void printUsage();

    /**
     * Splits the trace on CR and LF and logs each non-empty line at FATAL with one shared
     * timestamp; a trace with no lines logs nothing.
     */
    public static void logStackTrace(Throwable pTrowable) {
        String              s_StackTrace = null;
        StringTokenizer     s_Tokenizer  = null;
        Date                s_Date       = null;

        s_StackTrace = SysTool.getStackTrace(pTrowable);
        s_Tokenizer = new StringTokenizer(s_StackTrace, "\n\r");
        if (s_Tokenizer.countTokens() == 0)
            return;
        // use the same date/time for all logs
        s_Date = new Date();
        while (s_Tokenizer.hasMoreTokens()) {
            log(s_Date, LogLevel.FATAL, s_Tokenizer.nextToken());
        }
    }

    public static void logError(String pData) {
        log(LogLevel.ERROR, pData);
    }

    public static void logWarn(String pData) {
        log(LogLevel.WARN, pData);
    }

    public static void logInfo() {
        logInfo("");
    }

    public static void logInfo(String pData) {
        log(LogLevel.INFO, pData);
    }

    public static void logDebug(String pData) {
        log(LogLevel.DEBUG, pData);
    }

    public static void logTrace(String pData) {
        log(LogLevel.TRACE, pData);
    }

    /**
     * Payload goes to System.out so it can be redirected apart from the log lines on System.err.
     */
    public static void logData(String data) {
        System.out.println(data);  // output data not to System.err
    }

    /**
     * Writes the low byte of pData as a raw byte, not as decimal text.
     */
    public static void logData(int pData) {
        System.out.write(pData);
    }
    public static void logData(byte[] pData, int pOffset, int pLength) {
        System.out.write(pData, pOffset, pLength);
    }

    private static void logHeader(AbstractTool pTool) {
        logInfo("*********************************************************");
        logInfo("*** " + pTool.getClass().getSimpleName());
        logInfo("***   BriroDor-Server " + ProdInfoUtils.getServerVersion());
        logInfo("***   Copyright (c) 2002-" + Calendar.getInstance().get(Calendar.YEAR) + " INFORM GmbH");
        logInfo("***   All rights reserved");
        logInfo("*********************************************************");
        logInfo();
    }

    private static void logFooter(long pDuration, int pExitCode) {
        logInfo();
        logInfo(String.format("finished in %,d ms with exit code %s", pDuration, pExitCode));
    }

    private static void log(LogLevel pLogLevel, String pData) {
        log(null, pLogLevel, pData);
    }

    private static void log(Date pDate, LogLevel pLogLevel, String pData) {
        if (sLogLevel.isEnabledFor(pLogLevel)) {
            // The pattern prints an ISO date, time with milliseconds, and the level name
            // left-aligned in five characters; a null date means the current time.
            System.err.println(String.format("%1$tF %1$tT.%1$tL %2$-5s > %3$s", pDate == null ? new Date() : pDate, pLogLevel.getName(), pData));
        }
    }

    /**
     * Thrown by a tool's execute for run failures; execute maps it to exit code 2 and logs the
     * cause's stack trace when one is given.
     */
    public static final class ExecutionException extends Exception {

        public ExecutionException(String pMessage, Throwable pCause) {
            super(pMessage, pCause);
        }

        public ExecutionException(String pMessage) {
            super(pMessage);
        }

    }

}
