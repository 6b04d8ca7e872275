/*
 * Static helpers that write the matrix XML columns for the filter and ratio managers. Header
 * columns are localized copies of shared Header definitions, and item columns are Col elements
 * holding a wrapped value and an optional attribute.
 */
package com.brirodor.server.rsc.command.bulksimulation;

import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.command.core.Header;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.Attribute;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.core.XmlGlobals;

import java.util.Map;

public class SimTool {

    private SimTool() {
        // hide the constructor for utility class
    }

    /**
     * Delegates to the full overload with a null default value.
     */
    public static void appendHeaderCol(CommandObject command, SessionContext context, StringBuilder builder, String commandName, Header header) {
        appendHeaderCol(command, context, builder, commandName, header, null);
    }

    public static void appendHeaderCol(CommandObject command, SessionContext context, StringBuilder builder, String commandName, Header header, String defaultValue) {

        // Builds a Header for the session language and command name, which appendCol then writes
        // at IND2 and IND3 depth.
        Header localizedHeader = new Header(header, context.mLang, commandName, defaultValue);
        Header.appendCol(builder, context, command, localizedHeader, XmlGlobals.IND2, XmlGlobals.IND3);
    }

    public static void appendItemCol(StringBuilder builder, String tag, String value, boolean editable, Map<String, Attribute> attributes) {
        builder.append(XmlGlobals.IND3).append("<Col>\n");
        builder.append(XmlGlobals.getTag(tag, XmlGlobals.wrap(value), XmlGlobals.IND4));
        // The read-only flag is the inverse of editable; when Attribute.get returns null, the Col
        // holds only the value.
        String attribute = Attribute.get(attributes.get(tag), !editable, XmlGlobals.IND4);
        if (attribute != null) {
            builder.append(attribute);
        }
        builder.append(XmlGlobals.IND3).append("</Col>\n");
    }

    public static String getTrimmedValue(CmdEntry entry, String key) {
        String value = entry.getProperty(key);
        // A missing key yields null instead of throwing.
        return (value == null ? null : value.trim());
    }

}
