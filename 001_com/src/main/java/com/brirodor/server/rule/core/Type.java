/*
 * Enumerates the variable types, each with an id in steps of 100 that the operator enums use as
 * the base of their own ids.
 */
package com.brirodor.server.rule.core;

public enum Type {
    TEXT(100), NUMBER(200), LIST(300), OPTION(400);

    private final int mTypeId;

    Type(int typeId) {
        mTypeId = typeId;
    }

    public int getTypeId() {
        return mTypeId;
    }

    /**
     * Linear scan; an id that matches no type throws UnknownTypeException.
     */
    public static Type getById(int id) throws UnknownTypeException {
        for (final Type type : Type.values()) {
            if (type.getTypeId() == id) {
                return type;
            }
        }
        throw new UnknownTypeException("invalid operator id: " + id);
    }
}
