/*
 * Polls a configured directory for .mdr files and keeps the CUC pool in step with it: new files
 * are added as OPERATIONAL CUCs, files whose contents changed replace the pooled CUC, and files
 * that vanish are removed from the pool. startup builds the single instance, registers it with
 * CucPool, runs one scan on the calling thread and then starts a background thread that repeats
 * the scan every poll interval. shutdown stops that thread before unregistering from the pool.
 * Each scan takes a locked in-memory snapshot of every file, and mFiles maps each tracked path to
 * its last loaded snapshot. Files the pool rejects are moved to a separate bad directory.
 */
package com.brirodor.server.cuc.file;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucBytes;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolClient;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A service that monitors a directory for CUC files. CUC files will be added
 * to the CUC Pool or deleted from the CUC Pool if the corresponding file is
 * deleted from the directory.
 */

public class MdrFileService implements Runnable, CucPoolClient
{
	private static final Logger LOG = Logger.getLogger(MdrFileService.class);

    private static final String CUC_FILE_EXT = ".mdr";

    private static final FilenameFilter CUC_FILENAME_FILTER = new FilenameFilter()
    {
        public boolean accept(File dir, String name)
        {
            // The name must be longer than the extension, so a file named just ".mdr" is skipped;
            // the match ignores case, so "A.MDR" is accepted.
            return name.length() > CUC_FILE_EXT.length() && name.toLowerCase().endsWith(CUC_FILE_EXT);
        }
    };

    private static final String DEF_CUC_DIR = "mdr";
    private static final String DEF_BAD_DIR = "bad";
    /**
     * A poll time of zero seconds turns the service off: no directories are set up and no thread
     * is created.
     */
    private static final int DEF_POLL_TIME = 0;

    /**
     * Create an instance of and start the CUC file service polling any
     * specified MDR directory for new/modified/deleted mdr files.
     * @param profile   the server profile
     */
    public static synchronized void startup(final Profile profile) throws ConfigurationException,
            InterruptedException
    {
        // If the pool startup, the first scan or the thread start throws, fail stays true and
        // shutdown runs, so no half-started instance stays in mInstance.
        assert mInstance == null;
        boolean fail = true;
        mInstance = new MdrFileService(profile);
        try
        {
            CucPool.startup(profile, mInstance);
            try
            {
                mInstance.start();
                fail = false;
            }
            catch (IOException ex)
            {
                throw new ConfigurationException(ex.getMessage());
            }
        }
        finally
        {
            if (fail)
            {
                shutdown();
            }
        }
    }

    public static synchronized void shutdown()
    {
        // Interrupts and joins the polling thread first, so no scan is touching the pool when the
        // instance is unregistered from it.
        if (mInstance != null)
        {
            mInstance.terminate();
            CucPool.shutdown(mInstance);
            mInstance = null;
        }
    }

    private MdrFileService(Profile profile) throws ConfigurationException
    {
        try
        {
            mDigest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new ConfigurationException(ex.getMessage());
        }
        Configuration config = Configuration.valueOf(profile, "GeneralSettings");
        // The setting is in seconds; for example, a value of 5 gives a 5000 ms sleep between
        // scans.
        mPollTime = config.getValue("MdrPollTime", DEF_POLL_TIME) * 1000;
        if (mPollTime > 0)
        {
            String cucDir = config.getTrimmedValue("MdrDir", DEF_CUC_DIR);
            String badDir = config.getTrimmedValue("MdrBadDir", DEF_BAD_DIR);
            try {
                mMdrDir = SysTool.ensureDirectory(cucDir);
            } catch (FileManagementException e) {
                throw new ConfigurationException(e.getMessage());
            }
            mBadDir = new File(badDir);
            // The bad directory must differ from the watched one, because files moved there would
            // otherwise be picked up again on the next scan.
            if (mMdrDir.equals(mBadDir))
                throw new ConfigurationException("MdrDir and MdrBadDir cannot have the same value");
            mUpdaterThread = new Thread(this, MdrFileService.class.getSimpleName());
        }
        else
        {
            mMdrDir = null;
            mBadDir = null;
            mUpdaterThread = null;
        }
    }

    private void start() throws IOException
    {
        // The first scan runs synchronously, so the pool already holds the directory's CUCs when
        // startup returns; the thread only does the later scans.
        if (mUpdaterThread != null && !mUpdaterThread.isAlive())
        {
            LOG.log(LogCode.SRV_1030, mMdrDir);
            update();
            mUpdaterThread.start();
        }
    }

    /**
     * Thread loop to poll monitored directory and sleep between polls.
     */
    public void run()
    {
        for (;;)
        {
            try
            {
                // The loop sleeps before each scan because start has already done the first one.
                // An interrupt during the sleep ends the thread; an IOException from a scan is
                // only logged, and polling goes on.
                Thread.sleep(mPollTime);
                update();
            }
            catch (InterruptedException ex)
            {
                return; // Stop Thread!
            }
            catch (IOException ex)
            {
                LOG.log(LogCode.SRV_1036, SysTool.getStackTrace(ex));
            }
        }
    }

    /**
     * CUC file context.
     */
    private final class MdrFile implements CucBytes
    {
        /**
         * Takes an exclusive lock so a file that another process is still writing is not read
         * halfway. If the lock is busy, it waits 500 ms and tries once more, then throws
         * FileNotReadyException, and the scan skips the file until the next poll.
         */
        private MdrFile(File file) throws IOException, InterruptedException
        {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try
            {
                FileChannel channel = raf.getChannel();
                FileLock lock = channel.tryLock();
                if (lock == null)
                {
                    Thread.sleep(500); // Wait a bit, then try again.
                    lock = channel.tryLock();
                    if (lock == null)
                        throw new FileNotReadyException();
                }
                try
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream((int) channel.size());
                    WritableByteChannel outChannel = Channels.newChannel(out);
                    try
                    {
                        // Copies the whole file into memory while the lock is held, and the MD5 of
                        // those bytes is taken from the same copy, so the digest matches the bytes
                        // handed to the pool.
                        channel.transferTo(0, channel.size(), outChannel);
                        mBytes = out.toByteArray();
                        mMd5 = mDigest.digest(mBytes);
                    }
                    finally
                    {
                        outChannel.close();
                    }
                    mPath = file.getPath();
                    mLastModified = file.lastModified();
                    mLength = file.length();
                }
                finally
                {
                    lock.release();
                }
            }
            finally
            {
                raf.close();
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            // Two snapshots are equal when their length and MD5 match; the path and modification
            // time are ignored, so touching a file without changing its contents does not cause a
            // reload.
            if (!(obj instanceof MdrFile))
                return false;
            MdrFile mdrFile = (MdrFile)obj;
            if (mLength != mdrFile.mLength)
                return false;
            if (!MessageDigest.isEqual(mMd5, mdrFile.mMd5))
                return false;
            return true;
        }

        @Override
        public int hashCode()
        {
            // Built from the same length and MD5 that equals compares, so equal snapshots have
            // equal hash codes.
            return 31 * (31 * 17 + (int)(mLength ^ (mLength >>> 32))) + Arrays.hashCode(mMd5);
        }

        @Override
        public String toString()
        {
            return mPath + " (length=" + mLength + ", lastModified=" + mLastModified + ")";
        }

        /**
         * Get cuc file bytes.
         * @return  The cuc file bytes.
         */
        public synchronized byte[] getBytes() throws IOException
        {
            return mBytes;
        }

        /**
         * Releases the cached file bytes.
         */
        @Override
        public synchronized void deleteBytes()
        {
            mBytes = null;
        }

        private final String mPath;
        private final long mLastModified;
        private final long mLength;
        private final byte[] mMd5;
        private byte[] mBytes;
        private Cuc mCuc = null;
    }

    private void update() throws IOException
    {
        // Each scan lists the matching files; a null result means the directory could not be
        // listed, and the scan ends without touching the pool or mFiles.
        File[] files = mMdrDir.listFiles(CUC_FILENAME_FILTER);
        if (files == null)
        {
            LOG.log(LogCode.SRV_1031, "MdrDir", CUC_FILE_EXT, mMdrDir.toString());
            return;
        }
        CucPool pool = CucPool.getInstance();
        if (files.length == 0)
        {
            // An empty directory removes every tracked CUC from the pool and forgets all
            // snapshots.
            LOG.log(LogCode.SRV_1032, CUC_FILE_EXT, mMdrDir);
            // empty pool...
            for (MdrFile mdrFile : mFiles.values())
                pool.remove(mdrFile.mCuc);
            mFiles.clear();
        }
        else
        {
            boolean updated = false;
            for (File file : files)
            {
                MdrFile lastLoadedMdrFile = mFiles.get(file);
                try
                {
                    // A fresh snapshot is taken for every listed file, even a known one, because
                    // the comparison with the last snapshot needs the current bytes and digest.
                    MdrFile mdrFile = new MdrFile(file);
                    if (lastLoadedMdrFile == null)
                    {
                        // new file found:
                        try{
							// A new file that the pool refuses, either by throwing or by returning
							// null, is moved to the bad directory and is not tracked.
							Cuc cuc = pool.add(mdrFile, file.getName(), null, Status.OPERATIONAL, null);
							if (cuc == null)
							    throw new Exception("failed to add cuc to pool");
							mdrFile.mCuc = cuc;
							mFiles.put(file, mdrFile);
							updated = true;
                        } catch( Exception e) {
                							LOG.log(LogCode.SRV_1034, file.getName(), SysTool.getMessageOrStackTrace(e));
                							moveToBad(file);
                        }
                    }
                    else
                    {
                        // we've seen this file before, is it the same?
                        if (!lastLoadedMdrFile.equals(mdrFile))
                        {
                            // File has changed since the last time we looked at it,
                            // remove the old CUC (if in the pool), then add the
                            // updated version to the pool.
                            if (pool.remove(lastLoadedMdrFile.mCuc))
                            {
                                try
                                {
                                    Cuc cuc = pool.add(mdrFile, file.getName(),
                                            null, Status.OPERATIONAL, null);
                                    if (cuc == null)
                                        throw new Exception("failed to add cuc to pool");
                                    mdrFile.mCuc = cuc;
                                    mFiles.put(file, mdrFile);
                                    updated = true;
                                }
                                catch (Exception ex)
                                {
                                    LOG.log(LogCode.DBG_ERROR, SysTool.getMessageOrStackTrace(ex));
                                    LOG.log(LogCode.SRV_1033, file);
                                    // After the changed file is moved aside, the last accepted
                                    // bytes are written back under the original name and loaded
                                    // again, so the directory and the pool go back to the last
                                    // good version.
                                    moveToBad(file);
                                    // restore last loaded, it must work...
                                    FileOutputStream out = null;
                                    try
                                    {
                                        out = new FileOutputStream(file);
                                        out.write(lastLoadedMdrFile.getBytes());
                                        out.close();
                                        out = null;
                                        mdrFile = new MdrFile(file);
                                        Cuc cuc = pool.add(mdrFile, file.getName(),
                                                null, Status.OPERATIONAL, null);
                                        if (cuc == null)
                                            throw new Exception("failed to add cuc to pool");
                                        mdrFile.mCuc = cuc;
                                        mFiles.put(file, mdrFile);
                                    }
                                    catch (Exception ex1)
                                    {
                                        // If restoring fails, the IOException ends this scan; the
                                        // run loop logs it and tries again at the next poll.
                                        throw new IOException("failed to restore last loaded cuc for '" + file + "': "
                                                + SysTool.getMessageOrStackTrace(ex1));
                                    }
                                    finally
                                    {
                                        if (out != null)
                                            out.close();
                                    }
                                }
                            }
                        }
                    }
                }
                catch (ClosedByInterruptException ex)
                {
                    // thread interrupted while reading the file
                }
                catch (InterruptedException ex) {
                	// thread interrupted while waiting for the file lock
                }
                catch (FileNotReadyException ex) {
                	// File wasn't ready yet.
                }
            }
            // updated is set only when a CUC was added or replaced, so this message means the scan
            // loaded nothing new.
            if (!updated)
                LOG.log(LogCode.SRV_1035, CUC_FILE_EXT, mMdrDir);
            // remove deleted files from the pool
            Arrays.sort(files);
            Iterator<Map.Entry<File, MdrFile>> iterator = mFiles.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<File, MdrFile> entry = iterator.next();
                if (Arrays.binarySearch(files, entry.getKey()) < 0)
                {
                    pool.remove(entry.getValue().mCuc);
                    iterator.remove();
                }
            }
        }
    }

    private void moveToBad(File file) throws IOException
    {
        try {
            // Creates the bad directory when needed and asks SysTool.getNextFreeFile for the
            // destination name. A failed rename, or a failure to create the directory, is reported
            // as an IOException to the caller.
            File dstFile = new File(SysTool.ensureDirectory(mBadDir.toString()), file.getName());
            dstFile = SysTool.getNextFreeFile(dstFile);
            if (!SysTool.safeRenameTo(file, dstFile))
                throw new IOException("failed to move file '" + file.toString() + "' to bad directory");
        }
        catch (FileManagementException e) {
            throw new IOException("cannot move file '" + file.toString() + "' to bad directory: " + e.getMessage());
        }
    }

    private void terminate()
    {
        if (mUpdaterThread != null)
        {
            mUpdaterThread.interrupt();
            try
            {
                // Waits until the polling thread has finished its current scan and stopped; if the
                // waiting thread is itself interrupted, the interruption is wrapped in a
                // RuntimeException.
                mUpdaterThread.join();
            }
            catch (InterruptedException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }

    private static MdrFileService mInstance = null;

    private final File mMdrDir;
    private final File mBadDir;
    private final long mPollTime;
    private final Thread mUpdaterThread;
    private final MessageDigest mDigest;

    /**
     * Holds the last accepted snapshot for each tracked file; after startup it is used only by the
     * polling thread.
     */
    private final Map<File, MdrFile> mFiles = new HashMap<File, MdrFile>();

    /**
     * Marks a file whose lock could not be taken; update catches it and skips the file for this
     * scan.
     */
    private static final class FileNotReadyException extends IOException {}
}
