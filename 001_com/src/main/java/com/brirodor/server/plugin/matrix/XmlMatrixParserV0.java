/*
 * Parses a matrix XML string into a list of string rows: the first row holds item names and each
 * later row holds one record. A SAX parser calls startElement, characters and endElement on this
 * handler. These methods move a Level state from ROOT through MATRIX, RECORD and ITEM, and throw
 * SAXException on any element that is not expected at the current level. parse resets the
 * per-parse fields before handing the string over. All parse state lives in the instance, so one
 * instance handles one parse at a time, and copy gives a separate instance with its own SAX
 * parser.
 */
package com.brirodor.server.plugin.matrix;

import com.elsatra.common.SysTool;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlMatrixParserV0 extends DefaultHandler implements MatrixParser
{
   /**
    * getWarnings returns this shared immutable empty list, since this parser never records a
    * warning.
    */
   private static final List<String>      NO_WARNING      = Collections.emptyList();
   private final SAXParserFactory         mSaxParserFactory;
   private SAXParser                      mSaxParser;

   private static final String            ITEM_NAME       = "Name";
   private static final String            ITEM_VALUE      = "Value";

   /**
    * Row 0 lists item names in the order each name is first met. Each later row is one record,
    * where index i holds the value for header name i.
    */
   private List<List<String>>             mMatrix;
   private List<String>                   mRecord;

   // helper vars
   private XmlMatrixParserV0.Level        mLevel;
   /**
    * Holds the text collected since the last start tag; startElement clears it, so at an end tag
    * it holds only the text of the element being closed.
    */
   private String                         mTempVal;
   private String                         mVarName;
   private String                         mVarValue;

   /**
    * Tag names are compared case-insensitively with these constant names, so <matrix> and <MATRIX>
    * are both accepted; ROOT only marks being outside the document element.
    */
   private enum Level
   {
      ROOT, MATRIX, RECORD, ITEM;
   }

   public XmlMatrixParserV0() throws ConfigurationException
   {
      mSaxParserFactory = SAXParserFactory.newInstance();
      try
      {
         // do not resolve external entities
         mSaxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         mSaxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         // A failure to set either feature or to build the parser surfaces as
         // ConfigurationException carrying the full stack trace text.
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
      // reset
      mMatrix = null;
      mRecord = null;
      // Parsing always starts at ROOT, so the document element must be <Matrix>; since that start
      // tag creates mMatrix, a successful parse never returns null.
      mLevel = Level.ROOT;

      // parse
      try
      {
         mSaxParser.parse(new InputSource(new StringReader(pMatrixXml)), this);
      }
      catch (SAXException e)
      {
         // SAX and IO failures are rethrown with the cause attached, and nothing is returned for
         // the partly built rows.
         throw new MatrixParserException("error parsing matrix XML", e);
      }
      catch (IOException e)
      {
         throw new MatrixParserException("IO erorr while parsing matrix XML", e);
      }

      return mMatrix;
   }

   @Override
   public List<String> getWarnings()
   {
      return NO_WARNING;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException
   {
      // reset
      mTempVal = "";

      switch (mLevel)
      {
         case ROOT:
            if (pQName.equalsIgnoreCase(Level.MATRIX.toString()))
            {
               mMatrix = new ArrayList<List<String>>();
               // Row 0 starts empty and grows in endElement as new item names appear.
               mMatrix.add(new ArrayList<String>()); // header row
               mLevel = Level.MATRIX;
               break;
            }
            throw new SAXException("unknown startElement [" + pQName + "] on root level");
         case MATRIX:
            if (pQName.equalsIgnoreCase(Level.RECORD.toString()))
            {
               mRecord = new ArrayList<String>();
               mLevel = Level.RECORD;
               break;
            }
            // A Name element directly under Matrix is accepted at both start and end, and its text
            // is never stored.
            if (pQName.equalsIgnoreCase(ITEM_NAME))
            {
               break;
            }
            throw new SAXException("unknown startElement [" + pQName + "] on matrix level");
         case RECORD:
            if (pQName.equalsIgnoreCase(Level.ITEM.toString()))
            {
               mLevel = Level.ITEM;
               // Clearing both fields lets an Item without a Name be rejected at its end, and
               // makes an Item without a Value store null.
               mVarName = null;
               mVarValue = null;
               break;
            }
            throw new SAXException("unknown startElement [" + pQName + "] on record level");
         case ITEM:
            if (pQName.equalsIgnoreCase(ITEM_NAME) || pQName.equalsIgnoreCase(ITEM_VALUE))
            {
               break;
            }
            throw new SAXException("unknown startElement [" + pQName + "] on item level");
         default:
            break;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void characters(char[] pCh, int pStart, int pLength) throws SAXException
   {
      // text of one element may arrive in several chunks
      mTempVal += new String(pCh, pStart, pLength);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void endElement(String pUri, String pLocalName, String pQName) throws SAXException
   {
      switch (mLevel)
      {
         case ROOT:
            throw new SAXException("invalid endElement [" + pQName + "] on root level");

         case MATRIX:
            if (pQName.equalsIgnoreCase(Level.MATRIX.toString()))
            {
               mLevel = Level.ROOT;
               break;
            }
            if (pQName.equalsIgnoreCase(ITEM_NAME))
            {
               break;
            }
            throw new SAXException("unknown endElement [" + pQName + "] on matrix level");

         case RECORD:
            if (pQName.equalsIgnoreCase(Level.RECORD.toString()))
            {
               mMatrix.add(mRecord);
               mLevel = Level.MATRIX;
               break;
            }
            throw new SAXException("unknown endElement [" + pQName + "] on record level");

         case ITEM:
            if (pQName.equalsIgnoreCase(ITEM_NAME))
            {
               // Names are trimmed and must be non-empty, but values keep their surrounding
               // whitespace.
               mVarName = mTempVal.trim();
               if (mVarName.length() == 0)
               {
                  throw new SAXException("item with empty name is not allowed");
               }
               break;
            }
            if (pQName.equalsIgnoreCase(ITEM_VALUE))
            {
               // A second Value in the same Item replaces the first.
               mVarValue = mTempVal;
               break;
            }
            if (pQName.equalsIgnoreCase(Level.ITEM.toString()))
            {
               if (mVarName == null)
               {
                  throw new SAXException("item without name is not allowed");
               }
               List<String> header = mMatrix.get(0);
               // Looks up the item's column by exact name; a name not seen before gets a new
               // column at the end of the header.
               int index = header.indexOf(mVarName);
               if (index == -1)
               {
                  header.add(mVarName); // add to master
                  index = header.size() - 1;
               }
               // A row is padded only up to the current header size, so a record closed before a
               // later name appeared stays shorter. Example: a record with item a=1, then a record
               // with item b=2, gives [[a,b],[1],[null,2]].
               while (mRecord.size() < header.size())
               {
                  mRecord.add(null); // fill record
               }
               // If the same name occurs twice in one record, the later value overwrites the
               // earlier one.
               mRecord.set(index, mVarValue); // add value
               mLevel = Level.RECORD;
               break;
            }
            throw new SAXException("unknown endElement [" + pQName + "] on item level");
         default:
            break;
      }
   }

   @Override
   public XmlMatrixParserV0 copy()
   {
      try
      {
         XmlMatrixParserV0 copy = (XmlMatrixParserV0) clone();
         // The copy gets its own SAXParser from the shared factory so the two instances do not
         // share a parser; the null level is harmless because parse sets ROOT first.
         copy.mSaxParser = mSaxParserFactory.newSAXParser();
         copy.mMatrix = null;
         copy.mRecord = null;
         copy.mLevel = null;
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

}
