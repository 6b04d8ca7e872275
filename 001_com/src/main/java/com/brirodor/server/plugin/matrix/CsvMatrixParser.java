/*
 * Splits delimited text into a list of records, each a list of field strings, reading one
 * character at a time. The first record is the header: its fields are trimmed and must not be
 * empty, and its length becomes the expected field count. Later records keep their fields
 * untrimmed. A record of a different length adds a warning instead of failing the parse.
 * getWarnings() returns the warnings of the latest parse until the next parse clears them.
 */
package com.brirodor.server.plugin.matrix;

import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CsvMatrixParser implements MatrixParser {
    private static final int EOF = -1;
    
    private static final String CFG_LINE_SEP_CHAR = "LineSepChar";
    private static final String CFG_FIELD_SEP_CHAR = "FieldSepChar";
    
    private static final char DEF_LINE_SEP_CHAR = '|';
    private static final char DEF_FIELD_SEP_CHAR = ';';
    
    /**
     * Held as int so they compare directly with the values read() returns, including EOF.
     */
    private final int mLineSepChar;
    private final int mFieldSepChar;
    
    /**
     * Filled by parse and returned by getWarnings. copy() replaces it so that copies do not share
     * warnings.
     */
    private List<String> mWarnings = new ArrayList<String>();
    
    public CsvMatrixParser() {
        mLineSepChar = DEF_LINE_SEP_CHAR;
        mFieldSepChar = DEF_FIELD_SEP_CHAR;
    }
    
    public CsvMatrixParser(Configuration configuration) throws ConfigurationException {
        mLineSepChar = configuration.getValue(CFG_LINE_SEP_CHAR, DEF_LINE_SEP_CHAR);
        mFieldSepChar = configuration.getValue(CFG_FIELD_SEP_CHAR, DEF_FIELD_SEP_CHAR);
    }
    
    @Override
    public List<List<String>> parse(final String data) throws MatrixParserException {
        mWarnings.clear();
        
        List<List<String>> matrix = new ArrayList<List<String>>();
        StringBuilder builder = new StringBuilder();
        boolean header = true;
        int itemCount = 0;
        
        // An empty input never enters the outer loop and yields an empty matrix.
        StringReader stringReader = new StringReader(data);
        
        try {
            int ch = stringReader.read();
            
            while (ch != EOF) {
                List<String> record = new ArrayList<String>();
                
                while (ch != mLineSepChar && ch != EOF) {
                    // Collects one field up to the next field separator, line separator or end of
                    // input.
                    while (ch != mFieldSepChar && ch != mLineSepChar && ch != EOF) {
                        builder.append((char) ch);
                        ch = stringReader.read();
                    }
                    
                    String value = builder.toString();
                    
                    if (header) {
                        value = value.trim();
                        
                        if (value.length() == 0) {
                            throw new MatrixParserException("empty field name not allowed, field: "
                                    + (record.size() + 1));
                        }
                    }
                    
                    record.add(value);
                    builder.setLength(0);
                    
                    // A field separator followed directly by a line separator or the end would
                    // otherwise close the record without its last, empty field. A data record gets
                    // "" added; in the header this is an error.
                    if (ch == mFieldSepChar) {
                        ch = stringReader.read();
                        
                        if (ch == mLineSepChar || ch == EOF) {
                            if (header) {
                                throw new MatrixParserException("empty field name not allowed, field: "
                                        + (record.size() + 1));
                            }
                            
                            record.add("");
                        }
                    }
                }
                
                int recSize = record.size();
                
                if (header) {
                    itemCount = recSize;
                    header = false;
                }
                
                matrix.add(record);
                
                // Record numbers in warnings count the header as 1. With "a;b|1;2;3", record [2]
                // is reported with 3 fields against 2, and one field is named as skipped.
                if (recSize > itemCount) {
                    mWarnings.add("record [" + matrix.size() + "] contains more fields [" + recSize
                            + "] than first line [" + itemCount + "], skipping the last "
                            + (recSize - itemCount) + " fields of this record");
                }
                else if (recSize < itemCount) {
                    mWarnings.add("record [" + matrix.size() + "] contains less fields [" + recSize
                            + "] than first line [" + itemCount + "], using default values for the last "
                            + (itemCount - recSize) + " fields of this record");
                }
                
                // After a line separator the next character starts a new record. "a||b" therefore
                // yields an empty record with a warning, and "a;b|1;2|" ends with an extra empty
                // record that gets no field-count warning.
                if (ch == mLineSepChar) {
                    ch = stringReader.read();
                    
                    if (ch == EOF) {
                        // handle trailing line separator
                        matrix.add(new LinkedList<String>());
                    }
                }
            }
        } catch (IOException ex) {
            throw new MatrixParserException("could not read matrix", ex);
        }
        
        return matrix;
    }
    
    @Override
    public List<String> getWarnings() {
        return mWarnings;
    }
    
    @Override
    public CsvMatrixParser copy() {
        try {
            CsvMatrixParser parser = (CsvMatrixParser) clone();
            parser.mWarnings = new ArrayList<String>();
            return parser;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }
}
