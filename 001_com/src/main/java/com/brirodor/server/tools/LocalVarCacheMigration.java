package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.provider.localvar.LocalVarException;
import com.brirodor.server.provider.localvar.cache.LocalVarCacheIni;
import com.brirodor.server.provider.localvar.cache.LocalVarLong;
import com.brirodor.server.provider.localvar.cache.LocalVarObject;
import com.brirodor.server.provider.localvar.cache.LocalVarString;
import com.brirodor.server.tools.migration.LocalVarCacheIndexHeaderMigration;
import com.brirodor.server.tools.migration.LocalVarLongMigration;
import com.brirodor.server.tools.migration.LocalVarObjectMigration;
import com.brirodor.server.tools.migration.LocalVarStringMigration;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tool used to migrate a LocalVarCache to the newest version.
 * 
 */
public class LocalVarCacheMigration extends AbstractTool
{
	
	/** The current version of the LocalVarCacheProvider. */
	private static int CURRENT_VERSION = 4;
	
	/** Pattern of the cache data filename. **/
	private static final Pattern DATA_FILENAME_PATTERN = 
		Pattern.compile("localvar(\\d+).dat");
	
	/*
	 * WARNING:
	 * These header constants MUST BE NOT modified.
	 */ 
	
	/** Non initialized data files header prefix. */
    private static final byte[] DATA_HEADER_PREFIX = new byte[] 
		{'D', 'a', 't', 'a'}; 
	
    /** 
     * Non initialized data files header postfix. 
     */
    private static final byte[] DATA_HEADER_POSTFIX = new byte[] 
		{'*', '*', '*', '*'};
    
    /**
     * Empty header required for version 1 to keep compatibility with version
     * 2, 3 and more.
     */
    private static final byte[] NO_HEADER = new byte[0];
	
	
	/** LvcIni object of the LocalVarCache to migrate. */
	private LocalVarCacheIni mLvcIni;
	
	/** Path of the index file of the cache to migrate. */
	private File mIndexFile;
	
	/** Paths of the directories containing all data files of the cache. */
	private File[] mDataDirs;
	
	/** Key length stored in the cache. */
	private int mKeyLen;
	
	/** Local variable length (in bytes) stored in the cache. */
	private int mLocalVarLen;
	
	/** Maximum index of the data paths. */
	private int mMaxPath;
	
	/** Number of stored entries in each data files. */
	private int mEntriesPerFile;
	
	/** The stored local variable type. */
	private LocalVarObject mLocalVarObject;

	/** Contains the value of the RestoreOnError argument. **/
	private boolean mRestoreOnError;

	/**
	 * Main function, entry point of the tool
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args)
	{
		main(LocalVarCacheMigration.class, args);
	}

	/** Keep the list of the modified files associated with the old ones. **/
	private final Map<File, File> mBackupFiles = new HashMap<File, File>();
	
	/** 
	 * For each modified data file, stores the timestamps of each entry.
	 * mTimestamps.get(pathIndex).get(entryIndex) -> timestamp of the entry.
	 */
	private final Map<Integer, Map<Integer, Long>> mTimestamps = 
		new HashMap<Integer, Map<Integer, Long>>();

	
	/**
	 * @see com.brirodor.server.tools.AbstractTool#execute(java.lang.String[])
	 */
	@Override
	protected void execute(final String[] args) 
		throws ConfigurationException, ExecutionException
	{
		// Initialize and check arguments
		if (args == null || args.length < 2 || args.length > 3)
		{
			// Two or three arguments are expected: the ini file, the cache name and an optional
			// RestoreOnError.
			throw new ConfigurationException("wrong number of arguments");
		}
		
		// Get arguments
		String iniFilename = SysTool.trim2Null(args[0]);
		String lvcName = SysTool.trim2Null(args[1]);
		String restoreOnErrorArg =
			(args.length == 2 ? null : SysTool.trim2Null(args[2]));

		if (iniFilename == null || lvcName == null)
		{
			throw new ConfigurationException("invalid parameters");
		}

		// Check RestoreOnError argument.
		if (restoreOnErrorArg == null)
		{
			mRestoreOnError = false;
		}
		else
		{
			// Only "true" or "false" are accepted, in any letter case, and a missing value means
			// false.
			if (restoreOnErrorArg.equalsIgnoreCase("true"))
			{
				mRestoreOnError = true;
			}
			else if (restoreOnErrorArg.equalsIgnoreCase("false"))
			{
				mRestoreOnError = false;
			}
			else
			{
				throw new ConfigurationException("invalid RestoreOnError: "
					+ restoreOnErrorArg);
			}
		}
		
		try
		{
			// Initialize LvcIni
			mLvcIni = new LocalVarCacheIni(
				Configuration.valueOf(new Profile(iniFilename), lvcName));

			// Get information about the local variable to cache
			mKeyLen = mLvcIni.getKeyLen();
			mLocalVarLen = mLvcIni.getLocalVarLen();
			mEntriesPerFile = mLvcIni.getEntriesPerFile();
			mLocalVarObject = mLvcIni.getLocalVarObject();

			// Check local variable
			if (mLocalVarObject == null || mLocalVarLen <= 0 ||
				mEntriesPerFile <= 0)
			{
				throw new ConfigurationException("invalid argument");
			}
			// A string cache cannot be configured with KeyLen 0.
			if (mLocalVarObject instanceof LocalVarString && mKeyLen == 0)
			{
				throw new ConfigurationException("invalid KeyLen configuration"
					+ " entry for object: " + LocalVarString.class
						.getSimpleName());
			}

			// Set data directories
			String[] dataPath = mLvcIni.getDataPath();

			// Initialize data paths
			mDataDirs = new File[dataPath.length];
			mMaxPath = dataPath.length - 1;

			for (int i = 0; i <= mMaxPath; i++)
			{
				mDataDirs[i] = new File(dataPath[i]);

				if (!mDataDirs[i].isDirectory())
				{
					throw new ConfigurationException(dataPath[i]
						+ " is no existing or valid directory");
				}
			}

			// Set index file
			mIndexFile = new File(mDataDirs[mMaxPath], "localvar.idx");

			// The index file is looked for only in the last data path.
			if (!mIndexFile.exists())
			{
				throw new ConfigurationException("cannot find " + mIndexFile);
			}
			
			// Migrate cache.
			migrateCache();
		}
		catch (IOException e)
		{
			throw new ConfigurationException(e.getMessage());
		}
		catch (ParseException e)
		{
			throw new ConfigurationException(e.getMessage());
		}
		catch (LocalVarException e)
		{
			throw new ExecutionException(e.getMessage());
		}
	}
	
	/**
	 * @see com.brirodor.server.tools.AbstractTool#printUsage()
	 */
	@Override 
	protected void printUsage()
	{	
		logInfo("Migrate a LocalVarCacheProvider to the newest version.");
		logInfo();
		logInfo("java -classpath \"lib/*\" "
			+ LocalVarCacheMigration.class.getName() 
			+ " <IniFile> <LvcName> [<RestoreOnError>]");
		logInfo();
		logInfo("<IniFile>        = Name of the configuration file.");
		logInfo("<LvcName>        = Name of the LocalVarCacheProvider"
			+ " in the configuration file.");
		logInfo("<RestoreOnError> = Activate or not the cache restoration"
			+ " if an error occurs during the migration.");
		logInfo("                   If true, LocalVarCacheMigration will copy"
			+ " the original cache and will restore it in case of error.");
		logInfo("                   In this case, please ensure that your"
			+ " hard disk has enough place to contain a copy of the cache.");
		logInfo("                   Otherwise (false or default), the cache"
			+ " restoration is deactivated.");
		logInfo("                   In this case, please make a security"
			+ " backup of the cache before using this tool.");
	}

	/**
	 * Migrates the LocalVarCacheProvider to the newest version.
	 * 
	 * @throws LocalVarException if the migration fails.
	 */
	private void migrateCache() throws LocalVarException
	{
		// Read current version of the cache.
		int version;
		
		try
		{
			// The version is read before any file is renamed, so a failure here leaves the cache
			// untouched.
			version = getVersion(mIndexFile);
		}
		catch (LocalVarException e)
		{
			throw new LocalVarException("could not read the version of"
				+ " the cache from the index file: " + e.getMessage());
		}
		catch (IOException e)
		{
			throw new LocalVarException("could not read the version of"
				+ " the cache from the index file: "
				+ SysTool.getStackTrace(e));
		}
		
		// Check current version of the cache.
		if (version > CURRENT_VERSION)
		{
			throw new LocalVarException("the version of the cache ("
				+ version + ") is higher than the current version ("
				+ CURRENT_VERSION + ")");
		}
		else if (version == CURRENT_VERSION)
		{
			logInfo("the cache is already up-to-date. No migration is needed.");
			return;
		}
		
		// Data files must be migrated before the index file. For a version 3 cache, the index
		// migration looks up the timestamps that the data file threads collect into mTimestamps.
		boolean success = false;

		// Migrate current version to newest version.
		try
		{
			// Migrate data files.
			migrateDataFiles(version);

			// Migrate index file.
			migrateIndexFile();

			success = true;
		}
		catch (InterruptedException e)
		{
			throw new LocalVarException("Interrupted");
		}
		catch (IOException e)
		{
			throw new LocalVarException("could not migrate index file: "
				+ SysTool.getStackTrace(e));
		}
		finally
		{
			// This runs on every exit, including a LocalVarException that passes through uncaught.
			// Both branches only act on mBackupFiles, which is filled only when RestoreOnError is
			// set.
			if (success)
			{
				// The migration is successful.
				logInfo("Migration successful");

				// We remove backup files.
				if (mRestoreOnError)
				{
					logInfo("Clean temporary files...");

					for (File f : mBackupFiles.values())
					{
						f.delete();
					}
				}
			}
			else
			{
				// The migration is not successful.
				logError("Migration failed");
				
				// If the cache backup option has been activated, we restore the
				// old version of the cache.
				if (mRestoreOnError)
				{
					logInfo("Restore old cache...");

					for (Map.Entry<File, File> e : mBackupFiles.entrySet())
					{
						// The partly written new file is deleted before the backup is renamed back
						// to its original name.
						e.getKey().delete();
						SysTool.safeRenameTo(e.getValue(), e.getKey());
					}
				}
			}
		}
	}
	
	/**
	 * Gets the version of the cache from the index file.
	 * 
	 * @param indexFile the index file.
	 * @return the version of the cache.
	 * @throws LocalVarException if an error occurs during the reading 
	 * of the index file.
	 * @throws IOException if an I/O error occurs.
	 */
	private int getVersion(File indexFile) 
		throws LocalVarException, IOException
	{
		DataInputStream dis = null;
		
		try
		{
			dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(indexFile)));
			
			LocalVarCacheIndexHeaderMigration index = 
				new LocalVarCacheIndexHeaderMigration();
			
			index.read(dis);
			
			return index.getVersion();
		}
		finally
		{
			if (dis != null)
			{
				dis.close();
			}
		}
	}
	
	/**
	 * Migrates the data files of the cache.
	 * 
	 * @param oldVersion the current version of the cache.
	 * 
	 * @throws LocalVarException if an error occurred during 
	 * the migration of the data files.
	 * @throws InterruptedException if a thread is interrupted.
	 */
	private void migrateDataFiles(int oldVersion) 
		throws LocalVarException, InterruptedException
	{
		// Migrate data files in each thread.
		DataFileMigrationThread[] threads = 
			new DataFileMigrationThread[mMaxPath];
		
		// Only the first mMaxPath directories hold data files. The last one holds localvar.idx and
		// gets no thread, so with a single data path the array is empty and no data file is
		// migrated.
		for (int i = 0; i < mMaxPath; i++)
		{
			threads[i] = new DataFileMigrationThread(mDataDirs[i], i, 
				oldVersion);
		}
		
		for (DataFileMigrationThread t : threads)
		{
			t.start();
		}

		for (DataFileMigrationThread t : threads)
		{
			t.join();
		}
			
		// Check if an error occurred.
		List<String> errorMessages = new ArrayList<String>();
		
		for (DataFileMigrationThread t : threads)
		{
			if (t.mErrorMsg != null)
			{
				errorMessages.add(t.mErrorMsg);
			}
		}
		
		// The errors of all threads are gathered only after every thread has been joined, and they
		// are reported together, one per line.
		if (errorMessages.size() > 0)
		{
			throw new LocalVarException(SysTool.toString(errorMessages, "\n"));
		}
	}
	
	/**
	 * Data files migration thread.
	 */
	// Use inner class to access to mTimestamps.
	private class DataFileMigrationThread extends Thread
	{
		/** The path index. **/
		private final int mPathIndex;
		
		/** The old version of the cache. */
		private final int mOldVersion;
		
		/** A potential error message. */
		private String mErrorMsg = null;

		/**
		 * Constructor.
		 * @param dir directory containing the data files to migrate.
		 * @param pathIndex index of the data path.
		 * @param oldVersion the old version of the cache.
		 */
		private DataFileMigrationThread(final File dir, final int pathIndex, 
			final int oldVersion)
		{
			mPathIndex = pathIndex;
			mOldVersion = oldVersion;
			// The per-path map is created here, on the calling thread, before any thread starts.
			// The threads then only read mTimestamps itself, and each writes just into its own
			// inner map.
			mTimestamps.put(mPathIndex, new HashMap<Integer, Long>());
		}

		/**
		 * Generates the header of the data file.
		 * @param pathIndex the path index.
		 * @param fileIndex the file index.
		 * @param version the cache version the header is built for.
		 * @return the header of the data file as a byte array.
		 * @throws IOException if the header cannot be written.
		 */
		private byte[] getHeader(int pathIndex, int fileIndex, int version) 
			throws IOException
		{
			// Version 1 data files have no header, so the old header check reads zero bytes and
			// always passes.
			if (version <= 1)
			{
				return NO_HEADER;
			}
			
			// The header is 16 bytes: 4 prefix bytes, the path index and file index as big-endian
			// ints, then 4 postfix bytes. For example, path 0 and file 2 give "Data", 00 00 00 00,
			// 00 00 00 02, "****".
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			
			dos.write(DATA_HEADER_PREFIX);
			dos.writeInt(pathIndex);
			dos.writeInt(fileIndex);
			dos.write(DATA_HEADER_POSTFIX);

			return os.toByteArray();
		}
		
		/**
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run()
		{			
			try
			{
				// This is null when the directory cannot be listed, and the directory is then
				// treated as having no data files.
				File[] dataFiles = mDataDirs[mPathIndex].listFiles();
				
				if (dataFiles != null)
				{
					// For each data files.
					for (File f : dataFiles)
					{
						// Check if the filename is valid.
						Matcher m = DATA_FILENAME_PATTERN.matcher(f.getName());
						
						if (m.matches())
						{
							// Read file index.
							int fileIndex = Integer.parseInt(m.group(1));
							
							// Rename the file.
							File backupFile = new File(f.getParent(), 
								f.getName() + ".bak");

							// The original is moved aside and read back from its .bak copy, while
							// the migrated content is written under the original name.
							if (!SysTool.safeRenameTo(f, backupFile))
							{
								throw new IOException("cannot rename data file "
									+ f);
							}
							
							// If the restore on error option is activated, we
							// keep the original file in memory.
							if (mRestoreOnError)
							{
								// Only recorded when RestoreOnError is set, so an empty map means
								// there is nothing to clean up or restore.
								synchronized (mBackupFiles)
								{
									mBackupFiles.put(f, backupFile);
								}
							}

							// Get headers.
							byte[] header = getHeader(mPathIndex,
								fileIndex, mOldVersion);
							byte[] newHeader = 
								getHeader(mPathIndex, fileIndex, 
									CURRENT_VERSION);
							
							DataInputStream dis = null;
							DataOutputStream dos = null;

							try
							{
								dis = new DataInputStream(
									new BufferedInputStream(
										new FileInputStream(backupFile)));
								dos = new DataOutputStream(
									new BufferedOutputStream(
										new FileOutputStream(f)));
								
								// Check header and write the new one.
								
								// Check old header.
								byte[] beginOfFile = 
									new byte[header.length];
								dis.read(beginOfFile, 0, beginOfFile.length);

								if (!Arrays.equals(beginOfFile, header))
								{
									throw new LocalVarException(
										"invalid header for data file " + f);
								}
								
								// Write new header
								dos.write(newHeader, 0, newHeader.length);

								// Iterate on data entries and store the entries
								// in the new file.
								byte[] b = new byte[mLocalVarLen];

								try
								{
									// This is the global index of the first entry in this file,
									// matched later against lvo.getIndex() from the index file.
									// For example, localvar2.dat with 1000 entries per file starts
									// at 2000.
									int index = fileIndex * mEntriesPerFile;

									// Read each entry of the file.
									while (dis.read(b, 0, mLocalVarLen) >= 0)
									{
										// Read timestamp
										if (mOldVersion == 3)
										{
											// A version 3 data file stores an 8-byte timestamp
											// after each entry. It is kept in memory for the index
											// file and left out of the rewritten data file, so
											// each record shrinks from mLocalVarLen + 8 to
											// mLocalVarLen bytes.
											long timestamp = dis.readLong();

											// Store timestamp.
											mTimestamps.get(mPathIndex).put(
												index, timestamp);
										}

										// Write entry.
										dos.write(b, 0, mLocalVarLen);
										index++;
									}
								}
								catch (EOFException e)
								{
									// Do nothing.
								}							
							}
							finally
							{
								try
								{
									if (dis != null)
									{
										dis.close();
									}
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								finally
								{
									if (dos != null)
									{
										try
										{
											dos.close();
										}
										catch (IOException e)
										{
											e.printStackTrace();
										}
									}
								}
							}
							
							logInfo(f + " migrated");

							// We remove the backup file.
							if (!mRestoreOnError)
							{
								// Without RestoreOnError, each backup is dropped as soon as its
								// file is done, so a later failure leaves the already migrated
								// files in place.
								backupFile.delete();
							}
						}
					}
				}
			}
			catch (LocalVarException e)
			{
				mErrorMsg = e.getMessage();
			}
			catch (IOException e)
			{
				mErrorMsg = SysTool.getStackTrace(e);
			}
			catch (Throwable e)
			{
				// Any other failure, such as a file index too large for an int, is recorded as
				// this thread's error so that migrateDataFiles reports it.
				mErrorMsg = SysTool.getStackTrace(e);
			}
		}
	}
	
	/**
	 * Migrates the index file of the cache.
	 * 
	 * @throws LocalVarException if an error occurred during 
	 * the migration of the index file.
	 * @throws IOException if an I/O error occurs.
	 */
	private void migrateIndexFile() 
		throws LocalVarException, IOException
	{
		// Rename the file.
		File backupIndexFile = new File(mIndexFile.getParent(), 
			mIndexFile.getName() + ".bak");
		
		if (!SysTool.safeRenameTo(mIndexFile, backupIndexFile))
		{
			throw new IOException("cannot rename index file " + mIndexFile);
		}
		
		// If the restore on error option is activated, we keep 
		// the original file in memory.
		if (mRestoreOnError)
		{
			mBackupFiles.put(mIndexFile, backupIndexFile);
		}

		DataInputStream dis = null;
		DataOutputStream dos = null;
		
		try
		{
			// Open the old and the new index file.
			dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(backupIndexFile)));
			dos = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(mIndexFile)));

			// Migrate header.
			int version = migrateIndexFileHeader(dis, dos);
			
			// Migrate Java objects.
			long stored = migrateIndexFileLvObjects(dis, dos, version);
			
			logInfo(mIndexFile + " migrated: " + stored + " entries");
		}
		finally
		{
			try
			{
				// We close the streams.
				if (dis != null)
				{
					dis.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (dos != null)
				{
					try
					{
						dos.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		// We remove the backup file.
		if (!mRestoreOnError)
		{
			backupIndexFile.delete();
		}
	}
	
	/**
	 * Migrates the header of the index file of the cache.
	 * @param dis the DataInputStream used to read the index file.
	 * @param dos the DataOutputStream used to write the index file.
	 * @return the old version of the cache.
	 * @throws LocalVarException if an error occurs during 
	 * the migration of the header of the index file.
	 * @throws IOException if an I/O error occurs.
	 */
	private int migrateIndexFileHeader(DataInputStream dis, 
		DataOutputStream dos) throws LocalVarException, IOException
	{
		// The reserved field of the old header is carried into the new header, which is otherwise
		// built from the current configuration.
		LocalVarCacheIndexHeaderMigration index =
			new LocalVarCacheIndexHeaderMigration();
		
		// Read header.
		index.read(dis);
		
		// Check header.
		index.checkHeader(mLvcIni);
		
		// Write new header.
		new LocalVarCacheIndexHeaderMigration(mLvcIni, 
			index.getReserved()).write(dos);
		
		return index.getVersion();
	}
	
	/**
	 * Migrates the index file containing the cached objects.
	 * @param dis the DataInputStream used to read the index file.
	 * @param dos the DataOutputStream used to write the index file.
	 * @param version the old version of the cache.
	 * @return the number of migrated objects.
	 * @throws LocalVarException if an error occurs during 
	 * the migration of the index file.
	 * @throws IOException if an I/O error occurs.
	 */
	private long migrateIndexFileLvObjects(DataInputStream dis, 
		DataOutputStream dos, int version) throws LocalVarException, IOException
	{
		LocalVarObjectMigration lvo = null;
		
		if (mLocalVarObject instanceof LocalVarString)
		{
			lvo = new LocalVarStringMigration();
		}
		else if (mLocalVarObject instanceof LocalVarLong)
		{
			lvo = new LocalVarLongMigration();
		}
		else
		{
			// Only String and Long local variables can be migrated.
			throw new RuntimeException("unknown " 
				+ mLocalVarObject.getClass().getName());
		}
		
		// Iterate on file and store entry.
		long stored = 0;
		
		try
		{
			long timestamp;
			
			while (true)
			{
				// Read entry.
				lvo.read(dis, mKeyLen, version);
				
				// Set timestamp.
				if (version < 4)
				{
					// For version 3, the time comes from the timestamps read out of the data
					// files, and a missing entry aborts the migration.
					if (version == 3)
					{
						// Read timestamp from data file.
						int pathIndex = lvo.getPathIndex(mMaxPath);
						int index = lvo.getIndex();
						Long t = mTimestamps.get(pathIndex).get(index);
						
						if (t == null)
						{
							throw new LocalVarException("no timestamp found in"
								+ " data file for entry (path index = "
								+ pathIndex + ", index = " + index + ")");
						}
						else
						{
							timestamp = t.longValue();
						}
					}
					else
					{
						// Versions below 3 kept no timestamp, so these entries get the time of the
						// migration.
						timestamp = System.currentTimeMillis();
					}

					lvo.setTime(timestamp);
				}

				// Write entry.
				lvo.write(dos, mKeyLen, CURRENT_VERSION);
				stored++;
			}
		}
		catch (EOFException e)
		{
			// The end of the index file is signalled only by the EOFException from read, and the
			// count of entries written is returned.
			return stored;
		}
	}
	
}
