/*
 * Builds, starts, controls and shuts down the server's services from the "Services" section of a
 * profile, through static state shared by synchronized methods. startup resolves class names from
 * a standard package and, if setCustomerId ran before, a customer package. It creates each
 * configured entry in its own thread, then in configuration order starts the non-manual ones and
 * registers them together with the manual ones; anything created but not registered is terminated.
 * processServiceCommand starts, stops or restarts one entry at runtime, re-reading the profile
 * file for START. shutdown terminates the started services in parallel and clears the pool so
 * startup can run again.
 */
package com.brirodor.server.service.core;

import com.elsatra.common.ResourceManager;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.configuration.ConfigurationParser;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//===============================================================================================================================

public class ServicePool
{
  private static final Logger               LOG                         = Logger.getLogger(ServicePool.class);
  private static final String               STANDARD_PACKAGE            = "com.brirodor.server.service.";
  private static final String               ALTERNATIVE_PACKAGE_FORMAT  = "com.brirodor.server.customer.%s.service.";
  /**
   * Both class name maps are built in startup and reused by every later START; the alternative one
   * stays null unless setCustomerId ran first.
   */
  private static       Map<String, String>  sStandardFullClassNames     = null;
  private static       Map<String, String>  sAlternativeFullClassNames  = null;
  /**
   * The Services section of the startup profile; START re-reads the file named by its profile and
   * does not use these cached values.
   */
  private static       Configuration        sConfig                     = null;
  /**
   * Ordered map of registered services, null before startup and after shutdown; it holds started,
   * manual and stopped services alike.
   */
  private static       Map<String, Service> sServicePool                = null;
  private static       String               sCustomerId                 = null;

  /**
   * Accepted command names for processServiceCommand, matched exactly and case-sensitively by
   * Command.valueOf.
   */
  public static enum Command { START, STOP, RESTART };

//===============================================================================================================================

  public static final class ServicePoolException extends Exception
  {
    private ServicePoolException ( String pMessage )
    {
      super(pMessage);
    } // ServicePoolException ( String )

//===============================================================================================================================

  } // class ServicePoolException

//===============================================================================================================================

  public synchronized static void startup ( Profile pCompleteProfile ) throws ConfigurationException, InterruptedException
  {
    // Startup may run only once per shutdown, because shutdown is what resets the pool to null.
    assert sServicePool == null;
    sConfig = Configuration.valueOf(pCompleteProfile, "Services");

    final String[]  keys  = sConfig.getKeys();
    final int       length = keys.length;

    // LinkedHashMap keeps configuration order for getServices and shutdown; a capacity equal to
    // the key count with load factor 1.0 holds every entry without rehashing.
    sServicePool            = new LinkedHashMap<String, Service>(length, 1.0f);
    sStandardFullClassNames = ResourceManager.getClassNamesMap(STANDARD_PACKAGE);
    sAlternativeFullClassNames  = sCustomerId == null ? null : ResourceManager.getClassNamesMap(String.format(ALTERNATIVE_PACKAGE_FORMAT, sCustomerId));

    assert sServicePool != null;

    if (length > 0)
    {
      // Scratch map filled concurrently by the creator threads, hence the synchronized put below;
      // its order does not matter because registration walks the keys array.
      final Map<String, Service> services  = new HashMap<String, Service>(length, 1.0f);

      try
      {
        // create the instances in parallel
        final Thread[]  threads = new Thread[length];
        for (int i = 0; i < length; i++)
        {
          final String  name  = keys[i];
          final String  value = sConfig.getTrimmedValue(name);

          // A missing value aborts startup before any creator thread starts, so the finally block
          // finds services empty and has nothing to terminate.
          if (value == null) throw new ConfigurationException("service entry '" + name + "' does not have a value");
          threads[i] = new Thread() {
            @Override
            public void run() {
              try {
                // Failures are only logged per entry, so one bad entry leaves a gap in services
                // and the other entries are still created.
                Service service = (Service) ConfigurationParser.parse(sConfig.getProfile(), name, value, sStandardFullClassNames, sAlternativeFullClassNames);
                synchronized (services) {
                  services.put(name, service);
                } // synchronized
              } catch (ConfigurationException e) {
                LOG.log(LogCode.SRV_1002, name, e.getMessage());
              } catch (InterruptedException e) {
                LOG.log(LogCode.SRV_1003, name);
              } catch (Throwable e) {
                LOG.log(LogCode.SRV_1002, name, SysTool.getStackTrace(e));
              } // try/catch

            }
          };
        } // for

        // start the instances in parallel
        for (Thread thread : threads) {
          thread.start();
        } // for

        // wait for them all to complete
        try {
          // Joining in array order still waits for every creator, whichever finishes first.
          for (Thread thread : threads) {
            thread.join();
          } // for
        } catch (InterruptedException e) {
          // we stop the running threads ...
          for (Thread thread : threads) {
            // Interrupting and then joining each thread ensures no creator can still put into
            // services while the finally block terminates what was created.
            thread.interrupt();
            thread.join();
          } // for
          // ... and rethrow the exception
          throw e;
        } // try/catch

        // register the services in configuration order, starting the non-manual ones
        for (String key: keys)
        {
          Service service = services.get(key);
          if (service != null) {
            try {
              // Manual services are registered unstarted and can later be started with the START
              // command.
              if (service.isManual()) {
                sServicePool.put(key, service);
                LOG.log(LogCode.SRV_1009, service.getInfo());
              } else {
                // Started one at a time in configuration order, unlike creation; only after a
                // successful start is the service put into the pool.
                service.start();
                sServicePool.put(key, service);
                LOG.log(LogCode.SRV_1001, service.getInfo());
              }
            } catch (ServiceException e) {
              // A failed start leaves the service out of the pool, so the finally block terminates
              // it.
              LOG.log(LogCode.SRV_1002, service.getInfo(), e.getMessage());
            } catch (InterruptedException e) {
              LOG.log(LogCode.SRV_1003, service.getInfo());
              // Rethrown after logging; services registered so far stay in the pool and running,
              // while the rest, this one included, are terminated in finally.
              throw e;
            } // try/catch
          } // if
        } // for

        // Reached when every configured entry failed to be created or started.
        if (sServicePool.size() == 0)
        {
          LOG.log(LogCode.SYS_0007);
        } // if

      } finally {
        // ensure that all services that are not registered in the service pool are terminated
        for (Map.Entry<String, Service> entry : services.entrySet()) {
          // Covers a start that failed, an interruption, and any exception escaping the loops
          // above.
          if (!sServicePool.containsKey(entry.getKey())) {
            entry.getValue().terminate();
          } // if
        } // for
      } // try/finally

    } // if
  } // startup ( Profile )

//===============================================================================================================================

  public synchronized static Service[] getServices()
  {
    // Returns a snapshot array in configuration order; only valid between startup and shutdown,
    // since the pool is null otherwise.
    return sServicePool.values().toArray(new Service[0]);

  } // getServices()

//===============================================================================================================================

  public synchronized static void shutdown()
  {
    if (sServicePool != null)
    {
      final List<Thread>  threads = new ArrayList<Thread>(sServicePool.size());

      for (Map.Entry<String, Service> entry: sServicePool.entrySet())
      {
        final String  name    = entry.getKey();
        final Service service = entry.getValue();

        // Manual services that were never started and services stopped by STOP are skipped.
        if (service.isStarted())
        {
          // One thread per service so a slow terminate does not delay the others; the thread name
          // carries the service key.
          Thread thread = new Thread("[ServicePool] Terminator (" + name + ")") {
            @Override
            public void run() {
              try {
                LOG.log(LogCode.SRV_1004, name);
                service.terminate();
                LOG.log(LogCode.SRV_1005, name);
              } catch (Throwable e) {
                LOG.log(LogCode.SRV_1006, name, SysTool.getStackTrace(e));
              } // try/catch
            } // run()
          }; // Thread ()
          thread.start();
          threads.add(thread);
        } // if
      } // for
      
      // All terminator threads are joined before the pool is cleared, so shutdown returns only
      // after every terminate has finished or failed.
      try {
        for (Thread thread : threads)
          thread.join();
      } catch (InterruptedException e) {
        // Interruption is wrapped in an unchecked exception, and the pool is then left uncleared.
        throw new RuntimeException(e);
      } // try/catch
      
      // Only the pool is reset; the configuration and class name maps remain until the next
      // startup replaces them.
      sServicePool = null;
    } // if
  } // shutdown()

//===============================================================================================================================

  public static void setCustomerId ( String pCustomerId )
  {
    // Takes effect only if called before startup, where the alternative class name map is built;
    // unlike the other methods it is not synchronized.
    sCustomerId = pCustomerId;

  } // setCustomerId ( String )

//===============================================================================================================================

  public synchronized static void processServiceCommand ( String pName, String pCommandName ) throws ServicePoolException
  {
    Command command;
    try {
      // Enum.valueOf requires the exact constant name, so for example "start" is rejected as
      // unknown.
      command = Command.valueOf(pCommandName);
    } catch (IllegalArgumentException e) {
      throw new ServicePoolException("command '" + pCommandName + "' is unknown");
    } // try/catch

    switch (command)
    {
      case START    : try {

                        Service service = sServicePool.get(pName);
                        // A registered service that is stopped or manual falls through and is
                        // replaced by a fresh instance built from the reloaded profile.
                        if (service != null && service.isStarted())
                        {
                          LOG.log(LogCode.SRV_1007, pName);
                          break;
                        } // if

                        // reload the profile to pick up the current service entry
                        Profile reloadedConfig = new Profile(sConfig.getProfile().getFilename());
                        Configuration configuration = Configuration.valueOf(reloadedConfig, "Services");
                        // The name is looked up in the reloaded section, so an entry added to the
                        // file after startup can be started here too.
                        final String value = configuration.getTrimmedValue(pName);

                        // This ServicePoolException is not among the types caught below and
                        // reaches the caller unchanged.
                        if (value == null) throw new ServicePoolException("service entry '" + pName + "' does not have a value");
                        service = (Service) ConfigurationParser.parse(reloadedConfig, pName, value, sStandardFullClassNames, sAlternativeFullClassNames);

                        // Stays false if start throws, so the finally block terminates the new
                        // instance and the pool keeps any previous entry for this name.
                        boolean   serviceStarted  = false;
                        try {
                          service.start();
                          sServicePool.put(pName, service);
                          serviceStarted = true;

                          LOG.log(LogCode.SRV_1001, service.getInfo());

                        } finally {
                          if (!serviceStarted) service.terminate();
                        } // try/finally

                      } catch (IOException e) {
                        // Each checked failure becomes a ServicePoolException; the later ones
                        // reuse the SRV_1003 and SRV_1002 log formats as message text.
                        throw new ServicePoolException("unable to read profile '" + sConfig.getProfile().getFilename() + "': " + e.getMessage());
                      } catch (ParseException e) {
                        throw new ServicePoolException("unable to read profile '" + sConfig.getProfile().getFilename() + "': " + e.getMessage());
                      } catch (InterruptedException e) {
                        throw new ServicePoolException(LogCode.SRV_1003.getMsgFormatter().format(pName));
                      } catch (ConfigurationException e) {
                        throw new ServicePoolException(LogCode.SRV_1002.getMsgFormatter().format(pName, e.getMessage()));
                      } catch (ServiceException e) {
                        throw new ServicePoolException(LogCode.SRV_1002.getMsgFormatter().format(pName, e.getMessage()));
                      } // try/catch

                      break;

      // Only registered services can be stopped; the entry stays in the pool after terminate, so a
      // later START or RESTART can bring it back.
      case STOP       : Service service = sServicePool.get(pName);
                        if (service == null) throw new ServicePoolException("service '" + pName + "' is unknown");

                        if (service.isStarted())
                        {
                          LOG.log(LogCode.SRV_1004, pName);
                          service.terminate();
                          LOG.log(LogCode.SRV_1005, pName);
                        } else {
                          LOG.log(LogCode.SRV_1008, pName);
                        } // if

                        break;

      // STOP runs only for a registered name, so RESTART of an unregistered name acts like START;
      // the nested calls re-enter the class monitor, which Java allows.
      case RESTART    : if (sServicePool.get(pName) != null)
                          processServiceCommand(pName, Command.STOP.name());

                        processServiceCommand(pName, Command.START.name());
                        break;

      // Reached only if Command gains a constant that has no case here.
      default         : throw new ServicePoolException("command '" + pCommandName + "' is not implemented");

    } // switch

  } // processServiceCommand ( String, String )

//===============================================================================================================================

} // class ServicePool

//===============================================================================================================================
