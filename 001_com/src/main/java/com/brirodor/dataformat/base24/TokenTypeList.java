package com.brirodor.dataformat.base24;

import com.brirodor.dataformat.base24.TokenFieldType.Format;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.shared.configuration.Configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * List of token types.
 * 
 */
public class TokenTypeList {

    private final String mName;
    /**
     * Insertion order is kept, so createAllTokens and toString follow configuration order. A
     * repeated id replaces the earlier type but keeps its original position.
     */
    private final Map<String, TokenType> mTypes = new LinkedHashMap<String, TokenType>();

    /**
     * protected constructor.
     * 
     * @param name Type list name.
     */
    protected TokenTypeList(String name) {
        mName = name;
    }

    /**
     * Constructor.
     * 
     * @param configuration Type list configuration.
     * 
     * @throws IllegalArgumentException If some configuration error occurs.
     */
    @SuppressWarnings("boxing")
    public TokenTypeList(Configuration configuration) throws IllegalArgumentException {
        // Each entry maps a token id to the name of a section whose entries define that token's
        // fields. A missing section fails the whole list.
        mName = configuration.getName();
        for (Entry<String, String> entry : configuration.getEntries()) {
            TokenType t = new TokenType(entry.getKey(), entry.getValue());
            Configuration tc = Configuration.valueOf(configuration.getProfile(), entry.getValue());
            if (!tc.existsSection()) {
                throw new IllegalArgumentException("invalid" + configuration.getParameter(entry.getKey()) + ": cannot find section " + entry.getValue());
            }
            for (Entry<String, String> tokenEntry : tc.getEntries()) {
                String def = tokenEntry.getValue();
                try {
                    // Parses definitions shaped like "A(12)". The text up to ")" is trimmed to
                    // "A(12", the first character selects the format, and the digits after "("
                    // give length 12. Text after ")" is ignored. A missing ")" or a non-numeric
                    // length throws, and the catch below reports it.
                    def = def.substring(0, def.indexOf(")")).trim();
                    String format = def.substring(0, 1);
                    Format f = Format.get(format);
                    if (f == null) {
                        throw new IllegalArgumentException("unknown format: " + format);
                    }
                    int length = Integer.parseInt(def.substring(def.indexOf("(") + 1));
                    t.add(TokenFieldType.create(tokenEntry.getKey(), f, length));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("invalid" + tc.getParameter(tokenEntry.getKey()) + "error parsing '" + def + "': " + e.getMessage());
                }
            }
            // The type is registered only after all of its fields have parsed, so a failing
            // section adds nothing for that id.
            add(t);
        }
    }

    /**
     * Copy constructor.
     * 
     * @param tokenTypeList the token type list to copy.
     */
    public TokenTypeList(TokenTypeList tokenTypeList) {
        mName = tokenTypeList.mName;
        for (TokenType t : tokenTypeList.mTypes.values()) {
            // Rebuilds every type and field from id, name, format and length instead of reusing
            // the source instances.
            TokenType tt = new TokenType(t.getId(), t.getName());
            for (TokenFieldType f : t.getFieldTypes()) {
                tt.add(TokenFieldType.create(f.getName(), f.getFormat(), f.getLength()));
            }
            add(tt);
        }
    }

    /**
     * @return A list of token instances, one for each token type of this type list.
     * 
     * @throws DataFormatException if a token cannot be created.
     */
    List<Token> createAllTokens() throws DataFormatException {
        List<Token> tokens = new ArrayList<Token>(mTypes.size());
        for (TokenType t : mTypes.values()) {
            tokens.add(new Token(this, t));
        }
        return tokens;
    }

    /**
     * Retrieve a token type by id.
     * 
     * @param id the token id.
     * 
     * @return the token type.
     */
    TokenType get(String id) {
        return mTypes.get(id);
    }

    /**
     * Add a token type.
     * 
     * @param type the token type.
     */
    protected void add(TokenType type) {
        mTypes.put(type.getId(), type);
    }

    /**
     * @return the token ids.
     */
    public Set<String> getTokenIds() {
        // This is a live view of the map's keys. Later additions show through, and removing a key
        // removes its type.
        return mTypes.keySet();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[").append(mName).append("]\n");
        for (Entry<String, TokenType> entry : mTypes.entrySet()) {
            b.append(entry.getKey()).append(" = ").append(entry.getValue().getName()).append("\n");
        }
        b.append("\n");
        for (TokenType type : mTypes.values()) {
            b.append(type).append("\n");
        }
        return b.toString();
    }
}
