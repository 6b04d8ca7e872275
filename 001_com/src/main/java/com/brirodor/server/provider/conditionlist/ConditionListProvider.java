/*
 * Keeps a named list of conditions, stores it in a pipe-separated UTF-8 file, and tests
 * transactions against it. The configuration defines fields, and each field links a column to a
 * transaction variable and sets how it matches: constant, list of alternatives, left prefix or
 * valid-until expiry. update reads a header row and value rows. For each row it builds every
 * combination of the fields' key parts, joined with "|", and maps each key to an optional expiry
 * date. The new snapshot replaces the old one through a volatile reference, after an optional
 * save. match builds candidate keys from transaction values in the snapshot's column order and
 * succeeds when a stored key exists and has not expired. The field objects are shared by all
 * snapshots and hold what parse learns, such as empty wildcards and prefix lengths, which extract
 * then uses.
 */
package com.brirodor.server.provider.conditionlist;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.provider.Provider;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.csv.CsvReader;
import com.brirodor.shared.csv.CsvWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConditionListProvider implements Provider {

  private static final Logger LOG = Logger.getLogger(ConditionListProvider.class);

  private static final String KEY_BASEDIR = "BaseDir";
  private static final String KEY_LISTSEPCHAR = "ListSepChar";
  private static final String KEY_IGNORE_FIELDS = "IgnoreFields";
  private static final String KEY_FIELDS_SECTION = "FieldsSection";

  /**
   * Joins the key parts of each field into one map key, so field order must be the same when
   * storing and when matching.
   */
  private static final String KEY_SEP_CHAR = "|";

  private static final String DEF_LISTSEPCHAR = ",";

  private static final String DEF_FIELDS_SECTION = "Fields";

  /**
   * The charset, separator and quote character are shared by save and load, so the file written is
   * always readable by the next load.
   */
  private static final Charset DATA_FILE_CHARSET = Charset.forName("UTF-8");
  private static final char DATA_FILE_SEP_CHAR = '|';
  private static final char DATA_FILE_QUOTE_CHAR = '"';

  private String mIniFileName;
  private String mName;
  private String mBaseDir;
  private String mListSepChar;
  private String[] mIgnoreFields;

  /**
   * Holds the configured fields by column name. Every snapshot's field list points to these same
   * objects, so state set by parse stays visible to later match calls.
   */
  private final Map<String, Field> mFieldMap = new HashMap<String, Field>();

  /**
   * Volatile so that match, possibly on another thread, sees a fully built ListData once update
   * assigns it. Stays empty with no fields until a data file or update supplies rows.
   */
  private volatile ListData mListData = new ListData();

  public ConditionListProvider(final Configuration configuration) throws ConfigurationException {
    initialize(configuration);
  }

  /**
   * Loads the named profile file and uses it as the configuration under the same name. IOException
   * and ParseException from reading the profile are turned into ConfigurationException.
   */
  public ConditionListProvider(final Configuration configuration, final String configurationName)
      throws ConfigurationException {
    try {
      initialize(Configuration.valueOf(configuration.getName(), new Profile(configurationName), ""));
    } catch (final IOException e) {
      throw new ConfigurationException(e.getMessage());
    } catch (final ParseException e) {
      throw new ConfigurationException(e.getMessage());
    }
  }

  protected void initialize(final Configuration configuration) throws ConfigurationException {
    try {
      mName = configuration.getName();

      // BaseDir defaults to the list name, so the data file becomes <name>/<name>.dat relative to
      // the working directory.
      mBaseDir = configuration.getTrimmedValue(KEY_BASEDIR, mName);
      SysTool.ensureDirectory(mBaseDir);

      // Must be set before the fields are created below, because list-type fields read it through
      // getListSepChar when they are built.
      mListSepChar = configuration.getTrimmedValue(KEY_LISTSEPCHAR, DEF_LISTSEPCHAR);

      mIgnoreFields = configuration.getTrimmedCsvValues(KEY_IGNORE_FIELDS);
      // Sorted because update uses Arrays.binarySearch on it to drop ignored header columns.
      Arrays.sort(mIgnoreFields);

      final String lFieldsSection = configuration.getTrimmedValue(KEY_FIELDS_SECTION, DEF_FIELDS_SECTION);

      final Profile lProfile = configuration.getProfile();

      mIniFileName = lProfile.getFilename();

      if (lProfile.existsSection(lFieldsSection) == false) {
        throw new ConfigurationException("The fields section '" + lFieldsSection
            + "' cannot be found in configuration file '" + mIniFileName + "'");
      }

      final Set<Map.Entry<String, String>> lFields = lProfile.getSection(lFieldsSection).getEntries();

      if (lFields.size() == 0) {
        throw new ConfigurationException("The configuration of list [" + mName + "] does not contain any fields.");
      }

      // Each entry's key is the column name and its value is the field definition, for example
      // "list(VAR)". If a name appears twice, addField keeps the first definition.
      for (final Map.Entry<String, String> lEntry : lFields) {
        addField(lEntry.getKey(), lEntry.getValue());
      }

      // Special catch up case, if only a valid-until field is defined, it is an error
      if (mFieldMap.size() == 1) {
        for (final Field lField : mFieldMap.values()) {
          if (lField.mType == FieldType.VALIDUNTIL) {
            throw new ConfigurationException("The configuration of list [" + mName
                + "] does not contain any fields other than a ValidUntil field.");
          }
        }
      }

      // Reads the saved data file, if there is one. Its errors, including unknown field types
      // (IllegalArgumentException from valueOf), reach the caller as ConfigurationException
      // through the catches below.
      load();

    } catch (final IOException e) {
      throw new ConfigurationException(e.getMessage());
    } catch (final IllegalArgumentException e) {
      throw new ConfigurationException(e.getMessage());
    } catch (final ConditionListException e) {
      throw new ConfigurationException(e.getMessage());
    }
  }

  public String getName() {
    return mName;
  }

  public String getListSepChar() {
    return mListSepChar;
  }

  /**
   * Builds a new snapshot from a header row followed by value rows. The header, after ignored
   * columns are removed, must name each configured field exactly once. Any validation failure
   * throws before mListData is replaced, so the previous snapshot stays in use. A null or empty
   * list gives an empty snapshot with no fields, and match then always returns false.
   */
  public void update(final List<String[]> values, final boolean persistChanges) throws ConditionListException {

    long lTime = 0;
    if (LOG.isDebugEnabled()) {
      lTime = System.nanoTime();
    }

    final ListData lListData = new ListData();

    final int lNumValues = (values == null ? 0 : values.size());
    final List<String[]> lValues = new ArrayList<String[]>(lNumValues);

    if (lNumValues > 0) {

      final String[] lHeader = values.get(0);

      final List<String> lFieldNames = new ArrayList<String>(lHeader.length);
      // lFieldIndexes[k] is the original column index of the k-th kept column. Example: header [A,
      // X, B] with X ignored gives indexes [0, 2] and names [A, B].
      final int[] lFieldIndexes = new int[lHeader.length];
      int lNumActualFields = 0;

      for (int i = 0; i < lHeader.length; ++i) {
        final String lName = lHeader[i];
        if (Arrays.binarySearch(mIgnoreFields, lName) < 0) {
          lFieldIndexes[lNumActualFields++] = i;
          lFieldNames.add(lName);
        }
      }

      setFieldNames(lListData.mFieldList, lFieldNames);

      lValues.add(lFieldNames.toArray(new String[0]));

      for (int i = 1; i < values.size(); ++i) {
        final String[] lFieldValues = values.get(i);
        // Each row is checked against the unfiltered header width, before the ignored columns are
        // dropped.
        if (lFieldValues.length != lHeader.length) {
          throw new ConditionListException(String.format(
              "The number of values [%s] in the condition does not match the number of header fields [%s] "
                  + "in the condition list [%s]", lFieldValues.length, lHeader.length, mName));
        }

        final String[] lFilteredFieldValues = new String[lNumActualFields];
        for (int j = 0; j < lNumActualFields; ++j) {
          lFilteredFieldValues[j] = lFieldValues[lFieldIndexes[j]];
        }

        addCondition(lListData, lFilteredFieldValues);
        // Only the filtered rows are kept for saving, so ignored columns are not written to the
        // data file.
        lValues.add(lFilteredFieldValues);
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.log(LogCode.DBG_DEBUG, String.format("[%s]: the update took %.2f ms", mName,
          (System.nanoTime() - lTime) / 1.0e6));
    }

    if (persistChanges) {
      try {
        if (LOG.isDebugEnabled()) {
          lTime = System.nanoTime();
        }
        // A save failure throws before the swap below, so the in-memory list and the file stay
        // consistent with each other.
        save(lValues);
        if (LOG.isDebugEnabled()) {
          LOG.log(LogCode.DBG_DEBUG, String.format("[%s]: the save took %.2f ms", mName,
              (System.nanoTime() - lTime) / 1.0e6));
        }
      } catch (final IOException e) {
        throw new ConditionListException(e.getMessage());
      }
    }

    mListData = lListData;

    LOG.log(LogCode.DBG_INFO, String.format("[%s]: updated, now containing %d conditions", mName,
        mListData.mKeyMap.size()));
  }

  /**
   * Returns true when at least one candidate key built from the transaction is in the snapshot and
   * has not expired. Each field's variable that is present is marked consumed. A null transaction,
   * or a snapshot with no fields, gives false.
   */
  public boolean match(final Transaction transaction) {

    boolean lStatus = false;

    if (transaction != null) {

      long lTime = 0;
      if (LOG.isDebugEnabled()) {
        lTime = System.nanoTime();
      }

      // Reads the volatile field once, so the whole lookup uses one snapshot even if update swaps
      // in another one meanwhile.
      final ListData lListData = mListData;

      List<String> lKeys = null;

      final int lNumValues = lListData.mFieldList.size();

      for (int i = 0; i < lNumValues; ++i) {
        final Field lField = lListData.mFieldList.get(i);

        // Valid-until columns are not part of the key, just as in addCondition, so the keys built
        // here line up with the stored ones.
        if (lField.mType == FieldType.VALIDUNTIL) {
          continue;
        }

        final Object lValue = transaction.getValue(lField.getVarName());

        if (lValue != null) {
          transaction.setConsumed(lField.getVarName());
          // If any field's extract returns an empty list, for example a missing variable on a
          // field without an empty wildcard, the product becomes empty and nothing can match.
          lKeys = combine(lKeys, lField.extract(lValue.toString()));
        } else {
          lKeys = combine(lKeys, lField.extract(null));
        }
      }

      if (LOG.isDebugEnabled()) {
        final long lTime2 = System.nanoTime();
        final double lTimeDiff = (lTime2 - lTime) / 1.0e6;

        if (LOG.isDebugEnabled()) {
          LOG.log(LogCode.DBG_DEBUG, String.format("[%s]: the key building took %.2f ms", mName, lTimeDiff));
        }

        // Exclude the time spent on logging from the measurement
        lTime += System.nanoTime() - lTime2;
      }

      if (lKeys != null) {
        final int lNumKeys = lKeys.size();

        for (int i = 0; i < lNumKeys; ++i) {
          final String lKey = lKeys.get(i);

          if (LOG.isTraceEnabled()) {
            LOG.log(LogCode.DBG_TRACE, "ConditionList: looking for [" + lKey + "]");
          }

          lStatus = lListData.mKeyMap.containsKey(lKey);

          if (lStatus) {
            // Check if the instance defines a valid-until date/time

            final Date lDate = lListData.mKeyMap.get(lKey);

            // An expired key does not end the search; later candidate keys are still tried.
            if (lDate != null && lDate.getTime() < System.currentTimeMillis()) {
              lStatus = false;
            }

            if (lStatus) {
              break;
            }
          }
        }
      }

      if (LOG.isDebugEnabled()) {
        final double lTimeDiff = (System.nanoTime() - lTime) / 1.0e6;

        LOG.log(LogCode.DBG_DEBUG, String.format("[%s]: the mapping took %.2f ms", mName, lTimeDiff));
      }

    }

    return lStatus;
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public void terminate() {
  }

  /**
   * Fills fieldList in header order with the configured Field objects. Throws on a repeated name,
   * an unknown name, or a configured field that is absent from the header. With these checks the
   * list is a reordering of all the fields in mFieldMap.
   */
  private void setFieldNames(final List<Field> fieldList, final List<String> fieldNames)
      throws ConditionListException {
    final Set<String> lFieldNameSet = new HashSet<String>(fieldNames.size(), 1);

    for (final String lFieldName : fieldNames) {
      if (lFieldNameSet.contains(lFieldName)) {
        throw new ConditionListException(String.format("Duplicate field [%s] in the condition list [%s]", lFieldName,
            mName));
      }

      lFieldNameSet.add(lFieldName);

      final Field lField = mFieldMap.get(lFieldName);
      if (lField == null) {
        throw new ConditionListException(String.format("Unknown field [%s] in the condition list [%s]", lFieldName,
            mName));
      }

      fieldList.add(lField);
    }

    if (fieldList.size() < mFieldMap.size()) {
      final Set<String> lMissingFieldSet = new HashSet<String>(mFieldMap.keySet());
      lMissingFieldSet.removeAll(lFieldNameSet);

      throw new ConditionListException(String.format(
          "Missing expected fields in the condition list [%s]: %s", mName, lMissingFieldSet));
    }
  }

  /**
   * Turns one filtered row into keys. The non-valid-until values are combined in column order, and
   * each key is stored with the row's expiry date, or null when the valid-until cell is blank or
   * absent. When two rows yield the same key, the later row's date replaces the earlier one.
   */
  private void addCondition(final ListData listData, final String[] fieldValues) throws ConditionListException {
    final int lNumValues = fieldValues.length;

    if (lNumValues != listData.mFieldList.size()) {
      throw new ConditionListException(String.format(
          "The number of values [%s] in the condition does not match the number of fields [%s] in the "
              + "condition list [%s]", lNumValues, mListData.mFieldList.size(), mName));
    }

    int lIndex = 0;
    List<String> lKeys = null;
    Date lValidUntil = null;

    for (final String lFieldValue : fieldValues) {
      final Field lField = listData.mFieldList.get(lIndex);

      if (lField.mType == FieldType.VALIDUNTIL) {
        if (lValidUntil != null) {
          throw new ConditionListException("More than one valid-until field defined");
        }

        if (SysTool.trim2Null(lFieldValue) != null) {
          try {
            // The cast holds because only FieldValidUntil is built with type VALIDUNTIL.
            lValidUntil = ((FieldValidUntil) lField).getValidUntil(lFieldValue);
          } catch (final ParseException e) {
            throw new ConditionListException(String.format("Invalid valid-until field [%s] value [%s]", lField.mName,
                lFieldValue));
          }
        }
      } else {
        lKeys = combine(lKeys, lField.parse(lFieldValue));
      }

      ++lIndex;
    }

    if (lKeys != null) {

      final int lNumKeys = lKeys.size();

      for (int i = 0; i < lNumKeys; ++i) {
        listData.mKeyMap.put(lKeys.get(i), lValidUntil);
      }
    }
  }

  /**
   * Returns the cross product of two key-part lists, with each pair joined by "|". Null stands for
   * "no field yet", so the other list is returned as is. Example: [A, B] and [1, 2] give [A|1,
   * A|2, B|1, B|2]. An empty list on either side gives an empty result.
   */
  private List<String> combine(final List<String> first, final List<String> second) {
    List<String> lResult = null;

    if (first == null) {
      lResult = second;
    } else if (second == null) {
      lResult = first;
    } else {
      final int lNumFirst = first.size();
      final int lNumSecond = second.size();

      lResult = new ArrayList<String>(lNumFirst * lNumSecond);

      for (int i = 0; i < lNumFirst; ++i) {
        final String lFirst = first.get(i);

        for (int j = 0; j < lNumSecond; ++j) {
          final String lSecond = second.get(j);

          // It does not matter if using a StringBuilder is more efficient,
          // as the key need to be generated upfront, prior to searching the list
          lResult.add(lFirst + KEY_SEP_CHAR + lSecond);
        }
      }
    }

    return lResult;
  }

  private enum FieldType {
    /**
     * The lowercase names are what toString prints in field descriptions. Config parsing finds a
     * constant by upper-casing the type text.
     */
    CONST("const"), LIST("list"), LEFT("left"), VALIDUNTIL("validuntil");

    private String mName = null;

    private FieldType(final String name) {
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }
  }

  /**
   * Creates the field only the first time a name is seen, and returns the existing one after that.
   */
  private Field addField(final String name, final String source) throws ConditionListException {
    Field lField = mFieldMap.get(name);

    if (lField == null) {
      lField = Field.newInstance(this, name, source);
      mFieldMap.put(name, lField);
    }

    return lField;
  }

  private static abstract class Field {
    protected FieldType mType = null;
    protected String mName = null;
    protected String mVarName = null;
    protected boolean mCanBeEmpty = false;

    /**
     * Parses a definition of the form "type(args)". Text that does not end in ")" is treated as
     * const arguments. Arguments are split on commas and are not trimmed. Example:
     * "left(CARD,6,true)" gives LEFT with tokens [CARD, 6, true], while "left(CARD, 6)" fails in
     * Integer.parseInt because of the space.
     */
    private static Field newInstance(final ConditionListProvider provider, final String fieldName,
        final String fieldDef) throws ConditionListException {
      Field lField = null;
      final String lName = fieldDef.trim();

      FieldType lType = null;
      String lArgs = null;

      if (lName.endsWith(")")) {
        final int lIndex = lName.indexOf("(");
        // valueOf throws IllegalArgumentException for an unknown type name, and initialize reports
        // it as a ConfigurationException.
        lType = FieldType.valueOf(lName.substring(0, lIndex).toUpperCase());
        lArgs = lName.substring(lIndex + 1, lName.length() - 1);
      } else {
        lType = FieldType.CONST;
        lArgs = fieldDef;
      }

      final String[] lTokens = lArgs.split(",");
      if (lTokens.length == 1 && lTokens[0].isEmpty()) {
        throw new ConditionListException("Missing arguments for field [" + fieldName + "]");
      }

      try {
        switch (lType) {
          case CONST:
            lField = new FieldConst(fieldName, lTokens);
            break;
          case LIST:
            lField = new FieldList(fieldName, lTokens, provider.getListSepChar());
            break;
          case LEFT:
            lField = new FieldLeft(fieldName, lTokens);
            break;
          case VALIDUNTIL:
            lField = new FieldValidUntil(fieldName, lTokens);
            break;
        }
      } catch (final ArrayIndexOutOfBoundsException e) {
        throw new ConditionListException("Missing argument [" + e.getMessage() + "] (zero based) for field ["
            + fieldName + "]");
      }

      return lField;
    }

    protected Field(final FieldType type, final String fieldName, final String varName) {
      mType = type;
      mName = fieldName;
      mVarName = varName;
    }

    /**
     * Returns the key parts for a value stored in the list, and may record state that extract
     * later depends on.
     */
    protected abstract List<String> parse(String value);

    /**
     * Returns the candidate key parts for a transaction value, where null means the variable is
     * absent.
     */
    protected abstract List<String> extract(String value);

    private String getVarName() {
      return mVarName;
    }

    @Override
    public String toString() {
      final StringBuilder lData = new StringBuilder();

      lData.append(mName).append(" = ").append(mType).append("(").append(mVarName).append(")");

      return lData.toString();
    }
  }

  /**
   * Matches the whole value exactly. The first argument is the variable name, and an optional
   * second argument "true" upper-cases both stored and looked-up values.
   */
  private static class FieldConst extends Field {
    private final boolean mIgnoreCase;

    private FieldConst(final String fieldName, final String[] arguments) {
      super(FieldType.CONST, fieldName, arguments[0]);

      if (arguments.length > 1) {
        mIgnoreCase = Boolean.parseBoolean(arguments[1]);
      } else {
        mIgnoreCase = false;
      }
    }

    @Override
    protected List<String> parse(final String value) {
      final List<String> lKeyList = new ArrayList<String>(1);
      lKeyList.add(mIgnoreCase ? value.toUpperCase() : value);

      if (value.trim().isEmpty()) {
        // A blank stored value turns on a wildcard: from then on extract also offers "", so that
        // row matches any value of this variable, even an absent one.
        mCanBeEmpty = true;
      }

      return lKeyList;
    }

    @Override
    protected List<String> extract(final String value) {
      final List<String> lKeyList = new ArrayList<String>(2);

      // The "" wildcard comes first, so both the wildcard key and the exact key are tried.
      if (mCanBeEmpty) {
        lKeyList.add("");
      }

      if (value != null) {
        lKeyList.add(mIgnoreCase ? value.toUpperCase() : value);
      }

      return lKeyList;
    }

  }

  /**
   * A stored cell may list several alternatives separated by the configured list separator, and
   * each one becomes its own key. The transaction value is not split and is matched whole against
   * those alternatives.
   */
  private static class FieldList extends Field {
    private final String mListSepChar;
    private final boolean mIgnoreCase;

    private FieldList(final String fieldName, final String[] arguments, final String listSepChar) {
      super(FieldType.LIST, fieldName, arguments[0]);
      mListSepChar = listSepChar;

      if (arguments.length > 1) {
        mIgnoreCase = Boolean.parseBoolean(arguments[1]);
      } else {
        mIgnoreCase = false;
      }
    }

    @Override
    protected List<String> parse(final String value) {
      if (value.trim().isEmpty()) {
        mCanBeEmpty = true;
      }

      final String[] lValues = SysTool.getTokens(value, mListSepChar);
      final int lNumValues = lValues.length;

      assert lNumValues > 0;

      final List<String> lKeyList = new ArrayList<String>(lNumValues);

      for (int i = 0; i < lNumValues; ++i) {
        final String lValue = lValues[i];
        // Null tokens from the tokenizer are stored as "", the same key the empty wildcard
        // produces.
        if (lValue == null) {
          lKeyList.add("");
        } else {
          final String lKey = (mIgnoreCase ? lValue.toUpperCase() : lValue);
          lKeyList.add(lKey);
        }
      }

      return lKeyList;
    }

    @Override
    protected List<String> extract(final String value) {
      final List<String> lKeyList = new ArrayList<String>(2);

      if (mCanBeEmpty) {
        lKeyList.add("");
      }

      if (value != null) {
        lKeyList.add(mIgnoreCase ? value.toUpperCase() : value);
      }

      return lKeyList;
    }

  }

  /**
   * Matches on a prefix of the transaction value. With a length argument, both stored and
   * looked-up values are cut to that many characters. Without one, each stored value's length is
   * recorded, and lookups try the transaction value cut to every recorded length. Case folding is
   * only available together with a length.
   */
  private static class FieldLeft extends Field {
    /**
     * A copy-on-write set, so match can iterate it while an update on another thread adds lengths.
     */
    private final Set<Integer> mLengthSet = new CopyOnWriteArraySet<Integer>();
    private final int mLength;
    private final boolean mFixedLength;
    private final boolean mIgnoreCase;

    private FieldLeft(final String fieldName, final String[] arguments) {
      super(FieldType.LEFT, fieldName, arguments[0]);

      if (arguments.length > 1) {
        mLength = Integer.parseInt(arguments[1]);
        mFixedLength = true;
        if (arguments.length > 2) {
          mIgnoreCase = Boolean.parseBoolean(arguments[2]);
        } else {
          mIgnoreCase = false;
        }
      } else {
        mLength = 0;
        mFixedLength = false;
        mIgnoreCase = false;
      }
    }

    @Override
    protected List<String> parse(String value) {
      final List<String> lKeyList = new ArrayList<String>(1);

      if (mFixedLength) {
        if (value.length() > mLength) {
          // Truncating before storing makes stored keys the same length as the prefixes extract
          // produces. Example: with length 6, "41111122" is stored as "411111".
          value = value.substring(0, mLength);
        }
      } else {
        mLengthSet.add(value.length());
      }

      lKeyList.add(mIgnoreCase ? value.toUpperCase() : value);

      if (value.trim().isEmpty()) {
        mCanBeEmpty = true;
      }

      return lKeyList;
    }

    @Override
    protected List<String> extract(String value) {
      final List<String> lKeyList = new ArrayList<String>();

      if (mCanBeEmpty) {
        lKeyList.add("");
      }

      if (value != null) {
        if (mFixedLength) {
          if (value.length() > mLength) {
            value = value.substring(0, mLength);
          }

          lKeyList.add(mIgnoreCase ? value.toUpperCase() : value);
        } else {
          // Example: stored values "4111" and "41" record lengths {4, 2}, so the transaction value
          // "411199" produces the keys "4111" and "41". Values shorter than a length are kept
          // whole.
          for (final Integer lLength : mLengthSet) {
            String lKey = (mIgnoreCase ? value.toUpperCase() : value);

            if (lKey.length() > lLength) {
              lKey = lKey.substring(0, lLength);
            }

            if (!lKeyList.contains(lKey)) { // Search without any hashing infrastructure, should just be a few entries
              lKeyList.add(lKey);
            }
          }
        }
      }

      return lKeyList;
    }
  }

  /**
   * Gives a row an expiry time instead of a key part. Its argument is a SimpleDateFormat pattern,
   * and no variable name is linked to it.
   */
  private static class FieldValidUntil extends Field {
    private final SimpleDateFormat mDateTimeFormat;

    private FieldValidUntil(final String fieldName, final String[] arguments) throws ConditionListException {
      super(FieldType.VALIDUNTIL, fieldName, null);
      // Variable name not relevant

      try {
        mDateTimeFormat = new SimpleDateFormat(arguments[0]);
        // Non-lenient parsing rejects out-of-range parts such as a 13th month instead of rolling
        // them over.
        mDateTimeFormat.setLenient(false);
      } catch (final IllegalArgumentException e) {
        throw new ConditionListException("Invalid date/time format [" + arguments[0] + "] for valid until field ["
            + fieldName + "]: " + e.getMessage());
      }
    }

    @Override
    protected List<String> parse(final String value) {
      final List<String> lKeyList = new ArrayList<String>(1);
      lKeyList.add(value);
      return lKeyList;
    }

    @Override
    protected List<String> extract(final String value) {
      final List<String> lKeyList = new ArrayList<String>(1);

      if (value != null) {
        lKeyList.add(value);
      }

      return lKeyList;
    }

    /**
     * Parses the cell with the configured pattern. Any result at exactly 00:00:00 is moved forward
     * one day, so a date-only value stays valid until the end of that day, because match treats
     * the key as expired only once this instant is before the current time.
     */
    private Date getValidUntil(final String value) throws ParseException {
      final Calendar lCal = Calendar.getInstance();

      lCal.setTime(mDateTimeFormat.parse(value));

      // A date without time part is valid for the whole day
      if (lCal.get(Calendar.HOUR_OF_DAY) == 0 && lCal.get(Calendar.MINUTE) == 0 && lCal.get(Calendar.SECOND) == 0) {
        lCal.add(Calendar.DATE, 1);
      }

      return lCal.getTime();
    }

    @Override
    public String toString() {
      final StringBuilder lData = new StringBuilder();

      lData.append(mName).append(" = ").append(mType).append("(").append(mVarName).append(",")
          .append(mDateTimeFormat).append(")");

      return lData.toString();
    }

  }

  /**
   * One immutable-after-build snapshot: the fields in header order, and each key mapped to its
   * expiry date, where null means no expiry.
   */
  private static class ListData {
    private final List<Field> mFieldList = new ArrayList<Field>();
    private final Map<String, Date> mKeyMap = new HashMap<String, Date>();
  }

  private void save(final List<String[]> values) throws IOException {
    final File lTmpFile = new File(getSaveFileName() + ".tmp");
    final CsvWriter lCsv = new CsvWriter(new OutputStreamWriter(
        new FileOutputStream(lTmpFile), DATA_FILE_CHARSET), DATA_FILE_SEP_CHAR, DATA_FILE_QUOTE_CHAR, false);

    try {
      for (final String[] lValues : values) {
        lCsv.writeLine(lValues);
      }
    } finally {
      lCsv.close();
    }

    Files.move(lTmpFile.toPath(), new File(getSaveFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Reads every row of the data file and applies them through update without saving again. A
   * missing file leaves the list empty. Read errors become ConditionListException naming the file,
   * and validation errors from update pass through unchanged.
   */
  private void load() throws ConditionListException, IOException {
    final File lDataFile = new File(getSaveFileName());

    if (lDataFile.exists()) {
      final CsvReader lCsv = new CsvReader(new InputStreamReader(new FileInputStream(lDataFile), DATA_FILE_CHARSET),
          DATA_FILE_SEP_CHAR, DATA_FILE_QUOTE_CHAR, false, false);

      try {
        final List<String[]> lAllValues = new ArrayList<String[]>();

        for (String[] lValues = lCsv.readLine(); lValues != null; lValues = lCsv.readLine()) {
          lAllValues.add(lValues);
        }

        update(lAllValues, false);
      } catch (final IOException e) {
        throw new ConditionListException("error reading '" + getSaveFileName() + "': " + e.getMessage());
      } finally {
        lCsv.close();
      }
    }
  }

  /**
   * The path that save and load share: BaseDir, then the list name with ".dat".
   */
  private String getSaveFileName() {
    return mBaseDir + File.separator + mName + ".dat";
  }

}
