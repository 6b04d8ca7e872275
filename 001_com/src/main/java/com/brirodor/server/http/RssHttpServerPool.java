/*
 * Keeps one RssHttpServer per module name in a static map, so modules that share a name share a
 * server and port. startup must run before get or remove, because both dereference the map.
 * shutdown terminates every pooled server and drops the map, so another startup is needed before
 * further use.
 */
package com.brirodor.server.http;

import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Pool of 'RssHttpServer'
 *
 */
public class RssHttpServerPool 
{
  private static Map<String, RssHttpServer> sHttpServers;

  
  /**
   * Method startup.
   */
  public static synchronized void startup()
  {
    // Checked only when assertions are enabled; otherwise a second startup silently replaces the
    // map.
    assert sHttpServers == null;
    sHttpServers = new HashMap<String, RssHttpServer>();
  }


  /**
   * Method shutdown.
   */
  public static synchronized void shutdown()
  {
    if (sHttpServers != null) {
      for (Iterator<RssHttpServer> httpServers = sHttpServers.values().iterator(); httpServers.hasNext();) {
        RssHttpServer httpServer = httpServers.next();
        httpServer.terminate();
      }
      sHttpServers = null;
    }
  }


  /**
   * Method get.
   * @param moduleConfiguration
   * @return RssHttpServer
   * @throws ConfigurationException
   */
  public static synchronized RssHttpServer get(
                                               Configuration moduleConfiguration)
  throws ConfigurationException
  {
    // The first configuration seen for a name decides the server; later calls with the same name
    // get that instance even if their settings differ.
    RssHttpServer httpServer = sHttpServers.get(moduleConfiguration.getName());
    if (httpServer == null) {
      httpServer = new RssHttpServer(moduleConfiguration);
      sHttpServers.put(moduleConfiguration.getName(), httpServer);
    }
    return httpServer;
  }


  public static synchronized void remove(String moduleName) {
    // Only unregisters the server; it doesn't terminate it.
    sHttpServers.remove(moduleName);
  }
  

}
