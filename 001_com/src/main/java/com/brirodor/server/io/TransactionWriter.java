/*
 * Declares a copyable writer that renders a Transaction as a String or a byte array, or onto an
 * OutputStream or a Writer. Prefix, postfix and flush are separate methods, each for both kinds of
 * sink, so callers invoke them apart from the per-transaction write calls on that sink. doWrite
 * answers, for each transaction, whether it is to be written. The writer also reports its
 * Resources and holds a log prefix, a charset that can be read back, and a sorted-variables flag.
 */
package com.brirodor.server.io;

import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.shared.configuration.Resource;
import com.brirodor.shared.util.Copyable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Set;

public interface TransactionWriter extends Copyable<TransactionWriter> {

  public TransactionWriter copy();

  public String toString(Transaction transaction) throws DataFormatException, IOException;
  
  public byte[] toBytes(Transaction transaction) throws DataFormatException, IOException;
  
  public void write(OutputStream os, Transaction transaction) throws DataFormatException, IOException;

  public void write(Writer writer, Transaction transaction) throws DataFormatException, IOException;

  public void writePrefix(OutputStream os) throws IOException;
  
  public void writePrefix(Writer writer) throws IOException;

  public void writePostfix(OutputStream os) throws IOException;
  
  public void writePostfix(Writer writer) throws IOException;
  
  public void flush(OutputStream os) throws IOException;
  
  public void flush(Writer writer) throws IOException;
  
  public boolean doWrite(Transaction transaction);

  public Set<Resource> getResources();

  public void setLogPrefix(String prefix);

  public void setCharset(String charsetName);
  
  public String getCharset();

  public void setSortedVariables(boolean sorted);
}
