/*
 * Base of the JSON nodes: subclasses append their own text, toJson collects it, and containers set
 * each child's indentation prefix.
 */
package com.brirodor.server.io.json;

public abstract class AbstractJsonElement {

  protected String mIndentation = "";

  void setIndentation(String indentation) {
    mIndentation = indentation;
  }

  public abstract void appendJson(StringBuilder sb);
  public String toJson() {
    StringBuilder sb = new StringBuilder();
    appendJson(sb);
    return sb.toString();
  }
}
