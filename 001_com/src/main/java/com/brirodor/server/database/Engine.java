/*
 * Enum of the supported database engines, each carrying a display name that toString returns; get
 * looks an engine up by that name ignoring case and returns null when none matches.
 */
package com.brirodor.server.database;

public enum Engine
{
	DERBY( "Derby" ),
	DB2( "DB2" ),
	ORACLE( "Oracle" ),
	SQLSERVER( "SQLServer" ),
	POSTGRESQL( "PostgreSQL" ),
	GENERIC( "Generic" );

	private final String mName;

	private Engine( String name )
	{
		mName = name;
	}

	@Override
	public String	toString()
	{
		return mName;
	}

	public static Engine get( String name )
	{
		Engine res = null;
		for ( Engine db : values() )
		{
			if ( db.toString().equalsIgnoreCase( name ) )
			{
				res = db;
				break;
			}
		}
		return res;
	}
}
