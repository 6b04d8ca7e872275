package com.brirodor.shared.diff;

import java.util.List;

/**
 * DiffAlgorithm defines the interface implemented by each diff algorithm. A 
 * diff algorithm finds differences between two arrays of the same type, and 
 * creates a list of Diff objects.
 * 
 */
public interface DiffAlgorithm {
    
    /**
     * Calculates the difference between two lists of values. This version
     * does not return Diffs for DiffType.EQUAL changes.
     * 
     * @param original the original list of values
     * @param modified the modified list of values
     * 
     * @return the list of differences between the lists. 
     */
    public <T> List<Diff<T>> diff(T[] original, T[] modified);
    
    /**
     * Calculates the difference between two lists of values.
     * 
     * @param original the original list of values
     * @param modified the modified list of values
     * @param includeEqual annotate equal changes in the diff list?
     * 
     * @return the list of differences between the lists.
     */
    public <T> List<Diff<T>> diff(T[] original, T[] modified, boolean includeEqual);
}
