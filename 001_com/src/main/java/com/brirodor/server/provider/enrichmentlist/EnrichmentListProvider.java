/*
 * Holds an in-memory enrichment list whose keys are defined by the RefVar setting, loads it at
 * start from a UTF-8 CSV save file, and answers lookups by read-only key. A new list is built with
 * createList, filled row by row with update, and published with setActive. setActive renames the
 * list's .tmp file over the .dat save file and swaps the volatile snapshot, which getEnrichment
 * and size read once without locking. An optional scheduler runs CleanupProcess to replace the
 * snapshot with a cleaned copy, and terminate stops that scheduler.
 */
package com.brirodor.server.provider.enrichmentlist;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.process.AbstractProcess;
import com.brirodor.server.process.ProcessException;
import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.server.provider.Provider;
import com.brirodor.server.provider.enrichmentlist.builders.EnrichmentListBuilderFactory;
import com.brirodor.server.provider.enrichmentlist.core.Enrichment;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentList;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListBuilder;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListException;
import com.brirodor.server.provider.enrichmentlist.core.EnrichmentListIOException;
import com.brirodor.server.provider.enrichmentlist.core.Key;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.csv.CsvReader;
import com.brirodor.shared.util.StringCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class EnrichmentListProvider implements Provider {
	
	private static final String CFG_BASEDIR = "BaseDir";
	private static final String CFG_REFVAR = "RefVar";
	private static final String CFG_INCLUDE = "Include";
	private static final String CFG_EXCLUDE = "Exclude";
	private static final String CFG_IGNORECASE = "IgnoreCase";
	private static final String CFG_LISTSEPCHAR = "ListSepChar";
	private static final String CFG_STRING_CACHE_SIZE = "StringCacheSize";
	private static final String CFG_CLEANUP_SCHEDULER = "CleanupScheduler";
	
	private final String mName;
	private final File mBaseDir;
	private final File mSaveFile;

	private final StringCache mStringCache;
	private final EnrichmentListBuilder mEnrichmentListBuilder;
	private final String[] mReadOnlyKeyFields;
	private final String[] mPersistentKeyFields;
	private final String[] mIncludedKeys;
	private final String[] mExcludedFields;
	private final Scheduler mCleanupScheduler;

	/**
	 * Null until a list is activated. It is replaced as a whole by setActive and CleanupProcess,
	 * both holding the provider's lock; readers copy it once into a local.
	 */
	private volatile EnrichmentListWrapper mEnrichmentListWrapper = null;
	
	public EnrichmentListProvider(Configuration configuration) throws ConfigurationException, InterruptedException {
		mName = configuration.getName();

		String refVar = configuration.getTrimmedRequiredValue(CFG_REFVAR);
		mIncludedKeys = configuration.getTrimmedCsvValues(CFG_INCLUDE);
		// Both arrays are sorted because createList searches them with Arrays.binarySearch.
		Arrays.sort(mIncludedKeys);
		mExcludedFields = configuration.getTrimmedCsvValues(CFG_EXCLUDE);
		Arrays.sort(mExcludedFields);
		boolean ignoreCase = configuration.getValue(CFG_IGNORECASE, false);
		char listSepChar = configuration.getValue(CFG_LISTSEPCHAR, ',');
		
		// Default capacity is 100000. Every non-null value stored by update passes through this
		// cache.
		mStringCache = new StringCache(configuration.getValue(CFG_STRING_CACHE_SIZE, 100000));
		
		try {
			// The builder receives case sensitivity, so the IgnoreCase flag is inverted here.
			mEnrichmentListBuilder = EnrichmentListBuilderFactory.createBuilder(refVar, !ignoreCase, listSepChar);
		} catch (EnrichmentListException e) {
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_REFVAR) + ": " + e.getMessage());
		}

		mReadOnlyKeyFields = mEnrichmentListBuilder.getAllReadOnlyKeyFields();
		mPersistentKeyFields = mEnrichmentListBuilder.getAllPersistentKeyFields();
		
		// Each included key must be a persistent key field. The check uses the linear arraySearch
		// because that array is not sorted here.
		for (String includedKey : mIncludedKeys)
			if (arraySearch(mPersistentKeyFields, includedKey) < 0)
				throw new ConfigurationException("invalid " + configuration.getParameter(CFG_INCLUDE) + ": " + includedKey + " is not defined in " + CFG_REFVAR);

		try {
			// The base directory defaults to the provider name, and the save file is <name>.dat
			// inside it.
			mBaseDir = SysTool.ensureDirectory(configuration.getTrimmedValue(CFG_BASEDIR, mName));
			mSaveFile = new File(mBaseDir, mName + ".dat");
		} catch (FileManagementException e) {
			throw new ConfigurationException("invalid " + configuration.getParameter(CFG_BASEDIR) + ": " + e.getMessage());
		}
		
		try {
			// Runs before the cleanup scheduler starts, so cleanup first sees the list only once
			// load has activated it.
			load();
		} catch (IOException e) {
			throw new ConfigurationException("error reading '" + mSaveFile + "': " + SysTool.getMessageOrStackTrace(e));
		} catch (EnrichmentListException e) {
			throw new ConfigurationException("error reading '" + mSaveFile + "': " + e.getMessage());
		}

		String schedulerName = configuration.getTrimmedValue(CFG_CLEANUP_SCHEDULER);
		if (schedulerName != null) {
			// The scheduler section is looked up by name in the same profile; a missing section
			// stops construction.
			Configuration schedulerConfiguration = Configuration.valueOf(configuration.getProfile(), schedulerName);
			if (!schedulerConfiguration.existsSection())
				throw new ConfigurationException("invalid " + configuration.getParameter(CFG_CLEANUP_SCHEDULER) + ": cannot find section [" + schedulerName + "]");
			SchedulerConfiguration config = new SchedulerConfiguration(schedulerConfiguration);
			mCleanupScheduler = new Scheduler(config, new CleanupProcess(), mName + "/" + config.getName());
			try {
				mCleanupScheduler.start();
			} catch (SchedulerException e) {
				throw new ConfigurationException("could not start cleanup process because of: " + e.getMessage());
			}
		} else {
			mCleanupScheduler = null;
		}
	}

	@Override
	public void terminate() {
		if (mCleanupScheduler != null)
			mCleanupScheduler.terminate();
	}
	
	@Override
	public String toString() {
		return mName;
	}
	
	public String[] getReadOnlyKeyFields() {
		return mReadOnlyKeyFields;
	}

	/**
	 * Reading the volatile field once means the header and list come from the same snapshot.
	 * Returns null when no list is active or the key is absent.
	 */
	public Enrichment getEnrichment(String... keyFields) throws EnrichmentListException {
		EnrichmentListWrapper enrichmentListWrapper = mEnrichmentListWrapper;
		if (enrichmentListWrapper == null)
			return null;
		assert keyFields.length == mReadOnlyKeyFields.length;
		Key key = mEnrichmentListBuilder.createReadOnlyKey(keyFields);
		String[] values = enrichmentListWrapper.mList.get(key);
		return values == null ? null : new Enrichment(enrichmentListWrapper.mHeader, values);
	}
	
	public int size() {
		EnrichmentListWrapper enrichmentListWrapper = mEnrichmentListWrapper;
		return enrichmentListWrapper == null ? 0 : enrichmentListWrapper.mList.size();
	}
	
	/**
	 * The public variant always creates a .tmp save file and writes its header line.
	 */
	public EnrichmentListWrapper createList(Set<String> keys) throws EnrichmentListException {
		return createList(keys, true);
	}
	
	/**
	 * A field missing from extValues becomes null in both the key and the values. Only header
	 * columns are stored, and other map entries are ignored. The row is added to the list and then
	 * passed to wrapper.write.
	 */
	public void update(EnrichmentListWrapper wrapper, Map<String, Object> extValues) throws EnrichmentListException {
		int size = mPersistentKeyFields.length;
		String[] pKeyFields = new String[size];
		for (int i = 0; i < size; i++) {
			Object value = extValues.get(mPersistentKeyFields[i]);
			pKeyFields[i] = value == null ? null : value.toString(); 
		}
		Key key = mEnrichmentListBuilder.createPersistentKey(pKeyFields);
		
		size = wrapper.mHeader.length;
		String[] values = new String[size];
		for (int i = 0; i < size; i++) {
			Object value = extValues.get(wrapper.mHeader[i]);
			values[i] = value == null ? null : mStringCache.get(value.toString());
		}
		mEnrichmentListBuilder.add(wrapper.mList, key, values);

		wrapper.write(pKeyFields, values);
	}

	/**
	 * A null wrapper is ignored. A wrapper with a save file is closed before the rename, so the
	 * file is complete when it replaces the .dat. Publishing under this lock pairs with the
	 * compare in CleanupProcess.
	 */
	public void setActive(EnrichmentListWrapper wrapper) throws EnrichmentListIOException {
		if (wrapper != null) {
			if (wrapper.mSaveFile != null) {
				wrapper.close();
				rename(wrapper.mSaveFile, mSaveFile);
			}
			synchronized (this) {
				mEnrichmentListWrapper = new EnrichmentListWrapper(wrapper.mHeader, wrapper.mList);
			}
		}
	}
	
	/**
	 * With no file, or an empty one, no list becomes active. Rows are replayed through update on a
	 * wrapper without a save file, so loading writes no .tmp. The reader is closed in finally even
	 * on failure.
	 */
	private void load() throws IOException, EnrichmentListException, InterruptedException {
		if (!mSaveFile.exists())
			return;
		CsvReader reader = new CsvReader(new InputStreamReader(new FileInputStream(mSaveFile), "UTF-8"), ',', '\"', false, false);
		try {
			String[] header = reader.readLine();
			if (header == null)
				return;
			EnrichmentListWrapper wrapper = createList(new HashSet<String>(Arrays.asList(header)), false);
			String[] values;
			while ((values = reader.readLine()) != null)
				update(wrapper, SysTool.toMap(header, values));
			setActive(wrapper);
		} finally {
			reader.close();
		}
	}

	/**
	 * For example, with persistent key id, nothing included, Exclude tmp and inits {id, name,
	 * tmp}, the header becomes [name]. Missing key fields throw.
	 */
	private EnrichmentListWrapper createList(Set<String> inits, boolean createSaveFile) throws EnrichmentListException {
		for (String keyField : mPersistentKeyFields)
			if (!inits.contains(keyField))
				throw new EnrichmentListException("key field '" + keyField + "' not found");
		
		Set<String> headerSet = new TreeSet<>();

		for (String header : inits) {
			boolean persistentKey = arraySearch(mPersistentKeyFields, header) >= 0;
			if ((persistentKey && Arrays.binarySearch(mIncludedKeys, header) >= 0) ||
					(!persistentKey && Arrays.binarySearch(mExcludedFields, header) < 0))
				headerSet.add(header);
		}

		// The TreeSet gives a sorted header without duplicates.
		String[] header = headerSet.toArray(new String[0]); 
		EnrichmentListWrapper wrapper = new EnrichmentListWrapper(header, mEnrichmentListBuilder.createList(),
				createSaveFile ? new File(mBaseDir, mName + ".tmp") : null);

		// Writes the key field names, then the header. This matches update, which passes key
		// values and then column values, so load can map rows back by column name.
		if (createSaveFile)
			wrapper.write(mPersistentKeyFields, header);
		
		return wrapper;
	}

	/**
	 * Linear search using equals, so order does not matter; returns -1 when absent.
	 */
	private static int arraySearch(String[] array, String search) {
		int i = 0, size = array.length;
		while (i < size)
			if (search.equals(array[i]))
				return i;
			else 
				i++;
		return -1;
	}

	/**
	 * Moves an existing target to <target>.bck, then renames. On failure it renames the backup
	 * back and throws; on success it deletes the backup and ignores the result.
	 */
	private static void rename(File from, File to) throws EnrichmentListIOException {
		File backup = to.exists() ? new File(to + ".bck") : null;
		if (backup != null)
			if (!SysTool.safeRenameTo(to, backup))
				throw new EnrichmentListIOException("could not rename '" + to + "' to '" + backup + "'");
		if (!SysTool.safeRenameTo(from, to)) {
			SysTool.safeRenameTo(backup, to);
			throw new EnrichmentListIOException("could not rename '" + from + "' to '" + to + "'");
		}
		if (backup != null)
			backup.delete();
	}
	
	/**
	 * Run by mCleanupScheduler.
	 */
	private class CleanupProcess extends AbstractProcess {

		@Override
		public void process() throws ProcessException, InterruptedException {
			try {
				// Builds a cleaned copy from the current snapshot and publishes it as a new
				// wrapper with the same header, unless another list was activated meanwhile.
				EnrichmentListWrapper wrapper = mEnrichmentListWrapper;
				if (wrapper != null) {
					// The copy is built outside the lock, so lookups keep using the old snapshot
					// while cleaning runs.
					EnrichmentList list = mEnrichmentListBuilder.cleanCopy(wrapper.mList);
					synchronized (EnrichmentListProvider.this) {
						if (mEnrichmentListWrapper == wrapper)
							mEnrichmentListWrapper = new EnrichmentListWrapper(wrapper.mHeader, list);
					}
				}
			} catch (EnrichmentListIOException e) {
				// Only the message is carried into the ProcessException.
				throw new ProcessException(e.getMessage());
			}
		}
	}
}
