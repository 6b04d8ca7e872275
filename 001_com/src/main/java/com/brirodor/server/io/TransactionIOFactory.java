/*
 * Declares how readers and writers are created: each factory method builds one from a
 * Configuration and the isForReponses flag, and may fail with ConfigurationException or
 * InterruptedException.
 */
package com.brirodor.server.io;

import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

public interface TransactionIOFactory {

  public TransactionReader createTransactionReader(
    Configuration config,
    boolean isForReponses
  ) 
  throws ConfigurationException, InterruptedException;
  
  public TransactionWriter createTransactionWriter(
    Configuration config,
    boolean isForReponses
  ) 
  throws ConfigurationException, InterruptedException;

}
