/*
 * Loads server.ini, initializes the database layer and the provider pool, then anonymizes each
 * LocalVarProvider whose name does not end in "_Anonymized" into the provider named with that
 * suffix, using one LocalVarMemoryAnonymizer. Source and target must both be
 * LocalVarMemoryProvider, or the run stops with an exception. Provider and anonymizer errors are
 * rethrown as ConfigurationException or ExecutionException, and the pool is shut down in the
 * finally block whatever happens.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.provider.ProviderException;
import com.brirodor.server.provider.ProviderPool;
import com.brirodor.server.provider.localvar.LocalVarProvider;
import com.brirodor.server.provider.localvar.memory.LocalVarMemoryProvider;
import com.brirodor.server.tools.anonymizer.AnonymizerException;
import com.brirodor.server.tools.anonymizer.LocalVarMemoryAnonymizer;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

public class LocalVarAnonymizer extends AbstractTool {

	public static void main(String[] pArgs) {
		main(LocalVarAnonymizer.class, pArgs);
	}

	@Override
	protected void execute(String[] pArgs) throws ConfigurationException, ExecutionException {
		final Profile lProfile;
		try {
			// The name is relative, so the file comes from the working directory; the absolute
			// path logged below shows where that was.
			lProfile = new Profile("server.ini");
		} catch (IOException e) {
			throw new ConfigurationException("could not load profile: " + SysTool.getMessageOrStackTrace(e));
		} catch (ParseException e) {
			throw new ConfigurationException("could not load profile: " + e.getMessage());
		}
		logInfo(new File("server.ini").getAbsolutePath() + " loaded");

		try {
			// The finally block calls ProviderPool.shutdown even when this call or startup throws.
			DatabaseFactory.initialize(lProfile);
			ProviderPool.startup(lProfile);
			
			final LocalVarMemoryAnonymizer lAnonymizer = new LocalVarMemoryAnonymizer();
			for (LocalVarProvider lSource : ProviderPool.getAll(LocalVarProvider.class)) {
				// Skipping names that already carry the suffix keeps targets from being treated as
				// sources. For example, source "Vars" maps to "Vars_Anonymized".
				if (!lSource.getName().endsWith("_Anonymized")) {
					LocalVarProvider lTarget = ProviderPool.get(lSource.getName() +"_Anonymized", LocalVarProvider.class); 
					if (lSource instanceof LocalVarMemoryProvider) {
						// If get returns null, this instanceof test fails and the
						// IllegalStateException branch is taken.
						if (lTarget instanceof LocalVarMemoryProvider) {
							logInfo("starting anonymizing of [" + lSource.getName() + "] to ["+ lTarget.getName() +"] ...");
							lAnonymizer.anonymize(lProfile, lSource, lTarget);
							logInfo("finished anonymizing [" + lSource.getName() + "] to ["+ lTarget.getName() +"]");
						} else {
							// This unchecked exception is not caught here and leaves execute after
							// the pool shutdown.
							throw new IllegalStateException("can not anonymize LocalVarMemory ["+ lSource.getName() + "] to a different cache type ["+ lTarget.getName() +"]");
						}
					} else {
						// A non-memory source ends the whole loop, so later sources are not
						// processed.
						throw new ExecutionException("only LocalVarMemory can be anonymized at the moment");
					}
				}
			}
		} catch (ProviderException e) {
			throw new ConfigurationException(e.getMessage());
		} catch (AnonymizerException e) {
			throw new ExecutionException(e.getMessage());
		} catch (InterruptedException e) {
			throw new ExecutionException("interrupted");
		} finally {
			ProviderPool.shutdown();
		}
	}

	/**
	 * Nothing is printed, and execute never reads pArgs.
	 */
	@Override
	protected void printUsage() {
	}
	
}
