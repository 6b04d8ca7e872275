/*
 * Stores fixed-length variable values on disk and keeps an in-memory key index of them. An index
 * file in the last configured directory holds one record per variable with its key and location,
 * and the values sit in per-path data files listed in mFile. The constructor checks stored
 * settings against the configuration, rebuilds mCache and mIndexList from the index file and opens
 * the data files. After that, get and put pass through getBytes and putBytes to
 * readLocalVarFromFile and setLocalVarBytes, all under mLock. Optional ReuseUpdater threads put
 * old variables into mOutdated so that new writes take over their slots, and reorg moves each
 * path's last records into those slots and truncates the files; close stops these threads before
 * it releases the files.
 */
package com.brirodor.server.provider.localvar.cache;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.process.AbstractProcess;
import com.brirodor.server.process.ProcessException;
import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.server.provider.localvar.AbstractLocalVarProvider;
import com.brirodor.server.provider.localvar.LocalVarException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All state that reads and writes touch (mCache, mIndexList, mOutdated, mDataSize, mFile and the
 * open files) is changed only while mLock is held, except during construction.
 */
public class LocalVarCacheProvider extends AbstractLocalVarProvider {
    private static final Logger             LOG                 = Logger.getLogger(LocalVarCacheProvider.class);

    /**
     * The index file and the XML properties file both live in mDataPath[mMaxPath], the directory
     * after the data paths.
     */
    private static final String             INDEX_FILENAME      = "localvar.idx";
    private static final String             PROPS_FILENAME      = "localvar.xml";
    private static final String             KEYNAME_PROPERTIES  = "Properties";
    private static final String             KEYNAME_LOCALVARLEN = "LocalVarLen";
    private static final String             KEYNAME_ENTRIESPERFILE= "EntriesPerFile";
    private static final String             KEYNAME_MAXPATH     = "MaxPath";
    private static final String             KEYNAME_KEYLEN      = "KeyLen";
    private static final String             KEYNAME_HASHCODE    = "HashCode";
    /**
     * The prefix, two ints and the postfix make the header that getHeader writes at the start of
     * every data file from index version 2 on: 4 + 4 + 4 + 4 = 16 bytes.
     */
    private static final byte[]             DATA_HEADER_PREFIX  = new byte[] { 'D', 'a', 't', 'a' };
    private static final byte[]             DATA_HEADER_POSTFIX = new byte[] { '*', '*', '*', '*' };

    /**
     * This is the number of index records read per chunk while loading, so a chunk takes BUFSIZE
     * times the record length bytes of memory.
     */
    private static int                      BUFSIZE             = 100000;

    /**
     * Index version 3 stores an 8-byte timestamp after each value in the data files, which adds
     * these bytes to the record length.
     */
    private static int                      DATE_AS_LONG_LEN    = 8;


    /**
     * This maps each key string to its variable. As a TreeMap it keeps keys sorted, which gives
     * transferPool its key ranges. close sets it to null.
     */
    private TreeMap<String, LocalVarObject> mCache = new TreeMap<String, LocalVarObject>();

    // outdated (reusable) variables per path index; shared with the reuse worker threads and only accessed under mLock
    private volatile TreeMap<Integer, TreeSet<LocalVarObject>> mOutdated = new TreeMap<Integer, TreeSet<LocalVarObject>>();

    // Reuse properties
    private Scheduler 					mReuseScheduler 	= null;
    private ReuseProcess 				mReuseProcess 		= null;
    private String 						mReuseTime 			= null; 
    private int 						mReuseThreads 		= 0;
    /**
     * This is the pause between ReuseUpdater passes. It is set to 0 when ReuseTime is configured,
     * and then each updater makes one pass and ends.
     */
    private long 						mReuseSleepSeconds 	= 5;
    private long 						mDaysInCache 		= 1;
    /**
     * This is the most entries one ReuseUpdater scans per pass; 0 means its whole slice.
     */
    private int 						mReuseEntryCount 	= 0;

    private final Lock 					mLock 				= new ReentrantLock();

    /**
     * This is the fixed byte length of every stored value. putBytes rejects longer data and
     * setLocalVarBytes rejects any other length.
     */
    private final int                       mLocalVarLen;
    /**
     * This counts the variables in the index; it goes up on appends and down in removeLocalVar,
     * and a reused slot leaves it unchanged.
     */
    private int                             mSize               = 0;                                                             // entries
    private LocalVarCacheIndexHeader        mHeader             = null;
    /**
     * This is the byte offset of the first record in each data file: the header length (16) from
     * version 2 on, otherwise 0.
     */
    private long                            mFirstOffset        = 0;
    private final int                       mEntriesPerFile;
    private Properties                      mLocalVarProperties = null;
    private File                            mAbstractFile       = null;
    private RandomAccessFile                mIndexFile;
    private List<Vector<LocalVarCacheFileEntry>> mFile               = null;                                                                // mFile.get(path index).get(file index)
    private final String[]                  mDataPath;
    /**
     * For each data path, this counts the variables stored there, which is also the next free
     * index for an append on that path.
     */
    private final int[]                     mDataSize;
    /**
     * This is the number of data paths; mDataPath has one more entry, the index directory.
     */
    private final int                       mMaxPath;
    private final int                       mKeyLen;
    private LocalVarCacheBackup             mBackup             = null;
    /**
     * This is mLocalVarLen spaces, appended by put so that short strings reach full length before
     * being cut.
     */
    private final String                    mLocalVarFiller;

    /**
     * This holds the variables in the same order as their records in the index file.
     * removeLocalVar relies on its last element being the record at the end of the file.
     */
    private final LinkedList<LocalVarObject> mIndexList            = new LinkedList<LocalVarObject>();
    // Reorganization properties
    private final Scheduler 			mReorgScheduler;
	private String 						mReorgTime 			= null;

    /**
     * Any ConfigurationException or RuntimeException thrown after the outer try begins first calls
     * close(), so files opened and threads started up to then are released.
     */
    public LocalVarCacheProvider(Configuration pConf) throws ConfigurationException, InterruptedException {
        super(pConf);
        final boolean debugEnabled = LOG.isDebugEnabled(); 
        final boolean traceEnabled = LOG.isTraceEnabled();

        if (debugEnabled) LOG.log (LogCode.DBG_DEBUG, mSection + " - initializing...");

        // init ini values
        LocalVarCacheIni ini = new LocalVarCacheIni(pConf);

        setCharset(ini.getLocalVarCharset());
        mLocalVarLen    = ini.getLocalVarLen();
        // The filler is built once here, so put only has to concatenate and cut.
        mLocalVarFiller = SysTool.newString(' ', mLocalVarLen);
        mKeyLen         = ini.getKeyLen();
        mEntriesPerFile = ini.getEntriesPerFile();
        mDataPath       = ini.getDataPath();
        LocalVarObject localVarObj = ini.getLocalVarObject();

        // The last configured directory is the index directory, so with three directories there
        // are two data paths, 0 and 1.
        mMaxPath        = mDataPath.length - 1;

        // One outdated set is created per data path, each ordered by
        // LocalVarObjectIndexComparator, so first() is the lowest index on that path.
        mDataSize = new int[mMaxPath];
        for (int i = 0; i < mMaxPath; i++) {
            mDataSize[i] = 0;
            mOutdated.put(i, new TreeSet<LocalVarObject>(new LocalVarObjectIndexComparator()));
        }

        mReuseThreads 		= ini.getReuseThreads();
        mReuseSleepSeconds 	= ini.getReuseSleepSeconds();
        mReuseTime         	= ini.getReuseTime();
        mReuseEntryCount 	= ini.getReuseEntryCount();
        mDaysInCache 		= ini.getDaysInCache();
        mReorgTime = ini.getReorgTime();

        final int hashCode  = localVarObj.getLocalVarTypeHashCode();

        try {

        // -- begin load index and check -------------------------------------------------------------------------------------------
        try {
            // Only the index directory is created here. Data directories are left to the file
            // entries that open them.
            createPath(mDataPath[mMaxPath]);

            // A missing properties file yields null and skips the check. A present one must match
            // each key it holds, and checkConfiguration failures are rewrapped as
            // ConfigurationException.
            if ((mLocalVarProperties = loadConfiguration()) != null)
                try {
                    checkConfiguration(mLocalVarProperties, hashCode);
                } catch (LocalVarException e) {
                    throw new ConfigurationException("Configuration parameter does not match given arguments: " + e.getMessage());
                }

            mAbstractFile = new File(mDataPath[mMaxPath], INDEX_FILENAME);
            // Mode "rw" creates the index file if it is absent, so a first start sees an empty
            // file.
            mIndexFile = new RandomAccessFile(mAbstractFile, "rw");

            try {
                // index file header
                mHeader = new LocalVarCacheIndexHeader(mIndexFile);

            } catch (LocalVarException e) {
                // An unreadable header is tolerated only for an empty file. mHeader then stays
                // null and a fresh header is written further down.
                if (mAbstractFile.length() > 0) {
                    throw new ConfigurationException(e.getMessage());
                }
            }

            // build index from an index file content, check for duplicates
            if (mHeader != null) {
                if (debugEnabled) LOG.log(LogCode.DBG_DEBUG, mSection + " - index header version: " + mHeader.mVersion);

                // Reuse threads and reorg are turned off before anything starts for indexes below
                // version 4, and a warning is logged only if they had been configured.
                if (mHeader.mVersion < 4) {
                    if (mReuseThreads > 0) {
                    	mReuseThreads = 0;
                    	LOG.log(LogCode.DBG_WARN, mSection + " - reuse functionality can only be used for LocalVarCache version 4 or higher. Current version is "+mHeader.mVersion);
                    }
                    if (mReorgTime != null) {
                    	mReorgTime = null;
                    	LOG.log(LogCode.DBG_WARN, mSection + " - reorg functionality can only be used for LocalVarCache version 4 or higher. Current version is "+mHeader.mVersion);
                    }
                }

                // Version 1 headers carry no settings, so only version 2 and later are compared.
                // All mismatches are collected in buf and reported in one exception.
                if (mHeader.mVersion > 1) {
                    StringBuilder buf = new StringBuilder();

                    // check arguments with index, file backed arguments have to match with the index
                    if (mHeader.mLocalVarLen != mLocalVarLen) {
                        buf.append("local variable length (").append(mHeader.mLocalVarLen).append(") does not match with given argument (").append(mLocalVarLen).append(")\n");
                    }
                    if (mHeader.mEntriesPerFile != mEntriesPerFile) {
                        buf.append("local variable entries per file (").append(mHeader.mEntriesPerFile).append(") does not match with given argument (").append(mEntriesPerFile).append(")\n");
                    }
                    if (mHeader.mMaxPath != mMaxPath) {
                        buf.append("local variable path count (").append(mHeader.mMaxPath).append(") does not match with given argument (").append(mMaxPath).append(")\n");
                    }

                    if (debugEnabled) {
                        LOG.log(LogCode.DBG_DEBUG, mSection + " - version 2 index header LocalVarLen: " + mHeader.mLocalVarLen
                            + ", EntriesPerFile: " + mHeader.mEntriesPerFile + ", MaxPath: " + mHeader.mMaxPath);
                    }

                    // Key length and object type hash code are stored only from version 3 on.
                    if (mHeader.mVersion > 2) {

                        if (mHeader.mKeyLen != mKeyLen) {
                            buf.append("local variable key length (").append(mHeader.mKeyLen).append(") does not match with given argument (").append(mKeyLen).append(")\n");
                        }
                        if (mHeader.mHashCode != hashCode) {
                            buf.append("local variable object hash code does not match: ").append(mHeader.mHashCode).append(" != ").append(hashCode);
                        }

                        if (debugEnabled) {
                            LOG.log(LogCode.DBG_DEBUG, mSection + " - version 3 index header KeyLen: " + mHeader.mKeyLen + ", index header HashCode: "
                                + mHeader.mHashCode);
                        }
                    }

                    if (buf.length() > 0) {
                        throw new ConfigurationException(buf.toString());
                    }
                }

                // read the index file in chunks of BUFSIZE objects into the index
                final int localVarObjectLen = localVarObj.getRequiredSpace(mKeyLen, mHeader.mVersion);                
                // The buffer size is a whole multiple of the record length, so a full read ends on
                // a record boundary.
                final int buflen = BUFSIZE * localVarObjectLen;

                final byte[] buf = new byte[buflen];
                int bytesInBuf;

                int indexIdx = 0;
                // This is the file position just after the header, where the first record starts;
                // the positions of the records in a chunk are counted from here.
                long indexPos = mIndexFile.getFilePointer(); 

                if (debugEnabled) LOG.log (LogCode.DBG_DEBUG, mSection + " - starting build of index and duplicate check...");
                // read returns -1 at end of file, which ends the loop. An EOFException raised
                // anywhere in this block is caught below and ignored, and loading simply stops
                // there.
                while ((bytesInBuf = mIndexFile.read(buf, 0, buflen)) > 0) {
                    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(buf, 0, bytesInBuf));

                    long bufIdx = 0;
                    LocalVarObject localVarObject = null;

                    // read all entries from the chunk
                    while ((localVarObject = localVarObj.newInstance(dataInputStream, mKeyLen, mHeader.mVersion)) != null) {

                        final int pathIdx  = localVarObject.getPathIndex(mMaxPath);
                        final int dataIdx  = localVarObject.getIndex();

                        // The record's byte position is the chunk start plus its number in the
                        // chunk times the record length; with 40-byte records, the third record of
                        // a chunk at P is at P + 80.
                        localVarObject.setPosition(indexPos + (bufIdx * localVarObjectLen));

                        // check duplicates
                        if (traceEnabled) {
                            LocalVarObject l = mCache.get(localVarObject.getKeyAsString());
                            if (l != null) { // duplicate - same key, but maybe another index entry
                                LOG.log(LogCode.DBG_TRACE, " :: " + mSection + " duplicate entry: '" + localVarObject + "'"
                                    + ((dataIdx != l.getIndex()) ? " with different DAT access" : ""));
                            }
                        }

                        // add to cache
                        mIndexList.addLast(localVarObject);
                        // A duplicate key replaces the earlier object in mCache, but both stay in
                        // mIndexList and both count in mSize and mDataSize.
                        mCache.put(localVarObject.getKeyAsString(), localVarObject);

                        // count entries per data path
                        mDataSize[pathIdx]++;

                        // mSize counts records read, duplicates included.
                        mSize++;
                        bufIdx++;

                        if(debugEnabled) {
                        	if (mSize % 100000 == 0) LOG.log(LogCode.DBG_DEBUG, mSection + " - index entry " + mSize + " read");
                        }
                    }

                    dataInputStream.close();
                    indexPos = mIndexFile.getFilePointer();
                }

                if(debugEnabled) LOG.log(LogCode.DBG_DEBUG, mSection + " - finished build of index and duplicate check (" + mSize + " entries read)");

                if (traceEnabled) {
                	// This check runs only at trace level. Any Throwable is caught and logged, so
                	// it cannot stop startup.
                	try {
                		LOG.log(LogCode.DBG_TRACE, " :: " + mSection + " - starting index check...");
                		// check index 
                		TreeSet<LocalVarObject> varSet = new TreeSet<LocalVarObject>(new LocalVarObjectIndexComparator());
                		// The TreeSet orders entries by path then index. Two variables with the
                		// same path and index compare equal, so only one of them is kept.
                		varSet.addAll (mCache.values());
                    	Iterator<LocalVarObject> it = varSet.iterator();

                    	// The expected index restarts at -1 for each path, so every path should
                    	// begin at 0; indices 0, 1, 3 log a gap between 1 and 3.
                    	int currentPath = -1;
                    	long index = -1;
                    	while (it.hasNext()) {
                    		final LocalVarObject obj = it.next();

                    		if (obj.getPathIndex(mMaxPath) != currentPath) {
                    			currentPath = obj.getPathIndex(mMaxPath);
                    			index = -1;
                    		}

                    		final long indexIn = obj.getIndex();
                    		// check gap
                    		if (indexIn != index + 1) {
                    			LOG.log(LogCode.DBG_TRACE, " :: " + mSection + " - index check - there is a gap between "+index+" and "+indexIn);
                    		}

                    		index = indexIn;
                    	}
                	} catch (Throwable t) {
                		LOG.log(LogCode.DBG_TRACE, " :: " + mSection + " - finished index check - "+t.getMessage());
                	} finally {
                		LOG.log(LogCode.DBG_TRACE, " :: " + mSection + " - finished index check");
                	}
                }

            } // END if(mHeader != null)
        } catch (EOFException e) {
            // ignored
        } catch (FileNotFoundException e) {
            throw new ConfigurationException("cannot open index file for writing: " + e.getMessage());
        } catch (IOException e) {
            throw new ConfigurationException("cannot open index file for writing: " + e.getMessage());
        } catch (LocalVarException e) {
            throw new ConfigurationException(e.getMessage());
        }

        // write new header
        if (mHeader == null) {
            // A new index gets a header built from the current settings, which the version checks
            // compare against on later starts.
            mHeader = new LocalVarCacheIndexHeader(mLocalVarLen, mEntriesPerFile, mMaxPath, mKeyLen, hashCode);

            try {
                mHeader.write(mIndexFile);
            } catch (LocalVarException e) {
                throw new ConfigurationException(e.getMessage());
            }
        }

        // preset offset of files according to the index header
        try {
            // getHeader(0, 0) only supplies the header length; every data file header has the same
            // size whatever its path and file index.
            mFirstOffset = mHeader.mVersion > 1 ? getHeader(0, 0).length : 0;
        } catch (IOException e) {
            throw new ConfigurationException(SysTool.getStackTrace(e));
        }

        // list of files for each path the DAT
        mFile = new ArrayList<Vector<LocalVarCacheFileEntry>>(mMaxPath);
        // This holds one list per data path; LocalVarCacheFileEntry objects are opened for
        // existing data below, and setLocalVarBytes adds new ones when a file fills.
        for (int pathIdx = 0; pathIdx < mMaxPath; pathIdx++)
            mFile.add(new Vector<LocalVarCacheFileEntry>(5, 5));

        // -- begin opening data files (preloading, buffering files) -------------------------------------------------------------------------
        if (mSize > 0) {
            if (debugEnabled) LOG.log(LogCode.DBG_DEBUG, mSection + " - starting opening data files...");
            int fileCount = 0;

            // walk through paths to find local data files
            for (int pathIdx = 0; pathIdx < mMaxPath; pathIdx++) {
                // The file count is the entry count divided by entries per file, rounded up: 2500
                // entries at 1000 per file gives 2, and since 2000 < 2500 it becomes 3.
                int f = mDataSize[pathIdx] / mEntriesPerFile;
                if (f * mEntriesPerFile < mDataSize[pathIdx]) f++;

                for (int i = 0; i < f; i++) {
                    try {
                        // Each file entry gets the expected header for its path and file index.
                        mFile.get(pathIdx).add(new LocalVarCacheFileEntry(mDataPath[pathIdx], i, mEntriesPerFile, getHeader(pathIdx, i)));
                        fileCount++;
                    } catch (LocalVarException e) {
                        throw new ConfigurationException(e.getMessage());
                    } catch (IOException e) {
                        throw new ConfigurationException(e.getMessage());
                    }
                }
            }
            if(debugEnabled) LOG.log(LogCode.DBG_DEBUG, mSection + " - finished opening data files (opened " + fileCount + " files)");
        }

        // Check to see if there is backup configured
        mBackup = LocalVarCacheBackup.getInstance(localVarObj, ini.getBackupCfg(), mKeyLen, mLocalVarLen, mHeader.mVersion);

        if (traceEnabled) {
            // dump all values
            try {
                for (LocalVarObject localVarObject : mCache.values()) {
                    LOG.log(LogCode.DBG_TRACE, " :: " + mSection + " - Index: " + localVarObject.getPathIndex(mMaxPath) + "," + localVarObject);
                    LOG.log(LogCode.DBG_TRACE, " :: " + mSection + " - Value: " + new String(getLocalVarBytes(localVarObject)));
                }
            } catch (LocalVarException e) {
                throw new ConfigurationException(e.getMessage());
            }
        }

        // ReuseProcess is created only when reuse threads are configured and the index version
        // allows it.
        if(mReuseThreads > 0) {
        	mReuseProcess = new ReuseProcess();
        	if(mReuseTime != null) {
        		if(mReuseSleepSeconds > 0) {
                	// With a schedule, each run must end, so the sleep is set to 0 and each
                	// updater makes one pass per scheduled run.
                	mReuseSleepSeconds = 0;
                	LOG.log(LogCode.DBG_WARN, mSection + " - running with ReuseTime, ignoring ReuseSleepSeconds");
                }
        		try {
        			SchedulerConfiguration schedulerCfg = new SchedulerConfiguration (mSection + "/Reuse");
        			try {
						schedulerCfg.setScheduleTimes (mReuseTime);
					} catch (ConfigurationException e) {
						throw new ConfigurationException (String.format("invalid parameter '%s' in [%s]: %s", "ReuseTime", mSection, e.getMessage()));
					}
        			schedulerCfg.setThreadPriority (Thread.MIN_PRIORITY);
        			// The scheduler calls ReuseProcess.process, which restarts the updater threads
        			// on each scheduled time.
        			mReuseScheduler = new Scheduler (schedulerCfg, mReuseProcess);
        			mReuseScheduler.start();
        		} catch (SchedulerException e) {
        			throw new ConfigurationException(e.getMessage());
            	}
        	} else {
        		// Without a schedule, the updater threads are started once here and loop with
        		// mReuseSleepSeconds between passes until close stops them.
        		mReuseProcess.start();
        	}
        }

        // mReorgTime is null when not configured or when it was cleared for an index below version
        // 4.
        if(mReorgTime != null) {
        	try {
    			SchedulerConfiguration schedulerCfg = new SchedulerConfiguration (mSection + "/Reorg");
    			try {
					schedulerCfg.setScheduleTimes (mReorgTime);
				} catch (ConfigurationException e) {
					throw new ConfigurationException (String.format("invalid parameter '%s' in [%s]: %s", "ReorgTime", mSection, e.getMessage()));
				}
    			schedulerCfg.setThreadPriority (Thread.MIN_PRIORITY);
    			// ReorgProcess.process calls reorg, which holds mLock for the whole
    			// reorganisation.
    			mReorgScheduler = new Scheduler (schedulerCfg, new ReorgProcess());
    			mReorgScheduler.start();
    		} catch (SchedulerException e) {
    			throw new ConfigurationException(e.getMessage());
        	}
        } else {
        	mReorgScheduler = null;
        }

        if(debugEnabled) {
        	LOG.log(LogCode.DBG_DEBUG, mSection + " - initialization finished");
        }
        } catch (ConfigurationException e) {
            // close() must run before rethrowing, since threads or schedulers may already be
            // running and files may be open.
            close();
            throw e;
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    @Override
    public String get(String pKey) throws LocalVarException, InterruptedException {
        mPerformanceCounterRead.start();

        // trim2Null turns a stored value of only padding into null; an unknown key also gives
        // null.
        String v = SysTool.trim2Null(bytes2String(getBytes(pKey)));

        mPerformanceCounterRead.stop();
        return v;
    }

    @Override
    public byte[] getBytes(String pKey) throws LocalVarException, InterruptedException {
        // A null key gives null without taking the lock.
        if (pKey == null) return null;

        byte[] ret = null;

        // lockInterruptibly lets a waiting reader give up with InterruptedException, for example
        // when updater threads are stopped.
        mLock.lockInterruptibly();
        try {
            LocalVarObject o = mCache.get(pKey);

            if (o != null) {
                ret = getLocalVarBytes(o);
            }
        } finally {
        	mLock.unlock();
        }

        return ret;
    }

    @Override
    public void put(String pKey, String pData) throws LocalVarException, InterruptedException {
        if (pData == null) return;

        mPerformanceCounterWrite.start();

        // The string is padded with spaces and cut to mLocalVarLen characters; the length checks
        // in putBytes then apply to the encoded bytes.
        putBytes(pKey, string2Bytes((pData + mLocalVarFiller).substring(0, mLocalVarLen)));

        mPerformanceCounterWrite.stop();
    }

    @Override
    public void putBytes(String pKey, byte[] pData) throws LocalVarException, InterruptedException {
        // Null keys and null data are ignored and nothing is written.
        if (pKey == null || pData == null) return;

        // Shorter data passes this check but is rejected after setLocalVarBytes, which needs
        // exactly mLocalVarLen bytes.
        if (pData.length > mLocalVarLen) throw new LocalVarException("value is too long " + pData.length + ">" + mLocalVarLen + " bytes");

        // The lookup here and the one repeated in setLocalVarBytes run under the same lock hold,
        // so no other write can add or remove the key between them.
        mLock.lockInterruptibly();
        try {
        	LocalVarObject o = mCache.get(pKey);

        	if (o == null) {
        		// new LocalVar
        		if (mKeyLen == 0) {
        			// LongObj, key is parsed from the string - numeric values expected
        			try {
        				// With key length 0 the objects are LocalVarLong, so the key must parse as
        				// a number.
        				o = new LocalVarLong(pKey);
        			} catch (NumberFormatException e) {
        				throw new LocalVarException("invalid key '" + pKey + "': only numeric keys are expected for LocalVarObject = LocalVarLong");
        			}
        		} else {
        			// StringObj, key is given
        			if (mKeyLen > 0 && pKey.length() > mKeyLen) throw new LocalVarException("invalid key '" + pKey + "': key is too long " + pKey.length()
                        + ">" + mKeyLen + "");
        			// A negative mKeyLen skips the length check, since only values above 0 limit
        			// the key.
        			o = new LocalVarString(pKey);
        		}
        	}

        	// setLocalVarBytes returns false for a length other than mLocalVarLen and also for a
        	// null object or a closed cache.
        	if (!setLocalVarBytes(o, pData)) throw new LocalVarException("value is too short " + pData.length + "<" + mLocalVarLen + " bytes");
        } finally {
        	mLock.unlock();
        }
    }

    @Override
    public String getLocalVarProperties() {
        // Only the free-form properties text is returned, not the stored settings next to it.
        return mLocalVarProperties == null ? null : mLocalVarProperties.getProperty(KEYNAME_PROPERTIES);
    }

    @Override
    public void setLocalVarProperties(String pData) {
        // Each call rewrites the settings keys from the current configuration and header, then
        // saves the whole file. A null pData removes the free-form text.
        if (mLocalVarProperties == null) mLocalVarProperties = new Properties();

        if (mLocalVarProperties != null) {
            mLocalVarProperties.setProperty(KEYNAME_LOCALVARLEN, Long.toString(mLocalVarLen));
            mLocalVarProperties.setProperty(KEYNAME_ENTRIESPERFILE, Integer.toString(mEntriesPerFile));
            mLocalVarProperties.setProperty(KEYNAME_MAXPATH, Integer.toString(mMaxPath));
            mLocalVarProperties.setProperty(KEYNAME_KEYLEN, Integer.toString(mKeyLen));
            mLocalVarProperties.setProperty(KEYNAME_HASHCODE, Integer.toString(mHeader.mHashCode));
            if (pData != null) {
                mLocalVarProperties.setProperty(KEYNAME_PROPERTIES, pData);
            } else {
                mLocalVarProperties.remove(KEYNAME_PROPERTIES);
            }
            saveConfiguration(mLocalVarProperties);
        }
    }

    @Override
    public int size() {
        // This is read without mLock.
        return mSize;
    }

    @Override
    public void terminate() {
        // The backup is stopped before the files are closed.
        if (mBackup != null) mBackup.terminate();
        if (LOG.isDebugEnabled()) LOG.log (LogCode.DBG_DEBUG, mSection + " terminating '" + mDataPath[mMaxPath] + "'");
        close();
        mPerformanceCounterRead.log();
        mPerformanceCounterWrite.log();
    }

    // -- privates ----------------------------------------------------------------------------------------------------------------------------------

    private Properties loadConfiguration() {
        // props is created before loading, so a file that fails to parse can return a non-null,
        // partly filled or empty Properties that checkConfiguration then checks only for the keys
        // it holds.
        Properties props = null;
        FileInputStream fileInputStream = null;
        try {
            // The properties file sits next to the index file in mDataPath[mMaxPath].
            fileInputStream = new FileInputStream(new File(mDataPath[mMaxPath], PROPS_FILENAME));
            props = new Properties();
            props.loadFromXML(fileInputStream);
        } catch (java.io.FileNotFoundException e) {
            // no properties file yet
        } catch (Throwable t) {
            // ignore
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
        // null here means only that the file could not be opened, typically on a first start.
        return props;
    }

    /**
     * A failed save is only logged and returns false; setLocalVarProperties ignores the result.
     */
    private boolean saveConfiguration(Properties pProps) {
        boolean ret = false;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(new File(mDataPath[mMaxPath], PROPS_FILENAME));
            pProps.storeToXML(fileOutputStream, "LocalVar configuration");
            ret = true;
        } catch (Throwable t) {
            LOG.log(LogCode.DBG_WARN, mSection + " - cannot save " + PROPS_FILENAME + ": " + t.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Throwable t) {
                    // ignore
                }
            }
        }
        return ret;
    }

    /**
     * Absent keys are not checked, and a non-numeric value makes Integer.parseInt throw
     * NumberFormatException instead of LocalVarException.
     */
    private void checkConfiguration(Properties pProps, int pTypeHashCode) throws LocalVarException {
        if (pProps == null) throw new LocalVarException ("cannot work with no properties");

        String s = null;

        if ((s = pProps.getProperty(KEYNAME_LOCALVARLEN)) != null && mLocalVarLen != Integer.parseInt(s))
            throw new LocalVarException("LocalVarLen does not match");
        if ((s = pProps.getProperty(KEYNAME_ENTRIESPERFILE)) != null && mEntriesPerFile != Integer.parseInt(s))
            throw new LocalVarException("EntriesPerFile does not match");
        if ((s = pProps.getProperty(KEYNAME_MAXPATH)) != null && mMaxPath != Integer.parseInt(s))
            throw new LocalVarException("MaxPath does not match");
        if ((s = pProps.getProperty(KEYNAME_KEYLEN)) != null && mKeyLen != Integer.parseInt(s))
            throw new LocalVarException("KeyLen does not match");
        if ((s = pProps.getProperty(KEYNAME_HASHCODE)) != null && pTypeHashCode != Integer.parseInt(s))
            throw new LocalVarException("HashCode does not match");
    }

    /**
     * This sends the properties and then every variable in the key range whose time is at or after
     * the threshold to pTransfer, holding mLock the whole time. It returns how many were sent.
     */
    public int transferPool(LocalVarCacheTransfer pTransfer, Date latestStartTimeToTransfer, boolean deleteTransferredKeys, String lowerKey, String upperKey)
        throws InterruptedException {
        int processed = 0;
        mLock.lockInterruptibly();
        try {
            // Properties go first, so the receiver has them before any variable.
            pTransfer.transferProperties(getLocalVarProperties());

            SortedMap<String, LocalVarObject> sortedMap;

            // subMap and headMap exclude upperKey, while lowerKey is included; with only lowerKey
            // the range runs to the end.
            if (lowerKey != null && upperKey != null) sortedMap = mCache.subMap(lowerKey, upperKey);
            else if (lowerKey != null) sortedMap = mCache.tailMap(lowerKey);
            else if (upperKey != null) sortedMap = mCache.headMap(upperKey);
            else sortedMap = mCache;

            // finalKey marks the last key of the range, so completion is signalled only when
            // iteration got that far.
            String finalKey = sortedMap.isEmpty() ? null : sortedMap.lastKey();

            Map.Entry<String, LocalVarObject> e = null;
            // Without a date the threshold is 0, so only variables with negative times are
            // skipped.
            final long threshold = latestStartTimeToTransfer == null ? 0L : latestStartTimeToTransfer.getTime();
            for (Iterator<Map.Entry<String, LocalVarObject>> it = sortedMap.entrySet().iterator(); it.hasNext();) {
                e = it.next();
                boolean failed = false;
                try {
                    LocalVarObject obj = e.getValue();
                    byte[] localVarBytes = getLocalVarBytes(obj);

                    // A null value is skipped; since continue still runs the finally block, such
                    // an entry can also be removed.
                    if(localVarBytes == null) continue;

                    long startTimeMillis = obj.getTime();
                    if(startTimeMillis < threshold) continue;

                    pTransfer.transferLocalVar(obj, localVarBytes, startTimeMillis);

                    processed++;
                } catch (LocalVarException ex) {
                    failed = true;
                } finally {
                    // Removal is in finally, so with deleteTransferredKeys even skipped entries
                    // leave mCache, failed ones stay; the index and data files are not touched.
                    if (deleteTransferredKeys && !failed) it.remove();
                }
            }
            // transferComplete is sent for an empty range (e is null) or after the loop reached
            // the last key.
            if (e == null || e.getKey().equals (finalKey)) pTransfer.transferComplete();
        } finally {
        	mLock.unlock();
        }

        return processed;
    }

    // -- file related functions --------------------------------------------------------------------------------------------------------------------

    private byte[] getHeader(int pPathIdx, int pFileIdx) throws IOException {
        // This returns null below version 2, which stores data files without headers.
        byte[] ret = null;

        // The layout is "Data", path index, file index, "****"; the ints are big-endian 4 bytes
        // each, for 16 bytes in all.
        if (mHeader.mVersion > 1) {
            ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
            DataOutputStream outStream = new DataOutputStream(bufStream);
            outStream.write(DATA_HEADER_PREFIX);
            outStream.writeInt(pPathIdx);
            outStream.writeInt(pFileIdx);
            outStream.write(DATA_HEADER_POSTFIX);
            ret = bufStream.toByteArray();
        }
        return ret;
    }

    private byte[] getLocalVarBytes(LocalVarObject pLocalVar) throws LocalVarException {
    	// The object's own path index and data index locate its record.
    	return readLocalVarFromFile(pLocalVar, pLocalVar.getPathIndex(mMaxPath), pLocalVar.getIndex());
    }

    private byte[] readLocalVarFromFile(LocalVarObject pLocalVar, int pPathIdx, int pIndex) throws LocalVarException {
        // The file holding an index is its index divided by entries per file, so index 2503 at
        // 1000 per file is file 2.
        LocalVarCacheFileEntry fileEntry = mFile.get(pPathIdx).get(pIndex / mEntriesPerFile);
        try {
        	// Only version 3 stores a timestamp behind each value, so its records are 8 bytes
        	// longer.
        	long recordLen = mLocalVarLen;
        	if (mHeader.mVersion == 3)
        		recordLen = recordLen + DATE_AS_LONG_LEN;

            // Subtracting the file's mOffset gives the record number in the file; with mOffset
            // 2000, index 2503, length 100 and version 3, the seek is 503 * 108 + 16 = 54340.
            fileEntry.mFile.seek((pIndex - fileEntry.mOffset) * recordLen + mFirstOffset);
            byte[] b = new byte[mLocalVarLen];
            fileEntry.mFile.read(b, 0, mLocalVarLen);

            // For version 3 the timestamp is read back into the object, so reading a value also
            // updates its time.
            if (mHeader.mVersion == 3)
            	/*
            	 * version 3 stores the 'start datetime' after each value
            	 */
            	pLocalVar.setTime(fileEntry.mFile.readLong());

            return b;
        } catch (IOException e) {
            throw new LocalVarException("cannot read local variable: " + e.getMessage());
        }
    }

    /**
     * This writes pData for the key of pLocalVar. A new key either takes over the lowest outdated
     * slot on its path or is appended. The data file record, the index record, mCache and the
     * backup are updated in that order. The caller must hold mLock.
     */
    public boolean setLocalVarBytes(LocalVarObject pLocalVar, byte[] pData) throws LocalVarException, InterruptedException {
        LocalVarObject obj = null;
        boolean ret = false;

        try {
            // A closed cache (mCache null) and a value of the wrong length both return false
            // instead of throwing.
            if (pLocalVar == null || pData == null || pData.length != mLocalVarLen || mCache == null) return false;

            // The lookup is by key, so an existing entry is always overwritten in place, even when
            // pLocalVar is a different object.
            obj = mCache.get(pLocalVar.getKeyAsString());

            if (obj == null) {
            	// new object: reuse an outdated slot or append to the last data file
            	boolean reuse = false;
                long   offset = 0;

                // A time below 0 means unset; a set time is kept, so a variable moved by reorg
                // keeps its original start time.
                if (pLocalVar.getTime() < 0) pLocalVar.setTime(System.currentTimeMillis());

                final int pathIdx = pLocalVar.getPathIndex(mMaxPath);

            	// The outdated set is ordered by index, so first() is the lowest outdated slot on
            	// this path.
            	TreeSet<LocalVarObject> outdatedVars = mOutdated.get(pathIdx);

                if (outdatedVars != null && outdatedVars.size() > 0) {
                    // reuse an outdated Index/variable
                    reuse = true;
                    // On reuse, obj holds the displaced variable until it is replaced by pLocalVar
                    // further down, which also sends the reused branch to the file that holds the
                    // slot.
                    obj = outdatedVars.first();
                    outdatedVars.remove(obj);

            		if (LOG.isTraceEnabled()) LOG.log (LogCode.DBG_TRACE, " :: " + mSection + ": reusing ["+obj+"] for ["+pLocalVar+"] on path index " + pathIdx);

                    // take over position and index of the outdated variable
                    pLocalVar.setPosition (obj.getPosition());
                    pLocalVar.setIndex (obj.getIndex());

                    // remove old obj in mIndex, add pLocalVar instead
                    mCache.remove(obj.getKeyAsString());
                    // The new variable goes into the displaced one's place in mIndexList, so the
                    // list still matches the index file order.
                    mIndexList.add(mIndexList.indexOf(obj), pLocalVar);
                    mIndexList.remove(obj);
                } else {
                    // An appended variable gets the current end of the index file as its record
                    // position and the next free index on its path.
                    pLocalVar.setPosition(mIndexFile.length());

                    // next free index on this path
                    pLocalVar.setIndex(mDataSize[pathIdx]);

                    // Add to the end of List
                    mIndexList.add(pLocalVar);
                }

                LocalVarCacheFileEntry lastFileEntry = null;

                final Vector<LocalVarCacheFileEntry> lastFileEntryList = mFile.get(pathIdx);

                // For an append, only the path's last file can have room; for a reuse, the file is
                // the one holding the taken-over index.
                if(obj == null) {
                	// It is a new object
                	if(!lastFileEntryList.isEmpty()) {
                		// There is something already written
                		lastFileEntry =	mFile.get(pathIdx).lastElement();
                	}
                } else {
                	lastFileEntry = lastFileEntryList.get(pLocalVar.getIndex() / mEntriesPerFile);
                }

                // get offset of last (or reused) file
                if (lastFileEntry != null) offset = pLocalVar.getIndex() - lastFileEntry.mOffset;

                // A new data file is opened when the path has none yet or the record number
                // reaches mEntriesPerFile; with 1000 per file and 1000 entries on the path, index
                // 1000 starts file 1 at record 0.
                if (lastFileEntry == null || offset >= mEntriesPerFile) {
                    final int fileIdx = mFile.get(pathIdx).size();
                	lastFileEntry = new LocalVarCacheFileEntry(mDataPath[pathIdx], fileIdx, mEntriesPerFile, getHeader(pathIdx, fileIdx));

                    mFile.get(pathIdx).add(lastFileEntry);

                    offset = 0;
                }

                // The value is written before the index record, so the index record is written
                // only after the data write succeeded.
                writeLocalVarToFile(lastFileEntry, offset, pData, pLocalVar);

                // On reuse this overwrites the outdated variable's index record, and on append it
                // writes at the old end of the file.
                mIndexFile.seek(pLocalVar.getPosition());
                pLocalVar.write(mIndexFile, mKeyLen, mHeader.mVersion); // array index
                mCache.put(pLocalVar.getKeyAsString(), pLocalVar); // hash
                // A reused slot keeps the counts, since the number of records is unchanged.
                if (!reuse) {
                    mDataSize[pathIdx]++;
                    mSize++;
                }

                obj = pLocalVar;
                ret = true;
            } else {
                // object exists, overwrite variable
            	obj.setTime(System.currentTimeMillis());

            	// The path comes from the stored object, which stays in the same slot on
            	// overwrite.
            	final int pathIdx = obj.getPathIndex(mMaxPath);

            	// an overwritten variable is no longer outdated
            	mOutdated.get(pathIdx).remove(obj);
            	// The write goes back to the variable's existing record, computed the same way as
            	// in readLocalVarFromFile.
            	final LocalVarCacheFileEntry fileEntry = mFile.get(pathIdx).get(obj.getIndex() / mEntriesPerFile);

            	writeLocalVarToFile(fileEntry, obj.getIndex() - fileEntry.mOffset, pData, obj);

                // The index record is rewritten so the new time set above is stored with it.
                mIndexFile.seek(obj.getPosition());
                obj.write (mIndexFile, mKeyLen, mHeader.mVersion); // only update variable date

                ret = true;
            }

            // The backup receives the variable as it stands after the write, new or existing.
            if (ret && mBackup != null) mBackup.backup(obj, mKeyLen, pData, mHeader.mVersion); // put to backup index if is enabled

            return ret;
        } catch (LocalVarException e) {
        	throw e;
        } catch (IOException e) {
            throw new LocalVarException(e.getMessage());
        }
    }

    private void writeLocalVarToFile(LocalVarCacheFileEntry pFileEntry, long pOffset, byte[] pData, LocalVarObject localVarObject) throws LocalVarException {
        try {

        	// The record length must match readLocalVarFromFile so both reach the same byte
        	// position.
        	long recordLen = mLocalVarLen;
        	if (mHeader.mVersion == 3)
        		recordLen = recordLen + DATE_AS_LONG_LEN;

            pFileEntry.mFile.seek(pOffset * recordLen + mFirstOffset);
            pFileEntry.mFile.write(pData);

            // For version 3 the stored timestamp is always the current time, whatever time the
            // object carries.
            if (mHeader.mVersion == 3)
            	/*
            	 * version 3 stores the 'start datetime' after each value
            	 */
            	pFileEntry.mFile.writeLong(System.currentTimeMillis());

        } catch (IOException e) {
            throw new LocalVarException("cannot write local variable");
        }
    }

    // -- cleanup --------------------------------------------------------------------------------------------------------------------------------------

    // terminate all threads of this class, close (and optionally delete) the files
    private void close(boolean pAndDelete) {
    	// lock() is used instead of lockInterruptibly so close still runs on an interrupted
    	// thread.
    	mLock.lock();
        try {
        	// Background work is stopped first, so no updater or reorg run touches the files while
        	// they are closed.
        	if(mReorgScheduler != null)
        		mReorgScheduler.terminate();

        	// Without a scheduler, ReuseProcess.stop interrupts and joins the updater threads
        	// directly.
        	if(mReuseScheduler != null)
        		mReuseScheduler.terminate();
        	else if(mReuseProcess != null)
        		mReuseProcess.stop();

        	// mFile is null after a previous close, so calling close twice skips this part.
        	if (mFile != null) {
                final int pathCount = mFile.size();

                // clear all data files
                for (int pathIdx = 0; pathIdx < pathCount; pathIdx++) {
                    final int fileInPathCount = mFile.get(pathIdx).size();

                    for (int fileInPathIdx = 0; fileInPathIdx < fileInPathCount; fileInPathIdx++) {
                        LocalVarCacheFileEntry fileEntry = mFile.get(pathIdx).get(fileInPathIdx);

                        if (fileEntry != null) {
                            try {
                                fileEntry.close(pAndDelete);
                            } catch (IOException e) {
                                // error ignored on close
                            }
                        }
                    }
                    mFile.get(pathIdx).clear();
                }

                // After this, any read or write that reaches mFile fails, so the provider cannot
                // be used again.
                mFile = null;
            }

            if (mIndexFile != null) {
                try {
                    mIndexFile.close();
                } catch (IOException e) {
                    // error ignored on close
                }
                mIndexFile = null;
            }

            // Only the index file is deleted here; data files are deleted by their entries when
            // pAndDelete is true, and the properties file stays.
            if (pAndDelete) {
                if (mAbstractFile != null) mAbstractFile.delete();
                mAbstractFile = null;
            }

            // With mCache null, setLocalVarBytes returns false, and other calls that read mCache
            // fail.
            if (mCache != null) {
                mCache = null;
                mSize = 0;
            }

        } finally {
        	mLock.unlock();
        }
    }

    /**
     * This closes all files but keeps them on disk.
     */
    public void close() {
        close(false);
    }

    /**
     * This closes the files and deletes the data files and the index file.
     */
    public void closeAndDelete() {
        close(true);
    }

    // -- trace methods -----------------------------------------------------------------------------------------------------------------------------

    public long getLocalVarLenth() {
        // This returns the fixed value length in bytes.
        return mLocalVarLen;
    }

    /**
     * The level check comes first, so nothing is locked unless trace output is on; a value that
     * cannot be read is logged with its error instead of stopping the dump.
     */
    public void traceLocalVarCache() {
        if (LOG.isTraceEnabled()) {
        	mLock.lock();
        	try {
        		for (LocalVarObject localVarObject : mCache.values()) {
        			LOG.log (LogCode.DBG_TRACE, " :: " + mSection + " - Index: " + localVarObject);
        			try {
        				LOG.log (LogCode.DBG_TRACE, " :: " + mSection + " - Value: " + new String(getLocalVarBytes(localVarObject)));
        			} catch (LocalVarException e) {
        				LOG.log (LogCode.DBG_TRACE, " :: " + mSection + " - Value: " + e.getMessage());
        			}
        		}
        	} finally {
        		mLock.unlock();
        	}
        }
    }

    /**
     * "." and null are treated as existing directories; a path that exists as a file is rejected.
     */
    public static void createPath(String pPath) throws IOException {
        if ((pPath != null) && !pPath.equals(".")) {
            File path = new File(pPath);
            if (path.exists()) {
                if (!path.isDirectory())
                    throw new IOException("path is not a directory: " + pPath);
            } else {
                if (!path.mkdirs())
                    throw new IOException("cannot create directory: " + pPath);
            }
        }
    }

    // -----------------------------------------------------------------------------------
    // Reorganization
    // -----------------------------------------------------------------------------------

    /**
     * Fills up the outdated slots of each path with the last records of that path
     * and truncates the index and data files accordingly.
     */
    public void reorg() throws InterruptedException {
    	// The lock is held for the whole reorganisation, so reads and writes wait until it ends.
    	mLock.lockInterruptibly();

    	try {
    		long t = 0;
    		final boolean debugEnabled = LOG.isDebugEnabled();
    		final boolean traceEnabled = LOG.isTraceEnabled();

    		if(debugEnabled) {
    			LOG.log(LogCode.DBG_DEBUG, mSection + ".ReorgThread - starting...");
        		t = System.nanoTime();
            }

    		// For each path, the variables are collected in a set ordered by index, so last()
    		// always gives the variable in the path's highest slot.
    		final Map<Integer, TreeSet<LocalVarObject>> lastRecordsArray = new HashMap<Integer, TreeSet<LocalVarObject>>(mMaxPath, 1.0f);

    		for(int i = 0; i < mMaxPath; i++)
    			lastRecordsArray.put(i, new TreeSet<LocalVarObject>(new LocalVarObjectIndexComparator()));

    		// -- Distribute local variables --
    		for (LocalVarObject o : mCache.values()) {
    			// All cached variables are sorted into their path's set before any are moved.
    			lastRecordsArray.get(o.getPathIndex(mMaxPath)).add(o);
            }

    		// -- reorganizing

    		for(Map.Entry<Integer, TreeSet<LocalVarObject>> path:mOutdated.entrySet()) {
    			// Thread.interrupted clears the flag; reorg stops only between paths, not in the
    			// middle of one.
    			if(Thread.interrupted())
    				break;

    			// The count is taken before the loop, since moving a variable takes an outdated
    			// slot and removing an outdated one shrinks the set. With indices 0 to 9 and
    			// outdated {2, 5}, variables 9 and 8 move to slots 2 and 5, leaving 0 to 7.
    			final int outdatedVarCount = path.getValue().size();

    			if(debugEnabled) LOG.log(LogCode.DBG_DEBUG, mSection + ".ReorgThread - reorganizing "+outdatedVarCount+" outdated variables on path "+path.getKey());

    			for(int i = 0; i < outdatedVarCount; i++) {
    				// When a path runs out of variables before its outdated count is used up, its
    				// loop ends early.
    				final LocalVarObject currentLast = lastRecordsArray.get(path.getKey()).isEmpty() ? null : lastRecordsArray.get(path.getKey()).last();

    				if(currentLast == null) {
    					if(traceEnabled) LOG.log(LogCode.DBG_TRACE, " :: " + mSection + ".ReorgThread - path " + path.getKey() + " no more variables left to reorganize");
    					break;
    				}

    				try {
    					// remove last entry from array
    					lastRecordsArray.get(path.getKey()).remove(currentLast);

    					// The highest variable is cut out of the index and its data file first,
    					// which frees the end of the files.
    					byte[] value = removeLocalVar(currentLast);

    					// With outdated {2, 9}, slot 9 is simply dropped, and the next pass moves
    					// 8 into slot 2.
    					if(path.getValue().contains(currentLast)) {
    						// The "last variable" of this path is an outdated one. Do not move but simply remove it from outdated array
    						if(traceEnabled) LOG.log(LogCode.DBG_TRACE, " :: " + mSection + ".ReorgThread - removing outdated variable: " + currentLast);
    						path.getValue().remove(currentLast);
    					} else {
    						// setLocalVarBytes no longer finds the key after removal, so it treats
    						// the variable as new and takes the lowest outdated slot on the path.
    						if(traceEnabled) LOG.log(LogCode.DBG_TRACE, " :: " + mSection + ".ReorgThread - moving last variable on path: " + currentLast + " to outdated variable on path");
    						// not outdated: write it again so that it takes an outdated slot
    						setLocalVarBytes(currentLast, value);
    					}

    				} catch (IOException e) {
						// Errors are printed and the loop goes on with the next variable.
						e.printStackTrace();
					} catch (LocalVarException e) {
						e.printStackTrace();
					}
    			}
    		}

    		if(debugEnabled) {
    			t = System.nanoTime() - t;
        		LOG.log(LogCode.DBG_DEBUG, String.format(mSection + ".ReorgThread - finished reorganising in %.2f ms ...", (double)t/1e6));
            }
    	} finally {
    		mLock.unlock();
    	}
    }

    /**
     * This removes currentLast from the index, the counts and its data file and returns its value.
     * The data file is cut at currentLast's record, so the caller must pass the highest index on
     * its path.
     */
    private byte[] removeLocalVar(LocalVarObject currentLast) throws LocalVarException, IOException {
    	// The value is read before truncating, since truncation discards its bytes.
    	byte[] value = getLocalVarBytes(currentLast);
    	// The index file loses its last record, whichever variable that is; if it is not
    	// currentLast, that record is moved into currentLast's slot.
    	final LocalVarObject lastCacheElement = mIndexList.getLast();
    	mIndexList.remove(lastCacheElement);
    	mIndexFile.getChannel().truncate(lastCacheElement.getPosition());

    	// When currentLast itself was the last record, truncation alone removed it.
    	if(lastCacheElement != currentLast) {

    		// The removed variable is not the last entry of the index file:
    		// move the last index entry into the slot of the removed variable.

    		lastCacheElement.setPosition(currentLast.getPosition());
    		mIndexFile.seek(currentLast.getPosition());
    		lastCacheElement.write(mIndexFile, mKeyLen, mHeader.mVersion);

    		// The moved variable takes currentLast's place in mIndexList so list order still
    		// follows file positions.
    		mIndexList.add(mIndexList.indexOf(currentLast), lastCacheElement);
    	}

    	// The counts drop here, so the next append on this path uses the freed index.
    	mCache.remove(currentLast.getKeyAsString());
    	mDataSize[currentLast.getPathIndex(mMaxPath)]--;
    	mSize--;
    	mIndexList.remove(currentLast);

    	// The data file is found from currentLast's path and index before the files are cut.
    	final Vector<LocalVarCacheFileEntry> files = mFile.get(currentLast.getPathIndex(mMaxPath));
    	final LocalVarCacheFileEntry oldfile = files.get(currentLast.getIndex() / mEntriesPerFile);

		long recordLen = value.length;
		if (mHeader.mVersion == 3)
			recordLen = recordLen + DATE_AS_LONG_LEN;

		// Cutting at currentLast's record number removes it and anything after it; with mOffset
		// 3000, 100-byte records and a 16-byte header, index 3005 leaves 516 bytes.
		long newFileLen = ((currentLast.getIndex() - oldfile.mOffset) * recordLen) + mFirstOffset;

		// If currentLast was the first record in its file, such as index 3000 in that example, the
		// length is exactly the header, so the file is deleted and dropped from the path's list.
		if (newFileLen <= mFirstOffset) { // No more data is in the file
			oldfile.close(true);
    		files.remove(oldfile);
		} else {
			// Remove last local var from file
			oldfile.mFile.getChannel().truncate(newFileLen);
		}

    	return value;
    }

    /**
     * This returns a copy of the cached variables taken under mLock, which ReuseUpdater then scans
     * without holding the lock.
     */
    public LocalVarObject[] getIndex() throws InterruptedException {
    	mLock.lockInterruptibly();

    	try {
    		// The array is ordered by key, not by location.
    		return mCache.values().toArray(new LocalVarObject[0]);
    	} finally {
    		mLock.unlock();
    	}
    }

    public int getKeyLen() {
    	return mKeyLen;
    }

    /*
     * Comparator in order to iterate over the local variables 
     * by their location so that seeks on the disk can be minimized.
     * The compare method sorts in first order by path index and
     * then by index. So locality is achieved when iterating over
     * that list.
     */
    private class LocalVarObjectIndexComparator implements Comparator<LocalVarObject> {
		@Override
		public int compare(LocalVarObject o1, LocalVarObject o2) {
			if(o1 == null && o2 == null)
				return 0;

			if(o1 == null)
				return -1;

			if(o2 == null)
				return 1;

			// Path is compared first and index second, so variables on one path are contiguous and
			// in index order. Equal path and index count as the same element in a TreeSet.
			final int path1 = o1.getPathIndex(mMaxPath);
			final int path2 = o2.getPathIndex(mMaxPath);

			if(path1 == path2)
				return o1.getIndex() - o2.getIndex();
			else
				return path1 - path2;
		}
    }

    /*
     * This Process is started from the Reorg Scheduler and runs the reorganization.
     */
    private final class ReorgProcess extends AbstractProcess {
		/**
		 * The scheduler calls this on each configured reorg time.
		 */
		@Override
		public void process() throws ProcessException, InterruptedException {
			reorg();
		}	
    }

    /*
     * This Process is started from the Reuse Scheduler (or directly) and starts the
     * configured number of ReuseUpdater threads, which mark variables older than
     * DaysInCache as outdated.
     */
    private class ReuseProcess extends AbstractProcess {

    	/**
    	 * This lists the updater threads started by the last start(), so stop() can interrupt and
    	 * join them.
    	 */
    	private final List<Thread> mReuseUpdaterThreads = new ArrayList<Thread> ();

		/**
		 * Each scheduled run replaces the previous updaters with new ones, which start scanning
		 * again at the beginning of their slice.
		 */
		@Override
		public void process() throws ProcessException, InterruptedException {
			start();
		}

		/**
		 * Interrupt the updater threads if external interrupt occurs.
		 * This avoids a delay when closing the local var cache.
		 */
		@Override
		public void interrupt() {
			// Stopping here joins the updater threads, so the process is idle when interrupt
			// returns.
			super.interrupt();
			stop();
		}

		/**
		 * Running threads are stopped before new ones start, so at most mReuseThreads updaters run
		 * at once. A DaysInCache of 0 or less throws from the updater constructor here, on the
		 * calling thread.
		 */
		private synchronized void start() {
			stop();

			// Each updater gets its own number and the total, which together fix the part of the
			// index snapshot it scans.
			for(int i = 0; i < mReuseThreads; i++) {
				final Thread t = new Thread(new ReuseUpdater(i, mReuseThreads, mReuseSleepSeconds, mDaysInCache, mReuseEntryCount), this+"/ReuseUpdater("+ i +")");
				t.start();
				mReuseUpdaterThreads.add(t);
			}
		}

    	/**
    	 * Each thread is interrupted and then joined. An interrupt during join is swallowed and
    	 * the next thread is still handled.
    	 */
    	private synchronized void stop() {
    		for(Thread t : mReuseUpdaterThreads) {
    			t.interrupt();
    			try {
					t.join();
				} catch (InterruptedException e) {}
    		}
    		mReuseUpdaterThreads.clear();
    	}
    }

    /*
     * Scans its share of a snapshot of the variable index. mLock is only held
     * briefly per outdated variable, so other processes can keep using the cache.
     * Variables whose starting time is older than DaysInCache are added to the
     * outdated array.
     */
    private class ReuseUpdater implements Runnable {
        /**
         * The cursor fields below persist between passes, so with an entry limit a scan continues
         * where the last pass stopped.
         */
        private final int 			mEntryCount;
        private final int 			mWorkerIdx;
        private final int 			mWorkerCount;
        private final long 			mSleepMillis;
        private final long	 		mTimeInCache;

        private LocalVarObject[]	mCacheAsArray = null;
        private int 				mEntryIdx 	= 0;
        private int 				mLowerIdx 	= 0;
        private int 				mUpperIdx 	= 0;

        private ReuseUpdater (int workerIdx, int workerCount, long sleepSeconds, long pDaysInCache, int entryCount) {
        	// DaysInCache must be positive, since 0 would mark every variable as outdated.
        	if(pDaysInCache <= 0) {
        		throw new IllegalStateException("DaysInCache must be greater than 0");
        	}

        	mWorkerIdx 		= workerIdx;
        	mWorkerCount 	= workerCount;
        	mSleepMillis 	= sleepSeconds * 1000L;
        	// Days are converted to milliseconds: 1 day gives 1000 * 60 * 60 * 24 = 86,400,000.
        	mTimeInCache	= pDaysInCache * 1000L*60*60*24;
        	mEntryCount 	= entryCount;
        }

		@Override
		public void run() {
			final boolean debugEnabled = LOG.isDebugEnabled();

			if(debugEnabled) LOG.log(LogCode.DBG_DEBUG, String.format(mSection + ".ReuseUpdater(%s) - starting...", mWorkerIdx));

			long time;
			long endTime;
		    int outdatedCount;
		    long olderThan;

			// Holding this object's monitor is required for wait below. Nothing else synchronizes
			// on the updater, so the monitor only serves the timed wait.
			synchronized (this) {
				try {
					while(true) {
						time = System.nanoTime();
						int scanCount = 0;

						// A new snapshot is taken when the slice is finished; this is also true at
						// the first pass, since both fields start at 0.
						if(mEntryIdx == mUpperIdx) { // Get a complete new Array from the Cache
							mCacheAsArray = getIndex();
							final int cacheSize = mCacheAsArray.length;

							// Slices are split by integer division and the last worker takes the
							// remainder: 10 entries and 3 workers give [0,3), [3,6) and [6,10).
							mLowerIdx = cacheSize / mWorkerCount * mWorkerIdx;
							mUpperIdx = (mWorkerIdx == mWorkerCount-1) ? cacheSize : cacheSize / mWorkerCount * (mWorkerIdx+1);

							mEntryIdx = mLowerIdx;
						}

						// A slice can be empty, such as 2 entries with 3 workers, where workers 0
						// and 1 get [0,0); nothing is scanned and the next pass takes a new
						// snapshot.
						if(mLowerIdx < mUpperIdx) {
							if (debugEnabled) LOG.log(	LogCode.DBG_DEBUG,
							                           	String.format (mSection + ".ReuseUpdater(%s) - start scanning %,d to %,d from %,d...",
							                           			mWorkerIdx, mEntryIdx, (mEntryCount == 0 ? mUpperIdx : Math.min(mUpperIdx, mEntryIdx + mEntryCount)) - 1, mCacheAsArray.length));

							// The cutoff is computed once per pass, so all entries in a pass are
							// measured against the same time.
							olderThan = System.currentTimeMillis() - mTimeInCache;

							while (true)
							{
								// A limit of 0 means no limit, so only the end of the slice ends
								// the pass.
								if(scanCount >= mEntryCount && mEntryCount != 0) break;
								if(mEntryIdx >= mUpperIdx) break;

								scanCount++;

								final LocalVarObject obj = mCacheAsArray[mEntryIdx];

								// This first test runs without the lock and only skips variables
								// that are clearly recent; the lock is taken just for candidates.
								if(obj.getTime() < olderThan) {
									mLock.lockInterruptibly();
		                            try {
	                                    final int pathIdx = obj.getPathIndex(mMaxPath);
	                                    // the snapshot may be stale: only a variable still cached and still old is marked
	                                    if (mCache.get(obj.getKeyAsString()) == obj && obj.getTime() < olderThan)
	                                    	mOutdated.get(pathIdx).add(obj);
		                            } finally {
		                            	mLock.unlock();
		                            }
								}
								// The cursor advances even when a candidate was rejected under the
								// lock, so it is not checked again until the next snapshot.
								mEntryIdx++;
							}

							// At debug level this adds up the outdated sets over all paths under
							// the lock, to log the total after each pass.
							if(debugEnabled) {
								endTime = System.nanoTime();
								time = endTime - time;
								outdatedCount = 0;
								mLock.lockInterruptibly();
	                            try {
	                                final Iterator<TreeSet<LocalVarObject>> iterator = mOutdated.values().iterator();

	                                while(iterator.hasNext()) {
	                                	TreeSet<LocalVarObject> tmp = iterator.next();
	                                	outdatedCount += tmp.size();
	                                }
		                            } finally {
		                            	mLock.unlock();
		                            }
								LOG.log(LogCode.DBG_DEBUG, String.format(mSection + ".ReuseUpdater(%s) - finished scanning in %.2f ms, having %,d outdated variables, waiting for %,d seconds ...", mWorkerIdx, (double)time/1e6, outdatedCount, mSleepMillis / 1000L));
							}
						}

						// A sleep of 0, as set for scheduled reuse, makes the updater end after
						// one pass.
						if(mSleepMillis == 0) break;

						// The wait ends early with InterruptedException when stop() interrupts the
						// thread, which ends run.
						wait(mSleepMillis);
					}
				} catch (InterruptedException e) {
				}
			}
		}
    }
}
