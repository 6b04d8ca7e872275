/*
 * Encodes strings by calling a stored procedure in a named database. The constructor prepares a
 * CALL with one VARCHAR input and one VARCHAR output. encode writes the input, executes the call
 * and returns the output, and terminate closes the statement and then the database.
 */
package com.brirodor.server.tools.anonymizer.encoder;

import com.elsatra.common.SysTool;
import com.elsatra.terminatable.Terminatable;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.ColumnType;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.database.DbDirection;
import com.brirodor.server.database.Parameter;
import com.brirodor.server.database.PreparedStatementUtil;
import com.brirodor.server.database.RobustConnection;
import com.brirodor.shared.configuration.ConfigurationException;

import java.sql.SQLException;

public class DatabaseEncoder implements StringEncoder, Terminatable {

  private final AbstractDatabase                           mDatabase;
  private final RobustConnection.RobustCallableStatement mStatement;
  /**
   * Reused by every encode call: slot 0 holds the IN value, slot 1 receives the OUT value.
   */
  private final Parameter[]                                mParameters = new Parameter[2];

  public DatabaseEncoder(final String database, final String table, final String storedProcedureName)
      throws DatabaseException, ConfigurationException, InterruptedException {
    mDatabase = DatabaseFactory.getInstance(database);
    String sql = "CALL " + storedProcedureName + "(?,?)";
    try {
      mStatement = mDatabase.createCallableStatement(sql);
    }
    catch (InterruptedException e) {
      // mStatement is not yet assigned here, so cleanup only terminates the database before the
      // error is passed on.
      cleanup();
      throw e;
    }
    catch (SQLException e) {
      cleanup();
      throw new ConfigurationException("could not create callable statement for stored procedure '"+sql+"' because of: "+ SysTool.getStackTraceMessages(e));
    }

    mParameters[0] = new Parameter(DbDirection.IN, ColumnType.VARCHAR);
    mParameters[1] = new Parameter(DbDirection.OUT, ColumnType.VARCHAR);
  }

  public String encode(final String original) throws EncoderException {
    try {
      mParameters[0].value = original;
      PreparedStatementUtil.executeCallableUpdate(mStatement, mParameters);
      // The OUT parameter is filled by the call; its value is converted to the returned string.
      return mParameters[1].value.toString();
    }
    catch (SQLException e) {
      throw new EncoderException("can not execute stored procedure", e);
    }
    catch (InterruptedException e) {
      throw new EncoderException("interrupted");
    }
  }

  public void terminate() {
    cleanup();
  }

  /**
   * Closes the statement before terminating its database; a failing close is ignored so the
   * database is still terminated.
   */
  private void cleanup() {
    if (mStatement != null) {
      try {
        mStatement.close();
      }
      catch (SQLException ignore) {
      }
    }
    if (mDatabase != null) {
      mDatabase.terminate();
    }
  }

}
