/*
 * Connects to one database section of a profile file and prints its connection details,
 * identifier-case support, the tables matching a fixed name prefix and the columns of one fixed
 * table. The arguments choose the profile file and section, and DatabaseFactory is initialized
 * from the profile before an instance is requested for that section. Failures from the database
 * layer, IO or parsing are reported as ConfigurationException (exit code 1 with usage), while SQL
 * and interrupt failures become ExecutionException (exit code 2).
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.DatabaseConfiguration;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.database.RobustConnection;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;

public class CheckDatabase extends AbstractTool {

    public static void main(String... pArgs) {
        main(CheckDatabase.class, pArgs);
    }

    @Override
    protected void execute(String[] pArgs) throws ConfigurationException, ExecutionException {
        String            s_InitFile = "server.ini";
        String            s_Section  = null;

        // One argument is the section name with the default file; two are file then section, e.g.
        // 'prod.ini DB1'.
        if (pArgs.length < 1 || pArgs.length > 2)
            throw new ConfigurationException("wrong number of arguments " + pArgs.length + ", expected 1 or 2");

        if (pArgs.length > 1) {
            s_InitFile = pArgs[0];
            s_Section  = pArgs[1];
        } else {
            s_Section = pArgs[0];
        }

        try {
            Profile                 s_Profile = new Profile(s_InitFile);
            DatabaseFactory.initialize(s_Profile);
            AbstractDatabase        s_Database = DatabaseFactory.getInstance(new DatabaseConfiguration(Configuration.valueOf(s_Profile, s_Section)));
            // The database is terminated in the finally block whatever the metadata queries do.
            try {
                RobustConnection.RobustDatabaseMetaData s_DatabaseMetaData = s_Database.getConnection().getMetaData();

                logInfo();
                logInfo("Engine:   " + s_Database.getEngine());
                logInfo("Driver:   " + s_Database.getDriver().getClass().getName() + ", version: " + s_Database.getDriver().getMajorVersion() + "." +s_Database.getDriver().getMinorVersion());
                logInfo("Url:      " + s_Database.getUrl());
                logInfo("Database: " + s_Database.getDatabaseName());
                logInfo("User:     " + s_Database.getUsername());
                logInfo("Schema:   " + s_Database.getSchema());

                logInfo();
                logInfo("supportsMixedCaseIdentifiers: " + s_DatabaseMetaData.supportsMixedCaseIdentifiers());
                logInfo("storesLowerCaseIdentifiers: " + s_DatabaseMetaData.storesLowerCaseIdentifiers());

                logInfo();
                logInfo("tables starting with 'TRX_' found in schema: ");
                // Filters by the configured schema with the SQL LIKE wildcard %; a null catalog
                // and null table types leave those criteria unrestricted in JDBC.
                RobustConnection.RobustResultSet s_ResultSet = s_DatabaseMetaData.getTables(null, s_Database.getSchema(), "TRX_%", null);
                int s_IndexTableName = s_ResultSet.findColumn("TABLE_NAME");
                while (s_ResultSet.next()) {
                    logInfo("  " + s_ResultSet.getString(s_IndexTableName));
                }

                String  s_Table = "TRX_CASE";
                // Metadata lookups match the name as the database stores it, so it is converted to
                // the stored case unless mixed case is supported, e.g. 'trx_case' on a database
                // that stores lower case.
                if (s_DatabaseMetaData.supportsMixedCaseIdentifiers()) {
                    // keep current value
                } else if (s_DatabaseMetaData.storesLowerCaseIdentifiers()) {
                    s_Table = s_Table.toLowerCase();
                } else {
                    s_Table = s_Table.toUpperCase();
                }

                logInfo();
                logInfo("columns of '" + s_Table + "': ");
                s_ResultSet = s_DatabaseMetaData.getColumns(null, s_Database.getSchema(), s_Table, "%");
                int     s_IndexColumnName = s_ResultSet.findColumn("COLUMN_NAME");
                while (s_ResultSet.next()) {
                    logInfo("  " + s_ResultSet.getString(s_IndexColumnName));
                }
            } catch (SQLException ex) {
                // SQL failures are reported with the chained messages of the exception and give
                // exit code 2.
                throw new ExecutionException(SysTool.getStackTraceMessages(ex));
            } finally {
                s_Database.terminate();
            }
        } catch (DatabaseException ex) {
            // Errors while reading the profile or opening the database count as configuration
            // problems, so usage is printed and the exit code is 1.
            throw new ConfigurationException(ex.getMessage());
        } catch (IOException ex) {
            throw new ConfigurationException(ex.getMessage());
        } catch (ParseException ex) {
            throw new ConfigurationException(ex.getMessage());
        } catch (InterruptedException ex) {
            throw new ExecutionException(SysTool.getStackTrace(ex));
        }
    }

    @Override
    protected void printUsage() {
        logInfo("Check the configuration of a database.");
        logInfo();
        logInfo("java -classpath lib/rss.jar " + CheckDatabase.class.getName() + " [<IniFile>] <DatabaseSection>");
        logInfo();
        logInfo("<IniFile>          = Name of the server initialization file (default 'server.ini')");
        logInfo("<DatabaseSection>  = Name of the database section within the server initialization file that shall be checked");

    }

}
