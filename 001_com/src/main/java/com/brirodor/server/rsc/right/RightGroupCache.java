/*
 * Keeps one eagerly built registry of the six right groups, looked up by name. The name list keeps
 * registration order, while getGroups iterates the backing Hashtable, whose order is unspecified.
 */
package com.brirodor.server.rsc.right;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RightGroupCache {
  
  private static final RightGroupCache sInstance = new RightGroupCache();

  public static RightGroupCache getInstance() {
    return sInstance;
  }

  private final Map<String, RightGroup> mGroupMap = new Hashtable<>();
  private final List<String> mNameList = new ArrayList<>();
  
  private RightGroupCache() {
    addGroup(new UserManagementRightGroup());
    addGroup(new RoleManagementRightGroup());
    addGroup(new TenantManagementRightGroup());
    addGroup(new CucRevisionManagementRightGroup());
    addGroup(new SimCfgRightGroup());
    addGroup(new WebServerRightGroup());
  }
  
  /**
   * With assertions disabled, a duplicate name would replace the earlier group in the map yet
   * appear twice in the name list.
   */
  private void addGroup(RightGroup group) {
    assert(!mGroupMap.containsKey(group.getName()));
    mGroupMap.put(group.getName(), group);
    mNameList.add(group.getName());
  }
  
  public RightGroup getGroup(String name) {
    return mGroupMap.get(name);
  }

  public List<String> getGroupNames() {
    return mNameList;
  }

  public Collection<RightGroup> getGroups() {
    return mGroupMap.values();
  }

}
