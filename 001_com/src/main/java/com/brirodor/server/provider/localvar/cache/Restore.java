package com.brirodor.server.provider.localvar.cache;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.Configuration;

import java.io.PrintStream;

/**
 * Command to restore the local variable backup.
 */
public class Restore {
	private static final String	DEF_PATH	= ".";

	private Restore() {	}

	private static void about(final PrintStream pOS) {
		pOS.println("usage:\n\njava " + Restore.class.getName() + " <IniFile> <Section> [BackupPath] [RemoveOld]");
	}

	/**
	 * Run the restore command.
	 * @param pArgs command line arguments: The first parameter is expected to be the RS configuration file path.
	 * The second parameter is the section which is to be restored.
	 * The optional third parameter is the path holding one or more backup files of the local variable.
	 * The optional fourth boolean parameter defines whether to remove old data on restore.
	 */
	public static void main(final String[] pArgs) {
		int					lExitValue = 0;
		try {
			final PrintStream	lOut = System.out;
			// The ini file and section are both required; otherwise usage is printed and the exit
			// code is 1.
			if (pArgs != null && pArgs.length > 1) {
				final Profile			lProfile = new Profile(pArgs[0]);

				final String			lSection = SysTool.trim2Null(pArgs[1]);
				String					lPath = DEF_PATH;
				boolean					lDelBackup = false;

				if (pArgs.length > 2) {
					// A blank path falls back to the current directory.
					lPath = SysTool.trim2Null(pArgs[2]);
					if (lPath==null) {
						lOut.println("invalid backup path - using default path: '" + DEF_PATH + "'");
						lPath = DEF_PATH;
					}
					if (pArgs.length > 3) {
						// Any value other than "true", ignoring case, means false.
						lDelBackup = Boolean.parseBoolean(pArgs[3]);
					}
				}
				LocalVarCacheBackup.restore(Configuration.valueOf(lProfile, lSection), lPath, lDelBackup);
			}
			else {
				about(lOut);
				lExitValue = 1;
			}
		}
		catch (final Throwable e) {
			// Any failure, including errors, gives exit code 3.
			lExitValue = 3;
			e.printStackTrace();
		}
		// Always ends the JVM, even if other threads are still running.
		System.exit(lExitValue);
	}

}
