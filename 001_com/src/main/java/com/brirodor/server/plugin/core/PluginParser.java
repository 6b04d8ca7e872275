/*
 * Turns a plugin definition string of comma-separated names, numbers and quoted strings, with
 * optional bracketed arguments, into a list of running plugin instances. The public parse sets up
 * a StreamTokenizer and hands it to parseMany, which calls the private parse once per
 * comma-separated item. parse recurses through parseMany at each opening bracket, so the tokenizer
 * position and a shared bracket counter move through the whole string in one pass. A word that
 * names a plugin section or a known plugin class becomes a plugin through createPlugin; anything
 * else stays a literal argument. On failure, the finally block of the level that collected a
 * plugin terminates it.
 */
package com.brirodor.server.plugin.core;

import com.elsatra.common.ClassLoadException;
import com.elsatra.common.ResourceManager;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.io.DebugReader;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PluginParser {
	
	private static final String STANDARD_PLUGIN_PACKAGE = "com.brirodor.server.plugin.";
	private static final String ALTERNATIVE_PLUGIN_PACKAGE_FORMAT = "com.brirodor.server.customer.%s.plugin.";
	private static final String PLUGIN_CLASSNAME_SUFFIX = "Plugin";
	/**
	 * Static and read at the start of every parse, so it must be set before parsing to take
	 * effect; when non-null, plugin classes missing from the standard package are also looked up
	 * in the customer-specific package.
	 */
	private static String mCustomerId = null;
	
	public static void setCustomerId(String aCustomerId) {
		mCustomerId = aCustomerId;
	}
	
	public static List<Plugin<?>> parse(String aServerProject, Profile aProfile,
			String aValue, String aParentPluginPos)
			throws BadPluginException, InterruptedException {
		// Keys are names with the Plugin suffix, and values are the class names passed to
		// Class.forName (see getClass). The customer map stays null without a customer id, which
		// turns the fallback lookup off.
		final Map<String, String> myPluginClassNames = ResourceManager.getClassNamesMap(STANDARD_PLUGIN_PACKAGE);
		final Map<String, String> myAlternativePluginClassNames = mCustomerId == null ? null : ResourceManager
				.getClassNamesMap(String.format(ALTERNATIVE_PLUGIN_PACKAGE_FORMAT, mCustomerId));
		assert (aProfile != null && aValue != null && myPluginClassNames != null);
		// Top-level items are collected here like arguments, but the loop below accepts only
		// plugins, so a top-level literal is rejected.
		List<Object> myPluginsAndBrackets = new LinkedList<Object>();
		boolean myParserTerminatedNormally = false;
		try {
			final DebugReader myReader = new DebugReader(new StringReader(aValue));
			final StreamTokenizer myTokenizer = new StreamTokenizer(myReader);
			myTokenizer.wordChars('_', '_');  // allow underscores in words
			// Primes the tokenizer, because parse inspects the current token before reading on; an
			// empty string leaves it at EOF, and parse then returns an empty list.
			myTokenizer.nextToken();
			// Counts opened brackets and bracketless plugins across all nesting levels, giving
			// each plugin its own ID in order of appearance.
			final AtomicInteger myBracketCount = new AtomicInteger();
			try {
				parseMany(aServerProject, aProfile, myTokenizer, myPluginsAndBrackets,
						myBracketCount, myPluginClassNames, myAlternativePluginClassNames,
						aParentPluginPos, myReader);
			}
			catch (PluginWrapperException aException) {
				// Syntax errors outside any plugin's brackets arrive here and carry no plugin
				// name.
				throw new BadPluginException(aException.getMessage()); 
			}
			final List<Plugin<?>> myPlugins = new ArrayList<Plugin<?>>();
			for (Object myPluginOrBracket : myPluginsAndBrackets) {
				if (myPluginOrBracket instanceof Plugin<?>)
					myPlugins.add((Plugin<?>) myPluginOrBracket);
				else
					throw new BadPluginException("expected plugin or plugin section, cannot interpret: "
																+ myPluginOrBracket);
			}
			// parseMany stops at the first token after an item that is not a comma, so input such
			// as 'A B' or a stray ')' is reported here.
			if (myTokenizer.ttype != StreamTokenizer.TT_EOF) {
				String myLast = getLastToken(myTokenizer);
				throw new BadPluginException("expected EOF after plugin definition '"
										+ myReader.debug(100, myLast) + "' but found: " + myLast);
			}
			myParserTerminatedNormally = true;
			return myPlugins;
		}
		catch (IOException aException) {
			// I can't imagine this to happen, as we read from a StringReader.
			throw new RuntimeException(aException);
		}
		finally {
			// Runs on any exception, including the literal and EOF checks above, so plugins built
			// before the failure are terminated rather than left running.
			if (!myParserTerminatedNormally) {
				for (Object x : myPluginsAndBrackets) {
					if (x instanceof Plugin<?>)
						((Plugin<?>) x).terminate();
				}
			}
		}
	}
	
	/**
	 * Parses one item at the current token and appends it to aPluginsAndBrackets, leaving the
	 * tokenizer on the token after the item. At EOF it adds nothing, which is why a trailing comma
	 * at top level, as in 'A,', is accepted.
	 */
	private static void parse(String aServerProject, Profile aProfile, StreamTokenizer aTokenizer,
			List<Object> aPluginsAndBrackets, AtomicInteger aBracketCount,
			Map<String, String> aPluginClassNames, Map<String, String> aAlternativePluginClassNames,
			String aParentPluginPos, DebugReader aReader)
			throws IOException, PluginWrapperException, BadPluginException, InterruptedException {
		if (aTokenizer.ttype == StreamTokenizer.TT_EOF)
			return;
		String myToken = aTokenizer.sval;
		double myNumber = aTokenizer.nval;
		int myType = aTokenizer.ttype;
		// Ordinary characters such as '(', ')' or ',' leave sval null, so one found where an item
		// is expected is a syntax error; 'A()' and 'A(B,)' both fail here on ')'.
		if (myToken == null && myType != StreamTokenizer.TT_NUMBER) {
			String myLast = getLastToken(aTokenizer);
			throw new PluginWrapperException("invalid character '" + myLast + "' after '"
											+ aReader.debug(100, myLast) + "'");
		}
		aTokenizer.nextToken();
		List<Object> mySubPluginsAndBrackets = new LinkedList<Object>();
		boolean myParserTerminatedNormally = false;
		try {
			int myMainBracketID = 0;
			// Brackets are taken as arguments only after a word or a quoted string, never after a
			// number. The ID is reserved when the bracket opens, so an outer plugin gets a smaller
			// ID than its arguments: in 'A(B, C)' A gets 1, B 2 and C 3.
			if (myToken != null && aTokenizer.ttype == '(') {
				myMainBracketID = aBracketCount.incrementAndGet();
				aTokenizer.nextToken();
				try {
					parseMany(aServerProject, aProfile, aTokenizer, mySubPluginsAndBrackets,
							aBracketCount, aPluginClassNames, aAlternativePluginClassNames,
							aParentPluginPos, aReader);
				}
				catch (PluginWrapperException aException) {
					// This is a BadPluginException, which outer levels do not catch, so the
					// message names only the innermost bracketed item.
					throw new BadPluginException("invalid plugin '"
							+ myToken + "': " + aException.getMessage()); 
				}
				if (aTokenizer.ttype != ')') {
					throw new PluginWrapperException("Expecting closing parenthesis after '"
							+ aReader.debug(100) + "'");
				}
				aTokenizer.nextToken();
			}
			// Quoted tokens, empty quoted strings, numbers and words naming neither a plugin
			// section nor a plugin class become literals; any bracketed arguments parsed for such
			// a token are then dropped.
			if (myToken == null || myToken.isEmpty() || myType == '"' || myType == '\''
					|| !(isPluginSection(aProfile, myToken) ||
										isPluginClass(myToken, aPluginClassNames, aAlternativePluginClassNames))) {
				// note if plugin section / class name is quoted, we treat it as literal
				if (myToken != null && myType == '"')
					myToken = '"' + myToken + '"';
				// Numbers are stored as boxed Doubles; double-quoted strings keep their quotes,
				// while single-quoted ones are stored without them.
				aPluginsAndBrackets.add(myToken != null ? myToken : myNumber);
			}
			else {
				if (myMainBracketID == 0) {
					// no bracket was opened for this plugin, so it gets its own ID
					myMainBracketID = aBracketCount.incrementAndGet();
				}
				// The new plugin takes over the argument list, with its configuration inserted in
				// front, so the finally below must not terminate those arguments.
				aPluginsAndBrackets.add(createPlugin(aProfile, myToken, aServerProject, myMainBracketID,
							aParentPluginPos, mySubPluginsAndBrackets,
							aPluginClassNames, aAlternativePluginClassNames));
				myParserTerminatedNormally = true;
			}
		}
		finally {
			// Only the arguments created in this call are terminated here: on an error, or when
			// the token became a literal and its arguments went to no plugin. Items already in the
			// caller's list are handled by the caller's finally.
			if (!myParserTerminatedNormally) {
				for (Object x : mySubPluginsAndBrackets) {
					if (x instanceof Plugin<?>)
						((Plugin<?>) x).terminate();
				}
			}
		}
	}

	/**
	 * Appends items to the same list while each is followed by a comma; the caller checks the
	 * token it stops at, which must be ')' inside brackets and EOF at top level.
	 */
	private static void parseMany(String aServerProject, Profile aProfile,
			StreamTokenizer aTokenizer, List<Object> aPluginsAndBrackets, AtomicInteger aBracketCount,
			Map<String, String> aPluginClassNames, Map<String, String> aAlternativePluginClassNames,
			String aParentPluginPos, DebugReader aReader)
			throws IOException, PluginWrapperException, BadPluginException, InterruptedException {
		boolean myParametersFound;
		do {
			parse(aServerProject, aProfile, aTokenizer, aPluginsAndBrackets, aBracketCount,
					aPluginClassNames, aAlternativePluginClassNames, aParentPluginPos, aReader);
			myParametersFound = false;
			if (aTokenizer.ttype == ',') {
				myParametersFound = true;
				aTokenizer.nextToken();
			}
		} while (myParametersFound);
	}
	
	/**
	 * Sections whose names start with "Project" count as plugin sections only if they also set
	 * PluginClass.
	 */
	private static boolean isPluginSection(Profile aProfile, String aName) {
		if (aProfile == null || aName == null)
			return false;
		if (!aProfile.existsSection(aName))
			return false;
		if (aName.startsWith("Project")) {
			if (aProfile.getValue(aName, "PluginClass") == null)
				return false;
		}
		return true;
	}
	
	/**
	 * A missing map entry and a class that fails to load both count as "not a plugin class", so
	 * the word becomes a literal.
	 */
	private static boolean isPluginClass(String aName, Map<String, String> aPluginClassNames,
			Map<String, String> aAlternativePluginClassNames) {
		try {
			getPluginClass(aName, aPluginClassNames, aAlternativePluginClassNames);
			return true;
		}
		catch (ClassNotFoundException aException) {
			return false;
		}
		catch (NoClassDefFoundError aException) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static Plugin<?> createPlugin(Profile aProfile, String aName,
			String aServerProject, int aBracketID, String aParentPluginPos,
			List<Object> aPluginsAndBrackets, Map<String, String> aPluginClassNames,
			Map<String, String> aAlternativePluginClassNames)
			throws BadPluginException, InterruptedException {
		try {
			// The class to instantiate comes from the configuration's getPluginClass value, not
			// from aName directly.
			final PluginConfiguration myConfiguration = new PluginConfiguration(
										aProfile, aName, aServerProject, aBracketID,
										aParentPluginPos, false);
			// The configuration must come first among the arguments matched against a constructor;
			// the error report below relies on this position.
			aPluginsAndBrackets.add(0, myConfiguration);
			return (Plugin<?>) SysTool.getCheckedInstance(
					getPluginClass(myConfiguration.getPluginClass(),
					aPluginClassNames, aAlternativePluginClassNames).getName(), aPluginsAndBrackets);
		}
		catch (ClassNotFoundException aException) {
			throw new BadPluginException("invalid plug-in '" + aName + "': could not load class: "
					+ SysTool.getMessageOrStackTrace(aException));
		}
		catch (NoClassDefFoundError aException) {
			throw new BadPluginException("invalid plug-in '" + aName + "': could not load class: "
					+ SysTool.getMessageOrStackTrace(aException));
		}
		catch (SysTool.NoMatchingConstructorFoundException aException) {
			// Reports the arguments after the configuration with their runtime types: for '(x, 3)'
			// this gives [x, 3.0] of type [java.lang.String, java.lang.Double].
			final String[] myTypes = new String[aPluginsAndBrackets.size() - 1];
			final String[] myValues = new String[aPluginsAndBrackets.size() - 1];
			for (int i = 1; i < aPluginsAndBrackets.size(); i++) {
				// assuming that config is first
				final Object myParameter = aPluginsAndBrackets.get(i);
				myTypes[i - 1] = myParameter == null
										? "null" : myParameter.getClass().getCanonicalName();
				myValues[i - 1] = myParameter == null ? "null" : myParameter.toString();
			}
			throw new BadPluginException("invalid plug-in '" + aName
					+ "': could not create plug-in with the given parameters "
					+ Arrays.toString(myValues) + " of type "
					+ Arrays.toString(myTypes));
		}
		catch (ClassLoadException aException) {
			throw new BadPluginException("invalid plug-in '" + aName + "': " + aException.getMessage());
		}
		catch (ConfigurationException aException) {
			throw new BadPluginException("invalid plugin configuration '" + aName
												+ "': " + aException.getMessage());
		}
	}

	private static Class<?> getPluginClass(String aName,
			Map<String, String> aPluginClassNames,
			Map<String, String> aAlternativePluginClassNames)
			throws ClassNotFoundException {
		// For example 'CSV' becomes 'CSVPlugin'; when both maps miss, the exception from the
		// customer map is the one thrown.
		final String myPluginName = aName + PLUGIN_CLASSNAME_SUFFIX;
		try {
			return getClass(aPluginClassNames, myPluginName);
		}
		catch (ClassNotFoundException aException) {
			if (aAlternativePluginClassNames == null)
				throw aException;
			return getClass(aAlternativePluginClassNames, myPluginName);
		}
	}

	private static Class<?> getClass(Map<String, String> aPluginMap, String aName)
			throws ClassNotFoundException {
		final String myClassName = aPluginMap.get(aName);
		if (myClassName == null)
			throw new ClassNotFoundException(aName);
		return Class.forName(myClassName); 
	}

	/**
	 * Renders the current token for error messages: numbers as doubles such as '3.0', words as
	 * they stand, and anything else as its character.
	 */
	private static String getLastToken(final StreamTokenizer aTokenizer) {
		return aTokenizer.ttype == StreamTokenizer.TT_NUMBER ? Double
				.toString(aTokenizer.nval) : aTokenizer.ttype == StreamTokenizer.TT_WORD ? aTokenizer.sval
				: String.valueOf((char) aTokenizer.ttype);
	}
	
	/**
	 * Carries syntax errors up through the recursion until the nearest enclosing bracket adds its
	 * plugin name, or the top level passes the message on as it is.
	 */
	private static class PluginWrapperException extends Exception {
		public PluginWrapperException(String aMessage) {
			super(aMessage);
		}
	}
	
}
