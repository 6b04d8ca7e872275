package com.brirodor.server.logging;

/**
 * The standard log modules of BriroDor.
 *
 * <p>
 * The name of the module must contain exactly 3 characters.
 */
public enum StandardLogModule implements LogModule {
	/**
	 * Constant names are the module IDs and begin every message identifier, so renaming one
	 * changes all of that module's identifiers.
	 */
	DBG("DEBUG: Debug messages should only be displayed to analyse a special problem."),

	SYS("SYSTEM: System messages are always displayed, they can not be surppressed."),

	SRV("SERVER: All other messages of the server."),

	USR("USER: Messages logged during a BriroDor-Server/-Client session."),

	ATR("AUDIT: Logging of all changes that were done during a BriroDor-Server/-Client session."),

	STA("STATISTIC: Messages logged by the Statistic plug-in."),

	API("API: Messages logged by a custom component."),

	RSW("RS-WEB: Messages logged during a BriroDor-Server/-Web session");

	/**
	 * The name of this log-module.
	 */
	private final String mName;

	/**
	 * A brief description of this log module.
	 */
	private final String mDescription;

	/**
	 * Creates a new enumeration.
	 *
	 * @param description A brief description of this log module.
	 */
	private StandardLogModule(final String description) {
		// The three-character rule is checked only when assertions are enabled. The name fills the
		// first three characters of each message identifier.
		assert name().length() == LogModule.LOGMODULE_LEN;

		// For example, SRV yields "SRV", which prefixes identifiers such as "SRV0051".
		mName = name();
		mDescription = description;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return mName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return mDescription;
	}
}
