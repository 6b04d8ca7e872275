/*
 * Registry entry that wraps a command object, keyed by the object's technical name, which is read
 * once in the constructor. Ordering, equality and hashing all use that name alone, so entries for
 * different objects with the same name compare equal. mShow is a mutable display flag that starts
 * false.
 */
package com.brirodor.server.rsc.command.core;

/**
 * CommandEntry is the internal representation of an available command
 * in the command registry <code>CommandStore</code>.
 *
 */
public class CommandEntry implements Comparable<CommandEntry>
{
	/* DATA */

	public final String mName;
	public final CommandObject mCommandObject;
	public boolean mShow = false;

	/* CONSTRUCTORS */

	public CommandEntry(final CommandObject commandObject)
	{
		if (commandObject == null)
		{
			throw new IllegalArgumentException("invalid CommandObject missing object");
		}
		mCommandObject = commandObject;

		mName = mCommandObject.getTechName();
		// A null name is rejected here, so compareTo and hashCode can use mName without a null
		// check.
		if (mName == null)
		{
			throw new IllegalArgumentException("invalid CommandObject technical name");
		}
	}

	/* ACCESS FUNCTIONS */

	public Class<? extends CommandObject> getObjClass()
	{
		return mCommandObject.getClass();
	}

	@Override
	public int compareTo(CommandEntry other)
	{
		return mName.compareTo(other.mName);
	}

	@Override
	public boolean equals(Object other)
	{
		return (other instanceof CommandEntry) && compareTo((CommandEntry)other) == 0;
	}

	@Override
	public int hashCode()
	{
		return mName.hashCode();
	}

	@Override
	public String toString()
	{
		return "mName = " + getObjClass();
	}
}
