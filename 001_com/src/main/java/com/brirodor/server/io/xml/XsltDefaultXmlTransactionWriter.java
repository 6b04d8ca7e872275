/*
 * Writes each transaction in the <Variables><Var><Name/><Value/></Var></Variables> form that
 * XsltDefaultXmlTransactionReader parses. The output can be wrapped in an optional prefix, with
 * ${ENCODING} replaced, and an optional postfix. Either a fixed list of variable names or all of
 * the transaction's variables are written.
 */
package com.brirodor.server.io.xml;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.AbstractTransactionStringWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.TreeSet;

public class XsltDefaultXmlTransactionWriter extends AbstractTransactionStringWriter {

    private static final String[] EMPTY_ARRAY = new String[0];
    
    /**
     * Replaced in the prefix by the charset, or by "UTF-8" when no charset is set.
     */
    private static final String PLACEHOLDER_ENCODING = "${ENCODING}";
    
    private final String mPostfix;
    private final String mPrefix;
    /**
     * Empty means "write every variable of the transaction".
     */
    private final String[] mVariables;
    
    private StringBuilder mBuilder;
    
    public XsltDefaultXmlTransactionWriter(String charset) {
        this(charset, null, null);
    }
    
    public XsltDefaultXmlTransactionWriter(String charset, String prefix, String postfix, String... variables) {
        super(charset);
        // A null varargs array, such as an explicit null, is treated like no names.
        mVariables = (variables == null) ? EMPTY_ARRAY : variables;
        mPrefix = prefix;
        mPostfix = postfix;
        mBuilder = new StringBuilder();
    }
    
    @Override
    public XsltDefaultXmlTransactionWriter copy() {
        XsltDefaultXmlTransactionWriter writerCopy = (XsltDefaultXmlTransactionWriter)super.copy();
        
        // The copy gets its own buffer so two writers never share output text.
        writerCopy.mBuilder = new StringBuilder();
        
        return writerCopy;
    }
    
    @Override
    public String toString(Transaction trx) throws IOException {
        // The named variables are marked consumed before rendering, including ones that turn out
        // to have no value.
        for (String var : mVariables) {
            trx.setConsumed(var);
        }

        // With no fixed list and sorting on, the names come out in alphabetical order; otherwise
        // they follow the transaction map's key order.
        String[] handledVariables = (mVariables.length > 0) ? mVariables : (mSortedVariables ? new TreeSet<String>(trx.getValues().keySet()) : trx.getValues().keySet()).toArray(EMPTY_ARRAY);
        
        mBuilder.setLength(0);
        mBuilder.append("<Variables>\n");
        for (String var : handledVariables) {
            Object value = trx.getValue(var);
            // Variables with a null value are left out, and both name and value are escaped.
            if (value != null) {
                mBuilder.append("  <Var><Name>");
                SysTool.appendXmlValue(mBuilder, var);
                mBuilder.append("</Name><Value>");
                SysTool.appendXmlValue(mBuilder, value.toString());
                mBuilder.append("</Value></Var>\n");
            }
        }
        mBuilder.append("</Variables>\n");

        return mBuilder.toString();
    }
    
    @Override
    public void writePrefix(Writer writer) throws IOException {
        if (mPrefix != null) {
            writer.write(mPrefix.replace(PLACEHOLDER_ENCODING, (mCharset == null) ? "UTF-8" : mCharset));
        }
    }

    @Override
    public void writePostfix(Writer writer) throws IOException {
        if (mPostfix != null) {
            writer.write(mPostfix);
        }
        // The writer is flushed even when there is no postfix.
        writer.flush();
    }
    
}
