package com.brirodor.shared.diff;

import java.util.LinkedList;
import java.util.List;

/**
 * An implementation of a Levenshtein distance based diff algorithm. This
 * algorithm runs in O(n * m) time.
 *
 */
public class LevenshteinDiffAlgorithm implements DiffAlgorithm {
    /**
     * Holds no state between calls; each diff call allocates its own rows and nodes.
     */
    private static final DiffAlgorithm sInstance = new LevenshteinDiffAlgorithm();

    /**
     * Returns the Levenshtein diff algorithm instance.
     *
     * @return the diff algorithm instance
     */
    public static DiffAlgorithm getInstance() {
        return sInstance;
    }

    /**
     * Constructor made private so the instance is obtained through getInstance().
     */
    private LevenshteinDiffAlgorithm() {      
    }

    /**
     * Calculates the difference between two lists of values. This version
     * does not return Diffs for DiffType.EQUAL changes.
     *
     * @param original the original list of values
     * @param modified the modified list of values
     * @return the list of differences between the lists.
     */
    @Override
    public <T> List<Diff<T>> diff(T[] original, T[] modified) {
        return diff(original, modified, false);
    }

    /**
     * Calculates the difference between two arrays of values using the Levenshtein
     * diff algorithm.
     *
     * @param original     the original list of values
     * @param modified     the modified list of values
     * @param includeEqual annotate equal changes in the diff list?
     * @return the list of differences between the lists.
     */
    @Override
    public <T> List<Diff<T>> diff(T[] original, T[] modified, boolean includeEqual) {
        // Two rows, each of length M + 1, are sufficient for
        // calculating Levenshtein distance incrementally in the dynamic programming
        // algorithm.
        int origLength = original.length;
        int modLength = modified.length;
        // Slots are indexed by original position 0..origLength, and each row stands for one more
        // prefix of modified. Only two rows exist at once, but every Node keeps its parent, so the
        // chosen path survives the row reuse.
        Node[] prev = new Node[origLength + 1];
        Node[] curr = new Node[origLength + 1];

        // the root node is an equal node with zero distance
        curr[0] = new Node();

        // the first row deletes all original values
        for (int o = 0; o < origLength; o++) {
            // Row 0: curr[o] is o deletions with distance o.
            curr[o + 1] = new Node(DiffType.DELETE,
                    curr[o],
                    o + 1,        // increment original and
                    0            // zero new
            );
        }

        // loop over each modified value, filling in each node based on the 
        // previous row. this results in an O(m * n) traversal.
        for (int n = 0; n < modLength; n++) {
            // keep the new node for comparison
            T vNew = modified[n];

            // roll the curr and prev nodes
            Node[] tmpPrevNode = prev;
            // curr takes the array from two rows back. Every slot is overwritten left to right
            // before it is read.
            prev = curr;
            curr = tmpPrevNode;

            // first node in the current row is an insertion
            curr[0] = new Node(DiffType.INSERT, prev[0], 0, n + 1);

            for (int o = 0; o < origLength; o++) {
                // take the old and new values for comparison
                T vOld = original[o];

                // the node to the left leads here by a deletion, the node above by an insertion
                Node nodeDeletion = curr[o];
                Node nodeInsertion = prev[o + 1];

                Node smallestNearestNode = prev[o];     // diagonal path: equal or change
                // equals is called on the original elements, so original must not contain null.
                DiffType diffType = vOld.equals(vNew) ? DiffType.EQUAL : DiffType.CHANGE;

                // pick the path with the lowest cost
                if (nodeDeletion.mDistance < smallestNearestNode.mDistance) {
                    smallestNearestNode = nodeDeletion;
                    diffType = DiffType.DELETE;
                }

                if (nodeInsertion.mDistance < smallestNearestNode.mDistance) {
                    smallestNearestNode = nodeInsertion;
                    diffType = DiffType.INSERT;
                }

                // Example: [a, b] against [a, c] ends with curr[2] as a CHANGE at distance 1,
                // whose parent is the EQUAL node at (1, 1).
                curr[o + 1] = new Node(diffType, smallestNearestNode, o + 1, n + 1);
            }
        }

        LinkedList<Diff<T>> diffs = new LinkedList<Diff<T>>();

        // create a diff from each of these nodes
        for (Node node = curr[origLength]; node != null && node.mParentNode != null; node = node.mParentNode) {
            switch (node.mDiffType) {
                case EQUAL:
                    if (includeEqual) {
                        diffs.addFirst(new Diff<T>(
                                node.mDiffType,
                                original[node.mOriginalPosition - 1],
                                modified[node.mNewPosition - 1],
                                node.mOriginalPosition,
                                node.mNewPosition
                        ));
                    }
                    break;
                case CHANGE:
                    diffs.addFirst(new Diff<T>(
                            node.mDiffType,
                            original[node.mOriginalPosition - 1],
                            modified[node.mNewPosition - 1],
                            node.mOriginalPosition,
                            node.mNewPosition
                    ));
                    break;
                case DELETE:
                    diffs.addFirst(new Diff<T>(
                            node.mDiffType,
                            original[node.mOriginalPosition - 1],
                            null,
                            node.mOriginalPosition,
                            node.mNewPosition
                    ));
                    break;
                case INSERT:
                    diffs.addFirst(new Diff<T>(
                            node.mDiffType,
                            null,
                            modified[node.mNewPosition - 1],
                            node.mOriginalPosition,
                            node.mNewPosition
                    ));
                    break;
                default:
                    throw new RuntimeException();
            }
        }

        return diffs;
    }

    /**
     * Node defines a single point in the diffing search tree. Each node
     * is a child of exactly one deletion/insertion/change node, and has an
     * associated edit distance and DiffType.
     */
    private static class Node {
        // the diff type associated with the change from the parent to this node
        private final DiffType mDiffType;

        // the parent node for the change
        private final Node mParentNode;

        // the edit distance at this node in the tree
        private final int mDistance;

        // the position in the original list
        private final int mOriginalPosition;

        // the position in the new list
        private final int mNewPosition;

        /**
         * Creates a new node with a diffType and parent.
         *
         * @param diffType the diff type for this edit
         * @param parent   the parent for this node
         */
        private Node(DiffType diffType, Node parent, int originalPosition, int newPosition) {
            mDiffType = diffType;
            mParentNode = parent;
            // The parent must be non-null, and distance accumulates the cost along the path.
            mDistance = parent.mDistance + getCost(mDiffType);
            mOriginalPosition = originalPosition;
            mNewPosition = newPosition;
        }

        /**
         * Creates an equal node for the root position.
         */
        private Node() {
            mDiffType = DiffType.EQUAL;
            mParentNode = null;
            mDistance = 0;
            mOriginalPosition = 0;
            mNewPosition = 0;
        }

        /**
         * Determines the cost of the type of edit associated with the node.
         *
         * @param type the diff type that denotes the edit
         * @return the cost of this diff type
         */
        private static int getCost(DiffType type) {
            switch (type) {
                case EQUAL:
                    return 0;
                default:
                    return 1;
            }
        }
    }
}
