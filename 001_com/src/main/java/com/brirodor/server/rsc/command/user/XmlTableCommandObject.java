/*
 * Builds a "Matrix" XML listing of the objects in an XmlTable for one session and applies save,
 * delete and initial-password commands to that same table. getList writes a header, a row per
 * object visible to the session's tenant and an empty template row, and shows Save, Delete and
 * init-password commands only when the user's edit or delete rights allow them. processCommand
 * reads the command code and the object Id, changes the table, logs the outcome and reports
 * problems to the session as errors or warnings. Subclasses supply the logger, and the names and
 * rights come through the CommandObject methods.
 */
package com.brirodor.server.rsc.command.user;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.command.core.CommandStore;
import com.brirodor.server.rsc.command.core.Header;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.Attribute;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.core.MessageException;
import com.brirodor.server.rsc.core.TableObject;
import com.brirodor.server.rsc.core.UniqueNameException;
import com.brirodor.server.rsc.core.XmlGlobals;
import com.brirodor.server.rsc.core.XmlTable;
import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.language.Warning;
import com.brirodor.server.rsc.user.Role;
import com.brirodor.server.rsc.user.User;
import com.brirodor.shared.compression.ByteFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class XmlTableCommandObject implements CommandObject {
    /**
     * The table being listed and changed; its mMap is also the lock held while the listing is
     * built.
     */
    protected final XmlTable xmlTable;

    protected XmlTableCommandObject(XmlTable xmlTable) {
        this.xmlTable = xmlTable;
    }

    @Override
    public void closeCommand(SessionContext context) {
    }

    protected abstract Logger getLogger();

    protected String getList(SessionContext context, int version, Header[] headers, Attribute[] attributes) {
        return getList(context, version, headers, attributes, true);
    }

    /**
     * Sets the session tenant from the logged-in user and uses getTechName() as the id. The
     * overloads that take an explicit id keep whatever tenant the session already has.
     */
    protected String getList(SessionContext context, int version, Header[] headers, Attribute[] attributes, boolean showCommands) {
        context.setTenant(context.getUser().getTenant());
        return getList(context, version, headers, attributes, getTechName(), showCommands);
    }

    protected String getList(SessionContext context, int version, Header[] headers, Attribute[] attributes, String id) {
        return getList(context, version, headers, attributes, id, true);
    }

    /**
     * Returns the built XML, or null only if nothing was appended. A failure part way through is
     * logged, and the text built up to that point is still returned.
     */
    protected String getList(SessionContext context, int version, Header[] headers, Attribute[] attributes, String id, boolean showCommands) {
        StringBuilder sb = new StringBuilder(8192);

        // The access is logged only when the session's current location is some other object, so
        // repeated listings of the same object do not log again.
        if (!context.isLocation(this))
            getLogger().log(LogCode.USR_0201, context.getUsername(), getName(context));
        try {
            // Both rights are looked up once and then reused for every row and command block
            // below.
            boolean mayEdit = context.getUser().hasRight(getRight(context, CommandObject.RIGHT_EDIT));
            boolean mayDelete = context.getUser().hasRight(getRight(context, CommandObject.RIGHT_DELETE));

            sb.append(XmlGlobals.getHeader("Matrix"));
            sb.append(XmlGlobals.IND1).append("<Version>").append(version).append("</Version>\n");
            sb.append(XmlGlobals.IND1).append("<RootTag>").append(getTechName()).append("</RootTag>\n");
            sb.append(XmlGlobals.IND1).append("<Id>").append(CommandStore.getId(id)).append("</Id>\n");
            // The table-level Save command appears only when the user may edit and the caller did
            // not turn commands off.
            if (mayEdit && showCommands) {
                sb.append(XmlGlobals.IND1).append("<Commands>\n");
                sb.append(UserCommand.get(context, getTechName(), UserCommand.SAVE, XmlGlobals.IND2, XmlGlobals.IND3));
                sb.append(XmlGlobals.IND1).append("</Commands>\n");
            }

            // With null headers the result holds only version, root tag, id and footer, and no
            // header or items.
            if (headers != null) {
                synchronized (xmlTable.mMap) {
                    // The caller's array is overwritten in place, and each entry becomes a new
                    // Header built from the old one. A second call with the same array therefore
                    // builds from Headers that were already replaced.
                    for (int i = 0; i < headers.length; i++)// update headers
                        headers[i] = new Header(headers[i], context.mLang, id, null);

                    // header
                    sb.append(XmlGlobals.IND1).append("<Header>\n");
                    for (int i = 0; i < headers.length; i++)
                        Header.appendCol(sb, context, this, headers[i], XmlGlobals.IND2, XmlGlobals.IND3);
                    sb.append(XmlGlobals.IND1).append("</Header>\n");

                    // table
                    sb.append(XmlGlobals.IND1).append("<Items>\n");

                    // The iteration runs inside the synchronized block, so code that locks the
                    // same map cannot change it while rows are being written.
                    for (TableObject to : xmlTable.mMap.values())
                        if (to.isVisible(context.getTenant().getId())) {
                            // self marks the row of the logged-in user. If the name lookup throws,
                            // self stays false.
                            boolean self = false;
                            if (to instanceof User)
                                try {
                                    self = context.getUser().getName().equals(to.getName());
                                } catch (Throwable ignored) {
                                }
                            sb.append(XmlGlobals.IND2).append("<Item>\n");
                            // Users never get a Delete command on their own row.
                            if (mayDelete && !self) {
                                sb.append(XmlGlobals.IND3).append("<Commands>\n");
                                sb.append(UserCommand.get(context, getTechName(), UserCommand.DELETE, XmlGlobals.IND4, XmlGlobals.IND5));
                                sb.append(XmlGlobals.IND3).append("</Commands>\n");
                            }
                            // Init-password is offered only for User rows, and only while
                            // User.useInitPassword() is on.
                            if (mayEdit && to instanceof User && User.useInitPassword()) {
                                sb.append(XmlGlobals.IND3).append("<Commands>\n");
                                sb.append(UserCommand.get(context, getTechName(), UserCommand.INIT_PW, XmlGlobals.IND4, XmlGlobals.IND5));
                                sb.append(XmlGlobals.IND3).append("</Commands>\n");
                            }
                            Properties  properties = to.getProperties(context.mLang, false);
                            String prop;
                            // The loop runs to attributes.length and indexes headers with the same
                            // i, so headers must be at least that long. A column is skipped if its
                            // header or attribute is null or the object has no property under the
                            // header's name. For example, with three attributes and no property
                            // for header 1, only columns 0 and 2 are written.
                            for (int i = 0; i < attributes.length; i++)
                                if (headers[i] == null || attributes[i] == null)
                                    continue;
                                else if ((prop = properties.getProperty(headers[i].getName())) != null)
                                    sb.append(getItemCol(headers, attributes, mayEdit, i, prop, XmlGlobals.IND3, XmlGlobals.IND4));
                            sb.append(XmlGlobals.IND2).append("</Item>\n");
                        }
                    // Editors get a template row that carries only a Save command, which the
                    // client can fill in to add a new object.
                    if (mayEdit)
                        sb.append(XmlGlobals.getTag("EmptyItem", "\n" + getEmptyItem(context, XmlGlobals.IND3, XmlGlobals.IND4, XmlGlobals.IND5) + XmlGlobals.IND2, XmlGlobals.IND2));
                    sb.append(XmlGlobals.IND1).append("</Items>\n");
                }
            }
            sb.append(XmlGlobals.getFooter("Matrix"));
        } catch (Throwable ee) {
            // Any failure, including one inside the synchronized block, is only logged here, and
            // the partial text is still returned below.
            getLogger().log(LogCode.DBG_FATAL, SysTool.getStackTrace(ee));
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Builds a Commands element with a single Save command. The three indents are used for the
     * outer tag, the command and the command's children.
     */
    public String getEmptyItem(SessionContext context, String indent, String indent2, String indent3) {
        return XmlGlobals.getTag("Commands", "\n" + UserCommand.get(context, getTechName(), UserCommand.SAVE, indent2, indent3) + indent, indent);
    }

    @Override
    public String getType(SessionContext context) {
        return CommandObject.MATRIX;
    }

    /**
     * Writes the value wrapped in a tag named after the column's header, then the attribute
     * markup, which is read-only when the user may not edit. Null attribute markup adds nothing.
     */
    private String getItemCol(Header[] headers, Attribute[] attributes, boolean mayEdit, int col, String value, String indent) {
        String result = Attribute.get(attributes[col], !mayEdit, indent);
        result = XmlGlobals.getTag(headers[col].getName(), XmlGlobals.wrap(value), indent)
                + (result != null ? result : "");
        return result;
    }

    /**
     * An out-of-range column gives an empty string instead of an exception.
     */
    public String getItemCol(Header[] headers, Attribute[] attributes, boolean mayEdit, int col, String value, String indent, String indent2) {
        String result = "";
        if (col >= 0 && col < attributes.length)
            result = XmlGlobals.getTag("Col", "\n" + getItemCol(headers, attributes, mayEdit, col, value, indent2) + indent, indent);
        return result;
    }

    @Override
    public String processCommand(SessionContext context, String id, CmdEntry cmdEntry, ByteFile[] attachments) {
        String msg = null;
        // Counts problems already reported to the user in specific terms. When it is non-zero, the
        // generic failure error at the end is not sent.
        int handledError = 0;
        if (getLogger().isDebugEnabled())
            getLogger().log(LogCode.DBG_DEBUG, "receiving command:\n" + cmdEntry);
        try {
            Properties  properties = cmdEntry.getChildrenAsProperties();
            if (properties != null) {
                String name = null;
                // The table's object name is used as the object type in every log entry below.
                String op = xmlTable.getTableObjectName();
                String val = properties.getProperty("Id");
                String n = properties.getProperty("Name");
                boolean operation = false;
                long oid = -1;

                // A non-numeric command code throws here, and the outer catch turns the exception
                // message into msg.
                int cmd = Integer.parseInt(id);
                // A missing or non-numeric Id becomes -1, which sends SAVE down the add path.
                try { oid = Long.parseLong(val); } catch (Throwable ignored) { oid = -1; }

                switch (cmd) {
                case UserCommand.SAVE:
                    List<Warning> warnings = new ArrayList<>();
                    try {
                        if (oid > 0) {
                            // update returns the changed properties, and null means the update
                            // failed. Only a non-empty result is logged as attribute changes, so a
                            // save with no changes logs success only.
                            Properties  updated = xmlTable.update(oid, properties, context.mLang, true, warnings);
                            operation = updated != null;
                            getLogger().log(operation ? LogCode.USR_0204 : LogCode.USR_0205, context.getUsername(), op, xmlTable.getName(oid));
                            if (operation && updated.size() > 0)
                                getLogger().log(LogCode.ATR_0202, context.getUsername(), op, xmlTable.getName(oid), updated.toString());
                        } else if (n != null) {
                            try {
                                TableObject to = xmlTable.add(n, properties, context.mLang, true);
                                operation = to != null;
                                if (operation) {
                                    getLogger().log(LogCode.USR_0202, context.getUsername(), op, to.getName());
                                    getLogger().log(LogCode.ATR_0201, context.getUsername(), op, to.getName(), to.getProperties(context.mLang, false).toString());
                                } else
                                    getLogger().log(LogCode.USR_0203, context.getUsername(), op, n);
                            } catch (UniqueNameException une) {
                                // A duplicate name is reported with the localized "Name" label and
                                // counted as handled.
                                context.addError("UsrExists", "${1} exists", Language.getText(context.mLang, xmlTable.mRootTag, "Name", "Name"));
                                handledError++;
                            } catch (MessageException ee) {
                                // Any other MessageException from add is reported as an
                                // invalid-characters error for the name.
                                context.addError("UsrValidSigns", "Only letters, digits and ${1} are allowed for ${2}", "'_'", Language.getText(context.mLang, xmlTable.mRootTag, "Name", "Name"));
                                handledError++;
                            }
                        } else
                            msg = "add without name";
                    } catch (ComplexMessageException ee) {
                        context.addError(ee.getId(), ee.getMessage(), ee.getArgs());
                        handledError++;
                    } finally {
                        // Warnings collected during update are forwarded to the session even when
                        // the save failed or threw.
                        for (Warning w : warnings)
                            context.addWarning(w.getId(), w.getMessagge(), w.getArgs());
                    }
                    break;
                case UserCommand.DELETE:
                    if (oid > 0) {
                        TableObject to = xmlTable.get(oid);
                        // Placeholder name used in the log when the Id matches no object.
                        name = "<unknown>";
                        if (to != null) {
                            name = to.getName();
                            // Connected objects are not removed. A Role gets a specific in-use
                            // warning and any other object a generic one, and both count as
                            // handled.
                            if (to.isConnected())
                                if (to instanceof Role) {
                                    context.addWarning("UsrRoleInUse", "One or more users use this role - please modify the users first");
                                    handledError++;
                                } else {
                                    context.addWarning("UsrInUse", "invalid state - please contact your system administrator");
                                    handledError++;
                                }
                            else {
                                // The object is detached from its parents before it is taken out
                                // of the table.
                                to.disconnectFromParents();
                                operation = xmlTable.remove(oid);
                            }
                        }
                        getLogger().log(operation ? LogCode.USR_0206 : LogCode.USR_0207, context.getUsername(), op, name);
                        if (operation) getLogger().log(LogCode.ATR_0203, context.getUsername(), op, name);
                        if (handledError != 0) operation = true;    // the user has already been told why
                    } else
                        msg = "del without id";
                    break;
                case UserCommand.INIT_PW:    // reset pwd
                    if (oid > 0) {
                        TableObject to = xmlTable.get(oid);
                        name = "<unknown>";
                        // Only User objects can have their password reset. Any other type, or a
                        // missing object, logs the failure code.
                        if (to != null && to instanceof User) {
                            User u = (User)to;
                            name = u.getName();
                            u.setInitPassword();
                            operation = true;
                        }
                        getLogger().log(operation ? LogCode.USR_0208 : LogCode.USR_0209, context.getUsername(), name);
                        if (operation) getLogger().log(LogCode.ATR_0200, context.getUsername(), name);
                    } else
                        msg = "set initial password without id";
                    break;
                default:
                    msg = "invalid command";
                    break;
                }
                // Every branch that neither succeeded nor set a reason ends up with this generic
                // message.
                if (!operation && msg == null)
                    msg = "operation failed";
            } else
                msg = "no properties";
        } catch (Throwable ee) {
            // Uses the exception message, or the full stack trace when the message is null, so the
            // log always has some text.
            msg = ee.getMessage();
            if (msg == null)
                msg = SysTool.getStackTrace(ee);
        }
        if (msg != null) { // send error or log
            getLogger().log(LogCode.DBG_INFO, "Msg: " + msg);
            // A msg always goes to the log, but the generic error goes to the user only when
            // nothing more specific was reported.
            if (handledError == 0)
                context.addError("UsrUnknown", "Your operation failed - for additional information see log file");
        }
        return null;
    }
}
