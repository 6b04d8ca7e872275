package com.brirodor.server.tools;

import com.elsatra.MigrationObjectInputStream;
import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.cuc.backwardsCompatibility.MetaData;
import com.brirodor.server.cuc.backwardsCompatibility.TrxData;
import com.brirodor.server.cuc.revision.CucRevision;
import com.brirodor.server.cuc.revision.CucRevisionStore;
import com.brirodor.server.tools.migration.ProjectData;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tool to migrate the cuc revision files of BriroDor-Server v3 into v4 format.
 * 
 * <p>
 * Main steps to do this as follows:
 * <ol>
 * <li>migrate the project data file into the xml configuration file of the store
 * <li>migrate all cuc revision files in sorted order into the new format
 * <li>rename all files according to new file naming restrictions
 * </ol> 
 */
public class CucRevisionMigration extends AbstractTool {

    // ---------------------------------------------------------------------------------------------
    // main method
    // ---------------------------------------------------------------------------------------------
    
    public static void main(String[] args) {
        // Delegates to AbstractTool's main with this class, which then runs execute with the
        // command-line arguments.
        main(CucRevisionMigration.class, args);
    }
    
    // ---------------------------------------------------------------------------------------------
    // implementation of abstract methods
    // ---------------------------------------------------------------------------------------------
    
    @Override
    protected void execute(String[] args) throws ConfigurationException {
        // Exactly one argument, the ini file, is accepted.
        if (args.length != 1) {
            throw new ConfigurationException("wrong number of parameters " + args.length + ", expected 1");
        }
        String iniFile = args[0];
        try {
            // The three steps run in this order, and each one logs its own failures and returns
            // normally. Only errors from building the Profile or the store reach the handlers
            // below.
            CucRevisionStore store = new CucRevisionStore(new Profile(iniFile));
            migrateProjectDataBin(store);
            migrateAllRsxFiles(store);
            migrateFileNames(store);
        } catch (FileManagementException e) {
            throw new ConfigurationException("initialization error: " + e.getMessage());
        } catch (IOException e) {
            throw new ConfigurationException("error while parsing configuration file " + iniFile + " : " + e.getMessage());
        } catch (ParseException e) {
            throw new ConfigurationException("error while parsing configuration file " + iniFile + " : " + e.getMessage());
        }
    }

    @Override
    protected void printUsage() {
        logInfo("Migrate the cuc revision files of BriroDor-Server v3 into v4 format.");
        logInfo();
        logInfo("java -classpath \"lib/*\" " + CucRevisionMigration.class.getName() + " <IniFile>");
        logInfo();
        logInfo("<IniFile> = Name of the initialization file (typically server.ini)");
    }

    // ---------------------------------------------------------------------------------------------
    // own migration methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Migrates the file PrjData.bin that contains the {@link TreeMap} with infos about each project
     * @param store the corresponding store
     */
    private void migrateProjectDataBin(CucRevisionStore store) {
        File prjDataFile = new File(store.getBaseDir(), "PrjData.bin");
        logInfo("starts migration of file " + prjDataFile + "...");
        File xmlCfgFile = store.getXmlConfigFile();
        // An existing XML configuration is backed up to .bak before it is overwritten. If the
        // backup fails, the project data is not migrated.
        if (xmlCfgFile.exists()) {
            logInfo("warning: found file " + xmlCfgFile);
            File bakFile = new File(xmlCfgFile.getPath() + ".bak");
            try {
                SysTool.copyFile(xmlCfgFile, bakFile);
                logInfo(xmlCfgFile + " has been copied into " + bakFile + " and will be overwritten");
            } catch (IOException e) {
                logError("error by copying " + xmlCfgFile + " into " + bakFile + ": " + e.getMessage());
                logInfo("copying " + xmlCfgFile + " failed, cancel migration of file " + prjDataFile);
                return;
            }
        } else if (!prjDataFile.exists()) {
            logError("could not find file: " + prjDataFile);
            return;
        }
        
        // Still needed, because the XML-file branch above does not check for PrjData.bin. Without
        // PrjData.bin only the backup is made.
        if (prjDataFile.exists()) {
            try {
                MigrationObjectInputStream in = new MigrationObjectInputStream(new FileInputStream(prjDataFile));
                TreeMap<String, ProjectData> prjData = null;
                try {
                    // The old class name must be registered before readObject, which reads the map
                    // in one call.
                    in.addMapping("com.brirodor.bos.revision.ProjectData", ProjectData.class);
                    prjData = (TreeMap<String, ProjectData>) in.readObject();
                }
                finally {
                    try {
                        in.close();
                    } catch (IOException e) {logStackTrace(e);}
                }
                List<CucRevisionStore.Project> projects = new ArrayList<CucRevisionStore.Project>();
                // A map value that is not a ProjectData fails here with a ClassCastException,
                // which is caught and logged below.
                for (Map.Entry<String, ProjectData> entry : prjData.entrySet()) {
                    projects.add(new CucRevisionStore.Project(entry.getKey(), entry.getValue().getRevCount()));
                }
                // PrjData.bin is deleted only after the configuration was saved. A second run then
                // just backs up the XML file and stops.
                store.saveConfiguration(projects);
                logInfo("successfully migrated " + prjDataFile + " to " + xmlCfgFile);
                prjDataFile.delete();
            } catch (ClassCastException e) {
                logError("could not migrate file " + prjDataFile + ": " + e.getMessage());
            } catch (ClassNotFoundException e) {
                logError("could not migrate file " + prjDataFile + ": " + e.getMessage());
            } catch (IOException e) {
                logError("could not migrate file " + prjDataFile);
                logStackTrace(e);
            }
        }
    }
    
    /**
     * Lists all rsx files in sorted order and tries to migrate them
     * @param store the corresponding store
     */
    private void migrateAllRsxFiles(CucRevisionStore store) {
        // Matching is case-insensitive. A file named just ".rsx" is excluded by the length check.
        FilenameFilter rsxFileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // filter all files that end with .rsx and are longer than 4 (".rsx") characters
                return (name.length() > 4) && (name.toLowerCase().endsWith(".rsx"));
            }
        };
        // Files in each directory are migrated in plain string order, so "10.rsx" comes before
        // "9.rsx".
        for (File prjDir : store.getAllDirectories()) {
            String[] rsxFiles = prjDir.list(rsxFileFilter);
            if ((rsxFiles != null) && (rsxFiles.length > 0)) {
                // first sort the names
                Arrays.sort(rsxFiles);
                // migrate the sorted names
                for (String rsxFile : rsxFiles) {
                    // A failure is logged per file and the loop moves on to the next file.
                    try {
                        File curRsxFile = new File(prjDir, rsxFile);
                        logInfo("start migration of file " + curRsxFile + "...");
                        migrateRsxFile(store, curRsxFile);
                        logInfo("successfully migrated file " + curRsxFile);
                    }
                    catch (ClassNotFoundException    e) {
                        logInfo("error while migrating file " + rsxFile + ": " + e.getMessage());
                    } catch (IOException e) {
                        logInfo("error while migrating file " + rsxFile);
                        logStackTrace(e);
                    }
                }
            }
        }
    }
    
    /**
     * Tries to read the revision file as old {@link MetaData} and, if that succeeds, migrates it
     * into the new format; otherwise verifies that it can be loaded as {@link CucRevision}.
     * <br />
     * Before the migration the current revision file is copied to a *.bak file, which is
     * deleted once the migration was completed or the original file was restored.
     * 
     * @param store the corresponding store
     * @param rsxFile the revision file to migrate
     * @throws IOException if anything unexpected occurred; this may then have corrupted the revision file!
     */
    private void migrateRsxFile(CucRevisionStore store, File rsxFile) throws IOException, ClassNotFoundException {
        Object data = null;
        // Read errors are ignored on purpose: anything that is not readable as MetaData goes on to
        // the v4 check below, which surfaces the real failure.
        FileInputStream fin = new FileInputStream(rsxFile);
        MigrationObjectInputStream in;
        try {
            in = new MigrationObjectInputStream(fin);
        } catch (IOException e) {
            fin.close();
            throw e;
        }
        try {
            in.addMapping("com.brirodor.bos.revision.MetaData", MetaData.class);
            in.addMapping("com.brirodor.bos.revision.TrxData", TrxData.class);
            data = in.readObject();
        } catch (ClassNotFoundException e){}
          catch (IOException e){ }
        finally {
            in.close();
        }
        // check, if we got old metadata
        if ((data != null) && (data instanceof MetaData)) {
            // it looks like the file was not migrated to v4 yet
            MetaData metaData = (MetaData) data;
            // create backup
            File bakFile = new File(rsxFile.getPath() + ".bak");
            // The backup must exist before the original is overwritten below.
            SysTool.copyFile(rsxFile, bakFile);
            try {
                // meta data seems to be old, so migrate it now
                ObjectOutputStream out = null;
                try {
                    out = new ObjectOutputStream(new FileOutputStream(rsxFile));
                    metaData.externalWrite(out);
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
                // The backup is removed only after the stream was closed without error.
                bakFile.delete();
            } catch (IOException e) {
                // something went wrong, restore original file from backup
                try {
                    // The original is restored from the backup. If this copy fails too, the .bak
                    // file stays and the error is logged. The write error is rethrown either way.
                    SysTool.copyFile(bakFile, rsxFile);
                    bakFile.delete();
                } catch (IOException e1) {
                    logError("error while migrating file " + rsxFile);
                    logStackTrace(e1);
                }
                throw e;
            }
        }
        else {
            // it looks like the file was already migrated to new v4 format, so
            // verify it can be loaded as CucRevision
            ObjectInputStream oin = new ObjectInputStream(new FileInputStream(rsxFile));
            try {
                // Constructing the revision only checks that the file loads; the object itself is
                // discarded.
                new CucRevision(store, oin);
            }
            finally {
                oin.close();
            }
        }
    }

    /**
     * Migrates all filenames with {@code _5f_} to {@code _}.
     * 
     * @param store the corresponding store
     */
    private void migrateFileNames(CucRevisionStore store) {
        // Unlike the content migration, this also covers .rsz files.
        FilenameFilter rsxFileFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // filter all files that end with .rsx or .rsz and are longer than 4 (".rsx" | ".rsz") characters
                return (name.length() > 4) && ((name.toLowerCase().endsWith(".rsx") || (name.toLowerCase().endsWith(".rsz"))));
            }
        };
        for (File prjDir : store.getAllDirectories()) {
            String[] rsxFiles = prjDir.list(rsxFileFilter);
            if ((rsxFiles != null) && (rsxFiles.length > 0)) {
                for (String rsxFile : rsxFiles) {
                    // Every occurrence is replaced, and matches do not overlap: "a_5f_b_5f_c.rsx"
                    // becomes "a_b_c.rsx", and "x_5f_5f_y.rsx" becomes "x_5f_y.rsx".
                    String newName = rsxFile.replaceAll("_5f_", "_");
                    if (!rsxFile.equals(newName)) {
                        // A failed rename, for example when the target name already exists, is
                        // only logged and the remaining files are still processed.
                        if (!new File(prjDir, rsxFile).renameTo(new File(prjDir, newName))) {
                            logError("failed to rename file from '" + rsxFile + "' to '" + newName + "'");
                        }
                        else {
                            logInfo("renamed file from '" + rsxFile + "' to '" + newName + "'" );
                        }
                    }
                }
            }
        }
    }

}
