/*
 * Encodes and decodes the 10-byte header in front of each token. It holds a "!" marker, a
 * one-character user field, a two-character token id, the five-digit data length LGTH and a second
 * one-character user field. Token reads it first to learn which TokenType follows and how many
 * data bytes that type should have.
 */
package com.brirodor.dataformat.base24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains the information of the Token Header and all its methods and properties.
 * 
 *
 */
public class TokenHeader {

    private static final String EYE_CATCHER = "!";

    private final TokenField<String> mEyeCatcher = new TokenField<String>("EYE-CATCHER",
            TokenFieldType.Format.PICX, 1);
    private final TokenField<String> mUserField1 = new TokenField<String>("USER-FLD1",
            TokenFieldType.Format.PICX, 1);
    private final TokenField<String> mTokenId = new TokenField<String>("TKN-ID",
            TokenFieldType.Format.PICX, 2);
    private final TokenField<String> mTokenLength = new TokenField<String>("LGTH",
            TokenFieldType.Format.PIC9, 5);
    private final TokenField<String> mUserField2 = new TokenField<String>("USER-FLD2",
            TokenFieldType.Format.PICX, 1);

    /**
     * Only the marker is set. Id and LGTH stay null until they are set or read, so getTokenLength
     * gives 0 and getLength gives 10.
     */
    TokenHeader() {
        mEyeCatcher.setValue(EYE_CATCHER);
    }

    void read(final InputStream in) throws IOException {
        mEyeCatcher.read(in);
        // Only the marker is checked here; Token checks the id and the length against its type
        // list.
        if (EYE_CATCHER.equals(mEyeCatcher.getValue()) == false) {
            throw new IOException(
                    "Token Header with illegal EYE-CATCHER value: [" + mEyeCatcher.getValue() + "]");
        }

        mUserField1.read(in);
        mTokenId.read(in);
        mTokenLength.read(in);
        mUserField2.read(in);
    }

    void write(final OutputStream out) throws IOException {
        mEyeCatcher.write(out);
        mUserField1.write(out);
        mTokenId.write(out);
        mTokenLength.write(out);
        mUserField2.write(out);
    }

    String getUserField1() {
        return mUserField1.getValue();
    }

    void setUserField1(final String value) {
        mUserField1.setValue(value);
    }

    String getTokenId() {
        return mTokenId.getValue();
    }

    void setTokenId(final String tokenId) {
        mTokenId.setValue(tokenId);
    }

    /**
     * A stored 00000 reads back as null, which this getter also maps to 0.
     */
    int getTokenLength() {
        return (mTokenLength.getValue() == null) ? 0 : Integer.parseInt(mTokenLength.getValue());
    }

    void setTokenLength(final int tokenLength) {
        mTokenLength.setValue(Integer.toString(tokenLength));
    }

    String getUserField2() {
        return mUserField2.getValue();
    }

    void setUserField2(final String value) {
        mUserField2.setValue(value);
    }

    /**
     * Adding the 1 + 1 + 2 + 5 + 1 header bytes to the data length gives the token's size on the
     * wire; LGTH 20 gives 30.
     */
    int getLength() {
        return getTokenLength() + 10;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append(mEyeCatcher).append(", ");
        sb.append(mUserField1).append(", ");
        sb.append(mTokenId).append(", ");
        sb.append(mTokenLength).append(", ");
        sb.append(mUserField2);

        return sb.toString();
    }
}
