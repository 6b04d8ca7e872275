/*
 * Merges the records of several CSV file streams into one dispatch ordered by time, where each
 * stream has its own profile section and sends to its own TCP server. execute reads the
 * [Dispatcher] section and builds one Stream per Stream* entry; each Stream connects its socket
 * and opens its first incoming file. It then preloads up to Generations records per stream into a
 * sorted set, and repeatedly sends the earliest record and refills the set from that record's
 * stream. CsvParser turns raw bytes into a Record that keeps both its field values and its exact
 * original text, which is what gets sent. A file is moved to the archive directory once it has
 * been read to the end, and each connection's ResponseThread reads server replies until close
 * shuts the stream down.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends data contained in CSV files to different servers.
 * 
 * The records of all streams are sent in the order of their date and time fields.
 * If a data stream needs a header record, it should be added to the 'CsvHeader' key in the config file.
 *
 */
public class CsvFileDispatcher extends AbstractTool {

  /**
   * The main method.
   * 
   * @param args A configuration file
   */
  public static void main(String[] args) {
    
    main(CsvFileDispatcher.class, args);
  
  }
  
  /**
   * One entry per Stream* key of [Dispatcher], in the order the configuration returns its entries;
   * toString numbers them by this position.
   */
  private Stream[] mStreamList;
  /**
   * Limits how many records each stream may have waiting in the dispatch set at once; read from
   * Generations, default 1. With 1, a stream's records leave in file order; with more, a later
   * record of the same stream with an earlier timestamp can overtake the ones before it.
   */
  private int mGenerations;
  
  /**
   * Holds the pending records of all streams, ordered by timestamp. A TreeSet treats
   * comparator-equal elements as duplicates, so the record number breaks ties: records 7 and 12
   * with the same timestamp are both kept, and 7 is sent first, whereas without the tie-break add
   * would drop the second.
   */
  private final TreeSet<Record> mDispatcherSet = new TreeSet<Record>(new Comparator<Record>() {
                                                                      
                                                                      @Override
                                                                      public int compare(Record left, Record right) {
                                                                        
                                                                        int result = left.mDateTime.compareTo(right.mDateTime);
                                                                        
                                                                        if (result == 0) {
                                                                          
                                                                          // Record numbers come from mRecCount and are
                                                                          // distinct, so this yields 0 only when a record is
                                                                          // compared with itself.
                                                                          result = (left.mRecordNo < right.mRecordNo) ? -1 : (left.mRecordNo == right.mRecordNo) ? 0 : 1;
                                                                        
                                                                        }
                                                                        
                                                                        return result;
                                                                      
                                                                      }
                                                                      
                                                                    }
                                                                   );
  
  /**
   * Global counter across all streams. Each record parsed from any file takes the next number,
   * including ones later skipped for bad date or time fields, so the final processed count
   * includes skipped records.
   */
  private final AtomicInteger mRecCount = new AtomicInteger();
  
  @Override
  protected void execute(String[] args) throws ConfigurationException, ExecutionException {
    
    // Header text is encoded with this charset when sent, so it is logged for diagnosis.
    logInfo("Default Charset=" + Charset.defaultCharset());
    
    // Exactly one argument, the profile path, is accepted.
    if (args.length != 1) {
      
      throw new ConfigurationException("wrong number of arguments");
    
    }
    
    // Every exception raised inside reaches the caller as an ExecutionException carrying only its
    // message, including the ConfigurationException thrown for a missing section.
    try {
      
      Profile lProfile = new Profile(args[0]);
      Configuration lProperties = Configuration.valueOf(lProfile, "Dispatcher");
      
      if (lProperties.getSection() == null) {
        
        throw new ConfigurationException("mandatory section [Dispatcher] not found");
      
      }
      
      mGenerations = lProperties.getValue("Generations", 1);
      
      List<Stream> lStreamList = new ArrayList<Stream>();
      
      // Any key beginning with Stream counts, whatever follows it, and its value names the section
      // that describes the stream. Constructing a Stream already connects to its server, so one
      // unreachable server fails the whole run here.
      for (Map.Entry<String, String> lEntry : lProperties.getEntries()) {
        
        if (lEntry.getKey().startsWith("Stream")) {
          
          lStreamList.add(new Stream(lProfile, lEntry.getValue()));
        
        }
      
      }
      
      mStreamList = lStreamList.toArray(new Stream[0]);
      
      // Preload: each pass takes the next readable record of every stream, so afterwards each
      // stream has up to Generations records waiting; a stream that returns null adds nothing.
      for (int i = 0; i < mGenerations; i++) {
        
        for (Stream lStream : mStreamList) {
          
          Record lRecord = lStream.getNextRecord();
          
          if (lRecord != null) {
            
            mDispatcherSet.add(lRecord);
          
          }
        
        }
      
      }
      
      try {
        
        // Merge loop: the earliest pending record is removed and sent, then the same stream is
        // asked for one replacement. A null reply simply adds nothing, and the loop ends once the
        // set is empty, when pollFirst returns null.
        for (Record lRecord = mDispatcherSet.pollFirst(); lRecord != null; lRecord = mDispatcherSet.pollFirst()) {
          
          lRecord.mStream.sendRecord(lRecord);
          
          Record lNextRecord = lRecord.mStream.getNextRecord();
          
          if (lNextRecord != null) {
            
            mDispatcherSet.add(lNextRecord);
          
          }
        
        }
      
      } catch (NoSuchElementException e) {
        
        // that's okay
      }
      
      // Streams are closed only after every record has been sent, so each connection stays open
      // for the whole merge even if its stream ran out early.
      for (Stream lStream : mStreamList) {
        
        lStream.close();
      
      }
      
      logInfo(String.format("processed %,d records", mRecCount.get()));
    
    } catch (Exception e) {
      
      throw new ExecutionException(e.getMessage());
    
    }
  
  }
  
  @Override
  protected void printUsage() {
  
  }
  
  @Override
  public String toString() {
    
    // Renders the effective configuration in profile syntax, with values equal to their defaults
    // shown in parentheses, e.g. Generations = (1). Stream keys are renumbered from 1 by list
    // position, so they can differ from the keys in the file.
    StringBuilder lStringBuilder = new StringBuilder();
    int i = 0;
    
    lStringBuilder.append("[Dispatcher]\n");
    lStringBuilder.append("Generations = ").append((mGenerations == 1) ? "(" : "").append(mGenerations).append((mGenerations == 1) ? ")" : "").append("\n");
    
    for (Stream s : mStreamList) {
      
      lStringBuilder.append("Stream").append(++i).append("     = ").append(s.mSectionName).append("\n");
    
    }
    
    lStringBuilder.append("\n");
    
    for (Stream s : mStreamList) {
      
      lStringBuilder.append(s).append("\n");
    
    }
    
    return lStringBuilder.toString();
  
  }
  
  /**
   * Pairs one input directory with one TCP connection. Its files are read one after another
   * through a single open input stream, and getNextRecord hands out the records one at a time.
   */
  private final class Stream {
    
    private final String mSectionName;
    private final File mBaseDir;
    private final File mIncomingDir;
    private final File mArchiveDir;
    private final String mCsvHeader;
    private final CsvParser mCsvParser;
    private final int mDateField;
    private final SimpleDateFormat mDateFormat;
    private final int mTimeField;
    private final SimpleDateFormat mTimeFormat;
    private final String mHost;
    private final int mPort;
    private final File[] mFiles;
    private final Socket mSocket;
    private final OutputStream mOutputStream;
    private final ResponseThread mResponseThread;
    /**
     * Index of the next file to open; while mFileInputStream is not null, the open file is
     * mFiles[mFileIdx - 1], which getNextFile relies on when archiving.
     */
    private int mFileIdx = 0;
    /**
     * Null when no file is open, e.g. when the directory had no files or the last file has been
     * read to the end.
     */
    private InputStream mFileInputStream = null;
    /**
     * Records read from the current file, skipped ones included; reset when the file is archived,
     * so skip messages give the record's position within its file.
     */
    private long mReadRecordCount = 0;
    /**
     * Records sent on this connection; while it is zero, the next send first writes the header.
     */
    private long mSendRecordCount = 0;
    
    private Stream(Profile aProfile, final String aSectionName) throws Exception {
      
      mSectionName = aSectionName;
      
      Configuration lProperties = Configuration.valueOf(aProfile, aSectionName);
      
      if (lProperties.getSection() == null) {
        
        throw new Exception("stream section [" + aSectionName + "] not found");
      
      }
      
      // BaseDir defaults to the section name, relative to the working directory, and IncomingDir
      // and ArchiveDir default to incoming and archive below it.
      mBaseDir = new File(lProperties.getTrimmedValue("BaseDir", aSectionName));
      mIncomingDir = new File(lProperties.getTrimmedValue("IncomingDir", mBaseDir.getPath() + "/incoming"));
      mArchiveDir = new File(lProperties.getTrimmedValue("ArchiveDir", mBaseDir.getPath() + "/archive"));
      mCsvHeader = lProperties.getValue("CsvHeader", "");
      // The parser uses only the first character of CsvSepChar.
      mCsvParser = new CsvParser(lProperties.getValue("CsvSepChar", ";"));
      // Field positions are zero-based indexes into the parsed values; getNextRecord skips records
      // with fewer fields.
      mDateField = lProperties.getRequiredIntValue("DateField");
      // Non-lenient parsing rejects out-of-range values such as day 32 instead of rolling them
      // over, and the English locale fixes the month abbreviations that MMM matches.
      mDateFormat = new SimpleDateFormat(lProperties.getTrimmedValue("DateFormat", "ddMMMyy"), Locale.ENGLISH);
      mDateFormat.setLenient(false);
      mTimeField = lProperties.getRequiredIntValue("TimeField");
      mTimeFormat = new SimpleDateFormat(lProperties.getTrimmedValue("TimeFormat", "HH:mm:ss"), Locale.ENGLISH);
      mTimeFormat.setLenient(false);
      mHost = lProperties.getTrimmedValue("Host", "localhost");
      mPort = lProperties.getRequiredIntValue("Port");
      
      boolean lShowResponse = lProperties.getValue("ShowResponse", false);
      
      if (!mIncomingDir.exists()) {
        
        throw new Exception("stream [" + mSectionName + "] IncomingDir '" + mIncomingDir + "' not found");
      
      }
      
      // Only regular files are taken, so subdirectories are ignored; the list is fixed here, so
      // files that arrive later are not picked up in this run.
      mFiles = mIncomingDir.listFiles(new FileFilter() {
                                        
                                        @Override
                                        public boolean accept(File aFile) {
                                          
                                          return aFile.isFile();
                                        
                                        }
                                        
                                      }
                                     );
      
      // listFiles returns null when the path is not a directory or cannot be read.
      if (mFiles == null) {
        
        throw new Exception("stream [" + mSectionName + "] IncomingDir '" + mIncomingDir + "' could not be processed");
      
      }
      
      if (mFiles.length == 0) {
        
        logInfo("stream [" + mSectionName + "] IncomingDir '" + mIncomingDir + "' is empty");
      
      }
      
      // Files are read in this sorted name order.
      Arrays.sort(mFiles, SysTool.CASE_INSENSITIVE_FILE_COMPARATOR);
      SysTool.ensureDirectory(mArchiveDir.getAbsolutePath());
      
      // Connecting before any file is read means every stream's server must be reachable before
      // dispatching starts; no connect timeout is set.
      mSocket = new Socket();
      mSocket.connect(new InetSocketAddress(mHost, mPort));
      
      logInfo("stream [" + mSectionName + "] connected to " + mHost + ":" + mSocket.getPort() + " with localport " + mSocket.getLocalPort());
      
      // The reader starts at once, so server replies are consumed while records are still being
      // sent.
      mResponseThread = new ResponseThread(mSectionName, mSocket.getInputStream(), lShowResponse);
      mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
      
      // Opens the first file, if there is one, so getNextRecord can read immediately.
      getNextFile();
    
    }
    
    /**
     * Returns the next record whose date and time fields both parse, with its timestamp, number
     * and owning stream set, or null when parsing yields no further record. A record that is too
     * short or unparsable is logged and replaced by the following one, moving into the next file
     * when needed.
     */
    private Record getNextRecord() throws Exception {
      
      Record lRecord = null;
      
      if (mFileInputStream != null) {
        
        lRecord = parseNextRecord();
        
        boolean lDateTimeParsed = false;
        
        // skip records whose date and time fields are missing or cannot be parsed
        while (!lDateTimeParsed && (lRecord != null)) {
          
          lRecord.setRecordNo(mRecCount.incrementAndGet());
          mReadRecordCount++;
          
          // Both indexes must fall inside the field list; with DateField 0 and TimeField 1, a
          // single-field record such as an empty line is skipped.
          if (lRecord.mValues.size() > mDateField && lRecord.mValues.size() > mTimeField) {
            
            lRecord.mStream = this;
            
            try {
              
              final Date lDate = mDateFormat.parse(lRecord.mValues.get(mDateField));
              final Date lTime = mTimeFormat.parse(lRecord.mValues.get(mTimeField));
              
              // Combines the calendar day of the date field with the clock time of the time field,
              // in the default time zone; a time field of 14:03:07 places the record at 14:03:07
              // on the parsed day, and the dispatch set orders by this value.
              lRecord.mDateTime = new Date((lDate).getYear(), lDate.getMonth(), lDate.getDate(), lTime.getHours(), lTime.getMinutes(), lTime.getSeconds());
              
              lDateTimeParsed = true;
              
              // Progress is logged every 1000 records of the current file, counting skipped ones,
              // but only when the record at that count parses.
              if (mReadRecordCount % 1000 == 0) {
                
                logInfo(String.format("stream [%s] read records: %,d", mSectionName, mReadRecordCount));
              
              }
            
            } catch (ParseException e) {
              
              logInfo(String.format("stream [%s] skipped record #%,d, because date or time field could not be parsed: %s", mSectionName, mReadRecordCount, e.getMessage()));
              
              lRecord = parseNextRecord();
            
            }
          
          } else {
            
            logInfo(String.format("stream [%s] skipped record #%,d, because it had only %,d fields", mSectionName, mReadRecordCount, lRecord.mValues.size()));
            
            lRecord = parseNextRecord();
          
          }
        
        }
      
      }
      
      return lRecord;
    
    }
    
    /**
     * Reads one record from the current file; at end of file it archives that file, opens the next
     * one and tries once there. A null result therefore means the newly opened file, if any, gave
     * no record either.
     */
    private Record parseNextRecord() throws Exception {
      
      Record lRecord = mCsvParser.parse(mFileInputStream);
      
      if (lRecord == null) {
        
        getNextFile();
        
        if (mFileInputStream != null) {
          
          lRecord = mCsvParser.parse(mFileInputStream);
        
        }
      
      }
      
      return lRecord;
    
    }
    
    /**
     * Closes and archives the file just read, then opens the next one. mFileIdx is advanced after
     * opening, so the archived file is found at mFileIdx - 1, and when no files are left
     * mFileInputStream stays null.
     */
    private void getNextFile() throws IOException, InterruptedException {
      
      if (mFileInputStream != null) {
        
        mFileInputStream.close();
        mFileInputStream = null;
        
        logInfo(String.format("stream [%s] read %,d records from %s", mSectionName, mReadRecordCount, mFiles[mFileIdx - 1]));
        
        mReadRecordCount = 0;
        
        // The file is moved as soon as it is read to the end, even while some of its records still
        // wait in the dispatch set.
        SysTool.safeRenameTo(mFiles[mFileIdx - 1], new File(mArchiveDir, mFiles[mFileIdx - 1].getName()));
      
      }
      
      if (mFileIdx < mFiles.length) {
        
        logInfo("stream [" + mSectionName + "] reading file " + mFiles[mFileIdx]);
        
        mFileInputStream = new BufferedInputStream(new FileInputStream(mFiles[mFileIdx]));
        mFileIdx++;
      
      }
    
    }
    
    /**
     * Writes the record's original bytes to the buffered socket output; nothing is flushed here,
     * so data can stay buffered until close.
     */
    private void sendRecord(Record aRecord) throws Exception {
      
      if (mSocket.isClosed()) {
        
        throw new Exception("stream [" + mSectionName + "] could not send on a closed connection");
      
      }
      
      if ((mSendRecordCount == 0) && (mCsvHeader != null)) {
        
        // The header goes out once per connection, just before the first record, encoded with the
        // default charset.
        mOutputStream.write(mCsvHeader.getBytes());
        mOutputStream.write('\n');
      
      }
      
      // The raw text already ends with the record's own line terminator, so none is added. It
      // holds one char per input byte and is written back here as one byte per char.
      mOutputStream.write(aRecord.mRecord.getBytes(Charset.forName("ISO-8859-1")));
      mSendRecordCount++;
    
    }
    
    /**
     * The order of steps matters. Flushing pushes out the buffered records, and shutdownOutput
     * signals end of data while the socket can still read. Joining the response thread then waits
     * until the server closes its side, so all replies are read before the socket is closed.
     */
    private void close() throws IOException {
      
      if (!mSocket.isClosed()) {
        
        mOutputStream.flush();
        mSocket.shutdownOutput();
        
        try {
          
          mResponseThread.join();
        
        } catch (InterruptedException e) {
          
          logStackTrace(e);
        
        }
        
        mSocket.close();
        // Socket keeps reporting the ports it was connected with after close, so the log still
        // shows them.
        logInfo(String.format("stream [%s] closed connection to %s:%s with localport %s after sending of %,d records", mSectionName, mHost, mSocket.getPort(), mSocket.getLocalPort(), mSendRecordCount));
      
      }
    
    }
    
    @Override
    public String toString() {
      
      // Values equal to their defaults are shown in parentheses; BaseDir counts as default when
      // its last path element equals the section name.
      StringBuilder lStringBuilder = new StringBuilder();
      
      lStringBuilder.append("[").append(mSectionName).append("]\n");
      lStringBuilder.append("BaseDir     = ").append((mBaseDir.getName().equals(mSectionName)) ? "(" : "").append(mBaseDir).append((mBaseDir.getName().equals(mSectionName)) ? ")" : "").append("\n");
      lStringBuilder.append("IncomingDir = ").append((mIncomingDir.getPath().equals(mBaseDir.getPath() + "/incoming")) ? "(" : "").append(mIncomingDir).append((mIncomingDir.getPath().equals(mBaseDir.getPath() + "/incoming")) ? ")" : "").append("\n");
      lStringBuilder.append("ArchiveDir  = ").append((mArchiveDir.getPath().equals(mBaseDir.getPath() + "/archive")) ? "(" : "").append(mArchiveDir).append((mArchiveDir.getPath().equals(mBaseDir.getPath() + "/archive")) ? ")" : "").append("\n");
      lStringBuilder.append("CsvHeader   = ").append(mCsvHeader).append("\n");
      lStringBuilder.append("CsvSepChar  = ").append(mCsvParser.mSepChar.equals(";") ? "(" : "").append(mCsvParser.mSepChar).append(mCsvParser.mSepChar.equals(";") ? ")" : "").append("\n");
      lStringBuilder.append("DateField   = ").append(mDateField).append("\n");
      lStringBuilder.append("DateFormat  = ").append(mDateFormat.toPattern().equals("ddMMMyy") ? "(" : "").append(mDateFormat.toPattern()).append(mDateFormat.toPattern().equals("ddMMMyy") ? ")" : "").append("\n");
      lStringBuilder.append("TimeField   = ").append(mTimeField).append("\n");
      lStringBuilder.append("TimeFormat  = ").append(mTimeFormat.toPattern().equals("HH:mm:ss") ? "(" : "").append(mTimeFormat.toPattern()).append(mTimeFormat.toPattern().equals("HH:mm:ss") ? ")" : "").append("\n");
      lStringBuilder.append("Host        = ").append(mHost.equals("localhost") ? "(" : "").append(mHost).append(mHost.equals("localhost") ? ")" : "").append("\n");
      lStringBuilder.append("Port        = ").append(mPort).append("\n");
      
      return lStringBuilder.toString();
    
    }
  
  }
  
  /**
   * One parsed CSV line. mValues holds the unquoted field values and mRecord the exact text read,
   * including separators, quotes and line terminator. getNextRecord sets the remaining fields
   * before the record enters the dispatch set.
   */
  private static final class Record {
    
    private final List<String> mValues;
    private final String mRecord;
    private int mRecordNo = 0;
    private Date mDateTime = null;
    /**
     * Lets the dispatcher send the record on, and fetch the next one from, the stream it came
     * from.
     */
    private Stream mStream = null;
    
    private Record(List<String> aValues, String aRecord) {
      
      mValues = aValues;
      mRecord = aRecord;
    
    }
    
    private void setRecordNo(int aRecordNo) {
      
      mRecordNo = aRecordNo;
    
    }
    
    @Override
    public String toString() {
      
      return mRecord;
    
    }
  
  }
  
  private static final class CsvParser {
    
    private final String mSepChar;
    
    private CsvParser(String aSepChar) {
      
      mSepChar = aSepChar;
    
    }
    
    /**
     * Reads bytes up to and including the next line feed or the end of input, and splits them on
     * the separator. Each byte becomes one char and NUL bytes are dropped. A field beginning with
     * a double quote may contain separators and line breaks, with a doubled quote standing for one
     * quote: with separator ; the line a;"b;""c""" gives the fields a and b;"c". Returns null when
     * the end of input is reached while the first field is still empty.
     */
    private Record parse(InputStream aInputStream) throws Exception {
      
      int c;
      final StringBuilder lRecord = new StringBuilder();
      final List<String> lValues = new LinkedList<String>();
      final StringBuilder lValue = new StringBuilder();
      final char lSepChar = mSepChar.charAt(0);
      final int lDoubleQuote = '"';
      
      try {
        
        do {
          
          // A leading quote opens a quoted field; the inner loop copies bytes into the value until
          // it meets a quote that is not followed by another quote.
          if ((c = aInputStream.read()) == lDoubleQuote) {
            
            if (c != 0) {
              
              lRecord.append((char) c);
            
            }
            
            while ((-1 != (c = aInputStream.read()))) {
              
              if (c != 0) {
                
                lRecord.append((char) c);
              
              }
              
              if (c == lDoubleQuote) {
                
                // A second quote is an escaped quote and is kept once in the value; any other byte
                // ends the quoted part and stays in c for the loop below.
                if ((c = aInputStream.read()) != lDoubleQuote) {
                  
                  break;
                
                } else {
                  
                  if (c != 0) {
                    
                    lRecord.append((char) c);
                  
                  }
                
                }
              
              }
              
              if (c != 0) {
                
                lValue.append((char) c);
              
              }
            
            }
          
          }
          
          // Unquoted part, which also takes any text after a closing quote; it runs to the
          // separator, a line feed or the end of input.
          while ((c != -1) && (c != lSepChar)) {
            
            if (c != 0) {
              
              lRecord.append((char) c);
            
            }
            
            // A CR directly before an LF belongs to the line ending and is kept out of the value;
            // a lone CR stays in the value.
            if (c == '\r') {
              
              if ((c = aInputStream.read()) != '\n') {
                
                lValue.append('\r');
              
              }
              
              if (c != 0) {
                
                lRecord.append((char) c);
              
              }
            
            }
            
            if (c == '\n') {
              
              break;
            
            } else if (c != 0) {
              
              lValue.append((char) c);
            
            }
            
            c = aInputStream.read();
          
          }
          
          if ((c == lSepChar) && (c != 0)) {
            
            lRecord.append((char) c);
          
          }
          
          // Reaching the end of input before anything of a new record was collected means there is
          // no record.
          if ((c == -1) && (lValue.length() == 0) && (lValues.size() == 0)) {
            
            return null;
          
          }
          
          lValues.add(lValue.toString());
          lValue.setLength(0);
        
        } while (c != -1 && c != '\n');
        
        if ((c == -1) && (lValues.size() == 0)) {
          
          return null;
        
        }
        
      } catch (IOException e) {
        
        // Thread.interrupted also clears the interrupt flag; an interrupted read is reported by
        // its message alone.
        if (Thread.interrupted()) {
          
          throw new Exception("interrupted");
        
        }
        
        throw new Exception(SysTool.getStackTrace(e));
      
      }
      
      return new Record(lValues, lRecord.toString());
    
    }
  
  }
  
  /**
   * Reads reply lines from the server until the server closes the connection, printing them only
   * when ShowResponse is set and discarding them otherwise. Stream.close joins this thread, so
   * close waits for the server to finish.
   */
  private static final class ResponseThread extends Thread {
    
    private final String mSectionName;
    private final BufferedReader mReader;
    private final boolean mShowResponse;
    
    private ResponseThread(String aSectionName, InputStream aReader, boolean aShowResponse) {
      
      super("ResponseThread - " + aSectionName);
      
      mSectionName = aSectionName;
      // Replies are decoded with the default charset.
      mReader = new BufferedReader(new InputStreamReader(aReader));
      mShowResponse = aShowResponse;
      
      // Starting last ensures that run sees every field already assigned.
      start();
    
    }
    
    @Override
    public void run() {
      
      try {
        
        String lResponse = mReader.readLine();
        
        if (lResponse != null) {
          
          if (mShowResponse) {
            
            System.out.println("response [" + mSectionName + "]: " + lResponse);
          
          }
          
          lResponse = mReader.readLine();
          
          while (lResponse != null) {
            
            if (mShowResponse) {
              
              System.out.println("response [" + mSectionName + "]: " + lResponse);
            
            }
            
            lResponse = mReader.readLine();
          
          }
        
        }
      
      } catch (IOException e) {
        
        // A read failure ends the thread, which lets a pending join in Stream.close return.
        e.printStackTrace();
      
      }
    
    }
  
  }

}
