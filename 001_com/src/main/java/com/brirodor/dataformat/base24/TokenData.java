/*
 * Holds a whole token message: the header block followed by the tokens it announces. read takes as
 * many tokens as CNT announces and checks that their total size matches LGTH. When a message is
 * built, addToken and clear keep CNT and LGTH in step with the list. write emits the header block
 * and then every non-empty token.
 */
package com.brirodor.dataformat.base24;

import com.brirodor.dataformat.core.DataFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains all the information of the token data and all its methods and properties.
 * 
 *
 */
public class TokenData {
    
    private final TokenTypeList mTypeList;    
    private final HeaderToken mHeaderToken = new HeaderToken();
    private final List<Token> mTokenList = new ArrayList<Token>();

    public TokenData(final TokenTypeList typeList) {
        mTypeList = typeList;
    }

    /**
     * Only the type list is taken over, built as a new TokenTypeList; the header block and token
     * list start as in a fresh object.
     */
    public TokenData(final TokenData tokenData) {
        mTypeList = new TokenTypeList(tokenData.mTypeList);
    }

    public void read(final InputStream in) throws IOException, DataFormatException {
        mHeaderToken.read(in);

        final int count = mHeaderToken.getTokenCount();

        // If a token fails below, the list keeps the tokens read so far, including the failing
        // one.
        mTokenList.clear();

        int length = 0;
        
        for (int index = 0; index < count; ++index) {
            final Token token = new Token(mTypeList);
            mTokenList.add(token);

            try {
                token.read(in);
            } catch (IOException e) {
                // Only IOExceptions get the 1-based token number added; DataFormatExceptions pass
                // through unchanged.
                throw new IOException("could not read token #" + (index + 1) + ": " + e.getMessage());
            }

            length += token.getLength();
        }

        // Each token length includes its 10 header bytes, while LGTH also includes the 12-byte
        // header block. Example: one token with 20 data bytes gives 30 here, so LGTH must be 42.
        if (length != mHeaderToken.getTokenLength() - mHeaderToken.getLength()) {
            throw new DataFormatException(
                    "length in Token Header (="
                    + mHeaderToken.getTokenLength()
                    + ") does not match length of read tokens (="
                    + (length + mHeaderToken.getLength())
                    + ", incl. Header Token length)");
        }
    }

    public void write(final OutputStream out) throws IOException {
        mHeaderToken.write(out);

        for (int index = 0, size = mTokenList.size(); index < size; ++index) {
            if (mTokenList.get(index).isEmpty() == false) {
                mTokenList.get(index).write(out);
            }
        }
    }

    /**
     * Empty tokens are kept in the list, but not written or counted in CNT or LGTH.
     */
    public void addToken(final Token token) {
        // CNT and LGTH follow the token's state at this call, so its field values should be set
        // before it is added. Example: after clear, adding one token with 20 data bytes raises
        // LGTH from 12 to 42 and the stored CNT from 1 to 2.
        mTokenList.add(token);
        if (token.isEmpty() == false) {
            mHeaderToken.setTokenLength(mHeaderToken.getTokenLength() + token.getLength());
            mHeaderToken.setTokenCount(mHeaderToken.getTokenCount() + 1);
        }
    }

    public List<Token> getTokenList() {
        return mTokenList;
    }

    public int getLength() {
        return mHeaderToken.getTokenLength();
    }

    public boolean isEmpty() {
        for (int index = 0, size = mTokenList.size(); index < size; ++index) {
            if (mTokenList.get(index).isEmpty() == false) {
                return false;
            }
        }
        return true;
    }

    public void clear() {
        mHeaderToken.setTokenCount(0);
        // LGTH falls back to the 12 bytes of the header block alone.
        mHeaderToken.setTokenLength(mHeaderToken.getLength());
        mTokenList.clear();
    }
    
    public List<Token> createAllTokens() throws DataFormatException {
        return mTypeList.createAllTokens();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("Header Token").append(": ").append(mHeaderToken).append("\n");
        sb.append("\n");

        for (int index = 0, size = mTokenList.size(); index < size; ++index) {
            sb.append("Token #").append(index + 1).append(": ");
            sb.append(mTokenList.get(index)).append("\n");
        }

        return sb.toString();
    }
}
