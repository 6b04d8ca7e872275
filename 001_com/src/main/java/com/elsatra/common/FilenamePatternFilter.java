/*
 * Accepts a file name only when the whole name matches the given regular expression. The directory
 * is ignored.
 */
package com.elsatra.common;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * FilenameFilter, der auf Regulären Ausdrücken basiert.
 */
public class FilenamePatternFilter implements FilenameFilter {
    private final Pattern pattern;

    public FilenamePatternFilter(Pattern pattern) { this.pattern = pattern; }

    /**
     * matches() needs a full match, so the pattern "a" rejects "abc".
     */
    public boolean accept(File dir, String name) {  return pattern.matcher(name).matches(); }
}
