package com.brirodor.server.io.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Encapsulates a JSON object that contains a list of key-value pairs. In this object instance,
 * the values are instances of {@link AbstractJsonElement}.
 */
public class JsonObject extends AbstractJsonElement {

  private final Map<String, AbstractJsonElement> mMap;

  public JsonObject(int elements) {
    // With load factor 1.0, up to 'elements' entries fit without rehashing.
    mMap = new LinkedHashMap<String, AbstractJsonElement>(elements, 1.0f);
  }

  public JsonObject() {
    mMap = new LinkedHashMap<String, AbstractJsonElement>();
  }

  public void addJsonElement(String name, AbstractJsonElement element) {
    // A child sits one level (two spaces) deeper than this object, taken at insertion time.
    element.setIndentation(mIndentation + "  ");
    // Entries render in insertion order; re-adding a name replaces its value and keeps its
    // original position.
    mMap.put(name, element);
  }

  /** {@inheritDoc} */
  @Override
  public void appendJson(StringBuilder sb) {
    sb.append("{\n");
    boolean first = true;
    for (Map.Entry<String, AbstractJsonElement> entry : mMap.entrySet()) {
      if (!first) {
        sb.append(",\n");
      }
      first = false;
      sb.append(mIndentation).append("  ").append('"').append(entry.getKey()).append('"').append(" : ").append(entry.getValue().toJson());
    }
    sb.append("\n").append(mIndentation).append("}");
  }
}
