/*
 * Fixes the column layout of a CSV file: first the provider's prefix headers, then the reported
 * and other column names that are not in the exclusion list. getCsvHeader returns this layout.
 * getCsvValues turns a map of values into a row in the same order. It fills the prefix columns
 * from the data id, the project name or the revision, and the remaining columns from the map by
 * column name.
 */
package com.brirodor.server.plugin.csvwriter;

import com.brirodor.server.provider.csvwriter.CSVWriterProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class CsvEntry {

    private final String                          mProjectName;
    private final String                          mRevision;
    private final CSVWriterProvider.PrefixValue[] mPrefixValues;
    private final int                             mPrefixCount;
    private final String[]                        mColumnNames;
    private final int                             mColumnCount;

    CsvEntry(CSVWriterProvider provider,
             String projectName,
             String revision,
             String[] reportedColumnNames,
             String[] otherColumnNames,
             String[] exclusionList) throws CSVWriterException {

        mProjectName = projectName;
        mRevision    = revision;
        final List<String> allColumnNames = new ArrayList<String>(reportedColumnNames.length+otherColumnNames.length);

        // remove all columns that match with the exclusionList
        for (String colName: reportedColumnNames) {
            // Arrays.binarySearch requires exclusionList to be sorted ascending. A name that
            // appears in both input lists is added twice.
            if (Arrays.binarySearch(exclusionList, colName) < 0) {
                allColumnNames.add(colName);
            }
        }
        for (String colName: otherColumnNames) {
            if (Arrays.binarySearch(exclusionList, colName) < 0) {
                allColumnNames.add(colName);
            }
        }

        // If every column was excluded, construction fails, so each entry has at least one
        // reported column.
        final int reportedColumnCount = allColumnNames.size();
        if (reportedColumnCount == 0) {
            throw new CSVWriterException("no variable to report");
        }

        final String[] prefixHeader = provider.getPrefixHeader();

        mPrefixValues = provider.getPrefixValues();
        // The prefix count comes from the header length, and getCsvValues reads mPrefixValues over
        // the same range. For example, with 2 prefix headers and 3 kept names, there are 5 columns
        // and the names sit at indexes 2 to 4.
        mPrefixCount  = prefixHeader.length;
        mColumnCount  = mPrefixCount + reportedColumnCount;
        mColumnNames  = new String[mColumnCount];

        for (int idx=0; idx < mPrefixCount; idx++) {
            mColumnNames[idx] = prefixHeader[idx];
        }
        for (int idx=0; idx < reportedColumnCount; idx++) {
            mColumnNames[idx + mPrefixCount] = allColumnNames.get(idx);
        }
    }

    /**
     * Returns the internal array itself, so a caller that changes it also changes the names used
     * by getCsvValues.
     */
    String[] getCsvHeader() {
        return mColumnNames;
    }

    String[] getCsvValues(Map<String, Object> values, String dataId) throws CSVWriterException {

        String[] csvValues = new String[mColumnCount];

        for (int idx=0; idx<mPrefixCount; idx++) {
            // P and L both yield the project name.
            switch (mPrefixValues[idx]) {
            case D:
                csvValues[idx] = dataId; break;
            case P:
            case L:
                csvValues[idx] = mProjectName; break;
            case R:
                csvValues[idx] = mRevision; break;
            default:
                throw new RuntimeException("PrefixValue '" + mPrefixValues[idx] + "' not yet implemented");
            }
        }

        // A missing or null map value leaves the cell null, which CSVWriter.println writes as an
        // empty column.
        for (int i = mPrefixCount; i < mColumnCount; i++) {
            final Object val = values.get(mColumnNames[i]);
            csvValues[i] = (val == null) ? null : val.toString();
        }

        return csvValues;
    }
}
