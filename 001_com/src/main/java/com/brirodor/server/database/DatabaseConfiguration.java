/*
 * Reads one database section of a configuration, checks it, and stores its connection, commit and
 * reconnect settings. The public constructor accepts only sections whose name starts with
 * "Database". It resolves the engine, decrypts the password when PasswordEncryption is on, checks
 * each numeric range, and turns any ConfigurationException into a DatabaseException. The copy
 * constructor duplicates every field. The read-only flag is the only mutable state and is changed
 * afterwards through setReadOnly. The package-private getters hand these values to the engine
 * classes, which build URLs and connections from them.
 */
package com.brirodor.server.database;

import com.elsatra.common.SysTool;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.util.StringConverter;

import java.io.UnsupportedEncodingException;

public class DatabaseConfiguration {
   /**
    * Package-visible because DatabaseFactory reads this key when it scans the profile's sections.
    */
   static final String KEY_ENGINE = "Engine";
   private static final String KEY_NAME = "Name";
   private static final String KEY_URL = "Url";
   private static final String KEY_HOST = "Host";
   private static final String KEY_PORT = "Port";
   private static final String KEY_USERNAME = "Username";
   private static final String KEY_PASSWORD = "Password";
   private static final String KEY_PASSWORD_ENCRYPTION = "PasswordEncryption";
   private static final String KEY_INFINITE_RECONNECTS = "InfiniteReconnects";
   private static final String KEY_RECONNECT_ATTEMPTS = "ReconnectAttempts";
   private static final String KEY_RECONNECT_FAILURE_PAUSE_MILLIS =
         "ReconnectFailurePauseMillis";
   private static final String KEY_RECONNECT_AFTER_UNCOMMITTED =
         "ReconnectAfterUncommitted";
   private static final String KEY_AUTO_COMMIT = "AutoCommit";
   private static final String KEY_COMMIT_TIME = "CommitTime";
   private static final String KEY_GUI_NAME = "GUIName";

   protected final Configuration mConfig;
   private final String mSectionName;
   private final String mGuiName;
   private final Engine mEngine;
   private final String mUrl;
   private final String mDatabaseName;
   private final String mHost;
   private final int mPort;
   private final String mUsername;
   private final String mPassword;
   private final boolean mPasswordEncryption;
   private final int mAutoCommit;
   private final int mCommitTime;
   private final boolean mInfiniteReconnects;
   private final int mReconnectAttempts;
   private final int mReconnectFailurePauseMillis;
   private final boolean mReconnectAfterUncommitted;
   /**
    * Not read from the configuration. It starts false and changes only through setReadOnly.
    */
   private boolean mReadOnly = false;

   public DatabaseConfiguration(Configuration config)
         throws DatabaseException {
      // A null section name, or one without the "Database" prefix, goes to the else branch and
      // throws. DatabaseFactory filters sections on the same prefix.
      if (config.getSectionName() != null
            && config.getSectionName().startsWith("Database")) {
         try {
            mConfig = config;
            mSectionName = config.getSectionName();
            String value =
                  config.getTrimmedRequiredValue(KEY_ENGINE);
            try {
               // Upper-casing makes the match case-insensitive: "derby" resolves to DERBY. An
               // unknown name becomes a DatabaseException that names the parameter.
               mEngine = Engine.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException ex) {
               throw new DatabaseException("invalid "
                     + config.getParameter(KEY_ENGINE) + ": " + value);
            }
            mDatabaseName = config.getTrimmedValue(KEY_NAME);
            // Defaults to the section name, plus the database name in parentheses when one is set.
            // Section "Database1" with Name "orders" gives "Database1 (orders)"; with no Name it
            // gives "Database1".
            mGuiName =
                  config.getTrimmedValue(KEY_GUI_NAME, mSectionName
                        + (mDatabaseName == null ? "" : " (" + mDatabaseName
                              + ")"));
            mHost = config.getTrimmedValue(KEY_HOST, null);
            // 0 is accepted and means the engine's default port. Anything below 0 or above 65535
            // is rejected.
            mPort = config.getValue(KEY_PORT, 0);
            if (mPort < 0 || mPort > 65535) {
               throw new DatabaseException("invalid "
                     + config.getParameter(KEY_PORT)
                     + ": must be specified as 0, meaning default port,"
                     + " or number between 1 and 65535");
            }
            mUrl = config.getTrimmedValue(KEY_URL, null);
            mUsername = config.getTrimmedValue(KEY_USERNAME);
            String pwd =
                  config.getTrimmedValue(KEY_PASSWORD);
            mPasswordEncryption =
                  config.getValue(KEY_PASSWORD_ENCRYPTION, false);
            // Decryption happens only when the flag is on and a value exists: the value is
            // base64-decoded, passed through SysTool.crypt and read as UTF-8. Otherwise the plain
            // value, possibly null, is kept. An IllegalArgumentException from decoding or
            // decrypting is reported as a DatabaseException.
            try {
               mPassword =
                     (mPasswordEncryption && pwd != null) ? new String(
                           SysTool.crypt(2, StringConverter.BASE64.toBytes(pwd)),
                           "UTF8") : pwd;
            } catch (IllegalArgumentException ex) {
               throw new DatabaseException("invalid "
                     + config.getParameter(KEY_PASSWORD)
                     + ": could not be decrypted" + " (" + KEY_PASSWORD_ENCRYPTION
                     + " = true). Please ensure that " + KEY_PASSWORD + " has been encrypted"
                     + " with the EncryptPassword tool");
            } catch (UnsupportedEncodingException ex) {
               // Every Java platform supports UTF-8, so this branch is rethrown unchecked.
               throw new RuntimeException(ex);
            }
            // 0 means full commit. Negative values are rejected.
            mAutoCommit = config.getValue(KEY_AUTO_COMMIT, 0);
            if (mAutoCommit < 0) {
               throw new DatabaseException("invalid "
                     + config.getParameter(KEY_AUTO_COMMIT)
                     + ": must be 0(=full) or positive");
            }
            // CommitTime is read only when AutoCommit is positive. With AutoCommit 0, any
            // configured CommitTime is ignored and stays 0.
            mCommitTime =
                  mAutoCommit == 0 ? 0 : config.getValue(KEY_COMMIT_TIME, 0);
            if (mCommitTime < 0) {
               throw new DatabaseException("invalid "
                     + config.getParameter(KEY_COMMIT_TIME)
                     + ": must be 0(=disabled) or positive");
            }
            mInfiniteReconnects =
                  config.getValue(KEY_INFINITE_RECONNECTS, false);
            // InfiniteReconnects forces the sentinel -1 and skips the ReconnectAttempts key. The
            // check below rejects a negative only when infinite is off. For example, true gives -1
            // and is accepted; false with ReconnectAttempts -2 throws; 0 passes.
            mReconnectAttempts =
                  mInfiniteReconnects ? -1 : config.getValue(KEY_RECONNECT_ATTEMPTS, 0);
            if (mReconnectAttempts < 0 && !mInfiniteReconnects) {
               throw new DatabaseException("invalid "
                     + config.getParameter(KEY_RECONNECT_ATTEMPTS)
                     + ": must be positive");
            }
            // 0 passes; only negative pauses are rejected.
            mReconnectFailurePauseMillis =
                  config.getValue(KEY_RECONNECT_FAILURE_PAUSE_MILLIS, 0);
            if (mReconnectFailurePauseMillis < 0) {
               throw new DatabaseException("invalid "
                     + config.getParameter(KEY_RECONNECT_FAILURE_PAUSE_MILLIS)
                     + ": must be positive");
            }
            mReconnectAfterUncommitted =
                  config.getValue(KEY_RECONNECT_AFTER_UNCOMMITTED,
                        false);
         } catch (ConfigurationException ex) {
            throw new DatabaseException(ex.getMessage());
         }
      } else {
         throw new DatabaseException("section [" + config.getSectionName()
               + "] is no database section");
      }
   }

   /**
    * Copies every field, including the read-only flag and the already decrypted password. Nothing
    * is re-read from the configuration or checked again.
    */
   DatabaseConfiguration(DatabaseConfiguration source) {
      mConfig = source.mConfig;
      mSectionName = source.mSectionName;
      mGuiName = source.mGuiName;
      mEngine = source.mEngine;
      mUrl = source.mUrl;
      mHost = source.mHost;
      mPort = source.mPort;
      mDatabaseName = source.mDatabaseName;
      mUsername = source.mUsername;
      mPassword = source.mPassword;
      mPasswordEncryption = source.mPasswordEncryption;
      mAutoCommit = source.mAutoCommit;
      mCommitTime = source.mCommitTime;
      mInfiniteReconnects = source.mInfiniteReconnects;
      mReconnectAttempts = source.mReconnectAttempts;
      mReconnectFailurePauseMillis = source.mReconnectFailurePauseMillis;
      mReconnectAfterUncommitted = source.mReconnectAfterUncommitted;
      mReadOnly = source.mReadOnly;
   }

   public String getSectionName() {
      return mSectionName;
   }

   public String getGuiName() {
      return mGuiName;
   }

   Engine getEngine() {
      return mEngine;
   }

   String getUrl() {
      return mUrl;
   }

   String getHost() {
      return mHost;
   }

   int getPort() {
      return mPort;
   }

   String getUsername() {
      return mUsername;
   }

   String getPassword() {
      return mPassword;
   }

   int getReconnectAttempts() {
      return mReconnectAttempts;
   }

   int getReconnectFailurePauseMillis() {
      return mReconnectFailurePauseMillis;
   }

   boolean getReconnectAfterUncommitted() {
      return mReconnectAfterUncommitted;
   }

   boolean getInfiniteReconnects() {
      return mInfiniteReconnects;
   }

   int getAutoCommit() {
      return mAutoCommit;
   }

   int getCommitTime() {
      return mCommitTime;
   }

   public String getDatabaseName() {
      return mDatabaseName;
   }

   /**
    * Changes only this object; copies made earlier keep their own flag.
    */
   public void setReadOnly(boolean readOnly) {
      mReadOnly = readOnly;
   }

   boolean isReadOnly() {
      return mReadOnly;
   }

   /**
    * Shows "***" in place of a set password and null otherwise, so the password text never
    * appears. Reconnect and commit-time settings are left out.
    */
   @Override
   public String toString() {
      return "mSectionName = " + mSectionName + "; mDatabaseName = "
            + mDatabaseName + "; mEngine = " + mEngine + "; mHost = " + mHost
            + "; mPort = " + mPort + "; mUsername = " + mUsername
            + "; mPassword = " + (mPassword == null ? null : "***")
            + "; mAutoCommit = " + mAutoCommit;
   }

}
