/*
 * Formats transactions as WSV lines, taking the columns and their widths from the map given to the
 * constructor, in its iteration order. The header line is formatted once up front. writePrefix
 * emits it before the records, or, with the always-write-header flag, toString puts it in front of
 * every record instead. Each record is formatted by a WsvWriter built with the same separator,
 * trim flag and widths.
 */
package com.brirodor.server.io.wsv;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.common.AbstractTransactionStringWriter;
import com.brirodor.shared.wsv.WsvWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Transaction writer based on a WSV writer.
 */
public class WsvTransactionWriter extends AbstractTransactionStringWriter {

   private static final String[] EMPTY_ARRAY = new String[0];

   /**
    * Column widths keyed by variable name. The copy reuses this map to build its own WsvWriter.
    */
   private final Map<String, Integer> mVariableWidths;
   private final String[] mVariables;
   private final int mVariableCount;
   private final char mSepChar;
   private final boolean mTrim;
   private final boolean mAlwaysWriteHeader;

   /**
    * Header text formatted from the variable names with the same widths as the records, so the
    * header and record columns line up.
    */
   private final String mFormattedHeader;

   private WsvWriter mWsvWriter;

   public WsvTransactionWriter(String charset, Map<String, Integer> variableWidths, char sepChar, boolean trim, boolean alwaysWriteHeader) {
      super(charset);
      assert (variableWidths != null && variableWidths.size() > 0);
      mVariableWidths = variableWidths;
      mVariables = variableWidths.keySet().toArray(EMPTY_ARRAY);
      mVariableCount = mVariables.length;
      mSepChar = sepChar;
      mTrim = trim;
      mAlwaysWriteHeader = alwaysWriteHeader;
      mWsvWriter = new WsvWriter(new StringWriter(), mSepChar, mTrim, mVariableWidths);
      mFormattedHeader = mWsvWriter.formatLine(mVariables);
   }

   @Override
   public TransactionWriter copy() {
      final WsvTransactionWriter copy = (WsvTransactionWriter) super.copy();
      // reset internal state
      copy.mWsvWriter = new WsvWriter(new StringWriter(), mSepChar, mTrim, mVariableWidths);
      copy.mWsvWriter.formatLine(mVariables);
      return copy;
   }

   @Override
   public void writePrefix(Writer out)
         throws IOException {
      // The header goes here only when it is not already written in front of each record by
      // toString.
      if (!mAlwaysWriteHeader) {
         out.write(mFormattedHeader);
      }
   }

   @Override
   public String toString(Transaction trx)
         throws IOException {
      final String[] values = new String[mVariableCount];
      for (int i = 0; i < mVariableCount; i++) {
         final String key = mVariables[i];
         // A missing variable becomes an empty string, so every line has one field per column.
         // Each variable is marked consumed whether or not it had a value.
         values[i] = trx.getValueAsString(key, "");
         trx.setConsumed(key);
      }
      final String s = mWsvWriter.formatLine(values);
      // With this flag, each record carries the header in front of it, and writePrefix writes
      // none.
      return (mAlwaysWriteHeader) ? mFormattedHeader + s : s;
   }

}
