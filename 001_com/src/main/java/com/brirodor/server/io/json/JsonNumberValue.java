/*
 * Writes a wrapped number as a JSON literal using its toString text.
 */
package com.brirodor.server.io.json;

public class JsonNumberValue extends AbstractJsonElement {

  private final Number mValue;

  public JsonNumberValue(Number value) {
    mValue = value;
  }

  @Override
  public void appendJson(StringBuilder sb) {
    // Null is written as 0.
    sb.append(mValue == null ? "0" : mValue.toString());
  }
}
