/*
 * Holds a revision count that survives Java serialization, together with a list of revisions that
 * does not: the custom readObject and writeObject store only the count, as one int.
 */
package com.brirodor.server.tools.migration;

import com.brirodor.server.cuc.revision.CucRevision;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProjectData implements Serializable {

    /**
     * Derived from String.hashCode of a fixed name, so it changes only if that name changes.
     */
    private static final long serialVersionUID = "com.brirodor.bos.revision.ProjectData".hashCode();

    private int mRevCount = 0;

    private List<CucRevision> mList = new ArrayList<CucRevision>();

    public ProjectData() {}

    public ProjectData(int revCount) {
        mRevCount = revCount;
    }

    public int getRevCount() {
        return mRevCount;
    }

    /**
     * Reads the persistent fields from the stream.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        mRevCount = in.readInt();
        // Every deserialized instance starts with an empty list, since the list is never written.
        mList = new ArrayList<CucRevision>();
    }

    /**
     * Write the persistent fields only.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Must stay in step with readObject, which reads back exactly this one int.
        out.writeInt(mRevCount);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("mRevCount = ").append(mRevCount);
        sb.append("; mList = ").append(mList.size());

        return sb.toString();
    }

}
