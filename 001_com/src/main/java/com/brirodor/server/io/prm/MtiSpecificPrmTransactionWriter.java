package com.brirodor.server.io.prm;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.common.AbstractTransactionOutputStreamWriter;
import com.brirodor.server.io.common.SequenceTransactionWriter;
import com.brirodor.server.io.message.MessageLengthTransactionWriter;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a message that is based on an MTI-specific (Message Type Indication-specific) PRM
 * definition. This class keeps track of a filler and a configurable list of user data fields.
 * User data fields are configured with their key name in the user data section of the PRM file.
 * <p>
 * The syntax of the version of the PRM proprietary format implemented by this set of classes is
 * documented in {@link AdaptivePrmTransactionReader}.
 */
class MtiSpecificPrmTransactionWriter extends AbstractTransactionOutputStreamWriter {

  private static final String CFG_NO_RESPONSE  = "NoResponse";
  private static final String CFG_FILLER                      = "Filler";
  private static final String CFG_USER_DATA_LENGTH_PREFIX_SIZE     = "UserDataLengthPrefixSize";
  private static final String CFG_USER_DATA_LENGTH_PREFIX_INCLUDED = "UserDataLengthPrefixIncluded";
  private static final String SECTION_USER_DATA               = "UserData";

  private final boolean mNoResponse;
  /** field writer for the filler attribute */
  private TransactionWriter mFillerWriter;
  private TransactionWriter mUserDataWriter;

  /**
   * Constructs a MTI transaction writer instance based on the provided configuration. If
   * <tt>mtiSpecificPrm</tt> is <tt>false</tt> then this MTI-specific PRM field writer will not be
   * fully constructed and cannot be used for writing operations.
   * 
   * @param configuration the configuration that contains the configuration information for the filler
   *                      and user data fields
   * @param mtiSpecificPrm indicates if this transaction writer is really used or only used to idle
   *                       during the processing of additional unknown sections in a
   *                       {@link AdaptivePrmTransactionWriter}
   * 
   * @throws ConfigurationException if the configuration document contains invalid or missing keys and/or values
   */
  MtiSpecificPrmTransactionWriter(Configuration configuration, boolean mtiSpecificPrm)
                                                                     throws ConfigurationException {
    mNoResponse = mtiSpecificPrm ? false : configuration.getValue(CFG_NO_RESPONSE, false);

    // An optional third Filler value has its Unicode escapes resolved before it reaches the field
    // writer. Without a Filler setting there is no filler writer.
    String defFiller[] = configuration.getTrimmedCsvValues(CFG_FILLER);
    try {
      mFillerWriter = defFiller.length > 0 ? new PrmFieldTransactionWriter(
          defFiller.length > 1 ? defFiller[1] : null, defFiller[0],
        defFiller.length > 2 ? SysTool.unescapeUnicode(defFiller[2]) : null) : null;
    } catch (DataFormatException e) {
      // Format, I/O and argument errors from the field writer are all reported as an invalid
      // Filler setting.
      throw new ConfigurationException("invalid " + configuration.getParameter(CFG_FILLER) + ": " + e.getMessage());
    } catch (IOException e) {
      throw new ConfigurationException("invalid " + configuration.getParameter(CFG_FILLER) + ": " + e.getMessage());
    } catch (IllegalArgumentException e) {
      throw new ConfigurationException("invalid " + configuration.getParameter(CFG_FILLER) + ": " + e.getMessage());
    }

    int userDataPrefixSize      = configuration.getValue(CFG_USER_DATA_LENGTH_PREFIX_SIZE, 0);
    if (userDataPrefixSize < 0) {
      throw new ConfigurationException("invalid " + configuration.getParameter(CFG_USER_DATA_LENGTH_PREFIX_SIZE)
          + ": " + userDataPrefixSize);
    }
    boolean userDataPrefixIncluded  = configuration.getValue(CFG_USER_DATA_LENGTH_PREFIX_INCLUDED, false);
    Configuration userDataFields = Configuration.valueOf(configuration.getProfile(),
                                                                        SECTION_USER_DATA);
    // There is one field writer per UserData entry, taken from the same section and key order that
    // the reader uses.
    TransactionWriter userDataWriters[] = new TransactionWriter[userDataFields.getEntryCount()];
    int i = 0;
    for (String fieldName : userDataFields.getKeys()) {
      String fieldDetails[] = userDataFields.getTrimmedRequiredCsvValues(fieldName);
      try {
        // The optional second CSV value is unescaped and passed on; the reader does not use it.
        userDataWriters[i++] = new PrmFieldTransactionWriter(fieldName, fieldDetails[0],
            fieldDetails.length > 1 ? SysTool.unescapeUnicode(fieldDetails[1]) : null);
      } catch (DataFormatException e) {
        throw new ConfigurationException("invalid " + userDataFields.getParameter(fieldName) + ": "
            + e.getMessage());
      } catch (IOException e) {
        throw new ConfigurationException("invalid " + userDataFields.getParameter(fieldName) + ": "
            + e.getMessage());
      } catch (IllegalArgumentException e) {
        throw new ConfigurationException("invalid " + userDataFields.getParameter(fieldName) + ": "
            + e.getMessage());
      }
    }
    // User data is framed by its own length prefix. With size 0 the fields are written unframed,
    // and an empty user data block writes no prefix at all.
    mUserDataWriter = new MessageLengthTransactionWriter(configuration,
        userDataPrefixSize, userDataPrefixIncluded, new SequenceTransactionWriter(userDataWriters));

    if (mFillerWriter != null) registerChild(mFillerWriter);
    registerChild(mUserDataWriter);
  }

  /** {@inheritDoc} */
  @Override
  public TransactionWriter copy() {
    MtiSpecificPrmTransactionWriter copy = (MtiSpecificPrmTransactionWriter) super.copy();
    // A copy gets its own child writers, registered with the copy.
    copy.mFillerWriter              = mFillerWriter   == null ? null : this.mFillerWriter.copy();
    copy.mUserDataWriter            = this.mUserDataWriter.copy();
    if (copy.mFillerWriter != null) copy.registerChild(copy.mFillerWriter);
    copy.registerChild(copy.mUserDataWriter);
    return copy;
  }

  @Override
  public void write(OutputStream out, Transaction transaction)
      throws DataFormatException, IOException {
    // The property is set before any output, so it is present even if writing fails.
    if (mNoResponse) {
      transaction.setProperty(CFG_NO_RESPONSE, Boolean.TRUE);
    }
    // The filler precedes user data, as on the read side.
    if (mFillerWriter != null) {
      mFillerWriter.write(out, transaction);
    }
    mUserDataWriter.write(out, transaction);
  }
}
