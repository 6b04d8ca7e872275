package com.brirodor.server;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class Starter
{
	private static final Logger LOG = Logger.getLogger(Starter.class);
	
	/**
	 * Application main
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		int exitCode = 0;
		try {
			if ((args!=null) && (args.length!=0))
			{
				if (args[0].equals("Help")) {
					printUsage();
					exitCode = 1;
				} else {
					// look if there is a simple start class (without parameters) with this name
					final StartClass sc = getStartClasses().get(args[0]);
					if (sc != null) {
						sc.start(removeFirstArg(args));
					} else {
						// else delegate to Main
						exitCode = Main.startup(args);
					}
				}
			} else {
				// no args present; just start the main
				exitCode = Main.startup(args);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			exitCode = 3;
		}
		System.exit(exitCode);
	}

	
	/**
	 * Prints the usage information
	 */
	private static void printUsage()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("usage:\n");
		sb.append("  java -jar [path/]rss.jar [command] [program-options]\n");
		sb.append("\n");
		sb.append("  valid commands:\n");
		sb.append("    <none>            - start the server\n");
		for (StartClass sc : getStartClasses().values())
			sb.append("    ").append(sc);
		sb.append("    Help              - show this message\n");
		sb.append("\n");
		sb.append("  program-options: will passed to the program\n");
		System.out.println(sb.toString());
	}
	
	
	/**
	 * Creates a new arg array where the arg at index 0 was removed.
	 * 
	 * @param args
	 * @return
	 */
	private static String[] removeFirstArg(final String[] args)
	{
		String[] newArgs = new String[0];
		if ((args!=null) && (args.length>1)) {
			newArgs = new String[args.length-1];
			System.arraycopy(args, 1, newArgs, 0, newArgs.length);
		}
		return newArgs;
	}
	
	
	/**
	 * Loads the start classes listed in the starter properties
	 * (class name as key, description as value).
	 * 
	 * @return the start classes mapped by their simple class name
	 */
	private static Map<String, StartClass> getStartClasses()
	{
		final Map<String, StartClass> result = new HashMap<String, StartClass>();
		final Properties props = new Properties();
		final InputStream is = Starter.class.getResourceAsStream("/config/" + STARTER_PROPS);
		try {
			try {
				props.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			LOG.log(LogCode.DBG_ERROR, "could not load file " + STARTER_PROPS + "\n" + SysTool.getStackTrace(e));
		}
		for (Map.Entry<Object, Object> e : props.entrySet()) {
			final String className = SysTool.trim2Null((String) e.getKey());
			if (className != null) {
				try {
					final Class<?> clazz = Class.forName(className);
					final Method main = clazz.getMethod("main", String[].class);
					final String desc = SysTool.trim2Null((String) e.getValue());
					result.put(clazz.getSimpleName(), new StartClass(clazz.getSimpleName(), main, desc));
				} catch (Exception ex) {
					if (LOG.isTraceEnabled())
						LOG.log(LogCode.DBG_TRACE, "could not load class " + className + "\n" + SysTool.getStackTrace(ex));
				}
			}
		}
		return result;
	}

	
	private static final String STARTER_PROPS = "Starter.ini";
	
	
	/**
	 * Small class holds the simple main start class.
	 */
	private static class StartClass implements Comparable<StartClass>
	{
		private final String mName;
		private final Method mMain;
		private final String mDesc;

		
		private StartClass(final String name, final Method main, final String desc)
		{
			mName = SysTool.trim2Null(name);
			mMain = main;
			mDesc = desc == null ? "" : desc;
			if ((mName == null) || (mMain == null))
				throw new IllegalArgumentException();
			mMaxNameLength = name.length() > mMaxNameLength ? name.length() : mMaxNameLength;
		}

		
		private void start(final String[] args)
		{
			try {
				mMain.invoke(null, new Object[] { args });
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
		

		/** String full of blanks, used to print a nice usage */
		private static String mFill = null;
		/** Max length of the start class name */
		private static int mMaxNameLength = 0;
		
		@Override
		public String toString()
		{
			if (mFill == null)
				mFill = SysTool.newString(' ', mMaxNameLength);
			final String s = mName + mFill;
			return s.substring(0, mMaxNameLength) + " - " + mDesc + "\n";
		}

		@Override
		public int compareTo(final StartClass obj)
		{
			return mName.compareTo(obj.mName);
		}
		
		@Override
		public boolean equals(final Object other)
		{
			return (other instanceof StartClass) ? (0 == compareTo((StartClass)other)) : false;
		}

		@Override
		public int hashCode()
		{
			return mName.hashCode();
		}
	}

	
	/**
	 * private constructor to prevent instantiation
	 */
	private Starter() {}
}
