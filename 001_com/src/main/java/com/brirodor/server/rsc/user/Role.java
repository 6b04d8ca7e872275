/*
 * Represents a role owned by one tenant that grants rights as bits in a single long mask.
 * Properties set the active status, the tenant and, for each registered right group, a
 * comma-separated list of localized right names, which getProperties writes back in the same form.
 * The tenant link is opened with connect and released with disconnect, each call made under a lock
 * on the multitenancy captured at construction. Permission checks go through hasRight, which
 * denies everything while the role is inactive.
 */
package com.brirodor.server.rsc.user;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.multitenancy.Multitenancy;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.rsc.core.Active;
import com.brirodor.server.rsc.core.MessageException;
import com.brirodor.server.rsc.core.TableObject;
import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.language.Warning;
import com.brirodor.server.rsc.right.Right;
import com.brirodor.server.rsc.right.RightGroup;
import com.brirodor.server.rsc.right.RightGroupCache;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Role extends TableObject {

  private static final Logger LOG = Logger.getLogger(Role.class);

  public static final String PROPERTY_ACTIVE = "Active";
  public static final String PROPERTY_CLIENTID = "ClientId";

  public static final Active DEF_STATUS = Active.ACTIVE;
  private static final String SEPARATOR = ",";
  
  /**
   * Captured once at construction. It is used both to resolve tenant ids and as the lock around
   * tenant connect and disconnect.
   */
  private final Multitenancy mMultitenancy;
  /**
   * Union of the bits of all granted rights across groups. Only setRightsByLocalizedNames clears
   * and rebuilds a group's bits.
   */
  private long mActiveRightFlags = 0;
  private Active mActive = DEF_STATUS;
  private Tenant mTenant;

  public Role(long id, String name) throws MessageException {
    super(id, name);
    mMultitenancy = MultitenancyManager.getInstance().getEditedMultitenancy();
    
    // A new role starts on the host tenant and connects to it, so a later setTenant has a
    // connected tenant to disconnect.
    synchronized (mMultitenancy) {
      mTenant = mMultitenancy.getHost();
      mTenant.connect();
    }
  }
  
  @Override
  public void setProperties(Properties properties, Language language, boolean checkName) throws ComplexMessageException {
    if (properties != null) {
      setActive(properties.getProperty(PROPERTY_ACTIVE));
      String sValue = properties.getProperty(PROPERTY_CLIENTID);
      // A missing ClientId becomes 0 and is passed to setTenant, which throws if no tenant has
      // that id. A non-numeric value makes parseLong throw NumberFormatException.
      long value = (sValue == null) ? 0 : Long.parseLong(sValue);
      setTenant(value);
      // Every registered group is processed even when its property is absent, so a group missing
      // from the properties ends with none of its rights granted.
      for (String groupName : RightGroupCache.getInstance().getGroupNames()) {
        setRightsByLocalizedNames(language, groupName, properties.getProperty(groupName));
      }
    }
  }

  @Override
  public Properties getProperties(Language language, boolean forDisplay) {
    Properties properties = new Properties();
    properties.setProperty("Id", "" + mId);
    properties.setProperty("Name", mName);
    properties.setProperty(PROPERTY_ACTIVE, mActive.toString(language));
    properties.setProperty(PROPERTY_CLIENTID, String.valueOf(mTenant.getId()));
    for (Map.Entry<String, String> entry : getLocalizedRightNames(language).entrySet()) {
      properties.setProperty(entry.getKey(), entry.getValue());
    }
    return properties;
  }

  @Override
  public Properties updateProperties(Properties properties, Language language, boolean copyMode, List<Warning> warnings) throws ComplexMessageException {
    Properties changes = super.updateProperties(properties, language, copyMode, warnings);

    if (warnings != null) {
      if (changes.size() > 0) {
        warnings.add(new Warning("UsrChangesActiveAtNextLogin", "The changes will be active at next login."));
      }
    }
    return changes;
  }

  public boolean isActive() {
    return mActive.booleanValue();
  }

  public void setActive(String active) {
    mActive = Active.valueOf(active);
  }

  public boolean hasRight(Right right) {
    if (!isActive()) {
      return false;
    }
    // With one-bit ids this passes only when that bit is set in the mask; for example, mask 0b0101
    // grants ids 1 and 4 but not 2.
    return (mActiveRightFlags & right.getId()) == right.getId(); 
  }

  public Tenant getTenant() {
    return mTenant;
  }

  /**
   * The lookup comes before the disconnect, so when the tenant is gone the exception leaves the
   * current tenant connected and unchanged.
   */
  private void setTenant(long tenantId) throws ComplexMessageException {
    synchronized (mMultitenancy) {
      Tenant tenant = mMultitenancy.getTenant(tenantId);
      if (tenant == null) {
        throw new ComplexMessageException("CltConcurrentDelete", "This tenant has been concurrently deleted by another user.");
      }
      mTenant.disconnect();
      mTenant = tenant;
      mTenant.connect();
    }
  }

  @Override
  public void disconnectFromParents() {
    synchronized (mMultitenancy) {
      mTenant.disconnect();
    }
  }

  @Override
  public boolean isVisible(long tenantId) {
    return (tenantId == mTenant.getId());
  }

  /**
   * Parses one group's localized right names for the given language and sets exactly those bits,
   * leaving other groups' bits untouched. Names that match no right of the group are skipped
   * without error.
   */
  private void setRightsByLocalizedNames(Language language, String groupName, String localizedNames) {
    RightGroup group = RightGroupCache.getInstance().getGroup(groupName);
    if (group != null) {
      // Reset rights of group
      mActiveRightFlags &= ~group.getRightFlags();
      // Build map name to right
      Map<String, Right> map = new Hashtable<String, Right>();
      // Keys are names in the given language, so the input must use that language. Otherwise no
      // names match, and the group's rights stay cleared.
      for (Right right : group.getRightList()) {
        map.put(right.getLocalizedName(language), right);
      }
      // Set the given rights
      String[] values = SysTool.getTokensTrimmed(localizedNames, SEPARATOR);
      if (values != null) {
        for (String value : values) {
          // Example with group ids 1, 2 and 4 (mask 7), named View, Edit and Delete: mask 0b1011
          // is cleared to 0b1000, then "View,Delete" sets 1 and 4, giving 0b1101.
          Right right = map.get(value);
          if (right != null) {
            mActiveRightFlags |= right.getId();
          }
        }
      }
    } else {
      // Ignore group
      LOG.log(LogCode.DBG_WARN, "role '" + groupName + "' does not exist, it will be removed");
    }
  }

  /**
   * Maps each registered group to the comma-joined localized names of the rights this role holds,
   * or to an empty string. While the role is inactive hasRight is false, so every group maps to an
   * empty string.
   */
  private Map<String, String> getLocalizedRightNames(Language language) {
    Map<String, String> names = new Hashtable<String, String>();
    StringBuilder sb = new StringBuilder();
    for (RightGroup group : RightGroupCache.getInstance().getGroups()) {
      // The builder is reused for each group and cleared here. Each name gets a leading separator,
      // which substring(1) drops: ",View,Delete" becomes "View,Delete".
      sb.setLength(0);
      for (Right right : group.getRightList()) {
        if (hasRight(right)) {
          sb.append(SEPARATOR).append(right.getLocalizedName(language));
        }
      }
      if (sb.length() > 0) {
        names.put(group.getName(), sb.substring(1));
      } else {
        names.put(group.getName(), "");
      }
    }
    return names;
  }

}
