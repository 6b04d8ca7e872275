package com.brirodor.server.io.json;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a JSON array that contains a list of instances of {@link AbstractJsonElement} each.
 */
public class JsonArray extends AbstractJsonElement {

  private final List<AbstractJsonElement> mList = new ArrayList<>();

  public void addJsonElement(AbstractJsonElement element) {
    // Indentation is fixed when an element is added, so this array's own indentation must be set
    // before its elements are added.
    element.setIndentation(mIndentation + "  ");
    mList.add(element);
  }

  /** {@inheritDoc} */
  @Override
  public void appendJson(StringBuilder sb) {
    sb.append("[\n");
    for (int i = 0, size = mList.size();  i < size;  i++) {
      if (i > 0) {
        sb.append(",\n");
      }
      sb.append(mIndentation).append("  ").append(mList.get(i).toJson());
    }
    // An empty array still renders an empty line between the brackets.
    sb.append("\n").append(mIndentation).append("]");
  }
}
