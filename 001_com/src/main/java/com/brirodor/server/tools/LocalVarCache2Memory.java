/*
 * Copies local variables from a LocalVarCacheProvider into a LocalVarMemoryProvider, each built
 * from a named section of an ini file given on the command line. execute checks the arguments and
 * sections, logs heap figures, and creates the cache provider. Only when that cache holds
 * variables does it create the memory provider and call transferPool with this object as the
 * LocalVarCacheTransfer. The callbacks transferLocalVar and transferProperties write into
 * mLocalVarMemoryProvider, so that field must be set before transferPool runs. The two providers
 * are terminated in nested finally blocks, the memory provider first.
 */
package com.brirodor.server.tools;

import com.elsatra.NumberFormater;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.provider.localvar.LocalVarException;
import com.brirodor.server.provider.localvar.cache.LocalVarCacheProvider;
import com.brirodor.server.provider.localvar.cache.LocalVarCacheTransfer;
import com.brirodor.server.provider.localvar.cache.LocalVarObject;
import com.brirodor.server.provider.localvar.memory.LocalVarMemoryProvider;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

public class LocalVarCache2Memory extends AbstractTool implements LocalVarCacheTransfer {

	private static final NumberFormater PERCENT_FORMAT = NumberFormater.newFormater(100); 

	public static void main(String[] pArgs) {
		main(LocalVarCache2Memory.class, pArgs);
	}

	/**
	 * This counts every callback, including entries skipped for empty data, so progress tracks
	 * variables visited rather than variables stored.
	 */
	private int mTransferCount = 0;
	/**
	 * This is set from the optional fourth argument. Boolean.valueOf yields true only for "true"
	 * in any case, so any other text keeps string mode.
	 */
	private boolean mBytesOnly = false;
	private LocalVarMemoryProvider mLocalVarMemoryProvider;
	/**
	 * This is about one twentieth of the cache size, and progress is logged whenever the transfer
	 * count reaches a multiple of it.
	 */
	private int mFivePercent;

	@Override
	protected void execute(String[] pArgs) throws ConfigurationException, ExecutionException {
		// Three or four arguments are accepted. Each of the first three is trimmed below, and a
		// null result is reported as missing.
		if ((pArgs == null) || (pArgs.length < 3) || (pArgs.length > 4)) {
			throw new ConfigurationException("wrong number of arguments");
		}
		final String lIniFile = SysTool.trim2Null(pArgs[0]);
		final String lCacheSection = SysTool.trim2Null(pArgs[1]);
		final String lMemorySection = SysTool.trim2Null(pArgs[2]);
		if (pArgs.length > 3) {
			mBytesOnly = Boolean.valueOf(pArgs[3]); 
		}

		if (lIniFile == null) {
			throw new ConfigurationException("<IniFile> missing");
		}
		if (lCacheSection == null) {
			throw new ConfigurationException("<CacheSection> missing");
		}
		if (lMemorySection == null) {
			throw new ConfigurationException("<MemorySection> missing");
		}
		try {
			final Profile lProfile = new Profile(lIniFile);
			// Both sections must exist, and [Provider] must list the matching type name (see
			// checkSection).
			checkSection(lProfile, lCacheSection, LocalVarCacheProvider.class.getSimpleName());
			checkSection(lProfile, lMemorySection, LocalVarMemoryProvider.class.getSimpleName());
			final long lMaxMemory = Runtime.getRuntime().maxMemory();
			final NumberFormater lBytesFormat = NumberFormater.newFormater(lMaxMemory);
			final NumberFormater lMBFormat = NumberFormater.newFormater(toMegabytes(lMaxMemory), "0.0");
			printMaxMemory(lBytesFormat, lMBFormat);
			final LocalVarCacheProvider lCacheProvider = new LocalVarCacheProvider(Configuration.valueOf(lProfile, lCacheSection));
			try {
				final long lVarCount = lCacheProvider.size();
				logInfo("local variables initialization complete - local variables: " + lVarCount);
				printMemory(lBytesFormat, lMBFormat);
				// When the cache is empty, the memory provider is never created and no transfer
				// runs, so the callbacks never see a null mLocalVarMemoryProvider.
				if (lVarCount > 0) {
					mLocalVarMemoryProvider = new LocalVarMemoryProvider(Configuration.valueOf(lProfile, lMemorySection));
					try {
						logInfo("memory variables initialization complete - memory variables: " + mLocalVarMemoryProvider.size());
						printMemory(lBytesFormat, lMBFormat);
						// lVarCount/20 is long division and is already truncated, so adding 0.5
						// and casting truncates again. For example, 39 variables give 1 (39/20 =
						// 1, then 1.5 becomes 1). Below 20 variables the result is 0 and no
						// progress is logged.
						mFivePercent = (int)(lVarCount/20 + 0.5);
						// The returned count can exceed the memory pool size logged next, because
						// entries with empty data or blank text are counted but not stored.
						int lCount = lCacheProvider.transferPool(this, null, false, null, null);
						logInfo("variables transferred: " + lCount);
						logInfo("variables in memory pool: " + mLocalVarMemoryProvider.size());
						printMemory(lBytesFormat, lMBFormat);
					} finally {
						mLocalVarMemoryProvider.terminate();
					}
				}
			} finally {
				lCacheProvider.terminate();
			}
		} catch (ParseException e) {
			throw new ExecutionException(e.getMessage());
		} catch (IOException e) {
			throw new ExecutionException(e.getMessage());
		} catch (InterruptedException e) {
			throw new ExecutionException("interrupted");
		}
	}
	
	@Override
	protected void printUsage() {
		logInfo("Migrate a LocalVarCache into a LocalVarMemory.");
		logInfo();
		logInfo("java -classpath \"lib/rss.jar\" " + LocalVarCache2Memory.class.getName() + " <IniFile> <CacheSection> <MemorySection>");
		logInfo();
		logInfo("<IniFile>        = Name and (relative) path of the configuration file.");
		logInfo("<CacheSection>   = Name of the LocalVarCacheProvider section in the configuration file.");
		logInfo("<MemorySection>  = Name of the LocalVarMemoryProvider section in the configuration file.");
	}

	@Override
	public void transferLocalVar(LocalVarObject pLocalVarObject, byte[] pData, long pLength) throws LocalVarException, InterruptedException {
		mTransferCount++;
		if ((pData != null) && (pData.length > 0)) {
			if (mBytesOnly) {
				mLocalVarMemoryProvider.putBytes(pLocalVarObject.getKeyAsString(), pData);
			} else {
				// new String(byte[]) decodes with the platform default charset. Surrounding
				// whitespace is dropped, and text that is all blank is not stored.
				String lValue = SysTool.trim2Null(new String(pData));
				if (lValue != null) {
					mLocalVarMemoryProvider.put(pLocalVarObject.getKeyAsString(), lValue);
				}
			}
		}
		// The mFivePercent > 0 guard avoids a modulo by zero. For example, with 200 variables
		// mFivePercent is 10, and at transfer 30 the log shows (30/10)*5 = 15% done.
		if ((mFivePercent > 0) && (mTransferCount % mFivePercent == 0)) {
			logInfo(PERCENT_FORMAT.format((mTransferCount/mFivePercent)*5) +"% done");
		}
	}

	@Override
	public void transferProperties(String pLocalVarProperties) {
		// The properties string is passed on unchanged to the memory provider.
		mLocalVarMemoryProvider.setLocalVarProperties(pLocalVarProperties);
	}

	/**
	 * Nothing is finished here; execute terminates both providers after transferPool returns.
	 */
	@Override
	public void transferComplete() {
	}

// --- helper methods ---
	private static void checkSection(Profile pProfile, String pSection, String pTypeName) throws ConfigurationException {
		// The type check below reads only entry values, so any [Provider] entry of that type
		// passes, whatever its key.
		if (!pProfile.existsSection(pSection)) {
			throw new ConfigurationException("no [" + pSection + "] section found");
		} else if (!pProfile.existsSection("Provider")) {
			throw new ConfigurationException("no [Provider] section found");
		} else {
			boolean lFound = false;
			for (Map.Entry lEntry : pProfile.getSection("Provider").getEntries()) {
				String lValue = SysTool.trim2Null((String)lEntry.getValue());
				if (lValue != null) {
					// provider entries may carry arguments in brackets after the type name
					int lBracket = lValue.indexOf('(');
					// For example, "LocalVarCacheProvider(x)" becomes "LocalVarCacheProvider".
					// There is no trim after the cut, so a space before the bracket would make the
					// equals test fail.
					if (lBracket >= 0) {
						lValue = lValue.substring(0, lBracket);
					}
					if (lValue.equals(pTypeName)) {
						lFound = true;
						break;
					}
				}
			}
			if (!lFound) {
				throw new ConfigurationException("no " + pTypeName + " '" + pSection + "' " + " defined in [" + "Provider" + "]");
			}
		}		
	}

	private static void printMaxMemory(NumberFormater pBytesFormat, NumberFormater pMBFormat) {
		Runtime lRuntime = Runtime.getRuntime();
		logInfo(" -- max memory:   " + toByteString(lRuntime.maxMemory(), pBytesFormat, pMBFormat));
	}

	private static void printMemory(NumberFormater pBytesFormat, NumberFormater pMBFormat) {
		Runtime lRuntime = Runtime.getRuntime();
		logInfo(" -- total memory: " + toByteString(lRuntime.totalMemory(), pBytesFormat, pMBFormat));
		logInfo(" -- free memory:  " + toByteString(lRuntime.freeMemory(), pBytesFormat, pMBFormat));
	}

	private static String toByteString(long pMemory, NumberFormater pBytesFormat, NumberFormater pMBFormat) {
		// For example, 1073741824 bytes is shown as that byte count and 1024.0MB with the "0.0"
		// pattern.
		return pBytesFormat.format(pMemory) + " bytes = " + pMBFormat.format(toMegabytes(pMemory)) + "MB";
	}

	private static double toMegabytes(long pMemory) {
		// Dividing twice by 1024 means 1048576 bytes give 1.0.
		return pMemory/1024d/1024d;
	}

}
