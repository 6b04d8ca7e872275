/*
 * Declares a copyable reader that fills a given Transaction from an InputStream, a byte array or a
 * String, and signals bad input with DataFormatException. Implementations also report the
 * Resources and project names they depend on, and accept a log prefix and a charset name.
 */
package com.brirodor.server.io;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.shared.configuration.Resource;
import com.brirodor.shared.util.Copyable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public interface TransactionReader extends Copyable<TransactionReader> {

  public TransactionReader copy();
  
  public void read(
    InputStream inputStream, 
    Transaction transaction
  ) 
  throws DataFormatException, IOException;
  
  public void read(
    byte[] bytes, 
    Transaction transaction
  ) 
  throws DataFormatException, IOException;
  
  public void read(
    String string, 
    Transaction transaction
  ) 
  throws DataFormatException, IOException;

  public Set<Resource> getResources();

  public Set<String> getProjectNames();

  public void setLogPrefix(String prefix);

  public void setCharset(String charsetName);
}
