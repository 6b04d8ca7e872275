/*
 * Represents one login account as a table row. setProperties validates a Properties record and
 * copies it into the fields, getProperties and updateProperties write it back out, and the
 * password methods hash, check and rotate the stored password. The password rules (minimum length,
 * complexity, history size and init password) live in static fields that initialize fills from the
 * configuration. Each constructor sizes its history from HISTORY_SIZE, so users built before
 * initialize keep the default size. Passwords are stored as hex SHA digests of the object name
 * plus the password, and the nested PasswordHistory keeps recent digests to refuse reuse. Role and
 * tenant links are counted through connect and disconnect, and tenant changes lock the shared
 * Multitenancy object.
 */
package com.brirodor.server.rsc.user;

import com.elsatra.FormatedDate;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.multitenancy.Multitenancy;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.rsc.core.Active;
import com.brirodor.server.rsc.core.MessageException;
import com.brirodor.server.rsc.core.TableObject;
import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.language.Warning;
import com.brirodor.server.rsc.right.Right;
import com.brirodor.server.rsc.right.RoleManagementRightGroup;
import com.brirodor.server.rsc.right.UserManagementRightGroup;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.security.MessageDigest;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class User extends TableObject {

	// =============================
	// === static attributes start
	// =============================
	
	private static final Logger LOG = Logger.getLogger(User.class);
	
	/**
	 * Keys of the record read by setProperties and written by getProperties; the history value is
	 * a comma-separated list of password digests.
	 */
	public static final String PROPERTY_USERNAME = "Username";
	public static final String PROPERTY_PASSWORD = "Password";
	public static final String PROPERTY_ACTIVE = "Active";
	public static final String PROPERTY_EXPIRYDATE = "ExpiryDate";
	public static final String PROPERTY_FAILCOUNTER = "FailCounter";
	public static final String PROPERTY_ROLE = "Role";
	public static final String PROPERTY_CLIENTID = "ClientId";
	public static final String PROPERTY_COMMENT = "Comment";
	public static final String PROPERTY_CHANGE_PW = "ChangePassword";
	public static final String PROPERTY_PW_MAX_AGE = "PasswordMaxAge";
	public static final String PROPERTY_HISTORY = "PasswordHistory";
	
	/**
	 * Defaults used when the configuration gives no value.
	 */
	private static final int DEF_MIN_PASSWD_LEN = 8;
	private static final int DEF_HISTORY_SIZE = 1;
	private static final int DEF_PW_COMPLEXITY = 0;
	/**
	 * Days added to today by resetExpiryDate when no positive max age is set; the user's max age
	 * field is then set to this value.
	 */
	private static int DEF_EXPIRYDATE_INC = 90;
	
	public static final String UNKNOWN_USER = "<unknown>";
	
	/**
	 * Null means no init password is configured, and empty passwords are then refused everywhere;
	 * once set it is kept across later initialize calls.
	 */
	private static String INIT_PASSWORD = null;
	private static int MIN_PASSWORD_LEN = DEF_MIN_PASSWD_LEN;
	private static int HISTORY_SIZE = DEF_HISTORY_SIZE;
	private static int PASSWORD_COMPLEXITY = DEF_PW_COMPLEXITY;
	
	/**
	 * The four character classes index the boolean array in getPasswordComplexity, so the required
	 * complexity is capped at four.
	 */
	private static final int MAX_PW_COMPLEXITY = 4;
	private static final int SMALL_LETTER = 0;
	private static final int BIG_LETTER = 1;
	private static final int NUMBER = 2;
	private static final int SPECIAL_SYMBOL = 3;

	// =============================
	// === static attributes end
	// =============================

	public static void initialize(Configuration configuration) throws ConfigurationException {
		// Only the first call reads InitPassword; later calls keep the value already read.
		if (INIT_PASSWORD == null) {
			INIT_PASSWORD = configuration.getTrimmedValue("InitPassword");
		}
		MIN_PASSWORD_LEN = configuration.getValue("MinPasswordLength", DEF_MIN_PASSWD_LEN);
		HISTORY_SIZE = configuration.getValue("PasswordHistory", DEF_HISTORY_SIZE);
		int passwordComplexity = configuration.getValue("MinPasswordComplexity", DEF_PW_COMPLEXITY);
		// A configured complexity above the class count is clamped, for example 6 becomes 4, since
		// no password can reach more than four classes.
		PASSWORD_COMPLEXITY = passwordComplexity > MAX_PW_COMPLEXITY ? MAX_PW_COMPLEXITY : passwordComplexity;
	}
	
	private String mUsername; // name of the user for login
	/**
	 * Hex digest from crypt, a value stored unhashed when setPassword runs with crypt false, or
	 * null for a user on the init password.
	 */
	private String mPassword;
	private final PasswordHistory mPasswordHistory;
	private Active mActive = Active.ACTIVE;
	private FormatedDate mExpiryDate;
	private int mFailCounter;
	private Role mRole;
	private final Multitenancy mMultitenancy;
	private Tenant mTenant;
	private String mComment;
	private Active mChangePassword = Active.INACTIVE;
	/**
	 * Days a new password stays valid; 0 means setProperties clears the expiry date.
	 */
	private int mPasswordMaxAge;
	
	/**
	 * Used by UserTable for rows read from the file: the user starts on the host tenant of the
	 * edited multitenancy and registers with it through connect, under the same lock setTenant
	 * uses.
	 */
	public User(long id, String username) throws MessageException {
		super(id, username);
		mPasswordHistory = new PasswordHistory(HISTORY_SIZE);
		mMultitenancy = MultitenancyManager.getInstance().getEditedMultitenancy();
		synchronized (mMultitenancy) {
			mTenant = mMultitenancy.getHost();
			mTenant.connect();
		}
	}
	
	/**
	 * Unlike the id constructor, this one takes the host tenant without calling connect; UserTable
	 * builds the init admin user this way.
	 */
	public User(String username) throws MessageException {
		super(username);
		mPasswordHistory = new PasswordHistory(HISTORY_SIZE);
		mMultitenancy = MultitenancyManager.getInstance().getEditedMultitenancy();
		mTenant = mMultitenancy.getHost();
	}
	
	/**
	 * The checks on password, expiry date, fail counter and role run before any field is assigned.
	 * With update true the password is clear text and is hashed; with update false it is stored as
	 * given.
	 */
	@Override
	public void setProperties(Properties properties, Language language, boolean update) throws ComplexMessageException {
		
		if (properties == null) return;
		
			String username = properties.getProperty(PROPERTY_USERNAME);
			String password = properties.getProperty(PROPERTY_PASSWORD);
			String active = properties.getProperty(PROPERTY_ACTIVE);
			String expiryDate = properties.getProperty(PROPERTY_EXPIRYDATE);
			String failCounter = properties.getProperty(PROPERTY_FAILCOUNTER);
			String role = properties.getProperty(PROPERTY_ROLE);
			String clientId = properties.getProperty(PROPERTY_CLIENTID);
			String comment = properties.getProperty(PROPERTY_COMMENT);
			String changePassword = properties.getProperty(PROPERTY_CHANGE_PW);
			String passwordMaxAge = properties.getProperty(PROPERTY_PW_MAX_AGE);
			String history = properties.getProperty(PROPERTY_HISTORY);
			
			// Password:
			if ( update ) {
				// On update the password is checked only when none is stored yet or a non-empty
				// one is given; an empty field with a stored digest skips the check and keeps the
				// digest.
				if ( ( mPassword == null || ( password != null && !password.isEmpty() ) ) && isValidPassword(password) == false ) {
					// With no init password, an empty value gets the specific empty-password
					// message; every other rejection points to the password rules.
					if ( INIT_PASSWORD == null && (password == null || password.length() == 0) ) {
						throw new ComplexMessageException ("UsrEmptyPassword", "An empty password cannot be accepted");
					} else {
						throw new ComplexMessageException ("UsrInvalidPassword", "The password is invalid - see password rules");
					}
				}
			} else if ( (password == null || password.isEmpty()) && INIT_PASSWORD == null ) {
				// A user read from the file may have an empty password only when InitPassword is set: it is then a reset user.
				throw new ComplexMessageException ("UsrEmptyPassword", "An empty password cannot be accepted");
			}
			
			// ExpiryDate:
			if (expiryDate != null) {
				try {
					// Parsed here only to validate the format; the value is parsed again when
					// assigned below.
					new FormatedDate(expiryDate);
				}
				catch (ParseException e) {
					throw new ComplexMessageException ("UsrExpiryDate", "Invalid expiry date - valid format: ${1}", "YYYY-MM-DD");
				}
			}
			
			// FailCounter:
			try {
				// Negative and non-numeric values both end in the same message.
				if (failCounter != null && Integer.parseInt(failCounter) < 0) {
					throw new ComplexMessageException ("UsrFailCounter", "Invalid fail counter value");
				}
			}
			catch (NumberFormatException nfe) {
				throw new ComplexMessageException ("UsrFailCounter", "Invalid fail counter value");
			}
			
			// Role:
			if((role == null) || !UserManagement.existsRole(role)) {
				throw new ComplexMessageException ("UsrInvalidRole", "The role is empty or invalid");
			}
			
			// Updates object properties
			
			this.mUsername = username;
			// Mirrors the validation condition: a new record always stores its password, an update
			// replaces it only when none is stored or a non-empty one is given.
			if ( !update || mPassword == null || ( password != null && !password.isEmpty() ) ) {
				//initial value (if not existing) or new password
				setPassword (update, password);
			}
			this.mActive = Active.valueOf (active);
			try {
				this.mExpiryDate = expiryDate == null ? null : new FormatedDate (expiryDate);
			}
			catch (ParseException e) {
				throw new RuntimeException (e);
			}
			this.mFailCounter = failCounter == null ? 0 : Integer.parseInt(failCounter);
			setRole (role);
			setTenant (clientId == null ? 0 : Long.parseLong(clientId));
			this.mComment = comment;
			this.mChangePassword = Active.valueOf (changePassword);
			// A changed max age overrides any ExpiryDate just read: a positive value starts a new
			// period from today and 0 clears the date. Example: 0 changed to 30 gives today plus
			// 30 days. Negative input is clamped to 0.
			int oldMaxAge = this.mPasswordMaxAge;
			this.mPasswordMaxAge = passwordMaxAge == null ? 0 : Math.max (0, Integer.parseInt(passwordMaxAge));
			if ( this.mPasswordMaxAge != oldMaxAge ) {
				if ( this.mPasswordMaxAge > 0 ) {
					resetExpiryDate();
				} else {
					this.mExpiryDate = null;
				}
			}
			// Runs after setPassword so the history from the record replaces the entry that
			// setPassword has just added.
			if ( history != null ) {
				mPasswordHistory.set (history);
			}
	}
	
	/**
	 * Password and history are filled only when withPassword is true and are empty strings
	 * otherwise. The role falls back to the RoleTable default name when the role no longer exists.
	 */
	@Override
	public Properties getProperties(Language language, boolean withPassword) {
		
		Properties props = new Properties();
		
		props.setProperty ("Id", "" + this.mId);
		props.setProperty ("Name", this.mName);
		props.setProperty (PROPERTY_USERNAME, this.mUsername != null ? this.mUsername : "");
		props.setProperty (PROPERTY_PASSWORD, withPassword && this.mPassword != null ? this.mPassword : "");
		props.setProperty (PROPERTY_ACTIVE, mActive.toString (language));
		props.setProperty (PROPERTY_EXPIRYDATE, this.mExpiryDate != null ? mExpiryDate.toString() : "");
		props.setProperty (PROPERTY_FAILCOUNTER, "" + this.mFailCounter);
		props.setProperty (PROPERTY_ROLE, getRolename (language));
		props.setProperty (PROPERTY_CLIENTID, String.valueOf (this.mTenant.getId()));
		props.setProperty (PROPERTY_COMMENT, this.mComment != null ? this.mComment : "");
		props.setProperty (PROPERTY_CHANGE_PW, this.mChangePassword.toString (language));
		props.setProperty (PROPERTY_PW_MAX_AGE, "" + this.mPasswordMaxAge);
		
		props.setProperty (PROPERTY_HISTORY, withPassword && this.mPasswordHistory != null ? mPasswordHistory.toString() : "");
		
		return props;
	}
	
	@Override
	public Properties updateProperties (Properties properties, Language language, boolean withPassword, List<Warning> pWarnings) throws ComplexMessageException {
		// The superclass result has Password blanked and History removed, keeping digests out of
		// the returned record; a changed role adds a warning that it applies at next login.
		Properties result = super.updateProperties (properties, language, withPassword, pWarnings);
		if ( result.getProperty (PROPERTY_PASSWORD) != null ) {
			result.setProperty (PROPERTY_PASSWORD, "");
		}
		if ( result.getProperty (PROPERTY_HISTORY) != null ) {
			result.remove (PROPERTY_HISTORY);
		}
		if ( pWarnings != null ) {
			if ( result.get (PROPERTY_ROLE) != null ) {
				pWarnings.add (new Warning ("UsrChangesActiveAtNextLogin", "The changes will be active at next login."));
			}
		}
		return result;
	}
	
	public String getPassword() {
		return mPassword;
	}

	public boolean isActive() {
		return mActive.booleanValue();
	}
	
	/**
	 * Yields null when the referenced role has since left the role table, so a deleted role counts
	 * as none.
	 */
	public Role getRole() {
		return mRole != null && UserManagement.existsRole (mRole.getName()) ? mRole : null;
	}
	
	public String getRolename (Language language) {
		// Reads mRole directly once getRole has confirmed that it still exists.
		return getRole() != null ? mRole.getName() : RoleTable.getDefault (language);
	}
	
	public boolean doChangePassword() {
		return mChangePassword.booleanValue();
	}
	
	/**
	 * Looks the user up by name again to refuse an account deleted meanwhile, then verifies the
	 * old password, sets the new one, clears the change flag and persists. Each failure is logged
	 * as USR_0005 and thrown. If the write fails, the flag is restored and the old password is
	 * re-hashed while the newest history entry is dropped.
	 */
	public void changePassword (String oldPassword, String newPassword) throws ComplexMessageException {
		User user = UserManagement.getUser (mName);
		if ( user == null ) {
			LOG.log (LogCode.USR_0005, mName);
			throw new ComplexMessageException ("ChgAccountDeleted", "the account has been deleted");
		}
		if ( oldPassword == null || newPassword == null ) {
			LOG.log (LogCode.USR_0005, mName);
			throw new ComplexMessageException ("ChgInvalidPassword", "cannot accept password");
		}
		if ( ! checkPassword (oldPassword) ) {
			LOG.log (LogCode.USR_0005, mName);
			throw new ComplexMessageException ("ChgVerifyPassword", "cannot verify password");
		}
		if ( ! setPassword (true, newPassword) ) {
			LOG.log (LogCode.USR_0005, mName);
			throw new ComplexMessageException ("ChgSetPassword", "cannot set password - please check password rules");
		}
		Active oldChangePassword = mChangePassword;
		mChangePassword = Active.valueOf (false);
		if ( ! UserManagement.writeUserTable() ) {
			LOG.log (LogCode.USR_0005, mName);
			mChangePassword = oldChangePassword;
			undoPasswordChange (oldPassword);
			throw new ComplexMessageException ("ChgSavePassword", "cannot save password - please contact your system administrator");
		}
		LOG.log (LogCode.USR_0004, mName);
	}
	
	/**
	 * With crypt true, the clear password must pass isValidPassword; its digest is stored and the
	 * expiry date renewed when a max age is set or the old date has passed. With crypt false the
	 * value is stored unchanged. Both paths append to the history. Returns false only on a rule
	 * failure, with nothing changed.
	 */
	public boolean setPassword (boolean crypt, String password) {
		if ( crypt ) {
			if ( ! isValidPassword (password) ) {
				return false;
			}
			this.mPassword = crypt (password);
			if ( mPasswordMaxAge > 0 || isExpired() ) {
				resetExpiryDate();
			}
		} else {
			this.mPassword = password;
		}
		mPasswordHistory.addPassword (this.mPassword);
		return true;
	}

	/**
	 * Stores the digest of the given clear password and drops the newest history entry; if that
	 * empties the history, the restored digest is added back as its only entry.
	 */
	public void undoPasswordChange (String password) {
		this.mPassword = crypt (password);
		mPasswordHistory.undoPasswordChange (this.mPassword);
	}
	
	/**
	 * A null password makes checkPassword compare against InitPassword and makes hasInitPassword
	 * true.
	 */
	public void setInitPassword() {
		this.mPassword = null;
	}

	public void setActive (boolean active) {
		this.mActive = Active.valueOf (active);
	}
	
	/**
	 * Example: max age 0 becomes 90, and the expiry date is today plus 90 days.
	 */
	public void resetExpiryDate() {
		if ( mPasswordMaxAge <= 0 ) {
			mPasswordMaxAge = DEF_EXPIRYDATE_INC;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTime (new Date());
		calendar.add (Calendar.DAY_OF_YEAR, mPasswordMaxAge);
		this.mExpiryDate = new FormatedDate (calendar.getTime());
	}

	public void incFailCounter() {
		this.mFailCounter++;
	}

	public void setFailCounter (int failCounter) {
		this.mFailCounter = failCounter;
	}
	
	public void setRole (String name) {
		// getRole is null for a role missing from the table, so only a role still present is
		// disconnected before the new one is looked up and connected.
		if ( getRole() != null ) {
			mRole.disconnect();
		}
		mRole = UserManagement.getRole (name);
		if ( getRole() != null ) {
			mRole.connect();
		}
	}
	
	public Tenant getTenant() {
		return mTenant;
	}
	
	/**
	 * Looks up the target under the multitenancy lock before disconnecting the current tenant, so
	 * an unknown id throws with the old link intact. setProperties passes 0 when ClientId is
	 * absent.
	 */
	private void setTenant (long id) throws ComplexMessageException {
		synchronized (mMultitenancy) {
			Tenant tenant = mMultitenancy.getTenant (id);
			if ( tenant == null ) {
				throw new ComplexMessageException ("CltConcurrentDelete", "This tenant has been concurrently deleted by another user.");
			}
			mTenant.disconnect();
			mTenant = tenant;
			mTenant.connect();
		}
	}
	
	/**
	 * Releases the tenant and, if it still exists, the role, matching the connects made in the
	 * constructor, setTenant and setRole.
	 */
	@Override
	public void disconnectFromParents() {
		synchronized (mMultitenancy) {
			mTenant.disconnect();
		}
		if ( getRole() != null ) {
			mRole.disconnect();
		}
	}
	
	@Override
	public boolean isVisible (long tenantId) {
		// A user is visible only to the tenant it belongs to.
		return tenantId == mTenant.getId();
	}
	
	/**
	 * True once the current date is after the expiry date; with no date the password never
	 * expires.
	 */
	public boolean isExpired() {
		boolean result = false;
		if (mExpiryDate != null) {
			FormatedDate actDate = new FormatedDate();
			result = actDate.after (mExpiryDate);
		}
		return result;
	}
	
	public boolean hasInitPassword() {
		return mPassword == null;
	}
	
	public static boolean useInitPassword() {
		return INIT_PASSWORD != null;
	}

	/**
	 * Valid means active and below the configured failed-login limit.
	 */
	public boolean isValid() {
		return isActive() && UserManagement.checkFailCounter (mFailCounter);
	}
	
	/**
	 * Checks in order: an empty value is accepted when an init password exists, then length, then
	 * complexity. With no password stored, only the init password itself is refused; otherwise a
	 * password whose digest is in the history is refused. Example: minimum 8 and complexity 3
	 * reject abcdefgh, which has one class.
	 */
	private boolean isValidPassword (String password) {
		if ( INIT_PASSWORD != null && (password == null || password.length() == 0)  ) {
			return true;
		}
		if ( password == null || password.length() < MIN_PASSWORD_LEN ) { // min. length
			return false;
		}
		if ( getPasswordComplexity (password) < PASSWORD_COMPLEXITY ) { // min. complexity
			return false;
		}
		if ( mPassword == null ) {
			// no password stored yet: only the init password is rejected
			return INIT_PASSWORD == null || ! password.equals (INIT_PASSWORD);
		}
		// crypt salts with the current name, so digests match history entries only if the name has
		// not changed.
		if ( mPasswordHistory.containsPassword (crypt (password)) ) // password history
			return false;
		return true;
	}
	
	/**
	 * Counts the distinct character classes and stops early once all four are seen. Example: abC1
	 * has lower, upper and digit, giving 3.
	 */
	private int getPasswordComplexity (String password) {
		boolean[] count = new boolean[MAX_PW_COMPLEXITY];
		int len = password.length();
		int total = 0;
		for ( int i = 0; i < len && total < MAX_PW_COMPLEXITY; i++ ) {
			int type = getCharType (password.charAt(i));
			if ( ! count[type] ) {
				count[type] = true;
				total++;
			}
		}
		return total;
	}
	
	/**
	 * Anything outside ASCII letters and digits, including non-ASCII letters and spaces, counts as
	 * a special symbol.
	 */
	private int getCharType (char pChar) {
		if ( pChar >= 'a' && pChar <= 'z' )  return SMALL_LETTER;
		if ( pChar >= 'A' && pChar <= 'Z' )  return BIG_LETTER;
		if ( pChar >= '0' && pChar <= '9' )  return NUMBER;
		return SPECIAL_SYMBOL;
	}
	
	public boolean checkPassword (String password) {
		boolean result = false;
		// For a user on the init password, the input must equal InitPassword; an empty input
		// matches only an empty InitPassword.
		if ( mPassword == null && INIT_PASSWORD != null ) {
			if ( password == null || password.length() == 0 ) {
				result = INIT_PASSWORD.length() == 0;
			} else {
				result = INIT_PASSWORD.equals (password);
			}
		}
		// Otherwise the digest of the input must equal the stored one; a null input never matches
		// here.
		if ( ! result && mPassword != null && password != null )
			result = mPassword.equals (crypt (password));
		
		return result;
	}

	/**
	 * A role present in the table decides alone; without one, only the init admin name gets the
	 * view, edit and delete rights of user and role management.
	 */
	public boolean hasRight (Right right) {
		if ( right == null ) {
			return false;
		}
		Role role = getRole();
		if ( role != null ) {
			return role.hasRight (right);
		}
		// if initially user
		if ( UserTable.isInitUser (mName) ) {
			return right == UserManagementRightGroup.RIGHT_VIEW
				|| right == UserManagementRightGroup.RIGHT_EDIT
				|| right == UserManagementRightGroup.RIGHT_DELETE
				|| right == RoleManagementRightGroup.RIGHT_VIEW
				|| right == RoleManagementRightGroup.RIGHT_EDIT
				|| right == RoleManagementRightGroup.RIGHT_DELETE;
		}
		return false;
	}

	/**
	 * SHA digest of the object name followed by the password, encoded with the platform default
	 * charset and written as hex with no separator. Returns null for a null password or when
	 * hashing throws, which is logged as fatal.
	 */
	private String crypt (String password) {
		if ( password != null ) {
			try {
				MessageDigest digest = MessageDigest.getInstance ("SHA");
				digest.update ( (mName + password).getBytes() );
				return SysTool.toHexString (digest.digest(), "");
			} catch (Exception ex) {
				LOG.log (LogCode.SYS_0000_FATAL, "password encryption failed");
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return super.toString() + (mUsername != null ? " (" + mUsername + ")" : "");
	}
	
	// =================================================================
	// === Class PasswordHistory
	// =================================================================
	private static class PasswordHistory {
		
		private static final String DEF_HISTORY_DELIMITER = ",";
		
		/**
		 * Digests with the oldest first; size counts the entries and caps them at capacity.
		 */
		private LinkedList<String> history;
		private int capacity;
		private int size;
		
		/**
		 * A capacity of zero or less falls back to DEF_HISTORY_SIZE, so at least one entry is
		 * kept.
		 */
		private PasswordHistory ( int pCapacity ) {
			history = new LinkedList<String>();
			capacity = DEF_HISTORY_SIZE;
			size = 0;
			if ( pCapacity > 0 ) {
				capacity = pCapacity;
			}
		}
		
		/**
		 * Copies the capacity and replays the entries in order through addPassword, so size is
		 * rebuilt from zero.
		 */
		private PasswordHistory ( PasswordHistory pOriginal ) {
			this.capacity = pOriginal.capacity;
			this.history = new LinkedList<String>();
			Iterator<String> iterator = pOriginal.history.iterator();
			while ( iterator.hasNext() ) {
				addPassword (iterator.next());
			}
		}
		
		/**
		 * Example: capacity 2 holding a and b; adding c drops a, leaving b and c.
		 */
		private void addPassword (String pPassw) {
			if ( capacity > 0 ) {
				if ( size < capacity ) {
					history.add (pPassw);
					size++;
				} else {
					history.removeFirst();
					history.add (pPassw);
				}
			}
		}
		
		private boolean containsPassword (String pPassw) {
			return history.contains (pPassw);
		}
		
		/**
		 * Replaces the content with the comma-split digests; more values than the capacity keep
		 * only the last ones.
		 */
		private void set (String pHistory) {
			clear();
			String[] passwords = pHistory.split (DEF_HISTORY_DELIMITER);
			for ( int i = 0; i < passwords.length; i++ ) {
				addPassword (passwords[i]);
			}
		}
		
		/**
		 * Removes the newest entry; when that was the only one, the given digest takes its place.
		 */
		private void undoPasswordChange (String pPassw) {
			if ( size > 0 ) {
				history.removeLast();
				size--;
				if ( size == 0 ) {
					addPassword (pPassw);
				}
			}
		}
		
		private void clear() {
			history.clear();
			size = 0;
		}
		
		@Override
		public String toString() {
			// Joins with the same delimiter that set splits on, so set can read back what toString
			// writes.
			StringBuilder buffer = new StringBuilder();
			Iterator<String> iterator = history.iterator();
			while ( iterator.hasNext() ) {
				buffer.append (iterator.next());
				if ( iterator.hasNext() ) {
					buffer.append (DEF_HISTORY_DELIMITER);
				}
			}
			return buffer.toString();
		}
		
	} // end of Class PasswordHistory
	
} // end of Class User
