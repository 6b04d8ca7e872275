/*
 * Encodes and decodes the 12-byte block that opens token data: a one-character "&" marker, a
 * one-character user field, then CNT and LGTH as five-digit ASCII numbers. TokenData reads or
 * writes this block first. It uses CNT to know how many tokens follow and LGTH to check their
 * summed size. CNT on the wire counts this block itself, so the count getter and setter shift by
 * one, and LGTH includes the 12 bytes of this block.
 */
package com.brirodor.dataformat.base24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains the information of the Header Token and all its methods and properties.
 * 
 */
public class HeaderToken {

    private static final String EYE_CATCHER = "&";

    private final TokenField<String> mEyeCatcher = new TokenField<String>("EYE-CATCHER",
            TokenFieldType.Format.PICX, 1);
    private final TokenField<String> mUserField1 = new TokenField<String>("USER-FLD1",
            TokenFieldType.Format.PICX, 1);
    private final TokenField<String> mTokenCount = new TokenField<String>("CNT",
            TokenFieldType.Format.PIC9, 5);
    private final TokenField<String> mTokenLength = new TokenField<String>("LGTH",
            TokenFieldType.Format.PIC9, 5);

    /**
     * A new block stands for no tokens: CNT is stored as "1" and LGTH as "12", which the PIC9
     * fields write as 00001 and 00012.
     */
    HeaderToken() {
        mEyeCatcher.setValue(EYE_CATCHER);
        setTokenCount(0);
        setTokenLength(getLength());
    }

    void read(final InputStream in) throws IOException {
        mEyeCatcher.read(in);
        if (EYE_CATCHER.equals(mEyeCatcher.getValue()) == false) {
            throw new IOException(
                    "Header Token with illegal EYE-CATCHER value: [" + mEyeCatcher.getValue() + "]");
        }

        mUserField1.read(in);

        mTokenCount.read(in);
        // An all-zero CNT reads back as null, so this check rejects it too; a value below 2 would
        // mean no token follows the header block.
        if (mTokenCount.getValue() == null || Integer.parseInt(mTokenCount.getValue()) < 2) {
            throw new IOException("Header Token with illegal CNT value: [" + mTokenCount.getValue() + "] (note: the Header Token must be counted)");
        }

        mTokenLength.read(in);
        // LGTH must exceed the 12 bytes of this block by at least one byte.
        if (mTokenLength.getValue() == null || Integer.parseInt(mTokenLength.getValue()) < 13) {
            throw new IOException("Header Token with illegal LGTH value: [" + mTokenLength.getValue() + "] (note: the Header Token length must be included)");
        }
    }

    void write(final OutputStream out) throws IOException {
        mEyeCatcher.write(out);
        mUserField1.write(out);
        mTokenCount.write(out);
        mTokenLength.write(out);
    }

    String getUserField1() {
        return mUserField1.getValue();
    }

    void setUserField1(final String value) {
        mUserField1.setValue(value);
    }

    /**
     * Example: the wire value 00003 gives 2 tokens after the header block.
     */
    int getTokenCount() {
        return Integer.parseInt(mTokenCount.getValue()) - 1;
    }

    void setTokenCount(final int tokenCount) {
        mTokenCount.setValue(Integer.toString(tokenCount + 1));
    }

    int getTokenLength() {
        return (mTokenLength.getValue() == null) ? 0 : Integer.parseInt(mTokenLength.getValue());
    }

    void setTokenLength(final int tokenLength) {
        mTokenLength.setValue(Integer.toString(tokenLength));
    }

    /**
     * The sum of the four field widths, 1 + 1 + 5 + 5.
     */
    int getLength() {
        return 12;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append(mEyeCatcher).append(", ");
        sb.append(mUserField1).append(", ");
        sb.append(mTokenCount).append(", ");
        sb.append(mTokenLength);

        return sb.toString();
    }
}
