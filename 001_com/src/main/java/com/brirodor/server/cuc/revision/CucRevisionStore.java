package com.brirodor.server.cuc.revision;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.cuc.Status;
import com.brirodor.shared.compression.ByteFile;
import com.brirodor.shared.compression.Unzip;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Configuration and directory management.
 */
public class CucRevisionStore
{
/**
 * Base directory for all created files.
 */
private static final String DEF_BASE_DIR = "rsx";

/**
 * Config flag for decision to delete files physically.
 */
private static final boolean DEF_RSX_PHYSICAL_DEL = false;

/**
 * Config flag for peer decision.
 */
private static final boolean DEF_PEER_CONFIRM = false;

/**
 * Config flag whether users are allowed to decline/reactivate their own projects.
 */
private static final boolean DEF_DEC_OWN_PRJ = false;

/**
 * Config flag whether users are allowed to archive their own projects.
 */
private static final boolean DEF_ARCH_OWN_PRJ = false;

/**
 * Config flag whether users are allowed to delete their own projects.
 */
private static final boolean DEF_DEL_OWN_PRJ = false;

/**
 * Name of the configuration file for projects and their last revision.
 */
private static final String XML_CONFIG_FILE = "config.xml";

/**
 * Character set used for XML files.
 */
private static final String XML_CHARSET = "UTF8";

/**
 * File extension for meta files.
 */
private static final String META_EXT = ".rsx";

/**
 * File extension for zip files.
 */
private static final String ZIP_EXT = ".rsz";

/**
 * File extension for {@code .mds} files.
 */
private static final String MDS_EXT = ".mds";

/**
 * File extension for {@code .mdr} files.
 */
private static final String MDR_EXT = ".mdr";

/**
 * File extension for data file in XML format.
 */
private static final String XML_EXT = ".xml";

/**
 * Prefix for revision numbers in file names. Revision numbers are appended to the name as
 * a 5-digit number with leading 0s.
 */
private static final String REV_PREFIX = "00000";

// names of directories for status
private final Map<Status, File> mDirectories = new HashMap<Status, File>(5, 1.0f);

// the base directory
private final File mBaseDir;

// the file for the last revision per project
private final File mXmlConfigFile;

/**
 * Whether deletion flags only will be set or the revision will be removed from storage.
 */
final boolean mRsxDeletion;

/**
 * Whether a confirmation has to be approved by a peer.
 */
final boolean mPeerConfirmation;

/**
 * Whether users are allowed to set the status of their own projects to "declined".
 */
final boolean mDeclineOwn;

/**
 * Whether users are allowed to set the status of their own projects to "archived".
 */
final boolean mArchiveOwn;

/**
 * Whether users are allowed to delete their own projects.
 */
final boolean mDeleteOwn;

// has this store object be initialized?
private boolean mInitialized = false;

/**
 * Initialize the project configuration.
 * 
 * @param profile the profile with server configuration
 * 
 * @throws FileManagementException  if there was a problem with a file or directory operation
 * @throws ConfigurationException   if there was a problem with the underlying configuration
 */
public CucRevisionStore(Profile profile) throws FileManagementException, ConfigurationException
    {
    super();

    // All settings are read from the "Client" section of the server profile; a missing key falls
    // back to the DEF_ constant named beside it.
    Configuration config = Configuration.valueOf(profile, "Client");

    mDeclineOwn = config.getValue("MayDeclineOwnCucRevision", DEF_DEC_OWN_PRJ);
    mArchiveOwn = config.getValue("MayArchiveOwnCucRevision", DEF_ARCH_OWN_PRJ);
    mDeleteOwn  = config.getValue("MayDeleteOwnCucRevision", DEF_DEL_OWN_PRJ);
    // The path is trimmed. A relative value such as the default "rsx" resolves against the process
    // working directory.
    mBaseDir = new File(config.getTrimmedValue("CucRevisionDir", DEF_BASE_DIR));
    mRsxDeletion = config.getValue("CucRevisionPhysicalDeletion", DEF_RSX_PHYSICAL_DEL);
    mPeerConfirmation = config.getValue("PeerConfirmation", DEF_PEER_CONFIRM);

    // one directory per status, except for the unknown status
    for (Status status : Status.values())
        {
        // UNKNOWN gets no directory, so getDirectory throws for it and getDirectories silently
        // drops it.
        if (status == Status.UNKNOWN)
            {
            // skip
            continue;
            }

        // Each status directory is a child of the base directory named by the status code.
        mDirectories.put(status, new File(mBaseDir, status.getCode()));
        }

    // create the last revision file name
    mXmlConfigFile = new File(mBaseDir, XML_CONFIG_FILE);

    // was the revision directory already created in a previous run? if yes, create
    // the status directories right now
    if (mBaseDir.exists() && mBaseDir.isDirectory())
        {
        // Directories are created eagerly only when the base directory already exists; otherwise
        // creation waits until the first writeZipFile call.
        initialize();
        }
    }

/**
 * Retrieve the base directory.
 * 
 * @return the base directory
 */
public File getBaseDir()
    {
    return mBaseDir;
    }

/**
 * Retrieve the XML file with the project configuration.
 * 
 * @return the project configuration file
 */
public File getXmlConfigFile()
    {
    return mXmlConfigFile;
    }

/**
 * Retrieve all directories for the different states of a revision.
 * 
 * @return all directories for a revision
 */
public Collection<File> getAllDirectories()
    {
    // This is a live view backed by the map, so removing an element from it also removes that
    // status directory from the store.
    return mDirectories.values();
    }

/**
 * Retrieve directories based on their states.
 * 
 * @param statuses the statuses of the directories to be retrieved
 * 
 * @return directories based on their states
 */
Set<File> getDirectories(Status... statuses)
    {
    // UNKNOWN and duplicate statuses add nothing, so the result can be smaller than the number of
    // arguments, or empty.
    Set<File> result = new HashSet<File>(statuses.length, 1.0f);

    for (Status status : statuses)
        {
        File dir = mDirectories.get(status);

        if (dir != null)
            {
            result.add(dir);
            }
        }

    return result;
    }

/**
 * Retrieve the name of a revision.
 * 
 * @param zipData content of the zip file
 * 
 * @return the name of a revision
 * 
 * @throws IOException  if there was a problem with input or output operations
 */
String getName(byte[] zipData) throws IOException
    {
    // Both a .mds and a .mdr entry must exist and share one base name, e.g. "abc.mds" with
    // "abc.mdr" gives "abc". If several entries share an extension, the last one listed wins. The
    // suffix match is case-sensitive.
    String[] files = Unzip.getEntryNames(zipData);
    String fileName = null;
    String fileName2 = null;

    // search for names of .mds and .mdr, both names have to match
    for (String file : files)
        {
        if (file.endsWith(MDS_EXT))
            {
            fileName = file.substring(0, file.length() - MDS_EXT.length());
            }
        else if (file.endsWith(MDR_EXT))
            {
            fileName2 = file.substring(0, file.length() - MDR_EXT.length());
            }
        }

    if (fileName == null)
        throw new IOException("missing " + MDS_EXT + " file");
    if (fileName2 == null)
        throw new IOException("missing " + MDR_EXT + " file");

    if (!fileName.equals(fileName2))
        throw new IOException("the name " + fileName + " of the " + MDS_EXT
                   + " file does not match the name " + fileName2 + " of the " + MDR_EXT
                   + " file");

    return fileName;
    }

/**
 * Load the list of revisions for the projects from the configuration
 * file. If that file does not yet exist, an empty list is returned.
 *
 * @return list with all existing revisions of the project in the file
 *
 * @throws FileNotFoundException  if the file could not be opened for reading
 * @throws IOException            if there is a problem reading configuration from the file
 */
@SuppressWarnings("unchecked")
List<Project> loadConfiguration() throws FileNotFoundException, IOException
    {
    final List<Project> projects = new ArrayList<Project>();

    // A missing file is not an error; an empty list is returned.
    if (mXmlConfigFile.exists())
        {
        InputStream istrm = null;

        try
            {
            istrm = new BufferedInputStream(new FileInputStream(mXmlConfigFile));

            // DTD support and external entities are switched off before the reader is created, so
            // the file is parsed without them.
            XMLInputFactory xmlif = XMLInputFactory.newInstance();
            // no DTDs or external entities in the configuration file
            xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLStreamReader xmlsr = xmlif.createXMLStreamReader(istrm, XML_CHARSET);

            // create a JAXB Unmarshaller for XML
            JAXBContext jaxbc = JAXBContext.newInstance(ProjectConfiguration.class);
            Unmarshaller unmar = jaxbc.createUnmarshaller();

            // receive the listener for certain events during un-marshalling
            unmar.setListener(new javax.xml.bind.Unmarshaller.Listener()
                {
                @Override
                public void afterUnmarshal(Object target, Object parent)
                    {
                    if (target instanceof Project)
                        {
                        projects.add((Project)target);
                        }
                    }
                });

            unmar.unmarshal(xmlsr);
            }
        catch (XMLStreamException xse)
            {
            // The whole stack trace becomes the message text; the original exception is not
            // attached as the cause.
            throw new IOException(SysTool.getStackTrace(xse));
            }
        catch (JAXBException je)
            {
            throw new IOException(SysTool.getStackTrace(je));
            }
        finally
            {
            if (istrm != null)
                {
                istrm.close();
                }
            }
        }
    
    return projects;
    }

/**
 * Store the list of revisions in the configuration file.
 *
 * @param projects list with all projects
 *
 * @throws IOException  if there is a problem saving configuration to the file
 */
public void saveConfiguration(List<Project> projects) throws IOException
    {
    OutputStream ostrm = null;

    try
        {
        ostrm = new BufferedOutputStream(new FileOutputStream(mXmlConfigFile));

        // Create full containing element and set values
        final ProjectConfiguration config = new ProjectConfiguration(projects);

        // Create a JAXB Marshaller for XML    
        JAXBContext jaxbContext = JAXBContext.newInstance(ProjectConfiguration.class);
        Marshaller marshaller = jaxbContext.createMarshaller();

        // encoding, pretty print and no XML declaration
        marshaller.setProperty("jaxb.encoding", XML_CHARSET);
        marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
        // Fragment mode omits the XML declaration. loadConfiguration passes the charset
        // explicitly, so it does not rely on a declaration.
        marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
        marshaller.marshal(config, ostrm);

        // The finally block still closes the stream after this return.
        return;
        }
    catch (JAXBException je)
        {
        // Only the JAXB message is kept; the cause and stack trace are dropped.
        throw new IOException(je.getMessage());
        }
    finally
        {
        if (ostrm != null)
            {
            ostrm.close();
            }
        }
    }

/**
 * Write zip data to a file.
 * 
 * @param status    status of the revision
 * @param name      name of the revision
 * @param revision  number of the revision
 * @param zipData   data for the revision
 * 
 * @throws IOException  if there was a problem with the output operations
 */
void writeZipFile(Status status, String name, int revision, byte[] zipData) throws IOException
    {
    // Status directories must exist before the file can be opened.
    initialize();

    File zipFile = getZipFile(status, name, revision);
    // An existing file for the same status, name and revision is overwritten.
    FileOutputStream fstrm = new FileOutputStream(zipFile);

    try
        {
        try
            {
            fstrm.write(zipData);
            }
        finally
            {
            fstrm.close();
            }
        }
    catch (IOException ioe)
        {
        // On a write or close failure the partial file is removed, so no truncated zip is left
        // behind. The result of delete is ignored and the original exception is rethrown.
        zipFile.delete();
        throw ioe;
        }
    }

/**
 * Extract the byte data of a {@code .mdr}-file from a zip file.
 * 
 * @param status    status of the revision
 * @param name      name of the revision
 * @param revision  number of the revision
 * 
 * @return the data of the {@code .mdr}-file as bytes
 * 
 * @throws IOException  if there was a problem with the input operations
 */
byte[] getBytes(Status status, String name, int revision) throws IOException
    {
    return getContent(status, name, revision, MDR_EXT);
    }

/**
 * Extract the byte data of a {@code .xml}-file from a zip file.
 * 
 * @param status    status of the revision
 * @param name      name of the revision
 * @param revision  number of the revision
 * 
 * @return the data of the {@code .xml}-file as bytes
 * 
 * @throws IOException  if there was a problem with the input operations
 */
byte[] getDoc(Status status, String name, int revision) throws IOException
    {
    return getContent(status, name, revision, XML_EXT);
    }

/**
 * Move meta file and zip file of a revision for a project from a source directory
 * to a destination directory.
 *
 * @param projectId  the id of the project in the database
 * @param revision   the number of the revision to be moved
 * @param source     the directory where the revision files currently are
 * @param dest       the directory where the revision files should be moved to
 *
 * @throws IOException             if there is a problem moving the files
 */
void move(String projectId, int revision, Status source, Status dest) throws IOException
    {
    // The zip file moves first and the meta file second. If the meta move fails, the zip is moved
    // back so both files stay in the same status directory.
    File srcFile = getZipFile(source, projectId, revision);
    File dstFile = getZipFile(dest, projectId, revision);

    if (!moveFile(srcFile, dstFile))
        {
        throw new IOException("could not move zip file from " + srcFile
                              + " to " + dstFile
                              + " for " + projectId
                              + " (" + revision + ")");
        }

    File srcMeta = getMetaFile(source, projectId, revision);
    File dstMeta = getMetaFile(dest, projectId, revision);

    if (!moveFile(srcMeta, dstMeta))
        {
        // move the zip file back
        if (!moveFile(dstFile, srcFile))
            {
            // Reached only when rolling back the zip also fails. The zip then sits in the
            // destination directory while the meta file stays in the source.
            throw new IOException("could not move zip file from " + dstFile
                                  + " to " + srcFile
                                  + " for " + projectId
                                  + " (" + revision + ")");
            }

        // Reached only after the zip was moved back into the source directory.
        throw new IOException("could not move meta file from " + srcMeta
                              + " to " + dstMeta
                              + " for " + projectId
                              + " (" + revision + ")");
        }
    }

/**
 * Delete a revision for a project.
 *
 * @param status      the directory where the revision files currently are
 * @param projectId   the id of the project in the database
 * @param revision    the number of the revision to be deleted
 *
 * @throws FileManagementException if there is a problem with deleting the file
 */
void delete(Status status, String projectId, int revision) throws FileManagementException
    {
    // delete meta file and zip file
    SysTool.ensureDeleted(getMetaFile(status, projectId, revision));
    // The meta file is deleted first. If that throws, this line never runs and the zip file stays.
    SysTool.ensureDeleted(getZipFile(status, projectId, revision));
    }

/**
 * Retrieve the meta file for a revision of a project.
 *
 * @param status      the directory where the revision file currently is
 * @param projectId   the id of the project in the database
 * @param revision    the number of the revision
 *
 * @return the meta file for a revision file
 *
 * @throws FileManagementException if the status is unknown
 */
File getMetaFile(Status status, String projectId, int revision) throws FileManagementException
    {
    String fileName = getFilename(projectId, revision);

    // Example: project "p1", revision 7 and META_EXT give "p1-00007.rsx" inside the status
    // directory.
    return new File(getDirectory(status), fileName + META_EXT);
    }

/**
 * Retrieve the zip file for a revision of a project.
 *
 * @param status      the directory where the revision file currently is
 * @param projectId   the id of the project in the database
 * @param revision    the number of the revision
 *
 * @return the zip file for a revision file
 *
 * @throws FileManagementException if the status is unknown
 */
File getZipFile(Status status, String projectId, int revision) throws FileManagementException
    {
    String fileName = getFilename(projectId, revision);

    return new File(getDirectory(status), fileName + ZIP_EXT);
    }

// try to move a file
private boolean moveFile(File src, File dst)
    {
    // Fails without doing anything when the source is missing or the destination already exists,
    // so a move never overwrites a file.
    if ((src != null) && src.exists() && (dst != null) && !dst.exists())
        {
        return SysTool.safeRenameTo(src, dst);
        }

    return false;
    }

// the file name for the revision of a project
private String getFilename(String projectId, int revision)
    {
    StringBuilder bldr = new StringBuilder();
    bldr.append(SysTool.convertToValidFilename(projectId));

    // The revision is padded by prepending five zeros and keeping the last five characters. 42
    // gives "0000042", which becomes "00042". Only 0..99999 map one to one: 123456 gives "23456",
    // and -1 gives "000-1".
    String revStr = REV_PREFIX + revision;
    bldr.append("-").append(revStr.substring(revStr.length() - REV_PREFIX.length()));

    return bldr.toString();
    }

// retrieve a file for a specified status - throw an exception if no such status exists
private File getDirectory(Status status) throws FileManagementException
    {
    File statusDir = mDirectories.get(status);

    if (statusDir == null)
        {
        // Only UNKNOWN, or a null status, has no map entry.
        throw new FileManagementException("unknown status " + status);
        }

    return statusDir;
    }

// create directories - if they have not been created before
private void initialize() throws FileManagementException
    {
    // The flag is set only after every directory was ensured. If one ensureDirectory call throws,
    // the next call retries all of them.
    if (!mInitialized)
        {
        Collection<File> dirs = mDirectories.values();

        for (File dir : dirs)
            {
            SysTool.ensureDirectory(dir.getPath());
            }

        mInitialized = true;
        }
    }

// Get the content of a revision for a project as bytes.
private byte[] getContent(Status status, String projectId, int revision, String contentExt)
              throws IOException
    {
    byte[] zipData;

    // get the zip-file and read it into byte[]
    File zipFile = getZipFile(status, projectId, revision);
    // The array is sized from the file length on disk. A missing file has length 0, and opening it
    // on the next line then throws FileNotFoundException.
    zipData = new byte[(int)zipFile.length()];

    DataInputStream distr = new DataInputStream(new FileInputStream(zipFile));
    try
        {
        distr.readFully(zipData);
        }
    finally
        {
        distr.close();
        }

    // The entry is looked up as project id plus extension, e.g. "p1.mdr". The zip's inner name
    // must therefore equal the project id. A missing entry yields null rather than an exception.
    ByteFile byteFile = ByteFile.get(Unzip.getByteFiles(zipData), projectId + contentExt);

    return (byteFile != null)
           ? byteFile.getBytes()
           : null;
    }

/**
 * XML marshaling functionality for configuration (root element).
 */
@XmlRootElement(name = "Configuration")
private static class ProjectConfiguration
    {
    /**
     * Contained element.
     */
    @XmlElement(name = "Projects")
    private ProjectList mProjects;

    /**
     * Constructor.
     */
    private ProjectConfiguration()
        {
        // private constructor for JAXB
        }

    /**
     * Constructor.
     *
     * @param projects list with all projects
     */
    private ProjectConfiguration(List<Project> projects)
        {
        // set values
        mProjects = new ProjectList(projects);
        }
    }

/**
 * XML marshaling functionality for configuration (list of projects).
 */
@XmlRootElement(name = "Projects")
private static class ProjectList
    {
    /**
     * Contained elements.
     */
    @XmlElement(name = "Project")
    private List<Project> mProjectList;

    /**
     * Constructor.
     */
    private ProjectList()
        {
        // private constructor for JAXB
        }

    /**
     * Constructor.
     *
     * @param projects list with all projects
     */
    private ProjectList(List<Project> projects)
        {
        // The caller's list is stored by reference and marshalled as it is at marshal time.
        mProjectList = projects;
        }
    }

/**
 * XML marshaling functionality for configuration (single project).
 */
@XmlRootElement(name = "Project")
public static class Project
    {
    /**
     * Project name.
     */
    @XmlAttribute(name = "Name")
    private String mName;

    /**
     * Number of last revision.
     */
    @XmlAttribute(name = "LastRevision")
    private int mLastRevision;

    /**
     * Constructor.
     */
    public Project()
        {
        // public constructor for JAXB
        }

    /**
     * Constructor.
     * 
     * @param name          the project name
     * @param lastRevision  the number of the last revision
     */
    public Project(String name, int lastRevision)
        {
        super();

        mName = name;
        mLastRevision = lastRevision;
        }

    /**
     * @return name
     */
    public String getName()
        {
        return mName;
        }

    /**
     * @return number of last revision
     */
    public int getLastRevision()
        {
        return mLastRevision;
        }
    }
}
