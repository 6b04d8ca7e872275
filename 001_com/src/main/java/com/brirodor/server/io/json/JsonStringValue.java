/*
 * Writes a wrapped string between double quotes as a JSON value.
 */
package com.brirodor.server.io.json;

public class JsonStringValue extends AbstractJsonElement {

  private final String mValue;

  public JsonStringValue(String value) {
    mValue = value;
  }

  @Override
  public void appendJson(StringBuilder sb) {
    // Null is written as an empty string "".
    sb.append("\"").append(mValue == null ? "" : mValue).append("\"");
  }
}
