/*
 * Scans a profile for sections named with the "Database" prefix, loads each named engine's driver
 * and column types once, and creates engine-specific AbstractDatabase objects. initialize must run
 * before getDatabaseSection or getInstance(String), because both read the profile it stores in a
 * static field. initialize first clears the engine set and calls AbstractDatabase.clear(), so a
 * repeated call starts fresh. getInstance switches on the engine, either to build a new database
 * from a DatabaseConfiguration or to copy an existing one of the same class. The profile-argument
 * helpers work without initialize.
 */
package com.brirodor.server.database;

import com.elsatra.common.ClassLoadException;
import com.elsatra.profile.Profile;
import com.elsatra.profile.Section;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class DatabaseFactory {
   private static final String DATABASE_SECTION_PREFIX = "Database";
   /**
    * Null until initialize runs. Calling getDatabaseSection or getInstance(String) before then
    * throws NullPointerException.
    */
   private static Profile mProfile = null;
   /**
    * Holds the engines whose static setup succeeded. Being a TreeSet of an enum, it iterates in
    * declaration order.
    */
   private static final Set<Engine> mEngines = new TreeSet<Engine>();

   public static void initialize(Profile profile)
         throws ConfigurationException {
      mProfile = profile;
      mEngines.clear();
      AbstractDatabase.clear();
      // Sections without an Engine value are skipped here without error.
      for (String section : profile.getSections().keySet()) {
         if (section.startsWith(DATABASE_SECTION_PREFIX)) {
            String engineName = Configuration.valueOf(profile, section)
                  .getTrimmedValue(DatabaseConfiguration.KEY_ENGINE);
            if (engineName != null) {
               Engine engine = Engine.get(engineName);
               if (engine == null)
                  throw new ConfigurationException("unknown DB engine ["
                        + engineName + "]!");
               // Several sections naming the same engine trigger its static setup only once.
               if (!mEngines.contains(engine)) {
                  try {
                     // Each case loads the engine's driver and registers its column type names.
                     // GENERIC needs no setup but is still recorded below. An engine constant
                     // without a case reaches default and throws RuntimeException.
                     switch (engine) {
                     case DERBY:
                        Derby.staticInit(Engine.DERBY);
                        break;
                     case DB2:
                        Db2.staticInit(Engine.DB2);
                        break;
                     case ORACLE:
                        Oracle.staticInit(Engine.ORACLE);
                        break;
                     case SQLSERVER:
                        SqlServer.staticInit(Engine.SQLSERVER);
                        break;
                     case POSTGRESQL:
                        PostgreSql.staticInit(Engine.POSTGRESQL);
                        break;
                     case GENERIC:
                        break;
                     default:
                        throw new RuntimeException("static initialization for ["
                              + engine + "] missing!");
                     }
                     // Recorded only after staticInit returns. On failure the engine stays out,
                     // and the ConfigurationException ends initialize, so later sections are not
                     // scanned.
                     mEngines.add(engine);
                  } catch (ClassLoadException e) {
                     throw new ConfigurationException("[" + engine + "]"
                           + " DB engine is not available: " + e.getMessage());
                  } catch (ClassNotFoundException e) {
                    throw new ConfigurationException("[" + engine + "]"
                          + " DB engine is not available: " + e.getMessage());
                  }
               }
            }
         }
      }
   }

   /**
    * Returns the internal set itself, which the next initialize clears and refills.
    */
   public static Set<Engine> getDatabaseEngines() {
      return mEngines;
   }

   public static Configuration getDatabaseSection(String sectionName)
         throws DatabaseException {
      if (!mProfile.existsSection(sectionName))
         throw new DatabaseException("section [" + sectionName + "] not found");
      return Configuration.valueOf(mProfile, sectionName);
   }

   /**
    * Uses the given profile, not the stored one, and returns the names sorted.
    */
   public static Set<String> getDatabaseSectionNames(Profile profile) {
      Set<String> sections = new TreeSet<String>();
      for (String section : profile.getSections().keySet()) {
         if (section.startsWith(DATABASE_SECTION_PREFIX))
            sections.add(section);
      }
      return sections;
   }

   /**
    * One invalid section makes the whole call throw. DatabaseConfiguration defines no equals, so
    * each parsed section stays a separate element.
    */
   public static Set<DatabaseConfiguration> getAllDatabaseConfigurations(
         Profile profile) throws DatabaseException {
      Set<DatabaseConfiguration> confs = new HashSet<DatabaseConfiguration>();
      for (Section section : profile.getSections().values()) {
         if (section.getName().startsWith(DATABASE_SECTION_PREFIX))
            confs.add(new DatabaseConfiguration(Configuration.valueOf(section)));
      }
      return confs;
   }

   /**
    * The existence check turns a missing section into a DatabaseException before any configuration
    * is built.
    */
   public static AbstractDatabase getInstance(String sectionName)
         throws DatabaseException, InterruptedException {
      if (!mProfile.existsSection(sectionName))
         throw new DatabaseException("section [" + sectionName + "] not found");
      return getInstance(new DatabaseConfiguration(Configuration.valueOf(mProfile,
            sectionName)));
   }

   /**
    * Chooses the class from the configured engine. GENERIC first wraps the configuration in
    * GenericDatabaseConfiguration.
    */
   public static AbstractDatabase getInstance(DatabaseConfiguration conf)
         throws DatabaseException, InterruptedException {
      AbstractDatabase db;
      switch (conf.getEngine()) {
      case DERBY:
         db = new Derby(conf);
         break;
      case DB2:
         db = new Db2(conf);
         break;
      case ORACLE:
         db = new Oracle(conf);
         break;
      case SQLSERVER:
         db = new SqlServer(conf);
         break;
      case POSTGRESQL:
         db = new PostgreSql(conf);
         break;
      case GENERIC:
         db = new GenericDatabase(new GenericDatabaseConfiguration(conf));
         break;
      default:
         throw new DatabaseException("unknown database engine ["
               + conf.getEngine() + "]");
      }
      return db;
   }

   /**
    * Casts source to the class that matches its engine, so a source whose engine disagrees with
    * its class throws ClassCastException.
    */
   public static AbstractDatabase getInstance(AbstractDatabase source)
         throws DatabaseException, InterruptedException {
      AbstractDatabase db;
      switch (source.getEngine()) {
      case DERBY:
         db = new Derby((Derby) source);
         break;
      case DB2:
         db = new Db2((Db2) source);
         break;
      case ORACLE:
         db = new Oracle((Oracle) source);
         break;
      case SQLSERVER:
         db = new SqlServer((SqlServer) source);
         break;
      case POSTGRESQL:
         db = new PostgreSql((PostgreSql) source);
         break;
      case GENERIC:
         db = new GenericDatabase((GenericDatabase) source);
         break;
      default:
         throw new DatabaseException("unknown database engine ["
               + source.getEngine() + "]");
      }
      return db;
   }
}
