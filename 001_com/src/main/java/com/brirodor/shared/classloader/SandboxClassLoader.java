package com.brirodor.shared.classloader;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * A SandboxClassLoader can be used to load java classes from a "sandbox" folder. 
 * 
 * loadClass tries to load a class in the following order:
 * 
 * - check external patterns first: include regular expression (delegated to the parent) and exclude regular expression (rejected)
 * - check whether the class was already loaded
 * - then use the bootstrap classloader to load the class as implicit system class
 * - finally try to load the class itself and try to resolve it
 */
public class SandboxClassLoader extends ClassLoader 
{
	private static final Logger LOG = Logger.getLogger(SandboxClassLoader.class);
	
	/**
	 * An anonymous class to provide access to the bootstrap classloader
	 */
	private final ClassLoader mBootstrapClassLoader =  new ClassLoader(null) {
        // Returning null instead of throwing makes loadClass on this loader return null for any
        // non-system class; the null check after the bootstrap lookup relies on that.
        @Override
        protected Class<?> findClass(final String name) throws ClassNotFoundException {
           return null;
        }
    };
    
	private final Pattern mIncludePattern;
	private final Pattern mExcludePattern;

	/**
	 * Constructs a new SandboxClassLoader with the specified parameter and the default parent.
	 * Classes matching includePattern are delegated to the parent, classes matching excludePattern are rejected.
	 * 
	 * @param includePattern an optional regular expression to specify which classes to include.
	 * @param excludePattern an optional regular expression to specify which classes to exclude.
	 */
	public SandboxClassLoader(final Pattern includePattern, final Pattern excludePattern) 
	{
		// Either pattern may be null, which turns that check off. Both must match the whole class
		// name.
		mIncludePattern = includePattern;
		mExcludePattern = excludePattern;
	}

	/**
	 * Returns the implicit system class, or the class loaded by this class loader or its parent, or load the class itself.
	 */
	@Override
	protected synchronized Class<?> loadClass(final String className, final boolean resolve) throws ClassNotFoundException 
	{
        // check external patterns first
		if (mIncludePattern != null && mIncludePattern.matcher(className).matches())
		{
			if (LOG.isDebugEnabled())
				LOG.log(LogCode.DBG_DEBUG, "include: " + className);
			
			// delegate to the parent
			return super.loadClass(className, resolve);
		}

		// Only reached when the include pattern did not match, so a name matching both patterns is
		// delegated, not rejected.
		if (mExcludePattern != null && mExcludePattern.matcher(className).matches())
		{
			if (LOG.isDebugEnabled())
				LOG.log(LogCode.DBG_DEBUG, "exclude: " + className);
			
			throw new ClassNotAllowedException("access to class is not permitted: " + className);
		}

		// check if the class was already loaded
		final Class<?> existingClass = findLoadedClass(className);
		
		if (existingClass != null)
		{
			if (LOG.isDebugEnabled())
				LOG.log(LogCode.DBG_DEBUG, "found: " + className);
			
			return existingClass;
		}

		// try to load the class as a system class
		final Class<?> systemClass = mBootstrapClassLoader.loadClass(className);

		// Null here only because findClass above returns null rather than throwing.
		if (systemClass != null)
		{
			if (LOG.isDebugEnabled())
				LOG.log(LogCode.DBG_DEBUG, "system: " + className);

			// return the class, loaded as system class
			return systemClass;
		}
		
		if (LOG.isDebugEnabled())
			LOG.log(LogCode.DBG_DEBUG, "load: " + className);

		// getResource asks the parent first, so the bytes may come from the parent's classpath.
		// They are still defined by this loader, giving a class separate from any copy the parent
		// defines.
		final URL uri = this.getResource(className.replace('.', '/') + ".class");

		if (uri == null) 
			throw new ClassNotFoundException("could not find class '" + className + "'");
		
		try 
		{
			final byte[] b = SysTool.readBytes(uri);
			// loadClass is synchronized, so the findLoadedClass check and this define cannot
			// interleave across threads. Defining the same name twice in one loader throws
			// LinkageError.
			final Class<?> c = defineClass(className, b, 0, b.length);
			if (resolve) 
				resolveClass(c);
			return c;
		}
		catch (final IOException e) 
		{
			throw new ClassNotFoundException("could not load class '" + className + "': " + e.getMessage());
		}
	}
}
