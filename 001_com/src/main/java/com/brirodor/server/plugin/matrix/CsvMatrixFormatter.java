/*
 * Renders a parsed matrix back into delimited text. The item names of the descriptions form the
 * first line, and each record follows after a line separator with its fields joined by the field
 * separator. Both separators come from the configuration and default to '|' and ';'. One builder
 * field is reused by every call, and copy() gives each copy a builder of its own.
 */
package com.brirodor.server.plugin.matrix;

import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.List;

public class CsvMatrixFormatter implements MatrixFormatter {
    private static final String CFG_LINE_SEP_CHAR = "LineSepChar";
    private static final String CFG_FIELD_SEP_CHAR = "FieldSepChar";
    
    private static final char DEF_LINE_SEP_CHAR = '|';
    private static final char DEF_FIELD_SEP_CHAR = ';';
    
    private final char mLineSepChar;
    private final char mFieldSepChar;
    
    private StringBuilder mBuilder = new StringBuilder();
    
    public CsvMatrixFormatter(Configuration configuration) throws ConfigurationException {
        mLineSepChar = configuration.getValue(CFG_LINE_SEP_CHAR, DEF_LINE_SEP_CHAR);
        mFieldSepChar = configuration.getValue(CFG_FIELD_SEP_CHAR, DEF_FIELD_SEP_CHAR);
    }
    
    @Override
    public String format(MatrixItemDescription[] descriptions, List<List<Object>> matrix,
            int maxRecordCount, int refVarIndex, Object refVarLimit) {
        // Resets the reused builder so that text from an earlier call is not carried into this
        // result.
        mBuilder.setLength(0);
        
        final int itemCount = descriptions.length;

        for (int i = 0; i < itemCount; i++) {
            if (i != 0) {
                mBuilder.append(mFieldSepChar);
            }
            
            mBuilder.append(descriptions[i].getName());
        }
        
        int recCount = matrix.size();
        
        for (int i = 0; i < recCount; i++) {
            mBuilder.append(mLineSepChar);
            
            List<Object> rec = matrix.get(i);
            int recSize = rec.size();
            
            // The description count sets the width of every row: extra fields are dropped, and
            // missing fields and nulls print as empty. For example, names A,B with records [1] and
            // [x,y,z] give "A;B|1;|x;y".
            for (int j = 0; j < itemCount; j++) {
                if (j != 0) {
                    mBuilder.append(mFieldSepChar);
                }

                Object member = j < recSize ? rec.get(j) : null;
                mBuilder.append(member == null ? "" : member.toString());
            }
        }
        
        return mBuilder.toString();
    }
    
    @Override
    public CsvMatrixFormatter copy() {
        try {
            CsvMatrixFormatter formatter = (CsvMatrixFormatter) clone();
            // A plain clone would share this builder. A fresh one with the same capacity keeps two
            // copies from writing into one buffer.
            formatter.mBuilder = new StringBuilder(mBuilder.capacity());
            return formatter;
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }
}
