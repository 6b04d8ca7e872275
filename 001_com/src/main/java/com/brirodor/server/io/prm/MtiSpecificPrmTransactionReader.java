package com.brirodor.server.io.prm;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.common.AbstractTransactionReader;
import com.brirodor.server.io.common.SequenceTransactionReader;
import com.brirodor.server.io.message.MessageLengthTransactionReader;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a message that is based on an MTI-specific (Message Type Indication-specific) PRM
 * definition. This class keeps track of a filler and a configurable list of user data fields.
 * User data fields are of Java type {@link String} by default and stored in the transaction
 * with their key name in the user data section of the PRM file.
 * <p>
 * The syntax of the version of the PRM proprietary format implemented by this set of classes is
 * documented in {@link AdaptivePrmTransactionReader}.
 */
class MtiSpecificPrmTransactionReader extends AbstractTransactionReader {

  private static final String CFG_PROJECT      = "Project";
  private static final String CFG_NO_RESPONSE  = "NoResponse";
  private static final String CFG_TRIM         = "Trim";
  private static final String CFG_FILLER                      = "Filler";
  private static final String CFG_USER_DATA_LENGTH_PREFIX_SIZE     = "UserDataLengthPrefixSize";
  private static final String CFG_USER_DATA_LENGTH_PREFIX_INCLUDED = "UserDataLengthPrefixIncluded";
  
  private static final String SECTION_USER_DATA               = "UserData";

  private final String mProjectName;
  private final String mProjectVariable;
  private final boolean mNoResponse;
  private TransactionReader mFillerReader;
  private TransactionReader mUserDataReader;

  /**
   * Constructs a MTI transaction reader instance based on the provided configuration. If
   * <tt>mtiSpecificPrm</tt> is <tt>false</tt> then this MTI-specific PRM field reader will not
   * be fully constructed and cannot be used for reading operations.
   * 
   * @param configuration the configuration that contains the configuration information for the
   *                      filler and user data fields
   * @param mtiSpecificPrm indicates if this transaction reader is really used or only used to
   *                       idle during the processing of additional unknown sections in a
   *                       {@link AdaptivePrmTransactionReader}
   * 
   * @throws ConfigurationException if the configuration document contains invalid or missing
   *                      keys and/or values
   */
  MtiSpecificPrmTransactionReader(Configuration configuration, boolean mtiSpecificPrm)
                                                                    throws ConfigurationException {
    // Project details are required only for a real MTI-specific PRM. An idle reader leaves project
    // name, project variable and NoResponse unset.
    String projectDetails[] =
        mtiSpecificPrm ? configuration.getTrimmedRequiredCsvValues(CFG_PROJECT) : null;
    mProjectName = mtiSpecificPrm ? projectDetails[0] : null;
    if (mProjectName != null) {
      registerProject(mProjectName);
    }
    // An optional second Project value names the transaction variable that receives the project
    // name.
    mProjectVariable =
        mtiSpecificPrm && projectDetails.length > 1 ? projectDetails[1] : null;
    mNoResponse = mtiSpecificPrm ? configuration.getValue(CFG_NO_RESPONSE, false) : false;
    // Trim, Filler and the UserData section are read even for an idle reader, so they must be
    // valid in either case.
    boolean trim = configuration.getValue(CFG_TRIM, false);

    // The first Filler value is passed where user data entries pass their definition. The optional
    // second is passed where they pass their name, and null is used if it is absent. Without a
    // Filler setting there is no filler reader.
    String defFiller[] = configuration.getTrimmedCsvValues(CFG_FILLER);
    try {
      mFillerReader = defFiller.length > 0 ? new PrmFieldTransactionReader(
          defFiller.length > 1 ? defFiller[1] : null, defFiller[0], trim) : null;
    } catch (IllegalArgumentException e) {
      throw new ConfigurationException("invalid " + configuration.getParameter(CFG_FILLER)
          + ": " + e.getMessage());
    }

    int userDataPrefixSize      = configuration.getValue(CFG_USER_DATA_LENGTH_PREFIX_SIZE, 0);
    if (userDataPrefixSize < 0) {
      throw new ConfigurationException("invalid " + configuration.getParameter(CFG_USER_DATA_LENGTH_PREFIX_SIZE) + ": " + userDataPrefixSize);
    }
    boolean userDataPrefixIncluded  = configuration.getValue(CFG_USER_DATA_LENGTH_PREFIX_INCLUDED, false);
    Configuration userDataFields = Configuration.valueOf(configuration.getProfile(),
                                                                       SECTION_USER_DATA);
    // There is one field reader per UserData entry, and fields are read in the order getKeys
    // returns them.
    TransactionReader userDataReaders[] = new TransactionReader[userDataFields.getEntryCount()];
    int i = 0;
    for (String fieldName : userDataFields.getKeys()) {
      String fieldDetails[] = userDataFields.getTrimmedRequiredCsvValues(fieldName);
      try {
        // Only the first CSV value of each entry is used here.
        userDataReaders[i++] = new PrmFieldTransactionReader(fieldName, fieldDetails[0], trim);
      } catch (IllegalArgumentException e) {
        throw new ConfigurationException("invalid " + userDataFields.getParameter(fieldName)
            + ": " + e.getMessage());
      }
    }
    // User data has its own length prefix. With UserDataLengthPrefixSize 0 it is read without one,
    // and a data format error there cannot be recovered from.
    mUserDataReader = new MessageLengthTransactionReader(configuration,
        userDataPrefixSize, userDataPrefixIncluded, new SequenceTransactionReader(userDataReaders));

    if (mFillerReader != null) registerChild(mFillerReader);
    registerChild(mUserDataReader);
    
    setCharset("ISO-8859-1");  // PRM is in ASCII
  }

  /** {@inheritDoc} */
  @Override
  public TransactionReader copy() {
    MtiSpecificPrmTransactionReader copy = (MtiSpecificPrmTransactionReader) super.copy();
    // A copy gets its own child readers, registered with the copy.
    copy.mFillerReader   = mFillerReader   == null ? null : this.mFillerReader.copy();
    copy.mUserDataReader = this.mUserDataReader.copy();
    if (copy.mFillerReader != null) copy.registerChild(copy.mFillerReader);
    copy.registerChild(copy.mUserDataReader);
    return copy;
  }

  @Override
  public void read(InputStream in, Transaction transaction)
      throws DataFormatException, IOException {
    // Transaction metadata is set before any byte is read, so it is present even if reading fails.
    if (mProjectName != null) {
      transaction.setProjectName(mProjectName);
    }
    if (mProjectVariable != null) {
      transaction.set(mProjectVariable, mProjectName);
    }
    if (mNoResponse) {
      transaction.setProperty(CFG_NO_RESPONSE, Boolean.TRUE);
    }
    // The filler precedes user data on the wire.
    if (mFillerReader != null) {
      mFillerReader.read(in, transaction);
    }
    mUserDataReader.read(in, transaction);
  }
}
