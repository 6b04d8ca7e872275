/*
 * Writes transactions as a 3.10 XML response. writePrefix opens the document, toString renders one
 * Data block per transaction, and writePostfix closes the document and flushes the writer. All
 * three share one StringBuilder, which writePrefix and toString reset before use. An instance must
 * therefore not be used from two threads at once, and copy hands each copy a fresh builder.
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
 * Transaction writer for the 3.10 XML transaction format.
 */
public class Rss310XmlTransactionWriter extends AbstractTransactionStringWriter {

   private final String mServerVersion;
   private StringBuilder mXmlBuilder = new StringBuilder();

   public Rss310XmlTransactionWriter(String serverVersion, String charset) {
      super(charset);
      mServerVersion = serverVersion;
   }

   @Override
   public Rss310XmlTransactionWriter copy() {
      final Rss310XmlTransactionWriter copy = (Rss310XmlTransactionWriter) super.copy();
      // create new builder instance to avoid concurrent modification
      copy.mXmlBuilder = new StringBuilder();
      return copy;
   }

   @Override
   public String toString(Transaction trx) {
      mXmlBuilder.setLength(0);
      mXmlBuilder.append("    <Data>\n");
      // With sorted variables, the values are copied into a TreeMap, which orders them by name in
      // natural String order. Otherwise the transaction's own map order is kept. Count is the
      // number of entries, including those with null values.
      final Map<String, Object> dataMap = mSortedVariables ? new TreeMap<>(trx.getValues()) : trx.getValues();
      mXmlBuilder.append("      <Count>").append(dataMap.size()).append("</Count>\n");
      for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
         mXmlBuilder.append("      <Var>\n");
         mXmlBuilder.append("        <Name>");
         SysTool.appendXmlValue(mXmlBuilder, entry.getKey());
         mXmlBuilder.append("</Name>\n");
         final Object value = entry.getValue();
         // Names and values are escaped by SysTool.appendXmlValue. A null value is written as an
         // empty Value element rather than left out, so Count still matches the number of Var
         // elements.
         if (value != null) {
            mXmlBuilder.append("        <Value>");
            SysTool.appendXmlValue(mXmlBuilder, value.toString());
            mXmlBuilder.append("</Value>\n");
         } else {
            // for null values
            mXmlBuilder.append("        <Value/>\n");
         }
         // Every variable is reported as non-default.
         mXmlBuilder.append("        <IsDefault>false</IsDefault>\n");
         mXmlBuilder.append("      </Var>\n");
      }
      mXmlBuilder.append("    </Data>").append("\n");
      return mXmlBuilder.toString();
   }

   @Override
   public void writePrefix(Writer out)
         throws IOException {
      mXmlBuilder.setLength(0);
      // The XML declaration is written only when a charset is set. Otherwise the output starts
      // directly with the root element.
      if (mCharset != null) {
         mXmlBuilder.append("<?xml version=\"1.0\" encoding=\"").append(mCharset).append("\"?>\n");
      }
      mXmlBuilder.append("<RSDecEng>\n");
      mXmlBuilder.append("  <Version>3.10</Version>\n");
      // The ServerVersion element is left out when no server version was given.
      if (mServerVersion != null) {
         mXmlBuilder.append("  <ServerVersion>").append(mServerVersion).append("</ServerVersion>\n");
      }
      mXmlBuilder.append("  <ResponseCalc>\n");
      // Only the opening part is written here. ResponseCalc and the root element stay open until
      // writePostfix closes them.
      out.write(mXmlBuilder.toString());
   }

   @Override
   public void writePostfix(Writer out)
         throws IOException {
      out.write("  </ResponseCalc>\n");
      out.write("</RSDecEng>\n");
      out.flush();
   }

}
