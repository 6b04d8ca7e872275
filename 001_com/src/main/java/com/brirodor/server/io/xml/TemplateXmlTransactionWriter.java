/*
 * Writes transactions as XML shaped by a TemplateXml. writePrefix resets the counter and the
 * global variables, then emits the XML declaration and the document-start parts. Each write counts
 * one transaction and renders it through toString from the transaction-start, per-variable and
 * transaction-end parts. writePostfix emits the document-end parts with TransactionCount set. The
 * reusable buffer, the global map and the counter are per-instance state, which is why copy
 * replaces them.
 */
package com.brirodor.server.io.xml;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.AbstractTransactionStringWriter;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.configuration.FileResource;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class TemplateXmlTransactionWriter extends AbstractTransactionStringWriter {
    
    /**
     * Any of these arrays may be null when the template has no matching split point; null arrays
     * add nothing to the output.
     */
    private final TemplateXml.Part[] mDocumentStartParts;
    private final TemplateXml.Part[] mDocumentEndParts;
    private final TemplateXml.Part[] mTransactionStartParts;
    private final TemplateXml.Part[] mVariableParts;
    private final TemplateXml.Part[] mTransactionEndParts;
    private final String mServerVersion;
    
    private StringBuilder mXmlBuilder = new StringBuilder();
    /**
     * Holds ServerVersion (set in writePrefix) and TransactionCount (set in writePostfix); these
     * values override transaction variables with the same name.
     */
    private Map<String, Object> mGlobalVariables = new HashMap<>();
    private long mTrxCount = 0;
    
    public TemplateXmlTransactionWriter(String templateFile, String trxTag, String varTag, String serverVersion, String charset) throws ConfigurationException {
        super(charset);
        
        TemplateXml templateXml = new TemplateXml(templateFile, trxTag, varTag);
        mDocumentStartParts = templateXml.getDocumentStartParts();
        mDocumentEndParts = templateXml.getDocumentEndParts();
        mTransactionStartParts = templateXml.getTransactionStartParts();
        mVariableParts = templateXml.getVariableParts();
        mTransactionEndParts = templateXml.getTransactionEndParts();
        mServerVersion = serverVersion;
        registerResource(new FileResource(templateFile));    
    }
    
    @Override
    public TemplateXmlTransactionWriter copy() {
        // The copy gets its own buffer, globals and counter; the template part arrays are not
        // replaced.
        TemplateXmlTransactionWriter writerCopy = (TemplateXmlTransactionWriter)super.copy();
        
        writerCopy.mXmlBuilder = new StringBuilder();
        writerCopy.mGlobalVariables = new HashMap<>();
        writerCopy.mTrxCount = 0;
        
        return writerCopy;
    }
    
    @Override
    public String toString(Transaction transaction) {
        mXmlBuilder.setLength(0);
        
        // With sorting, a TreeMap copy orders the per-variable output by name. Without it, the map
        // returned by getValues() is used directly, and the removals below act on it.
        Map<String, Object> trxVariables = (mSortedVariables) ? new TreeMap<>(transaction.getValues()) : transaction.getValues();
        Map<String, Object> variables = new HashMap<>();
        
        variables.putAll(trxVariables);
        variables.putAll(mGlobalVariables);                         // We overwrite transaction variables with global variables, if there is a name clash
        // VariableCount is the transaction's variable count before any removal. This and the
        // built-ins below override both transaction and global values.
        variables.put("VariableCount", trxVariables.size());
        if (transaction.getProjectName() != null) {
            variables.put("Project", transaction.getProjectName());
        }
        if (transaction.getCucName() != null) {
            variables.put("CucName", transaction.getCucName());
        }
        if (transaction.getCucRevision() != null) {
            variables.put("CucRevision", transaction.getCucRevisionAsString());
        }
        if (transaction.getId() != null) {
            variables.put("TransactionId", transaction.getId());
        }

        // Variables named in the transaction-start section are taken out of trxVariables so the
        // per-variable section does not repeat them. For example, a start section with ${Id} and a
        // transaction holding Id and X gives one per-variable block, for X.
        if (mTransactionStartParts != null) {
            for (TemplateXml.Part part : mTransactionStartParts) {
                TemplateXmlTransactionWriter.appendPart(mXmlBuilder, part, part.getValue(variables));
                if (part instanceof TemplateXml.VarPart) {
                    trxVariables.remove(((TemplateXml.VarPart)part).getName());
                }
            }
        }
        // The per-variable parts are repeated once for each remaining variable, in pair mode.
        if (mVariableParts != null) {
            for (Map.Entry<String, Object> entry : trxVariables.entrySet()) {
                for (TemplateXml.Part part : mVariableParts) {
                    TemplateXmlTransactionWriter.appendPart(mXmlBuilder, part, part.getValue(entry.getKey(), entry.getValue()));
                }
            }
        }
        TemplateXmlTransactionWriter.addParts(mXmlBuilder, mTransactionEndParts, variables);
        
        return mXmlBuilder.toString();
    }
    
    @Override
    public void write(Writer writer, Transaction transaction) throws DataFormatException, IOException {
        // The count is raised before delegating, so a transaction whose write fails is still
        // counted.
        mTrxCount++;
        super.write(writer, transaction);
    }
    
    @Override
    public void writePrefix(Writer writer) throws IOException {
        mTrxCount = 0;
        mGlobalVariables.clear();

        mXmlBuilder.setLength(0);
        // The XML declaration is written only when a charset is configured.
        if (mCharset != null) {
            mXmlBuilder.append("<?xml version=\"1.0\" encoding=\"").append(mCharset).append("\"?>\n");
        }
        if (mServerVersion != null) {
            mGlobalVariables.put("ServerVersion", mServerVersion);
        }
        TemplateXmlTransactionWriter.addParts(mXmlBuilder, mDocumentStartParts, mGlobalVariables);
        writer.write(mXmlBuilder.toString());
    }
    
    @Override
    public void writePostfix(Writer writer) throws IOException {
        mXmlBuilder.setLength(0);
        mGlobalVariables.put("TransactionCount", mTrxCount);
        TemplateXmlTransactionWriter.addParts(mXmlBuilder, mDocumentEndParts, mGlobalVariables);
        writer.write(mXmlBuilder.toString());
        writer.flush();
    }
    
    /**
     * Renders every part in map mode; a null array is a no-op.
     */
    static void addParts(StringBuilder xmlBuilder, TemplateXml.Part[] parts, Map<String, Object> variables) {
        if (parts != null) {
            for (TemplateXml.Part part : parts) {
                TemplateXmlTransactionWriter.appendPart(xmlBuilder, part, part.getValue(variables));
            }
        }
    }
    
    /**
     * Constant parts are template markup and go out as they are; variable values are escaped
     * through SysTool.appendXmlValue. A null value skips escaping and is passed to
     * StringBuilder.append unchanged.
     */
    private static void appendPart(StringBuilder xmlBuilder, TemplateXml.Part part, String value) {
        if ((part instanceof TemplateXml.ConstPart) || (value == null)) {
            xmlBuilder.append(value);
        } else {
            SysTool.appendXmlValue(xmlBuilder, value);
        }
    }
    
}
