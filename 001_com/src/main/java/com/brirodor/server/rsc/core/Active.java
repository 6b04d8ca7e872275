package com.brirodor.server.rsc.core;

import com.brirodor.server.rsc.language.Language;

/**
 * A two-state status (active or inactive) which is shown to the user in his language. It is not an
 * enum, because {@link #valueOf(String)} has to accept localised texts.
 */
public final class Active {

	/** language section of the localised names */
	private static final String MODULE = "Active";

	public static final Active ACTIVE = new Active("Active", true);
	public static final Active INACTIVE = new Active("Inactive", false);

	private final String mName;
	private final boolean mValue;

	private Active(String name, boolean value) {
		mName = name;
		mValue = value;
	}

	/**
	 * Returns ACTIVE for the English or a localised name of ACTIVE (of any loaded language),
	 * otherwise INACTIVE, also for null.
	 */
	public static Active valueOf(String text) {
		if (text == null) return INACTIVE;
		String s = text.trim();
		if (s.equalsIgnoreCase(ACTIVE.mName)) return ACTIVE;
		if (s.equalsIgnoreCase(INACTIVE.mName)) return INACTIVE;
		if (Language.getDefaultLanguage() != null) {
			for (Language language : Language.getLanguages()) {
				if (s.equalsIgnoreCase(ACTIVE.toString(language))) return ACTIVE;
			}
		}
		return INACTIVE;
	}

	public static Active valueOf(boolean value) {
		return value ? ACTIVE : INACTIVE;
	}

	public boolean booleanValue() {
		return mValue;
	}

	/**
	 * Returns the name in the given language, the English name for a null language.
	 */
	public String toString(Language language) {
		return Language.getText(language, MODULE, mName, mName);
	}

	public static String toString(Language language, boolean value) {
		return valueOf(value).toString(language);
	}

	public static String toString(Language language, Active active) {
		return (active == null ? INACTIVE : active).toString(language);
	}

	/**
	 * Returns the localised names of both states, ACTIVE first.
	 */
	public static String[] getCatNames(Language language) {
		return new String[] { ACTIVE.toString(language), INACTIVE.toString(language) };
	}

	@Override
	public String toString() {
		return mName;
	}

}
