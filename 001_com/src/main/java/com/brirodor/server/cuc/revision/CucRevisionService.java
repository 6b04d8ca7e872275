package com.brirodor.server.cuc.revision;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.cuc.Revision;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucAlreadyExistsException;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.cuc.pool.CucPoolClient;
import com.brirodor.server.cuc.pool.CucPoolWarning;
import com.brirodor.server.cuc.pool.MatrixCompatibilityException;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.event.EventException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Server component that wraps the CUC revision store and manages the CUC
 * revisions.
 */
public class CucRevisionService implements CucPoolClient {
	private static final Logger LOG = Logger.getLogger(CucRevisionService.class);
	private static final Set<Status> STATUS_SET_OPERATIONAL;
	private static final int DEF_MIN_OP_REVISIONS = 0;
	private static final int DEF_MAX_OP_REVISIONS = Integer.MAX_VALUE;

	/***************************************************************************
	 * Singleton instance.
	 */
	private static CucRevisionService mInstance = null;

	/**
	 * The order matters. The constructor loads everything from disk, the pool starts with this
	 * service as its client, and then start() pushes the loaded revisions into the pool. The
	 * assertion is checked only with -ea; without it, a second call replaces the instance.
	 */
	public static synchronized void startup(Profile profile) throws ConfigurationException, InterruptedException {
		assert mInstance == null;
		LOG.log(LogCode.SRV_1065);
		long begin = System.currentTimeMillis();
		mInstance = new CucRevisionService(profile);
		CucPool.startup(profile, mInstance);
		mInstance.start();
		LOG.log(LogCode.SRV_1066, System.currentTimeMillis() - begin, mInstance.size(Status.OPERATIONAL), mInstance.size(Status.RFP), mInstance.size(Status.CHALLENGER), mInstance.size(Status.ARCHIVED));
	}

	/**
	 * The map is cleared before the pool is told to shut down. A call with no running instance
	 * does nothing.
	 */
	public static synchronized void shutdown() {
		if (mInstance != null) {
			mInstance.terminate();
			CucPool.shutdown(mInstance);
			mInstance = null;
		}
	}

	public static synchronized CucRevisionService getInstance() {
		return mInstance;
	}

	/***************************************************************************
	 * Dispatches revision events to the registered listeners.
	 */
	private final CucRevisionEventSupport mEventSupport = new CucRevisionEventSupport();

	/***************************************************************************
	 * The persistent repository for storing CUC revisions.
	 */
	private final CucRevisionStore mStore;

	/***************************************************************************
	 * The in-memory collection of CUC revisions.
	 */
	private final SortedMap<String, CucRevisionList> mProjectMap = new TreeMap<String, CucRevisionList>();

	/***************************************************************************
	 * Miminum number of CUCs in the OPERATIONAL status. Status changes of an
	 * OPERATIONAL CUC that would cause this minimum to be broken are rejected.
	 */
	private final int mMinOperationalRevisionCount;

	/***************************************************************************
	 * Maximum number of CUCs in the OPERATIONAL status. Attempts at setting the
	 * operational status when this will cause the maximum number of operational
	 * CUCs to be exceeded will be rejected.
	 */
	private final int mMaxOperationalRevisionCount;

	/***************************************************************************
	 * If <code>true</code>, setting the {@link Status#OPERATIONAL} status will
	 * automatically {@link Status#ARCHIVED archive} the oldest operational CUC
	 * revision (if {@link #mMaxOperationalRevisionCount} will be exceeded).
	 */
	private final boolean mAutoArchive;

	/***************************************************************************
	 * A unique ID to provide the {@link CucRevision} ID.
	 */
	private long mUniqueId = 0;

	/***************************************************************************
	 * Reads the configuration, opens the store and loads the stored revisions.
	 * 
	 * @param profile
	 *            the {@link Profile} for the configuration and the store.
	 * @throws ConfigurationException
	 *             if the configuration is invalid or an error occurs while
	 *             initialising the {@link CucRevisionStore} or loading the
	 *             revisions.
	 */
	private CucRevisionService(Profile profile) throws ConfigurationException {
		// All limits are read from the "Client" section of the profile.
		Configuration configuration = Configuration.valueOf(profile, "Client");

		mMinOperationalRevisionCount = configuration.getValue("MinOperationalRevisions", DEF_MIN_OP_REVISIONS);
		if (mMinOperationalRevisionCount < 0) {
			throw new ConfigurationException("invalid " + configuration.getParameter("MinOperationalRevisions") + ": " + mMinOperationalRevisionCount);
		}

		mMaxOperationalRevisionCount = configuration.getValue("MaxOperationalRevisions", DEF_MAX_OP_REVISIONS);
		// Max must be strictly greater than Min; with the defaults 0 and Integer.MAX_VALUE this
		// always holds. The gap of at least one keeps an auto-archive from breaking the minimum.
		if (mMaxOperationalRevisionCount <= mMinOperationalRevisionCount) {
			throw new ConfigurationException("invalid " + configuration.getParameter("MaxOperationalRevisions")
					+ ": " + mMaxOperationalRevisionCount + ", must be strictly greater than " + "MinOperationalRevisions");
		}

		mAutoArchive = configuration.getValue("AutoArchive", false);

		try {
			mStore = new CucRevisionStore(profile);
		} catch (FileManagementException e) {
			// Only the message of the store failure is kept.
			throw new ConfigurationException(e.getMessage());
		}

		try {
			loadProjectMap();
			loadRevisions();
		} catch (IOException e) {
			throw new ConfigurationException("Could not load revisions: " + e.getMessage());
		}
	}

	private synchronized void start() {
		CucPool pool = CucPool.getInstance();
		for (CucRevisionList project : mProjectMap.values()) {
			for (CucRevision cuc : project.getRevisions()) {
				try {
					assert cuc.getStatus() != Status.DELETED;
					// A revision the pool rejects is skipped. It stays in the project map, and so
					// in the counts logged by startup().
					pool.add(new CucRevisionBytes(cuc), cuc.getName(), new Revision(cuc.getRevision()), cuc.getStatus(), cuc.getComment());
				} catch (CucAlreadyExistsException | Cuc.InvalidCucException | MatrixCompatibilityException	e) {
					continue;
				}
			}
		}
	}

	private synchronized void terminate() {
		mProjectMap.clear();
		// IDs restart at 1 on the next startup.
		mUniqueId = 0;
	}

	/**
	 * @see CucRevisionEventSupport#add(CucRevisionEventListener)
	 */
	public void addEventListener(CucRevisionEventListener listener) {
		mEventSupport.add(listener);
	}

	/**
	 * @see CucRevisionEventSupport#remove(CucRevisionEventListener)
	 */
	public void removeEventListener(CucRevisionEventListener listener) {
		mEventSupport.remove(listener);
	}

	/***************************************************************************
	 * Provides the latest {@link Status#OPERATIONAL} {@link CucRevision} for
	 * the given Project name.
	 * 
	 * @return the latest {@code OPERATIONAL} CUC for the given Project name or
	 *         {@code null} if no such revision exists.
	 */
	public synchronized CucRevision getLastOperational(String name) {
		if (name != null) {
			CucRevisionList revisions = mProjectMap.get(name);
			if (revisions != null) {
				CucRevision result = null;
				for (CucRevision revision : revisions.getRevisions()) {
					// The highest revision number among OPERATIONAL revisions is chosen,
					// independent of the list order.
					if (revision.getStatus() == Status.OPERATIONAL && (result == null || revision.getRevision() > result.getRevision())) {
						result = revision;
					}
				}
				return result;
			}
		}
		return null;
	}

	/***************************************************************************
	 * Provides a list of Project names in the server.
	 * 
	 * @return a {@link String}{@code []} containing all the Project names in
	 *         the server.
	 */
	public synchronized String[] getProjectNames() {
		// The TreeMap keeps the names in ascending order.
		return mProjectMap.keySet().toArray(new String[0]);
	}

	/***************************************************************************
	 * Provides a list of all CUC revisions for all Projects in the store.
	 * 
	 * @return an array containing all CUC revisions.
	 */
	public synchronized CucRevision[] getAllRevisions() {
		List<CucRevision> revisions = new ArrayList<CucRevision>();
		for (CucRevisionList collection : mProjectMap.values()) {
			revisions.addAll(collection.getRevisions());
		}
		// This overload does not sort. Revisions come project by project, in name order.
		return revisions.toArray(new CucRevision[0]);
	}

	/***************************************************************************
	 * Provides a list of all CUC revisions for all Projects in the store.
	 * 
	 * @param statusSet
	 *            the {@link Status} include.
	 * 
	 * @return an array containing all CUC revisions.
	 */
	public synchronized CucRevision[] getAllRevisions(Set<Status> statusSet) {
		List<CucRevision> revisions = new ArrayList<CucRevision>();
		for (CucRevisionList collection : mProjectMap.values()) {
			for (CucRevision revision : collection.getRevisions()) {
				if (statusSet.contains(revision.getStatus())) {
					revisions.add(revision);
				}
			}
		}
		Collections.sort(revisions);
		return revisions.toArray(new CucRevision[0]);
	}

	/***************************************************************************
	 * Provides a list of all CUC revisions for all Projects in the store.
	 * 
	 * @param status
	 *            the {@link Status} include.
	 * 
	 * @return a list of CUC {@link CucRevision revisions}.
	 */
	public synchronized List<CucRevision> getAllRevisions(Status status) {
		List<CucRevision> revisions = new ArrayList<CucRevision>();
		for (CucRevisionList collection : mProjectMap.values()) {
			for (CucRevision revision : collection.getRevisions()) {
				if (revision.getStatus() == status) {
					revisions.add(revision);
				}
			}
		}
		Collections.sort(revisions);
		return revisions;
	}

	/***************************************************************************
	 * Provides a list of CUC revisions for the given Project name.
	 * 
	 * @param name
	 *            the name of the Project.
	 * 
	 * @return a list of CUC {@link CucRevision revisions}.
	 */
	public synchronized List<CucRevision> getRevisions(String name) {
		CucRevisionList revisions = mProjectMap.get(name);
		// An unknown project yields a new, empty, modifiable list rather than null.
		return revisions == null ? new ArrayList<CucRevision>(0) : revisions.getRevisions();
	}

	/***************************************************************************
	 * Provides a list of CUC revisions for the given Project name.
	 * 
	 * @param name
	 *            the name of the Project.
	 * 
	 * @param statusSet
	 *            the {@link Status} include.
	 * 
	 * @return a list of CUC {@link CucRevision revisions}.
	 */
	public synchronized List<CucRevision> getRevisions(String name, Set<Status> statusSet) {
		List<CucRevision> revisions = new ArrayList<CucRevision>();
		CucRevisionList collection = mProjectMap.get(name);
		if (collection != null) {
			for (CucRevision revision : collection.getRevisions()) {
				if (statusSet.contains(revision.getStatus())) {
					revisions.add(revision);
				}
			}
		}
		Collections.sort(revisions);
		return revisions;
	}

	/***************************************************************************
	 * Provides the CUC revision for the given revision identifier, if the CUC
	 * revision exists.
	 * 
	 * @param id
	 *            the revision identifier of the CUC revision.
	 * 
	 * @return a {@link CucRevision} that corresponds to the revision identifier
	 *         or {@code null} if no such revision exists.
	 */
	public synchronized CucRevision get(long id) {
		// IDs start at 1, so zero or a negative value never matches.
		if (id > 0) {
			for (CucRevisionList collection : mProjectMap.values()) {
				for (CucRevision revision : collection.getRevisions()) {
					if (revision.getId() == id) {
						return revision;
					}
				}
			}
		}
		return null;
	}

	/***************************************************************************
	 * Provides the CUC revision for the given Project name and revision number,
	 * if the CUC revision exists.
	 * 
	 * @param name
	 *            the name of the Project.
	 * 
	 * @param revision
	 *            the revision number of the CUC revision.
	 * 
	 * @return a {@link CucRevision} that corresponds to the given Project name
	 *         and revision number, or {@code null} if no such revision exists.
	 */
	public synchronized CucRevision get(String name, int revision) {
		// Revision numbers start at 1, so a value below 1 never matches.
		if (name != null && revision > 0) {
			CucRevisionList collection = mProjectMap.get(name);
			if (collection != null) {
				for (CucRevision work : collection.getRevisions()) {
					if (work.getRevision() == revision) {
						return work;
					}
				}
			}
		}
		return null;
	}

	/***************************************************************************
	 * Adds a new CUC revision to the repository.
	 * 
	 * @param name
	 *            the name of the Project.
	 * 
	 * @param bytes
	 *            the CUC archive bytes.
	 * 
	 * @param user
	 *            the name of the user that added the CUC.
	 * 
	 * @param comment
	 *            the reason for adding the revision.
	 *            
	 * @param properties
	 *            the CUC properties.
	 * 
	 * @return The newly added CUC revision, or {@code null} if the revision
	 *         was not added.
	 * 
	 * @throws IOException
	 *             if an error occurs while reading to or writing from the
	 *             repository.
	 * 
	 * @throws CucAlreadyExistsException
	 *             if the CUC pool rejects the CUC as already existing.
	 *             
	 * @throws Cuc.InvalidCucException
	 *             if the bytes are not CUC project bytes. 
	 *             
	 * @throws MatrixCompatibilityException
	 *             if the CUC uses risk matrices that are not compatible with 
	 *             the risk matrices of the client. 
	 */
	public synchronized CucRevision add(String name, byte[] bytes, String user, String comment, Properties properties) throws IOException, CucAlreadyExistsException, Cuc.InvalidCucException, MatrixCompatibilityException {
		if (name != null) {
			int revision = 1;
			/* Get the last revision, if any, for the given project. */
			CucRevisionList collection = mProjectMap.get(name);
			if (collection != null) {
				// The next number comes from the stored last revision, not from the revisions
				// present. Removing a revision never lowers it, so numbers are not reused: with a
				// last revision of 5 and revisions 4 and 5 deleted, the next one is 6. A new
				// project starts at 1.
				revision = collection.getLastRevision() + 1;
			}

			try {
				CucRevision cuc = new CucRevision(mStore, name, revision, bytes, user, comment, properties);
				try {
					try {
						mEventSupport.fireEvent(CucRevisionEvent.BEFORE_ADD, cuc);
					} catch (EventException e) {
						/* The add was vetoed; the stored file is removed. */
						mStore.delete(cuc.getStatus(), cuc.getName(), cuc.getRevision());
						throw e;
					}
					/* The revision is only recorded if the CUC pool accepts it. */
					if (CucPool.getInstance().add(new CucRevisionBytes(cuc), cuc.getName(), new Revision(cuc.getRevision()), cuc.getStatus(), cuc.getComment()) == null) {
						mStore.delete(cuc.getStatus(), cuc.getName(), cuc.getRevision());
						return null;
					}
					addRevision(cuc);
					// The project map is saved after the revision is recorded, so the raised last
					// revision number is kept for the next startup.
					saveProjectMap();
					try {
						mEventSupport.fireEvent(CucRevisionEvent.AFTER_ADD, cuc);
					} catch (EventException e) {
						LOG.log(LogCode.DBG_ERROR, e.getMessage());
					}
					return cuc;
				} catch (Cuc.InvalidCucException e) {
					/* Bytes are not even a valid CUC archive. */
					mStore.delete(cuc.getStatus(), cuc.getName(), cuc.getRevision());
					throw e;
				} catch (CucAlreadyExistsException e) {
					/* The CUC already exists in the pool. */
					mStore.delete(cuc.getStatus(), cuc.getName(), cuc.getRevision());
					throw e;
				} catch (MatrixCompatibilityException e) {
					/* CUC uses risk matrices that are not compatible with those of the client. */
					mStore.delete(cuc.getStatus(), cuc.getName(), cuc.getRevision());
					throw e;
				}
			} catch (EventException e) {
				LOG.log(LogCode.DBG_ERROR, e.getMessage());
				return null;
			}
		}
		return null;
	}

	/***************************************************************************
	 * Updates the status of a CUC revision.
	 * 
	 * @param cuc
	 *            the revision to modify.
	 * 
	 * @param status
	 *            the new {@link Status} of the revision.
	 * 
	 * @param user
	 *            an identifier that identifies the user that made the
	 *            modification.
	 * 
	 * @param comment
	 *            the comment associated with the change.
	 * 
	 * @return {@code true} on success, {@code false} on failure.
	 * 
	 * @throws Cuc.InvalidCucException 
	 *             if the CUC is not in a valid CUC archive format.
	 * 
	 * @throws MatrixCompatibilityException 
	 *             if the CUC uses risk matrices that are not compatible with the 
	 *             current environment.
	 * 
	 * @throws CucRevisionTooFewOperationalException 
	 *             if the operation will cause the number of operational CUCs to 
	 *             go below the acceptable minimum. 
	 * 
	 * @throws CucRevisionTooManyOperationalException 
	 *             if the operation will cause the number of operational CUCs to 
	 *             exceed the acceptable maximum. 
	 * 
	 * @throws CucRevisionConcurrentModificationException
	 *             if the status change is not valid and the CUC is not already
	 *             in the requested status.
	 */
	public synchronized boolean update(CucRevision cuc, Status status, String user, String comment) throws Cuc.InvalidCucException, MatrixCompatibilityException, CucRevisionTooFewOperationalException, CucRevisionTooManyOperationalException, CucRevisionConcurrentModificationException {
		// A null revision is treated as a successful update with nothing to do.
		if (cuc == null) {
			return true;
		}
		// An invalid transition is logged. It counts as success only when the CUC is already in
		// the requested status; otherwise it is reported as a concurrent modification.
		if (!Status.isValidChange(cuc.getStatus(), status)) {
			/* The attempt is logged as a failure. If the CUC is already in
			 * the requested status, the caller is told it succeeded.
			 */
			LOG.log(LogCode.SRV_1069, cuc.getName(), status, cuc.getStatus());
			if (cuc.getStatus() != status) {
				throw new CucRevisionConcurrentModificationException();
			}
			return true;
		}
		
		/* Reject the change if it would leave fewer OPERATIONAL revisions
		 * than the configured minimum.
		 */
		List<CucRevision> oplist = getRevisions(cuc.getName(), STATUS_SET_OPERATIONAL);
		// The count is taken before the change, so size() - 1 is the number left once this CUC
		// leaves OPERATIONAL. For example, with a minimum of 1 and one OPERATIONAL revision, 1 - 1
		// = 0 < 1 and the change is rejected. The check applies to any new status, including
		// DELETED.
		if (cuc.getStatus() == Status.OPERATIONAL && oplist.size() - 1 < mMinOperationalRevisionCount) {
			throw new CucRevisionTooFewOperationalException(mMinOperationalRevisionCount);
		}
		
		/* Check if OPERATIONAL will exceed the maximum number of OPERATIONAL 
		 * CUCs. If maximum will be breached, check archive action:
		 * 
		 * auto-archive: if TRUE, the oldest operational CUC will be archived; 
		 * 				else, the operation will fail with an exception.
		 */
		CucRevision oldest = null;
		// The count is taken before the change, so size() + 1 is the number after it. For example,
		// with a maximum of 3 and three OPERATIONAL revisions, 3 + 1 > 3. Without AutoArchive the
		// change is rejected. With it, the first entry of the list sorted by getRevisions(String,
		// Set) is archived, but only after the main change has succeeded.
		if (status == Status.OPERATIONAL && oplist.size() + 1 > mMaxOperationalRevisionCount) {
			if (!mAutoArchive) {
				throw new CucRevisionTooManyOperationalException(mMaxOperationalRevisionCount);
			}
			/* The oldest operational CUC is the first in the sorted list. */
			oldest = oplist.get(0);
		}
		
		/* Update the status in the CUC pool and then in the revision. */
		try {
			/* No update events are fired for deleted revisions. */
			if (!cuc.isDeleted()) {
				// isDeleted() reflects the old status here and the new status in the check below.
				// A change to DELETED therefore fires BEFORE_UPDATE but no AFTER_UPDATE; the
				// REMOVE events further down fire instead.
				mEventSupport.fireEvent(CucRevisionEvent.BEFORE_UPDATE, cuc);
			}
			// The pool is updated before the revision itself. If the pool refuses, the revision
			// keeps its old status and no AFTER event fires.
			if (!CucPool.getInstance().update(new CucRevisionBytes(cuc), cuc.getName(), new Revision(cuc.getRevision()), status, comment)) {
				return false;
			}
			if (!cuc.update(status, user, comment)) {
				return false;
			}
			if (!cuc.isDeleted()) {
				mEventSupport.fireEvent(CucRevisionEvent.AFTER_UPDATE, cuc);
			}
		} catch (EventException e) {
			LOG.log(LogCode.DBG_ERROR, e.getMessage());
			return false;
		}
		
		// The archive call re-enters this synchronized method on the same thread, so it gets a
		// fresh count and its own checks and events. Because Max is strictly greater than Min, the
		// minimum check there cannot block it: with Max 3, the count is at least 4 after the
		// change, and 4 - 1 = 3 > Min.
		if (oldest != null) {
			/* Archive the oldest OPERATIONAL revision. The outcome is logged
			 * and reported as a warning, but does not affect the result.
			 */
			boolean ok = update(oldest, Status.ARCHIVED, user, oldest.getComment());
			// The log code records whether the archive succeeded. The main update is reported as
			// successful either way.
			LOG.log(ok ? LogCode.SRV_1067 : LogCode.SRV_1068, mMaxOperationalRevisionCount, cuc.getName(), oldest.getRevision());
			/* Warn operator about the situation through the CUC Pool. */
			CucPool.getInstance().addWarning(new CucPoolWarning(ok 
					? CucPoolWarning.Type.PRJ_WARN_ARCHIVE_OLDEST 
					: CucPoolWarning.Type.PRJ_WARN_ARCHIVE_OLDEST_FAILED, 
					mMaxOperationalRevisionCount, oldest.getRevision()));
		}
		
		// Only the revision is removed from the in-memory list. The project entry and its last
		// revision number stay, so a project can remain with an empty list.
		if (cuc.isDeleted()) {
			/* Remove the CUC from the in-memory project collection. */
			CucRevisionList collection = mProjectMap.get(cuc.getName());
			if (collection != null) {
				try {
					mEventSupport.fireEvent(CucRevisionEvent.BEFORE_REMOVE, cuc);
					collection.remove(cuc);
					mEventSupport.fireEvent(CucRevisionEvent.AFTER_REMOVE, cuc);
				} catch (EventException e) {
					LOG.log(LogCode.DBG_ERROR, e.getMessage());
					return false;
				}
			}
		}
		return true;
	}

	/***************************************************************************
	 * Provides the name contained in the given archive bytes, as read by the
	 * store.
	 * 
	 * @param aArchiveBytes
	 *            the archive bytes.
	 * 
	 * @return the name contained in the bytes.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs while reading the archive.
	 */
	public String getNameFromArchive(byte[] aArchiveBytes) throws IOException {
		// This method is not synchronized; it reads only the given bytes through the store and
		// does not touch the project map.
		return mStore.getName(aArchiveBytes);
	}

	/***************************************************************************
	 * @return the number of CUC revisions in the store.
	 */
	public synchronized int size() {
		int size = 0;
		for (CucRevisionList collection : mProjectMap.values()) {
			size += collection.size();
		}
		return size;
	}

	/***************************************************************************
	 * @param status
	 *            the {@link Status}
	 * 
	 * @return the number of CUC revisions in the server that are in the given
	 *         {@link Status}.
	 */
	public synchronized int size(Status status) {
		int size = 0;
		for (CucRevisionList collection : mProjectMap.values()) {
			for (CucRevision revision : collection.getRevisions()) {
				if (revision.getStatus() == status) {
					size++;
				}
			}
		}
		return size;
	}

	/***************************************************************************
	 * @param name
	 *            the name of the Project.
	 * 
	 * @param status
	 *            the {@link Status}
	 * 
	 * @return the number of CUC revisions in the given Project that are in the
	 *         given {@link Status}.
	 */
	public synchronized int size(String name, Status status) {
		int size = 0;
		CucRevisionList collection = mProjectMap.get(name);
		if (collection != null) {
			for (CucRevision revision : collection.getRevisions()) {
				if (revision.getStatus() == status) {
					size++;
				}
			}
		}
		return size;
	}

	/***************************************************************************
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return String.format("%s contains %,d revision(s)", CucRevisionService.class.getSimpleName(), size());
	}

	/***************************************************************************
	 * Saves the project map to file.
	 * 
	 * @throws IOException
	 *             if an error occurs while writing to file.
	 */
	private synchronized void saveProjectMap() throws IOException {
		// Every project is written with its last revision number, including projects that no
		// longer have revisions.
		List<CucRevisionStore.Project> projects = new ArrayList<CucRevisionStore.Project>();
		for (Map.Entry<String, CucRevisionList> entry : mProjectMap.entrySet()) {
			projects.add(new CucRevisionStore.Project(entry.getKey(), entry.getValue().getLastRevision()));
		}
		mStore.saveConfiguration(projects);
	}

	/***************************************************************************
	 * Loads the project map from file.
	 * 
	 * @throws IOException
	 *             if an error occurs while reading from file.
	 */
	private synchronized void loadProjectMap() throws IOException {
		List<CucRevisionStore.Project> projects = mStore.loadConfiguration();
		// Each project starts with an empty list and its recorded last revision number.
		// loadRevisions() then fills the lists.
		mProjectMap.clear();
		for (CucRevisionStore.Project project : projects) {
			mProjectMap.put(project.getName(), new CucRevisionList(project.getLastRevision()));
		}
	}

	/***************************************************************************
	 * Loads existing CUC revisions from file.
	 * 
	 * @throws ConfigurationException
	 *             if a revision file has an invalid status or does not match
	 *             the project map.
	 * 
	 * @throws IOException
	 *             if an error occurs while reading from file.
	 */
	private synchronized void loadRevisions() throws ConfigurationException, IOException {
		FilenameFilter filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File file, String filename) {
				// The length check rejects a file named just ".rsx". The extension is matched
				// without regard to case.
				return filename.length() > 4 && filename.toLowerCase().endsWith(".rsx");
			}
		};
		// Only these four status directories are scanned, so no DELETED revision is loaded. The
		// assertion in start() depends on this.
		for (File directory : mStore.getDirectories(Status.CHALLENGER, Status.RFP, Status.OPERATIONAL, Status.ARCHIVED)) {
			String[] filenames = directory.list(filenameFilter);
			if (filenames != null && filenames.length > 0) {

				// Filenames are sorted so that IDs are assigned in a repeatable order within each
				// directory. The project lists are re-sorted by natural order at the end of the
				// load.
				Arrays.sort(filenames);
				for (String filename : filenames) {
					ObjectInputStream stream = new ObjectInputStream(new FileInputStream(new File(directory, filename)));
					try {
						CucRevision revision = new CucRevision(mStore, stream);
						// DELETED and UNKNOWN revisions must never be on disk. One such file
						// aborts the whole startup.
						if (revision.getStatus() == Status.DELETED || revision.getStatus() == Status.UNKNOWN) {
							throw new ConfigurationException("Could not load " + filename + ": invalid status '" + revision.getStatus() + "'");
						}
						CucRevisionList collection = mProjectMap.get(revision.getName());
						if (collection == null) {
							throw new ConfigurationException("Could not load " + mStore.getXmlConfigFile()	+ ": missing Project '" + revision.getName() + "' but found " + revision + " (" + filename + ")");
						} else if (collection.getLastRevision() < revision.getRevision()) {
							throw new ConfigurationException("Could not load " + mStore.getXmlConfigFile() + ": LastRevision = '" + collection.getLastRevision() + "' for Project '" + revision.getName() + "' but found " + revision + " (" + filename + ")");
						}
						addRevision(revision);
					} catch (EOFException e) {
						// A truncated file stops the load. The constructor turns this IOException
						// into a ConfigurationException.
						throw new IOException("Unexpected EOF while reading " + filename, e);
					} catch (ClassNotFoundException e) {
						// A revision whose class cannot be resolved is logged and skipped, and
						// loading goes on with the next file.
						LOG.log(LogCode.DBG_FATAL, SysTool.getStackTrace(e));
					} finally {
						stream.close();
					}
				}
			}
		}
		sortRevisions();
	}

	/***************************************************************************
	 * Adds a new revision to the collection. If the collection for the project
	 * doesn't exist, it is created and the revision added.
	 * 
	 * @param revision
	 *            the revision to add.
	 */
	private synchronized void addRevision(CucRevision revision) {
		/* Get the collection for the given CUC. */
		CucRevisionList collection = mProjectMap.get(revision.getName());
		if (collection == null) {
			/* If it wasn't already created, create it. */
			collection = new CucRevisionList();
			mProjectMap.put(revision.getName(), collection);
		}
		/* Add the new revision to the collection. */
		collection.add(revision);
		/* Set the revision ID to the next available number. */
		mUniqueId++;
		// IDs are assigned in memory only and are not saved. They run 1, 2, 3 in load or add order
		// and restart after terminate(), so an ID is valid only while this service is running.
		revision.setId(mUniqueId);
	}

	/***************************************************************************
	 * Sorts the revisions for each Project.
	 */
	private synchronized void sortRevisions() {
		for (CucRevisionList collection : mProjectMap.values()) {
			collection.sort();
		}
	}

	/***************************************************************************
	 * Collection of revisions for one Project. 
	 */
	private static final class CucRevisionList {
		/**
		 * List of CUC revisions.
		 */
		private final List<CucRevision> mCucRevisions = new ArrayList<CucRevision>();

		/**
		 * The last CUC revision number.
		 */
		private int mLastCucRevision = 0;

		/***********************************************************************
		 * Creates an empty list of CucRevisions.
		 */
		private CucRevisionList() {
		}

		/***********************************************************************
		 * Creates an empty list of CucRevisions, but with a known last revision
		 * number.
		 */
		private CucRevisionList(int lastCucRevision) {
			mLastCucRevision = lastCucRevision;
		}

		/***********************************************************************
		 * Adds the revision and raises the last revision number if needed.
		 * 
		 * @param revision
		 *            the revision to add.
		 */
		private synchronized void add(CucRevision revision) {
			mCucRevisions.add(revision);
			// The last revision number only rises. A revision loaded or added with a lower number
			// leaves it unchanged.
			if (revision.getRevision() > mLastCucRevision) {
				mLastCucRevision = revision.getRevision();
			}
		}

		/***********************************************************************
		 * @param revision
		 *            the revision to remove.
		 * 
		 * @return {@code true} if revision was in the collection
		 */
		private synchronized boolean remove(CucRevision revision) {
			return mCucRevisions.remove(revision);
		}

		/***********************************************************************
		 * @return the number of CucRevisions in the collection.
		 */
		private synchronized int size() {
			return mCucRevisions.size();
		}

		/***********************************************************************
		 * Sorts the collection in the natural order of the revisions.
		 */
		private synchronized void sort() {
			Collections.sort(mCucRevisions);
		}

		/***********************************************************************
		 * @return the last CUC revision.
		 */
		private synchronized int getLastRevision() {
			return mLastCucRevision;
		}

		/***********************************************************************
		 * @return a snapshot collection of the revisions.
		 */
		private synchronized List<CucRevision> getRevisions() {
			// A copy is returned, so callers can iterate it while the project is changed
			// concurrently.
			return new ArrayList<CucRevision>(mCucRevisions);
		}

		/***********************************************************************
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "last revision = " + mLastCucRevision + "; number of revisions = " + mCucRevisions.size();
		}

	}

	static {
		Set<Status> statusSet = new HashSet<Status>();
		statusSet.add(Status.OPERATIONAL);
		// The set is made unmodifiable because it is shared by every call to update().
		STATUS_SET_OPERATIONAL = Collections.unmodifiableSet(statusSet);
	}
}
