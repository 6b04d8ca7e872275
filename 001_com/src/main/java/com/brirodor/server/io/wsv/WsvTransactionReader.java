/*
 * Reads WSV records into transactions, one record per read call, and maps each column to a
 * variable name. Column names and widths are either fixed by the constructor or, when none are
 * given, taken from a header that the WSV reader parses at the start of the input. For a stream,
 * the reader and its column list are created once. They are reused as long as later calls pass the
 * same stream object, so consecutive calls walk through its records. A string is parsed from
 * scratch on each call. Both paths end in the private read, which maps one record onto the
 * transaction.
 */
package com.brirodor.server.io.wsv;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.common.AbstractTransactionReader;
import com.brirodor.shared.wsv.WsvReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Transaction reader based on a WSV parser.
 */
public class WsvTransactionReader extends AbstractTransactionReader {

   /**
    * Typed zero-length array passed to toArray when the header's key set is turned into the column
    * list.
    */
   private static final String[] EMPTY_ARRAY = new String[0];

   private final String[] mVariables;
   private final int[] mHeaderWidths;
   private final char mSepChar;
   private final boolean mTrim;
   private final boolean mLenient;

   private WsvReader mWsvReader;
   private InputStream mInputStream;

   private String[] mCurrentVariables;

   /**
    * The map's iteration order defines the column order and its values the column widths. A null
    * map means the column names come from each input's own header instead.
    */
   public WsvTransactionReader(String charset, LinkedHashMap<String, Integer> varWidthMap, char sepChar, boolean trim, boolean lenient)
         throws IllegalArgumentException {
      mCharset = charset;
      mVariables = (varWidthMap == null) ? null : new String[varWidthMap.size()];
      mHeaderWidths = (varWidthMap == null) ? null : new int[varWidthMap.size()];
      if (varWidthMap != null) {
         int i = 0;
         for (Map.Entry<String, Integer> entry : varWidthMap.entrySet()) {
            mVariables[i] = entry.getKey();
            mHeaderWidths[i++] = entry.getValue();
         }
      }
      mSepChar = sepChar;
      mTrim = trim;
      mLenient = lenient;
   }

   @Override
   public TransactionReader copy() {
      final WsvTransactionReader copy = (WsvTransactionReader) super.copy();
      // reset internal state
      copy.mWsvReader = null;
      copy.mInputStream = null;
      copy.mCurrentVariables = null;
      return copy;
   }

   @Override
   public void read(InputStream in, Transaction trx)
         throws DataFormatException, IOException {
      // The reader is tied to the identity of the stream object. Passing a different stream, even
      // over the same data, starts over and reads the header again.
      if (mWsvReader == null || mInputStream != in) {
         // wrap a buffered stream around the incoming stream
         final Reader r = new InputStreamReader(new BufferedInputStream(in, 65536), mCharset);
         mWsvReader = new WsvReader(r, mSepChar, mTrim);
         mInputStream = in;
         // initialize current variables
         mCurrentVariables = getVariables(mWsvReader);
      }
      // A null column list, from an input without a header, means no record is read and the
      // transaction is left unchanged.
      if (mCurrentVariables != null) {
         read(mWsvReader, trx, mCurrentVariables);
      }
   }

   @Override
   public void read(String s, Transaction trx)
         throws DataFormatException, IOException {
      if (s == null || s.isEmpty()) {
         return;
      }
      // Each string is treated as a complete input. Without fixed variables, it must therefore
      // carry its own header line before the record.
      final WsvReader r = new WsvReader(new StringReader(s), mSepChar, mTrim);
      final String[] variables = getVariables(r);
      if (variables != null) {
         read(r, trx, variables);
      }
   }

   private String[] getVariables(WsvReader rdr)
         throws DataFormatException, IOException {
      if (mVariables != null) {
         // With fixed variables, no header is read from the input. The reader is told the
         // configured widths, and the configured names are returned as they are.
         rdr.initializeHeader(mHeaderWidths);
         return mVariables;
      }
      // read header
      try {
         final LinkedHashMap<String, Integer> variableWidthMap = rdr.readHeader();
         return (variableWidthMap == null) ? null : variableWidthMap.keySet().toArray(EMPTY_ARRAY);
      } catch (WsvReader.WsvReaderException e) {
         throw new DataFormatException(e.getMessage());
      }
   }

   private void read(WsvReader rdr, Transaction trx, String[] variables)
         throws DataFormatException, IOException {
      // read next record
      final String[] values = rdr.readLine();
      // At end of input, the transaction is left unchanged and no error is raised.
      if (values == null) {
         return;
      }
      // validate record size
      if (values.length != variables.length && !mLenient) {
         throw new DataFormatException("size of record does not match header size: " + values.length + " != " + variables.length);
      }
      // set values
      final int size = Math.min(variables.length, values.length);
      for (int i = 0; i < size; i++) {
         trx.set(variables[i], values[i]);
      }
   }

}
