/*
 * Loads users from UserTab.xml in the given directory into the XmlTable map and builds each row as
 * a User through newTableObject. When the map is empty, asking for the init admin name returns a
 * lazily created admin that lives only in memory and holds a fixed password. User.hasRight gives
 * that admin the user and role management rights.
 */
package com.brirodor.server.rsc.user;

import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.core.MessageException;
import com.brirodor.server.rsc.core.TableObject;
import com.brirodor.server.rsc.core.XmlTable;

import java.io.File;

import javax.xml.parsers.ParserConfigurationException;

public class UserTable extends XmlTable {
	
	// static attributes
	//===================
	
	private static final Logger LOG = Logger.getLogger (UserTable.class);
	
	private static final String USER_FILE = "UserTab.xml"; //$NON-NLS-1$
	
	public static final String XML_TAG_ROOT = "UserTab"; //$NON-NLS-1$
	
	/**
	 * Name that isInitUser compares against; it also unlocks the no-role path in login and
	 * hasRight.
	 */
	private static final String INIT_ADMIN_USERNAME = "$Admin";
	private static final String INIT_ADMIN_PASSWORD = "<INIT_ADMIN_PASSWORD>";
	
	/**
	 * Built once on demand and never put into the map.
	 */
	private static User INIT_ADMIN_USER = null;
	
	
	// static methods
	//===============
	
	public static UserTable create (String pDirPath) throws ParserConfigurationException {
		UserTable userTable = new UserTable ();
		File file = new File (pDirPath, USER_FILE);
		userTable.readFile (file);
		return userTable;
	}
	
	public static boolean isInitUser (String pName) {
		return INIT_ADMIN_USERNAME.equals (pName);
	}
	
	/**
	 * Synchronized so only one admin instance is built. setPassword with crypt true hashes and
	 * validates the password. A MessageException from the constructor leaves the field null, so
	 * callers may get null.
	 */
	public static synchronized User getInitAdminUser() {
		if ( INIT_ADMIN_USER == null ) {
			try {			
				INIT_ADMIN_USER = new User ("$Admin");
				INIT_ADMIN_USER.setPassword (true, INIT_ADMIN_PASSWORD);
				INIT_ADMIN_USER.setActive (true);
			}
			catch (MessageException e) {
			}
		}
		return INIT_ADMIN_USER;
	}
	
	
	// constructor
	//============
	
	private UserTable() throws ParserConfigurationException {
		super (XML_TAG_ROOT);
	}
	

	//instance properties and methods
	//===============================
	
	@Override
	protected Logger getLogger() {
		return LOG;
	}

	public User getUser (String pName) {
		if ( pName == null ) {
			return null;
		}
		synchronized (mMap) {
			// The admin is returned only while no user exists; once the table holds any user, that
			// name is looked up like any other.
			if ( mMap.size() == 0 && isInitUser (pName) ) {
				return getInitAdminUser();
			}
		}
		return (User) get (pName);
	}
	
	@Override
	public TableObject newTableObject (long pId, String pName) throws MessageException {
		// Rows read from the file use the id constructor, which connects each user to the host
		// tenant.
		return new User (pId, pName);
	}
	
	@Override
	public String getTableObjectName() {
		return "user";
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append ("UserFile = ").append (mFile);
		synchronized (mMap) {
			for ( TableObject object : mMap.values() ) {
				buffer.append ("\n  User: ").append (object.toString());
			}
		}
		return buffer.toString();
	}
	
}
