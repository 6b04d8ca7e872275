/*
 * Runs a query or call for each transaction and copies the first result row into the transaction,
 * column by column. The constructor parses Statement with PlaceholderUtils, which collects the
 * variable names into varNames and yields the "?"-marked statement used by the database. It then
 * obtains the database and the statement chosen by createStatement. onProcess fills mArguments
 * from those variables, executes under the lock when SingleInstance is set, and writes back each
 * column of row 0. Under SingleInstance, copy() and terminate() share the model's resources;
 * otherwise each copy owns its own.
 */
package com.brirodor.server.plugin.database;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.database.PreparedStatementUtil;
import com.brirodor.server.database.QueryResult;
import com.brirodor.server.database.RobustConnection;
import com.brirodor.server.io.common.PlaceholderUtils;
import com.brirodor.server.plugin.core.AbstractPlugin;
import com.brirodor.server.plugin.core.CheckedPluginException;
import com.brirodor.server.plugin.core.PluginConfiguration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This plugin enriches the transaction with information retrieved from a database.
 *
 * The placeholders of the statement will be substituted by the corresponding values of the transaction.
 *
 * This plugin supports "SELECT" statements as well as "CALL" and "EXEC" calls - case is ignored.
 * Any other statement is rejected.
 *
 * If result set contains more than one row an info message is issued, but
 * only the first one is used. Values of all columns are propagated to the
 * transaction.
 *
 * Configuration Parameters:
 * "Database": name of the database
 * "Statement": sql statement, parametrized with placeholders
 * "SingleInstance": whether all copies of the plugin share one statement
 */
public class DatabaseEnrichmentPlugin extends AbstractPlugin<Void> {
  private static final String CFG_DATABASE = "Database";
  private static final String CFG_STATEMENT = "Statement";
  private static final String CFG_SINGLE_INSTANCE = "SingleInstance";

  private final String mStatement;
  private final String[] mVariables;
  private final int mVariableCount;
  private final boolean mSingleInstance;
  private final Lock mSingleInstanceLock;
  private Object[] mArguments;
  private AbstractDatabase mDatabase;
  private RobustConnection.RobustPreparedStatement mPreparedStatement;

  public DatabaseEnrichmentPlugin(final PluginConfiguration config) throws ConfigurationException, InterruptedException {
    super(config);

    final List<String> varNames = new ArrayList<String>();
    // The order of mVariables is the placeholder order, which is also the order of mArguments and
    // of the statement's parameters.
    mStatement = PlaceholderUtils.parseForPlaceholders(config.getTrimmedRequiredValue(CFG_STATEMENT), varNames, "?");
    mVariables = varNames.toArray(new String[0]);
    mVariableCount = mVariables.length;
    // Reused on every call; not final because copy() gives each copy its own array, so copies
    // don't overwrite each other's arguments.
    mArguments = new Object[mVariableCount];

    mSingleInstance = config.getValue(CFG_SINGLE_INSTANCE, false);
    mSingleInstanceLock = mSingleInstance ? new ReentrantLock() : null;

    try {
      // get database
      mDatabase = DatabaseFactory.getInstance(config.getTrimmedRequiredValue(CFG_DATABASE));
      // get prepared statement
      mPreparedStatement = createStatement();
    } catch (final ConfigurationException exc) {
      // Releases whatever was obtained before the failure; a ConfigurationException here comes
      // from a missing Database entry or a rejected statement.
      terminate();
      throw exc;
    } catch (final DatabaseException exc) {
      terminate();
      throw new ConfigurationException("invalid " + config.getParameter(CFG_DATABASE) + ": " + exc.getMessage());
    } catch (final SQLException exc) {
      terminate();
      throw new ConfigurationException("While initializing: " + SysTool.getStackTraceMessages(exc));
    } catch (final InterruptedException exc) {
      terminate();
      throw exc;
    }
  }

  @Override
  public Void onProcess(final Transaction trx) throws CheckedPluginException, InterruptedException {
    // fill the placeholders with values from the transaction
    for (int i = 0; i < mVariableCount; i++) {
      final String varName = mVariables[i];
      // Every placeholder variable is marked consumed, whether or not the query later succeeds.
      mArguments[i] = trx.getValue(varName);
      trx.setConsumed(varName);
    }

    // run database query/call
    QueryResult result;
    if (mSingleInstanceLock != null) {
      // If the wait is interrupted, InterruptedException propagates before the try, so no unlock
      // runs.
      mSingleInstanceLock.lockInterruptibly();
    }
    try {
      result = PreparedStatementUtil.executeQuery(mPreparedStatement, mArguments, true);
    } catch (final SQLException exc) {
      handleError(trx, "Database enrichment failed: While executing statement: " + SysTool.getStackTraceMessages(exc));
      return null;
    } finally {
      if (mSingleInstanceLock != null) {
        mSingleInstanceLock.unlock();
      }
    }

    final int rowCount = result.getRowCount();
    // An empty result only logs a warning; handleError is not called, and the transaction is left
    // without new values.
    if (rowCount == 0) {
      logWarn("Database enrichment failed: No corresponding data was found");
      return null;
    }
    if (rowCount > 1) {
      // For example, a result of 3 rows logs "3 matching rows were found!" and only row 0 is
      // copied.
      logInfo(rowCount + " matching rows were found! The first one will be used");
    }

    final String[] columnNames = result.getColumnNames();
    final Object[] rowData = result.getRow(0);
    final int len = rowData.length;
    // Evaluated only when assertions are enabled; otherwise a shorter columnNames array would fail
    // inside the loop.
    assert columnNames.length == len;
    for (int i = 0; i < len; i++) {
      // Each column name is used as the variable name exactly as the result reports it; for
      // example, "SELECT name, age ..." sets variables name and age.
      trx.set(columnNames[i], rowData[i]);
    }

    // need no variable names in accumulator
    return null;
  }

  @Override
  public DatabaseEnrichmentPlugin copy() throws CheckedPluginException, InterruptedException {
    final DatabaseEnrichmentPlugin inst = (DatabaseEnrichmentPlugin) super.copy();
    inst.mArguments = new Object[mVariableCount];
    if (!mSingleInstance) {
      // Nulled first so that inst.terminate() in the catch blocks cannot close the model's
      // database or statement.
      inst.mDatabase = null;
      inst.mPreparedStatement = null;
      try {
        // get database
        inst.mDatabase = DatabaseFactory.getInstance(mDatabase);
        // get prepared statement
        inst.mPreparedStatement = inst.createStatement();
      } catch (final InterruptedException exc) {
        inst.terminate();
        throw exc;
      } catch (final ConfigurationException exc) {
        inst.terminate();
        // createStatement already accepted this text in the constructor, so this case is rethrown
        // unchecked rather than as a CheckedPluginException.
        throw new RuntimeException(exc);
      } catch (final SQLException exc) {
        inst.terminate();
        throw new CheckedPluginException(SysTool.getStackTraceMessages(exc));
      } catch (final DatabaseException exc) {
        inst.terminate();
        throw new CheckedPluginException(exc.getMessage());
      }
    }
    return inst;
  }

  @Override
  public void terminate() {
    super.terminate();
    // With SingleInstance set, only the model instance closes the shared statement and database.
    if (!mSingleInstance || this == mModel) {
      if (mPreparedStatement != null) {
        try {
          // Close errors are ignored so that the database is still terminated.
          mPreparedStatement.close();
        } catch (final SQLException exc) {
        }
      }
      if (mDatabase != null) {
        mDatabase.terminate();
      }
    }
  }

  private RobustConnection.RobustPreparedStatement createStatement() throws ConfigurationException, SQLException, InterruptedException {
    // Only the upper-cased prefix is checked; for example, "select * from t where id = ?" gets a
    // prepared statement, "exec p ?" a callable one, and text starting with "{" or "UPDATE" is
    // rejected.
    final String upperCaseStatement = mStatement.toUpperCase();
    final RobustConnection.RobustPreparedStatement preparedStatement;
    if (upperCaseStatement.startsWith("SELECT")) {
      preparedStatement = mDatabase.getPreparedStatement(mStatement, mVariables);
    } else if (upperCaseStatement.startsWith("CALL") || upperCaseStatement.startsWith("EXEC")) {
      preparedStatement = mDatabase.createCallableStatement(mStatement, mVariables);
    } else {
      throw new ConfigurationException("invalid " + CFG_STATEMENT + ": " + mStatement);
    }
    return preparedStatement;
  }
}
