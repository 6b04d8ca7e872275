/*
 * Represents one token: a 10-byte TokenHeader followed by the fields its TokenType defines, read
 * and written in definition order. On read, the header's id selects the TokenType from the shared
 * TokenTypeList and the field list is rebuilt from it. A Token that is read again with the same id
 * as before keeps its existing fields without a new lookup. getLength is the full size on the
 * wire, which TokenData sums and compares with the header block's LGTH.
 */
package com.brirodor.dataformat.base24;

import com.brirodor.dataformat.core.DataFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains the TokenHeader of the Token data section and all its methods and properties.
 * 
 *
 */
public class Token {

    private final TokenTypeList mTypeList;
    private TokenType mType = null;
    private final TokenHeader mHeader = new TokenHeader();
    private final List<TokenField<?>> mFields = new ArrayList<TokenField<?>>();

    /**
     * Leaves the type unset, so the first read always looks the id up in the type list.
     */
    Token(final TokenTypeList typeList) {
        mTypeList = typeList;
    }

    Token(final TokenTypeList typeList, final TokenType type) {
        mTypeList = typeList;
        mHeader.setTokenId(type.getId());
        // The length is copied from the type at this moment, so the type must already hold all its
        // field types.
        mHeader.setTokenLength(type.getLength());
        initialize(type);
    }

    void read(final InputStream in) throws IOException, DataFormatException {
        mHeader.read(in);

        // An id made only of spaces reads back as null.
        if (mHeader.getTokenId() == null) {
            throw new DataFormatException("token without token id");
        }

        if (mType == null || mHeader.getTokenId().equals(mType.getId()) == false) {
            final TokenType type = mTypeList.get(mHeader.getTokenId());

            if (type == null) {
                throw new DataFormatException("token '" + mHeader.getTokenId() + "' is not defined");
            }

            // The header's LGTH counts data bytes only, so it must equal the sum of the type's
            // field lengths.
            if (type.getLength() != mHeader.getTokenLength()) {
                throw new DataFormatException("token '" + mHeader.getTokenId() + "': the length "
                        + "read in the token header " + mHeader.getTokenLength() + " does not "
                        + "match the length of the token definition " + type.getLength());
            }

            initialize(type);
        }

        for (int index = 0, size = mFields.size(); index < size; ++index) {
            mFields.get(index).read(in);
        }
    }

    void write(final OutputStream out) throws IOException {
        mHeader.write(out);

        for (int index = 0, size = mFields.size(); index < size; ++index) {
            mFields.get(index).write(out);
        }
    }

    public List<TokenField<?>> getFields() {
        return mFields;
    }

    String getId() {
        return mHeader.getTokenId();
    }

    int getLength() {
        return mHeader.getLength();
    }

    /**
     * A token with no fields, or whose fields all hold null, counts as empty; TokenData then
     * neither writes it nor counts it in CNT or LGTH.
     */
    public boolean isEmpty() {
        for (int index = 0, size = mFields.size(); index < size; ++index) {
            if (mFields.get(index).isEmpty() == false) {
                return false;
            }
        }
        return true;
    }

    private void initialize(final TokenType type) {
        mType = type;

        // Old fields are dropped, so values from a token of another type never carry over.
        mFields.clear();
        final List<TokenFieldType<?>> fieldTypes = mType.getFieldTypes();
        for (int index = 0, size = fieldTypes.size(); index < size; ++index) {
            final TokenField<?> field = fieldTypes.get(index).createField();
            mFields.add(field);
        }
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append(mHeader).append("\n");

        if (mFields != null) {
            for (int index = 0, size = mFields.size(); index < size; ++index) {
                sb.append(mFields.get(index)).append("\n");
            }            
        }

        return sb.toString();
    }
}
