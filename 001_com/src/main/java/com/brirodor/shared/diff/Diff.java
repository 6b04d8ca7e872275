package com.brirodor.shared.diff;

/**
 * Diff describes a single entry in a diff list: the original value at the
 * original position, the new value at the new position, and the type of
 * difference between them.
 * 
 * @param <T> the type of value to be diffed
 */
public class Diff<T> {
    private final DiffType mDiffType;
    private final T mOriginalValue;
    private final T mNewValue;
    private final int mOriginalPosition;
    private final int mNewPosition;
    
    /**
     * Creates a diff with the specified information. 
     * 
     * @param diffType the diff type
     * @param originalValue the old value
     * @param newValue the new value
     * @param originalPosition the position of the original value in the original list
     * @param newPosition the position of the new value in the new list
     */
    Diff(DiffType diffType, T originalValue, T newValue, int originalPosition, int newPosition) {
        // Positions are stored as given. Both algorithms in this package pass 1-based positions,
        // that is, index + 1.
        mDiffType = diffType;
        mOriginalPosition = originalPosition;
        mNewPosition = newPosition;
        
        // keep only the values that belong to the diff type
        switch (mDiffType) {
        case EQUAL:
        case CHANGE:
            // both values are kept for a change or equal
            mOriginalValue = originalValue;
            mNewValue = newValue;
            break;
        // Example: an INSERT built with both values drops originalValue, so getOriginalValue
        // returns null whatever was passed.
        case INSERT:
            // an insertion keeps only the new value
            mOriginalValue = null;
            mNewValue = newValue;
            break;
        case DELETE:
            // a deletion keeps only the original value
            mOriginalValue = originalValue;
            mNewValue = null;
            break;
        default:
            // Reached only by a DiffType constant with no case above. A null diffType fails in the
            // switch with a NullPointerException before this point.
            throw new RuntimeException("cannot create a Diff for DiffType '" + mDiffType + "'");
        }
    }
    
    /**
     * Returns the mDiffType associated with this diff
     * 
     * @return the diff type
     */
    public DiffType getType() {
        return mDiffType;
    }

    /**
     * Returns the position of mOriginalValue in the original list.
     * 
     * @return the original position
     */
    public int getOriginalPosition() {
        return mOriginalPosition;
    }

    /**
     * Returns the position of mNewValue in the new list.
     * 
     * @return the new position
     */
    public int getNewPosition() {
        return mNewPosition;
    }
    
    /**
     * Returns the value from the original list, or null if this diff type
     * is DiffType.INSERT.
     * 
     * @return the old value 
     */
    public T getOriginalValue() {
        return mOriginalValue;
    }
    
    /**
     * Returns the value from the new list, or null if this 
     * diff type is DiffType.DELETE .
     * 
     * @return the new value
     */
    public T getNewValue() {
        return mNewValue;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        
        // Values print through their own toString, and a null value prints as "null".
        builder.append("Type              = ").append(mDiffType).append("\n");
        builder.append("Original position = ").append(mOriginalPosition).append("\n");
        builder.append("New position      = ").append(mNewPosition).append("\n");
        builder.append("Original value    = ").append(mOriginalValue).append("\n");
        builder.append("New value         = ").append(mNewValue).append("\n");
        
        return builder.toString(); 
    }
}
