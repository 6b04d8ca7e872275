package com.brirodor.server.database;

/**
 * DatabaseException signalling that no columns were found.
 */
public class NoColumnsException extends DatabaseException
{
	/**
	 * The message is passed unchanged to DatabaseException.
	 */
	public NoColumnsException(String str)
	{
		super(str);
	}
}
