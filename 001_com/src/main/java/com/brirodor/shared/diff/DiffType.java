package com.brirodor.shared.diff;

/**
 * DiffType defines the type of difference for each Diff object. 
 * 
 */
public enum DiffType {
    /**
     * A value at a position in the original list and the value at the 
     * corresponding position in the modified list are equal
     */
    EQUAL,
    
    /**
     * A value at a position in the original list was replaced by a different
     * value in the modified list.
     */
    CHANGE,
    
    /**
     * An insertion occurred at a position in the original list
     */
    INSERT,
    
    /**
     * A deletion occurred at a position in the original list
     */
    DELETE
}
