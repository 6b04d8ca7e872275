/*
 * Writes transactions as a 4.10 XML response. writePrefix writes the optional XML declaration and
 * opens the RSResponse root, toString renders one Trx element per transaction, and writePostfix
 * closes the root and flushes. Transaction metadata and variable names go into attributes escaped
 * by appendXmlAttribute, while variable values become element text escaped by SysTool. One
 * StringBuilder is reset at the start of writePrefix and toString and reused, so copy gives each
 * copy its own.
 */
package com.brirodor.server.io.xml;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.AbstractTransactionStringWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Transaction writer for the 4.10 XML transaction format.
 */
public class Rss410XmlTransactionWriter extends AbstractTransactionStringWriter {

   private final String mServerVersion;
   private StringBuilder mXmlBuilder = new StringBuilder();

   public Rss410XmlTransactionWriter(String serverVersion, String charset) {
      super(charset);
      mServerVersion = serverVersion;
   }

   @Override
   public Rss410XmlTransactionWriter copy() {
      final Rss410XmlTransactionWriter copy = (Rss410XmlTransactionWriter) super.copy();
      // create new builder instance to avoid concurrent modification
      copy.mXmlBuilder = new StringBuilder();
      return copy;
   }

   @Override
   public String toString(Transaction trx) {
      mXmlBuilder.setLength(0);
      // Each of the four metadata attributes is written only when its value is non-null, so a
      // transaction without metadata gets only varCount. Example: project x and id 7 give <Trx
      // project="x" id="7" varCount="...">.
      mXmlBuilder.append("  <Trx");
      final String project = trx.getProjectName();
      if (project != null) {
         mXmlBuilder.append(" project=\"");
         appendXmlAttribute(mXmlBuilder, project);
         mXmlBuilder.append("\"");
      }
      final String cuc = trx.getCucName();
      if (cuc != null) {
         mXmlBuilder.append(" cuc=\"");
         appendXmlAttribute(mXmlBuilder, cuc);
         mXmlBuilder.append("\"");
      }
      final String revision = trx.getCucRevisionAsString();
      if (revision != null) {
         mXmlBuilder.append(" revision=\"");
         appendXmlAttribute(mXmlBuilder, revision);
         mXmlBuilder.append("\"");
      }
      final String id = trx.getId();
      if (id != null) {
         mXmlBuilder.append(" id=\"");
         appendXmlAttribute(mXmlBuilder, id);
         mXmlBuilder.append("\"");
      }
      // With sorted variables, the values are copied into a TreeMap and come out ordered by name.
      // Otherwise the transaction's own map order is kept. varCount counts every entry, including
      // null values.
      final Map<String, Object> dataMap = mSortedVariables ? new TreeMap<>(trx.getValues()) : trx.getValues();
      mXmlBuilder.append(" varCount=\"").append(dataMap.size()).append("\"");
      mXmlBuilder.append(">\n");
      for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
         mXmlBuilder.append("    <Var name=\"");
         appendXmlAttribute(mXmlBuilder, entry.getKey());
         mXmlBuilder.append("\">");
         // A null value gives an empty element such as <Var name="a"></Var>, which looks the same
         // as a value that is an empty string.
         final Object value = entry.getValue();
         if (value != null) {
            SysTool.appendXmlValue(mXmlBuilder, value.toString());
         }
         mXmlBuilder.append("</Var>\n");
      }
      mXmlBuilder.append("  </Trx>").append("\n");
      return mXmlBuilder.toString();
   }

   @Override
   public void writePrefix(Writer out)
         throws IOException {
      mXmlBuilder.setLength(0);
      if (mCharset != null) {
         mXmlBuilder.append("<?xml version=\"1.0\" encoding=\"").append(mCharset).append("\"?>\n");
      }
      // The rssVersion attribute is added only when a server version was given. xmlVersion is
      // always 4.10.
      if (mServerVersion == null) {
         mXmlBuilder.append("<RSResponse xmlVersion=\"4.10\">\n");
      } else {
         mXmlBuilder.append("<RSResponse xmlVersion=\"4.10\" rssVersion=\"").append(mServerVersion).append("\">\n");
      }
      out.write(mXmlBuilder.toString());
   }

   @Override
   public void writePostfix(Writer out)
         throws IOException {
      // Closes the root element opened by writePrefix. It must follow the last toString output.
      out.write("</RSResponse>\n");
      out.flush();
   }

   /**
    * Escapes &, <, > and " for use inside a double-quoted attribute; other characters pass through
    * unchanged. For example, a"b&c becomes a&quot;b&amp;c. A null argument throws, so callers
    * check for null first.
    */
   private static void appendXmlAttribute(StringBuilder sb, String s) {
      for (int i = 0; i < s.length(); i++) {
         final char c = s.charAt(i);
         switch (c) {
            case '&':
               sb.append("&amp;");
               break;
            case '<':
               sb.append("&lt;");
               break;
            case '>':
               sb.append("&gt;");
               break;
            case '"':
               sb.append("&quot;");
               break;
            default:
               sb.append(c);
               break;
         }
      }
   }

}
