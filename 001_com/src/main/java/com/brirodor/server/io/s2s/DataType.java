/*
 * Tags each block of the transaction stream with a one-byte type id, either a variable config
 * block or a transaction block; get turns a received byte back into the constant and rejects any
 * other id.
 */
package com.brirodor.server.io.s2s;

public enum DataType {
    CONFIGURATION(1),
    TRANSACTION(2);
    private final int mId;

    DataType(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public static DataType get(int id) throws IllegalArgumentException {
        switch (id) {
            case 1:
                return CONFIGURATION;
            case 2:
                return TRANSACTION;
            default:
                throw new IllegalArgumentException("unknown DataType.id: " + id);
        }
    }
}
