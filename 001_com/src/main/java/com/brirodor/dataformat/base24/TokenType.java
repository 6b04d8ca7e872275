/*
 * Defines one kind of token by id, name and the ordered field types that Token creates fields
 * from. Its length is the running sum of those field lengths.
 */
package com.brirodor.dataformat.base24;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains the information of every Token type and length.
 * 
 *
 */
class TokenType {
    private final String mId;
    private final String mName;
    private int mLength = 0;
    private final List<TokenFieldType<?>> mFieldTypes = new ArrayList<TokenFieldType<?>>();

    TokenType(final String id, final String name) {
        mId = id;
        mName = name;
    }

    /**
     * Token takes getLength when it is built and checks against it when read, so all field types
     * should be added before tokens of this type are used.
     */
    void add(final TokenFieldType<?> fieldType) {
        mFieldTypes.add(fieldType);
        mLength += fieldType.getLength();
    }

    String getId() {
        return mId;
    }

    String getName() {
        return mName;
    }

    int getLength() {
        return mLength;
    }

    List<TokenFieldType<?>> getFieldTypes() {
        return mFieldTypes;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("[").append(mName).append("]\n");

        for (int index = 0, size = mFieldTypes.size(); index < size; ++index) {
            sb.append(mFieldTypes.get(index)).append("\n");
        }

        return sb.toString();
    }
}
