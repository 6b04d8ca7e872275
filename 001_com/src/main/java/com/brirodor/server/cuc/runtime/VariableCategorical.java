/*
 * Maps a categorical variable between three forms: a zero-based index stored in the runtime as a
 * U16, a technical id, and an alias name. The ids and names come from two comma-separated lists
 * that must line up position by position. Each lookup turns one form into a Value carrying all
 * three, or into an unknown Value carrying only the raw input when nothing matches. setValue sends
 * numbers, Values or strings through those lookups and writes only the index; getValue turns the
 * stored index back into its id.
 */
package com.brirodor.server.cuc.runtime;

import com.brirodor.cucrt.CalcUnitOutOfRangeException;

public class VariableCategorical extends Variable {
    private final int mCategoryCount; //number of possible categories
    private final String[] mIds;      //technical values
    private final String[] mNames;    //alias value names
    private static int INDEX_UNKNOWN = -1; //returned when a lookup finds no matching category

    /**
     * Selects which form a Value exposes through getObjectValue, toString, equals and hashCode.
     */
    public enum ValueType {INDEX, ID, NAME};

    /**
     * Result of a lookup. A known Value has a category index, id and name. An unknown one has
     * index INDEX_UNKNOWN and a null id and name, and keeps the unmatched input as its object
     * value.
     */
    public static class Value {
        private final int mIdx;
        private final String mId;
        private final String mName;
        private final ValueType mValueType;
        private final Object mObjectValue;

        /**
         * Builds an unknown Value from the raw input that failed to match, either a string or a
         * boxed int.
         */
        private Value(Object objectValue, ValueType valueType) {
            this.mIdx = INDEX_UNKNOWN;
            this.mId = null;
            this.mName = null;
            this.mValueType = valueType;
            this.mObjectValue = objectValue;
        }
        /**
         * Picks the object value from the form named by valueType; for example, (2, "b", "Beta",
         * NAME) yields "Beta".
         */
        public Value(int idx, String id, String name, ValueType valueType) {
            this.mIdx = idx;
            this.mId = id;
            this.mName = name;
            this.mValueType = valueType;
            switch (mValueType) {
                case INDEX:
                    mObjectValue = mIdx;
                    break;
                case ID:
                    mObjectValue = mId;
                    break;
                case NAME:
                    mObjectValue = mName;
                    break;
                default:
                    mObjectValue = null;
                    assert false : mValueType + " is not implemented";
            }
        }

        public Object getObjectValue() {
            return mObjectValue;
        }

        public boolean isUnknown() {
            return mIdx == INDEX_UNKNOWN;
        }
        public int getIndex() {
            return  mIdx;
        }
        public String getId() {
            return mId;
        }
        public String getName() {
            return mName;
        }
        public ValueType getValueType(){
            return mValueType;
        }

        @Override
        public String toString() {
            return (mObjectValue == null) ? "null" : mObjectValue.toString();
        }

        /**
         * Compares the argument against the chosen form, not field by field, so a Value of type ID
         * holding "b" equals the plain string "b". A null argument matches only a null object
         * value.
         */
        @Override
        public boolean equals(Object obj) {
            return (obj == null) ? mObjectValue == null : obj.equals(mObjectValue);
        }

        /**
         * Hashes the same object that equals compares, so a Value and its raw form hash alike.
         */
        @Override
        public int hashCode() {
            return (mObjectValue == null) ? 0 : mObjectValue.hashCode();
        }
    }

    /**
     * String.split drops trailing empty entries, so "a,b," gives two ids, while an empty list
     * gives one empty id. The length check keeps every index below mCategoryCount valid for both
     * arrays.
     */
    protected VariableCategorical(CucRuntime cuc, int index, Datatype type) {
        super(cuc, index, type);
        //technical values are separated by ","
        mIds = cuc.getVarRangeIDs(index).split(",");
        //alias value names are separated by ","
        mNames = cuc.getVarRange(index).split(",");
        if (mIds.length != mNames.length) {
            throw new IllegalStateException("number of technical values ["+mIds.length+"] does not match number of alias values ["+mNames.length+"] for categorical variable ["+getID()+"]");
        }
        mCategoryCount = mIds.length;
    }

    @Override
    public void setValue(CucRuntime cuc, Object value) throws CalcUnitOutOfRangeException, IncompatibleTypeException {
        // A number is taken as an index and range-checked, and a Value is used as given. Anything
        // else is matched as a technical id, so the string "2" looks up id "2", not index 2. Empty
        // text leaves v null and nothing is written.
        Value v = null;
        if(value instanceof Number) {
            v = getIdByIndex(((Number) value).intValue());
        } else if (value instanceof Value) {
            v = (Value)value;
        } else {
            final String asString = value.toString();
            if(!asString.isEmpty()){
                v = getIndexById(asString);
            } //else v remains null
        }
        if (v != null){
            // An unknown lookup is rejected with the form that failed; for a known one, only its
            // index is stored.
            if (v.isUnknown()) {
                throw new IncompatibleTypeException("value " + v + " is no valid categorical " + v.getValueType());
            } else {
                cuc.setValueU16(mIndex, v.getIndex());
            }
        }
    }

    @Override
    public String /* technical value */ getValue(CucRuntime cuc) {
        // Turns the stored U16 index back into its technical id.
        return mIds[cuc.getValueU16(mIndex)];
    }

    /**
     * Each getXByY finds the category by Y and returns a Value exposing X. With no match, it
     * returns an unknown Value typed after the input, here ID.
     */
    public Value getIndexById(String id) {
        final int index = getIdIndex(id);
        if(index == INDEX_UNKNOWN){
            return new Value(id, ValueType.ID);
        } else {
            return new Value(index, mIds[index], mNames[index], ValueType.INDEX);
        }
    }

    public Value getIndexByName(String name) {
        final int index = getNameIndex(name);
        if(index == INDEX_UNKNOWN){
            return new Value(name, ValueType.NAME);
        } else {
            return new Value(index, mIds[index], mNames[index], ValueType.INDEX);
        }
    }

    public Value getIdByName(String name) {
        final int index = getNameIndex(name);
        if(index == INDEX_UNKNOWN){
            return new Value(name, ValueType.NAME);
        } else {
            return new Value(index, mIds[index], mNames[index], ValueType.ID);
        }
    }

    /**
     * Parses the text as a decimal index; text such as "x" or "1.5" gives an unknown Value of type
     * INDEX that holds the text.
     */
    public Value getIdByIndex(String asString) {
        try {
            final int index = Integer.parseInt(asString);
            return getIdByIndex(index);
        } catch (NumberFormatException e){
            return new Value(asString, ValueType.INDEX);
        }
    }

    public Value getIdByIndex(int index) {
        // Only 0 to mCategoryCount-1 are known; with three categories, 3 or -1 yields an unknown
        // Value holding the boxed index.
        if(index < 0 || index >= mCategoryCount){
            return new Value(index, ValueType.INDEX);
        } else {
            return new Value(index, mIds[index], mNames[index], ValueType.ID);
        }
    }

    public Value getNameById(String id) {
        final int index = getIdIndex(id);
        if(index == INDEX_UNKNOWN){
            return new Value(id, ValueType.ID);
        } else {
            return new Value(index, mIds[index], mNames[index], ValueType.NAME);
        }
    }

    public Value getNameByIndex(String asString) {
        try{
            final int index = Integer.parseInt(asString);
            return getNameByIndex(index);
        } catch (NumberFormatException e){
            return new Value(asString, ValueType.INDEX);
        }
    }

    public Value getNameByIndex(int index) {
        if(index < 0 || index >= mCategoryCount){
            return new Value(index, ValueType.INDEX);
        } else {
            return new Value(index, mIds[index], mNames[index], ValueType.NAME);
        }
    }

    /**
     * Returns the field array itself, not a copy.
     */
    public String[] getNames() {
        return mNames;
    }

    public String[] getIds() {
        return mIds;
    }

    /**
     * Linear scan: with duplicate ids the first position wins, and a null argument matches
     * nothing.
     */
    private int getIdIndex(String value) {
        for(int i=0; i<mCategoryCount; i++){
            if(mIds[i].equals(value)){
                return i;
            }
        }
        return INDEX_UNKNOWN;
    }

    private int getNameIndex(String value) {
        for(int i=0; i<mCategoryCount; i++){
            if(mNames[i].equals(value)){
                return i;
            }
        }
        return INDEX_UNKNOWN;
    }
}
