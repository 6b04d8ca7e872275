package com.brirodor.server.rsc.language;

import com.elsatra.common.ResourceManager;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.regex.Pattern;

/**
 * Represents a locale which can be used as user language in UI. User messages are translated into the user language
 * by using properties files, one properties file for each language.
 *
 */
public class Language implements Comparable<Language> {

	/** logger */
	private static final Logger LOG = Logger.getLogger(Language.class);

	public static final String LANG_MENU = "Menu";

	/** suffix of properties files with these are used to translate into the according user language */
	private static final String LANG_FILE_SUFFIX = ".lang";
	/** the name of the default Language */
	private static final String DEF_LANGUAGE_NAME = "English";

	/** pattern used to expand formated java messages */
	private static final Pattern sMessagePattern = Pattern.compile("(?<!\\\\)\\$\\{(\\d)\\}");

	/** map of available languages */
	private static Map<String, Language> sLanguageMap;
	/** pre-cached default language */
	private static Language sDefaultLanguage;

	/**
	 * Initializes the set of available languages.
	 *
	 * @param cfg
	 *            server configuration
	 */
	public static synchronized void initialize(Profile cfg) {
		// Must run once before any lookup, and again only after shutdown(). The check applies only
		// with assertions enabled.
		assert sLanguageMap == null && sDefaultLanguage == null;
		sLanguageMap = new HashMap<String, Language>();

		// The language name is the file name without ".lang", e.g. "English.lang" gives "English".
		// The first resource with a given name wins.
		for (URL url : ResourceManager.getResources("config/", LANG_FILE_SUFFIX)) {
			try {
				Profile profile = new Profile(url);
				String file = new File(url.getFile()).getName();
				String name = file.substring(0, file.length() - LANG_FILE_SUFFIX.length());
				if (!sLanguageMap.containsKey(name)) {
					sLanguageMap.put(name, new Language(name, profile));
				}
			} catch (IOException e) {
				LOG.log(LogCode.DBG_ERROR, "could not load resource '" + url.getFile() + "' because of: " + SysTool.getStackTrace(e));
			} catch (ParseException e) {
				LOG.log(LogCode.DBG_ERROR, "could not load resource '" + url.getFile() + "' because of: " + e.getMessage());
			}
		}

		// English must be bundled, because every lookup falls back to it. Without it,
		// initialization fails.
		sDefaultLanguage = sLanguageMap.get(DEF_LANGUAGE_NAME);
		if(sDefaultLanguage == null) {
			throw new RuntimeException("could not find rescource file for default language '" + DEF_LANGUAGE_NAME + "'");
		}

		// A configured name that already exists merges its file over the bundled one, and a new
		// name adds a language.
		Configuration languages = Configuration.valueOf(cfg, "Languages");
		Iterator<Map.Entry<String, String>> iterator = languages.getEntries().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> languageEntry = iterator.next();
			String name = languageEntry.getKey();
			String path = languageEntry.getValue();
			try {
				Profile profile = new Profile(path);
				Language lang = sLanguageMap.get(name);
				if (lang == null) {
					sLanguageMap.put(name, new Language(name, profile));
				} else {
					lang.merge(profile);
				}
			} catch (IOException e) {
				LOG.log(LogCode.DBG_ERROR, "could not load language file '" + path + "' for: " + name + " because of: " + SysTool.getStackTrace(e));
			} catch (ParseException e) {
				LOG.log(LogCode.DBG_ERROR, "could not load language file '" + path + "' for: " + name + " because of: " + e.getMessage());
			}
		}
	}

	/**
	 * Until initialize() runs again, getLanguages() and a non-empty forName() fail on the null
	 * map.
	 */
	public static synchronized void shutdown() {
		sDefaultLanguage = null;
		sLanguageMap = null;
	}

	/**
	 * Returns a collection of available languages.
	 *
	 * @return collection of available languages
	 */
	public static synchronized Collection<Language> getLanguages() {
		return sLanguageMap.values();
	}

	/**
	 * Returns the default language, which is used if there is no or an invalid language is given.
	 *
	 * @return default language
	 */
	public static synchronized Language getDefaultLanguage() {
		return sDefaultLanguage;
	}

	/**
	 * Searches and returns a Language instance for the given name. If name is {@code null} or empty its returns the
	 * {@link #getDefaultLanguage() default language}.
	 *
	 * @param name
	 *            language name
	 * @return Language with given name
	 * @throws UnsupportedLanguageException
	 */
	public static synchronized Language forName(String name) {
		String n = SysTool.trim2Null(name);
		if(n == null) return sDefaultLanguage;
		Language l = sLanguageMap.get(n);
		// An unknown name throws instead of falling back to the default language.
		if(l == null) throw new UnsupportedLanguageException(n);
		return l;
	}

	/**
	 * Returns the string for the given key and then language. If the language is {@code null}, {@code defaultValue}
	 * is returned.
	 *
	 * @param language
	 *            current user language may be {@code null}
	 * @param section
	 *            properties file section header
	 * @param key
	 *            key of the property
	 * @param defaultValue
	 *            default value, which has to be used if there is no property value
	 * @return {@code defaultValue} if no translation key corresponding to {@code key} could be found, otherwise the
	 *         translated string for the given key
	 */
	public static String getText(Language language, String section, String key, String defaultValue) {
		// A null language returns defaultValue without translation.
		return language == null ? defaultValue : language.getValue(section, key, defaultValue);
	}

	/**
	 * Constructor
	 *
	 * @param name
	 *            language name
	 * @param profile
	 *            underlying {@link Profile}
	 */
	private Language(String name, Profile profile) {
		mName = name;
		mProfile = profile;
	}

	/**
	 * Merges the language defined by the given profile into the current language.
	 *
	 * @param profile
	 *            Properties configuration
	 */
	private void merge(Profile profile) {
		mProfile.merge(profile);
	}

	/**
	 * Creates a message for the given {@code key}. The message may be a fixed text or a pattern which contains
	 * replacements for the given arguments. <br/>
	 * Example:<br/>
	 * <tt>English.lang Messages.LimitExceeded=The limit <b>${1}</b> has been exceeded.</tt><br/>
	 * The syntax is <b>${Nr}</b> where Nr is a single digit which stands for the running number of the replacement
	 * pattern, counted from 1.<br/>
	 * If a replacement pattern is preceded by a backslash e.g. <tt>\${1}</tt>, it will not be interpreted as an
	 * replacement for the given arguments.<br/>
	 * Please use as {@code key} a key value from {@code LangKey.java}.<br/>
	 *
	 * @param key
	 *            the resource key to be translated
	 * @param defaultString
	 *            default string which is used if key could not be found
	 * @param args
	 *            arguments for java message replacement which are passed directly to
	 *            {@link String#format(String, Object...)}
	 * @return translated key or {@code defaultString} if no translation key could be found
	 */
	public String getMessage(String key, String defaultString, Object... args) {
		String msg = (key == null? defaultString : getValue("Messages", key, defaultString));
		// Expansion runs only when arguments are given, so without them "${1}" stays literal.
		if(msg != null && args != null && args.length > 0) msg = expandMessage(msg, args);
		return msg;
	}

	@Override
	public int compareTo(Language o) {
		// Ordering, equality and hash depend on the name only, not on the loaded profile.
		return mName.compareTo(o.mName);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Language ? compareTo((Language) o) == 0 : false;
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}

	@Override
	public String toString() {
		return mName;
	}

	private String getValue(String tableName, String key, String defaultValue) {
		Configuration table = Configuration.valueOf(mProfile, tableName);
		String text = table.getValue(key);
		// if language entry was not found, try for default language.
		if(text == null && this != sDefaultLanguage) {
			return sDefaultLanguage.getValue(tableName, key, defaultValue);
		}
		if(text == null) text = defaultValue;
		// The two-character sequence backslash-n becomes a newline and a double backslash
		// becomes a single one, read left to right, e.g. "a\nb" in the file gives two lines.
		return text == null ? null : unescape(text);
	}

	private static String unescape(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				char n = text.charAt(i + 1);
				if (n == 'n') { sb.append('\n'); i++; continue; }
				if (n == '\\') { sb.append('\\'); i++; continue; }
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** the language name */
	private final String mName;
	/** the underlying {@link Profile} */
	private final Profile mProfile;

	/**
	 * Expands the given message {@code msg}. This function uses the string format function {@link String#format(String, Object...)
	 * String.format(this, ...)}. Every replacement pattern <tt>${N}</tt> in {@code msg} is converted into the format
	 * specifier for the N-th argument of {@code args}, counted from 1; literal percent signs are escaped.
	 *
	 * @param msg
	 *            the message pattern which should be expanded
	 * @param args
	 *            array of arguments for the format string
	 * @return the expanded message, or the converted format string if arguments are missing
	 */
	static String expandMessage(String msg, Object...args) {
		// Percent signs are doubled first, so only converted placeholders act as format
		// specifiers, e.g. "50%" still prints as "50%".
		msg = msg.replace("%", "%%");
		// Each ${N} becomes the specifier %N$s with N kept as written, e.g. "limit ${1}" becomes
		// "limit %1$s". A preceding backslash blocks the match, and only one digit is recognised.
		msg = sMessagePattern.matcher(msg).replaceAll("%$1\\$s");
		try {
			// Only a missing argument is caught, and then the converted pattern is returned. Other
			// format errors propagate to the caller.
			msg = String.format(msg, args);
		} catch(MissingFormatArgumentException e) {
			e.printStackTrace();
		}
		return msg;
	}

}
