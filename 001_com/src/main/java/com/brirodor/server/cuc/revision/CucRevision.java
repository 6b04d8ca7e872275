package com.brirodor.server.cuc.revision;

import com.elsatra.common.FileManagementException;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.TrxData;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * An instance of {@code CucRevision} corresponds to a revision of a
 * client use case (CUC). It contains a CUC name, file and
 * additional meta data, and corresponds to a properties file and a zip in a CUC
 * revision directory in the file system. A {@code CucRevision} object may or
 * may not be persistently stored in a database.
 */
public class CucRevision implements Comparable<CucRevision> {

    /**
     * Status transitions and move failures in update() are logged here.
     */
    private static final Logger LOG = Logger.getLogger(CucRevision.class);

    /** CUC version */
    private static final String PROPERTY_VERSION = "Version";

    /** Revision id (database primary key) */
    private static final String PROPERTY_ID = "Id";

    /** CUC name */
    private static final String PROPERTY_NAME = "Name";

    /** Revision */
    public static final String PROPERTY_REVISION = "Revision";

    /** Status */
    public static final String PROPERTY_STATUS = "Status";

    /** Creator of this revision */
    public static final String PROPERTY_LAST_BY = "LastBy";

    /** Creation date */
    public static final String PROPERTY_LAST_ON = "LastOn";

    /** Creator of RfP */
    public static final String PROPERTY_RFP_BY = "RfPBy";

    /** Date set to RfP */
    public static final String PROPERTY_RFP_ON = "RfPOn";

    /** Id of operational confirmer */
    public static final String PROPERTY_CONFIRMED_BY = "ConfirmedBy";

    /** Date set to operational */
    public static final String PROPERTY_CONFIRMED_ON = "ConfirmedOn";

    /** Id of retiree */
    public static final String PROPERTY_RETIRED_BY = "RetiredBy";

    /** Date set to archived or deleted */
    public static final String PROPERTY_RETIRED_ON = "RetiredOn";

    /** CUC revision simulation title */
    public static final String PROPERTY_SIM_TITLE = "Simulation";

    /** CUC revision simulation E-Mail address */
    public static final String PROPERTY_SIM_EMAIL = "Email";

    /** CUC revision simulation timestamp */
    public static final String PROPERTY_SIM_TIMESTAMP = "Timestamp";

    /** CUC revision simulation result key */
    public static final String PROPERTY_SIM_RESULT = "Result";

    /** Change Comment */
    public static final String PROPERTY_COMMENT = "Comment";

    /** Client release of CUC revision */
    private static final String PROPERTY_RELEASE = "ClientRelease";

    /** Client license number of CUC revision */
    private static final String PROPERTY_LIC_NUMBER = "ClientLicenseNumber";

    /** CUC version of CUC revision */
    private static final String PROPERTY_CUC_VERSION = "CucVersion";

    /** Current version of the properties format */
    private static final int CURRENT_VERSION = 2;

    private final CucRevisionStore mStore;

    /** CUC name */
    private final String mName;

    /** CUC revision */
    private final int mRevision;

    /** Status of the CUC revision */
    private Status mStatus;

    /** CUC version in client, may be 0 if not applicable */
    private int mCucVersion;

    /** User that created or last status change for this CUC revision */
    private final TrxData mLastChange;

    /** Set to RfP properties, or {@code null} if not set to RfP so far */
    private TrxData mRfP;

    /** Properties set to {@code Status.OPERATIONAL}, or {@code null} if confirmation pending */
    private TrxData mConfirmed;

    /** Properties set to {@code Status.ARCHIVED} or {@code Status.DELETED}, or {@code null} if status never retired */
    private TrxData mRetired;

    /** E-Mail Title property */
    private String mSimTitle;

    /** E-Mail address for simulation */
    private String mSimEmail;

    /** Time stamp, when simulation was initiated */
    private String mSimTimestamp;

    /** Simulation result (for client) */
    private String mSimResult;

    /** Change Comment */
    private String mComment;

    /** [Optional] Release number of client */
    private String mClientRelease;

    /** [Optional] License number of client */
    private String mClientLicNumber;

    /** Flag if deleted */
    private boolean mIsDeleted;

    /** Flag if _currently_ at least one simulation run exists (transient) */
    private transient boolean mHasRunningSimulation;

    /**
     * Version of the properties file format. When an instance is loaded from a
     * file, the version of that file is stored here, even if {@code !=
     * CURRENT_VERSION}. When an instance is stored to a properties file again,
     * it will have the {@code CURRENT_VERSION}.
     */
    private int mVersion;

    /** Unique id (database row id) */
    private long mId;

    /**
     * Constructor for a {@code CucRevision}, which is stored in persistent
     * memory.
     *
     * @param store
     * @param cucName CUC name
     * @param cucRevision CUC revision
     * @param bytes file content
     * @param user id of user who created this CUC revision
     * @param properties user-supplied E-Mail properties for this CUC revision; may be {@code null}
     */
    public CucRevision(CucRevisionStore store,
                       String cucName,
                       int cucRevision,
                       byte[] bytes,
                       String user,
                       String message,
                       Properties properties) {
        super();

        // A null name, a revision of zero or less, or null bytes is rejected before any file is
        // written.
        if ((cucName == null) || (cucRevision <= 0) || (bytes == null)) {
            throw new IllegalArgumentException();
        }
        // A new revision always starts at the current format version. Its id stays 0 until setId
        // assigns the database row id.
        mVersion = CURRENT_VERSION;
        mId = 0;

        // Every new revision starts as CHALLENGER, so its zip and meta file are written to the
        // CHALLENGER location.
        mStatus = Status.CHALLENGER;
        mCucVersion = 0;

        mRfP = null;
        mConfirmed = null;
        mRetired = null;

        mStore = store;
        mName = cucName;
        mRevision = cucRevision;
        mLastChange = new TrxData(user);
        mComment = message;

        // Without properties the simulation fields are empty strings. With properties, a missing
        // key leaves the field null.
        mSimTitle = "";
        mSimEmail = "";
        mSimTimestamp= "";
        mSimResult = "";
        mClientRelease = null;
        mClientLicNumber = null;

        if (properties != null) {
            mSimTitle = properties.getProperty(CucRevision.PROPERTY_SIM_TITLE);
            mSimEmail = properties.getProperty(CucRevision.PROPERTY_SIM_EMAIL);
            mSimTimestamp = properties.getProperty(CucRevision.PROPERTY_SIM_TIMESTAMP);
            mSimResult = properties.getProperty(CucRevision.PROPERTY_SIM_RESULT);
            mClientRelease = properties.getProperty(CucRevision.PROPERTY_RELEASE);
            mClientLicNumber = properties.getProperty(CucRevision.PROPERTY_LIC_NUMBER);
            // A missing CucVersion key gives 0. A non-numeric value makes Integer.parseInt throw
            // NumberFormatException out of this constructor.
            mCucVersion = (properties.get(CucRevision.PROPERTY_CUC_VERSION) == null ? 0 : Integer.parseInt(properties.getProperty(CucRevision.PROPERTY_CUC_VERSION)));
        }

        // The zip is written first, then the meta file. Either IOException is rethrown unchecked,
        // so callers need not declare it.
        try {
            mStore.writeZipFile(mStatus, mName, mRevision, bytes);
            save();
        }
        catch (IOException ex) {
            throw new IllegalStateException("could not write files: " + ex.getMessage());
        }
    }

    /**
     * Constructor for a {@code CucRevision}, which can be read from an input
     * stream.
     *
     * @param store
     * @param input input
     * @throws java.io.IOException on I/O error
     */
    public CucRevision(CucRevisionStore store, ObjectInput input) throws IOException, ClassNotFoundException {
        super();

        mStore = store;

        // The read order must match writeExternal field for field. The version comes first because
        // it decides whether the simulation fields follow.
        mVersion = input.readInt();
        mName = (String) input.readObject();
        mRevision = input.readInt();
        // Status is stored as its int value.
        mStatus = Status.get(input.readInt());
        mCucVersion = input.readInt();

        // Any of the four TrxData entries may be null.
        mLastChange = TrxData.readExternalNullable(input);
        mRfP = TrxData.readExternalNullable(input);
        mConfirmed = TrxData.readExternalNullable(input);
        mRetired = TrxData.readExternalNullable(input);

        mComment = (String) input.readObject();
        mClientRelease = (String) input.readObject();
        mClientLicNumber = (String) input.readObject();

        // Version 1 streams end after the license number. Id and the deleted flag are never in the
        // stream, so they start as 0 and false.
        if (mVersion > 1) {
            mSimTitle = (String) input.readObject();
            mSimEmail = (String) input.readObject();
            mSimTimestamp = (String) input.readObject();
            mSimResult = (String) input.readObject();
        } else {
            // version 1 carries no simulation properties
            mSimTitle = "";
            mSimEmail = "";
            mSimTimestamp = "";
            mSimResult = "";
        }
    }

    /**
     * Writes this {@code CucRevision} to an instance of {@link ObjectOutput}.
     *
     * @param output output
     * @throws IOException on I/O error
     */
    public synchronized void writeExternal(ObjectOutput output) throws IOException {
        // Current version:
        if (mVersion != CURRENT_VERSION) {
            // Writing always produces the current layout, so the version is raised to match. A
            // revision loaded from version 1 reports version 2 after its first write.
            mVersion = CURRENT_VERSION;
        }
        // This order is the format contract with the reading constructor. Adding a field needs a
        // new CURRENT_VERSION and a matching branch there.
        output.writeInt(mVersion);
        output.writeObject(mName);
        output.writeInt(mRevision);
        output.writeInt(mStatus.getValue());
        output.writeInt(mCucVersion);

        TrxData.writeExternalNullable(output, mLastChange);
        TrxData.writeExternalNullable(output, mRfP);
        TrxData.writeExternalNullable(output, mConfirmed);
        TrxData.writeExternalNullable(output, mRetired);

        output.writeObject(mComment);
        output.writeObject(mClientRelease);
        output.writeObject(mClientLicNumber);
        output.writeObject(mSimTitle);
        output.writeObject(mSimEmail);
        output.writeObject(mSimTimestamp);
        output.writeObject(mSimResult);
    }

    /**
     * Saves this {@code CucRevision} to a file.
     *
     * @throws IOException on I/O error
     */
    public synchronized void save() throws IOException {
        // The meta file location depends on the current status. After mStatus changes, save()
        // writes to the new status's location.
        File metaFile = this.mStore.getMetaFile(this.mStatus, this.mName, this.mRevision);
        // The stream is closed in finally even when writing fails.
        FileOutputStream fileOutput = new FileOutputStream(metaFile);
        ObjectOutputStream output;
        try {
            output = new ObjectOutputStream(fileOutput);
        } catch (IOException ex) {
            fileOutput.close();
            throw ex;
        }
        try {
            writeExternal(output);
        }
        finally {
            output.close();
        }
    }

    /**
     * Updates the status for this CUC revision.
     *
     * @param status new status
     * @param user id of user who made the change
     * @return {@code true} if the status could be updated
     */
    public synchronized boolean update(Status status, String user, String message) {
        Status oldStatus = this.mStatus;
        TrxData oldRfP = this.mRfP;
        TrxData oldConfirmed = this.mConfirmed;
        TrxData oldRetired = this.mRetired;
        String oldComment = this.mComment;
        boolean oldIsDeleted = this.mIsDeleted;

        // An invalid transition is rejected before any file is touched.
        if (!Status.isValidChange(oldStatus, status)) {
            LOG.log(LogCode.DBG_ERROR, "invalid status change: " + oldStatus + " => " + status);
            return false;
        }
        try {
            // Files move first. If the move fails, no field of this object has changed yet.
            mStore.move(mName, mRevision, oldStatus, status); // file and directory (including zip file as "open" file handle)
        } catch (IOException e) {
            LOG.log(LogCode.DBG_ERROR, e.getMessage());
            return false;
        }
        // Revision History feature
        if (oldStatus == Status.CHALLENGER && status == Status.RFP) {
            this.mRfP = new TrxData(user);
        } else if (oldStatus == Status.RFP && status == Status.CHALLENGER){
            this.mRfP = null;
        } else if (oldStatus == Status.RFP && status == Status.OPERATIONAL) {
            this.mConfirmed = new TrxData(user);
        } else if (status == Status.ARCHIVED || status == Status.DELETED) {
            this.mRetired = new TrxData(user);
        }
        // This runs while mStatus still holds the old status. With user null and both flags true,
        // the comment is replaced only when leaving CHALLENGER or RFP.
        if (isSetCommentAllowed(null, true, true)) {
            this.mComment = message;
        }
        // The status must be set before save() so the meta file goes to the new status's location.
        this.mStatus = status;
        try {
            save(); // meta properties file
            // The old-location meta file is removed only after the new one is written. The result
            // of delete() is ignored.
            File metaFile = this.mStore.getMetaFile(oldStatus, this.mName, this.mRevision);
            if (metaFile != null) {
                metaFile.delete(); // TBD - improve: rollback move operation if deletion fails?
            }
            // The deleted flag is always set. The files are physically removed only when the
            // store's mRsxDeletion is set.
            if (status == Status.DELETED) {
                this.mIsDeleted = true;
                if (mStore.mRsxDeletion) {
                    this.mStore.delete(status, this.mName, this.mRevision); // file and directory physically (i.e. REMOVED from repository filesystem and not only marked as DELETED=mIsDeleted)
                }
            }
        }
        catch (IOException ex) {
            LOG.log(LogCode.DBG_ERROR, ex.getMessage());
            // On failure the files are moved back to the old status location and false is
            // returned.
            try {
                mStore.move(mName, mRevision, status, oldStatus);
            } catch (IOException ex2) {
                LOG.log(LogCode.DBG_ERROR, ex2.getMessage()); // This is really bad!
            }
            this.mStatus = oldStatus;
            this.mRfP = oldRfP;
            this.mConfirmed = oldConfirmed;
            this.mRetired = oldRetired;
            this.mComment = oldComment;
            this.mIsDeleted = oldIsDeleted;
            return false;
        }

        return true;
    }

    /**
     * @return {@code true} if a change comment may be set for this {@code CucRevision}
     */
    public synchronized boolean isSetCommentAllowed(String user, boolean all, boolean own) {
        // The creator of the RfP gains the own permission when the store's mDeclineOwn is set.
        if (this.mRfP != null && user != null && this.mRfP.isBy(user)) {
            own |= this.mStore.mDeclineOwn; // owner of RfP is allowed to decline if mDeclineOwn is true
        }
        // all permits CHALLENGER and own permits RFP. Every other status never allows a comment.
        return (all && this.mStatus == Status.CHALLENGER) || (own && this.mStatus == Status.RFP);
    }

    /**
     * @return attributes for this {@code CucRevision}
     */
    public synchronized Properties getProperties() {
        Properties properties = new Properties();
        // All values are strings. Null fields below are left out because Properties rejects null
        // values.
        properties.setProperty(PROPERTY_ID, "" + mId);
        properties.setProperty(PROPERTY_NAME, "" + mName);
        properties.setProperty(PROPERTY_REVISION, "" + mRevision);
        properties.setProperty(PROPERTY_STATUS, mStatus.toString());
        // The "Version" key carries the CUC version in the client, not the properties format
        // version.
        properties.setProperty(PROPERTY_VERSION, "" + mCucVersion);

        if (mLastChange != null) {
            if (mLastChange.getBy() != null) {
                properties.setProperty(PROPERTY_LAST_BY, mLastChange.getBy());
            }
            if (mLastChange.getOn() != null) {
                properties.setProperty(PROPERTY_LAST_ON, mLastChange.getOn());
            }
        }
        if (mRfP != null) {
            if (mRfP.getBy() != null) {
                properties.setProperty(PROPERTY_RFP_BY, mRfP.getBy());
            }
            if (mRfP.getOn() != null) {
                properties.setProperty(PROPERTY_RFP_ON, mRfP.getOn());
            }
        }
        if (mConfirmed != null) {
            if (mConfirmed.getBy() != null) {
                properties.setProperty(PROPERTY_CONFIRMED_BY, mConfirmed.getBy());
            }
            if (mConfirmed.getOn() != null) {
                properties.setProperty(PROPERTY_CONFIRMED_ON, mConfirmed.getOn());
            }
        }
        if (mRetired != null) {
            if (mRetired.getBy() != null) {
                properties.setProperty(PROPERTY_RETIRED_BY, mRetired.getBy());
            }
            if (mRetired.getOn() != null) {
                properties.setProperty(PROPERTY_RETIRED_ON, mRetired.getOn());
            }
        }
        if (mSimTitle != null) {
            properties.setProperty(PROPERTY_SIM_TITLE, mSimTitle);
        }
        if (mSimEmail != null) {
            properties.setProperty(PROPERTY_SIM_EMAIL, mSimEmail);
        }
        if (mSimTimestamp != null) {
            properties.setProperty(PROPERTY_SIM_TIMESTAMP, mSimTimestamp);
        }
        if (mSimResult != null) {
            properties.setProperty(PROPERTY_SIM_RESULT, mSimResult);
        }
        if (mComment != null) {
            properties.setProperty(PROPERTY_COMMENT, mComment);
        }
        if (mClientRelease != null) {
            properties.setProperty(PROPERTY_RELEASE, mClientRelease);
        }
        if (mClientLicNumber != null) {
            properties.setProperty(PROPERTY_LIC_NUMBER, mClientLicNumber);
        }

        return properties;
    }

    /**
     * @return name of status of this {@code CucRevision}
     */
    public synchronized String getStatusName() {
        return mStatus.toString();
    }

    /**
     * @return unique id (database row id)
     */
    public synchronized long getId() {
        return mId;
    }

    public synchronized void setId(long id) {
        mId = id;
    }

    /**
     * @return CUC name
     */
    public synchronized String getName() {
        return mName;
    }

    /**
     * @return CUC revision
     */
    public synchronized int getRevision() {
        return mRevision;
    }

    /**
     * @return CUC status
     */
    public synchronized Status getStatus() {
        return mStatus;
    }

    /**
     * @return last change
     */
    public synchronized TrxData getLastChange() {
        return mLastChange;
    }

    /**
     * @return set to RfP properties, or {@code null} if not set to RfP so far
     */
    public synchronized TrxData getRfP() {
        return mRfP;
    }

    /**
     * @return set to {@code Status.OPERATIONAL} properties, or {@code null} if not confirmed so far
     */
    public synchronized TrxData getConfirmed() {
        return mConfirmed;
    }

    /**
     * @return set to {@code Status.ARCHIVED} or {@code Status.DELETED} properties, or {@code null} if neither archived nor deleted
     */
    public synchronized TrxData getRetired() {
        return mRetired;
    }

    /**
     * @return {@code true} if this is a deleted {@code CucRevision}
     */
    public synchronized boolean isDeleted() {
        return mIsDeleted;
    }

    /**
     * @return E-Mail simulation title property
     */
    public synchronized String getSimTitle() {
        return mSimTitle;
    }

    public synchronized void setSimTitle(String title) {
        mSimTitle = title;
    }

    /**
     * @return E-Mail simulation address property
     */
    public synchronized String getSimEmail() {
        return mSimEmail;
    }

    public synchronized void setSimEmail(String email) {
        mSimEmail = email;
    }

    /**
     * @return E-Mail simulation timestamp
     */
    public synchronized String getSimTimestamp() {
        return mSimTimestamp;
    }

    public synchronized void setSimTimestamp(String timestamp) {
        mSimTimestamp = timestamp;
    }

    /**
     * @return E-Mail simulation result
     */
    public synchronized String getSimResult() {
        return mSimResult;
    }

    public synchronized void setSimResult(String result) {
        mSimResult = result;
    }

    /**
     * @return Comment for this CUC revision
     */
    public synchronized String getComment() {
        return mComment;
    }

    public synchronized void setComment(String comment) {
        mComment = comment;
    }

    /**
     * @return {@code true} if and only if one ore more simulations for this {@code CucRevision} are running
     */
    public synchronized boolean hasRunningSimulation() {
        return mHasRunningSimulation;
    }

    public synchronized void setRunningSimulation(boolean running) {
        mHasRunningSimulation = running;
    }

    public boolean isArchiveOwnEnabled() {
        return this.mStore.mArchiveOwn;
    }

    public boolean isDeleteOwnEnabled() {
        return this.mStore.mDeleteOwn;
    }

    public boolean isDeclineOwnEnabled() {
        return this.mStore.mDeclineOwn;
    }

    public boolean isPeerConfirmationEnabled() {
        return this.mStore.mPeerConfirmation;
    }

    /**
     * \brief Reads zip file into byte array.
     */
    public synchronized byte[] getBytes() throws IOException {
        // The zip is looked up by the current status, so after update() the new location is read.
        return this.mStore.getBytes(this.mStatus, this.mName, this.mRevision);
    }

    /**
     * \brief Reads the document contained in the zip into byte array.
     */
    public synchronized byte[] getDoc() throws IOException {
        return this.mStore.getDoc(this.mStatus, this.mName, this.mRevision);
    }

    /**
     * \brief Returns the zip file of this CUC revision.
     */
    public synchronized File getZipFile() throws FileManagementException {
        return this.mStore.getZipFile(this.mStatus, this.mName, this.mRevision);
    }

    /**
     * Compares against another {@link CucRevision} by name, revision and status.
     *
     * @param cucRevision {@link CucRevision} object to compare against
     * @return a negative value, zero, or a positive value, if this {@link CucRevision} is less, equal or
     *         greater than the specified {@link CucRevision} {@code cucRevision}
     */
    @Override
    public int compareTo(CucRevision cucRevision) {
        // A null name sorts before a non-null one. Ties are broken by revision, then by status
        // value.
        int comparision = (mName == null) ? ((cucRevision.mName == null) ? 0 : -1) : mName.compareTo(cucRevision.mName);
        if (comparision == 0) {
            comparision = mRevision - cucRevision.mRevision;
            if (comparision == 0) {
                comparision = this.getStatus().getValue() - cucRevision.getStatus().getValue();
            }
        }

        return comparision;
    }

    /**
     * Compares against a {@code Object}.
     *
     * @param obj {@code Object} to compare against
     * @return {@code true}, if this {@code CucRevision} object is equal to the other
     *         {@code Object} {@code obj}
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses name, revision and status only, matching compareTo. Id and the other
        // metadata are ignored.
        return (obj instanceof CucRevision) && (compareTo((CucRevision) obj) == 0);
    }

    /**
     * Returns a hash code value for this {@code CucRevision} object, based on
     * CUC name, revision and status.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        // Same three fields as compareTo, so equal revisions hash alike.
        int result = 17;
        result = 31 * result + ((mName == null) ? 0 : mName.hashCode());
        result = 31 * result + mRevision;
        result = 31 * result + this.getStatus().getValue();

        return result;
    }

    /**
     * @return String representation of {@code CucRevision}
     */
    @Override
    public String toString() {
        // Status is not shown, so revisions differing only in status print alike.
        return mName + " (" + mRevision + ")";
    }
}
