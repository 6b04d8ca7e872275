/*
 * Renders each transaction as a complete SOAP envelope for the configured operation, with each
 * variable as an item holding a name and a value element. The operation supplies both the
 * operation element name and the wrapper tag, arg0 or return. Each call to toString yields one
 * standalone message that starts with its own XML declaration. The builder is reused across calls,
 * so copy gives each copy its own.
 */
package com.brirodor.server.io.xml;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.AbstractTransactionStringWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class RssSoapTransactionWriter extends AbstractTransactionStringWriter {

   private static final String[] EMPTY_ARRAY = new String[0];

   private final RssSoapOperation mOperation;
   private final String[] mVariables;
   private StringBuilder mXmlBuilder = new StringBuilder();

   public RssSoapTransactionWriter(RssSoapOperation operation, String charset, String... trxVars) {
      super(charset);
      mOperation = operation;
      mVariables = trxVars;
   }

   @Override
   public RssSoapTransactionWriter copy() {
      final RssSoapTransactionWriter copy = (RssSoapTransactionWriter) super.copy();
      copy.mXmlBuilder = new StringBuilder();
      return copy;
   }

   @Override
   public String toString(Transaction trx)
         throws IOException {
      // set out-going variables to consumed
      for (String key : mVariables) {
         trx.setConsumed(key);
      }
      mXmlBuilder.setLength(0);
      mXmlBuilder.append("<?xml version=\"1.0\" encoding=\"").append(mCharset).append("\"?>\n");
      mXmlBuilder.append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
      mXmlBuilder.append("  <S:Body>\n");
      mXmlBuilder.append("    <ns2:").append(mOperation.mName).append(" xmlns:ns2=\"http://service.server.brirodor.com/\">\n");
      // <arg0> | <return>
      mXmlBuilder.append("      <").append(mOperation.mTrxRootTag).append(">\n");
      final Iterable<String> outputVariables;
      // A non-empty variable list fixes both which variables are written and their order. With no
      // list, all transaction variables are written, sorted by name when sorted output is enabled.
      if (mVariables.length > 0) {
         outputVariables = Arrays.asList(mVariables);
      } else {
         final Set<String> set = mSortedVariables ? new TreeSet<>(trx.getValues().keySet()) : trx.getValues().keySet();
         // The key set is copied into an array before the loop runs.
         outputVariables = Arrays.asList(set.toArray(EMPTY_ARRAY));
      }
      for (String key : outputVariables) {
         final Object value = trx.getValue(key);
         // A variable whose value is null produces no item at all, so the message may hold fewer
         // items than the variable list.
         if (value != null) {
            mXmlBuilder.append("        <item><name>");
            SysTool.appendXmlValue(mXmlBuilder, key);
            mXmlBuilder.append("</name><value>");
            SysTool.appendXmlValue(mXmlBuilder, value.toString());
            mXmlBuilder.append("</value></item>\n");
         }
      }
      mXmlBuilder.append("      </").append(mOperation.mTrxRootTag).append(">\n");
      mXmlBuilder.append("    </ns2:").append(mOperation.mName).append(">\n");
      mXmlBuilder.append("  </S:Body>\n");
      mXmlBuilder.append("</S:Envelope>");
      return mXmlBuilder.toString();
   }

}
