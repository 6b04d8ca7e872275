/*
 * Parses a CSV byte stream into String[] records and passes them one by one to the child
 * component, optionally writing the child's responses back to the same stream as CSV. request
 * first drops a configured number of raw lines and validates a header row. It then skips records
 * up to the configured count or the resume position, whichever is larger, and sends the header
 * followed by each data row. response writes the first answer as the header and later ones as
 * rows, flushing only when every outstanding record has been answered and no input was ready.
 * finish flushes, logs the timing counters and resets per-request state so the instance can serve
 * another request.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.csv.CsvReader;
import com.brirodor.shared.csv.CsvWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class CsvStream2Record extends AbstractComponent<ComponentStream,String[]> {

  private static final String KEY_CHARSET = "Charset";
  private static final String KEY_SEP_CHAR = "SepChar";
  private static final String KEY_QUOTE_CHAR = "QuoteChar";
  private static final String KEY_TRIM = "Trim";
  private static final String KEY_SKIP_RECORDS = "SkipRecords";
  private static final String KEY_SKIP_LINES = "SkipLines";
  private static final String KEY_ALLOW_MULTILINE = "AllowMultiline";

  private static final char DEF_SEP_CHAR = ',';
  private static final char DEF_QUOTE_CHAR = '"';
  private static final boolean DEF_TRIM = false;
  private static final long DEF_SKIP_RECORDS = 0;
  private static final long DEF_SKIP_LINES = 0;

  private final Charset mCharset;
  private final char mSepChar;
  private final char mQuoteChar;
  private final boolean mTrim;
  private final boolean mAllowMultiline;
  private final long mSkipRecords;
  private final long mSkipLines;

  /**
   * Volatile because response may run on another thread. The first response after a request is
   * treated as the header row, and finish sets this back to true.
   */
  private volatile boolean mFirstResponse = true;
  private ComponentStream mComponentStream = null;
  /**
   * Resume position delivered through the skipRecords property; request uses the larger of this
   * and mSkipRecords.
   */
  private long mSkip = 0;
  /**
   * Written in request for each record and read in response: true when the reader had no further
   * input ready at the time that record was sent.
   */
  private AtomicBoolean mFlush = null;
  /**
   * Number of records sent to the child whose responses have not yet been written. request
   * increments it and response decrements it.
   */
  private AtomicLong mBufferedRecords = null;
  private CsvWriter mCsvWriter = null;
  
  private PerformanceCounter mRequestPerformanceCounter;
  private PerformanceCounter mResponsePerformanceCounter;

  public CsvStream2Record(Configuration configuration, Component<String[],?,?> child) throws ConfigurationException {
    super(configuration, child);
    
    // Charset
    String charsetStr = configuration.getTrimmedValue(KEY_CHARSET);
    try {
      mCharset = charsetStr == null ? Charset.defaultCharset() : Charset.forName(charsetStr);
    }
    catch (IllegalArgumentException e) {
      throw new ConfigurationException("invalid " + configuration.getParameter(KEY_CHARSET) + ": " + charsetStr);
    }
    
    // QuoteChar
    mQuoteChar = configuration.getValue(KEY_QUOTE_CHAR, DEF_QUOTE_CHAR);
    
    // SepChar
    mSepChar = configuration.getValue(KEY_SEP_CHAR, DEF_SEP_CHAR);

    // Trim
    mTrim = configuration.getValue(KEY_TRIM, DEF_TRIM);
    
    // SkipRecords
    mSkipRecords = configuration.getValue(KEY_SKIP_RECORDS, DEF_SKIP_RECORDS);
    if(mSkipRecords < 0) {
      throw new ConfigurationException("invalid " + configuration.getParameter(KEY_SKIP_RECORDS) + ": " +
                           mSkipRecords);
    }
    
    // SkipLines
    mSkipLines = configuration.getValue(KEY_SKIP_LINES, DEF_SKIP_LINES);
    if(mSkipLines < 0) {
      throw new ConfigurationException("invalid " + configuration.getParameter(KEY_SKIP_LINES) + ": " + mSkipLines);
    }
    
    // AllowMultiline
    mAllowMultiline = configuration.getValue(KEY_ALLOW_MULTILINE, false);
    
    mRequestPerformanceCounter = createPerformanceCounter("request");
    mResponsePerformanceCounter = createPerformanceCounter("response");
  }
  
  @Override
  public CsvStream2Record copy() {
    CsvStream2Record csvStream2Record = (CsvStream2Record) super.copy();
    // super.copy supplies the new instance; its two counters are then replaced with the results of
    // copy() on this instance's counters.
    csvStream2Record.mRequestPerformanceCounter = mRequestPerformanceCounter.copy();
    csvStream2Record.mResponsePerformanceCounter = mResponsePerformanceCounter.copy();
    return csvStream2Record;
  }

  @Override
  public void handleProperty(Object key, Object value)
      throws ComponentException {
    super.handleProperty(key, value);
    if(key == ComponentProperties.skipRecords) {
      // The value is cast to Long, so a value of any other type throws ClassCastException here.
      mSkip = (Long)value;
    }
  }

  @Override
  public void request(ComponentStream request) throws ComponentException {
    assert mComponentStream == null;
    mComponentStream = request;

    // response handling
    mFlush = new AtomicBoolean();
    mBufferedRecords = new AtomicLong();
    if(mSendResponse) {
      // The writer is created only when responses are sent. A 64 KiB buffer sits between it and
      // the stream's output, so data reaches the peer only when response or finish flushes.
      mCsvWriter = new CsvWriter(
          new OutputStreamWriter(
              new BufferedOutputStream(mComponentStream.getOutputStream(), 65536), 
              mCharset), 
          mSepChar, mQuoteChar, mTrim);
    }

    long recNo = 0;
    CsvReader reader = new CsvReader(
        new InputStreamReader(
            new BufferedInputStream(mComponentStream.getInputStream(), 65536), 
            mCharset),
        mSepChar, mQuoteChar, mTrim, mAllowMultiline);
    try {
      // skip lines
      for(long ls = 0; ls < mSkipLines; ++ls) {
        if(!reader.skipLine()) {
          throw new ComponentException("reached end-of-file before skipping " + mSkipLines + " lines");
        }
      }
      
      // read header line
      String[] line = reader.readLine();
      if(line != null) {
        // header line with duplicates check
        Set<String> names = new HashSet<String>();
        for(int i = 0; i < line.length; ++i) {
          // Each name is trimmed, and blank names are rejected. Duplicates are checked after
          // trimming, so " a" and "a" collide. The trimmed names replace the originals in the
          // header passed to the child.
          final String name = SysTool.trim2Null(line[i]);
          if(name != null) {
            if(!names.add(name)) {
              throw new ComponentException("duplicate field name: " + name);
            }
            line[i] = name;
          }
          else {
            throw new ComponentException("empty field name not allowed");
          }
        }
        
        // skip records
        long skipRecords = Math.max(mSkip, mSkipRecords);
        for(long rs = 0; rs < skipRecords; ++rs) {
          if(!reader.skipLine()) {
            throw new ComponentException("reached end-of-file before resuming/skipping to record " + skipRecords);
          }
        }
        recNo += skipRecords;
        
        // send first record which is actually a header that can be evaluated in the child
        mChild.request(line);
        
        // send all other records
        mRequestPerformanceCounter.start();
        line = reader.readLine();
        mRequestPerformanceCounter.stop();
        while(line != null) {
          // Checked before each data record. The exception carries recNo, the count of records
          // already skipped or passed on, which a later run can use as its resume position.
          if(mIsInterrupted) {
            throw new InterruptedComponentException(recNo);
          }
          ++recNo;
          if(mSendResponse) {
            mBufferedRecords.incrementAndGet();
            // Reader.ready() is false when the next read might block. response flushes only when
            // this is true and all outstanding records have been answered, which avoids a flush
            // per line while input is still arriving.
            mFlush.set(!reader.ready());
          }
          mChild.request(line);
          mRequestPerformanceCounter.start();
          line = reader.readLine();
          mRequestPerformanceCounter.stop();
        }
      }
    }
    catch(InterruptedComponentException e) {
      // If an interruption raised further down carries no record number, this component's count is
      // filled in.
      if(e.getRecNo() < 0)
        e.setRecNo(recNo);
      throw e;
    }
    catch (IOException e) {
      throw new ComponentException("error reading request: " + e.getMessage());
    } 
    finally {
      // The reader is closed on every exit path. A close failure throws from the finally block and
      // so replaces any exception already in flight.
      try {
        reader.close();
      } catch (IOException e) {
        throw new ComponentException("error closing input: " + e.getMessage());
      }
    }
  }

  @Override
  public void response(String[] response) throws ComponentException {
    try {
      mResponsePerformanceCounter.start();
      if(mFirstResponse) {
        // the header is written only when not resuming
        if(mSkip == 0) {
          mCsvWriter.writeLine(response);
        }
        mFirstResponse = false;
      }
      else {
        mCsvWriter.writeLine(response);
        // For example, three records are sent with input still ready and then a fourth with none
        // ready. Only the fourth response brings the count to zero with mFlush true, so it alone
        // triggers the flush.
        if(mBufferedRecords.decrementAndGet() == 0 && mFlush.get()) {
          mCsvWriter.flush();
        }
      }
      mResponsePerformanceCounter.stop();
    } catch (IOException e) {
      throw new ComponentException("error writing response: " + e.getMessage());
    }
  }

  @Override
  public void finish() throws ComponentException {
    try {
      super.finish();
    }
    finally {
      try {
        if(mCsvWriter != null ) {
          mCsvWriter.flush();
        }
      } catch (IOException e) {
        throw new ComponentException(SysTool.getStackTrace(e));
      }
      finally {
        mRequestPerformanceCounter.log();
        mResponsePerformanceCounter.log();
        
        // Reset in the innermost finally so the instance is reusable even after a failed flush.
        // request asserts that mComponentStream is null on entry.
        mComponentStream = null;
        mFirstResponse = true;
        mSkip = 0;
        mFlush = null;
        mBufferedRecords = null;
        mCsvWriter = null;
      }
    }
  }

}
