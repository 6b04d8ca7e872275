/*
 * Declares lookups that validate a right or give its name, by id or by name.
 */
package com.brirodor.server.rsc.right;

public interface RightTable {

  boolean isValidRight(long id);

  boolean isValidRight(String localizedName);

  String getRightName(long id);

  String getRightName(String name);

}
