/*
 * Formats text from a format string that is split once into literal pieces and argument slots, so
 * each format call only walks prepared arrays. valueOf hands back the shared default instance when
 * the format is null or exactly %s or %1$s. Otherwise the constructor runs parseFormat, which asks
 * ArgumentFormatterFactory for one ArgumentFormatter per specifier, and then records how many
 * arguments those slots need. format pads a short argument array with nulls and appends each
 * literal piece, or the output of the matching formatter, in order. The factory's cache of ordered
 * formatters is shared by all instances and guarded by a lock.
 */
package com.brirodor.shared.util;

import java.math.BigInteger;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <pre>
 * Lightweight formatter which parses its format string once, at construction
 * time, and then only supports the following format specifiers:
 * - %s:
 *     the next argument, formatted as a string.
 * - %,d:
 *     the next argument, an integer value, formatted with grouping separators.
 * - %i$s:
 *     the ith argument, formatted as a string.
 * - %i$j[c]s:
 *     the ith argument, formatted as a string and left-padded with the
 *     character c (a space by default) up to a width of j characters.
 *
 * Missing and null arguments are formatted as empty strings.
 * </pre>
 */
public class SimpleFormatter {

  /**
   * Shared instance for null, %s and %1$s formats. It prints only the first argument, and prints
   * an empty string when that argument is null or absent.
   */
  private static final SimpleFormatter DEF_FORMATTER = new SimpleFormatter();
  /**
   * Must match the whole format. So "%s" alone selects the default instance, while "x %s" or
   * "%s%s" get a parsed formatter.
   */
  private static final Pattern DEF_FORMAT_PATTERN = Pattern.compile("(?:%s)|(?:%1\\$s)");

  /**
   * The alternatives are tried left to right: sequential string, grouped integer, ordered string,
   * and left-padded ordered string with an optional bracketed pad character. Any other percent
   * sequence, such as %d or %%, is not matched and stays in the output as literal text.
   */
  private static final Pattern FORMAT_SPECIFIER_PATTERN = Pattern.compile(
      "(?:%s)|(?:%,d)|(?:%\\d+\\$s)|(?:%(\\d+)\\$(\\d+)(?:\\[(.)\\]){0,1}s)");

  private static final char DEF_PADDING_CHAR = ' ';

  private static final int DEF_FORMAT_SPECIFIER_COUNT = 5;
  private static final int DEF_STRING_LENGTH = 10;

  public static SimpleFormatter getDefault() {
    return DEF_FORMATTER;
  }

  /**
   * Formats with a zero index or width, such as %0$s or %1$0s, throw IllegalArgumentException
   * during parsing.
   */
  public static SimpleFormatter valueOf(final String pFormat) throws IllegalArgumentException {

    if (pFormat == null || DEF_FORMAT_PATTERN.matcher(pFormat).matches()) {
      return DEF_FORMATTER;
    }

    return new SimpleFormatter(pFormat);
  }

  /**
   * Reports any supported specifier found anywhere in the format, without checking its index or
   * width, so %0$s counts.
   */
  public static boolean containsSpecifiers(final String pFormat) {

    if (pFormat == null) {
      return false;
    }

    return FORMAT_SPECIFIER_PATTERN.matcher(pFormat).find();
  }

  public static String staticFormat(final String pFormat, final Object... pArgs)
      throws IllegalArgumentException {
    return valueOf(pFormat).format(pArgs);
  }

  /**
   * One argument slot of a parsed format. pArgIndex is the slot's position among all specifiers;
   * sequential formatters use it as their argument index and ordered ones ignore it. getArgIndex
   * gives an ordered formatter's zero-based argument, or -1 for sequential ones.
   */
  private interface ArgumentFormatter {

    void format(final StringBuilder pStringBuilder, final Object[] pArgs, final int pArgIndex)
        throws IllegalArgumentException;

    int getArgIndex();
  }

  /**
   * Literal pieces in output order, with a null entry for each argument slot; the n-th null is
   * rendered by the n-th entry of mArgumentFormatters.
   */
  private final String[] mFormatElements;
  private final ArgumentFormatter[] mArgumentFormatters;

  /**
   * The larger of the specifier count and the highest ordered index, so that every slot can read
   * its argument.
   */
  private final int mExpectedArgsCount;

  private final int mBuilderCapacity;

  /**
   * True only for the shared default instance, whose arrays are null and must not be read.
   */
  private final boolean mIsDefaultFormat;

  /**
   * Example: for "a %s b %,d" with ("x", 1234), the elements are "a ", null, " b ", null, and the
   * result is "a x b 1,234". Arguments beyond the expected count are ignored.
   */
  public String format(final Object... pArgs) throws IllegalArgumentException {

    Object[] args = pArgs;

    if (pArgs.length < mExpectedArgsCount) {
      // Pad missing arguments with null.
      args = Arrays.copyOf(pArgs, mExpectedArgsCount);
    }

    // The default instance has no element arrays, so it must return before the loop below.
    if (mIsDefaultFormat) {
      return args[0] == null ? "" : args[0].toString();
    }

    // A format without specifiers parses to a single literal element, which is returned as is; for
    // an empty format, that element is the empty string.
    if (mExpectedArgsCount == 0) {
      return mFormatElements[0];
    }

    final StringBuilder builder = new StringBuilder(mBuilderCapacity);
    int argFormatterIdx = 0;

    for (String element : mFormatElements) {

      if (element != null) {
        builder.append(element);
        continue;
      }

      final ArgumentFormatter argFormatter = mArgumentFormatters[argFormatterIdx];

      // In "%2$s %s" the %s is the second slot, so it prints args[1].
      argFormatter.format(builder, args, argFormatterIdx);

      argFormatterIdx++;
    }

    return builder.toString();
  }

  public int getArgumentCount() {
    return mExpectedArgsCount;
  }

  private SimpleFormatter() {
    mFormatElements = null;
    mArgumentFormatters = null;
    mExpectedArgsCount = 1;
    mBuilderCapacity = 0;

    mIsDefaultFormat = true;
  }

  private SimpleFormatter(final String pFormat) throws IllegalArgumentException {
    final List<String> formatElements = new ArrayList<String>(DEF_FORMAT_SPECIFIER_COUNT);
    final List<ArgumentFormatter> argumentFormatters = new ArrayList<ArgumentFormatter>(
        DEF_FORMAT_SPECIFIER_COUNT);

    parseFormat(pFormat, formatElements, argumentFormatters);

    mFormatElements = formatElements.toArray(NO_TOKEN);
    mArgumentFormatters = argumentFormatters.toArray(NO_ARGFORMATTER);

    int expectedArgsCount = mArgumentFormatters.length;

    // Compute the highest ordered-argument index.
    for (final ArgumentFormatter argFormatter : mArgumentFormatters) {

      // Ordered formatters store a zero-based index, so adding 1 gives a count; sequential ones
      // return -1 and add 0. For example, "%3$s" has one specifier but needs 3 arguments.
      final int argIndex = argFormatter.getArgIndex() + 1;

      if (argIndex > expectedArgsCount) {
        expectedArgsCount = argIndex;
      }
    }

    mExpectedArgsCount = expectedArgsCount;
    // Initial builder size: the format length plus 10 chars per specifier, for example 20 + 3 * 10
    // = 50. The builder still grows if the output is longer.
    mBuilderCapacity = pFormat.length() + mArgumentFormatters.length * DEF_STRING_LENGTH;

    mIsDefaultFormat = false;
  }

  /**
   * Scans left to right, adding a null to pFormatPrimitives and a formatter to pArgumentFormatters
   * for each specifier, so the two lists stay aligned.
   */
  private void parseFormat(final String pFormat, final List<String> pFormatPrimitives,
      final List<ArgumentFormatter> pArgumentFormatters) throws IllegalArgumentException {

    final int formatLength = pFormat.length();
    int formatIndex = 0;

    // Keeps one element for an empty format so that format can return mFormatElements[0].
    if (formatLength == 0) {
      pFormatPrimitives.add(pFormat);

      return;
    }

    final Matcher matcher = FORMAT_SPECIFIER_PATTERN.matcher(pFormat);

    while (formatIndex < formatLength) {

      if (!matcher.find(formatIndex)) {
        pFormatPrimitives.add(pFormat.substring(formatIndex));

        break;
      }

      final int start = matcher.start();
      final int end = matcher.end();

      // Adjacent specifiers, as in "%s%s", leave no empty literal between them.
      if (start != formatIndex) {
        pFormatPrimitives.add(pFormat.substring(formatIndex, start));
      }

      pFormatPrimitives.add(null);

      pArgumentFormatters.add(ArgumentFormatterFactory.valueOf(pFormat.substring(start, end)));

      formatIndex = end;
    }
  }

  /**
   * The sequential formatters are stateless singletons, ordered formatters are cached per index
   * text, and a new padding formatter is built for each padded specifier.
   */
  private static class ArgumentFormatterFactory {

    private static final ArgumentFormatter STRING_FORMATTER = new StringFormatter();
    private static final ArgumentFormatter DECIMAL_INTEGER_FORMATTER = new DecimalIntegerFormatter();

    /**
     * Keyed by the digit text, so %1$s and %01$s get separate but equivalent formatters.
     */
    private static final Map<String, ArgumentFormatter> ORDERED_FORMATTERS = new HashMap<String, ArgumentFormatter>();

    private static final String STRING_SPECIFIER = "%s";
    private static final String DECIMAL_INTEGER_SPECIFIER = "%,d";

    /**
     * Must match the whole specifier, so a padded specifier such as %1$5s falls through to the
     * next pattern.
     */
    private static final Pattern ORDERED_SPECIFIER_PATTERN = Pattern.compile("%(\\d+)\\$s");

    private static final Pattern LEFT_PADDING_SPECIFIER_PATTERN = Pattern
        .compile("%(\\d+)\\$(\\d+)(?:\\[(.)\\]){0,1}s");

    private static ArgumentFormatter valueOf(final String pSpecifier)
        throws IllegalArgumentException {

      if (pSpecifier.equals(STRING_SPECIFIER)) {
        return STRING_FORMATTER;
      }

      if (pSpecifier.equals(DECIMAL_INTEGER_SPECIFIER)) {
        return DECIMAL_INTEGER_FORMATTER;
      }

      final Matcher orderedMatcher = ORDERED_SPECIFIER_PATTERN.matcher(pSpecifier);

      if (orderedMatcher.matches()) {
        final String argIndexStr = orderedMatcher.group(1);
        // A digit string too long for an int throws NumberFormatException, which is an
        // IllegalArgumentException.
        final int argIndex = Integer.parseInt(argIndexStr);

        if (argIndex <= 0) {
          throw new IllegalArgumentException("invalid format specifier: " + pSpecifier);
        }

        // HashMap has no locking of its own, so lookups and inserts from concurrent constructors
        // are serialized on the map.
        synchronized (ORDERED_FORMATTERS) {
          ArgumentFormatter orderedFormatter = ORDERED_FORMATTERS.get(argIndexStr);

          if (orderedFormatter == null) {
            orderedFormatter = new OrderedFormatter(argIndex);

            ORDERED_FORMATTERS.put(argIndexStr, orderedFormatter);
          }

          return orderedFormatter;
        }
      }

      final Matcher leftPaddingMatcher = LEFT_PADDING_SPECIFIER_PATTERN.matcher(pSpecifier);

      if (leftPaddingMatcher.matches()) {
        final int argIndex = Integer.parseInt(leftPaddingMatcher.group(1));

        if (argIndex <= 0) {
          throw new IllegalArgumentException("invalid format specifier: " + pSpecifier);
        }

        final int minWidth = Integer.parseInt(leftPaddingMatcher.group(2));

        if (minWidth <= 0) {
          throw new IllegalArgumentException("invalid format specifier: " + pSpecifier);
        }

        final String paddingCharStr = leftPaddingMatcher.group(3);
        // Group 3 is absent without brackets: %1$5s pads with spaces, while %1$5[0]s pads with
        // zeros.
        final char paddingChar = paddingCharStr == null ? DEF_PADDING_CHAR : paddingCharStr.charAt(0);

        return new LeftPaddingFormatter(argIndex, minWidth, paddingChar);
      }

      throw new RuntimeException("no implemented argument formatter for: " + pSpecifier);
    }
  }

  private static final String[] NO_TOKEN = new String[0];
  private static final ArgumentFormatter[] NO_ARGFORMATTER = new ArgumentFormatter[0];

  private static class StringFormatter implements ArgumentFormatter {

    @Override
    public void format(final StringBuilder pStringBuilder, final Object[] pArgs, final int pArgIndex) {
      final Object arg = pArgs[pArgIndex];

      pStringBuilder.append(arg == null ? "" : arg);
    }

    @Override
    public int getArgIndex() {
      return -1;
    }
  }

  /**
   * Prints Byte, Short, Integer, Long and BigInteger values in base 10 with a separator every
   * three digits. A null argument prints nothing, and any other type throws
   * IllegalArgumentException.
   */
  private static class DecimalIntegerFormatter implements ArgumentFormatter {

    /**
     * Read from the default locale once, when the class is initialized.
     */
    private static char GROUPING_SEPARATOR = DecimalFormatSymbols.getInstance().getGroupingSeparator();
    private static int GROUPING_COUNT = 3;

    @Override
    public void format(final StringBuilder pStringBuilder, final Object[] pArgs, final int pArgIndex)
        throws IllegalArgumentException {

      final Object arg = pArgs[pArgIndex];

      if (arg == null) {
        pStringBuilder.append("");

        return;
      }

      final long longValue = toLong(arg);

      final char[] chars = Long.toString(longValue).toCharArray();
      final int length = chars.length - 1;
      // Excludes the minus sign from getting a separator after it.
      final int minIndex = longValue >= 0 ? 0 : 1;

      for (int i = 0; i <= length; i++) {
        pStringBuilder.append(chars[i]);

        final int position = length - i;

        // position counts the digits still to come after chars[i]. For 1234567 (length 6),
        // separators follow i = 0 and i = 3, giving 1,234,567. For -123 the sign has position 3
        // but is below minIndex, so the output stays -123.
        if (position % GROUPING_COUNT == 0 && position > 0 && i >= minIndex) {
          pStringBuilder.append(GROUPING_SEPARATOR);
        }
      }
    }

    @Override
    public int getArgIndex() {
      return -1;
    }

    /**
     * BigInteger.longValue keeps only the low 64 bits.
     */
    private static long toLong(final Object pArg) throws IllegalArgumentException {

      if (pArg instanceof Byte) {
        return ((Byte) pArg).longValue();
      }

      if (pArg instanceof Short) {
        return ((Short) pArg).longValue();
      }

      if (pArg instanceof Integer) {
        return ((Integer) pArg).longValue();
      }

      if (pArg instanceof Long) {
        return ((Long) pArg).longValue();
      }

      if (pArg instanceof BigInteger) {
        return ((BigInteger) pArg).longValue();
      }

      throw new IllegalArgumentException(
          "invalid argument for decimal conversion: " + pArg + " (" + pArg.getClass().getSimpleName() + ")");
    }
  }

  /**
   * Reads the argument at the fixed index from %i$s, ignoring the slot position; a null argument
   * prints nothing.
   */
  private static class OrderedFormatter implements ArgumentFormatter {

    private final int mArgIndex;

    private OrderedFormatter(final int pOrderedIndex) {
      mArgIndex = pOrderedIndex - 1;
    }

    @Override
    public void format(final StringBuilder pStringBuilder, final Object[] pArgs, final int pArgIndex) {
      final Object arg = pArgs[mArgIndex];

      pStringBuilder.append(arg == null? "" : arg);
    }

    @Override
    public int getArgIndex() {
      return mArgIndex;
    }
  }

  /**
   * Pads to mMinWidth only; a value already at or past that width is printed whole.
   */
  private static class LeftPaddingFormatter implements ArgumentFormatter {

    private final int mArgIndex;
    private final int mMinWidth;
    private final char mPaddingChar;

    private LeftPaddingFormatter(final int pOrderedIndex, final int pMinWidth, final char pPaddingChar) {
      mArgIndex = pOrderedIndex - 1;
      mMinWidth = pMinWidth;
      mPaddingChar = pPaddingChar;
    }

    @Override
    public void format(final StringBuilder pStringBuilder, final Object[] pArgs, final int pArgIndex) {
      final Object arg = pArgs[mArgIndex];

      final String argStr = arg == null? "" : arg.toString();

      // This is zero or negative when the text already fills the width, so nothing is appended.
      // For example, width 4, pad '0' and argument 42 give 0042.
      final int padCount = mMinWidth - argStr.length();

      for (int i = 0; i < padCount; i++) {
        pStringBuilder.append(mPaddingChar);
      }

      pStringBuilder.append(argStr);
    }

    @Override
    public int getArgIndex() {
      return mArgIndex;
    }
  }
}
