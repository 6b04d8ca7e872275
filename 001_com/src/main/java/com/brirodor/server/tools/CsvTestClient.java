package com.brirodor.server.tools;

import com.brirodor.server.tools.testclient.TestClientConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Test client that sends its requests to the server as CSV records.
 */
public class CsvTestClient extends AbstractTestClient {

  private static final String FIELD_SEPARATOR = ",";
  private static final String FIELD_QUOTE = "\"";
  private static final String FIELD_DOUBLE_QUOTE = FIELD_QUOTE + FIELD_QUOTE;

  /**
   * The main method.
   *
   * @param aArgs A configuration file
   */
  public static void main(String[] aArgs) {
    
    main(CsvTestClient.class, aArgs);
  
  }

  private final StringBuilder mStringBuilder = new StringBuilder(1024);
  private BufferedReader mReader;
  private boolean mFirstLoop = true;

  public CsvTestClient() {

  }
  
  /**
   * Construct the TestClient.
   *
   * @param aTestClientConfiguration The test client configuration.
   * @param aTestClientQueue The test queue, which supplies the test program with data packages.
   * @param aThreadNumber The number of the thread.
   */
  public CsvTestClient(TestClientConfiguration aTestClientConfiguration, TestClientQueue aTestClientQueue, int aThreadNumber) {
    
    super(aTestClientConfiguration, aTestClientQueue, aThreadNumber);
  
  }

  /* (non-Javadoc)
   * @see com.brirodor.server.tools.AbstractTestClient#writeRequest(java.io.OutputStream)
   */
  @Override
  protected void writeRequest(OutputStream aOutputStream) throws IOException {
    
    // The builder is reused across calls, and each request goes out in a single write.
    mStringBuilder.setLength(0);
    
    // The first request is preceded by a comment block naming the project and revision, then a
    // header row of field names. Later requests carry only the value row. The Revision line is
    // left out when there is none.
    if (mFirstLoop) {
      final String lComment = "# ";
      mStringBuilder.append(lComment).append("ConfigStart").append("\n");
      mStringBuilder.append(lComment).append("Project").append("=").append(getProject()).append("\n");
      final String lRevision = getRevision();
      if (lRevision != null) {
        mStringBuilder.append(lComment).append("Revision").append("=").append(lRevision).append("\n");
      }
      mStringBuilder.append(lComment).append("ConfigEnd").append("\n");
      toCsv(mStringBuilder, getFieldNames());
      mStringBuilder.append("\n");
      mFirstLoop = false;
    }
    toCsv(mStringBuilder, getFieldValues());
    mStringBuilder.append("\n");
    aOutputStream.write(mStringBuilder.toString().getBytes());
    
  }

  /* (non-Javadoc)
   * @see com.brirodor.server.tools.AbstractTestClient#finishRequest(java.io.OutputStream)
   */
  @Override
  protected void finishRequest(OutputStream aOutputStream) throws IOException {
    
    // not required
    
  }
  
  /* (non-Javadoc)
   * @see com.brirodor.server.tools.AbstractTestClient#readResponse(java.io.InputStream)
   */
  @Override
  protected boolean readResponse(InputStream aInputStream) throws IOException {
    
    if (mReader == null) {
      
      // Created once and kept, because a BufferedReader may read past the current line. A fresh
      // reader per call would lose responses already buffered.
      mReader = new BufferedReader(new InputStreamReader(aInputStream));
    
    }
    
    // One response line per request; false means the server closed the stream.
    return mReader.readLine() != null;
  
  }

  /**
   * Joins fields with commas. Quotes are doubled in every field, but only fields containing a
   * comma, a quote or a line break are enclosed in quotes; for example, a,"b" becomes "a,""b""".
   * Fields must not be null.
   */
  private void toCsv(StringBuilder aStringBuilder, String[] aStrings) {
    
    boolean lFirst = true;
    
    for (String lString : aStrings) {
      
      if (lFirst) {
        
        lFirst = false;
      
      } else {
        
        aStringBuilder.append(FIELD_SEPARATOR);
      
      }
      
      lString = lString.replaceAll(FIELD_QUOTE, FIELD_DOUBLE_QUOTE);
      
      if (lString.contains(FIELD_SEPARATOR) || lString.contains(FIELD_QUOTE)
          || lString.contains("\n") || lString.contains("\r")) {
        
        aStringBuilder.append(FIELD_QUOTE).append(lString).append(FIELD_QUOTE);
      
      } else {
        
        aStringBuilder.append(lString);
      
      }
    
    }
  
  }

}
