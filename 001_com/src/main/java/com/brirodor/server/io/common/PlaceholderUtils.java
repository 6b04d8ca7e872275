package com.brirodor.server.io.common;

import java.util.List;

public class PlaceholderUtils
{

    private PlaceholderUtils()
    {
    }

    /**
     * Extracts placeholdes of the form ${varname} in the text and adds them to the list parameter. In addition replaces
     * the variable with the provided replacement, i.e. if the input string contains a placeholder then the placeholder
     * is extracted into the list and the input string is returned to the caller with the placeholder replaced by
     * <strong>replacement</strong>.
     *
     * @param text the text to parse, e.g. a format string to be used in printF
     * @param list parameter to add placeholders/variable names to
     * @param replacement the replacement for the placeholder variable
     * @return null if the input parameter text is null, the text containing the replaced strings otherwise
     */
    public static String parseForPlaceholders(String text, List<String> list, String replacement)
    {
        if (text == null)
            return null;
        // Scans placeholder by placeholder until no "${" or no closing "}" remains.
        int cursor1 = 0, cursor2 = 0, start = 0;
        StringBuilder sb = new StringBuilder();
        while (cursor1 >= 0 && cursor2 >= 0)
        {
            cursor1 = text.indexOf("${", start);
            cursor2 = text.indexOf("}", cursor1);
            if (cursor1 >= 0 && cursor2 >= 0)
            {
                // The name runs to the first "}" after "${". So "x${a${b}y" yields the name "a${b"
                // and the text "x%sy".
                list.add(text.substring(cursor1 + 2, cursor2));
                sb.append(text.subSequence(start, cursor1)).append(replacement);
                start = cursor2 + 1;
            }
            else
                sb.append(text.subSequence(start, text.length()));
        }
        return sb.toString();
    }
}
