/*
 * Command-line tool that reads a file line by line and runs each line as an update statement
 * against a database described in an INI profile. execute first parses the options and the input
 * file name and checks that file. It then loads the [Database] section into a
 * DatabaseConfiguration, opens the database through DatabaseFactory, runs the lines and terminates
 * the database. Errors before the statements run stop the tool, while a failing line is only
 * logged.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.DatabaseConfiguration;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.Locale;

/**
 * Executes SQL statements from an input file on a selected database.
 */
//------------------------------------------------------------------------------
public class SqlUpdate extends AbstractTool {
//------------------------------------------------------------------------------
   private final static String DEF_INIFILE = "sqlupdate.ini";
   /**
    * Section name that must exist in the profile; its entries become the database configuration.
    */
   private final static String PRF_SECT_DATABASE = "Database";

   //---------------------------------------------------------------------------
   //---------------------------------------------------------------------------
   public static void main(final String[] args) {
   //---------------------------------------------------------------------------
      main(SqlUpdate.class, args);
   } //................................................................. main ...

   //---------------------------------------------------------------------------
   @Override
   protected void execute(final String[] args) throws ConfigurationException, ExecutionException {
   //---------------------------------------------------------------------------
      File inputFile = null;
      String iniFile = null;
      boolean keepSystemLocale = false;

      // Options are single arguments: -l keeps the system locale, -i<path> names the profile with
      // the path attached (e.g. -isql.ini), and any other argument starting with '-' is ignored.
      // Each non-option argument replaces the input file, so the last one wins; for {"-isql.ini",
      // "upd.sql"} the profile is sql.ini and the input file is upd.sql.
      if (args != null) {
         for (final String arg : args) {
            final String trmArg;
            if ((trmArg = SysTool.trim2Null(arg)) != null) {
               if (trmArg.charAt(0) == '-') {
                  final int argLen = trmArg.length();
                  if (argLen > 1) {
                     switch (trmArg.charAt(1)) {
                     case 'l':
                        keepSystemLocale = true;
                        break;
                     case 'i':
                        // A bare -i is refused; for a longer argument the text after -i is trimmed
                        // and becomes the profile path.
                        if (argLen <= 2)
                           throw new ConfigurationException("invalid command line option: " + trmArg);
                        iniFile = SysTool.trim2Null(trmArg.substring(2));
                        break;
                     default:
                        break;
                     }
                  } //...................................................................................
               }
               else {
                  inputFile = new File(trmArg);
               } //...........................................................................................
            } //.................................................................................................
         } //......................................................................................................
      } //.........................................................................................................

      if (inputFile == null)
         throw new ConfigurationException("missing template file");

      if (!inputFile.exists())
         throw new ConfigurationException("template file does not exist: " + inputFile);

      // An empty input file is refused before any database work starts.
      if (inputFile.length() <= 0)
         throw new ConfigurationException("template file contains no data: " + inputFile);

      if (iniFile == null)
         iniFile = DEF_INIFILE;

      // Unless -l was given, the JVM-wide default locale becomes US before the profile is read and
      // the database is opened, so locale-dependent parsing and formatting in those steps use US
      // conventions.
      if (!keepSystemLocale)
         Locale.setDefault(Locale.US);

      final DatabaseConfiguration dbc;
      try {
         final Profile profile = new Profile(iniFile);

         if (!profile.existsSection(PRF_SECT_DATABASE))
            throw new ExecutionException("invalid configuration file: " + iniFile + ": no section [" + PRF_SECT_DATABASE + "] found");
         dbc = new DatabaseConfiguration(Configuration.valueOf(profile, PRF_SECT_DATABASE));

      }
      catch (IOException e) {
         // Every failure while reading the profile or building the configuration gives the same
         // message naming the profile file.
         throw new ExecutionException("invalid configuration file: " + iniFile);
      }
      catch (ParseException e) {
         throw new ExecutionException("invalid configuration file: " + iniFile);
      }
      catch (DatabaseException e) {
         throw new ExecutionException("invalid configuration file: " + iniFile);
      } //.........................................................................................................

      try {
         final AbstractDatabase database = DatabaseFactory.getInstance(dbc);
         try {
            // The reader decodes the file with the platform default character set, and
            // LineNumberReader counts lines for the error message below.
            final LineNumberReader lineNumberReader = new LineNumberReader(new InputStreamReader(new FileInputStream(inputFile)));
            try {
               String line;
               while ((line = lineNumberReader.readLine()) != null) {
                  try {
                     // Each line is run as one statement, so the file must hold one complete
                     // statement per line.
                     database.executeUpdate(line);
                     logInfo(line + " = " + true);
                  }
                  catch (InterruptedException e) {
                     logError("interrupted");
                     // The interrupt flag is restored and the remaining lines are skipped; the
                     // finally blocks still close the file and terminate the database.
                     Thread.currentThread().interrupt();
                     break;
                  }
                  catch (DatabaseException e) {
                     // A failed statement is logged with its 1-based line number, since
                     // getLineNumber counts the line just read, and the loop goes on with the next
                     // line.
                     logError("database execute statement failed in line: " + lineNumberReader.getLineNumber() + "\n  " + line + " because of: " + e);
                  } //...............................................................................................
               } //..................................................................................................
            }
            finally {
               lineNumberReader.close();
            } //.........................................................................................................

         }
         finally {
            database.terminate();
         } //............................................................................................................

      }
      catch (DatabaseException e) {
         // Statement failures are caught per line above, so a DatabaseException that reaches here
         // comes from the other database calls in this block.
         throw new ExecutionException("cannot connect to database");
      }
      catch (InterruptedException e) {
         throw new ExecutionException("interrupted");
      }
      catch (IOException e) {
         throw new ExecutionException(e.getMessage());
      } //..........................................................................................................

   } //............................................................. execute ...

   //---------------------------------------------------------------------------
   @Override
   protected void printUsage() {
   //---------------------------------------------------------------------------
   } //........................................................... printUsage ...
//------------------------------------------------------------------------------
} //............................................................... SqlUpdate ...
