/*
 * Treats a file as a resource that counts as modified when its checksum differs from the one taken
 * at construction. The constructor turns any checksum failure into a ConfigurationException, so an
 * instance exists only for a file that could be read. Each isModified call recomputes the
 * checksum. Equality and hashing use the filename alone.
 */
package com.brirodor.shared.configuration;

import com.elsatra.common.SysTool;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * A file resource whose modification is detected by its checksum.
 */
public class FileResource
        implements Resource
{
	private final String  mFilename;
	private final String  mMd5Checksum;

	/**
	 * Create the object that represents the resource.
	 * @param filename the file containing the resource.
	 */
	public
	FileResource(final String filename) throws ConfigurationException
	{
		mFilename = filename;
		try
		{ mMd5Checksum = SysTool.getChecksum(mFilename); }
		catch (NoSuchAlgorithmException e)
		{ throw new ConfigurationException("could not calculate checksum of file '" + filename + "' because of: " + e.getMessage()); }
		catch (IOException e)
		{ throw new ConfigurationException("could not calculate checksum of file '" + filename + "' because of: " + SysTool.getMessageOrStackTrace(e)); }
	}

	@Override
	public
	boolean isModified(final Configuration cfg)
	{
		String md5Checksum;
		// Any failure to recompute reports a change, which keeps the interface rule of never
		// answering false for a changed file.
		try
		{ md5Checksum = SysTool.getChecksum(mFilename); }
		catch (NoSuchAlgorithmException e)
		{ return true; }
		catch (IOException e)
		{ return true; }
		return !md5Checksum.equals(mMd5Checksum);
	}

	@Override
	public
	boolean equals(final Object obj)
	{ return (obj instanceof FileResource) && mFilename.equals(((FileResource) obj).mFilename); }

	@Override
	public
	int hashCode()
	{ return mFilename.hashCode(); }
}
