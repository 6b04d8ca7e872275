package com.brirodor.server.logging;

/**
 * An enumeration representing the log levels and their identifiers.
 */
public enum LogLevel {

	/**
	 * Ranks decide filtering. A threshold enables its own rank and all higher ones. UNDEF has rank
	 * 0, so as a threshold it enables everything.
	 */
	FATAL("F", "FATAL", 6), // fatal error: severe error event that presumably
	// leads the application to unrecoverable error
	ERROR("E", "ERROR", 5), // error: error event that might still allow the
	// application to continue running
	WARN("W", "WARN", 4), // warning: potentially harmful situations
	INFO("I", "INFO", 3), // information: informational messages that highlight
	// the progress of the application at coarse-grained
	// level
	DEBUG("D", "DEBUG", 2), // debug: fine-grained informational events that are
	// most useful to debug an application
	TRACE("D", "TRACE", 1), // trace: finer-grained informational events than
	// the DEBUG level

	UNDEF("?", "?", 0); // undefined level

	/**
	 * Code and name of the log level represented by this object.
	 */
	private final String mCode, mName;

	/**
	 * Rank value of this log level. Higher value means higher rank.
	 */
	private final int mLevel;

	/**
	 * This method returns the {@link LogLevel} associated to a given string
	 * code. It traverse all the log levels and compares the given
	 * <code>logLevelCode</code> with every log level code. Log level codes are
	 * case sensitive.
	 *
	 * @param logLevelCode
	 *            The log level code associated with the requested log level.
	 *
	 * @return A log level object representing the passed log level code or
	 *         {@link LogLevel#UNDEF} if no log level with such code was found.
	 */
	public static LogLevel get(final String logLevelCode) {

		for (LogLevel logLevel : LogLevel.values()) {
			// TRACE shares the code "D" with DEBUG, so "D" always resolves to DEBUG and no code
			// yields TRACE. A null or unknown code gives UNDEF.
			if (logLevel.mCode.equals(logLevelCode) && logLevel != TRACE) {
				return logLevel;
			}
		}

		return UNDEF;
	}

	/**
	 * The constructor of a log level. Note: Do not change assigned specific
	 * <i>logRank</i> values without understanding their chain of effects.
	 *
	 * @param code
	 *            A string representing the log level's code identifier.
	 * @param name
	 *            A string representing the log level's user readable name.
	 * @param rank
	 *            A numerical rank identifying the priority of the log level.
	 */
	LogLevel(final String code, final String name, final int rank) {
		mCode = code;
		mName = name;
		mLevel = rank;
	}

	/**
	 * Retrieves the name of this log level as a string.
	 *
	 * @return A string representing the log level's name.
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Verifies whether a specific log level is enabled depending on its level
	 * rank compared to the rank of this log level as minimum level.
	 *
	 * @param logLevel
	 *            The log level to check.
	 * @return True if the given log level is enabled, false otherwise.
	 */
	public boolean isEnabledFor(final LogLevel logLevel) {
		if (logLevel == null) {
			return false;
		}

		// For example, with an INFO (3) threshold, WARN (4) is enabled and DEBUG (2) is not. Null
		// is never enabled.
		return logLevel.mLevel >= this.mLevel;
	}

	/**
	 * Converts this log level into its code.
	 *
	 * @return The code of the log level.
	 */
	@Override
	public String toString() {
		// Because the code is printed, TRACE and DEBUG look the same in message text.
		return mCode;
	}

}
