/*
 * Writes each transaction's values as a CSV row through a CSVWriterProvider, keeping one CsvEntry
 * (header and values) and one open CSVWriter per CUC name and revision. onProcess creates both on
 * first use, writes the header into each new writer, appends the row and marks the Include fields
 * consumed. With a rolling time unit, both onProcess and a scheduled AutoCloseProcess close all
 * writers once the provider's period date changes, under a shared lock. A writer is also dropped
 * when its file reaches the maximum size, so the next row for that key starts a new writer with a
 * header.
 */
package com.brirodor.server.plugin.csvwriter;

import com.elsatra.FormatedDateTime;
import com.elsatra.common.SysTool;
import com.brirodor.server.core.Parameter;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolOperationalEvent;
import com.brirodor.server.cuc.pool.CucPoolOperationalEventListener;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.server.process.AbstractProcess;
import com.brirodor.server.process.ProcessException;
import com.brirodor.server.process.Scheduler;
import com.brirodor.server.process.SchedulerConfiguration;
import com.brirodor.server.process.SchedulerException;
import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.csvwriter.CSVWriterProvider;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class CSVPlugin extends AbstractPlugin<Void>
		implements CucPoolOperationalEventListener
{
	private static final String CFG_PROVIDER = "Provider";
	private static final String CFG_INCLUDE = "Include";
	private static final String CFG_EXCLUDE = "Exclude";
	
	private final CSVWriterProvider mCsvWriterProvider;
	/**
	 * Resolved for each transaction; a literal value also enables the CucPool event checks.
	 */
	private final Parameter mCucName;
	private final String[] mInclude;
	private final String[] mExclude;
	/**
	 * Zero when the provider has no rolling time unit, which disables the auto-close lock and
	 * scheduler.
	 */
	private final long mAutoCloseSeconds;
	/**
	 * Zero or below disables the size check in onProcess.
	 */
	private final long mMaxFileSize;
	
	/**
	 * Per-instance state that initialize rebuilds, both in the constructor and for each copy.
	 */
	private Map<CsvEntryKey, CsvEntry> mCsvEntries;
	private Map<CsvEntryKey, CSVWriter> mCsvWriters;
	private Date mCurrentWriterDate;
	private Scheduler mAutoCloseScheduler;
	private Lock mAutoCloseLock;
	
	public CSVPlugin(PluginConfiguration aPluginConfiguration)
			throws ConfigurationException, InterruptedException {
		this(aPluginConfiguration, null);
	}
	
	public CSVPlugin(PluginConfiguration aPluginConfiguration, String aCucName)
			throws ConfigurationException, InterruptedException {
		super(aPluginConfiguration);
		try {
			mCsvWriterProvider = ProviderPool.get(aPluginConfiguration.getTrimmedRequiredValue(
												CFG_PROVIDER), CSVWriterProvider.class);
		}
		catch (ProviderException aException) {
			throw new ConfigurationException(aException.getMessage());
		}
		mCucName = new Parameter(aCucName);
		mInclude = aPluginConfiguration.getTrimmedCsvValues(CFG_INCLUDE);
		mExclude = aPluginConfiguration.getTrimmedCsvValues(CFG_EXCLUDE);
		// Sorted once here, before being passed to every CsvEntry.
		Arrays.sort(mExclude);
		mAutoCloseSeconds = getAutoCloseSeconds(mCsvWriterProvider.getRollingTimeUnit());
		mMaxFileSize = mCsvWriterProvider.getMaximumFileSize();
		try {
			initialize();
		}
		catch (SchedulerException aException) {
			throw new ConfigurationException(aException.getMessage());
		}
		// Only a literal CUC name is known in advance, so only then can pool init and remove
		// events be checked against it.
		if (mCucName.getLiteralValue() != null) {
			// is literal
			CucPool.getInstance().addOperationalEventListener(this);
		}
	}
	
	@Override
	public CSVPlugin copy() throws CheckedPluginException, InterruptedException {
		// initialize gives the copy its own empty maps, a cleared period date and, when auto-close
		// is on, its own lock and running scheduler.
		final CSVPlugin myCopy = (CSVPlugin) super.copy();
		try {
			myCopy.initialize();
		}
		catch (SchedulerException aException) {
			throw new CheckedPluginException(aException.getMessage());
		}
		catch (ConfigurationException aException) {
			throw new CheckedPluginException(aException.getMessage());
		}
		return myCopy;
	}
	
	private void initialize()
			throws SchedulerException, InterruptedException, ConfigurationException {
		mCsvEntries = new HashMap<CsvEntryKey, CsvEntry>();
		mCsvWriters = new HashMap<CsvEntryKey, CSVWriter>();
		mCurrentWriterDate = null;
		if (mAutoCloseSeconds == 0) {
			mAutoCloseLock = null;
			mAutoCloseScheduler = null;
		}
		else {
			mAutoCloseLock = new ReentrantLock();
			SchedulerConfiguration myConfiguration = new SchedulerConfiguration(getName() + "-AutoClose");
			myConfiguration.setPeriodTime(mAutoCloseSeconds);
			mAutoCloseScheduler = new Scheduler(myConfiguration, new AutoCloseProcess());
			mAutoCloseScheduler.start();
		}
	}
	
	@Override
	public Void onProcess(Transaction aTransaction)
										throws CheckedPluginException, InterruptedException {
		final String myCucName = mCucName.getValueAsString(aTransaction);
		// Reports an error only when neither the parameter nor the transaction supplies a CUC
		// name; a non-literal parameter that resolves to null usually means the name was left
		// unquoted in the configuration.
		if (myCucName == null && aTransaction.getCucName() == null) {
			handleError(aTransaction, "CUC is not specified" + (mCucName.isLiteral() ? "" :
												" (" + mCucName.getVariableName() + "),"
												+ " missing quotes in configuration?"));
			return null;
		}
		// Held for the whole write, so AutoCloseProcess cannot close a writer between its lookup
		// and println.
		if (mAutoCloseLock != null)
			mAutoCloseLock.lockInterruptibly();
		try {
			final Cuc myCuc = aTransaction.getCuc(myCucName); 
			final CsvEntryKey myCsvEntryKey = new CsvEntryKey(myCuc.getName(), myCuc.getRevisionAsString());
			CsvEntry myCsvEntry = mCsvEntries.get(myCsvEntryKey);
			if (myCsvEntry == null) {
				// header and CSV content are created separately for each CUC and revision
				myCsvEntry = new CsvEntry(mCsvWriterProvider, myCsvEntryKey.mProjectName,
						myCsvEntryKey.mRevision, myCuc.getTechIds(), mInclude, mExclude);
				mCsvEntries.put(myCsvEntryKey, myCsvEntry);
			}
			{
				final FormatedDateTime myNow = new FormatedDateTime();
				if (mAutoCloseSeconds > 0) {
					// Runs before the writer lookup, so a row that crosses a period boundary goes
					// to a writer created for the new period.
					closeFilesIfRequired(myNow);
				}
				CSVWriter myCsvWriter = mCsvWriters.get(myCsvEntryKey);
				if (myCsvWriter == null) {
					myCsvWriter = new CSVWriter(mCsvWriterProvider, myCsvEntryKey.mProjectName,
										myCsvEntryKey.mRevision, myNow, getLogger()); 
					// A writer enters the map only after its header is written; if println throws,
					// the finally sees no entry and closes it, and the next row retries with a new
					// writer.
					try {
						myCsvWriter.println(myCsvEntry.getCsvHeader());
						mCsvWriters.put(myCsvEntryKey, myCsvWriter);
					}
					finally {
						// For whatever reason the CSV file could not be created or header could not be written
						if (mCsvWriters.get(myCsvEntryKey) == null) { 
							myCsvWriter.close();
						}
					}
				}
				myCsvWriter.println(myCsvEntry.getCsvValues(aTransaction.getValues(), aTransaction.getId()));
				// Every Include name is marked consumed after each written row.
				for (String myInclude : mInclude) {
					aTransaction.setConsumed(myInclude);
				}
				if (mMaxFileSize > 0) {
					// Closing and forgetting the writer makes the next row for this key create a
					// new one and write the header again.
					if (myCsvWriter.getFileSize() >= mMaxFileSize) {
						myCsvWriter.close();
						mCsvWriters.remove(myCsvEntryKey);
					}
				}
			}
		}
		catch (Cuc.InvalidCucException aException) {
			// Expected failures go to handleError and return null, as success does; other
			// exceptions propagate once the finally has released the lock.
			handleError(aTransaction, aException.getMessage());
			return null;
		}
		catch (Transaction.MissingCucException aException) {
			handleError(aTransaction, aException.getMessage());
			return null;
		}
		catch (CSVWriterException aException) {
			handleError(aTransaction, aException.getMessage());
			return null;
		}
		catch (IOException aException) {
			handleError(aTransaction, SysTool.getMessageOrStackTrace(aException));
			return null;
		}
		finally {
			if (mAutoCloseLock != null)
				mAutoCloseLock.unlock();
		}
		return null;
	}
	
	@Override
	public void terminate() {
		super.terminate();
		// The constructor registered the listener; only the instance that is mModel removes it.
		if (this == mModel && mCucName.getLiteralValue() != null) {
			CucPool.getInstance().removeOperationalEventListener(this);
		}
		if (mAutoCloseScheduler != null)
			mAutoCloseScheduler.terminate(1);
		if (mCsvWriters != null) {
			for (CSVWriter myCsvWriter : mCsvWriters.values())
				myCsvWriter.close();
		}
	}
	
	@Override
	public void onEvent(final CucPoolOperationalEvent aEvent, final Set<String> aCucNames) {
		switch (aEvent) {
		case AFTER_INIT:
			// Other events are ignored.
			if (!aCucNames.contains(mCucName.getLiteralValue())) {
				logWarn("CUC [" + mCucName.getLiteralValue() + "] not found");
			}
			break;
		case AFTER_REMOVE:
			if (aCucNames.contains(mCucName.getLiteralValue())) {
				logWarn("CUC [" + mCucName.getLiteralValue() + "] removed");
			}
			break;
		}
	}
	
	/**
	 * The result becomes the scheduler period: finer rolling units are checked more often, for
	 * example SECONDS gives 2, MINUTES 5, and HOURS and coarser units 60. No unit gives 0, which
	 * turns auto-close off.
	 */
	private long getAutoCloseSeconds(CSVWriterProvider.RollingTimeUnit aRollingTimeUnit) {
		if (aRollingTimeUnit == null)
			return 0;
		switch (aRollingTimeUnit) {
		case MILLISECONDS:
			return 2;
		case SECONDS:
			return 2;
		case MINUTES:
			return 5;
		case HOURS:
			return 1 * 60;
		case DAYS:
			return 1 * 60;
		case MONTHS:
			return 1 * 60;
		case YEARS:
			return 1 * 60;
		}
		throw new RuntimeException("unknown RollingTimeUnit: " + aRollingTimeUnit);
	}
	
	/**
	 * Closes and removes every writer when the provider maps aNow to a date other than the last
	 * one recorded. Writers are created only after this check has run in onProcess, so the first
	 * call just records the date. Both callers hold mAutoCloseLock.
	 */
	private void closeFilesIfRequired(Date aNow) {
		final Date myNewDateTime = mCsvWriterProvider.getNewDateTime(aNow);
		if (mCurrentWriterDate == null || !mCurrentWriterDate.equals(myNewDateTime)) {
			if (mCsvWriters != null) {
				for (Iterator<CSVWriter> myIterator = mCsvWriters.values().iterator(); myIterator.hasNext(); ) {
					CSVWriter myCsvWriter = myIterator.next();
					myCsvWriter.close();
					myIterator.remove();
				}
			}
			mCurrentWriterDate = myNewDateTime;
		}
	}
	
	/**
	 * Runs on the scheduler's thread and takes the same lock as onProcess, so closing never
	 * overlaps a write.
	 */
	private class AutoCloseProcess extends AbstractProcess {
		@Override
		public void process() throws ProcessException, InterruptedException {
			mAutoCloseLock.lockInterruptibly();
			try {
				closeFilesIfRequired(new FormatedDateTime());
			}
			finally {
				mAutoCloseLock.unlock();
			}
		}
	}
	
	/**
	 * Equality goes through compareTo, and hashCode mixes the same two fields, so keys that are
	 * equal by value also hash alike in the HashMaps.
	 */
	private static class CsvEntryKey implements Comparable<CsvEntryKey> {

		private final String mProjectName;
		private final String mRevision;
		
		private CsvEntryKey(String aProjectName, String aRevision) {
			mProjectName = aProjectName;
			mRevision = aRevision; // we're assuming revision is never null from here
		}
		
		@Override
		public int compareTo(CsvEntryKey aOther) {
			int myResult = mProjectName.compareTo(aOther.mProjectName);
			if (myResult == 0)
				myResult = mRevision.compareTo(aOther.mRevision);
			return myResult;
		}
		
		@Override
		public boolean equals(Object aObject) {
			return aObject instanceof CsvEntryKey && compareTo((CsvEntryKey) aObject) == 0;
		}
		
		@Override
		public int hashCode() {
			final int myPrime = 31;
			int myResult = 17;
			myResult = myPrime * myResult + mProjectName.hashCode();
			myResult = myPrime * myResult + mRevision.hashCode();
	        return myResult;
		}
	
	}
	
}
