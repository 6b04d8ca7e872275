/*
 * Reads Transactions one after another from the request stream with a file-storage reader. Those
 * at or past the resume position go to the child, and the skipped ones are terminated. Responses
 * from the child are written back to the request's output stream by the matching writer. finish
 * appends the writer's postfix when a request has set the output stream. The resume position
 * arrives through the skipRecords property and, like the output stream, is reset in finish so the
 * instance can be reused.
 */
package com.brirodor.server.service.component.stream;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.TransactionWriter;
import com.brirodor.server.io.filestorage.FileStorageTransactionReader;
import com.brirodor.server.io.filestorage.FileStorageTransactionWriter;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.multitenancy.MultitenancyManager;
import com.brirodor.server.performance.PerformanceCounter;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.ComponentIOException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

public class FileStorageStream2Transaction extends AbstractComponent<ComponentStream,Transaction> {

  private TransactionReader mTrxReader;
  private TransactionWriter mTrxWriter;

  /**
   * Set in request and used by response and finish. A null value means no request has run since
   * the last finish, so finish writes no postfix.
   */
  private OutputStream mOutputStream;
  
  private long mSkip;
  
  private PerformanceCounter mRequestPerformanceCounter;
  private PerformanceCounter mResponsePerformanceCounter;

  public FileStorageStream2Transaction(Configuration configuration, Component<Transaction,?,?> child) {
    super(configuration, child);

    mTrxReader = new FileStorageTransactionReader(MultitenancyManager.getInstance());
    mTrxWriter = new FileStorageTransactionWriter();
    
    mRequestPerformanceCounter = createPerformanceCounter("request");
    mResponsePerformanceCounter = createPerformanceCounter("response");
  }
  
  @Override
  public FileStorageStream2Transaction copy() {
    FileStorageStream2Transaction fileStorageStream2Transaction = (FileStorageStream2Transaction) super.copy();
    // The reader, writer and counters of the clone are replaced with copies taken from this
    // instance.
    fileStorageStream2Transaction.mTrxReader = mTrxReader.copy();
    fileStorageStream2Transaction.mTrxWriter = mTrxWriter.copy();
    fileStorageStream2Transaction.mRequestPerformanceCounter = mRequestPerformanceCounter.copy();
    fileStorageStream2Transaction.mResponsePerformanceCounter = mResponsePerformanceCounter.copy();
    return fileStorageStream2Transaction;
  }

  @Override
  public void handleProperty(Object key, Object value)
      throws ComponentException {
    super.handleProperty(key, value);
    if(key == ComponentProperties.skipRecords) {
      mSkip = (Long)value;
    }
  }

  @Override
  public void request(ComponentStream request) throws ComponentException {
    assert mOutputStream == null;
    mOutputStream = request.getOutputStream();
 
    Transaction t = null;
    long recNo = 0;
    try {
      // The loop ends only by an exception; an EOFException from the reader is the normal end of
      // input.
      for(;;) {
        if(mIsInterrupted) {
          // Reports the larger of records read and the resume position. For example, an interrupt
          // after 3 records with mSkip 10 reports 10, so a later resume never starts before the
          // earlier one.
          throw new InterruptedComponentException(recNo > mSkip ? recNo : mSkip);
        }
        t = new Transaction();
        mRequestPerformanceCounter.start();
        mTrxReader.read(request.getInputStream(), t);
        mRequestPerformanceCounter.stop();
        // For example, with mSkip=2, records 0 and 1 are terminated unread, and from record 2 on
        // each goes to the child.
        if(recNo >= mSkip) {
          mChild.request(t);
        }
        else {
          t.terminate();
        }
        // Cleared after the hand-off, so finally terminates only a transaction that was created
        // but neither passed on nor terminated, such as one whose read failed partway.
        t = null;
        ++recNo;
      }
    }
    catch (EOFException e) {
      // end of file/reader
    }
    catch (DataFormatException e) {
      throw new ComponentException("error reading transaction from stream: " + e.getMessage());
    }
    catch (IOException e) {
      throw new ComponentException("error reading transaction from stream: " + SysTool.getMessageOrStackTrace(e));
    }
    catch(InterruptedComponentException e) {
      if(e.getRecNo() < 0)
        e.setRecNo((recNo > mSkip ? recNo : mSkip));
      throw e;
    }
    finally {
      if(t != null) {
        t.terminate();
      }
      // For example, 5 records with mSkip 2 log "5 entries read: 2 skipped and 3 processed". With
      // 1 record and mSkip 2, the log shows 1 skipped and 0 processed.
      log(LogLevel.DEBUG,
          String.format("%,d entries read: %,d skipped and %,d processed",
              recNo,
              recNo < mSkip ? recNo : mSkip,
              recNo > mSkip ? recNo - mSkip : 0));
    }
  }

  @Override
  public void response(Transaction response) throws ComponentException {
    if(mSendResponse) {
      mResponsePerformanceCounter.start();
      try {
        mTrxWriter.write(mOutputStream, response);
      } 
      catch (DataFormatException e) {
        log(LogLevel.ERROR, "error writing transaction into stream: " + e.getMessage());
      }
      catch (IOException e) {
        mResponsePerformanceCounter.stop();
        throw new ComponentIOException("error writing transaction into stream: " + SysTool.getMessageOrStackTrace(e));
      }
      mResponsePerformanceCounter.stop();
    }
    // Reached after a write, after a logged format error, or when responses are off, but not after
    // an I/O error.
    response.terminate();
  }

  @Override
  public void finish() throws ComponentException {
    try {
      super.finish();
    }
    finally {
      try {
        if(mOutputStream != null ) {
          // The postfix is written only if a request set the output stream. An I/O error is
          // rethrown, but the inner finally still resets state and logs the counters.
          mTrxWriter.writePostfix(mOutputStream);
        }
      } catch (IOException e) {
        throw new ComponentException(SysTool.getStackTrace(e));
      }
      finally {
        mOutputStream = null;
        mSkip = 0;
        
        mRequestPerformanceCounter.log();
        mResponsePerformanceCounter.log();
      }
    }
  }

}
