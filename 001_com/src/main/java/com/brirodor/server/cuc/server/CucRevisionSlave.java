package com.brirodor.server.cuc.server;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.cuc.Revision;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.TrxData;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucAlreadyExistsException;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolClient;
import com.brirodor.server.cuc.pool.MatrixCompatibilityException;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The interface to a master cuc revision server. This instance connects to
 * the cuc revision server and receives all changes on available cucs.
 * Every cuc revision on the server will be transmitted.
 */
public class CucRevisionSlave extends Thread
                              implements CucPoolClient {

  private static final Logger LOG = Logger.getLogger(CucRevisionSlave.class);

  /** 'CucRevisionSlave' properties file name */
  private static final String PROPS_FILENAME = "slaveCache.xml";
  /** version property key */
  private static final String KEYNAME_VERSION = "Version";
  /** version of the cache files */
  private static final int VERSION = 2;
  /** CacheEntry file prefix */
  private static final String CACHE_PREFIX = "cf_";
  /** CacheEntry file postfix */
  private static final String CACHE_POSTFIX = ".dat";

  /** initializes the communication */
    private static final String INIT_SIGNAL = "init2";
    /** ends the communication */
    private static final String END_SIGNAL = "end";

  /** 
   * The default reconnect interval in minutes. The value 0 deactivates automatic reconnection.
   */
  private static final int DEF_RECONNECT = 0;

  private static final FilenameFilter CACHE_FILE_FILTER = new FilenameFilter() {
    public boolean accept(File dir, String name) {
      return name != null && name.startsWith(CACHE_PREFIX) && name.endsWith(CACHE_POSTFIX); //NOI18N
    }
  };


  /** singleton instance */
  private static CucRevisionSlave mInstance = null;

  /**
   * Starts the singleton instance of the cuc revision slave. Does nothing
   * if the CucRevisionSlave isn't configured.
   * @see Configuration 'CucRevisionSlave'
   * @throws ConfigurationException if the configuration of the cuc revision
   * slave is wrong
   */
  public static synchronized void startup(Profile cfg) throws ConfigurationException,
                                                              InterruptedException {
    assert(mInstance == null);

    Configuration config = Configuration.valueOf(cfg, "CucRevisionSlave");
    if (config.getTrimmedValue("Host") != null) {
      try {
        mInstance = new CucRevisionSlave(config);
        CucPool.startup(cfg, mInstance);
        mInstance.initialize();

        mInstance.start();
      }
      catch(IOException ex) {
        throw new ConfigurationException("Could not start cuc revision slave because of: " + ex.getMessage());
      }
      catch(ClassNotFoundException ex) {
        throw new ConfigurationException("Could not start cuc revision slave because of: " + ex.getMessage());
      }
    }
  }

  /**
   * Stops the cuc revision slave instance. Does nothing if the
   * CucRevisionSlave isn't configured.
   */
  public static synchronized void shutdown() {
    if (mInstance != null) {
      mInstance.terminate();
      CucPool.shutdown(mInstance);
      mInstance = null;
    }
  }


  // Instance

  private final String mHost;
  private final int mPort;
  private final long mReconnect;
  private final Object mSocketLock = new Object();

  /** The cache directory */
  private File mCacheDir = null;
  private Socket mSocket = null;
  private ObjectInputStream mObjectInputStream = null;
  private TreeMap<CacheEntry,File> mCache = null;
  private Properties mCacheProps = null;

  /**
   * Constructor for a new Cuc Revision Slave.
   * @param config the configuration
   * @throws ConfigurationException if the configuration is wrong
   */
  private CucRevisionSlave(Configuration config) throws ConfigurationException,
                                                        IOException,
                                                        ClassNotFoundException {
    super("CucRevisionSlave");

    mHost = config.getTrimmedRequiredValue("Host");
    mPort = config.getRequiredIntValue("Port");
    if (mPort <= 0) {
      throw new ConfigurationException("invalid "+config.getParameter("Port")+": "+mPort);
    }
    mReconnect = config.getValue("Reconnect", CucRevisionSlave.DEF_RECONNECT);
    if (mReconnect < 0) {
      throw new ConfigurationException("invalid "+config.getParameter("Reconnect")+": "+mReconnect);
    }

    String cacheDir = config.getTrimmedValue("CacheDir");
    if (cacheDir != null) {
      File dir = new File(cacheDir);
      if (dir.exists() && !dir.isDirectory()) {
        throw new ConfigurationException("invalid "+config.getParameter("CacheDir")+": "+dir+" is no valid directory");
      }
      if (!dir.exists()) {
        dir.mkdirs();
      }
      mCacheDir = dir;
      mCache = new TreeMap<CacheEntry,File>();
    }
  }

  private void initialize() throws ConfigurationException,
                                   IOException,
                                   ClassNotFoundException {
    try {
      mSocket = connect();
    }
    catch(IOException ex) {
      // ok we start without connection
    }
    if (mSocket == null) {
      LOG.log(LogCode.SRV_1205, mHost, mPort);
      if (mCacheDir != null) {
        try {
          mCacheProps = loadCacheProps();
        }
        catch(IOException ex) {
          throw new ConfigurationException("could not read '"+CucRevisionSlave.PROPS_FILENAME+"' because of: "+SysTool.getMessageOrStackTrace(ex));
        }

        checkVersionAndMigrate();
        int noRevs = loadCucRevisionsFromCache();
        LOG.log(LogCode.SRV_1209, noRevs);
      }
    }
    else {
      LOG.log(LogCode.SRV_1202, mHost, mPort);
      boolean ok = false;
      try {
        List<CacheEntry> received = receiveCucRevisions();
        clearOutdatedCacheEntries(received);
        LOG.log(LogCode.SRV_1208, received.size());
        ok = true;
      }
      finally {
        if (!ok) {
          disconnect();
        }
      }
    }

    if (mCacheDir != null) {
      setCacheProp(KEYNAME_VERSION,Integer.toString(VERSION));
      saveCacheProps(mCacheProps);
    }
  }

  //
  // Runnable
  //

   public void run() {

    try {
      boolean received = false;
      if (mSocket == null) {
        mSocket = waitReconnect();
        received = true;
      }
      if (interrupted()) {
        disconnect();
      }

      while (mSocket != null) {
        try {
          List<CacheEntry> rev = null;
          while ((rev = receiveCucRevisions()) != null) {
            if (received) {
              if (mCache != null) {
                clearOutdatedCacheEntries(rev);
              }
              LOG.log(LogCode.SRV_1208, rev.size());
              received = false;
            }
          }
        }
        catch(SocketException ex) {
          if (interrupted()) {
            throw new InterruptedException();
          }
          else {
            if (LOG.isDebugEnabled()) {
              LOG.log(LogCode.DBG_DEBUG, "[CucRevisionSlave] connection to cuc revision master lost: "+SysTool.getMessageOrStackTrace(ex));
            }
          }
        }
        catch(IOException ex) {
          if (LOG.isDebugEnabled()) {
            LOG.log(LogCode.DBG_DEBUG, "[CucRevisionSlave] connection to cuc revision master lost: "+SysTool.getMessageOrStackTrace(ex));
          }
        }
        catch (Throwable ex) {
          LOG.log(LogCode.DBG_FATAL, "[CucRevisionSlave] "+SysTool.getStackTrace(ex));
        }
        mSocket = waitReconnect();
        if (interrupted()) {
          throw new InterruptedException();
        }
        received = true;
      }
    }
    catch(InterruptedException ex) {
      // ok stop it
      disconnect();
    }
    catch (Throwable ex) {
      LOG.log(LogCode.DBG_FATAL, "[CucRevisionSlave] "+SysTool.getStackTrace(ex));
    }
  }

  /**
   * Receives a list of changes on cucs on the cuc revision master and
   * updates the cache with them.
   * @return list of the received cuc revisions
   */
  private List<CacheEntry> receiveCucRevisions() throws IOException,
                                                        ClassNotFoundException {
    boolean debug = LOG.isDebugEnabled();

    List<CacheEntry> revisions = new ArrayList<CacheEntry>();
    Object input = mObjectInputStream.readObject();
    if (!input.equals(INIT_SIGNAL)) {
      throw new IOException("received invalid init signal: '"+input+"'. Please ensure that the cuc revision master '"+mHost+":"+mPort+"' has at least version 4.20a");
    }
    if (debug) {
      LOG.log(LogCode.DBG_DEBUG, "[CucRevisionSlave] received INIT_SIGNAL");
    }
    // entries follow until END_SIGNAL
    while (true) {
      input = mObjectInputStream.readObject();
      if (input != null && input.equals(END_SIGNAL)) {
        if (debug) {
          LOG.log(LogCode.DBG_DEBUG, "[CucRevisionSlave] received END_SIGNAL");
        }
        break;
      }
      // entry: rsr bytes, name, revision, trx data, cr trx data, status, comment
      byte[] rsrBytes = (byte[])input;
      String name = (String)mObjectInputStream.readObject();
      int revision = mObjectInputStream.readInt();
      TrxData trxData = TrxData.readExternalNullable(mObjectInputStream);
      TrxData crTrxData = TrxData.readExternalNullable(mObjectInputStream);
      Status configStatus = Status.get(mObjectInputStream.readInt());
      String comment = (String)mObjectInputStream.readObject();

      revisions.add(new CacheEntry(name,revision,rsrBytes,trxData,crTrxData,configStatus,comment));
      if (debug) {
        if (configStatus == Status.DELETED) {
          LOG.log(LogCode.DBG_DEBUG, "[CucRevisionSlave] received delete signal for '"+name+" ("+revision+")'");
        }
        else {
          LOG.log(LogCode.DBG_DEBUG, "[CucRevisionSlave] received "+configStatus+" '"+name+" ("+revision+")'");
        }
      }
    }
    updateCache(revisions);
    return revisions;
  }

  /**
   * Waits until the cuc revision master is available.
   * @return the connected socket or <code>null</code> if reconnecting is disabled
   */
  private Socket waitReconnect() throws InterruptedException {

    Socket s = null;
    disconnect();

    if (mReconnect > 0) {
      long reconnectInterval = mReconnect * 60 * 1000;

      LOG.log(LogCode.SRV_1201, mHost, mPort);

      String lastErrorMessage = null;
      while (s == null) {
        if (mHost != null && mPort > 0) {
          try {
            s = connect();
          }
          catch (ConnectException ex) {
            // ok cuc revision master not available, so try it later again
          }
          catch(Throwable ex) {
            if (ex.getMessage() != null && !ex.getMessage().equals(lastErrorMessage)) {
              if (LOG.isDebugEnabled()) {
                LOG.log(LogCode.DBG_DEBUG, "[CucRevisionSlave] "+SysTool.getStackTrace(ex));
              }
              lastErrorMessage = ex.getMessage();
            }
          }
        }
        if (s == null) {
          Thread.sleep(reconnectInterval);
        }
      }
      LOG.log(LogCode.SRV_1202, mHost, mPort);
    }
    else {
      LOG.log(LogCode.SRV_1203, mHost, mPort);
    }

    return s;
  }

  /**
   * Connects to the cuc revision master.
   * @return the connected socket
   * @throws IOException if an I/O error occures
   */
  private Socket connect() throws IOException {

    Socket s = new Socket(mHost, mPort);

    try {
      s.setKeepAlive(true);
      if (!s.getKeepAlive()) {
        LOG.log(LogCode.DBG_WARN, "[CucRevisionSlave] could not set KeepAlive to the cuc revision slave socket");
      }
      mObjectInputStream = new ObjectInputStream(s.getInputStream());
    }
    catch (IOException cause) {
      s.close();
      throw cause;
    }

    return s;
  }

  /**
   * Loads all cache files from file system and puts them into the
   * CucPool and in the TreeMap of cache entries.
   * @return the number of cache entries
   */
  private int loadCucRevisionsFromCache() {
    if (mCache != null) {
      LOG.log(LogCode.SRV_1207);
      File[] cacheFiles = mCacheDir.listFiles(CACHE_FILE_FILTER);
      if (cacheFiles != null) {
        for (File file : cacheFiles) {
          try {
            CucSlaveBytes bytes = new CucSlaveBytes(file);
            mCache.put(bytes.getCacheEntry(), file);
          }
          catch(IOException ex) {
            // keep a placeholder entry for the corrupt cache file
            mCache.put(new CacheEntry(file.getName(), 0), file);
            LOG.log(LogCode.SRV_1204, file.getName(), ex.getMessage());
          }
        }

        for (Map.Entry<CacheEntry,File> entry : mCache.entrySet()) {
          try {
            if (entry.getKey().mStatus == Status.OPERATIONAL) {
              CucPool.getInstance().add(new CucSlaveBytes(entry.getValue(),entry.getKey().mRsrBytes),
                                        entry.getKey().mName,
                                        new Revision(entry.getKey().mRevision),
                                        entry.getKey().mStatus,
                                        entry.getKey().mComment);
            }
            else {
              CucPool.getInstance().add(new CucSlaveBytes(entry.getValue()),
                                        entry.getKey().mName,
                                        new Revision(entry.getKey().mRevision),
                                        entry.getKey().mStatus,
                                        entry.getKey().mComment);
            }
            entry.getKey().mRsrBytes = null; // free memory for garbage collection
          }
          catch (CucAlreadyExistsException ex) {
            LOG.log(LogCode.SRV_1204, entry.getKey().mName, ex.getMessage());
          }
          catch (Cuc.InvalidCucException ex) {
            LOG.log(LogCode.SRV_1204, entry.getKey().mName, ex.getMessage());
          }
          catch (MatrixCompatibilityException ex) {
            LOG.log(LogCode.SRV_1204, entry.getKey().mName, ex.getMessage());
          }
        }
      }
      return mCache.size();
    }
    return 0;
  }


 /**
  * Creates new cache files and puts them into the CucPool and the TreeMap
  * of cache entries.
  * @param revisions cache entries to update
  */
  private void updateCache(List<CacheEntry> revisions) throws IOException,
                                                              ClassNotFoundException {
    for (CacheEntry entry : revisions) {
      if (mCache != null) {
        if (entry.mStatus == Status.DELETED) {
          File file = mCache.remove(entry);
          if (file != null) {
            CucSlaveBytes b = new CucSlaveBytes(file);
            CacheEntry e = b.getCacheEntry();
            CucPool.getInstance().remove(e.mStatus,
                                         entry.mName,
                                         new Revision(entry.mRevision));
            file.delete();
          }
        }
        else {
          File oldCacheFile = mCache.get(entry);
          CacheEntry oldCacheEntry = null;
          if (oldCacheFile != null) {
            CucSlaveBytes oldBytes = new CucSlaveBytes(oldCacheFile);
            oldCacheEntry = oldBytes.getCacheEntry();
          }
          // Don't rewrite entries equal to the cached ones.
          if (oldCacheEntry == null
              || oldCacheEntry.mStatus != entry.mStatus
              || !Arrays.equals(oldCacheEntry.mRsrBytes, entry.mRsrBytes)) {
            File newCacheFile = File.createTempFile(CACHE_PREFIX, CACHE_POSTFIX, mCacheDir);
            ObjectOutputStream out = null;
            try {
              out = new ObjectOutputStream(new FileOutputStream(newCacheFile));
              entry.writeExternal(out);
            }
            finally {
              if (out != null) out.close();
            }
            try {
              CucPool.getInstance().update(new CucSlaveBytes(newCacheFile),
                                           entry.mName,
                                           new Revision(entry.mRevision),
                                           entry.mStatus,
                                           entry.mComment);
            }
            catch (Cuc.InvalidCucException ex) {
              LOG.log(LogCode.SRV_1210, entry.mName, entry.mRevision, ex.getMessage());
            }
            catch (MatrixCompatibilityException ex) {
              LOG.log(LogCode.SRV_1210, entry.mName, entry.mRevision, ex.getMessage());
            }
            mCache.put(entry, newCacheFile);
            if (oldCacheFile != null) oldCacheFile.delete();
          }
        }
      }
      else {
        try {
          CucPool.getInstance().update(new CucSlaveBytes(null,entry.mRsrBytes),
                                       entry.mName,
                                       new Revision(entry.mRevision),
                                       entry.mStatus,
                                       entry.mComment);
        }
        catch (Cuc.InvalidCucException ex) {
          LOG.log(LogCode.SRV_1210, entry.mName, entry.mRevision, ex.getMessage());
        }
        catch (MatrixCompatibilityException ex) {
          LOG.log(LogCode.SRV_1210, entry.mName, entry.mRevision, ex.getMessage());
        }
      }
    }
  }

  /**
   * Clears not existing cache elements out of all cache elements.
   * @param revisions list of all actual cache elements
   */
  private void clearOutdatedCacheEntries(List<CacheEntry> revisions) {
    if (mCache != null) {
      // clear entries
      for (Iterator<CacheEntry> i = mCache.keySet().iterator(); i.hasNext();) {
        CacheEntry cacheEntry = i.next();
        if (!revisions.contains(cacheEntry)) {
          CucPool.getInstance().remove(cacheEntry.mStatus, cacheEntry.mName, new Revision(cacheEntry.mRevision));
          i.remove();
        }
      }
      // clear cache files
      File[] cacheFiles = mCacheDir.listFiles(CACHE_FILE_FILTER);
      if (cacheFiles != null) {
        for (File file : cacheFiles) {
          if (!mCache.containsValue(file)) file.delete();
        }
      }
    }
  }

  /**
   * Stores the properties values in the '<code>slaveCache.xml</code>' in the cache
   * directory.
   * @param props the properties to store
   * @throws IOException if an I/O error occurs
   */
  private void saveCacheProps(Properties props) throws IOException {
    if (props != null) {
      File propsFile = new File(mCacheDir, PROPS_FILENAME);
      FileOutputStream fout = new FileOutputStream(propsFile);
      try {
        props.storeToXML(fout, "LocalVarMemory configuration");
      }
      catch(Throwable ex) {
        LOG.log(LogCode.DBG_ERROR,
                "[CucRevisionSlave] error saving properties file ["+ propsFile.getAbsolutePath()+ "]\n"+ SysTool.getStackTrace(ex));
      }
      finally {
        fout.close();
      }
    }
  }

  /**
   * Loads the properties of the '<code>slaveCache.xml</code>' in the cache directory.
   * @return the stored properties or <code>null</code> if the <code>slaveCache.xml</code>
   *         was not found
   * @throws IOException if an I/O error occurs
   */
  private Properties loadCacheProps() throws IOException {
    Properties props = null;
    File propsFile = new File(mCacheDir, PROPS_FILENAME);
    if (propsFile.exists()) {
      FileInputStream fin = new FileInputStream(propsFile);
      try {
        props = new Properties();
        props.loadFromXML(fin);
      }
      finally {
        try {
          fin.close();
        }
        catch (IOException ignore) {
        }
      }
    }
    return props;
  }

  /**
   * Sets a cache properties value.
   * @param key  the key of value to set
   * @param value the value to set; if the value is <code>null</code>,
   *              then the value is removed from properties
   */
  private void setCacheProp(String key, String value) {
    assert(key != null);

    if (mCacheDir != null) {
      if (mCacheProps == null) {
        mCacheProps = new Properties();
      }

      if (value != null) {
        mCacheProps.setProperty(key,value);
      }
      else {
        mCacheProps.remove(key);
      }
    }
  }

  /**
   * Checks version in configuration file and migrates cache automatically.
   */
  private void checkVersionAndMigrate() throws ClassNotFoundException {
    int version = 1;
    if (mCacheProps != null) {
      // read version from file
      String versionStr = mCacheProps.getProperty(KEYNAME_VERSION,"1");
      version = Integer.parseInt(versionStr);
    }

    if (version < 2) {
      convertVersion1To2();
    }
  }

  /**
   * Converts the cache files from version 1 to version 2.
   */
  private void convertVersion1To2() throws ClassNotFoundException {
    if (LOG.isDebugEnabled()) {
      LOG.log(LogCode.DBG_DEBUG, "[CucRevisionSlave] converting cache files from version 1 to 2...");
    }

    // read all cache entries
    File[] cacheFiles = mCacheDir.listFiles(CACHE_FILE_FILTER);
    if (cacheFiles != null) {
      for (File file : cacheFiles) {
        File cacheFile = new File(mCacheDir,file.getName());
        File tmpFile = new File(mCacheDir,file.getName()+".tmp");
        if (tmpFile.exists()) {
          throw new IllegalStateException("The file "+tmpFile+" already exists. Please move away.");
        }
        File v1File= new File(mCacheDir, file.getName()+".v1");
        if (v1File.exists()) {
          throw new IllegalStateException("The file "+v1File+" already exists. Please move away.");
        }
        try {
          FileInputStream fin = new FileInputStream(cacheFile);
          ObjectInputStream in;
          try {
            in = new ObjectInputStream(fin);
          }
          catch(IOException ex) {
            fin.close();
            throw ex;
          }
          try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmpFile));
            try {
              out.writeObject(in.readObject()); // name
              out.writeInt(in.readInt()); // revision
              out.writeObject(in.readObject()); // rsr
              TrxData.writeExternalNullable(out,TrxData.readExternalNullable(in));
              TrxData.writeExternalNullable(out,TrxData.readExternalNullable(in));
              out.writeInt(in.readInt()); // status
              out.writeObject(""); // write comment
            }
            finally {
              out.close();
            }
          }
          finally {
            in.close();
          }
        }
        catch(FileNotFoundException ex) {
          throw new IllegalStateException(ex.getMessage());
        }
        catch(IOException ex) {
          throw new IllegalStateException(ex.getMessage());
        }
        cacheFile.renameTo(v1File);
        tmpFile.renameTo(cacheFile);
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.log(LogCode.DBG_DEBUG, "[CucRevisionSlave] finished converting cache files from version 1 to 2");
    }
  }

  /**
   * Terminates this instance..
   * @see #interrupt()
   */
  private void terminate() {
    interrupt();
    disconnect();

    try {
      join();
    }
    catch(InterruptedException  ex) {
      throw new RuntimeException(ex);
    }
  }

  private void disconnect() {
    synchronized(mSocketLock) {
      if (mSocket != null) {
        try {
          mSocket.close();
          mSocket = null;
          mObjectInputStream = null;
        }
        catch(IOException ex) {
          LOG.log(LogCode.DBG_ERROR, "[CucRevisionSlave] while disconnecting: " + SysTool.getMessageOrStackTrace(ex));
        }
      }
    }
  }
}
