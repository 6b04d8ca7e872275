package com.brirodor.server.service.component.process;

import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Processes a data file only once a companion "<name>.sem" file exists. The semaphore file can
 * hold a restart point for an interrupted run.
 */
public class SemaphoreFileProcess extends FileProcess {
  private final boolean mResumable;

  
  /**
   * Create a new resumable processor
   * @param configuration
   * @param fireOn
   * @throws ConfigurationException
   */
  public SemaphoreFileProcess(Configuration configuration, Component<File, ?, ?> fireOn) throws ConfigurationException {
    super(configuration, "(?i)" + Pattern.quote(".sem"), fireOn);
    mResumable = true;
  }

  
  /**
   * Create a new processor without or with an option to resume the semaphore file
   * @param configuration
   * @param resumable true to resume after interrupt, false otherwise
   * @throws ConfigurationException
   */
  public SemaphoreFileProcess(Configuration configuration, boolean resumable, Component<File, ?, ?> fireOn) throws ConfigurationException {
    super(configuration, "(?i)" + Pattern.quote(".sem"), fireOn);
    mResumable = resumable;
  }
  
  
  /**
   * Process a data file.
   * @param semaphoreFile the semaphore file
   * @throws ComponentException 
   */
  @Override
  protected void processFile(File semaphoreFile) throws ComponentException {
    // get data file accompanied by the semaphore file and check whether it exists
    File dataFile = getDataFile(semaphoreFile);
    // An orphaned semaphore file is removed; whether that deletion succeeds is not checked.
    if (!dataFile.exists()) {
      semaphoreFile.delete();
      throw new ComponentException("semaphore file " + semaphoreFile + " without a data file");
    }
    
    // read information from semaphore file
    if (!mResumable || semaphoreFile.length() == 0) {
      log(LogCode.SRV_1401, dataFile);
    }
    else {
      final DataInputStream sis;
      try {
        sis = new DataInputStream(new FileInputStream(semaphoreFile));
        try {
          // Layout written below: a long record count, then an optional UTF response file name,
          // then an optional UTF ZIP entry name. A missing count is an error; missing names are
          // tolerated.
          final long skipLines = sis.readLong();
          mChild.handleProperty(ComponentProperties.skipRecords, skipLines);
          log(LogCode.SRV_1402, dataFile, skipLines);
          try {
            final String responseFileName = sis.readUTF();
            mChild.handleProperty(ComponentProperties.outputFileProperty, responseFileName);
            final String zipEntryName = sis.readUTF();
            mChild.handleProperty(ComponentProperties.outputZipEntryProperty, zipEntryName);
          }
          // reading optional response file name or ZIP entry failed which means they were not part of the semaphore
          catch (EOFException e) {
            // nothing to do
          }
        }
        finally {
          if (sis != null) {
            sis.close();
          }
        }
      }
      catch (final EOFException e) {
        throw new ComponentException("error reading semaphore file " + semaphoreFile + ": unexpected EOF");
      }
      catch (final IOException e) {
        throw new ComponentException("error reading semaphore file " + semaphoreFile + ": " + e.getMessage());
      }
    }
    
    // process data file
    try {
      final long startTime = System.currentTimeMillis();
      
      // This override does not take the append-mode lock used by FileProcess.
      mChild.request(dataFile);
      
      // after successful processing the data and semaphore file are deleted
      if (!dataFile.delete()) {
        throw new ComponentException("cannot delete file " + dataFile.getAbsolutePath());
      }
      log(LogCode.SRV_1404, dataFile, System.currentTimeMillis() - startTime);
    }
    // write restart point in case run has been interrupted
    catch (final InterruptedComponentException e) {
      // The restart point uses the same layout the reader expects. The ZIP entry is written only
      // after a file name, matching the reading order.
      if (mResumable) {
        final long recNo = e.getRecNo();
        DataOutputStream sos = null;
        try {
          // Not opened in append mode, so any previous restart point is replaced.
          sos = new DataOutputStream(new FileOutputStream(semaphoreFile));
          sos.writeLong(recNo);
          
          final String responseFileName = e.getResponseFileName();
          if (responseFileName != null) {
            sos.writeUTF(responseFileName);
            final String zipEntryName = e.getResponseZipEntryName();
            if (zipEntryName != null) {
              sos.writeUTF(zipEntryName);
            }
          }
        }
        catch (IOException ioe) {
          // A write failure is only logged; the interrupt is still rethrown.
          log(LogLevel.ERROR, "could not write to semaphore file " + semaphoreFile + ": " + ioe.getMessage());
        }
        finally {
          if (sos != null) {
            try {
              sos.close();
            }
            catch (IOException ioe) {
              log(LogLevel.ERROR, "could not close semaphore file: " + ioe);
            }
          }
        }
        
      }
      throw e;
    }
    
    // delete semaphore file after processing successful
    if (!semaphoreFile.delete()) {
      throw new ComponentException("cannot delete: " + semaphoreFile.getAbsolutePath());
    }
  }


  /**
   * Returns underlying data file for given semaphore file
   * @param semaphoreFile the semaphore file
   * @return underlying data file
   * @throws ComponentException in case an attempt to determine underlying data file fails
   */
  protected File getDataFile (final File semaphoreFile) throws ComponentException {
    // Strips the last four characters regardless of case, e.g. "batch.csv.SEM" gives "batch.csv".
    return new File(semaphoreFile.getParent(), semaphoreFile.getName().substring(0, semaphoreFile.getName().length() - ".sem".length()));
  }
}
