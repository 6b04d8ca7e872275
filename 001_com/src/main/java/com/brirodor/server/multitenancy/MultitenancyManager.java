/*
 * Keeps the server's tenant configuration as a singleton: the active multitenancy read from
 * multitenancy.xml, an edited copy stored in multitenancy_temp.xml, and a history of zipped
 * versions listed in multitenancy_history.xml. initialize must run before getInstance, and
 * shutdown terminates the configured databases. save writes the edited copy to the temp file;
 * setActive then copies it to the active file, archives a zipped version, rewrites the TRX_CLIENTS
 * table in every configured database, fires AFTER_SET_ACTIVE and finally swaps the active
 * reference. save and setActive lock on mEditedMultitenancy, archive locks on mHistory, and every
 * marshaller or unmarshaller is locked for each call.
 */
package com.brirodor.server.multitenancy;

import com.elsatra.common.DateUtils;
import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.database.AbstractDatabase;
import com.brirodor.server.database.Column;
import com.brirodor.server.database.ColumnType;
import com.brirodor.server.database.DatabaseConfiguration;
import com.brirodor.server.database.DatabaseException;
import com.brirodor.server.database.DatabaseFactory;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Multitenancy Manager.
 */
public class MultitenancyManager {

	private static final Logger LOG = Logger.getLogger(MultitenancyManager.class);

	/**
	 * Configuration key; when true, archive records a null timestamp in each new history entry.
	 */
	private static final String CFG_NO_TIMESTAMP = "NoTimestamp";

	/**
	 * All three file names are resolved inside mUserCfgDir; zipped history versions are also
	 * written there.
	 */
	private static final String MULTITENANCY_FILE = "multitenancy.xml";
	private static final String MULTITENANCY_TEMP_FILE = "multitenancy_temp.xml";
	private static final String MULTITENANCY_HISTORY_FILE = "multitenancy_history.xml";

	/**
	 * Set by initialize and cleared by shutdown; all access goes through the synchronized static
	 * methods.
	 */
	private static MultitenancyManager sInstance;

	/**
	 * Initialize the singleton.
	 */
	public static synchronized void initialize(Configuration configuration) //
			throws ConfigurationException, InterruptedException //
	{
		// The check runs only with assertions enabled; otherwise a second call replaces the
		// existing instance without terminating it.
		assert sInstance == null;
		sInstance = new MultitenancyManager(configuration);
	}

	/**
	 * Get the singleton.
	 */
	public static synchronized MultitenancyManager getInstance() {
		// With assertions disabled this returns null before initialize or after shutdown.
		assert sInstance != null;
		return sInstance;
	}

	/**
	 * Shutdown the singleton.
	 */
	public static synchronized void shutdown() {
		// Terminating closes the databases; afterwards initialize may be called again.
		if (sInstance != null) {
			sInstance.terminate();
		}
		sInstance = null;
	}

	/**
	 * Multitenancy event support.
	 */
	private final MultitenancyEventSupport mEventSupport = new MultitenancyEventSupport();

	/**
	 * Abstract databases.
	 */
	private final List<AbstractDatabase> mDatabases = new ArrayList<>();

	/**
	 * JAXB unmarshaller of multitenancies.
	 */
	private final Unmarshaller mUnmarshaller;

	/**
	 * JAXB marshaller of multitenancies.
	 */
	private final Marshaller mMarshaller;

	/**
	 * JAXB unmarshaller of multitenancy history.
	 */
	private final Unmarshaller mHistoryUnmarshaller;

	/**
	 * JAXB marshaller of multitenancy history.
	 */
	private final Marshaller mHistoryMarshaller;

	/**
	 * The user configuration directory.
	 */
	private final File mUserCfgDir;

	/**
	 * The multitenancy file.
	 */
	private final File mMultitenancyFile;

	/**
	 * The edited multitenancy file.
	 */
	private final File mEditedMultitenancyFile;

	/**
	 * The multitenancy history file.
	 */
	private final File mHistoryFile;

	/**
	 * The edited multitenancy.
	 */
	private final Multitenancy mEditedMultitenancy;

	/**
	 * The multitenancy history.
	 */
	private final MultitenancyHistory mHistory;

	/**
	 * The NoTimestamp configuration property.
	 */
	private final boolean mNoTimestamp;

	/**
	 * The active multitenancy.
	 */
	private volatile Multitenancy mActiveMultitenancy;

	/**
	 * Initialize this multitenancy manager.
	 */
	private MultitenancyManager(Configuration configuration) //
			throws ConfigurationException, InterruptedException {

		// Defaults to false, so timestamps are recorded unless the configuration turns them off.
		mNoTimestamp = configuration.getValue(CFG_NO_TIMESTAMP, false);

		try {
			// Each marshaller and unmarshaller gets its own JAXB context; formatted output keeps
			// the XML files readable.
			mUnmarshaller = JAXBContext.newInstance(Multitenancy.class).createUnmarshaller();
			mMarshaller = JAXBContext.newInstance(Multitenancy.class).createMarshaller();
			mMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			mHistoryUnmarshaller = JAXBContext.newInstance(MultitenancyHistory.class).createUnmarshaller();
			mHistoryMarshaller = JAXBContext.newInstance(MultitenancyHistory.class).createMarshaller();
			mHistoryMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

		} catch (JAXBException e) {
			// JAXB setup failures surface as a ConfigurationException carrying the stack trace
			// text.
			throw new ConfigurationException(SysTool.getStackTrace(e));
		}

		try {
			// UserCfgDirBase defaults to the current directory ".".
			mUserCfgDir = SysTool.ensureDirectory(configuration.getTrimmedValue("UserCfgDirBase", "."));
		} catch (FileManagementException e) {
			throw new ConfigurationException("invalid " + configuration.getParameter("UserCfgDirBase")
					+ ": " + e.getMessage());
		}

		mMultitenancyFile = new File(mUserCfgDir, MULTITENANCY_FILE);
		try {
			// read returns a fresh empty Multitenancy when the file is missing, so a first start
			// begins with an empty active configuration.
			mActiveMultitenancy = read(mUnmarshaller, mMultitenancyFile, Multitenancy.class);
			mEventSupport.fireEvent(MultitenancyEvent.AFTER_SET_ACTIVE, mActiveMultitenancy);

		} catch (IOException e) {
			throw new ConfigurationException(
					"could not read '" + mMultitenancyFile + "' because of: " + SysTool.getStackTrace(e));

		} catch (EventException e) {
			throw new ConfigurationException("could not set the multitenancy from '" + mMultitenancyFile
					+ "' active because of: " + SysTool.getMessageOrStackTrace(e));
		}

		mEditedMultitenancyFile = new File(mUserCfgDir, MULTITENANCY_TEMP_FILE);
		try {
			// A temp file left by an earlier save takes priority, so unsaved activation work
			// survives a restart; otherwise the edited copy starts as the active file.
			mEditedMultitenancy = read(mUnmarshaller,
					mEditedMultitenancyFile.exists() ? mEditedMultitenancyFile : mMultitenancyFile, Multitenancy.class);
		} catch (IOException e) {
			throw new ConfigurationException("could not read '"
					+ (mEditedMultitenancyFile.exists() ? mEditedMultitenancyFile : mMultitenancyFile) + "' because of: "
					+ SysTool.getStackTrace(e));
		}

		mHistoryFile = new File(mUserCfgDir, MULTITENANCY_HISTORY_FILE);
		try {
			// Without a history file this is a new empty history whose counter starts at 0, so the
			// first archived version is 1.
			mHistory = read(mHistoryUnmarshaller, mHistoryFile, MultitenancyHistory.class);
		} catch (IOException e) {
			throw new ConfigurationException(
					"could not read '" + mHistoryFile + "' because of: " + SysTool.getStackTrace(e));
		}
		// This needs mHistory loaded above. On the first start without a history, the current
		// active file is recorded as a version by "BriroDor-Server". archive then writes the
		// history file, so this runs only once.
		if (!mHistoryFile.exists() && mMultitenancyFile.exists()) {
			try {
				archive(mMultitenancyFile, "BriroDor-Server");
			} catch (IOException e) {
				throw new ConfigurationException(
						"could not archive '" + mMultitenancyFile + "' because of: " + SysTool.getStackTrace(e));
			}
		}

		// Each CSV entry names a configuration section describing one database.
		String[] sectionNames = configuration.getTrimmedCsvValues("Databases");
		try {
			for (String sectionName : sectionNames) {
				Configuration section;
				try {
					// A lookup failure is reported with the offending section name rather than the
					// database error.
					section = DatabaseFactory.getDatabaseSection(sectionName);
				} catch (DatabaseException e) {
					throw new ConfigurationException("invalid " + configuration.getParameter("Databases")
							+ ": section [" + sectionName + "] not found");
				}
				DatabaseConfiguration databaseConfiguration = new DatabaseConfiguration(section);
				mDatabases.add(DatabaseFactory.getInstance(databaseConfiguration));
			}
		} catch (ConfigurationException e) {
			// terminate closes only the databases added before the failure; each error path does
			// this before rethrowing so no connection pool is left open.
			terminate();
			throw e;
		} catch (DatabaseException e) {
			terminate();
			throw new ConfigurationException(e.getMessage());
		} catch (InterruptedException e) {
			terminate();
			throw e;
		}
	}

	/**
	 * Terminate this multitenancy manager.
	 */
	private void terminate() {
		if (mDatabases != null) {
			// Called from the constructor on failure and from shutdown.
			for (AbstractDatabase database : mDatabases) {
				database.terminate();
			}
		}
	}

	/**
	 * Add the given multitenancy event listener.
	 * @param listener
	 *            The multitenancy event listener.
	 */
	public void addEventListener(MultitenancyEventListener listener) {
		mEventSupport.add(listener);
	}

	/**
	 * Remove the given multitenancy event listener.
	 * @param listener
	 *            The multitenancy event listener.
	 */
	public void removeEventListener(MultitenancyEventListener listener) {
		mEventSupport.remove(listener);
	}

	/**
	 * Get the active multitenancy.
	 * @return The active multitenancy.
	 */
	public Multitenancy getActiveMultitenancy() {
		// The field is volatile, so readers see the reference published by setActive without
		// taking a lock.
		return mActiveMultitenancy;
	}

	/**
	 * Get the edited multitenancy.
	 * @return The edited multitenancy.
	 */
	public Multitenancy getEditedMultitenancy() {
		// The same object for the lifetime of the manager; save and setActive lock on it.
		return mEditedMultitenancy;
	}

	/**
	 * Save the edited multitenancy.
	 * @throws ComplexMessageException
	 */
	public void save() throws ComplexMessageException {
		// Holding the edited object's lock keeps save and setActive from interleaving on it and on
		// the temp file.
		synchronized (mEditedMultitenancy) {
			mEditedMultitenancy.save();

			try {
				// Only the temp file changes here; the active file changes solely in setActive.
				write(mMarshaller, mEditedMultitenancyFile, mEditedMultitenancy);
			} catch (IOException e) {
				LOG.log(LogCode.DBG_ERROR, "could not save tenant configuration because of: " + SysTool.getStackTrace(e));
				throw new ComplexMessageException("CltPersistConfigurationError",
						"The tenant configuration could not be saved.\n" + "Please contact your system administrator.");
			}
		}
	}

	/**
	 * Build the edited tenant configuration, set it active and archive it in history.
	 * @param user
	 *            The user committing the setActive().
	 * @throws ComplexMessageException
	 */
	public void setActive(String user) throws ComplexMessageException {
		synchronized (mEditedMultitenancy) {
			// Validation runs before any file or database is touched.
			mEditedMultitenancy.validate();

			// If nothing was saved since the last activation there is no temp file and the method
			// does nothing.
			if (mEditedMultitenancyFile.exists()) {
				try {
					// The active object is re-read from the temp file instead of reusing
					// mEditedMultitenancy, so it reflects the last save and is a separate instance
					// from the one being edited.
					Multitenancy multitenancy = read(mUnmarshaller, mEditedMultitenancyFile, Multitenancy.class);
					write(mMarshaller, mMultitenancyFile, multitenancy);
					// From here on the active file and history are already written; if a later
					// step throws, mActiveMultitenancy and the temp file stay as they were.
					archive(mMultitenancyFile, user);
					saveTenantsForInvestigator(multitenancy);
					mEventSupport.fireEvent(MultitenancyEvent.AFTER_SET_ACTIVE, multitenancy);
					// The reference is replaced only after listeners accept the event.
					mActiveMultitenancy = multitenancy;
					// Removing the temp file marks the edits as applied; the next start builds the
					// edited copy from the active file.
					SysTool.delete(mEditedMultitenancyFile);

				} catch (SQLException e) {
					LOG.log(LogCode.DBG_ERROR,
							"could not set tenant configuration active because of: " + SysTool.getStackTraceMessages(e));
					throw new ComplexMessageException("CltSetActiveError",
							"The tenant configuration could not be set active.\n"
								+ "Please contact your system administrator.");

				} catch (EventException e) {
					LOG.log(LogCode.DBG_ERROR, "could not set tenant configuration active because of: " + e.getMessage());
					throw new ComplexMessageException("CltSetActiveError",
							"The tenant configuration could not be set active.\n"
								+ "Please contact your system administrator.");

				} catch (IOException e) {
					LOG.log(LogCode.DBG_ERROR, "could not set tenant configuration active because of: "
							+ SysTool.getMessageOrStackTrace(e));
					throw new ComplexMessageException("CltSetActiveError",
							"The tenant configuration could not be set active.\n"
								+ "Please contact your system administrator.");
				}
			}
		}
	}

	/**
	 * Unmarshals the file through a StAX reader, or returns a new instance built by the
	 * no-argument constructor when the file does not exist; every parse or instantiation error is
	 * rethrown as IOException.
	 */
	private static <T> T read(Unmarshaller unmarshaller, File file, Class<T> clazz) throws IOException {
		try {
			if (file.exists()) {
				// no DTDs or external entities in the configuration files
				XMLInputFactory factory = XMLInputFactory.newInstance();
				factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				try (FileInputStream in = new FileInputStream(file)) {
					// A JAXB Unmarshaller is not thread-safe, and the same one is shared by all
					// reads of its type.
					synchronized (unmarshaller) {
						return unmarshaller
								.unmarshal(
										factory.createXMLStreamReader(in),
										clazz)
								.getValue();
					}
				}
			} else {
				// Needs an accessible no-argument constructor; MultitenancyHistory has the
				// implicit public one.
				return clazz.newInstance();
			}
		} catch (JAXBException e) {
			throw new IOException(e);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		} catch (FactoryConfigurationError e) {
			throw new IOException(e);
		} catch (InstantiationException e) {
			throw new IOException(e);
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Writes through a backup: for multitenancy.xml a stale multitenancy.xml.bak is deleted, the
	 * current file is renamed to multitenancy.xml.bak, the object is marshalled, and the backup is
	 * deleted on success.
	 */
	private static void write(Marshaller marshaller, File file, Object object) throws IOException {
		SysTool.ensureDirectory(file.getParent());
		File fileBak = new File(file.getAbsolutePath() + ".bak");
		if (fileBak.exists()) {
			fileBak.delete();
		}
		if (file.exists()) {
			SysTool.safeRenameTo(file, fileBak);
		}
		try {
			// Same reason as in read: the marshaller is shared across threads.
			synchronized (marshaller) {
				marshaller.marshal(object, file);
			}
			if (fileBak.exists()) {
				fileBak.delete();
			}
		} catch (JAXBException e) {
			// On a marshalling failure the partial file is dropped and the backup renamed back,
			// restoring the previous content.
			file.delete();
			SysTool.safeRenameTo(fileBak, file);
			throw new IOException(e);
		}
	}

	/**
	 * Copies the given file into a new zip named from the next history version in hex, records
	 * name, version, user and timestamp in the history, then rewrites the whole history file.
	 */
	private void archive(File file, String user) throws IOException {
		synchronized (mHistory) {
			// The counter advances in memory before the zip is written, so a failed copy still
			// consumes that version number.
			long version = mHistory.getNextVersion();
			File fileZip = new File(mUserCfgDir, "multitenancy_" + SysTool.toHexString(version, "") + ".xml.zip");
			SysTool.copyFileToZip(file, fileZip);
			mHistory.addMultitenancyFile(fileZip.getName(), version, user,
					mNoTimestamp ? null : DateUtils.formatDateTime(new Date()));
			write(mHistoryMarshaller, mHistoryFile, mHistory);
		}
	}

	/**
	 * For each configured database, replaces the contents of TRX_CLIENTS with one row per tenant
	 * of the given configuration, creating the table first if it is missing.
	 */
	private void saveTenantsForInvestigator(Multitenancy multitenancy) throws SQLException {
		if (!mDatabases.isEmpty()) {
			final String tableName = "TRX_CLIENTS";
			Collection<Column> columns = new ArrayList<>();
			columns.add(new Column("ClientId", ColumnType.NUMERIC, false));
			columns.add(new Column("ParentId", ColumnType.NUMERIC, false));
			columns.add(new Column("Name", ColumnType.VARCHAR, 128, false));
			columns.add(new Column("HasOwnProject", ColumnType.NUMERIC, false));
			columns.add(new Column("CreateDate", ColumnType.TIMESTAMP, false));
			String sqlDelete = "Delete From " + tableName;
			StringBuilder sqlInsert = new StringBuilder();
			sqlInsert.append("Insert Into ").append(tableName);
			sqlInsert.append(" (ClientId, ParentId, Name, HasOwnProject, CreateDate)");
			sqlInsert.append(" Values (?, ?, ?, ?, ?)");
			// One timestamp is shared by every row in every database of this activation.
			final Timestamp now = new Timestamp(Calendar.getInstance().getTimeInMillis());
			// Databases are processed in turn; a failure stops the loop, and databases handled
			// before it keep their committed rows.
			for (AbstractDatabase database : mDatabases) {
				Connection connection = database.newConnection();
				try {
					// The table is created in auto-commit mode, outside the delete-and-insert
					// transaction below.
					connection.setAutoCommit(true);
					if (!database.existsTable(connection, tableName)) {
						database.createTable(connection, tableName, columns);
					}
					Statement stmt = connection.createStatement();
					try {
						final PreparedStatement pstmt = connection.prepareStatement(sqlInsert.toString());
						try {
							// The delete and all inserts form a single transaction, so readers
							// never see an empty or half-filled table after commit.
							connection.setAutoCommit(false);
							try {
								stmt.execute(sqlDelete);
								TenantUtils.processOnAllTenants(multitenancy.getHost(), //
										new TenantUtils.Process() {
									@Override
									public void execute(Tenant tenant) //
											throws TenantUtils.ExecutionException //
									{
										try {
											pstmt.setLong(1, tenant.getId());
											// Tenants without a parent are stored with ParentId 0.
											pstmt.setLong(2, tenant.getParent() != null ? tenant.getParent().getId() : 0);
											pstmt.setString(3, tenant.getName());
											// HasOwnProject is 1 when the tenant's cucs collection
											// is non-null and non-empty, otherwise 0.
											pstmt.setLong(4, (tenant.getCucs() != null) && (tenant.getCucs().size() > 0) ? 1 : 0);
											pstmt.setTimestamp(5, now);
											pstmt.executeUpdate();
										} catch (SQLException e) {
											// execute may only throw ExecutionException, so the
											// SQLException is wrapped here and unwrapped after the
											// rollback.
											throw new TenantUtils.ExecutionException(e);
										}
									}
								});
								connection.commit();

							} catch (TenantUtils.ExecutionException e) {
								// Rolling back restores the rows that existed before the delete.
								connection.rollback();
								// The callback wraps only SQLException, which is rethrown as the
								// method's declared exception.
								throw (SQLException) e.getCause();

							} catch (SQLException e) {
								connection.rollback();
								throw e;
							}
						} finally {
							// Statements and the connection are closed in reverse order of
							// creation, even when the transaction fails.
							pstmt.close();
						}
					} finally {
						stmt.close();
					}
				} finally {
					connection.close();
				}
			}
		}
	}
}
