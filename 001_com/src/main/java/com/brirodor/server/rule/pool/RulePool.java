/*
 * Holds the process-wide rule pool: rule sets kept in memory by technical name and tenant id, plus
 * the XML documents that persist them and an archive history. The first client to call startup
 * creates the single instance and loads both XML files from the configured directory. The pool
 * lives until the last registered client calls shutdown. add checks that a rule set's version
 * rises, caches the set and mirrors its tag into the persistence document that saveRuleXml writes.
 * Both writers go through write, which keeps a .bak copy of the old file until the new one is
 * complete.
 */
package com.brirodor.server.rule.pool;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rule.RuleConverter;
import com.brirodor.server.rule.RuleSet;
import com.brirodor.server.rule.core.InvalidRuleSetException;
import com.brirodor.server.rule.xml.history.FileTag;
import com.brirodor.server.rule.xml.history.FilesTag;
import com.brirodor.server.rule.xml.persistence.PersistenceRuleManagementTag;
import com.brirodor.server.rule.xml.request.RuleSetTag;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * the rule pool.
 */
public class RulePool {

    /* the logger */
    private static final Logger LOG = Logger.getLogger(RulePool.class);

    /* default base directory */
    private static final String DEF_BASE_DIR = "rule";

    /* xml file name where the rules are stored */
    private static final String XML_RULE_FILE = "rule.xml";

    /** xml file name where the rules are archived */
    private static final String XML_RULE_HISTORY_FILE = "rule_history.xml";

    /** the charset for XML files. */
    private static final String XML_CHARSET = "UTF-8";

    /* current version of the request format */
    private static final int CURRENT_REQUEST_VERSION = 1;

    /**
     * The shared instance, created by the first startup and cleared by the last shutdown; it is
     * read and written only inside static synchronized methods.
     */
    private static RulePool sInstance = null;

    /**
     * Clients registered through startup; the pool is torn down only once this set becomes empty.
     */
    private static final Set<RulePoolClient> sClients = new HashSet<RulePoolClient>();

    /**
     * Directory that holds both XML files; a relative path resolves against the working directory.
     */
    private final File mBaseDir;

    private final File mRuleFile;

    private final File mRuleHistoryFile;

    /**
     * In-memory lookup behind getRuleSet and size, filled only through add.
     */
    private final ModelCache mModelCache = new ModelCache();

    /**
     * Its rule set list mirrors every rule set accepted by add, including those loaded at startup;
     * this is what saveRuleXml writes.
     */
    private final PersistenceRuleManagementTag mRuleXmlTag = new PersistenceRuleManagementTag(CURRENT_REQUEST_VERSION, new ArrayList<RuleSetTag>());

    /**
     * Replaced as a whole when the history file is loaded, then appended to by
     * updateAndSaveRuleHistoryXmlTag.
     */
    private FilesTag mRuleHistoryXmlTag = new FilesTag();

    /**
     * Only the first call builds and loads a pool; later calls just register their client. If
     * loading fails, the error is rethrown as ConfigurationException, sInstance stays null and the
     * client is not registered.
     */
    public synchronized static void startup(final Profile profile, final RulePoolClient client)
            throws ConfigurationException {
        // A client registered twice is caught only when assertions are enabled; otherwise the set
        // ignores the duplicate.
        assert !sClients.contains(client);

        if (sInstance == null) {
            final RulePool pool = new RulePool(profile);
            try {
                // Rule sets load before the history, so a failure in the first skips the second.
                pool.loadRuleXml();
                pool.loadRuleHistoryXml();
            } catch (FileNotFoundException fnfe) {
                throw new ConfigurationException("Could not load : " + fnfe.getMessage());
            } catch (InvalidRuleSetException irse) {
                throw new ConfigurationException("Could not load revisions: " + irse.getMessage());
            } catch (IOException ioe) {
                throw new ConfigurationException("Could not load : " + ioe.getMessage());
            }
            // Set only after both files have loaded, so a failed startup leaves no half-loaded
            // pool visible.
            sInstance = pool;
        }
        sClients.add(client);
    }

    /**
     * Removing an unregistered client does nothing. Removing the last registered one clears the
     * cache and drops the instance, so a later startup reloads everything from disk.
     */
    public synchronized static void shutdown(final RulePoolClient client) {
        final boolean removed = sClients.remove(client);
        if (removed && sClients.size() == 0 && sInstance != null) {
            sInstance.terminate();
            sInstance = null;
        }
    }

    public static synchronized RulePool getInstance() {
        // Checked only when assertions are enabled; without them, a call before startup returns
        // null.
        assert sInstance != null;
        return sInstance;
    }

    private RulePool(final Profile profile) throws ConfigurationException {
        final Configuration cfg = Configuration.valueOf(profile, "Rule");
        // RuleDir is read from the "Rule" configuration section, with DEF_BASE_DIR as the default.
        mBaseDir = new File(cfg.getTrimmedValue("RuleDir", DEF_BASE_DIR));
        mRuleFile = new File(mBaseDir, XML_RULE_FILE);
        mRuleHistoryFile = new File(mBaseDir, XML_RULE_HISTORY_FILE);
    }

    private synchronized void terminate() {
        mModelCache.clear();
    }

    public File getBaseDir() {
        return mBaseDir;
    }

    public int size() {
        return mModelCache.size();
    }

    /**
     * Returns null when that tenant has no rule set with that name. It does not lock the pool and
     * relies on the cache's own lock.
     */
    public RuleSet getRuleSet(final String techName, final long tenantId) {
        return mModelCache.get(techName, tenantId);
    }

    /**
     * Accepts the rule set when none exists for its name and tenant, or when its version is higher
     * than the stored one. For example, with 3 stored, an incoming 3 or 2 is rejected, while 4 or
     * 7 replaces it. The change stays in memory until saveRuleXml is called, and the method
     * returns true whenever it does not throw.
     */
    public synchronized boolean add(final RuleSet ruleSet) throws RuleSetAlreadyExistsException {
        final String techName = ruleSet.getName();
        final long tenantId = ruleSet.getTenantId();
        final int newVersion = ruleSet.getVersion();

        LOG.log(LogCode.RSW_1003, techName);
        LOG.log(LogCode.RSW_1004, techName);
        LOG.log(LogCode.RSW_1005, tenantId);
        LOG.log(LogCode.RSW_1006, newVersion);

        final RuleSet prevRuleSet = mModelCache.get(techName, tenantId);
        boolean hasExistingRuleSet = false;
        if (prevRuleSet != null) {
            hasExistingRuleSet = true;
            final int existingVersion = prevRuleSet.getVersion();
            if (!isValidVersionChange(existingVersion, newVersion, ruleSet.getName())) {
                final String sameVer = "The rule set '";
                final String diffVer = "A newer version (" + prevRuleSet.getVersion() + ") of the rule set '";
                // The message for an equal version differs from the one for an older incoming
                // version; only the latter names the stored version.
                final String vMsg = existingVersion == newVersion ? sameVer : diffVer;
                final String msg = vMsg + techName + "' for tenantId '" + tenantId + "' is already in the rule pool";
                LOG.log(LogCode.RSW_1008, techName, msg);
                throw new RuleSetAlreadyExistsException(msg);
            }
        }

        mModelCache.add(ruleSet);
        // Keeps the persistence document in step with the cache, replacing the old tag when a rule
        // set was already present.
        updateRuleXmlTag(ruleSet.getRuleSetTag(), hasExistingRuleSet);
        LOG.log(LogCode.RSW_1007, techName);
        return true;
    }

    /**
     * A missing file is not an error; the pool just starts empty. Every loaded rule set goes
     * through add, so the version rules apply to entries in the file and each accepted one is also
     * copied into mRuleXmlTag.
     */
    private synchronized void loadRuleXml() throws FileNotFoundException, InvalidRuleSetException, IOException {
        if (mRuleFile.exists()) {
            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(mRuleFile));
                final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                // no DTDs or external entities in the rule files
                inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                final XMLStreamReader reader = inputFactory.createXMLStreamReader(is, XML_CHARSET);

                final JAXBContext jaxbContext = JAXBContext.newInstance(PersistenceRuleManagementTag.class);
                final JAXBElement<PersistenceRuleManagementTag> repRuleXmlTag = jaxbContext.createUnmarshaller().unmarshal(
                        reader, PersistenceRuleManagementTag.class);
                // An InvalidRuleSetException raised here propagates to startup, which reports it
                // as a configuration error.
                final List<RuleSet> ruleSets = RuleConverter.convert(repRuleXmlTag.getValue());
                for (final RuleSet ruleSet : ruleSets) {
                    try {
                        // When the file holds the same name and tenant more than once, a later
                        // entry replaces an earlier one only if its version is higher; otherwise
                        // it is logged and skipped.
                        add(ruleSet);
                    } catch (RuleSetAlreadyExistsException rsaee) {
                        if (LOG.isWarnEnabled()) {
                            final String msg = "could not add rule set " + ruleSet.getRuleSetTag().getAsString() + " to rule pool: " + rsaee.getMessage();
                            LOG.log(LogCode.DBG_WARN, msg);
                        }
                    }
                }
            } catch (XMLStreamException e) {
                // Parser and binding errors become IOException carrying the full stack trace text
                // as the message.
                throw new IOException(SysTool.getStackTrace(e));
            } catch (JAXBException e) {
                throw new IOException(SysTool.getStackTrace(e));
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
    }

    /**
     * Writes the whole persistence document, formatted and UTF-8 encoded, replacing the rule file
     * through write's backup step.
     */
    public synchronized void saveRuleXml() throws IOException {
        try {
            final JAXBContext jaxbContext = JAXBContext.newInstance(PersistenceRuleManagementTag.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, XML_CHARSET);
            write(marshaller, mRuleFile, mRuleXmlTag);
        } catch (JAXBException jaxbe) {
            throw new IOException(jaxbe.getMessage());
        }
    }

    private synchronized void loadRuleHistoryXml() throws FileNotFoundException, IOException {
        if (mRuleHistoryFile.exists()) {
            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(mRuleHistoryFile));
                final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                // no DTDs or external entities in the history file
                inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                final XMLStreamReader reader = inputFactory.createXMLStreamReader(is, XML_CHARSET);
                final JAXBContext jaxbContext = JAXBContext.newInstance(FilesTag.class);
                final JAXBElement<FilesTag> repRuleHistoryXmlTag = jaxbContext.createUnmarshaller().unmarshal(
                        reader, FilesTag.class);
                // When the file is absent, the empty document from the field initializer is kept.
                mRuleHistoryXmlTag = repRuleHistoryXmlTag.getValue();
            } catch (XMLStreamException e) {
                throw new IOException(SysTool.getStackTrace(e));
            } catch (JAXBException e) {
                throw new IOException(SysTool.getStackTrace(e));
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
    }

    /**
     * Appends an entry and rewrites the whole history file. Archive id 0 means no archive id, so
     * the entry is built without one.
     */
    public synchronized void updateAndSaveRuleHistoryXmlTag(final int archiveId, final String senderIp, final String name)
            throws IOException {
        final List<FileTag> fileList = mRuleHistoryXmlTag.getFiles();
        if (archiveId == 0) {
            fileList.add(new FileTag(senderIp, name));
        } else {
            fileList.add(new FileTag(archiveId, senderIp, name));
        }
        try {
            final JAXBContext jaxbContext = JAXBContext.newInstance(FilesTag.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, XML_CHARSET);
            write(marshaller, mRuleHistoryFile, mRuleHistoryXmlTag);
        } catch (JAXBException jaxbe) {
            throw new IOException(jaxbe.getMessage());
        }
    }

    /**
     * Returns false when the new version is not greater than the existing one. A jump of more than
     * one is allowed but logged: for example, 2 -> 5 logs "skipping 2 versions" and still returns
     * true.
     */
    private boolean isValidVersionChange(final int existingVersion, final int newVersion, final String ruleSetName) {
        final boolean warningsEnabled = LOG.isWarnEnabled();
        if (existingVersion >= newVersion) {
            if (warningsEnabled) {
                final String msg = "ignoring received version of RuleSet '" + ruleSetName
                        + "': received version(" + newVersion + ") <= existing version(" + existingVersion + ")";
                LOG.log(LogCode.DBG_WARN, msg);
            }
            return false;
        }

        if (existingVersion + 1 < newVersion) {
            if (warningsEnabled) {
                final int skippedVersions = newVersion - existingVersion - 1;
                final String msg = "skipping " + skippedVersions + " versions: " + existingVersion + " -> " + newVersion;
                LOG.log(LogCode.DBG_WARN, msg);
            }

            return true;
        }

        return true;
    }

    /**
     * Removes the first tag with the same technical name and tenant id, if any, and appends the
     * new tag, so a replaced rule set moves to the end of the list. With replaceExisting false,
     * the tag is appended without searching.
     */
    private void updateRuleXmlTag(final RuleSetTag ruleSetTag, final boolean replaceExisting) {
        final List<RuleSetTag> ruleSetList = mRuleXmlTag.getRuleSetList();
        if (replaceExisting) {
            final int size = ruleSetList.size();
            int index = -1;
            for (int i = 0; i < size; i++) {
                final RuleSetTag iRuleSetTag = ruleSetList.get(i);
                if (iRuleSetTag.getTechName().equals(ruleSetTag.getTechName())
                        && iRuleSetTag.getTenantId() == ruleSetTag.getTenantId()) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                ruleSetList.remove(index);
            }
        }
        ruleSetList.add(ruleSetTag);
    }

    /**
     * Stale .bak files are deleted, the current file is renamed to .bak, the new content is
     * marshalled, and the .bak is deleted on success. If marshalling throws, the partial file is
     * deleted and the backup is renamed back before rethrowing as IOException.
     */
    private void write(final Marshaller marshaller, final File file, final Object xmlTag)
            throws IOException {
        // Creates the base directory on the first save, since loading accepts a missing one.
        SysTool.ensureDirectory(mBaseDir);

        final File bakFile = new File(file.getAbsolutePath() + ".bak");
        if (bakFile.exists()) {
            bakFile.delete();
        }
        if (file.exists()) {
            SysTool.safeRenameTo(file, bakFile);
        }

        try {
            synchronized (marshaller) {
                marshaller.marshal(xmlTag, file);
            }
            if (bakFile.exists()) {
                bakFile.delete();
            }
        } catch (JAXBException e) {
            file.delete();
            SysTool.safeRenameTo(bakFile, file);
            throw new IOException(e);
        }
    }

    /**
     * Two-level map from technical name to a tenant-id-sorted map of rule sets, so each name and
     * tenant pair holds at most one rule set. Every method synchronizes on the cache itself.
     */
    private static final class ModelCache {

        private final Map<String, SortedMap<Long, RuleSet>> mModels = new HashMap<String, SortedMap<Long, RuleSet>>();

        private synchronized void add(final RuleSet ruleSet) {
            final String techName = ruleSet.getName();
            SortedMap<Long, RuleSet> tenants = mModels.get(techName);
            if (tenants == null) {
                tenants = new TreeMap<Long, RuleSet>();
                mModels.put(techName, tenants);
            }
            // Overwrites any rule set already stored for this tenant; RulePool.add checks versions
            // before calling this.
            tenants.put(ruleSet.getTenantId(), ruleSet);
        }

        private synchronized RuleSet get(final String techName, final long tenantId) {
            final SortedMap<Long, RuleSet> tenants = mModels.get(techName);
            return tenants == null ? null : tenants.get(tenantId);
        }

        /**
         * Counts rule sets across all names and tenants, not distinct names.
         */
        private synchronized int size() {
            int size = 0;
            for (final SortedMap<Long, RuleSet> tenants : mModels.values()) {
                size += tenants.size();
            }
            return size;
        }

        private synchronized void clear() {
            for (final SortedMap<Long, RuleSet> tenants : mModels.values()) {
                tenants.clear();
            }
            mModels.clear();
        }
    }
}
