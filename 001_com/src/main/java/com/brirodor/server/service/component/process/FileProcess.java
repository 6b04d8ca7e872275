/*
 * Scans a configured incoming directory for files whose names match a regular expression and hands
 * each regular file, in case-insensitive name order, to the child component. After the child has
 * handled a file, the file is deleted. A subclass can add a suffix to the pattern and override
 * processFile to change how each match is handled. An interrupt raised while a file is being
 * processed is logged with its record number and then rethrown, which leaves the remaining files
 * for a later run.
 */
package com.brirodor.server.service.component.process;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.FilenamePatternFilter;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

public class FileProcess extends AbstractComponentProcess<File> {
  private static final String CFG_BASEDIR = "BaseDir";
  private static final String CFG_INCOMINGDIR = "IncomingDir";
  private static final String CFG_FILTER = "Filter";
  
  private static final String DEF_INCOMINGDIR = "/incoming";
  private static final String DEF_FILTER = ".*";
  
  private final File mIncomingDir;
  private final FilenameFilter mFilter;
  
  /**
   * Create a new component factory processing files
   * @param configuration
   * @throws ConfigurationException
   */
  public FileProcess(final Configuration configuration, final Component<File, ?, ?> child) throws ConfigurationException {
    // An empty suffix leaves the configured filter pattern unchanged.
    this(configuration, "", child);
  }
  
  
  protected FileProcess(Configuration configuration, String filterSuffix, Component<File, ?, ?> child) throws ConfigurationException {
    super(configuration, child);
    
    // read configuration
    final String baseDir = configuration.getTrimmedValue(CFG_BASEDIR);
    // IncomingDir is required only without BaseDir; with BaseDir "/data" it defaults to
    // "/data/incoming".
    final String incomingDirPath = (baseDir == null) ?
      configuration.getTrimmedRequiredValue(CFG_INCOMINGDIR) :
      configuration.getTrimmedValue(CFG_INCOMINGDIR, baseDir + DEF_INCOMINGDIR);
    
    // get directory to watch
    try {
      mIncomingDir = SysTool.ensureDirectory(incomingDirPath);
    }
    catch (FileManagementException e) {
      throw new ConfigurationException(e.getMessage());
    }
    
    // create filter for file names
    final String filter = configuration.getTrimmedValue(CFG_FILTER, DEF_FILTER) + filterSuffix;
    final Pattern fileNamePattern = Pattern.compile(filter);
    mFilter = new FilenamePatternFilter(fileNamePattern);
  }
  

  /**
   * Process the files
   */
  @Override
  public void request(final Void ignored) throws ComponentException {
    final File[] files = mIncomingDir.listFiles(mFilter);
    // File.listFiles returns null when the path is not a directory or cannot be read.
    if (files == null) {
      throw new ComponentException("cannot process directory: " + mIncomingDir);
    }
    
    // sort files by name
    Arrays.sort(files, SysTool.CASE_INSENSITIVE_FILE_COMPARATOR);
    
    // process each file
    for (File dataFile : files) {
      if (mIsInterrupted) {
        throw new InterruptedComponentException();
      }
      try {
        // Directories that match the filter are skipped.
        if (dataFile.isFile()) {
          processFile(dataFile);
        }
      }
      // log skipped records
      catch (InterruptedComponentException e) {
        final String responseZipEntry = e.getResponseZipEntryName();
        if (responseZipEntry == null) {
          log(LogCode.SRV_1403, dataFile.toString(), e.getRecNo());
        }
        else {
          log(LogCode.SRV_1403, dataFile.toString() + " at entry " + responseZipEntry, e.getRecNo());
        }
        // Rethrown so that the remaining files are not processed after an interrupt; other
        // ComponentExceptions also propagate out of the loop.
        throw e;
      }
    }
  }



  
  /**
   * Process a data file.
   * @param dataFile the data file
   * @throws ComponentException 
   */
  protected void processFile(final File dataFile) throws ComponentException {
    try {
      // lock data file for duration of processing
      log(LogCode.SRV_1401, dataFile);
      final long startTime = System.currentTimeMillis();
      
      // Opening in append mode writes nothing; if the file cannot be opened, the IOException skips
      // both the child call and the deletion.
      final OutputStream os = new FileOutputStream(dataFile, true);
      try {
        mChild.request(dataFile);
      }
      finally {
        os.close();
      }

      // delete file after processing successful
      if (!dataFile.delete()) {
        // A failed delete ends the scan with an exception even though the child already processed
        // the file.
        throw new ComponentException("cannot delete file " + dataFile.getAbsolutePath());
      }
      log(LogCode.SRV_1404, dataFile, System.currentTimeMillis() - startTime);
    }
    catch (final IOException ignored) {
      // the file could not be opened for writing, it is kept
      // and processed on a later run
    }
  }
}
