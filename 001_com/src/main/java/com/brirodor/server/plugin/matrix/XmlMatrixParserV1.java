/*
 * Parses version 1 matrix XML into a list of string rows: row 0 holds item names from the <Items>
 * section, and each later row holds one <Record> whose values are placed in columns by item id.
 * The Tag enum defines the allowed nesting. startElement checks each tag against the current tag's
 * children and reads its attributes. characters buffers text inside <Value>, and endElement stores
 * results and steps back to the parent tag. Count and reference attributes that disagree with the
 * content become entries in getWarnings instead of failing the parse. All state lives in the
 * instance and is cleared by reset at the start of parse, so one instance serves one parse at a
 * time.
 */
package com.brirodor.server.plugin.matrix;

import com.elsatra.common.SysTool;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlMatrixParserV1 extends DefaultHandler implements MatrixParser
{
   private static final String            SUPPORTED_VERSION = "1";

   private final SAXParserFactory         mSaxParserFactory;
   private SAXParser                      mSaxParser;

   private List<List<String>>             mMatrix;
   private List<String>                   mRecord;
   /**
    * Maps each item id to its column; it is filled while reading <Items> and used by each <Value>
    * to find its slot.
    */
   private Map<String, Integer>           mId2IndexMapping;
   /**
    * Counts the items read so far; this is also the column the next item gets and the length every
    * record is created with.
    */
   private int                            mItemCount;
   private String                         mRecordNumber;
   /**
    * Column of the item named by the open <Value>'s itemId; it is set at the start tag and used at
    * the end tag.
    */
   private Integer                        mValueItemIndex;
   private StringBuilder                  mTempValue        = new StringBuilder();

   /**
    * A value of -1 (set by reset) means the attribute was absent, and then the matching count
    * check at the end tag is skipped.
    */
   private int                            mItemCountProperty;
   private int                            mRecordCountProperty;
   private String                         mRefItemIdProperty;
   private List<String>                   mWarnings         = new ArrayList<String>();

   private enum Tag
   {
      /**
       * Allowed nesting: Matrix under the document root, with Items/Item and Records/Record/Value
       * below it.
       */
      ROOT   (    "Root", null    ),
      MATRIX ( "Matrix", ROOT    ),
      ITEMS  (  "Items", MATRIX  ),
      ITEM   (   "Item", ITEMS   ),
      RECORDS("Records", MATRIX  ),
      RECORD ( "Record", RECORDS ),
      VALUE  (  "Value", RECORD  );

      private final String             mName;
      /**
       * Children are keyed case-insensitively, so <matrix> and <MATRIX> both resolve to MATRIX.
       */
      private final Map<String, Tag>   mChilds  = new TreeMap<String, Tag>(String.CASE_INSENSITIVE_ORDER); // case-insensitive
      private final Tag                mParent;

      private Tag(String pName, Tag pParent)
      {
         mName = pName;
         mParent = pParent;
         // Each constant registers itself in its parent's child map. This works because every
         // parent is declared before its children, so the parent already exists when the child is
         // built.
         if (mParent != null)
         {
            mParent.mChilds.put(mName, this);
         }
      }

      private Tag getChild(String pName)
      {
         return mChilds.get(pName);
      }

      @Override
      public String toString()
      {
         // Builds the path used in messages, for example VALUE gives
         // "<Matrix>.<Records>.<Record>.<Value>"; ROOT and MATRIX give just "<Root>" and
         // "<Matrix>".
         return mParent == null || mParent == ROOT ? "<" + mName + ">" : mParent + ".<" + mName + ">";
      }
   }

   private enum Attribute
   {
      MATRX_VERSION    (     "version", Tag.MATRIX       ),
      MATRIX_ITEMS     (       "items", Tag.MATRIX       ),
      MATRIX_RECORDS   (     "records", Tag.MATRIX       ),
      MATRIX_REFITEMID (  "refItemId", Tag.MATRIX       ),
      ITEM_ID          (          "id", Tag.ITEM         ),
      ITEM_NAME        (        "name", Tag.ITEM         ),
      RECORD_NUMBER    (          "no", Tag.RECORD       ),
      VALUE_ITEMID     (      "itemId", Tag.VALUE        );

      private final String    mName;
      private final Tag mTag;

      private Attribute(String pName, Tag pAttachedTag)
      {
         mName = pName;
         mTag = pAttachedTag;
      }

      @Override
      public String toString()
      {
         // Example: ITEM_ID prints as "<Matrix>.<Items>.<Item>.id".
         return mTag + "." + mName;
      }
   }

   // helper vars
   private Tag              mTag              = Tag.ROOT;
   /**
    * Set through setDocumentLocator and used only to add a line and column to error messages.
    */
   Locator                  mLocator           = null;

   public XmlMatrixParserV1() throws ConfigurationException
   {
      mSaxParserFactory = SAXParserFactory.newInstance();
      try
      {
         // do not resolve external entities
         mSaxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         mSaxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         mSaxParser = mSaxParserFactory.newSAXParser();
      }
      catch (SAXException e)
      {
         throw new ConfigurationException("could not create SAX parser: " + SysTool.getStackTrace(e));
      }
      catch (ParserConfigurationException e)
      {
         throw new ConfigurationException("could not create SAX parser: " + SysTool.getStackTrace(e));
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<List<String>> parse(String pMatrixXml) throws MatrixParserException
   {
      // Clears every per-parse field, including the warnings from the previous parse.
      reset();

      try
      {
         mSaxParser.parse(new InputSource(new StringReader(pMatrixXml)), this);
      }
      catch (SAXException e)
      {
         throw new MatrixParserException("error parsing matrix XML: " + e.getMessage(), e);
      }
      catch (IOException e)
      {
         throw new MatrixParserException("IO erorr while parsing matrix XML: " + e.getMessage(), e);
      }

      // return parsed matrix
      return mMatrix;
   }

   @Override
   public List<String> getWarnings()
   {
      // Returns the live list, which the next parse clears in place, so callers should read it
      // before parsing again.
      return mWarnings;
   }

   @Override
   public XmlMatrixParserV1 copy()
   {
      try
      {
         XmlMatrixParserV1 copy = (XmlMatrixParserV1) clone();
         copy.mSaxParser = mSaxParserFactory.newSAXParser();
         copy.mMatrix = null;
         copy.mRecord = null;
         copy.mId2IndexMapping = null;
         // A fresh buffer and warning list keep the copy from sharing these mutable objects with
         // the original; the other state is overwritten by reset when parse runs.
         copy.mTempValue = new StringBuilder(mTempValue.capacity());
         copy.mWarnings = new ArrayList<String>();
         return copy;
      }
      catch (CloneNotSupportedException e)
      {
         // cannot happen
         throw new RuntimeException(e.getMessage());
      }
      catch (ParserConfigurationException e)
      {
         // cannot happen
         throw new RuntimeException(e.getMessage());
      }
      catch (SAXException e)
      {
         // cannot happen
         throw new RuntimeException(e.getMessage());
      }
   }
   
   @Override
   public void setDocumentLocator(Locator pLocator)
   {
      mLocator = pLocator;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException
   {
      // validate pQName is valid within current tag
      Tag sub = mTag.getChild(pQName);
      if (sub == null)
      {
         // A tag with no children, such as Value, reports "none" as the valid tags.
         throw new SAXException("invalid start tag <" + pQName + "> within " + mTag + " element" + getLocation(mLocator) + ", valid tags: " + (mTag.mChilds.size() == 0 ? "none": mTag.mChilds.keySet()));
      }

      // process new tag
      switch (sub)
      {
         case MATRIX:
            String version = pAttributes.getValue(Attribute.MATRX_VERSION.mName);
            if (version == null)
            {
               throw new SAXException("missing required attribute " + Attribute.MATRX_VERSION);
            }
            // The version must equal "1" exactly, as a string.
            if (!version.equals(SUPPORTED_VERSION))
            {
               throw new SAXException("invalid attribute " + Attribute.MATRX_VERSION + ": " + version + " != " + SUPPORTED_VERSION);
            }
            
            // get optional items property
            String items = pAttributes.getValue(Attribute.MATRIX_ITEMS.mName);
            if (items != null)
            {
               try
               {
                  mItemCountProperty  = Integer.parseInt(items);
                  // A negative count is rejected here. The SAXException is not caught by the
                  // NumberFormatException handler, so it propagates unchanged.
                  if (mItemCountProperty < 0)
                  {
                     throw new SAXException("invalid attribute " + Attribute.MATRIX_ITEMS + ": " + items);
                  }
               }
               catch (NumberFormatException e)
               {
                  throw new SAXException("invalid attribute " + Attribute.MATRIX_ITEMS + ": " + items);
               }
            }

            // get optional records property
            String records = pAttributes.getValue(Attribute.MATRIX_RECORDS.mName);
            if (records != null)
            {
               try
               {
                  mRecordCountProperty = Integer.parseInt(records);
                  if (mRecordCountProperty < 0)
                  {
                     throw new SAXException("invalid attribute " + Attribute.MATRIX_RECORDS + ": " + records);
                  }
               }
               catch (NumberFormatException e)
               {
                  throw new SAXException("invalid attribute " + Attribute.MATRIX_RECORDS + ": " + records);
               }
            }

            // get optional refItemId property
            mRefItemIdProperty = pAttributes.getValue(Attribute.MATRIX_REFITEMID.mName);

            // create matrix
            mMatrix = new ArrayList<List<String>>();
            break;

         case ITEMS:
            // create header row and id 2 index mapping
            mRecord = new ArrayList<String>();
            mId2IndexMapping = new HashMap<String, Integer>();
            break;

         case ITEM:
            String itemName = pAttributes.getValue(Attribute.ITEM_NAME.mName);
            if (itemName == null)
            {
               throw new SAXException("missing required attribute " + Attribute.ITEM_NAME);
            }
            String id = pAttributes.getValue(Attribute.ITEM_ID.mName);
            if (id == null)
            {
               throw new SAXException("missing required attribute " + Attribute.ITEM_ID);
            }
            Object index = mId2IndexMapping.get(id);
            if (index != null)
            {
               // Ids must be unique, but item names may repeat in the header.
               throw new SAXException("duplicate attribute " + Attribute.ITEM_ID + ": " + id);
            }
            // add item name to header row and id to id2indx mapping
            mRecord.add(itemName);
            // Example: items id="x" name="A" then id="y" name="B" give header [A,B] and mapping
            // {x:0, y:1}.
            mId2IndexMapping.put(id, mItemCount);
            mItemCount++;
            break;

         case RECORD:
            // The record number is used only to label error messages.
            mRecordNumber = pAttributes.getValue(Attribute.RECORD_NUMBER.mName); // optional
            // create empty record
            mRecord = new ArrayList<String>(mItemCount);
            for (int i = 0; i < mItemCount; i++)
            {
               mRecord.add(null);
            }
            break;

         case VALUE:
            String itemId = pAttributes.getValue(Attribute.VALUE_ITEMID.mName);
            if (itemId == null )
            {
               // Without a record number, the label is mMatrix.size(), which counts the header
               // row, so the first record is reported as 1.
               throw new SAXException("missing required attribute " + Attribute.VALUE_ITEMID + " " + (mRecordNumber == null ? mMatrix.size() : mRecordNumber));
            }
            mValueItemIndex = mId2IndexMapping.get(itemId);
            if (mValueItemIndex == null)
            {
               throw new SAXException("invalid attribute " + sub + " " + Attribute.VALUE_ITEMID + " " + (mRecordNumber == null ? mMatrix.size() : mRecordNumber) + ": " + itemId);
            }
            // A non-null slot means this record already has a value for the item. An empty
            // <Value/> stores "" rather than null, so it also counts as given.
            if (mRecord.get(mValueItemIndex) != null)
            {
               throw new SAXException("duplicate attribute " + sub + " " + Attribute.VALUE_ITEMID + " " + (mRecordNumber == null ? mMatrix.size() : mRecordNumber) + ": " + itemId);
            }
            break;

         default:
            // nothing to do
            break;
      }

      // new tag
      mTag = sub;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void characters(char[] pCh, int pStart, int pLength) throws SAXException
   {
      // Only text inside <Value> is kept, and whitespace between other tags is dropped; the text
      // may arrive in several chunks, so it is appended.
      if (mTag == Tag.VALUE)
      {
         mTempValue.append(pCh, pStart, pLength);
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void endElement(String pUri, String pLocalName, String pQName) throws SAXException
   {
      // The end tag's name must match the current tag's name, ignoring case.
      if (!mTag.mName.equalsIgnoreCase(pQName))
      {
         throw new SAXException("end tag </" + pQName + "> does not match start tag of " + mTag + " element " + getLocation(mLocator));
      }

      switch (mTag)
      {
         case ROOT:
            break;

         case MATRIX:
            break;

         case ITEMS:
            // Checked only when the items attribute was given; a mismatch is a warning, not an
            // error.
            if (mItemCountProperty >= 0 && mItemCountProperty != mItemCount)
            {
               mWarnings.add("invalid attribute " + Attribute.MATRIX_ITEMS + ": " + mItemCountProperty + " != " + mItemCount);
            }
            if (mRefItemIdProperty != null)
            {
               Object index = mId2IndexMapping.get(mRefItemIdProperty);
               if (index == null)
               {
                  mWarnings.add("invalid attribute " + Attribute.MATRIX_REFITEMID + ": " + mRefItemIdProperty);
               }
            }
            // add header row to matrix
            mMatrix.add(mRecord);
            break;

         case RECORDS:
            // Subtracting one leaves out the header row; for example, records="2" with three
            // <Record> elements adds the warning "... 2 != 3".
            if (mRecordCountProperty >= 0 && mRecordCountProperty != mMatrix.size() - 1)
            {
               mWarnings.add("invalid attribute " + Attribute.MATRIX_RECORDS + ": " + mRecordCountProperty + " != " + (mMatrix.size() - 1));
            }
            break;

         case RECORD:
            // add record to matrix
            mMatrix.add(mRecord);
            break;

         case ITEM:
            break;

         case VALUE:
            // store value in current record
            mRecord.set(mValueItemIndex, mTempValue.toString());
            break;

         default:
            break;
      }

      // back to parent tag
      mTag = mTag.mParent;
      // The buffer is cleared so the next Value starts empty.
      mTempValue.setLength(0);
   }
   
   private String getLocation(Locator pLocator)
   {
      if (pLocator == null)
      {
         return "";
      }
      
      // Example output: " [row,col]:[3,14]".
      return " [row,col]:[" + pLocator.getLineNumber() + "," + pLocator.getColumnNumber() + "]";
   }

   private void reset()
   {
      mTag              = Tag.ROOT;
      mMatrix           = null;
      mRecord           = null;
      mId2IndexMapping  = null;
      mItemCount        = 0;
      mRecordNumber     = null;
      mValueItemIndex   = null;
      mTempValue.setLength(0);
      // The -1 sentinels mark the count attributes as absent until a <Matrix> start tag supplies
      // them.
      mItemCountProperty   = -1;
      mRecordCountProperty = -1;
      mRefItemIdProperty   = null;
      // The list is cleared in place, so a list returned earlier by getWarnings is emptied too.
      mWarnings.clear();
   }
}
