/*
 * Parses PRM field formats X(n), 9(n) and 9(n)V99, in any letter case, into a data type object and
 * a field length. Both methods match the same pattern and throw IllegalArgumentException on null
 * or non-matching input.
 */
package com.brirodor.server.io.prm;

import com.brirodor.dataformat.core.DataType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PrmDataTypes {

    /**
     * Group 1 holds the X count, group 2 the 9 count, and group 3 the optional V99 suffix.
     */
    private static final Pattern PRM_PATTERN = Pattern.compile("(?:X\\((\\d+)\\))|(?:9\\((\\d+)\\)(V99)?)");

    private PrmDataTypes() {};

    static DataType<String> createDataType(String format) throws IllegalArgumentException {
        if (format == null) {
            throw new IllegalArgumentException(format + " is no valid PRM data type");
        }

        Matcher matcher = PRM_PATTERN.matcher(format.toUpperCase());

        if (!matcher.matches()) {
            throw new IllegalArgumentException(format + " is no valid PRM data type");
        }

        // X(n) gives PrmDataTypeX, 9(n)V99 gives PrmDataType9V99, and plain 9(n) gives
        // PrmDataType9.
        return matcher.group(1) != null
               ? new PrmDataTypeX()
               : matcher.group(3) != null
                 ? new PrmDataType9V99()
                 : new PrmDataType9();
    }

    static int getLength(String format) throws IllegalArgumentException {
        if (format == null) {
            throw new IllegalArgumentException(format + " is no valid PRM data type");
        }

        Matcher matcher = PRM_PATTERN.matcher(format.toUpperCase());

        if (!matcher.matches()) {
            throw new IllegalArgumentException(format + " is no valid PRM data type");
        }

        int length = Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));

        // V99 adds two positions, so "9(5)V99" gives 7, while "x(10)" gives 10.
        if (matcher.group(3) != null) {
            length += 2;
        }

        return length;
    }

}
