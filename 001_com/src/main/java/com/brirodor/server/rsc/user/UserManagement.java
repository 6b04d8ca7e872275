/*
 * Static access point to the role and user tables. initialize reads the client configuration,
 * creates the user directory, applies User's password rules and then loads both tables from that
 * directory. After that, lookups, login and saving go through the static fields. Until the tables
 * are loaded, existsRole, getRole and getUser return false or null, and writeUserTable reports
 * false.
 */
package com.brirodor.server.rsc.user;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;

public class UserManagement {
	
	/**
	 * 0 disables blocking: checkFailCounter then accepts any count.
	 */
	private static final int DEF_MAX_INVALID_LOGINS = 0; // 0: counter not used for blocking user!
	private static final String DEF_USR_DIR = ".";
	
	/**
	 * Package-visible and set only by initialize.
	 */
	static RoleTable sRoleTable = null;
	static UserTable sUserTable = null;
	private static int sFailCounter = DEF_MAX_INVALID_LOGINS;

	private UserManagement() {
		super();
	}
	
	public static void initialize (Profile pProfile) throws ConfigurationException, InterruptedException {
		// Settings come from the profile's Client section.
		Configuration configuration = Configuration.valueOf (pProfile, "Client");
		String path = configuration.getTrimmedValue ("UserCfgDirBase", DEF_USR_DIR);
		if ( path != null ) {
			File dir = new File (path);
			dir.mkdirs();
		}
		// the password rules (e.g. the history size) apply to the users read from the file
		User.initialize (configuration);
		try {
			// A parser setup error is rethrown as a ConfigurationException.
			sRoleTable = RoleTable.create (path);
			sUserTable = UserTable.create (path);
		}
		catch (ParserConfigurationException e) {
			throw new ConfigurationException (e.getMessage());
		}
		
		sFailCounter = configuration.getValue ("MaxInvalidLogins", DEF_MAX_INVALID_LOGINS);
	}
	
	//### Role 
	public static RoleTable getRoleTable() {
		return sRoleTable;
	}
	public static boolean existsRole (String pName) {
		return (sRoleTable != null ? sRoleTable.exists (pName) : false);
	}
	public static Role getRole (String pName) {
		return (sRoleTable != null ? (Role) sRoleTable.get (pName) : null);
	}
	public static Collection<Role> getRoles (Tenant pTenant) {
		return sRoleTable.getRoles (pTenant);
	}
	
	//### User
	public static User login (String pUsername, String pPassword) throws ComplexMessageException {
		// trim2Null yields null for a blank input, so blank names and passwords are refused before
		// any lookup.
		pUsername = SysTool.trim2Null (pUsername);
		if (pUsername == null) {
			throw new ComplexMessageException ("SrvLoginFailed", "Login failed: user login without loginname");
		}
		pPassword = SysTool.trim2Null (pPassword);
		if (pPassword == null) {
			throw new ComplexMessageException ("SrvLoginFailed", "Login for user '" + pUsername + "' failed: login without password");
		}
		User user = getUser (pUsername);
		// Unknown, inactive and blocked users get the same message, before any password is
		// checked.
		if (user == null || ! user.isValid()) {
			throw new ComplexMessageException ("UsrLoginUsername", "Login for user '" + pUsername + "' failed: unknown or inactive user");
		}
		if (! user.checkPassword (pPassword)) {
			// A wrong password raises the counter and saves it at once, so blocking survives a
			// restart.
			user.incFailCounter();
			writeUserTable();
			throw new ComplexMessageException ("UsrLoginPassword", "Login for user '" + pUsername + "' failed: invalid username or password");
		}
		// The init admin skips the role check and the counter reset; every other user needs an
		// existing role, and a success resets the counter to 0 and saves it.
		if ( ! UserTable.isInitUser (pUsername) ) {
			if (user.getRole() == null) {
				throw new ComplexMessageException ("SrvLoginFailed", "Login for user '" + pUsername + "' failed: user login without role");
			}
			user.setFailCounter (0);
			writeUserTable();
		}
		return user;
	}
	public static UserTable getUserTable() {
		return sUserTable;
	}
	public static User getUser (String pName) {
		return ( sUserTable != null ? sUserTable.getUser (pName) : null );
	}
	public static boolean writeUserTable() {
		// False when the table is not loaded or the write fails.
		return ( sUserTable != null ? sUserTable.write() : false );
	}
	public static boolean checkFailCounter (int pFailCounter) {
		// Example: limit 3 allows counts 0 to 2 and blocks at 3; limit 0 allows any count.
		return sFailCounter > 0 ? pFailCounter < sFailCounter : true;
	}

}
