/*
 * Lets BASE24 token data serve as the value type of an ISO 8583 field, with every value tied to
 * one token type list. Reading builds a new TokenData, lets it consume the stream and checks its
 * length against the field's declared length. Writing hands the whole job to the value. copy gives
 * the new instance a rebuilt type list.
 */
package com.brirodor.dataformat.base24.iso;

import com.brirodor.dataformat.base24.TokenData;
import com.brirodor.dataformat.base24.TokenTypeList;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.dataformat.core.DataType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BASE24 encoded token data type.
 * 
 */
public class Base24IsoDataType implements DataType<TokenData> {

    private final TokenTypeList mTypeList;

    /**
     * Constructor.
     * 
     * @param typeList the token type list.
     */
    public Base24IsoDataType(TokenTypeList typeList) {
        mTypeList = typeList;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brirodor.dataformat.core.DataType#read(java.io.InputStream, int)
     */
    @Override
    public TokenData read(InputStream in, int length) throws DataFormatException, IOException {
        TokenData value = new TokenData(mTypeList);
        value.read(in);
        // The TokenData decides how many bytes it reads. If that differs from the declared field
        // length, the field and its tokens disagree, so the value is rejected instead of returned.
        if (value.getLength() != length) {
            throw new DataFormatException("token data length " + value.getLength() + " does not match the defined ISO field length " + length);
        }
        return value;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brirodor.dataformat.core.DataType#write(java.io.OutputStream, com.brirodor.dataformat.base24.TokenData, int)
     */
    @Override
    public void write(OutputStream out, TokenData value, int length) throws DataFormatException, IOException {
        // The length argument is ignored here, so the bytes written always equal
        // value.getLength().
        value.write(out);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brirodor.dataformat.core.DataType#getLength(java.lang.Object)
     */
    @Override
    public int getLength(TokenData value) {
        // A null value counts as an empty field of length zero.
        return value == null ? 0 : value.getLength();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brirodor.dataformat.core.DataType#isValid(java.lang.Object)
     */
    @Override
    public boolean isValid(TokenData value) {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brirodor.dataformat.core.DataType#copy()
     */
    @Override
    public Base24IsoDataType copy() {
        // The copy constructor rebuilds each token type and field type, so the copy shares none of
        // them with this instance.
        return new Base24IsoDataType(new TokenTypeList(mTypeList));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.brirodor.dataformat.core.DataType#getValueType()
     */
    @Override
    public Class<TokenData> getValueType() {
        return TokenData.class;
    }

}
