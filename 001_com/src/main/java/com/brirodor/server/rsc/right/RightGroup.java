/*
 * Holds a named set of rights in insertion order, together with the OR of their ids. A role uses
 * that mask to clear or test the whole group at once.
 */
package com.brirodor.server.rsc.right;

import java.util.ArrayList;
import java.util.List;

public abstract class RightGroup {

  private final String mName;
  private final List<Right> mRightList = new ArrayList<>();
  private long mRightFlags = 0;
  
  protected RightGroup(String name) {
    mName = name;
  }

  public String getName() {
    return mName;
  }

  /**
   * Returns the internal list itself, so a caller's changes to it show up in the group.
   */
  public List<Right> getRightList() {
    return mRightList;
  }

  public long getRightFlags() {
    return mRightFlags;
  }

  protected void addRight(Right right) {
    mRightList.add(right);
    mRightFlags |= right.getId();
  }

}
