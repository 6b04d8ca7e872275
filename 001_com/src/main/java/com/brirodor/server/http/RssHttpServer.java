/*
 * Builds one Jetty server from a module configuration, taking many settings from the profile's
 * "ConsumerServer" configuration when the module leaves them out. The constructor validates
 * everything, then wires a bounded thread pool, a plain or TLS connector and a
 * ContextHandlerDispatcher as the root handler. start registers one access-controlled context and
 * starts the server. stop removes a context and terminates the server once none remain. start,
 * stop, isRunning and terminate share the instance lock.
 */
package com.brirodor.server.http;

import com.elsatra.accessControl.AccessControl;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * BriroDor's http server
 */
public class RssHttpServer 
{
  static
  {
    // This runs at class load, so the property is set before this class touches Jetty. Jetty reads
    // it when its logging initializes, which sends Jetty's own log output to RssJettyLogger.
    System.setProperty("org.eclipse.jetty.util.log.class", RssJettyLogger.class.getName());
  }


  private static final String CFG_PORT                   = "Port";
  private static final String CFG_MAX_PARALLEL_REQUESTS  = "MaxParallelRequests";
  private static final String CFG_THREAD_PRIORITY        = "ThreadPriority";
  private static final String CFG_BIND_ADDRESS           = "BindAddress";
  private static final String CFG_ACCESS_CONTROL         = "AccessControl";
  private static final String CFG_REUSE_ADDRESS          = "ReuseAddress";
  private static final String CFG_SOCKET_TIMEOUT         = "SocketTimeout";
  private static final String CFG_SOCKET_SHUTDOWN_TIMEOUT= "SocketShutdownTimeout";
  private static final String CFG_OUTPUT_BUFFER          = "OutputBuffer";
  private static final String CFG_USE_SSL                = "UseSSL";
  private static final String CFG_SSL_MUTUAL_AUTH        = "SSLMutualAuthentication";
  private static final String CFG_KEY_PASSWORD           = "KeyPassword";
  private static final String CFG_NO_SERVER_VERSION      = "NoServerVersion";

  private static final int     DEF_MAX_PARALLEL_REQUESTS   = 100;
  private static final int     DEF_THREAD_PRIORITY         = Thread.NORM_PRIORITY;
  private static final boolean DEF_NO_SERVER_VERSION       = false;

  /**
   * The valid TCP port range; port 0 is rejected, so an ephemeral port can't be requested.
   */
  private static final int MIN_PORT = 1;
  private static final int MAX_PORT = 65535;

  
  private final String mName;
  private final int mPort;
  private final AccessControl mAccessControl;
  private final ContextHandlerDispatcher mMultiContextHandler; 
  private final Server mHttpServer;
  private boolean mIsRunning;
 

  /**
   * Constructor RssHttpServer
   * @param configuration
   * @throws ConfigurationException 
   */
  RssHttpServer(Configuration configuration) throws ConfigurationException 
  {
    mName                = configuration.getName();
    mPort                = configuration.getRequiredIntValue(CFG_PORT);
    int maxParallelRequests  = configuration.getValue(CFG_MAX_PARALLEL_REQUESTS, DEF_MAX_PARALLEL_REQUESTS);
    int threadPriority       = configuration.getValue(CFG_THREAD_PRIORITY, DEF_THREAD_PRIORITY);
    // Consumer server settings from the same profile act as fallback values for the module's own
    // keys.
    Configuration consumerConfiguration = Configuration.valueOf(configuration.getProfile(), "ConsumerServer");
    String bindAddress = configuration.getTrimmedValue(CFG_BIND_ADDRESS,
                                                       consumerConfiguration.getTrimmedValue(CFG_BIND_ADDRESS));
    // Boxed values stay null when neither configuration sets the key, so the Jetty default is kept
    // instead of forcing false or 0.
    Boolean reuseAddress = existsValue(configuration, CFG_REUSE_ADDRESS, consumerConfiguration) ?
                           configuration.getValue(CFG_REUSE_ADDRESS, consumerConfiguration.getValue(CFG_REUSE_ADDRESS, false)) :
                           null;
    Integer socketTimeout = existsValue(configuration, CFG_SOCKET_TIMEOUT, consumerConfiguration) ?
                            configuration.getValue(CFG_SOCKET_TIMEOUT, consumerConfiguration.getValue(CFG_SOCKET_TIMEOUT, 0)) :
                            null;
    int socketShutdownTimeout = configuration.getValue(CFG_SOCKET_SHUTDOWN_TIMEOUT, consumerConfiguration.getValue(CFG_SOCKET_SHUTDOWN_TIMEOUT, 0));
    Integer outputBuffer = existsValue(configuration, CFG_OUTPUT_BUFFER, consumerConfiguration) ?
                           configuration.getValue(CFG_OUTPUT_BUFFER, consumerConfiguration.getValue(CFG_OUTPUT_BUFFER, 0)) :
                           null;
    boolean useSSL = configuration.getValue(CFG_USE_SSL, consumerConfiguration.getValue(CFG_USE_SSL, false));
    boolean sslMutualAuthentication = configuration.getValue(CFG_SSL_MUTUAL_AUTH, consumerConfiguration.getValue(CFG_SSL_MUTUAL_AUTH, false));
    // Key store location and password come from the JVM's standard javax.net.ssl system
    // properties. The key password defaults to the key store password unless KeyPassword is set.
    String keyStore                 = (!useSSL) ? null : System.getProperty("javax.net.ssl.keyStore");
    String keyStorePassword         = (!useSSL) ? null : System.getProperty("javax.net.ssl.keyStorePassword");
    String keyPassword              = (!useSSL) ? null : configuration.getTrimmedValue(CFG_KEY_PASSWORD, keyStorePassword);
    String trustStore               = (!sslMutualAuthentication)  ? null : System.getProperty("javax.net.ssl.trustStore");
    String trustStorePassword       = (!sslMutualAuthentication)  ? null : System.getProperty("javax.net.ssl.trustStorePassword");
    // The module's comma-separated list wins; otherwise the consumer's single value is used.
    mAccessControl = AccessControl.valueOf(configuration.getTrimmedCsvValues(CFG_ACCESS_CONTROL, ',', consumerConfiguration.getTrimmedValue(CFG_ACCESS_CONTROL)));
    boolean noServerVersion = configuration.getValue(CFG_NO_SERVER_VERSION, DEF_NO_SERVER_VERSION);

    // All checks run before any Jetty object is created, so a bad configuration throws without
    // starting threads or binding the port.
    if (mPort < MIN_PORT ||
        mPort > MAX_PORT) {
      throw new ConfigurationException("invalid port: " + mPort);
    }
    if (maxParallelRequests <= 0) {
      throw new ConfigurationException("invalid " + 
                                       configuration.getParameter(CFG_MAX_PARALLEL_REQUESTS) + 
                                       ": " + maxParallelRequests);
    }
    if (threadPriority < Thread.MIN_PRIORITY ||
        threadPriority > Thread.MAX_PRIORITY) {
      throw new ConfigurationException("invalid " + 
                                       configuration.getParameter(CFG_THREAD_PRIORITY) + 
                                       ": " + threadPriority);
    }
    if (socketTimeout != null && socketTimeout.intValue() < 0) {
      throw new ConfigurationException("invalid " + CFG_SOCKET_TIMEOUT + ": " + socketTimeout.intValue());
    }
    if (socketShutdownTimeout < 0) {
      throw new ConfigurationException("invalid " + CFG_SOCKET_SHUTDOWN_TIMEOUT + ": " + socketShutdownTimeout);
    }
    if (outputBuffer != null && outputBuffer.intValue() <= 0) {
      throw new ConfigurationException("invalid " + CFG_OUTPUT_BUFFER + ": " + outputBuffer.intValue());
    }
    if (useSSL && keyStore == null) {
      throw new ConfigurationException("invalid " + CFG_USE_SSL + 
                                       ": cannot be true if the system parameter javax.net.ssl.keyStore is not specified");
    }
    if (sslMutualAuthentication && trustStore == null) {
      throw new ConfigurationException("invalid " + CFG_SSL_MUTUAL_AUTH + 
                                       ": cannot be true if the system parameter javax.net.ssl.trustStore is not specified");
    }

    QueuedThreadPool threadPool = new QueuedThreadPool();
    threadPool.setName(mName);
    threadPool.setMinThreads(1);
    // One minimum thread plus the request limit: the default of 100 gives at most 101 threads.
    threadPool.setMaxThreads(maxParallelRequests + threadPool.getMinThreads());
    threadPool.setThreadsPriority(threadPriority);
    mHttpServer = new Server(threadPool);
    
    mHttpServer.addBean(new SimpleErrorHandler());
    
    HttpConfiguration httpConfiguration = new HttpConfiguration();
    // NoServerVersion suppresses both the Server header and the Date header.
    httpConfiguration.setSendServerVersion(!noServerVersion);
    httpConfiguration.setSendDateHeader(!noServerVersion);
    if (outputBuffer != null) {
      httpConfiguration.setOutputBufferSize(outputBuffer.intValue());
    }
    
    ServerConnector serverConnector;
    if (useSSL) {
      // Marks requests arriving over this connector as secure, and builds https redirects with the
      // same port.
      httpConfiguration.addCustomizer(new SecureRequestCustomizer());
      httpConfiguration.setSecureScheme("https");
      httpConfiguration.setSecurePort(mPort);
      SslContextFactory sslContextFactory = new SslContextFactory();
      sslContextFactory.setKeyStorePath(keyStore);
      sslContextFactory.setKeyStorePassword(keyStorePassword);
      sslContextFactory.setKeyManagerPassword(keyPassword);
      if (sslMutualAuthentication) {
        sslContextFactory.setTrustStorePath(trustStore);
        sslContextFactory.setTrustStorePassword(trustStorePassword);
        // With mutual authentication, a client without a certificate trusted by the trust store
        // fails the handshake.
        sslContextFactory.setNeedClientAuth(true);
      }
      serverConnector = new CustomServerConnector(configuration, consumerConfiguration, mHttpServer, sslContextFactory, httpConfiguration);
    } else {
      serverConnector = new CustomServerConnector(configuration, consumerConfiguration, mHttpServer, null, httpConfiguration);
    }
    // A null bind address leaves the host unset, and Jetty then listens on all interfaces.
    serverConnector.setHost(bindAddress);
    serverConnector.setPort(mPort);
    if (reuseAddress != null) {
      serverConnector.setReuseAddress(reuseAddress.booleanValue());
    }
    if (socketTimeout != null) {
      // The setting is in seconds and Jetty expects milliseconds: 30 becomes 30000.
      serverConnector.setIdleTimeout(socketTimeout.intValue() * 1000);
    }
    mHttpServer.addConnector(serverConnector);

    mMultiContextHandler = new ContextHandlerDispatcher(mName);
    mHttpServer.setHandler(mMultiContextHandler);
    // Gives a graceful stop up to 1000 ms before Jetty stops waiting.
    mHttpServer.setStopTimeout(1000);
  }
  
  
  /**
   * Method existsValue.
   * @param configuration
   * @param key
   * @param defaultConfiguration
   * @return boolean
   */
  private boolean existsValue(Configuration configuration, String key, Configuration defaultConfiguration) {
    // True when the key has a non-empty trimmed value in either configuration.
    return (configuration.getTrimmedValue(key, defaultConfiguration.getTrimmedValue(key)) != null);
  }


  /**
   * Method start.
   * @param contextPath
   * @param contextName
   * @param contextHandler
   * @throws DuplicateContextPathException 
   * @throws Exception 
   */
  public synchronized void start(String contextPath, 
                                 String contextName,
                                 Handler contextHandler) 
  throws DuplicateContextPathException,
         Exception 
  {
    ContextHandler miscContextHandler = new ContextHandler();
    miscContextHandler.setDisplayName(contextName);
    miscContextHandler.setContextPath(contextPath != null && contextPath.equals("/*") ? "/" : contextPath);
    // A request for "/ctx" reaches the handler directly instead of being redirected to "/ctx/".
    miscContextHandler.setAllowNullPathInfo(true);
    miscContextHandler.setErrorHandler(new SimpleErrorHandler());
    // Each context's handler runs behind the server-wide access control list.
    miscContextHandler.setHandler(new AccessControlHandler(mName, mAccessControl, contextHandler));
    
    mMultiContextHandler.addHandler(contextPath, miscContextHandler);
    
    // Called on every registration. For the second and later contexts the server is already
    // started, and Jetty's lifecycle start then returns without effect.
    mHttpServer.start();
    mIsRunning = true;
  }
  
  
  /**
   * Method stop.
   * @param contextPath
   */
  public synchronized void stop(String contextPath) 
  {
    mMultiContextHandler.removeHandler(contextPath);
    // The server is stopped only when its last context has been removed.
    if (mMultiContextHandler.size() == 0) {
      terminate();
    }
  }
  
  
  /**
   * Method addBean.
   * @param bean
   */
  public void addBean(Object bean) {
    mHttpServer.addBean(bean);
  }
  

  /**
   * Method isRunning.
   * @return boolean
   */
  public synchronized boolean isRunning() {
    return mIsRunning;
  }


  /**
   * Method terminate.
   */
  synchronized void terminate() 
  {
    try {
      // stop, then join to wait for the server threads, then destroy to release its components.
      // Any failure is rethrown unchecked, while the finally block still marks the server as not
      // running.
      mHttpServer.stop();
      mHttpServer.join();
      mHttpServer.destroy();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    } finally {
      mIsRunning = false;
    }
  }
  
  
  /**
   * Method getName.
   * @return String
   */
  public String getName() {
    return mName;
  }

  /**
   * Method getPort.
   * @return int
   */
  public int getPort() {
    return mPort;
  }

  
}
