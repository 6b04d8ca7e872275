/*
 * Parses XML of the form <Variables><Var><Name>n</Name><Value>v</Value></Var>...</Variables>, with
 * element names matched case-insensitively, and sets each pair on the transaction. Both public
 * read methods build a StAX reader from the instance factory and hand it to the private read,
 * turning parse errors into IOException. The Tag enum fixes which child elements each position
 * allows. Unknown elements are skipped with their whole subtree and logged at debug level.
 * Missing, empty or duplicate Name or Value elements end the read with an IOException.
 */
package com.brirodor.server.io.xml;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.common.AbstractTransactionReader;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.io.SimpleStringReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XsltDefaultXmlTransactionReader extends AbstractTransactionReader {

    private static final Logger LOG = Logger.getLogger(XsltDefaultXmlTransactionReader.class);
    
    private final XMLInputFactory mXmlInputFactory = createXmlInputFactory();

    private static XMLInputFactory createXmlInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Transaction input must not resolve external entities
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    @Override
    public void read(InputStream is, Transaction trx) throws IOException {
        try {
            XMLStreamReader reader = mXmlInputFactory.createXMLStreamReader(is);
            
            try {
                read(reader, trx);
            } finally {
                reader.close();
            }
        } catch (XMLStreamException e) {
            throw new IOException("could not parse XML: " + e.getMessage());
        }
    }
    
    @Override
    public void read(String xml, Transaction trx) throws IOException {
        // A null or empty string leaves the transaction unchanged.
        if ((xml == null) || xml.isEmpty()) {
            return;
        }
        try {
            XMLStreamReader reader = mXmlInputFactory.createXMLStreamReader(new SimpleStringReader(xml));

            try {
                read(reader, trx);
            } finally {
                reader.close();
            }
        } catch (XMLStreamException e) {
            throw new IOException("could not parse XML: " + e.getMessage());
        }        
    }

    private void read(XMLStreamReader reader, Transaction trx) throws XMLStreamException, IOException {
        
        // ROOT is a virtual position above the document, so the document element itself must be
        // <Variables>; any other root is skipped whole.
        Tag tag = Tag.ROOT;
        String invalidTag = null;
        int skipDepth = 0; // nested elements open inside the skipped element
        StringBuilder valueBuilder = new StringBuilder();
        String name = null;
        String value = null;
        String localName;
        Tag childTag;
        
        while (reader.hasNext()) {
            switch (reader.next()) {
            case XMLStreamConstants.START_ELEMENT:
                // While skipping, nested start tags are only counted. The skip ends at the
                // skipped element's own end tag.
                if (invalidTag != null) {
                    skipDepth++;
                } else {
                    localName = reader.getLocalName();
                    // The child map uses case-insensitive ordering, so <var> and <VAR> both match
                    // VAR.
                    childTag = tag.mChilds.get(localName);
                    if (childTag == null) {
                        invalidTag = localName;     // The invalid element is skipped up to its end tag, including sub elements
                        if (LOG.isDebugEnabled()) LOG.log(mLogPrefix, LogCode.DBG_DEBUG, new Object[] { String.format("invalid start tag <%s> within %s element%s, valid tags: %s", localName, tag, getLocation(reader.getLocation()), (tag.mChilds.size() == 0) ? "none" : tag.mChilds.keySet()) });
                    } else {
                        switch (childTag) {
                        // Entering a Var clears the previous pair, so each Var needs its own Name
                        // and Value.
                        case VAR:
                            name = null;
                            value = null;
                            break;
                        }
                        tag = childTag;
                    }
                }
                break;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.CDATA:
                // Text is only collected inside Name or Value; text directly in Variables or Var
                // is ignored.
                switch (tag) {
                case NAME:
                case VALUE:
                    valueBuilder.append(reader.getText());  // We append the text also for skipped entries
                    break;
                }
                break;
            case XMLStreamConstants.END_ELEMENT:
                // For <Foo><Bar/></Foo> inside a Var: <Foo> starts the skip, <Bar> raises
                // skipDepth to 1, </Bar> lowers it to 0, and </Foo> ends the skip.
                if (invalidTag != null) {
                    if (skipDepth > 0) {
                        skipDepth--;
                    } else if (invalidTag.equalsIgnoreCase(reader.getLocalName())) {
                        invalidTag = null;
                    }
                    break;
                }
                if (!tag.mName.equalsIgnoreCase(reader.getLocalName())) {
                    throw new IOException("end tag </" + reader.getLocalName() +  "> does not match start tag of " + tag + " element" + getLocation(reader.getLocation()));
                }
                switch (tag) {
                case VALUE:
                    if (value != null) {
                        throw new IOException("duplicate <value> element" + getLocation(reader.getLocation()));
                    }
                    // We do not trim for <value> - space characters inside the <value> element are considered to be significant
                    value = valueBuilder.toString();
                    break;
                case NAME:
                    if (name != null) {
                        throw new IOException("duplicate <name> element" + getLocation(reader.getLocation()));
                    }
                    // Unlike the value, the name is trimmed, and a name that is only blanks counts
                    // as empty.
                    name = SysTool.trim2Null(valueBuilder.toString());
                    if (name == null) {
                        throw new IOException("empty <name> element" + getLocation(reader.getLocation()));
                    }
                    break;
                case VAR:
                    if (name == null) {
                        throw new IOException("missing <name> element" + getLocation(reader.getLocation()));
                    }
                    if (value == null) {
                        throw new IOException("missing <value> element" + getLocation(reader.getLocation()));
                    }
                    // A variable is set only when its Var closes with both parts present.
                    trx.set(name, value);
                    break;
                }
                // Returning to the parent and clearing the text buffer keeps text from one Name or
                // Value out of the next.
                tag = tag.mParent;
                valueBuilder.setLength(0);
                break;
            }
        }
    }
    
    /**
     * Gives a suffix such as " [row,col]:[3,15]", or "" when the reader has no location.
     */
    private static String getLocation(Location location) {
        return (location == null) ? "" : (" [row,col]:[" + location.getLineNumber() + "," + location.getColumnNumber() + "]");
    }
    
    /**
     * Each constant registers itself in its parent's child map from the constructor; enum
     * constants are built in declaration order, so every parent exists before its children.
     */
    private enum Tag {
        
        ROOT("Root", null),
        VARIABLES("Variables", ROOT),
        VAR("Var", VARIABLES),
        NAME("Name", VAR),
        VALUE("Value", VAR)
        ;
        
        private final String mName;
        private final Tag mParent;
        private final Map<String, Tag> mChilds = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        
        private Tag(String name, Tag parent) {
            mName = name;
            mParent = parent;
            if (mParent != null) {
                mParent.mChilds.put(mName, this);
            }
        }
        
        @Override
        public String toString() {
            // NAME prints as "<Variables>.<Var>.<Name>": ROOT is left out of the path, and
            // VARIABLES and ROOT print alone.
            return (mParent == null) || (mParent == ROOT) ? ("<" + mName + ">") : (mParent + ".<" + mName + ">");
        }
        
    }
    
}
