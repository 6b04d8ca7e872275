/*
 * Loads an XML template file with StAX and re-serializes it as indented text, cutting the text
 * into five Part arrays that a writer can fill in later. The start tag of the trxTag element ends
 * the document-start section, and the start tag of the varTag element ends the transaction-start
 * section. The end tag of the varTag element ends the repeated per-variable section, the end tag
 * of the trxTag element ends the transaction-end section, and the rest becomes the document-end
 * section. A whole-string ${...} in an element name, attribute name or attribute value becomes a
 * variable part, and so does any ${...} inside element text. The Tag chain tracks the current
 * element's dotted path and depth while parsing.
 */
package com.brirodor.server.io.xml;

import com.elsatra.common.SysTool;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class TemplateXml {

    /**
     * Indentation is a prefix of this string, two spaces per nesting level, so the nesting depth
     * is limited by its length.
     */
    private static final String SPACER = "                                                  ";
    private static final String NEWLINE = System.getProperty("line.separator");
    
    /**
     * Each array except the document-end one stays null when the template never reaches its split
     * point. For example, without a matching trxTag the document-start and transaction-end arrays
     * are null.
     */
    private final Part[] mDocumentStartParts;
    private final Part[] mTransactionStartParts;
    private final Part[] mVariableParts;
    private final Part[] mTransactionEndParts;
    private final Part[] mDocumentEndParts;
    
    /**
     * trxTag and varTag are compared case-insensitively with the dotted path from the root, e.g.
     * "doc.trx.var", and either may be null to disable that split.
     */
    TemplateXml(String file, String trxTag, String varTag) throws ConfigurationException {
        InputStream in = null;
        XMLStreamReader reader = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
            StringBuilder xmlBuilder = new StringBuilder();
            StringBuilder valueBuilder = new StringBuilder();
            Tag tag = null;
            // Holds the parts of the section being built; at each split point the pending text is
            // flushed into a ConstPart, the list is snapshotted into an array and then cleared for
            // the next section.
            List<Part> list = new ArrayList<>();
            Part[] documentStartParts = null;
            Part[] transactionStartParts = null;
            Part[] variableParts = null;
            Part[] transactionEndParts = null;
            Part[] documentEndParts = null;
            
            while (reader.hasNext()) {
                switch (reader.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    tag = new Tag(tag, reader.getName().getLocalPart());
                    // The check runs before the start tag is written, so the tag itself lands in
                    // the following section, e.g. <trx> opens the transaction-start parts.
                    if ((trxTag != null) && trxTag.equalsIgnoreCase(tag.mFullName)) {
                        list.add(new ConstPart(xmlBuilder.toString()));
                        xmlBuilder.setLength(0);
                        documentStartParts = list.toArray(new Part[0]);
                        list.clear();
                    } else if ((varTag != null) && varTag.equalsIgnoreCase(tag.mFullName)) {
                        list.add(new ConstPart(xmlBuilder.toString()));
                        xmlBuilder.setLength(0);
                        transactionStartParts = list.toArray(new Part[0]);
                        list.clear();
                    }
                    // The root element stays at column 0; an element at level 2 starts on a new
                    // line with four spaces.
                    if (tag.mLevel > 0) {
                        xmlBuilder.append(NEWLINE).append(SPACER.substring(0, tag.mLevel * 2));
                    }
                    xmlBuilder.append("<");
                    // An element name that is a whole ${...} placeholder becomes a variable part
                    // instead of literal text.
                    if (!addVariable(list, xmlBuilder, tag.mName)) {
                        xmlBuilder.append(tag.mName);
                    }
                    // Attribute names and values are each checked on their own; only a whole-value
                    // placeholder is recognized, so "a${x}" is copied literally.
                    for (int i = 0, count = reader.getAttributeCount(); i < count; i++) {
                        String name;
                        xmlBuilder.append(" ");
                        name = reader.getAttributeLocalName(i);
                        if (!addVariable(list, xmlBuilder, name)) {
                            xmlBuilder.append(name);
                        }
                        xmlBuilder.append("=\"");
                        name = reader.getAttributeValue(i);
                        if (!addVariable(list, xmlBuilder, name)) {
                            xmlBuilder.append(name);
                        }
                        xmlBuilder.append("\"");
                    }
                    xmlBuilder.append(">");
                    // Clearing here and after each end tag means an element's text is only what
                    // follows its last child tag.
                    valueBuilder.setLength(0);
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                    valueBuilder.append(reader.getText());
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    // Non-empty text is split at ${...} markers. For "a${x}b": "a" is appended,
                    // "${x}" becomes VarPart "x", i moves to 5, the next search finds no "${", and
                    // "b" is appended after the loop. An unclosed "${" stops the loop, and the
                    // rest is appended literally.
                    String value = SysTool.trim2Null(valueBuilder.toString());
                    if (value != null) {
                        int i, j;
                        i = 0;
                        do {
                            j = value.indexOf("${", i);
                            if (j != -1) {
                                if (i < j) {
                                    xmlBuilder.append(value.substring(i, j));
                                    i = j;
                                }
                                j = value.indexOf("}", i);
                                if (j != -1) {
                                    addVariable(list, xmlBuilder, value.substring(i, j + 1));
                                    i = j + 1;
                                }
                            }
                        } while ((j != -1) && (i < value.length()));
                        if (i < value.length()) {
                            xmlBuilder.append(value.substring(i));
                        }
                    } else {
                        xmlBuilder.append(NEWLINE).append(SPACER.substring(0, tag.mLevel * 2));
                    }
                    xmlBuilder.append("</");
                    if (!addVariable(list, xmlBuilder, tag.mName)) {
                        xmlBuilder.append(tag.mName);
                    }
                    xmlBuilder.append(">");
                    // The end tag is written before this check, so </var> closes the repeated
                    // per-variable section and </trx> closes the transaction-end section.
                    if ((trxTag != null) && trxTag.equalsIgnoreCase(tag.mFullName)) {
                        list.add(new ConstPart(xmlBuilder.toString()));
                        xmlBuilder.setLength(0);
                        transactionEndParts = list.toArray(new Part[0]);
                        list.clear();
                    } else if ((varTag != null) && varTag.equalsIgnoreCase(tag.mFullName)) {
                        list.add(new ConstPart(xmlBuilder.toString()));
                        xmlBuilder.setLength(0);
                        variableParts = list.toArray(new Part[0]);
                        list.clear();
                    }
                    tag = tag.mParent;
                    valueBuilder.setLength(0);
                    break;
                }                
            }
            // Everything after the last split point, including the root end tag, becomes the
            // document-end section.
            xmlBuilder.append("\n");
            list.add(new ConstPart(xmlBuilder.toString()));
            documentEndParts = list.toArray(new Part[0]);
            mDocumentStartParts = documentStartParts;
            mTransactionStartParts = transactionStartParts;
            mVariableParts = variableParts;
            mTransactionEndParts = transactionEndParts;
            mDocumentEndParts = documentEndParts;
        } catch (FileNotFoundException e) {
            throw new ConfigurationException("file '" + file + "' not found");
        } catch (XMLStreamException e) {
            throw new ConfigurationException("could not parse '" + file + "': " + e.getMessage()); 
        } catch (FactoryConfigurationError e) {
            throw new ConfigurationException(e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (XMLStreamException e) {
                    // nothing more to do, the underlying stream is closed below
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    Part[] getDocumentStartParts() {
        return mDocumentStartParts;
    }
    
    Part[] getTransactionStartParts() {
        return mTransactionStartParts;
    }
    
    Part[] getVariableParts() {
        return mVariableParts;
    }
    
    Part[] getTransactionEndParts() {
        return mTransactionEndParts;
    }
    
    Part[] getDocumentEndParts() {
        return mDocumentEndParts;
    }
    
    /**
     * Only strings that start with "${" and end with "}" are consumed, and the method then returns
     * true so the caller skips the literal text. Pending text is flushed first so the parts keep
     * document order. "${VariableName}" and "${VariableValue}" become per-variable markers, and
     * "${Project}" becomes VarPart "Project".
     */
    private boolean addVariable(List<Part> list, StringBuilder xmlBuilder, String str) {
        if (str.startsWith("${") && str.endsWith("}")) {
            if (xmlBuilder.length() > 0) {
                list.add(new ConstPart(xmlBuilder.toString()));
                xmlBuilder.setLength(0);
            }
            if (str.equals("${VariableName}")) {
                list.add(new VarNamePart());
            } else if (str.equals("${VariableValue}")) {
                list.add(new VarValuePart());
            } else {
                list.add(new VarPart(str.substring(2, str.length() - 1)));
            }
            return true;
        }
        return false;
    }
    
    /**
     * A part is rendered either for one name/value pair (the per-variable section) or from a whole
     * variable map (all other sections).
     */
    static interface Part {
        
        String getValue(String name, Object value);
        
        String getValue(Map<String, Object> map);
        
    }
    
    /**
     * Literal template text, returned unchanged in both modes; a null text is stored as "".
     */
    static final class ConstPart implements Part {
        
        private final String mValue;
        
        private ConstPart(String value) {
            mValue = ((value == null) ? "" : value);
        }
        
        @Override
        public String getValue(String name, Object value) {
            return mValue;
        }
        
        @Override
        public String getValue(Map<String, Object> map) {
            return mValue;
        }
        
    }
    
    /**
     * In pair mode this gives the value only when the current variable has this part's name,
     * otherwise "". In map mode a missing or null entry gives "".
     */
    static final class VarPart implements Part {
        
        private final String mName;
        
        private VarPart(String name) {
            mName = name;
        }
        
        String getName() {
            return mName;
        }
        
        @Override
        public String getValue(String name, Object value) {
            return (mName.equals(name)) ? ((value == null) ? "" : value.toString()) : "";
        }
        
        @Override
        public String getValue(Map<String, Object> map) {
            Object value = map.get(mName);
            return (value == null) ? "" : value.toString();
        }
        
    }

    /**
     * Gives the current variable's name in pair mode and null in map mode.
     */
    static final class VarNamePart implements Part {
        
        @Override
        public String getValue(String name, Object value) {
            return name;
        }
        
        @Override
        public String getValue(Map<String, Object> map) {
            return null;
        }
        
    }

    /**
     * Gives the current variable's value in pair mode ("" for null) and null in map mode.
     */
    static final class VarValuePart implements Part {
        
        @Override
        public String getValue(String name, Object value) {
            return (value == null) ? "" : value.toString();
        }
        
        @Override
        public String getValue(Map<String, Object> map) {
            return null;
        }
        
    }
    
    /**
     * One open element in the parse stack. A root "doc" with child "trx" gives full name "doc.trx"
     * and level 1.
     */
    private static final class Tag {
        
        private final Tag mParent;
        private final String mName;
        private final String mFullName;
        private final int mLevel;
        
        private Tag(Tag parent, String name) {
            mParent = parent;
            mName = name;
            mFullName = (mParent == null) ? mName : mParent.mFullName + "." + mName;
            mLevel = (mParent == null) ? 0 : mParent.mLevel + 1;
        }
        
    }
    
}
