/*
 * Extends a DatabaseConfiguration with the eleven settings a GenericDatabase needs: driver class,
 * URL mask and protocol, five column type names, and the alter, create and PK statement templates.
 * Each is read once in the constructor through getTrimmedRequiredValue on the inherited mConfig
 * and exposed by a package-private getter. A ConfigurationException from any read is rethrown as a
 * DatabaseException carrying the same message, so construction fails.
 */
package com.brirodor.server.database;

import com.brirodor.shared.configuration.ConfigurationException;

class GenericDatabaseConfiguration extends DatabaseConfiguration
{
	private static final String	PROP_DRIVER	= "JDBC-Driver";
	private static final String	PROP_MASK	= "JDBC-UrlMask";
	private static final String	PROP_PROT	= "JDBC-Protocol";

	private static final String	PROP_TYPE_STRING			= "TypeString";
	private static final String	PROP_TYPE_GENERIC_STRING	= "TypeGenericString";
	private static final String	PROP_TYPE_LONG_STRING		= "TypeLongString";
	private static final String	PROP_TYPE_LONG				= "TypeLong";
	private static final String	PROP_TYPE_DATE				= "TypeDate";

	private static final String	PROP_ALTER_STMT		= "AlterStatement";
	private static final String	PROP_CREATE_STMT	= "CreateStatement";
	private static final String	PROP_PK_STMT		= "PkStatement";

	private final String mDriverClass;
	/**
	 * Mask whose %D, %H, %P, %T and %% placeholders GenericDatabase.getConstructedUrl expands; any
	 * other letter after % makes the URL null.
	 */
	private final String mUrlMask;
	private final String mProtocol;

	/**
	 * Type names returned by GenericDatabase.getColumnTypeName; only mTypeGenericString receives a
	 * "(length)" suffix there.
	 */
	private final String mTypeString;
	private final String mTypeGenericString;
	private final String mTypeLongString;
	private final String mTypeLong;
	private final String mTypeDate;

	/**
	 * Alter and create templates use the %C, %D, %T, %P and %% placeholders expanded by
	 * GenericDatabase.getStatement; mPkStmt is the text put in for %P on primary-key columns.
	 */
	private final String mAlterStmt;
	private final String mCreateStmt;
	private final String mPkStmt;

	GenericDatabaseConfiguration( DatabaseConfiguration config ) throws DatabaseException
	{
		super( config );
		try
		{
			mDriverClass = mConfig.getTrimmedRequiredValue( PROP_DRIVER );
			mUrlMask = mConfig.getTrimmedRequiredValue( PROP_MASK );
			mProtocol = mConfig.getTrimmedRequiredValue( PROP_PROT );

			mTypeString = mConfig.getTrimmedRequiredValue( PROP_TYPE_STRING );
			mTypeGenericString = mConfig.getTrimmedRequiredValue( PROP_TYPE_GENERIC_STRING );
			mTypeLongString = mConfig.getTrimmedRequiredValue( PROP_TYPE_LONG_STRING );
			mTypeLong = mConfig.getTrimmedRequiredValue( PROP_TYPE_LONG );
			mTypeDate = mConfig.getTrimmedRequiredValue( PROP_TYPE_DATE );

			mAlterStmt = mConfig.getTrimmedRequiredValue( PROP_ALTER_STMT );
			mCreateStmt = mConfig.getTrimmedRequiredValue( PROP_CREATE_STMT );
			mPkStmt = mConfig.getTrimmedRequiredValue( PROP_PK_STMT );
		}
		catch ( ConfigurationException ce )
		{
			throw new DatabaseException( ce.getMessage() );
		}
	}

	String getDriverClass()
	{
		return mDriverClass;
	}

	String getUrlMask()
	{
		return mUrlMask;
	}

	String getProtocol()
	{
		return mProtocol;
	}

	String getTypeString()
	{
		return mTypeString;
	}

	String getTypeGenericString()
	{
		return mTypeGenericString;
	}

	String getTypeLongString()
	{
		return mTypeLongString;
	}

	String getTypeLong()
	{
		return mTypeLong;
	}

	String getTypeDate()
	{
		return mTypeDate;
	}

	String getAlterStmt()
	{
		return mAlterStmt;
	}

	String getCreateStmt()
	{
		return mCreateStmt;
	}

	String getPkStmt()
	{
		return mPkStmt;
	}
}
