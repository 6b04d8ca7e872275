package com.brirodor.shared.configuration;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.elsatra.profile.Section;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Gives easier access to parameters in a profile.
 */
public class Configuration
{
	/**
	 * Shared instance with no name, profile, section or default config, so every lookup returns
	 * the caller's default. The factories return it whenever there is nothing to look in, so two
	 * calls may return the same object.
	 */
	private static final Configuration DEF_CONFIG = new Configuration(null, null, (Section) null, null, null);
	private static final char DEF_SEPCHAR = ',';
	/**
	 * Shared empty results for configurations without a section. A zero-length array has nothing
	 * to alter, and the collections are immutable.
	 */
	private static final String[] EMPTY_ARRAY = new String[0];
	private static final Map<String, String> EMPTY_MAP = Collections.emptyMap();
	private static final Set<Map.Entry<String, String>> NO_ENTRY = Collections.emptySet();
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	/**
	 * All state is final, so what a configuration looks up never changes after construction.
	 */
	private final String  mName;
	private final String  mSectionName;
	private final Section mSection;
	private final Profile mProfile;
	private final Configuration mDefaultCfg;

	/**
	 * Creates a configuration that is based on the given section contents. The returned configuration
	 * can give access to substituted parameters (see section configuration).
	 * @param name     the name of this section (can be {@code null}).
	 * @param profile  the profile which contains this section (can be {@code null}).
	 * @param sectionName  the name of the section whose contents are used; it is also used in error
	 *                 messages (can be {@code null}).
	 * @param defaultCfg  the default configuration which will be asked if a parameter is not found in this one
	 *                 (can be {@code null}).
	 */
	public static
	synchronized Configuration valueOf(final String name, final Profile profile, final String sectionName, final Configuration defaultCfg)
	{
		// Without a profile no section is looked up, but the section name is still kept for error
		// messages.
		final Section section = (profile == null ? null: profile.getSection(sectionName));
		return new Configuration(name, profile, section, sectionName, defaultCfg);
	}

	/**
	 * Creates a configuration that is based on the given section contents. The returned configuration
	 * can give access to substituted parameters (see section configuration).
	 * @param name     the name of this section (can be {@code null}).
	 * @param profile  the profile which contains this section (can be {@code null}).
	 * @param sectionName  the name of the section whose contents are used; it is also used in error
	 *                 messages (can be {@code null}).
	 */
	public static
	synchronized Configuration valueOf(final String name, final Profile profile, final String sectionName)

	{ return valueOf(name, profile, sectionName, null); }

	/**
	 * Creates a configuration that is based on the given section contents. The returned configuration
	 * can give access to substituted parameters (see section configuration).
	 * @param profile  the profile which contains this section (can be {@code null}).
	 * @param sectionName  the name of the section whose contents will be used (can be {@code null}).
	 */
	public static
	synchronized Configuration valueOf(final Profile profile, final String sectionName)

	{ return valueOf(sectionName, profile, sectionName); }

	/**
	 * Creates a configuration that is based on the given section contents. The returned configuration
	 * can give access to substituted parameters (see section configuration).
	 * @param section   the section whose contents will be used (can be {@code null}).
	 */
	public static
	synchronized Configuration valueOf(final Section section)

	{ return valueOf(section, null); }

	/**
	 * Creates a configuration that is based on the given section contents. The returned configuration
	 * can give access to substituted parameters (see section configuration).
	 * @param section  the section whose contents will be used (can be {@code null}).
	 * @param defaultCfg  the default configuration which will be asked if a parameter is not found in this one
	 *                 (can be {@code null}).
	 */
	public static
	synchronized Configuration valueOf(final Section section, final Configuration defaultCfg)

	{
		// With nothing to look in, the shared empty configuration is returned instead of a new
		// one.
		if ((section == null) && (defaultCfg == null))
			return DEF_CONFIG;
		// Name and profile are taken from the section itself, which keeps the constructor's
		// profile assertion true.
		final String     sectionName = (section == null ? null: section.getName());
		final Profile    profile     = (section == null ? null: section.getProfile());
		return new Configuration(sectionName, profile, section, sectionName, defaultCfg);
	}

	/**
	 * Creates a configuration that is empty and does not have a section (i.e. all values requested
	 * will not be found).
	 */
	public static
	synchronized Configuration getDefault()

	{ return DEF_CONFIG; }

	/**
	 * Creates a configuration that is empty and does not have a section (i.e. all values requested
	 * will not be found).
	 */
	public static
	synchronized Configuration getDefault(final String name)

	{ return getDefault(name, null); }

	/**
	 * Creates a configuration that does not have a section; requested values are only looked up
	 * in the given default configuration (if any).
	 */
	public static
	synchronized Configuration getDefault(final String name, final Configuration defaultCfg)

	{
		// A name alone still gets its own instance so getName returns it. The section name stays
		// null, so error messages show no section.
		if ((name == null) && (defaultCfg == null))
			return DEF_CONFIG;
		return new Configuration(name, null, (Section) null, null, defaultCfg);
	}

	/**
	 * Creates a new configuration.
	 * @param name     the name of the new configuration (can be {@code null}).
	 * @param profile  the profile to which the source section belongs (can be {@code null}).
	 * @param section  the section whose parameters will be used (can be {@code null}).
	 * @param sectionName  the name of the section that will be used in error messages (can be
	 *                 {@code null}).
	 * @param defaultCfg  the default configuration that will be asked if a parameter is not
	 *                 found in this configuration (can be {@code null}).
	 */
	protected
	Configuration(final String name, final Profile profile, final Section section, final String sectionName, final Configuration defaultCfg)
	{
		// A section must belong to the given profile. This is checked only when assertions are
		// enabled.
		assert ((section == null) || (section.getProfile() == profile));
		mName        = name;
		// Blank section names are stored as null, so getParameter omits the bracketed section
		// part.
		mSectionName = SysTool.trim2Null(sectionName);
		mSection     = section;
		mProfile     = profile;
		mDefaultCfg  = defaultCfg;
	}

	/**
	 * Returns the profile of this configuration (can be {@code null}).
	 */
	public
	Profile getProfile()

	{ return mProfile; }

	/**
	 * Returns the name of this configuration (can be {@code null} if the configuration is anonymous).
	 */
	public
	String getName()

	{ return mName; }

	/**
	 * Returns the name of the section that is used in error messages
	 * (can be {@code null} if the configuration is anonymous).
	 */
	public
	String getSectionName()

	{ return mSectionName; }

	/**
	 * Returns the section that is used by this configuration (can be {@code null} if it does not exist).
	 */
	public
	Section getSection()

	{ return mSection; }

	/**
	 * Returns the default configuration that is asked if a parameter is not found in this configuration.
	 * This method returns {@code null} if no such default has been specified.
	 */
	public
	Configuration getDefaultConfig()

	{ return mDefaultCfg; }

	/**
	 * Returns {@code true} if the section exists.
	 */
	public
	boolean existsSection()

	{ return (mSection != null); }

	/**
	 * Returns the number of parameters in the used section.
	 */
	public
	int getEntryCount()

	{ return (mSection == null ? 0: mSection.getEntryCount()); }

	/**
	 * Returns a set of all unsubstituted parameter entries (name+value) in the current section.
	 */
	public
	Set<Map.Entry<String, String>> getEntries()

	{ return (mSection == null ? NO_ENTRY: mSection.getEntries()); }

	/**
	 * Returns all used parameter names in the current section.
	 */
	public
	String[] getKeys()

	{ return (mSection == null ? EMPTY_ARRAY: mSection.getKeys()); }

	/**
	 * Returns an unmodifiable map of all unused parameters of the current section.
	 */
	public
	Map<String, String> getUnused()

	{ return (mSection == null ? EMPTY_MAP: mSection.getUnused()); }

	/**
	 * Returns the substituted string value of the specified parameter. This method returns
	 * {@code null} if the parameter is not found. If the parameter is not found in the used
	 * section but in the default config then the value from the default config is returned (with
	 * further substitution as specified).
	 * @param key  the parameter name.
	 */
	public
	String getValue(final String key)

	{ return getValue(key, null); }

	/**
	 * Returns the substituted string value of the specified parameter. If the parameter is not
	 * found in the using section, the method checks the default config for a value. If still not
	 * found, the method returns the specified default value.
	 * @param key  the parameter name.
	 * @param defaultValue  the default value that will be used if the value is not found.
	 */
	public
	String getValue(final String key, final String defaultValue)

	{
		// Only a null result from the section makes the default config get asked, and it receives
		// the same defaultValue. The typed getters reach this through getValue(key) with a null
		// default, so the whole default chain is searched before their own default applies. An
		// override of this method changes every getter.
		final String value = (mSection == null ? null: mSection.getValue(key, null));
		if (value != null)
			return value;
		return (mDefaultCfg != null ? mDefaultCfg.getValue(key, defaultValue): defaultValue);
	}

	/**
	 * Returns the string value of the specified parameter where unicode symbols were converted
	 * to the corresponding characters. If the parameter is not contained in the section, the
	 * method checks the default config for a value. If still not found, the method returns the
	 * specified default value.
	 * @param key  the parameter name.
	 * @param defaultValue  the default value that will be used if the value is not found.
	 * @exception  ConfigurationException  if the parameter value cannot be converted into a string
	 *             containing characters.
	 */
	public
	String getUnescapeUnicodeValue(final String key, final String defaultValue) throws ConfigurationException
	{
		// The default value passes through the same unescaping, and the value is not trimmed.
		final String value = getValue(key, defaultValue);
		try
		{ return SysTool.unescapeUnicode(value); }
		catch (IllegalArgumentException e)
		{ throw newInvalidParameterException(key, value, e.getMessage()); }
	}

	/**
	 * Returns the boolean value of the specified parameter. If the parameter is not found in
	 * the using section, the method checks the default config for a value. If still not found,
	 * the method uses the specified default value.
	 * @param key  the parameter name.
	 * @param defaultValue  the default value that will be used if the parameter is not found.
	 * @exception  ConfigurationException  if the parameter exists but does not represent a boolean
	 *             value.
	 */
	public
	boolean getValue(final String key, final boolean defaultValue) throws ConfigurationException
	{
		// A blank value is trimmed to null and treated as missing, so an empty parameter returns
		// defaultValue instead of failing.
		final String value = getTrimmedValue(key);
		if (value == null)
			return defaultValue;
		// Matching is case-insensitive, so "TRUE" and "False" are accepted, while "yes", "1" or
		// "on" are rejected.
		if (value.equalsIgnoreCase(TRUE))
			return true;
		if (value.equalsIgnoreCase(FALSE))
			return false;
		throw newInvalidParameterException(key, value, "not a boolean");
	}

	/**
	 * Returns the integer value of the specified parameter. If the parameter is not found in
	 * the using section, the method checks the default config for a value. If still not found,
	 * the method uses the specified default value.
	 * @param key  the parameter name.
	 * @param defaultValue  the default value that will be used if the parameter is not found.
	 * @exception  ConfigurationException  if the parameter exists but does not represent an integer
	 *             value.
	 */
	public
	int getValue(final String key, final int defaultValue) throws ConfigurationException
	{
		// Only plain decimal text within int range parses: "-42" works, while "0x10" and
		// "2147483648" raise "not an integer".
		final String value = getTrimmedValue(key);
		if (value == null)
			return defaultValue;
		try
		{ return Integer.parseInt(value); }
		catch (final NumberFormatException e)
		{ throw newInvalidParameterException(key, value, "not an integer"); }
	}

	/**
	 * Returns the long value of the specified parameter. If the parameter is not found in
	 * the using section, the method checks the default config for a value. If still not found,
	 * the method uses the specified default value.
	 * @param key  the parameter name.
	 * @param defaultValue  the default value that will be used if the parameter is not found.
	 * @exception  ConfigurationException  if the parameter exists but does not represent a long value.
	 */
	public
	long getValue(final String key, final long defaultValue) throws ConfigurationException
	{
		// The same rules as for int apply within long range, so "9223372036854775808" is rejected.
		final String value = getTrimmedValue(key);
		if (value == null)
			return defaultValue;
		try
		{ return Long.parseLong(value); }
		catch (final NumberFormatException e)
		{ throw newInvalidParameterException(key, value, "not a long"); }
	}

	/**
	 * Returns the double value of the specified parameter. If the parameter is not found in
	 * the using section, the method checks the default config for a value. If still not found,
	 * the method uses the specified default value.
	 * @param key  the parameter name.
	 * @param defaultValue  the default value that will be used if the parameter is not found.
	 * @exception  ConfigurationException  if the parameter exists but does not represent a double
	 *             value.
	 */
	public
	double getValue(final String key, final double defaultValue) throws ConfigurationException
	{
		// Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity". Its own
		// message is used as the reason.
		final String value = getTrimmedValue(key);
		if (value == null)
			return defaultValue;
		try
		{ return Double.parseDouble(value); }
		catch (final NumberFormatException e)
		{ throw newInvalidParameterException(key, value, e.getMessage()); }
	}

	/**
	 * Returns the character value of the specified parameter. If the parameter is not found in
	 * the using section, the method checks the default config for a value. If still not found,
	 * the method uses the specified default value.
	 * @param key  the parameter name.
	 * @param defaultValue  the default value that will be used if the parameter is not found.
	 * @exception  ConfigurationException  if the parameter exists but does not represent a character.
	 */
	public
	char getValue(final String key, final char defaultValue) throws ConfigurationException
	{
		// getChar takes a single character or a 0x hex code: "x" gives 'x' and "0x41" gives code
		// 65.
		final String value = getTrimmedValue(key);
		if (value == null)
			return defaultValue;
		try
		{ return getChar(value); }
		catch (final IllegalArgumentException e)
		{ throw newInvalidParameterException(key, value, e.getMessage()); }
	}

	/**
	 * Returns the byte value of the specified parameter. If the parameter is not found in
	 * the using section, the method checks the default config for a value. If still not found,
	 * the method uses the specified default value.
	 * @param key  the parameter name.
	 * @param defaultValue  the default value that will be used if the parameter is not found.
	 * @exception  ConfigurationException  if the parameter exists but does not represent a byte.
	 */
	public
	byte getValue(final String key, final byte defaultValue) throws ConfigurationException
	{
		// Unlike getRequiredByteValue, this accepts codes up to 255, so "0xFF" returns -1.
		final String value = getTrimmedValue(key);
		if (value == null)
			return defaultValue;
		try
		{ return getByte(value); }
		catch (final IllegalArgumentException e)
		{ throw newInvalidParameterException(key, value, e.getMessage()); }
	}

	/**
	 * Returns the trimmed string value of the specified parameter. This method returns
	 * {@code null} if the parameter is not found. Leading and trailing spaces are
	 * removed before the value is returned.
	 * @param key  the parameter name.
	 */
	public
	String getTrimmedValue(final String key)

	{ return getTrimmedValue(key, null); }

	/**
	 * Returns the trimmed string value of the specified parameter. If the parameter is not
	 * found (also not in the default config) or empty, the method uses the specified default value.
	 * Leading and trailing spaces are removed from the contents of the parameter.
	 * @param key  the parameter name.
	 * @param defaultValue  the default value that will be used if the parameter is not found.
	 */
	public
	String getTrimmedValue(final String key, final String defaultValue)
	{
		// trim2Null makes a blank value count as not found, so defaultValue also replaces "   ".
		// defaultValue itself is returned untrimmed.
		final String value = SysTool.trim2Null(getValue(key));
		return (value == null ? defaultValue: value);
	}

	/**
	 * Returns the trimmed, unicode-unescaped string value of the specified parameter. This method
	 * returns {@code null} if the parameter is not found. Leading and trailing spaces are
	 * removed before the value is returned.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the parameter value cannot be converted into a string
	 *             containing characters.
	 */
	public
	String getTrimmedUnescapeUnicodeValue(final String key) throws ConfigurationException

	{ return getTrimmedUnescapeUnicodeValue(key, null); }

	/**
	 * Returns the trimmed, unicode-unescaped string value of the specified parameter.
	 * If the parameter is not found (also not in the default config) or empty, the method
	 * uses the specified default value.
	 * Leading and trailing spaces are removed from the contents of the parameter.
	 * @param key  the parameter name.
	 * @param defaultValue  the default value that will be used if the parameter is not found.
	 * @exception  ConfigurationException  if the parameter value cannot be converted into a string
	 *             containing characters.
	 */
	public
	String getTrimmedUnescapeUnicodeValue(final String key, final String defaultValue) throws ConfigurationException
	{
		// Trimming happens before unescaping, so escaped whitespace at either end survives.
		final String value = getTrimmedValue(key, defaultValue);
		try
		{ return SysTool.unescapeUnicode(value); }
		catch (IllegalArgumentException e)
		{ throw newInvalidParameterException(key, value, e.getMessage()); }
	}

	/**
	 * Returns the string value of the specified parameter. If the parameter is not found
	 * within the section or the default section an exception is thrown.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the parameter is not found.
	 */
	public
	String getRequiredValue(final String key) throws ConfigurationException
	{
		// No trimming here: a parameter set to an empty or blank string counts as present and is
		// returned as is.
		final String value = getValue(key, null);
		if (value == null)
			throw newMandatoryParameterException(key);
		return value;
	}

	/**
	 * Returns the trimmed string value of the specified parameter. If the parameter is not found
	 * within the section or the default section an exception is thrown. Leading and trailing spaces
	 * are removed from the contents of the parameter before it is returned.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the parameter is not found.
	 */
	public
	String getTrimmedRequiredValue(final String key) throws ConfigurationException
	{
		// Here a blank value counts as missing and raises the mandatory-parameter error.
		final String value = getTrimmedValue(key);
		if (value == null)
			throw newMandatoryParameterException(key);
		return value;
	}

	/**
	 * Returns the trimmed string value of the specified parameter, where unicode symbols were converted
	 * to the corresponding characters. If the parameter is not found within the section or the default
	 * section an exception is thrown. Leading and trailing spaces are removed from the contents of the
	 * parameter before it is returned.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the parameter is not found.
	 */
	public
	String getTrimmedRequiredUnescapeUnicodeValue(final String key) throws ConfigurationException
	{
		// null here means the value was absent or blank.
		final String value = getTrimmedUnescapeUnicodeValue(key);
		if (value == null)
			throw newMandatoryParameterException(key);
		return value;
	}

	/**
	 * Returns the boolean value of the specified parameter. If the parameter is not found
	 * within the section or the default section an exception is thrown.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the parameter is not found or no boolean value.
	 */
	public
	boolean getRequiredBooleanValue(final String key) throws ConfigurationException
	{
		// A blank value is reported as missing. Only non-blank text other than true or false is
		// invalid.
		final String value = getTrimmedValue(key);
		if (value == null)
			throw newMandatoryParameterException(key);
		if (value.equalsIgnoreCase(TRUE))
			return true;
		if (value.equalsIgnoreCase(FALSE))
			return false;
		throw newInvalidParameterException(key, value, "not a boolean");
	}

	/**
	 * Returns the integer value of the specified parameter. If the parameter is not found
	 * within the section or the default section an exception is thrown.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the parameter is not found or no integer value.
	 */
	public
	int getRequiredIntValue(final String key) throws ConfigurationException
	{
		final String value = getTrimmedValue(key);
		if (value == null)
			throw newMandatoryParameterException(key);
		try
		{ return Integer.parseInt(value); }
		catch (final NumberFormatException e)
		{ throw newInvalidParameterException(key, value, "not an integer"); }
	}

	/**
	 * Returns the long value of the specified parameter. If the parameter is not found
	 * within the section or the default section an exception is thrown.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the parameter is not found or no long value.
	 */
	public
	long getRequiredLongValue(final String key) throws ConfigurationException
	{
		final String value = getTrimmedValue(key);
		if (value == null)
			throw newMandatoryParameterException(key);
		try
		{ return Long.parseLong(value); }
		catch (final NumberFormatException e)
		{ throw newInvalidParameterException(key, value, "not a long"); }
	}

	/**
	 * Returns the double value of the specified parameter. If the parameter is not found
	 * within the section or the default section an exception is thrown.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the parameter is not found or no double value.
	 */
	public
	double getRequiredDoubleValue(final String key) throws ConfigurationException
	{
		final String value = getTrimmedValue(key);
		if (value == null)
			throw newMandatoryParameterException(key);
		try
		{ return Double.parseDouble(value); }
		catch (final NumberFormatException e)
		{ throw newInvalidParameterException(key, value, "not a double"); }
	}

	/**
	 * Returns the character value of the specified parameter. If the parameter is not found
	 * within the section or the default section or the value is no character, an exception is thrown.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the parameter is not found or no character value.
	 */
	public
	char getRequiredCharValue(final String key) throws ConfigurationException
	{
		final String value = getTrimmedValue(key);
		if (value == null)
			throw newMandatoryParameterException(key);
		try
		{ return getChar(value); }
		catch (final IllegalArgumentException e)
		{ throw newInvalidParameterException(key, value, e.getMessage()); }
	}

	/**
	 * Returns the byte value of the specified parameter. If the parameter is not found
	 * within the section or the default section or the value is no byte, an exception is thrown.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the parameter is not found or no byte value.
	 */
	public
	byte getRequiredByteValue(final String key) throws ConfigurationException
	{
		final String value = getTrimmedValue(key);
		if (value == null)
			throw newMandatoryParameterException(key);
		final char c;
		try
		{ c = getChar(value); }
		catch (final IllegalArgumentException e)
		{ throw newInvalidParameterException(key, value, e.getMessage()); }
		// A char is never negative, so this limits the code to 0..127 and the cast always yields a
		// non-negative byte. "0x80" is rejected here.
		if (c > 127)
			throw newInvalidParameterException(key, value, "value exceeds byte validity");
		return (byte) c;
	}

	/**
	 * Returns an array of all string values (separated by the given character) that are assigned to the
	 * specified parameter. If the parameter is not found in the using section nor in the default config,
	 * an empty array is returned.
	 * @param key  the parameter name.
	 * @param separator  the separator character for the values.
	 */
	public
	String[] getCsvValues(final String key, final char separator)

	{ return getCsvTokens(getValue(key), separator); }

	/**
	 * Returns an array of all string values (comma separated) that are assigned to the specified
	 * parameter. If the parameter is not found in the using section nor in the default config, an
	 * empty array is returned.
	 * @param key  the parameter name.
	 */
	public
	String[] getCsvValues(final String key)

	{ return getCsvValues(key, DEF_SEPCHAR); }

	/**
	 * Returns an array of all trimmed string values (separated by the given character) that are assigned
	 * to the specified parameter in the using section. The results do not contain empty strings. If there is
	 * an empty string token then it is an error. If value of the required parameter is not found in the using
	 * section, the method checks the default config for a value. If still not found, the method uses the
	 * specified default value. If this is null, an empty array is returned.
	 * @param key  the parameter name.
	 * @param separator  the separator character for the values.
	 * @param defaultValue  the default value that will be used if the parameter is not found (can be
	 *                 {@code null}).
	 * @exception  ConfigurationException  if the array contains an empty string token.
	 */
	public
	String[] getTrimmedCsvValues(final String key, final char separator, final String defaultValue)
	        throws ConfigurationException
	{
		// defaultValue goes into the lookup, so it is split and trimmed exactly like a configured
		// value. The token array is then trimmed in place.
		String[] tokens = getCsvTokens(getValue(key, defaultValue), separator);
		final int size = tokens.length;
		// A single token is handled leniently: a blank value yields an empty array rather than an
		// error. With two or more tokens every blank token is an error, so "a, ,b" fails while "
		// " gives an empty array.
		switch (size)
		{
			case 0:        return tokens;
			case 1:
			    tokens[0] = SysTool.trim2Null(tokens[0]);
				return (tokens[0] == null ? EMPTY_ARRAY: tokens);
		}
		// The first blank token aborts with an exception and leaves the array partly trimmed. The
		// array is never returned in that state.
		for (int ii = 0; ii < size; ++ii)
		{
			tokens[ii] = SysTool.trim2Null(tokens[ii]);
			if (tokens[ii] == null)
				throw newConfigurationException("empty token in " + getParameter(key));
		}
		return tokens;
	}

	/**
	 * Returns an array of all trimmed string values (comma separated) that are assigned to the specified
	 * parameter in the using section. The results do not contain empty strings. If there is an empty string
	 * token then it is an error. If value of the required parameter is not found in the using section, the
	 * method checks the default config for a value. If still not found, an empty array is returned.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the array contains an empty string token.
	 */
	public
	String[] getTrimmedCsvValues(final String key)
	        throws ConfigurationException

	{ return getTrimmedCsvValues(key, DEF_SEPCHAR, null); }

	/**
	 * Returns an array of all trimmed string values (comma separated) that are assigned to the specified
	 * parameter; empty tokens are kept as empty strings. If the parameter is not found in the using section
	 * nor in the default config, an empty array is returned.
	 * @param key  the parameter name.
	 */
	public
	String[] getTrimmedCsvValuesWithEmptyStrings(final String key)
	{
		// trim() instead of trim2Null keeps blank tokens as empty strings in their positions. A
		// missing value yields the shared empty array and the loop does nothing.
		final String[] tokens = getCsvTokens(getValue(key), DEF_SEPCHAR);
		final int size = tokens.length;
		for (int ii = 0; ii < size; ++ii)
			tokens[ii] = tokens[ii].trim();
		return tokens;
	}

	/**
	 * Returns an array of boolean values (comma separated) that are assigned to the specified
	 * parameter in the using section. If the parameter is not found in the using section the
	 * method checks the default config for a value. If the default config contains no value, an
	 * empty array is returned.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the array contains non-boolean values.
	 */
	public
	boolean[] getCsvBooleanValues(final String key) throws ConfigurationException
	{
		// A blank value gives an empty array. A blank token among several values fails inside
		// getTrimmedCsvValues before any boolean is checked.
		final String[] strings = getTrimmedCsvValues(key);
		final int size = strings.length;
		final boolean[] values = new boolean[size];
		for (int ii = 0; ii < size; ++ii)
		{
			final String str = strings[ii];
			if (str.equalsIgnoreCase(TRUE))
				values[ii] = true;
			else
			if (str.equalsIgnoreCase(FALSE))
				values[ii] = false;
			else
				throw newInvalidParameterException(key, str, "not a boolean");
		}
		return values;
	}

	/**
	 * Returns an array of integer values (comma separated) that are assigned to the specified
	 * parameter in the using section. If the parameter is not found in the using section, the
	 * method checks the default config for a value. If still not found, an empty array is
	 * returned.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the array contains non-integer values.
	 */
	public
	int[] getCsvIntValues(final String key) throws ConfigurationException
	{
		// Integer.parseInt rejects hex and out-of-range text, so "1, 2147483648" fails on the
		// second token. The message names only that token.
		final String[] strings = getTrimmedCsvValues(key);
		final int size = strings.length;
		final int[] values = new int[size];
		for (int ii = 0; ii < size; ++ii)
		{
			try
			{ values[ii] = Integer.parseInt(strings[ii]); }
			catch (final NumberFormatException e)
			{ throw newInvalidParameterException(key, strings[ii], "not an integer"); }
		}
		return values;
	}

	/**
	 * Returns an array of byte values (comma separated) that are assigned to the specified
	 * parameter in the using section. If the parameter is not found in the using section, the
	 * method checks the default config for a value. If still not found, an empty array is
	 * returned.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the array contains non-byte values.
	 */
	public
	byte[] getCsvByteValues(final String key) throws ConfigurationException
	{
		// Each token goes through getByte, so "0x0A, B" gives {10, 66} and decimal numbers of two
		// or more digits are rejected.
		final String[] strings = getTrimmedCsvValues(key);
		final int size = strings.length;
		final byte[] values = new byte[size];
		for (int ii = 0; ii < size; ++ii)
		{
			try
			{ values[ii] = getByte(strings[ii]); }
			catch (final IllegalArgumentException e)
			{ throw newInvalidParameterException(key, strings[ii], "not a valid byte: " + e.getMessage()); }
		}
		return values;
	}

	/**
	 * Returns an array of all trimmed string values (comma separated) that are assigned to the specified
	 * parameter in the using section. The results do not contain empty strings. If there is an empty string
	 * token then it is an error. If value of the required parameter is not found in the using section, the
	 * method checks the default config for a value. If still not found, an exception is thrown.
	 * @param key  the parameter name.
	 * @exception  ConfigurationException  if the parameter is not found, if the array is empty or if the
	 *             array contains an empty string token.
	 */
	public
	String[] getTrimmedRequiredCsvValues(final String key) throws ConfigurationException

	{ return getTrimmedRequiredCsvValues(key, DEF_SEPCHAR); }

	/**
	 * Returns an array of all trimmed string values (separated by the given character) that are assigned
	 * to the specified parameter in the using section. The results do not contain empty strings. If there is
	 * an empty string token then it is an error. If value of the required parameter is not found in the using
	 * section, the method checks the default config for a value. If still not found, an exception is thrown.
	 * @param key  the parameter name.
	 * @param separator  the separator character for the values.
	 * @exception  ConfigurationException  if the parameter is not found, if the array is empty or if the
	 *             array contains an empty string token.
	 */
	public
	String[] getTrimmedRequiredCsvValues(final String key, final char separator) throws ConfigurationException
	{
		// A missing parameter and a blank one both end up as an empty array here. Both are
		// reported as missing, not invalid.
		final String[] values = getTrimmedCsvValues(key, separator, null);
		if (values.length == 0)
			throw newMandatoryParameterException(key);
		return values;
	}

	/**
	 * Returns the text to represent or identify the specified parameter in exception messages.
	 * @param parameterName  the parameter name.
	 */
	public
	String getParameter(final String parameterName)

	{ return (mSectionName == null ? "parameter '" + parameterName + "'": "parameter '" + parameterName + "' in [" + mSectionName + "]"); }

	/**
	 * Returns {@code true} when both configurations have the same used parameters (names and values).
	 * A missing section is treated like a section without entries.
	 * @param other  the other configuration that will be compared to this configuration.
	 */
	public
	boolean equalsEntries(final Configuration other)
	{
		// other must not be null. A missing section compares like a section without entries, so a
		// configuration without a section equals one whose section is empty.
		if (mSection == null)
			return (other.mSection == null || other.mSection.getEntryCount() == 0);
		if (other.mSection == null)
			return mSection.getEntryCount() == 0;
		return mSection.equalsEntries(other.mSection);
	}

	/**
	 * Merges other's section into this one through Section.mergeUsedParameters. Nothing happens
	 * when either side has no section.
	 */
	public
	void mergeUsedParameters(final Configuration other)
	{
		if (mSection != null && other.mSection != null)
			mSection.mergeUsedParameters(other.mSection);
	}

	/**
	 * For example "missing mandatory parameter 'port' in [server]", or without the bracketed part
	 * when there is no section name.
	 */
	private
	ConfigurationException newMandatoryParameterException(final String key)

	{ return newConfigurationException("missing mandatory " + getParameter(key)); }

	/**
	 * The raw value is embedded, for example "invalid parameter 'port' in [server]: abc (not an
	 * integer)".
	 */
	private
	ConfigurationException newInvalidParameterException(final String key, final String value, final String reason)

	{ return newConfigurationException("invalid " + getParameter(key) + ": " + value + " (" + reason + ")"); }

	/**
	 * Every error path ends here, so the section is flagged with setHasError even if the caller
	 * catches and ignores the exception. Configurations without a section flag nothing.
	 */
	private
	ConfigurationException newConfigurationException(final String reason)
	{
		if (mSection != null)
			mSection.setHasError(true);

		return new ConfigurationException(reason);
	}

	private static
	String[] getCsvTokens(final String value, final char separator)
	{
		// A null token array becomes the shared empty array, so callers can read its length and
		// loop without a null check.
		final String[] strings = SysTool.getTokens(value, separator);
		return (strings == null ? EMPTY_ARRAY: strings);
	}

	/**
	 * Callers pass only trimmed, non-empty values. An empty string would reach charAt(0) and throw
	 * StringIndexOutOfBoundsException, which their IllegalArgumentException handlers do not catch.
	 */
	private static
	char getChar(final String value) throws IllegalArgumentException
	{
		// Only a lowercase "0x" prefix selects hex, so "0X41" falls through and fails the length
		// check. A malformed hex part throws NumberFormatException, a subclass of
		// IllegalArgumentException, so callers report it as an invalid parameter. The char cast
		// truncates codes above 0xFFFF.
		if (value.startsWith("0x"))
			return (char) Integer.parseInt(value.substring(2), 16);
		// Any other value must be exactly one character, so a decimal code such as "65" is
		// rejected just like "ab".
		if (value.length() > 1)
			throw new IllegalArgumentException("value has more than 1 character");
		return value.charAt(0);
	}

	/**
	 * Accepts the same forms as getChar, so a byte is a single character or a 0x hex code, never a
	 * multi-digit decimal: "A" gives 65, "7" gives 55, "0xFF" gives 255, and "12" is rejected.
	 */
	private static
	byte getByte(final String value) throws IllegalArgumentException
	{
		final char c = getChar(value);
		// Codes 128 to 255 are allowed and wrap in the cast, so "0xC8" (200) becomes -56. A char
		// is unsigned, so no lower bound is needed.
		if (c > 255)
			throw new IllegalArgumentException("value exceeds byte validity");
		return (byte) c;
	}
}
