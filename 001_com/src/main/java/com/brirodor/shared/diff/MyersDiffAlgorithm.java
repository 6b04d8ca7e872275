package com.brirodor.shared.diff;

import java.util.LinkedList;
import java.util.List;

/**
 * An implementation of Eugene W. Myers' "An O(ND) Difference Algorithm and Its
 * Variations". In this paper, Myers describes an algorithm for calculating
 * inserts, deletes, and equals between two lists of values with a runtime of
 * O(ND) where N is the sum of the lengths of the original and modified arrays and D 
 * is the size of the minimum edit distance. Note that insertions and deletions
 * both count as a single unit distance. If D is exceptionally large, this
 * algorithm becomes slow.
 * 
 * @see Diff
 * @see DiffType
 * @see LevenshteinDiffAlgorithm
 */
public class MyersDiffAlgorithm implements DiffAlgorithm {
    /**
     * Holds no state between calls; each diff call allocates its own node array.
     */
    private static final DiffAlgorithm sInstance = new MyersDiffAlgorithm();
    
    /**
     * Returns the Myers diff algorithm instance.
     * 
     * @return the diff algorithm instance
     */
    public static DiffAlgorithm getInstance() {
        return sInstance;
    }

    /**
     * Constructor made private so the instance is obtained through getInstance().
     */
    private MyersDiffAlgorithm() {
    }

    /**
     * Calculates the difference between two lists of values. This version
     * does not return Diffs for DiffType.EQUAL changes.
     * 
     * @param original the original list of values
     * @param modified the modified list of values
     * 
     * @return the list of differences between the lists. 
     */
    @Override
    public <T> List<Diff<T>> diff(T[] original, T[] modified) {
        return diff(original, modified, false);
    }
    
    /**
     * Calculates the difference between two arrays of values using the Myers
     * diff algorithm. 
     * 
     * @param original the original list of values
     * @param modified the modified list of values
     * @param includeEqual annotate equal changes in the diff list?
     * 
     * @return the list of differences between the lists.
     */
    @Override
    public <T> List<Diff<T>> diff(T[] original, T[] modified, boolean includeEqual) {
        // Null when both arrays are empty, which yields an empty list.
        Node node = getLastNode(original, modified);
        LinkedList<Diff<T>> diffs = new LinkedList<Diff<T>>();
        
        // Each step emits the diffs between a node and its parent at the front, so the finished
        // list runs forward. The root itself emits nothing.
        while (node != null && node.mParentNode != null) {
            fillDiffList(diffs, node, original, modified, includeEqual);
            node = node.mParentNode;
        }
        
        return diffs;
    }

    /**
     * Finds the last node of the shortest edit path by searching with an
     * increasing edit distance.
     * 
     * @param original the original list of values
     * @param modified the modified list of values
     * 
     * @return the last node in the traversal, or null if both lists are empty
     */
    private <T> Node getLastNode(T[] original, T[] modified) {
        int origLength = original.length;
        int modLength = modified.length;
        
        // the edit distance can never exceed the sum of both lengths
        int maxDistance = origLength + modLength;

        // there's no work to do if both lists are empty
        if (maxDistance == 0) {
            return null;
        }

        // one array holds the furthest node of each diagonal k, shifted by
        // offset to allow negative values of k.
        int offset = maxDistance;
        // Diagonal k = originalPosition - newPosition ranges over -maxDistance..maxDistance and is
        // stored at index k + offset. Example: lengths 2 and 2 give 9 slots, with k = 0 at index
        // 4.
        Node[] nodes = new Node[maxDistance * 2 + 1];

        // create the initial node that the rest of the distance-one-nodes are based on
        nodes[offset + 1] = new Node(null, 0, 0, 0);

        // The root seeded at k = 1 serves as the insert parent for k = 0 at distance 0, which
        // therefore starts at (0, 0). offset + 1 fits because maxDistance is at least 1 here.
        for (int distance = 0; distance <= maxDistance; distance++) {
            // loop through the diagonals k from -distance to distance
            for (int diag = -distance; diag <= distance; diag += 2) {
                // decide whether to step down from diagonal k + 1 (insert) or
                // right from diagonal k - 1 (delete).
                boolean afterInsert = diag == -distance || (diag != distance && 
                        nodes[offset + diag - 1].mOriginalPosition < nodes[offset + diag + 1].mOriginalPosition);
                
                // also get the parent node to start from
                Node parent = nodes[offset + (afterInsert ? diag + 1 : diag - 1)];

                // a delete moves one further along the original list
                int origStart = parent.mOriginalPosition;
                // An insert keeps the parent's original position, while a delete advances it by
                // one. At the lowest diagonal only an insert from k + 1 is possible, and at the
                // highest only a delete from k - 1. Otherwise the neighbor that reached further
                // along original wins, with ties going to delete.
                if (!afterInsert) {
                    origStart++;
                }
                // Example: k = -1 after an insert from a node at (1, 1) starts at (1, 2).
                int newStart = origStart - diag;

                // k ± 1 hold the previous round's nodes. Because k steps by 2, this round never
                // overwrites a slot it still reads.
                int snakeLength = 0;

                // follow the run of equal values (the snake) along the diagonal
                while (origStart < origLength && newStart < modLength 
                        && original[origStart].equals(modified[newStart])) {
                    // equals is called on the original elements, so original must not contain
                    // null.
                    origStart++;
                    newStart++;
                    snakeLength++;
                }

                // if we hit the end of both lists, this is a shortest edit path
                Node node = new Node(parent, origStart, newStart, snakeLength);
                // The first node to reach both ends is returned, so no shorter edit path exists.
                if (origStart >= origLength && newStart >= modLength) {
                    return node;
                }

                // add the node to our space of nodes for the next round
                nodes[offset + diag] = node;
            }
        }

        throw new RuntimeException("could not calculate diff");
    }

    /**
     * Adds the diffs between a node and its parent to the front of the list.
     *
     * @param diffs        the list of diffs to fill up with differences
     * @param node         the endpoint of this diff in the algorithm processing
     * @param original     the original list of values
     * @param modified     the modified list of values
     * @param includeEqual annotate equal changes in the diff list?
     */
    private <T> void fillDiffList(LinkedList<Diff<T>> diffs, Node node, T[] original, T[] modified, boolean includeEqual) {
        int origStart = node.mOriginalPosition;
        int newStart = node.mNewPosition;
        
        int parentOrigPos = node.mParentNode.mOriginalPosition;
        int parentNewPos = node.mParentNode.mNewPosition;
        
        // walk back over the equal values of the snake
        for (int i = 0; i < node.mSnakeLength; i++) {
            // Snake values are walked back whether or not EQUAL diffs are kept, so the positions
            // below start where the snake began.
            if (includeEqual) {
                diffs.addFirst(new Diff<T>(
                    DiffType.EQUAL,
                    original[origStart - 1],
                    modified[newStart - 1],
                    origStart,
                    newStart
                ));
            }

            origStart--;
            newStart--;
        }

        // while both positions are still past the parent's, the values are changes
        while (origStart > parentOrigPos && newStart > parentNewPos) {
            // Deletes and inserts between the same two nodes are paired into CHANGEs first; only
            // the surplus becomes DELETE or INSERT.
            diffs.addFirst(new Diff<T>(
                DiffType.CHANGE,
                original[origStart - 1],
                modified[newStart - 1],
                origStart,
                newStart
            ));
            
            origStart--;
            newStart--;
        }

        // remaining original values were deleted
        while (origStart > parentOrigPos) {
            // A DELETE carries the current new position, since newStart no longer moves.
            diffs.addFirst(new Diff<T>(
                DiffType.DELETE,
                original[origStart - 1],
                null,
                origStart,
                newStart
            ));
            
            origStart--;
        }

        // remaining modified values were inserted
        while (newStart > parentNewPos) {
            // Each diff goes to the front, so a segment reads inserts, then deletes, then changes,
            // then equals.
            diffs.addFirst(new Diff<T>(
                DiffType.INSERT,
                null,
                modified[newStart - 1],
                origStart,
                newStart
            ));
            
            newStart--;
        }
    }

    /**
     * Node defines a single point in the diffing search tree. Each node
     * contains the snake length, which is the number of consecutive equal
     * values ending at the positions this node represents.
     */
    private static class Node {
        // the immediate parent Node of this node. 
        private final Node mParentNode;

        // the original position at the ending of this node's snake
        private final int mOriginalPosition;

        // the new position at the ending of this node's snake
        private final int mNewPosition;

        // the snake length, which is the number of repetitive equals in this node
        private final int mSnakeLength;

        /**
         * Creates a new node with a parent, which may be null for the root node.
         * 
         * @param parent the parent of this node, or null for the root node
         */
        private Node(Node parent, int originalPosition, int newPosition, int snakeLength) {
            // skip parents with zero-size snakes and link to the parent's 
            // parent instead.
            if (parent == null) {
                mParentNode = null;
            } else {
                // By induction every node's parent is the root or a node with a snake, so one
                // parent-child gap can span several inserts and deletes. Example: for [a, b]
                // against [a, c], the end node (2, 2) links past the zero-snake (2, 1) to (1, 1),
                // giving one CHANGE.
                mParentNode = parent.mSnakeLength <= 0 && parent.mParentNode != null 
                    ? parent.mParentNode : parent;
            }

            // set the two positions in the arrays this diff effects
            mOriginalPosition = originalPosition;
            mNewPosition = newPosition;
            
            mSnakeLength = snakeLength;
        }
    }
}
