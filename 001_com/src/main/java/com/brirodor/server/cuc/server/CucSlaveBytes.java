/*
 * Supplies cuc byte content either from bytes held in memory or by deserializing a CacheEntry from
 * a cache file. When a file exists, held bytes are handed out once and then dropped, so later
 * reads go to the file.
 */
package com.brirodor.server.cuc.server;

import com.brirodor.server.cuc.pool.CucBytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Implementation of CucBytes for the cuc revision slaves.
 */
class CucSlaveBytes implements CucBytes {

  private final File mCacheFile;
  private byte mBytes[];

  CucSlaveBytes(File cacheFile, byte bytes[]) {
    mCacheFile = cacheFile;
    mBytes = bytes;
  }

  CucSlaveBytes(File cacheFile) {
    mCacheFile = cacheFile;
    mBytes = null;
  }

  public synchronized byte[] getBytes() throws IOException {
    if (mBytes == null) {
      return getCacheEntry().mRsrBytes;
    }
    else {
      // With a cache file, the held bytes are released here so the next call rereads them through
      // getCacheEntry.
      byte[] backup = mBytes;
      // without a cache file there is nothing to read the bytes again from
      if (mCacheFile != null) mBytes = null;
      return backup;
    }
  }

  /**
   * Each call reopens the file and reads a whole CacheEntry; a ClassNotFoundException is rethrown
   * as IOException.
   */
  CacheEntry getCacheEntry() throws FileNotFoundException,
                                    IOException {
    CacheEntry cacheEntry = null;
    ObjectInputStream in = null;
    FileInputStream fileIn = null;
    try {
      fileIn = new FileInputStream(mCacheFile);
      in = new ObjectInputStream(fileIn);
      cacheEntry = new CacheEntry();
      try {
        cacheEntry.readExternal(in);
      }
      catch(ClassNotFoundException ex) {
        throw new IOException(ex.getMessage());
      }
    }
    finally {
      // Closing the object stream also closes the file stream, which is closed alone only if the
      // ObjectInputStream constructor failed.
      if (in != null) in.close();
      else if (fileIn != null) fileIn.close();
    }
    return cacheEntry;
  }

  public synchronized void deleteBytes() {
    if (mCacheFile != null) mBytes = null;
  }
}
