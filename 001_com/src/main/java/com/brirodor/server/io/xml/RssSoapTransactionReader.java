/*
 * Parses a SOAP envelope that carries one request, requestOnly or requestResponse operation, and
 * copies its name/value items into a transaction. The StAX pull parser is walked as a state
 * machine over the Tag enum, which forms a tree of allowed elements. Each start element must be a
 * child of the current tag, matched by local name ignoring case. Each end element returns to the
 * parent. Elements outside the tree are skipped along with their whole subtree and logged only at
 * debug level. Both public read methods turn parse errors into IOException and close the stream
 * reader whether or not parsing succeeds.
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Transaction reader for the RSS SOAP format.
 */
public class RssSoapTransactionReader extends AbstractTransactionReader {

   private static final Logger LOG = Logger.getLogger(RssSoapTransactionReader.class);

   /**
    * The factory is created per reader instance and configured in the constructor, so every stream
    * reader it creates has those settings.
    */
   private final XMLInputFactory mXmlInputFactory = XMLInputFactory.newInstance();
   private final Set<RssSoapOperation> mAcceptedOperations;

   public RssSoapTransactionReader(RssSoapOperation... acceptedOperations) {
      // no DTDs or external entities in incoming documents
      mXmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      mXmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      // An empty argument list accepts every operation. Repeated operations collapse in the set.
      mAcceptedOperations = new HashSet<>(Arrays.asList(acceptedOperations.length == 0 ? RssSoapOperation.values() : acceptedOperations));
   }

   @Override
   public void read(InputStream in, Transaction trx)
         throws IOException {
      try {
         final XMLStreamReader streamReader = mXmlInputFactory.createXMLStreamReader(in);
         try {
            read(streamReader, trx);
         } finally {
            streamReader.close();
         }
      } catch (XMLStreamException e) {
         // Only the message of the XMLStreamException is kept in the IOException.
         throw new IOException("could not parse XML: " + e.getMessage());
      }
   }

   @Override
   public void read(String s, Transaction trx)
         throws IOException {
      // A null or empty string leaves the transaction unchanged and is not parsed.
      if (s == null || s.isEmpty()) {
         return;
      }
      try {
         final XMLStreamReader streamReader = mXmlInputFactory.createXMLStreamReader(new SimpleStringReader(s));
         try {
            read(streamReader, trx);
         } finally {
            streamReader.close();
         }
      } catch (XMLStreamException e) {
         throw new IOException("could not parse XML: " + e.getMessage());
      }
   }

   /**
    * All parse state lives in locals. tag is the current position in the tree and operation
    * records the single operation seen. invalidTag and skipDepth track a skipped subtree, content
    * collects the text of the current name or value element, and name and value hold the current
    * item. A document whose root is not Envelope is skipped as a whole, so nothing is set and no
    * error is raised. An Envelope without an operation likewise sets nothing.
    */
   private void read(XMLStreamReader rdr, Transaction trx)
         throws XMLStreamException, IOException {
      String varName; // temporary
      Tag tag = Tag.ROOT, next;
      RssSoapOperation operation = null;
      String invalidTag = null;
      int skipDepth = 0; // nested elements open inside the skipped element
      final StringBuilder content = new StringBuilder();
      String name = null, value = null; // current variable
      while (rdr.hasNext()) {
         switch (rdr.next()) {
            case XMLStreamConstants.START_ELEMENT:
               // While a subtree is being skipped, only its nesting depth is counted and nothing
               // inside it is interpreted.
               if (invalidTag != null) {
                  skipDepth++;
               } else {
                  varName = rdr.getLocalName();
                  // The lookup ignores case because mChilds is ordered with
                  // CASE_INSENSITIVE_ORDER. Only local names are compared, so namespace prefixes
                  // play no part.
                  next = tag.mChilds.get(varName);
                  if (next == null) {
                     // not a valid start tag
                     invalidTag = varName;
                     if (LOG.isDebugEnabled()) {
                        LOG.log(mLogPrefix, LogCode.DBG_DEBUG, new Object[] {String.format("invalid start tag <%s> within %s element%s, valid tags: %s",
                              varName, tag, getLocation(rdr.getLocation()),
                              tag.mChilds.size() == 0 ? "none" : tag.mChilds.keySet())});
                     }
                  } else {
                     switch (next) {
                        case REQUEST:
                        case REQUEST_ONLY:
                        case RESPONSE:
                           // Body may hold only one operation element. A second one, even of the
                           // same kind, is rejected once the first has closed and tag is back at
                           // Body.
                           if (operation != null) {
                              throw new IOException(tag + " element cannot have more than one child but found " + " <" + varName + ">"
                                    + getLocation(rdr.getLocation()));
                           }
                           switch (next) {
                              case REQUEST:
                                 operation = RssSoapOperation.REQUEST;
                                 break;
                              case REQUEST_ONLY:
                                 operation = RssSoapOperation.REQUESTONLY;
                                 break;
                              case RESPONSE:
                                 operation = RssSoapOperation.REQUESTRESPONSE;
                                 break;
                              default:
                                 // nothing to do - just make compiler happy
                                 break;
                           }
                           // An operation that is not accepted is rejected before any of its items
                           // are read.
                           if (!mAcceptedOperations.contains(operation)) {
                              throw new IOException("operation " + varName + " is not accepted" + getLocation(rdr.getLocation()));
                           }
                           if (operation == RssSoapOperation.REQUESTONLY) {
                              // A requestOnly operation marks the transaction with the NoResponse
                              // property.
                              trx.setProperty("NoResponse", Boolean.TRUE);
                           }
                           break;
                        case REQUEST_ITEM:
                        case REQUEST_ONLY_ITEM:
                        case RESPONSE_ITEM:
                           // Each item starts with an empty name and value, so nothing from the
                           // previous item carries over.
                           name = null;
                           value = null;
                           break;
                        default:
                           break;
                     }
                     // tag advances only for valid elements. A skipped element leaves it where it
                     // was.
                     tag = next;
                  }
               }
               break;
            case XMLStreamConstants.END_ELEMENT:
               if (invalidTag != null) {
                  // Example: for a skipped <foo><a/></foo>, start foo sets invalidTag with depth
                  // 0, start a raises the depth to 1, end a lowers it to 0, and end foo matches,
                  // so normal parsing resumes.
                  if (skipDepth > 0) {
                     skipDepth--;
                  } else if (invalidTag.equalsIgnoreCase(rdr.getLocalName())) {
                     invalidTag = null;
                  }
               } else {
                  // The end tag is compared ignoring case, the same way start tags were looked up.
                  if (!tag.mName.equalsIgnoreCase(rdr.getLocalName())) {
                     throw new IOException(
                           "end tag </" + rdr.getLocalName() + "> does not match start tag of " + tag + " element" + getLocation(rdr.getLocation()));
                  }
                  switch (tag) {
                     case REQUEST_ITEM:
                     case REQUEST_ONLY_ITEM:
                     case RESPONSE_ITEM:
                        // An item is stored only when it closes, after both name and value were
                        // seen. Several items with the same name each call set in document order.
                        if (name == null) {
                           throw new IOException("missing <name> element" + getLocation(rdr.getLocation()));
                        }
                        if (value == null) {
                           throw new IOException("missing <value> element" + getLocation(rdr.getLocation()));
                        }
                        trx.set(name, value);
                        break;
                     case REQUEST_VAR_NAME:
                     case REQUEST_ONLY_VAR_NAME:
                     case RESPONSE_VAR_NAME:
                        if (name != null) {
                           throw new IOException("duplicate <name> element" + getLocation(rdr.getLocation()));
                        }
                        // Content that trim2Null turns into null is rejected as an empty name.
                        name = SysTool.trim2Null(content.toString());
                        if (name == null) {
                           throw new IOException("empty <name> element" + getLocation(rdr.getLocation()));
                        }
                        break;
                     case REQUEST_VAR_VALUE:
                     case REQUEST_ONLY_VAR_VALUE:
                     case RESPONSE_VAR_VALUE:
                        if (value != null) {
                           throw new IOException("duplicate <value> element" + getLocation(rdr.getLocation()));
                        }
                        // no trimming and conversion to null here!
                        value = content.toString();
                        break;
                     default:
                        // nothing to do here
                        break;
                  }
                  // Returning to the parent and clearing content on every valid end element keeps
                  // the text of one name or value from mixing into the next.
                  tag = tag.mParent;
                  content.setLength(0);
               }
               break;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.CDATA:
               switch (tag) {
                  case REQUEST_VAR_NAME:
                  case REQUEST_ONLY_VAR_NAME:
                  case RESPONSE_VAR_NAME:
                  case REQUEST_VAR_VALUE:
                  case REQUEST_ONLY_VAR_VALUE:
                  case RESPONSE_VAR_VALUE:
                     // Text is collected only inside name and value elements, so whitespace
                     // between other elements is dropped. One element's text may arrive in several
                     // CHARACTERS and CDATA events, which are appended in order.
                     content.append(rdr.getText());
                     break;
                  default:
                     // nothing to do here
                     break;
               }
               break;
            default:
               // other events are ignored
               break;
         }
      }
   }

   private static String getLocation(Location loc) {
      return (loc == null) ? "" : " [row,col]:[" + loc.getLineNumber() + "," + loc.getColumnNumber() + "]";
   }

   /**
    * Tree of accepted elements. Each constant adds itself to its parent's mChilds in its
    * constructor. This works because every parent is declared, and so constructed, before its
    * children. The names arg0, item, name and value appear under several operations as separate
    * constants, so the current tag also records which operation is being read.
    */
   private enum Tag {

      ROOT("Root", null),
      ENVELOPE("Envelope", ROOT),
      BODY("Body", ENVELOPE),
      REQUEST("request", BODY),
      REQUEST_ARG("arg0", REQUEST),
      REQUEST_ITEM("item", REQUEST_ARG),
      REQUEST_VAR_NAME("name", REQUEST_ITEM),
      REQUEST_VAR_VALUE("value", REQUEST_ITEM),
      REQUEST_ONLY("requestOnly", BODY),
      REQUEST_ONLY_ARG("arg0", REQUEST_ONLY),
      REQUEST_ONLY_ITEM("item", REQUEST_ONLY_ARG),
      REQUEST_ONLY_VAR_NAME("name", REQUEST_ONLY_ITEM),
      REQUEST_ONLY_VAR_VALUE("value", REQUEST_ONLY_ITEM),
      RESPONSE("requestResponse", BODY),
      RESPONSE_ARG("return", RESPONSE),
      RESPONSE_ITEM("item", RESPONSE_ARG),
      RESPONSE_VAR_NAME("name", RESPONSE_ITEM),
      RESPONSE_VAR_VALUE("value", RESPONSE_ITEM);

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
         // Builds a path that leaves out ROOT. For example, BODY prints <Envelope>.<Body> and
         // REQUEST_ITEM prints <Envelope>.<Body>.<request>.<arg0>.<item>.
         return (mParent == null || mParent == ROOT) ? "<" + mName + ">" : mParent + ".<" + mName + ">";
      }

   }

}
