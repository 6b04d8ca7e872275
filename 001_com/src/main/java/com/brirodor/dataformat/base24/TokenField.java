/*
 * Pairs a TokenFieldType with the current value of one field. A read stores what the type decodes,
 * and a write hands the stored value back to the type for encoding.
 */
package com.brirodor.dataformat.base24;

import com.brirodor.dataformat.core.DataFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains the fields of every token.
 *
 */
public class TokenField<T> {

    private final TokenFieldType<T> mType;
    private T mValue;

    TokenField(final TokenFieldType<T> type) {
        mType = type;
    }

    /**
     * Builds a type of its own, as used for the fixed fields of TokenHeader and HeaderToken.
     */
    TokenField(final String name, final TokenFieldType.Format format, final int length) {
        mType = new TokenFieldType<T>(name, format, length);
    }

    T read(final InputStream in) throws IOException {
        mValue = mType.read(in);
        return mValue;
    }

    void write(final OutputStream out) throws IOException {
        mType.write(out, mValue);
    }

    int getLength() {
        return mType.getLength();
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(final T value) {
        mValue = value;
    }

    public void setObjectValue(final Object value) throws DataFormatException {
        try {
            // The cast is unchecked. A wrong type only shows when checkType passes the value to
            // the format's write, where the cast to String, Long or ByteArray fails.
            mValue = checkType((T) value);
        } catch (ClassCastException e) {
            throw new DataFormatException("value '" + value + "' has wrong type: " + e.getMessage());
        }
    }

    private T checkType(final T value) throws ClassCastException {
        try {
            mType.write(new ByteArrayOutputStream(), value);
        } catch (IOException e) {
            // Only the value's type is checked here; other problems show on the real write.
        }
        return value;
    }

    public String getName() {
        return mType.getName();
    }

    /**
     * Reads give null for all-blank or all-zero content, so a field read that way also counts as
     * empty.
     */
    public boolean isEmpty() {
        return mValue == null;
    }

    @Override
    public String toString() {
        return mType.getName() + " = [" + mValue + "]";
    }
}
