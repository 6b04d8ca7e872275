/*
 * Holds the server's roles as an XML-backed table stored in RoleTab.xml under the workplace
 * directory. The create factory builds the table and reads that file. The inherited mMap holds the
 * entries, and newTableObject supplies a Role for each id and name. getRoles picks out one
 * tenant's roles by comparing tenant ids.
 */
package com.brirodor.server.rsc.user;

import com.brirodor.server.logging.Logger;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.rsc.core.MessageException;
import com.brirodor.server.rsc.core.TableObject;
import com.brirodor.server.rsc.core.XmlTable;
import com.brirodor.server.rsc.language.Language;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;

public class RoleTable extends XmlTable {

  private static final Logger LOG = Logger.getLogger(RoleTable.class);

  // File name for persistence
  private static final String ROLE_FILE = "RoleTab.xml";
  // XML tag names
  public static final String XML_TAG_ROOT = "RoleTab";


  /**
   * The constructor is private, so every table obtained here has had readFile run on the role
   * file.
   */
  public static RoleTable create(String workplaceDir) throws ParserConfigurationException {
    RoleTable table = new RoleTable();
    table.readFile(new File(workplaceDir, ROLE_FILE));
    return table;
  }


  public static String getDefault(Language language) {
    return "";
  }

  private RoleTable() throws ParserConfigurationException {
    super(XML_TAG_ROOT);
  }

  /**
   * Returns a new list filled by tenant id comparison rather than object identity. An empty list
   * means the tenant owns no roles.
   */
  public Collection<Role> getRoles(Tenant tenant) {
    Collection<Role> roles = new ArrayList<>();
    for (TableObject object : mMap.values()) {
      Role role = (Role)object;
      if (role.getTenant().getId() == tenant.getId()) {
        roles.add(role);
      }
    }
    return roles;
  }

  @Override
  public TableObject newTableObject(long id, String name) throws MessageException {
    return new Role(id, name);
  }

  @Override
  public String getTableObjectName() {
    return "role";
  }

  @Override
  protected Logger getLogger() {
    return LOG;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("RoleFile = ").append(mFile);
    synchronized (mMap) {
      for (TableObject object : mMap.values()) {
        sb.append("\n  Role: ").append(object.toString());
      }
    }
    return sb.toString();
  }

}
