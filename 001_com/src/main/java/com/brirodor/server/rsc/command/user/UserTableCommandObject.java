/*
 * Exposes the user table as a table command with a fixed thirteen-column layout. mHeader gives
 * each column's tag, label, type, default and attribute, and mAttrib gives each column's access
 * attribute in the same order. initialize reads the Client configuration, hands it to
 * User.initialize and registers the command. getCategorical and getDefaultValue supply localized
 * choices and defaults per column, and the role choices come from the session tenant's roles.
 * getRight maps the view, edit and delete ids to user-management rights, and delete is granted
 * only when MayDeleteUser is set.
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
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.right.Right;
import com.brirodor.server.rsc.right.UserManagementRightGroup;
import com.brirodor.server.rsc.user.Role;
import com.brirodor.server.rsc.user.RoleTable;
import com.brirodor.server.rsc.user.User;
import com.brirodor.server.rsc.user.UserManagement;
import com.brirodor.server.rsc.user.UserTable;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.util.Collection;
import java.util.List;

public class UserTableCommandObject extends XmlTableCommandObject
{
  private static final Logger LOG = Logger.getLogger(UserTableCommandObject.class);

  private static final boolean DEF_MAY_DELETE_USER = false;

  public static final String XML_TAG_ROOT = "UserTab";

  private static final String XML_TAG_USERNAME = "Username";

  private static final String XML_TAG_PASSWORD = "Password";

  private static final String XML_TAG_ACTIVE = "Active";

  private static final String XML_TAG_EXPIRYDATE = "ExpiryDate";

  private static final String XML_TAG_FAILCOUNTER = "FailCounter";

  private static final String XML_TAG_ROLE = "Role";

  private static final String XML_TAG_COMMENT = "Comment";

  private static final String XML_TAG_CHANGE_PW = "ChangePassword";

  private static final String XML_TAG_PW_MAX_AGE = "PasswordMaxAge";

  private static final String XML_TAG_HISTORY = "PasswordHistory";

  private static final String XML_TAG_CLIENTID = "ClientId";


  /**
   * Built at class load. The Role default calls RoleTable.getDefault with null, meaning no session
   * language; getDefaultValue later supplies the localized default.
   */
  private static final Header[] mHeader
  = {
      new Header("Id", "Id", Header.HeaderType.DT_STRING, null, Attribute.HIDDEN),
      new Header("Name", "Login Name", Header.HeaderType.DT_STRING, null, Attribute.MANDATORY),
      new Header(XML_TAG_USERNAME, "User Name", Header.HeaderType.DT_STRING, null, null),
      new Header(XML_TAG_PASSWORD, "Password", Header.HeaderType.DT_PASSWD, null, Attribute.MANDATORY),
      new Header(XML_TAG_ACTIVE, "Status", Header.HeaderType.DT_BOOL, Active.ACTIVE.toString(), null),
      new Header(XML_TAG_ROLE, "Role", Header.HeaderType.DT_CAT, RoleTable.getDefault(null), Attribute.MANDATORY),
      new Header(XML_TAG_EXPIRYDATE, "Expiry Date", Header.HeaderType.DT_DATE, null, null),
      new Header(XML_TAG_PW_MAX_AGE, "Password Validity Time", Header.HeaderType.DT_U16, "0", null),
      new Header(XML_TAG_CHANGE_PW, "Change Password", Header.HeaderType.DT_BOOL, Active.INACTIVE.toString(), null),
      new Header(XML_TAG_HISTORY, "Password History", Header.HeaderType.DT_STRING, null, Attribute.HIDDEN),
      new Header(XML_TAG_FAILCOUNTER, "FailCounter", Header.HeaderType.DT_U16, "0", null),
      new Header(XML_TAG_CLIENTID, "ClientId", Header.HeaderType.DT_STRING, "-1", Attribute.HIDDEN),
      new Header(XML_TAG_COMMENT, "Comment", Header.HeaderType.DT_STRING, null, null),
  };

  /**
   * Entry i applies to mHeader[i]. For example, index 9 (PasswordHistory) and index 11 (ClientId)
   * are read-only, as are Id and Name.
   */
  private static final Attribute[] mAttrib
  = {
      Attribute.READONLY,
      Attribute.READONLY,
      Attribute.DEFAULT,
      Attribute.DEFAULT,
      Attribute.DEFAULT,
      Attribute.DEFAULT,
      Attribute.DEFAULT,
      Attribute.DEFAULT,
      Attribute.DEFAULT,
      Attribute.READONLY,
      Attribute.DEFAULT,
      Attribute.READONLY,
      Attribute.DEFAULT
  };


  /**
   * A length mismatch throws during static initialization, so the class fails to load
   * (ExceptionInInitializerError) instead of producing misaligned columns.
   */
  static
  {
    if (mHeader.length != mAttrib.length)
    {
      throw new IllegalArgumentException("User: Header.length = " + mHeader.length + " != Attrib.length = " + mAttrib.length);
    }
  }

  public static void initialize(Profile prof, List<CommandEntry> cmdEntries)
      throws ConfigurationException
  {
    final Configuration cfg = Configuration.valueOf(prof, "Client");
    // User is initialized with the same Client configuration before the command is registered.
    User.initialize(cfg);
    cmdEntries.add(new CommandEntry(new UserTableCommandObject(cfg, UserManagement.getUserTable())));
  }


  private final boolean mDeleteEntry;

  public UserTableCommandObject(Configuration cfg, UserTable xmlTab)
      throws ConfigurationException

  {
    super(xmlTab);
    // User deletion stays disabled unless MayDeleteUser is configured to true.
    this.mDeleteEntry = cfg.getValue("MayDeleteUser", DEF_MAY_DELETE_USER);
  }


  @Override
  protected Logger getLogger()
  {
    return LOG;
  }


  @Override
  public String[] getCategorical(SessionContext sc, String tabColumnName, String tabEntryName)
  {
    String[] catNames = null;

    if (tabColumnName != null)
    {
      // Active and ChangePassword are both boolean columns, so they share the same localized
      // category names.
      if (tabColumnName.equals(XML_TAG_ACTIVE)
          ||
          tabColumnName.equals(XML_TAG_CHANGE_PW))
      {
        catNames = Active.getCatNames(sc.mLang);
      }
      else if (tabColumnName.equals(XML_TAG_ROLE))
      {
        final Collection<Role> roles = UserManagement.getRoles(sc.getTenant());
        // There is one extra slot for the default role. For example, two tenant roles give three
        // entries, and the last one is the localized default.
        catNames = new String[roles.size() + 1];  // default role at the end of the list
        int i = 0;
        for (Role role : roles)
        {
          catNames[i++] = role.getName();
        }
        // After the loop, i equals roles.size(), which is exactly the reserved last slot.
        catNames[i] = RoleTable.getDefault(sc.mLang);
      }
    }
    // Every other column, and a null column name, yields null.
    return catNames;
  }


  @Override
  public String getDefaultValue(SessionContext sc, String tabColumnName, String defStr)
  {
    if (tabColumnName != null)
    {
      if (tabColumnName.equals(XML_TAG_ACTIVE))
      {
        // Active defaults to true and ChangePassword to false, both rendered in the session
        // language.
        return Active.toString(sc.mLang, true);
      }
      else if (tabColumnName.equals(XML_TAG_ROLE))
      {
        return RoleTable.getDefault(sc.mLang);
      }
      else if (tabColumnName.equals(XML_TAG_CLIENTID))
      {
        // The tenant id of the session replaces the header's static "-1", so a new user belongs to
        // the caller's tenant.
        return String.valueOf(sc.getTenant().getId());
      }
      else if (tabColumnName.equals(XML_TAG_CHANGE_PW))
      {
        return Active.toString(sc.mLang, false);
      }
    }
    // Columns without a special case fall back to the caller's defStr, unlike the role table.
    return defStr;
  }


  @Override
  public String getList(SessionContext sc)
  {
    return getList(sc, 1, mHeader, mAttrib);
  }

  public String getList(SessionContext sc, String queryId)
  {
    return getList(sc, 1, mHeader, mAttrib, queryId);
  }

  @Override
  public String getTechName()
  {
    return XML_TAG_ROOT;
  }


  @Override
  public String getName(SessionContext sc)
  {
    // The menu text key follows getTechName, so it tracks XML_TAG_ROOT.
    return Language.getText(sc.mLang, getTechName(), "Menu", "Users");
  }

  @Override
  public Right getRight(SessionContext context, int commandId)
  {
    final Right right;

    switch (commandId)
    {
      case CommandObject.RIGHT_VIEW: /* QUERY */
        right = UserManagementRightGroup.RIGHT_VIEW;
        break;

      case CommandObject.RIGHT_EDIT: /* SAVE */
        right = UserManagementRightGroup.RIGHT_EDIT;
        break;

      case CommandObject.RIGHT_DELETE: /* DELETE */
        // With deletion disabled, no delete right is returned for this command.
        right = this.mDeleteEntry ? UserManagementRightGroup.RIGHT_DELETE : null;
        break;

      // Any other command id maps to no right.
      default:
        right = null;
        break;
    }
    return right;
  }
}
