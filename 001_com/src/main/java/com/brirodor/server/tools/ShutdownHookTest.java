/*
 * Command-line check that takes no arguments, logs a prompt, then puts the calling thread to sleep
 * for one minute and logs whether the sleep ran out or was ended by an interrupt. main hands the
 * class and the arguments to AbstractTool.main, and execute and printUsage override hooks of that
 * base class.
 */
package com.brirodor.server.tools;

import com.brirodor.shared.configuration.ConfigurationException;

/**
 * Evaluates the shutdown command on the running platform.
 */
//------------------------------------------------------------------------------
public class ShutdownHookTest extends AbstractTool {
//------------------------------------------------------------------------------
   //---------------------------------------------------------------------------
   public static void main(String[] args) {
   //---------------------------------------------------------------------------
      AbstractTool.main(ShutdownHookTest.class, args);
   } //................................................................. main ...

   //---------------------------------------------------------------------------
   @Override
   protected void execute(String[] args) throws ConfigurationException, ExecutionException {
   //---------------------------------------------------------------------------
      if (args != null && args.length > 0) {
         // Any argument at all is refused; a null or empty array passes the check.
         throw new ConfigurationException("no arguments allowed");
      }

      logInfo("waiting 1 minute for shutdown triggered by CTRL+C or kill -3 (SIGTERM)");

      try {
         // 1000 * 60 = 60000 ms, one minute; the thread stays here unless it is interrupted first.
         Thread.sleep(1000 * 60);
         logInfo("terminated by timeout");
      }
      catch (InterruptedException e) {
         // Reached only if this thread is interrupted while sleeping, in which case the timeout
         // message above is not logged.
         logInfo("terminated by shutdown hook");
      } //..........................................................................
   } //............................................................. execute ...

   //---------------------------------------------------------------------------
   @Override
   protected void printUsage() {
   //---------------------------------------------------------------------------
      logInfo("Evaluates if the shutdown command, CTRL+C or kill -3 (SIGTERM), is working on this platform");
      logInfo();
      logInfo("java -classpath \"lib/rss.jar\" " + getClass().getName());
   } //........................................................... printUsage ...
//------------------------------------------------------------------------------
} //............................................................. ShutdownHookTest ...
