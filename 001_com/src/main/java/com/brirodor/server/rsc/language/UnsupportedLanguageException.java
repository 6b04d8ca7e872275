package com.brirodor.server.rsc.language;

/**
 * An attempt was made to access a language which is unknown to the server.
 */
public class UnsupportedLanguageException extends IllegalArgumentException {

	private final String mLanguageName;

	/**
	 * Constructor
	 *
	 * @param languageName
	 *            name of the requested language which is not in the server
	 */
	public UnsupportedLanguageException(String languageName) {
		// String.valueOf gives the message "null" for a null name instead of no message.
		super(String.valueOf(languageName));
		mLanguageName = languageName;
	}

	/**
	 * Returns the language which had been requested.
	 *
	 * @return requested language
	 */
	public String getLanguageName() {
		return mLanguageName;
	}

}
