/*
 * Runs a configured callable statement for each transaction, binding transaction variables to its
 * ? placeholders by position. The constructor checks that the Variables, DbDirections and optional
 * DbTypes lists match the placeholder count, then builds one Parameter per position. It then opens
 * the database and prepares the statement. onProcess copies variable values into the parameters
 * and runs the call, holding a lock when SingleInstance is set. It then writes every non-IN
 * parameter back to the transaction. With SingleInstance set, copy() opens nothing new and
 * terminate releases resources only on the model instance; otherwise each copy opens and releases
 * its own database and statement.
 */
package com.brirodor.server.plugin.database;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.ColumnType;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.database.DbDirection;
import com.brirodor.server.database.Parameter;
import com.brirodor.server.database.PreparedStatementUtil;
import com.brirodor.server.database.RobustConnection;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallableStatementPlugin extends AbstractPlugin<Void> {
  private static final String CFG_DATABASE = "Database";
  private static final String CFG_STATEMENT = "Statement";
  private static final String CFG_VARIABLES = "Variables";
  private static final String CFG_DB_DIRECTIONS = "DbDirections";
  private static final String CFG_DB_TYPES = "DbTypes";
  private static final String CFG_SINGLE_INSTANCE = "SingleInstance";

  /**
   * Every question mark counts, wherever it appears in the statement text; for example "{call p(?,
   * ?)}" yields 2.
   */
  private static final Pattern QUESTION_MARK_PATTERN = Pattern.compile("\\?");

  private final String mStatement;
  private final String[] mVariables;
  /**
   * Length of mVariables, and also the length of mParameters.
   */
  private final int mVariableCount;
  private final boolean mSingleInstance;
  /**
   * Created only when SingleInstance is set; when it is null, onProcess skips locking entirely.
   */
  private final Lock mSingleInstanceLock;
  /**
   * Not final because copy() gives every copy its own Parameter objects, which carry the per-call
   * values.
   */
  private Parameter[] mParameters;
  private AbstractDatabase mDatabase;
  private RobustConnection.RobustCallableStatement mCallableStatement;

  public CallableStatementPlugin(final PluginConfiguration config) throws ConfigurationException, InterruptedException {
    super(config);

    mStatement = config.getTrimmedRequiredValue(CFG_STATEMENT);
    mVariables = config.getTrimmedCsvValues(CFG_VARIABLES);
    mVariableCount = mVariables.length;
    // For example, "{call p(?, ?)}" with Variables "a,b" passes, while Variables "a" alone is
    // rejected.
    if (mVariableCount != getVariableCount(mStatement)) {
      throw new ConfigurationException(
          "invalid " + config.getParameter(CFG_VARIABLES) + ": does not match the number of placeholders in " + CFG_STATEMENT);
    }
    final String[] directionList = config.getTrimmedCsvValues(CFG_DB_DIRECTIONS);
    // DbDirections is mandatory, with one entry per variable; entries are upper-cased before
    // valueOf, so "in" and "IN" are equivalent.
    if (directionList.length != mVariableCount) {
      throw new ConfigurationException("invalid " + config.getParameter(CFG_DB_DIRECTIONS)
      + ": does not match the number of variables in " + CFG_VARIABLES);
    }
    final DbDirection[] directions = new DbDirection[mVariableCount];
    for (int i = 0; i < mVariableCount; i++) {
      try {
        directions[i] = DbDirection.valueOf(directionList[i].toUpperCase());
      } catch (final IllegalArgumentException exc) {
        throw new ConfigurationException(
            "invalid " + config.getParameter(CFG_DB_DIRECTIONS) + ": invalid value '" + directionList[i] + "'");
      }
    }
    final String[] typeList = config.getTrimmedCsvValues(CFG_DB_TYPES);
    // An empty DbTypes list is allowed; a non-empty list must have exactly one entry per variable.
    if (typeList.length > 0 && typeList.length != mVariableCount) {
      throw new ConfigurationException(
          "invalid " + config.getParameter(CFG_DB_TYPES) + ": does not match the number of variables in " + CFG_VARIABLES);
    }
    final ColumnType[] types = new ColumnType[mVariableCount];
    for (int i = 0; i < mVariableCount; i++) {
      try {
        // With no DbTypes entries, i >= typeList.length holds for every i; for example, three
        // variables get VARCHAR, VARCHAR, VARCHAR.
        types[i] = i >= typeList.length ? ColumnType.VARCHAR : ColumnType.valueOf(typeList[i].toUpperCase());
      } catch (final IllegalArgumentException exc) {
        throw new ConfigurationException(
            "invalid " + config.getParameter(CFG_DB_TYPES) + ": invalid value '" + typeList[i] + "'");
      }
    }
    mParameters = new Parameter[mVariableCount];
    for (int i = 0; i < mVariableCount; i++) {
      mParameters[i] = new Parameter(directions[i], types[i]);
    }

    mSingleInstance = config.getValue(CFG_SINGLE_INSTANCE, false);
    mSingleInstanceLock = mSingleInstance ? new ReentrantLock() : null;

    try {
      // get database
      mDatabase = DatabaseFactory.getInstance(config.getTrimmedRequiredValue(CFG_DATABASE));
      // get callable statement
      try {
        mCallableStatement = mDatabase.createCallableStatement(mStatement, mVariables);
      } catch (final SQLException exc) {
        throw new ConfigurationException("could not create callable statement: " + SysTool.getStackTraceMessages(exc));
      }
      // Each position is bound or registered once here, so any SQLException raised by the driver
      // becomes a ConfigurationException at startup; clearParameters then drops the bound input
      // values.
      try {
        // set all IN parameters and register all OUT parameters
        for (int i = 0; i < mVariableCount; i++) {
          if (mParameters[i].direction != DbDirection.OUT) {
            // db function parameters are 1-based
            mCallableStatement.setObject(i + 1, mParameters[i].value);
          }
          if (mParameters[i].direction != DbDirection.IN) {
            // db function parameters are 1-based
            mCallableStatement.registerOutParameter(i + 1, mParameters[i].type.getSqlType());
          }
        }
        mCallableStatement.clearParameters();
      } catch (final SQLException exc) {
        throw new ConfigurationException("could not initialize callable statement: " + SysTool.getStackTraceMessages(exc));
      }
    } catch (final DatabaseException exc) {
      // Each failure path calls terminate, so a database or statement already obtained is released
      // before the exception leaves the constructor; inner ConfigurationExceptions also pass
      // through the catch below.
      terminate();
      throw new ConfigurationException("invalid " + config.getParameter(CFG_DATABASE) + ": " + exc.getMessage());
    } catch (final ConfigurationException exc) {
      terminate();
      throw exc;
    } catch (final InterruptedException exc) {
      terminate();
      throw exc;
    }
  }

  @Override
  public Void onProcess(final Transaction trx) throws CheckedPluginException, InterruptedException {
    for (int i = 0; i < mVariableCount; i++) {
      // Every position is read, including OUT ones, but only non-OUT variables are marked
      // consumed.
      mParameters[i].value = trx.getValue(mVariables[i]);
      if (mParameters[i].direction != DbDirection.OUT) {
        // we can remove variable from transaction
        trx.setConsumed(mVariables[i]);
      }
    }

    if (mSingleInstanceLock != null) {
      // If the wait is interrupted, InterruptedException leaves before the try, so the finally
      // block never unlocks a lock that was not taken.
      mSingleInstanceLock.lockInterruptibly();
    }
    try {
      // All positions share the mParameters array; after this call, the loop below reads
      // mParameters[i].value for each non-IN position.
      PreparedStatementUtil.executeCallableUpdate(mCallableStatement, mParameters);
    } catch (final SQLException exc) {
      // After a failure, no OUT values are written to the transaction.
      handleError(trx, "While executing callable: " + SysTool.getStackTraceMessages(exc));
      return null;
    } finally {
      if (mSingleInstanceLock != null) {
        mSingleInstanceLock.unlock();
      }
    }
    for (int i = 0; i < mVariableCount; i++) {
      if (mParameters[i].direction != DbDirection.IN) {
        // propagate parameter to transaction
        trx.set(mVariables[i], mParameters[i].value);
      }
    }

    // no variables relevant for accumulator
    return null;
  }

  @Override
  public CallableStatementPlugin copy() throws CheckedPluginException, InterruptedException {
    final CallableStatementPlugin copy = (CallableStatementPlugin) super.copy();
    // Fresh Parameter objects with the same direction and type keep concurrent copies from
    // overwriting each other's values.
    copy.mParameters = new Parameter[mVariableCount];
    for (int i = 0; i < mVariableCount; i++) {
      copy.mParameters[i] = new Parameter(mParameters[i].direction, mParameters[i].type);
    }
    if (!mSingleInstance) {
      // Nulled first so that copy.terminate() in the catch blocks releases only what this copy
      // obtained, never the database or statement it took over from the model.
      copy.mDatabase = null;
      copy.mCallableStatement = null;
      try {
        // get database
        copy.mDatabase = DatabaseFactory.getInstance(mDatabase);
        // get callable statement
        copy.mCallableStatement = copy.mDatabase.createCallableStatement(mStatement, mVariables);
      } catch (final InterruptedException exc) {
        copy.terminate();
        throw exc;
      } catch (final SQLException exc) {
        copy.terminate();
        throw new CheckedPluginException(SysTool.getStackTraceMessages(exc));
      } catch (final DatabaseException exc) {
        copy.terminate();
        throw new CheckedPluginException(exc.getMessage());
      }
    }
    return copy;
  }

  @Override
  public void terminate() {
    super.terminate();
    // With SingleInstance set, only the model instance closes the shared statement and database,
    // and copies release nothing.
    if (!mSingleInstance || this == mModel) {
      if (mCallableStatement != null) {
        try {
          // Close errors are ignored so that the database is still terminated.
          mCallableStatement.close();
        } catch (final SQLException exc) {
        }
      }
      if (mDatabase != null) {
        mDatabase.terminate();
      }
    }
  }

  /**
   * Determines the number of placeholders found in the passed template.
   *
   * @param template the template to be searched for placeholders
   * @return the number of placeholders found
   */
  private int getVariableCount(final String template) {
    // Counts non-overlapping matches of a single "?"; an empty template gives 0.
    final Matcher m = QUESTION_MARK_PATTERN.matcher(template);
    int count = 0;
    while (m.find()) {
      count++;
    }
    return count;
  }
}
