/*
 * Immutable record of one variable's wire id, value type and name. The writer keys these records
 * by name and the reader by id, and the writer replaces a record when a value's class changes.
 */
package com.brirodor.server.io.s2s;

public class VarConfig {
    private final short mId;
    private final VarType mType;
    private final String mName;

    public VarConfig(short id, VarType type, String name) {
        mId = id;
        mType = type;
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public VarType getType() {
        return mType;
    }

    public short getId() {
        return mId;
    }

    @Override
    public String toString() {
        return "[id=" + mId + ", type= " + mType + ", name=" + mName + "]";
    }
}
