package com.brirodor.server.rsc.command.bulksimulation.definition;

import com.elsatra.common.FilenamePatternFilter;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.core.XmlParser;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

/**
 * The SimulationDefPool provides access to all existing simulation
 * definitions:
 * <li>{@code get(long, String)} returns a user-defined simulation
 * by its tenantId and title.
 * <li>{@code put(SimulationDef)} saves a simulation
 * into the internal (in-memory) pool and also saves the new or
 * updated simulation into a file under the base directory (as XML).
 * <li>{@code update(SimulationDef)} updates a simulation.
 * <li>{@code remove(long, String)} removes a simulation from memory
 * and has the underlying file renamed.
 *
 */

public class SimulationDefPool {

    private static final Logger LOG = Logger.getLogger(SimulationDefPool.class);

    private static final String XML_EXT = ".xml";
    private static final String TMP_EXT = ".tmp";
    private static final String BAK_EXT = ".bak";
    private static final String DEL_EXT = ".del";

    private static final String XML_ROOT_TAG = "SimulationDef";
    private static final String XML_ITEM_TAG = "Item";

    private static final String XML_VERSION_TAG = "Version";
    private static final int XML_VERSION = 2;

    /**
     * Shared immutable empty results for tenants without any definition.
     */
    private static final Set<String> NO_TITLE =
        Collections.emptySet();

    private static final Set<SimulationDef> NO_SIMULATION =
        Collections.emptySet();

    private static SimulationDefPool mInstance;

    public synchronized static void startup(final BulkSimulationCfgPool srcPool)
    throws ConfigurationException {

        // Must be called once before getInstance; the assert only checks this with assertions
        // enabled.
        assert (mInstance == null);

        mInstance = new SimulationDefPool(srcPool);
    }


    public synchronized static SimulationDefPool getInstance() {

        // Null before startup and after shutdown.
        return (mInstance);
    }


    public synchronized static void shutdown() {

        if (mInstance != null) {
            mInstance.terminate();
            mInstance = null;
        }
    }

    /**
     * A map of maps. The inner map holds simulation definitions per title. The outer map holds
     * those inner maps per TenantId.
     */
    private final Map<Long, Map<String, SimulationDef>> mBulkSimDefinitions =
        new HashMap<Long, Map<String, SimulationDef>>();

    // for converting the configuration to a document & vice versa
    private final XmlParser mXmlParser;


    /**
     * Reads all existing simulation definitions into memory.
     *
     * @param srcPool configurations
     *
     * @throws ConfigurationException if the XML parser cannot be created
     */

    private SimulationDefPool(final BulkSimulationCfgPool srcPool)
    throws ConfigurationException {

        try {
            mXmlParser = new XmlParser();
        } catch (ParserConfigurationException ex) {
            throw (new ConfigurationException(ex.getMessage()));
        }

        // Reads every definition at construction; unreadable or invalid files are logged and
        // skipped, not thrown.
        load(srcPool.getConfigurations());
    }


    private void terminate() {
    }


    /**
     * Returns the titles of all simulations currently known to the pool.
     */

    public Set<String> getAllTitles(final long tenantId) {

        Set<String> titleSet;
        synchronized (mBulkSimDefinitions) {
            Map<String, SimulationDef> bulkSims = mBulkSimDefinitions.get(tenantId);
            // The set is a snapshot of the tenant's titles, so later puts and removes do not
            // show through it.
            titleSet = (bulkSims == null) ? NO_TITLE : new TreeSet<String>(bulkSims.keySet());
        }

        return (titleSet);
    }


    /**
     * Returns the simulation title(s) of a source.
     */

    public List<String> getTitles(final long tenantId, final String sourceId) {

        List<String> titleList;
        synchronized (mBulkSimDefinitions) {
            titleList = new ArrayList<String>();

            Map<String, SimulationDef> bulkSims = mBulkSimDefinitions.get(tenantId);

            if (bulkSims != null) {
                Iterator<SimulationDef> sIt = bulkSims.values().iterator();
                while (sIt.hasNext()) {
                    SimulationDef simulation = sIt.next();
                    // Matches the source id against getCucName() of the config, not against
                    // getName().
                    if (simulation.getConfig().getCucName().equals(sourceId)) {
                        titleList.add(simulation.getTitle());
                    }
                }
            }
        }

        return (titleList);
    }


    /**
     * Returns all simulation definitions that are currently known to the pool.
     */

    public Collection<SimulationDef> getAllSimulationDefs(final long tenantId) {

        Collection<SimulationDef> simulations;
        synchronized (mBulkSimDefinitions) {
            Map<String, SimulationDef> bulkSims = mBulkSimDefinitions.get(tenantId);
            // Same as for titles: a snapshot of the tenant's map, or the shared empty set.
            simulations =
                (bulkSims == null) ? NO_SIMULATION : new ArrayList<SimulationDef>(bulkSims.values());
        }

        return (simulations);
    }


    /**
     * @param title the title of the simulation to be returned
     *
     * @return The SimulationDef object with the specified title or null if
     *         the title does not exist in the pool
     */

    public SimulationDef get(final long tenantId, final String title) {

        synchronized (mBulkSimDefinitions) {
            Map<String, SimulationDef> bulkSims = mBulkSimDefinitions.get(tenantId);
            return (bulkSims == null) ? null : bulkSims.get(title);
        }
    }


    /**
     * Saves a simulation into the pool and store it into
     * a file (as XML) in the base directory.
     *
     * @param simulation definition of the bulk simulation
     */

    public void put(final SimulationDef simulation) {

        put(simulation, true);
    }


    /**
     * Updates a simulation in the pool (and the underlying file
     * respectively).
     *
     * @param simulation definition of the bulk simulation
     */

    public void update(final SimulationDef simulation) {

        // Identical to put: an existing title of the same tenant is replaced and the file is
        // rewritten.
        put(simulation, true);
    }


    /**
     * Removes a simulation from the pool (if present).
     *
     * @param title title of the simulation to be removed
     *
     * @return removed simulation definition or null (if title
     *         was not found in the pool)
     */

    public SimulationDef remove(final long tenantId, final String title) {

        synchronized (mBulkSimDefinitions) {
            Map<String, SimulationDef> bulkSims = mBulkSimDefinitions.get(tenantId);

            if (bulkSims == null) {
                return (null);
            }

            SimulationDef def = bulkSims.remove(title);
            if (def != null) {
                // The definition is written once more before the rename, so the .del file holds
                // its latest content; the .bak created by this save is removed again in
                // backupDeleted.
                save(def);
                backupDeleted(tenantId, title, /* baseDir */def.getConfig().getBaseDir());
            }

            return (def);
        }
    }


    /**
     * Saves a simulation into the pool, replacing one with the same title. The given
     * {@code saveToDisk} parameter controls whether the simulation definition is to be
     * also saved to disk (via {@code save(SimulationDef)}).
     */

    private void put(final SimulationDef simulation, final boolean saveToDisk) {

        synchronized (mBulkSimDefinitions) {
            // Boxed once so the same key is used for the lookup and the insert.
            Long tenantId = simulation.getTenantId();

            Map<String, SimulationDef> bulkSims = mBulkSimDefinitions.get(tenantId);
            if (bulkSims == null) {
                bulkSims = new TreeMap<String, SimulationDef>();
                mBulkSimDefinitions.put(tenantId, bulkSims);
            }
            // Replaces any definition with the same title for this tenant.
            bulkSims.put(simulation.getTitle(), simulation);

            if (saveToDisk) {
                // Saving under the pool lock serializes all file writes of the pool.
                save(simulation);
            }
        }
    }


    /**
     * Loads all bulk simulation definitions from disk on startup.
     *
     * @param bulkSimulations bulk simulation configurations
     */

    private void load(final Map<String, BulkSimulationCfg> bulkSimulations) {

        for (Entry<String, BulkSimulationCfg> be : bulkSimulations.entrySet()) {

            String srcNm = be.getValue().getSectionName();
            File baseDir = be.getValue().getBaseDir();

            LOG.log(LogCode.DBG_INFO, "["
                                      + srcNm
                                      + "] read bulk simulations from "
                                      + baseDir
                                      + "...");

            // Only names ending in .xml are loaded; .bak, .del and the .tmp files from save are
            // never read.
            final File[] files =
                baseDir.listFiles(new FilenamePatternFilter(Pattern.compile(".*"
                                                                            + Pattern.quote(XML_EXT))));

            if (files != null) {
                for (File file : files) {

                    if (LOG.isDebugEnabled()) {
                        LOG.log(LogCode.DBG_DEBUG, " - read file '" + file + "'");
                    }

                    try {
                        // check if the file is readable
                        SysTool.confirmReadableFile(file);

                        // set when the file could only be read in the old format
                        boolean upgradeOldSimTitle = false;

                        // try to read the new XML version
                        CmdEntry root;
                        try {
                            root = mXmlParser.parse(file);
                        }
                        // for backwards compatibility, try to read the old XML version
                        catch (IOException ioe) {
                            try {
                                // Fallback for the old layout; if it fails too, the error from the
                                // current parser is rethrown.
                                root = mXmlParser.parseOldFile(file);

                                // have a old formatted file, update it to the new
                                // structure later on
                                upgradeOldSimTitle = true;
                            } catch (IOException ex) {
                                throw (ioe);
                            }
                        }

                        String versionStr = root.getProperty(XML_VERSION_TAG);
                        if (versionStr == null) {
                            throw (new SimulationException("missing "
                                                           + XML_VERSION_TAG));
                        }

                        // check the version
                        try {
                            int version = Integer.parseInt(versionStr);
                            // Only version 2 is accepted; lower and higher versions both reject
                            // the file.
                            if (version < XML_VERSION) {
                                throw (new SimulationException("SimulationDef version ("
                                                               + version
                                                               + ") no longer supported. Please migrate "
                                                               + "this file to the current version ("
                                                               + XML_VERSION
                                                               + ")"));
                            } else if (version > XML_VERSION) {
                                throw (new SimulationException("invalid Version ("
                                                               + version
                                                               + ") higher than the current version ("
                                                               + XML_VERSION
                                                               + ")!"));
                            }
                        } catch (NumberFormatException nfex) {
                            throw (new SimulationException("invalid "
                                                           + XML_VERSION_TAG
                                                           + ": "
                                                           + versionStr));
                        }

                        final CmdEntry item = root.getChild(XML_ITEM_TAG);
                        if (item != null) {

                            final SimulationDef simulation =
                                SimulationDef.valueOf(item);

                            // A file naming another known configuration is skipped without error;
                            // only an unknown source is reported.
                            if (be.getKey().equals(simulation.getSourceName())) {
                                // check whether the actual filename matches the (valid
                                // and correctly encoded) filename for the tenantId/simulation pair
                                boolean invalidFilename =
                                    !file.getName().equals(getFilenameFor(simulation
                                            .getTenantId(), simulation.getTitle()));

                                // file name differs or old format, we have to save the file
                                // to reflect the fixed configuration title
                                put(simulation, invalidFilename || upgradeOldSimTitle);
                                LOG
                                        .log(LogCode.DBG_INFO, "bulk simulation '"
                                                               + simulation.getTitle()
                                                               + "' successfully loaded from file '"
                                                               + file
                                                               + "'");

                                // Once the new file exists after the put above, the file
                                // under the old name and its backup are removed.
                                if (invalidFilename
                                    && new File(simulation.getConfig().getBaseDir(),
                                                getFilenameFor(simulation.getTenantId(),
                                                               simulation.getTitle())).exists()) {
                                    // everything worked so far, clean-up remaining files
                                    file.delete();
                                    file =
                                        new File(baseDir, file.getName() + BAK_EXT);
                                    file.delete();
                                }
                            } else if (!bulkSimulations.containsKey(simulation
                                    .getSourceName())) {
                                throw (new SimulationException("unknown Source: "
                                                               + simulation
                                                                   .getSourceName()));
                            }
                        }
                    } catch (IOException ex) {
                        // Errors affect only this file; loading goes on with the next one.
                        LOG.log(LogCode.DBG_ERROR, "could not read bulk simulation from file '"
                                                   + file
                                                   + "'"
                                                   + " because of: "
                                                   + SysTool
                                                       .getMessageOrStackTrace(ex));
                    } catch (SimulationException ex) {
                        LOG.log(LogCode.DBG_ERROR, "could not read bulk simulation from file '"
                                                   + file
                                                   + "'"
                                                   + " because of: "
                                                   + ex.getMessage());
                    }
                }
            }

            LOG.log(LogCode.DBG_INFO, "[" + srcNm + "] read bulk simulations from "
                                      + baseDir
                                      + ": done");
        }
    }


    /**
     * Saves/stores a simulation definition in file.
     */

    private void save(final SimulationDef simulation) {

        String filename = null;
        File tmpFile = null;

        try {
            final CmdEntry cmd = new CmdEntry(XML_ROOT_TAG);

            cmd.addChild(new CmdEntry(XML_VERSION_TAG, String.valueOf(XML_VERSION)));
            cmd.addChild(simulation.toCmdEntry(XML_ITEM_TAG));

            filename =
                getFilenameFor(simulation.getTenantId(), simulation.getTitle());

            final File baseDir = simulation.getConfig().getBaseDir();

            // first write into a temp file (in case the server is down while writing)
            tmpFile = File.createTempFile(filename, TMP_EXT, baseDir);
            mXmlParser.write(tmpFile, cmd);

            // then rename file, mark old file with '.bak' ext if present
            final File actualFile = new File(baseDir, filename);

            // The previous version becomes the .bak; an older backup is deleted first so the
            // rename has a free target name.
            if (actualFile.exists()) {
                final File bakFile = new File(baseDir, filename + BAK_EXT);
                if (bakFile.exists()) {
                    // remove old backup
                    bakFile.delete();
                }
                SysTool.safeRenameTo(actualFile, bakFile);
            }
            SysTool.safeRenameTo(tmpFile, actualFile);

            LOG.log(LogCode.DBG_INFO, "bulk simulation '"
                                      + simulation.getTitle()
                                      + "' successfully saved into file '"
                                      + filename
                                      + "'");
        } catch (IOException ex) {
            // Failures are logged, not thrown, so the in-memory pool keeps the new definition even
            // when the file was not written.
            LOG.log(LogCode.DBG_ERROR, "bulk simulation '"
                                       + simulation.getTitle()
                                       + "' could not be saved into file"
                                       + ((filename == null) ? "" : (" '" + filename + "'"))
                                       + " because of: "
                                       + SysTool.getMessageOrStackTrace(ex));

            // always delete the incomplete temp file
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }


    /**
     * Returns the filename of the simulation (with the XML extension) based on its title
     * and tenantId
     */

    private String getFilenameFor(final long tenantId, final String title) {

        // Tenant id in the name keeps equal titles of different tenants apart in one base
        // directory.
        return (SysTool.convertToValidFilename(title + '_' + tenantId) + XML_EXT);
    }


    /**
     * Renames a deleted simulation to <code>&lt;filename&gt;.del</code> and makes
     * sure that a backup (<code>&lt;filename&gt;.bak</code>) does not interfere with
     * simulation loading.
     */

    private void backupDeleted(final long tenantId,
                               final String title,
                               final File baseDir) {

        String filename = getFilenameFor(tenantId, title);

        File defFile = new File(baseDir, filename);

        // Nothing happens when the file is missing. An existing .del for the same name is
        // replaced, so only the latest deletion is kept.
        if (defFile.exists()) {
            File delFile = new File(baseDir, filename + DEL_EXT);
            if (delFile.exists()) {
                delFile.delete();
            }
            SysTool.safeRenameTo(defFile, delFile);

            // backup file exists; remove it to 
            // eliminate re-loading during startup!
            new File(baseDir, filename + BAK_EXT).delete();

            LOG.log(LogCode.DBG_INFO, "file '"
                                      + defFile
                                      + "' successfully renamed to '"
                                      + delFile
                                      + "'");
        }
    }

}
