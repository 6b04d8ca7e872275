package com.brirodor.shared.diff;

import com.elsatra.common.SysTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements basic functionality for a compound XML diff object, which is a 
 * composition of other XmlNodeDiff objects.
 */
public class CompositeXmlNodeDiff implements XmlNodeDiff {
    private final XmlNode mXmlNode;
    /**
     * Kept in insertion order, which both getDiffList and writeTo follow.
     */
    private final List<XmlNodeDiff> mChildren;

    /**
     * Construct a new compound diff object.
     * 
     * @param xmlNode the node that is equal for all children
     */
    public CompositeXmlNodeDiff(XmlNode xmlNode) {
        mXmlNode = xmlNode;
        mChildren = new ArrayList<XmlNodeDiff>();
    }

    /**
     * Add a child XmlNodeDiff to this object.
     * 
     * @param xmlNodeDiff the child to add
     */
    public void addChild(XmlNodeDiff xmlNodeDiff) {
        mChildren.add(xmlNodeDiff);
    }

    @Override
    public List<Diff<XmlNode>> getDiffList() {
        List<Diff<XmlNode>> mergedDiffs = new ArrayList<Diff<XmlNode>>();

        int size = mChildren.size();
        for (int i = 0; i < size; i++) {
            // Returns a new flat list on each call, with each child's diffs in child order.
            mergedDiffs.addAll(mChildren.get(i).getDiffList());
        }

        return mergedDiffs;
    }

    @Override
    public void writeTo(StringBuilder builder, AtomicInteger diffIdCounter) {
        // open tag of the shared parent node
        if (mXmlNode != null) {
            builder.append("<").append(mXmlNode.getName());

            // append the attributes; attributes are not diffed
            for (Map.Entry<String, String> entry : mXmlNode.getAttributes().entrySet()) {
                builder.append(" ").append(entry.getKey()).append("=\"").append(SysTool.escapeXmlSpecialChars(entry.getValue())).append("\"");
            }

            // The newline after the open tag is written only when children follow.
            builder.append(mChildren.size() > 0 ? ">\n" : ">");
        }

        // append all the children
        int size = mChildren.size();
        for (int i = 0; i < size; i++) {
            // The same counter goes to every child, so diff ids stay unique across the whole tree.
            mChildren.get(i).writeTo(builder, diffIdCounter);
        }

        if (mXmlNode != null) {
            builder.append("</").append(mXmlNode.getName()).append(">\n");
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A fresh counter makes the ids in this output start again at 1.
        writeTo(builder, new AtomicInteger());
        return builder.toString();
    }
}
