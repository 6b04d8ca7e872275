package com.brirodor.shared.diff;

import com.elsatra.common.SysTool;
import com.brirodor.shared.util.SimpleFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements a simple XmlNodeDiff object, which basically only has the simple
 * diff and an optional word diff list to add to the tree.
 */
public class SimpleXmlNodeDiff implements XmlNodeDiff {
    /**
     * %1$s is the content and %2$s the id attribute text, which is either " id=\"diff_id_N\"" or
     * empty.
     */
    private final static SimpleFormatter DELETE_FORMATTER = SimpleFormatter.valueOf("<span%2$s class=\"delete\">%1$s</span>");
    private final static SimpleFormatter INSERT_FORMATTER = SimpleFormatter.valueOf("<span%2$s class=\"insert\">%1$s</span>");
    
    private final Diff<XmlNode> mDiff;
    /**
     * May be null, in which case CHANGE writes the whole elements instead of per-word spans.
     */
    private final List<Diff<String>> mWordDiffs;

    /**
     * Creates a simple XML node diff object that has to write out a value.
     * 
     * @param diff the simple diff describing the change
     * @param wordDiffs sub-diffs related to the diff
     */
    public SimpleXmlNodeDiff(Diff<XmlNode> diff, List<Diff<String>> wordDiffs) {
        mDiff = diff;
        mWordDiffs = wordDiffs;
    }

    /**
     * Creates a simple XML node diff object that has to write out a value.
     * 
     * @param diff the simple diff describing the change
     */
    public SimpleXmlNodeDiff(Diff<XmlNode> diff) {
        this(diff, null);
    }
    
    /**
     * Returns a list with only the single diff inside. 
     * 
     * @return a list holding this diff
     */
    @Override
    public List<Diff<XmlNode>> getDiffList() {
        // Builds a new single-entry list on each call, so a composite can merge it into its own.
        List<Diff<XmlNode>> diffs = new ArrayList<Diff<XmlNode>>();
        diffs.add(mDiff);
        return diffs;
    }

    /**
     * Writes out the simple diff.
     * 
     * @param builder the target for the output
     * @param diffIdCounter the counter used to generate unique diff ids
     */
    @Override
    public void writeTo(StringBuilder builder, AtomicInteger diffIdCounter) {
        // For INSERT the original value is null and for DELETE the new value is null, so each
        // branch reads only the node its type keeps.
        XmlNode origNode = mDiff.getOriginalValue();
        XmlNode modNode = mDiff.getNewValue();
        
        switch (mDiff.getType()) {
        // EQUAL writes no id and does not advance the counter.
        case EQUAL:
            // just write out the value
            origNode.writeTo(builder);
            break;
        case CHANGE:
            // if we have a word list, use that to write both out
            if (mWordDiffs != null) {
                // The wrapper element's name and attributes come from the original node only.
                builder.append("<").append(origNode.getName());
                
                // append the attributes; attributes are not diffed
                for (Map.Entry<String, String> entry : origNode.getAttributes().entrySet()) {
                    builder.append(" ").append(entry.getKey()).append("=\"").append(SysTool.escapeXmlSpecialChars(entry.getValue())).append("\"");
                }
                
                builder.append(">");

                // the id goes on the first changed word only
                String diffId = incrementAndFormatDiffId(diffIdCounter);
                
                // The counter advances once per CHANGE, even if every word diff is EQUAL and the
                // id is never written. After the first non-equal word, diffId is empty.
                for (Diff<String> wordDiff : mWordDiffs) {
                    switch (wordDiff.getType()) {
                    case EQUAL:
                        // add the unchanged word to the output
                        SysTool.appendXmlValue(builder, wordDiff.getOriginalValue());
                        break;
                    case CHANGE:
                        // mark the old word as deleted and the new one as inserted
                        SysTool.appendXmlValue(builder, 
                            DELETE_FORMATTER.format(wordDiff.getOriginalValue(), diffId) +
                            INSERT_FORMATTER.format(wordDiff.getNewValue(), ""));
                        // The inserted half of a changed word never carries the id, so one id
                        // marks where the change starts.
                        diffId = "";
                        break;
                    case INSERT:
                        SysTool.appendXmlValue(builder, INSERT_FORMATTER.format(wordDiff.getNewValue(), diffId));
                        diffId = "";
                        break;
                    case DELETE:
                        SysTool.appendXmlValue(builder, DELETE_FORMATTER.format(wordDiff.getOriginalValue(), diffId));
                        diffId = "";
                        break;
                    default:
                        throw new RuntimeException();
                    }
                }

                builder.append("</").append(origNode.getName()).append(">\n");
            } else {            
                // otherwise write the original element as deleting and write 
                // the new element as inserting
                origNode.writeTo(builder, DELETE_FORMATTER, incrementAndFormatDiffId(diffIdCounter));
                // Only the deleted element gets an id; the inserted element is written without
                // one.
                modNode.writeTo(builder, INSERT_FORMATTER);
            }
            break;
        case INSERT:
            // write the new element as inserting
            modNode.writeTo(builder, INSERT_FORMATTER, incrementAndFormatDiffId(diffIdCounter));
            break;
        case DELETE:
            // write the old element as deleting
            origNode.writeTo(builder, DELETE_FORMATTER, incrementAndFormatDiffId(diffIdCounter));
            break;
        default:
            break;
        } 
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // A fresh counter numbers the ids in this output from diff_id_1.
        writeTo(builder, new AtomicInteger());
        return builder.toString();
    }
    
    private String incrementAndFormatDiffId(AtomicInteger diffIdCounter) {
        // incrementAndGet makes the first id 1. The leading space lets the text sit directly after
        // the tag name in the formatters.
        return " id=\"diff_id_" + diffIdCounter.incrementAndGet() + "\"";
    }
}
