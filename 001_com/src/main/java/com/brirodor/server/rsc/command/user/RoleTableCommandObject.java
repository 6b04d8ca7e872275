/*
 * Exposes the role table as a table command. The column layout is built lazily, once. It has four
 * fixed columns (Id, Name, Active, ClientId), followed by one multi-valued column for each right
 * group that RightGroupCache knows at that moment. Both getList overloads build that layout before
 * delegating to the inherited table listing. getCategorical turns a right-group column into the
 * localized names of its rights. getRight maps the view, edit and delete command ids to
 * role-management rights, and delete is granted only when MayDeleteRole is set.
 */
package com.brirodor.server.rsc.command.user;

import com.elsatra.profile.Profile;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.command.core.CommandEntry;
import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.command.core.Header;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.Active;
import com.brirodor.server.rsc.core.Attribute;
import com.brirodor.server.rsc.core.XmlTable;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.right.Right;
import com.brirodor.server.rsc.right.RightGroup;
import com.brirodor.server.rsc.right.RightGroupCache;
import com.brirodor.server.rsc.right.RoleManagementRightGroup;
import com.brirodor.server.rsc.user.Role;
import com.brirodor.server.rsc.user.UserManagement;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.List;

public class RoleTableCommandObject extends XmlTableCommandObject
{
  private static final Logger LOG = Logger.getLogger(RoleTableCommandObject.class, 20);

  public static final String XML_TAG_ROOT = "RoleTab";

  private static final String XML_TAG_ACTIVE = "Active";

  private static final String XML_TAG_CLIENTID = "ClientId";

  /**
   * Shared by all instances; null until initialize() runs on the first getList call.
   */
  private static Header[] sHeader;

  private static Attribute[] sAttrib;

  /**
   * Guarded by the synchronized initialize(); once true, the arrays are never rebuilt.
   */
  private static boolean sInitialized = false;

  /**
   * The class lock ensures that concurrent first calls build the arrays only once. Right groups
   * added to the cache after the first call never get a column, because the flag stays true.
   */
  private static synchronized void initialize()
  {
    int idx = 0;

    if (!sInitialized)
    {
      final List<String> groupNames = RightGroupCache.getInstance().getGroupNames();

      // Four fixed columns plus one column per group; for example, three right groups give seven
      // headers.
      sHeader = new Header[4 + groupNames.size()];
      sHeader[idx++] = new Header("Id", "Id", Header.HeaderType.DT_STRING, null,
          Attribute.HIDDEN);
      sHeader[idx++] = new Header("Name", "Role Name", Header.HeaderType.DT_STRING, null,
          Attribute.MANDATORY);
      sHeader[idx++] = new Header(XML_TAG_ACTIVE, "Status", Header.HeaderType.DT_BOOL,
          Role.DEF_STATUS.toString(), Attribute.MANDATORY);
      sHeader[idx++] = new Header(XML_TAG_CLIENTID, "ClientId", Header.HeaderType.DT_STRING, "0",
          Attribute.HIDDEN);
      // Sized from sHeader so both arrays line up by index; the first four slots are set here and
      // the rest in the loop below.
      sAttrib = new Attribute[sHeader.length];
      sAttrib[0] = Attribute.READONLY;
      sAttrib[1] = Attribute.READONLY;
      sAttrib[2] = Attribute.DEFAULT;
      sAttrib[3] = Attribute.DEFAULT;

      for (String groupName : groupNames)
      {
        // The group name serves as both the column tag and its label; getCategorical later
        // resolves the column back to the group by that same name.
        sHeader[idx] = new Header(groupName, groupName, Header.HeaderType.DT_MULTI, null, null);
        sAttrib[idx++] = Attribute.DEFAULT;
      }

      if (sHeader.length != sAttrib.length)
      {
        throw new IllegalArgumentException("Role: Header.length = " + sHeader.length + " != Attrib.length = " + sAttrib.length);
      }
      sInitialized = true;
    }
  }

  /**
   * Registers one instance configured from the Client section of the profile and backed by the
   * role table from UserManagement.
   */
  public static void initialize(Profile prof, List<CommandEntry> cmdEntries)
      throws ConfigurationException
  {
    cmdEntries.add(new CommandEntry(new RoleTableCommandObject(Configuration.valueOf(prof, "Client"), UserManagement.getRoleTable())));
  }

  private final boolean mDeleteEntry;

  public RoleTableCommandObject(Configuration cfg, XmlTable xmlTab)
      throws ConfigurationException

  {
    super(xmlTab);
    // Role deletion is off unless MayDeleteRole is set in the configuration.
    this.mDeleteEntry = cfg.getValue("MayDeleteRole", false);
  }


  @Override
  protected Logger getLogger()
  {
    return LOG;
  }


  @Override
  public String[] getCategorical(SessionContext sc, String tabColumnName, String tabEntryName)
  {
    if (tabColumnName == null)
    {
      return null;
    }

    // Id and Name are free-text columns, so they have no category list.
    if (tabColumnName.equals("Id") || tabColumnName.equals("Name"))
    {
      return null;
    }

    if (tabColumnName.equals(XML_TAG_ACTIVE))
    {
      return Active.getCatNames(sc.mLang);
    }

    String[] catNames = null;
    // A column that is neither Active nor a known right group yields null.
    final RightGroup group = RightGroupCache.getInstance().getGroup(tabColumnName);
    if (group != null)
    {
      final List<Right> rightList = group.getRightList();
      int i = 0;
      // Names keep the order of the group's right list, so position i matches the i-th right.
      catNames = new String[rightList.size()];
      for (Right right : rightList)
      {
        catNames[i++] = right.getLocalizedName(sc.mLang);
      }
    }
    return catNames;
  }


  @Override
  public String getDefaultValue(SessionContext sc, String tabColumnName, String defStr)
  {
    // Unlike the user table, columns without a special default return null here, not the passed-in
    // defStr.
    if (tabColumnName == null)
    {
      return null;
    }

    if (tabColumnName.equals(XML_TAG_ACTIVE))
    {
      return Active.toString(sc.mLang, Role.DEF_STATUS);
    }

    if (tabColumnName.equals(XML_TAG_CLIENTID))
    {
      // The tenant id of the session replaces the header's static default of "0", so a new role
      // belongs to the caller's tenant.
      return String.valueOf(sc.getTenant().getId());
    }

    return null;
  }


  @Override
  public String getList(SessionContext sc)
  {
    // initialize() must run before each list call because the header arrays are filled lazily.
    initialize();
    return getList(sc, 1, sHeader, sAttrib);
  }

  public String getList(SessionContext sc, String queryId)
  {
    initialize();
    return getList(sc, 1, sHeader, sAttrib, queryId);
  }

  @Override
  public String getTechName()
  {
    return XML_TAG_ROOT;
  }


  @Override
  public String getName(SessionContext sc)
  {
    return Language.getText(sc.mLang, XML_TAG_ROOT, "Menu", "Roles");
  }

  @Override
  public Right getRight(SessionContext context, int commandId)
  {
    final Right right;

    switch (commandId)
    {
      case CommandObject.RIGHT_VIEW: /* QUERY */
        right = RoleManagementRightGroup.RIGHT_VIEW;
        break;

      case CommandObject.RIGHT_EDIT: /* SAVE */
        right = RoleManagementRightGroup.RIGHT_EDIT;
        break;

      case CommandObject.RIGHT_DELETE: /* DELETE */
        // With deletion disabled, no delete right is returned for this command.
        right = this.mDeleteEntry ? RoleManagementRightGroup.RIGHT_DELETE : null;
        break;

      // Any other command id maps to no right.
      default:
        right = null;
        break;
    }
    return right;
  }
}
