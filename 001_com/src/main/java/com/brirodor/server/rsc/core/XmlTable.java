package com.brirodor.server.rsc.core;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.language.Warning;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Common base class for tables which are stored into XML files. This class manages a Map of table entries and has
 * the functions to keep it persistent in a XML file.
 * 
 */
public abstract class XmlTable {

	/** start tag of the version XML section */
	private static final String XML_TAG_VERSION = "Version";
	/** start tag of a Item XML section */
	private static final String XML_TAG_ITEM = "Item";
	/** file suffix of backup files */
	private static final String BACKUP_EXT = ".bak";

	/**
	 * Used only by write() and readFile(), both holding the lock on mMap, so two threads never
	 * use it at once.
	 */
	private final XmlParser mXmlParser;
	
	/** name of the topmost XML section */
	public final String mRootTag;
	/** a map of managed table entries */
	public final Map<Long, TableObject> mMap = new TreeMap<Long, TableObject>();
	/** the XML file where the table is persisted in */
	protected File mFile = null;

	/** the highest id given to a table entry */
	private long mUniqueId = 0;

	/**
	 * constructor
	 * 
	 * @param rootTag
	 *            name of the topmost XML section
	 * @throws ParserConfigurationException
	 *             if the XML parser couldn't be created
	 */
	protected XmlTable(String rootTag) throws ParserConfigurationException {
		mXmlParser = new XmlParser();
		mRootTag = rootTag;
	}

	/**
	 * Checks the existence of given {@code name}.
	 * 
	 * @param name name to check
	 * @return {@code true} if {@code name} exists or {@code false} otherwise
	 */
	public boolean exists(String name) {
		return get(name) != null; 
	}

	/**
	 * Returns the TableObject with the given name.
	 * 
	 * @param name name
	 * @return TableObject with given name
	 */
	public TableObject get(String name) {
		// A null name is never found, so exists(null) is false.
		if(name == null) return null;
		
		synchronized (mMap) {
			// Names are not indexed, so this scans every entry in ascending id order and returns
			// the first match.
			for (TableObject tObj : mMap.values()) {
				if (name.equals(tObj.getName())) return tObj;
			}
		}
		return null;
	}

	/**
	 * Returns the TableObject with the given id.
	 * 
	 * @param id id
	 * @return TableObject with given id
	 */
	public TableObject get(long id) {
		synchronized (mMap) {
			return mMap.get(id);
		}
	}

	/**
	 * Returns the name for the TableObject with the given id.
	 * 
	 * @param id id
	 * @return name of TableObject with given id
	 */
	public String getName(long id) {
		TableObject tObj = get(id);
		return tObj == null ? null : tObj.getName();
	}

	/**
	 * Adds a new entry to the table and stores the table to the file.
	 * 
	 * @param name name of the entry to add
	 * @param properties initial properties of the entry to add (including name)
	 * @param language current user language
	 * @param bPersist should the change be persisted to file
	 * @return TableObject with given name
	 * @throws MessageException if an error occurs
	 * @throws ComplexMessageException if an error occurs
	 */
	public TableObject add(String name, Properties properties, Language language, boolean bPersist) throws MessageException, ComplexMessageException {
		if(name == null) return null;
		
		synchronized (mMap) {
		// Names must be unique; a duplicate fails before any object is built.
		if (exists(name)) throw new UniqueNameException();

		// The new id is one above the counter, e.g. a counter of 4 gives id 5. The counter
		// advances whenever the entry is registered.
		TableObject tObj = newTableObject(mUniqueId + 1, name);
		// Properties are applied before the entry is registered, so a validation exception leaves
		// the map unchanged.
		tObj.setProperties(properties, language, bPersist);

		// register the new TableObject
		Long id = tObj.getId();
			// An entry already holding this id is kept, not replaced.
			if (!mMap.containsKey(id)) {
				mMap.put(id, tObj);
				mUniqueId++;
				if (bPersist) write();
			}

		return tObj;
		}
	}

	/**
	 * Updates and existing table entry with its given {@code id} and stores the table to the file.
	 * 
	 * @param id id of the TableObject to update
	 * @param properties new properties of the TableObject to update
	 * @param language current users language
	 * @param bPersist should the change be persisted to file
	 * @param warnings list of warnings, may be empty
	 * @return null if no such entry exists, saved properties else
	 * @throws ComplexMessageException if a validation error happened
	 */
	public Properties update(long id, Properties properties, Language language, boolean bPersist, List<Warning> warnings) throws ComplexMessageException {
		Properties p = null;
		synchronized (mMap) {
			TableObject tObj = mMap.get(id);
			if (tObj != null) {
				p = tObj.updateProperties(properties, language, bPersist, warnings);
				// A failed write returns null, just like an unknown id, but the entry in memory is
				// already changed.
				if (bPersist && !write()) return null;
			}
		}
		return p;
	}

	/**
	 * Removes the entry with the given {@code id} from the table and stores the table to the file.
	 * 
	 * @param id id of the entry to remove
	 * @return true if the table could be stored to the file or false otherwise
	 */
	public boolean remove(long id) {
		synchronized (mMap) {
			// Removing an id that is not present still rewrites the file.
			mMap.remove(id);
			return write();
		}
	}

	/**
	 * Creates a new TableObject, its actually type depends on the implementation of this {@link #newTableObject(long, String)} method.
	 * 
	 * @param id id for the TableObject
	 * @param name name of the TableObject
	 * @return a new TableObject initialized with {@code id} and {@code name}
	 * @throws MessageException 
	 */
	public abstract TableObject newTableObject(long id, String name) throws MessageException;

	/**
	 * Returns the name of an entry for human readers.
	 * 
	 * @return name of a TableObject stored in this table
	 */
	public abstract String getTableObjectName();

	/**
	 * Returns the logger this XmlTable should use.
	 * 
	 * @return logger
	 */
	protected abstract Logger getLogger();

	/**
	 * Persists current table contents to the XML file {@link #mFile}.
	 * 
	 * @return true if the table could be persisted or false otherwise
	 */
	public boolean write() {
		synchronized (mMap) {
		// Without a file nothing is written and false is returned.
		boolean ok = false;
		if (mFile != null) {
			// The Id property is left out of every Item, so on the next readFile() each entry has
			// no Id, goes through add() and gets a fresh id.
			CmdEntry cmdEntry = getCmdEntry(new HashSet<String>(Arrays.asList(XmlTablePersistence.XML_TAG_ID)));
			File tmpFile = null;
			try {
				// The temporary file is created in the same directory as mFile, so the renames
				// below stay within one directory.
				tmpFile = File.createTempFile("xml", "tmp", mFile.getParentFile());
				// The full table is written to the temporary file before mFile is touched, so a
				// write failure leaves mFile as it was.
				mXmlParser.write(tmpFile, cmdEntry);
				File rollbackFile = new File(mFile.getPath() + BACKUP_EXT);
				// Only one backup is kept: the previous "table.xml.bak" is dropped before
				// "table.xml" takes its name.
				if (rollbackFile.exists()) rollbackFile.delete();
				if (mFile.exists()) SysTool.safeRenameTo(mFile, rollbackFile);
				SysTool.safeRenameTo(tmpFile, mFile);
				ok = true;
			} catch (IOException e) {
				getLogger().log(LogCode.DBG_FATAL, "could not write into file '" + mFile + "' because of: " + SysTool.getMessageOrStackTrace(e));
				if (tmpFile != null) tmpFile.delete();
			}
		}
		return ok;
		}
	}

	/**
	 * Creates a XML Version {@link CmdEntry} which contains all entries in the table {@link #mMap}.
	 * 
	 * @param ignoredProperties names of properties which should not be stored in the CmdEntry
	 * @return XML Version CmdEntry
	 */
	private CmdEntry getCmdEntry(Set<String> ignoredProperties) {
		// File layout: the root tag, then a Version element, then one Item per entry in ascending
		// id order.
		CmdEntry root = new CmdEntry(mRootTag);
		root.addChild(new CmdEntry(XML_TAG_VERSION, String.valueOf(XmlTablePersistence.XML_VERSION)));
		synchronized (mMap) {
			for (TableObject tObj : mMap.values()) {
				CmdEntry obj = new CmdEntry(XML_TAG_ITEM);
				root.addChild(obj);
				Properties p = tObj.getProperties(null, true);
				for (String name : p.stringPropertyNames()) {
					if (name != null && !ignoredProperties.contains(name)) obj.addChild(new CmdEntry(name, p.getProperty(name, "")));
				}
			}
		}
		return root;
	}

	/**
	 * Loads the tables content.
	 * 
	 * @param file the tables XML file or {@code null} if no file should be used
	 */
	protected synchronized void readFile(File file) {
		synchronized (mMap) {
		try {
			if(file != null) {
				// mFile is set even when the file does not exist yet, so a later write() creates
				// it.
				mFile = file;

				if(mFile.exists()) {
					CmdEntry cmdEntry;
					try {
						// If the current format cannot be parsed, the older format is tried. If
						// both fail, the first exception is the one reported.
						cmdEntry = mXmlParser.parse(mFile);
					} catch(IOException ioe) {
						try {
							cmdEntry = mXmlParser.parseOldFile(mFile);
						} catch(IOException ioe2) {
							// ignore and pass through original exception
							throw ioe;
						}
					}
					List<CmdEntry> children = cmdEntry.getChildren();
					int size = children.size();
					for (int i = 0; i < size; i++) {
						CmdEntry c = children.get(i);
						// Only Item children are loaded, with persisting off. Version and other
						// children are ignored.
						if (XML_TAG_ITEM.equals(c.getName())) handleEntry(c.getChildrenAsProperties(), false);
					}
					// rewrite the file with the loaded entries
					synchronized (mMap) {
						// An empty result leaves the file as it is, so a file with no loadable
						// items is not overwritten with an empty table.
						if (mMap.size() > 0) write();
					}
				}
			}
		} catch (IOException e) {
			getLogger().log(LogCode.SRV_0161, "Could not read file " + mFile.getPath() + ": " + SysTool.getMessageOrStackTrace(e));
		} catch (ComplexMessageException e) {
			getLogger().log(LogCode.SRV_0161, "Could not read file " + mFile.getPath() + ": " + SysTool.getMessageOrStackTrace(e));
		}
		}
	}

	/**
	 * Processes a XML section from the XML table file. Its entry will be either added to the table or an existing entry
	 * of the table will be updated if its id field is present in the properties of the section.
	 * 
	 * @param p properties of a XML section
	 * @param bPersist should the change be persisted
	 * @throws ComplexMessageException 
	 */
	private void handleEntry(Properties p, boolean bPersist) throws ComplexMessageException {
		if (p == null) return;

		String idStr = p.getProperty(XmlTablePersistence.XML_TAG_ID);
		// A missing Id counts as 0 and means a new entry. A non-numeric Id throws
		// NumberFormatException, which readFile() does not catch.
		long id = idStr == null ? 0 : Long.parseLong(idStr);
		/* if the table entry has an id and only the id is present in the XML section, it should be removed */
		if (id != 0) {
			// An Item holding only its Id removes that entry; any further property turns it into
			// an update.
			if(p.size() == 1) {
				remove(id);
			} else {
				update(id, p, null, bPersist, null);
			}
		} else {
			/* This is a new table entry */
			String name = p.getProperty(XmlTablePersistence.XML_TAG_NAME);
			// An Item with neither Id nor Name is skipped.
			if (name != null) {
				try {
					add(name, p, null, bPersist);
				} catch (MessageException e) {
					// The item is skipped and loading continues with the next one.
					getLogger().log(LogCode.DBG_ERROR, SysTool.getStackTrace(e));
				}
			}
		}
	}

}
