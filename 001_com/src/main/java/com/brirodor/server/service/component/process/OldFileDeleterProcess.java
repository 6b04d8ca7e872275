package com.brirodor.server.service.component.process;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Process which deletes the files of a directory which are older than a given number of days and hours
 */
public class OldFileDeleterProcess extends AbstractComponentProcess<Void> {
  private final File mDir;
  private final int mHours;
  private final int mDays;
  
  
  /**
   * Create a new process deleting old files of a directory
   * @param dir name of directory
   * @param hours maximum number of hours after which files are deleted
   * @param days adds to hours the number of days after which files are deleted
   * @throws ConfigurationException 
   */
  public OldFileDeleterProcess(final Configuration configuration, final String dir, final Double hours, final Double days) throws ConfigurationException {
    super(configuration);
    try {
      mDir = SysTool.ensureDirectory(dir);
    }
    catch (final FileManagementException e) {
      throw new ConfigurationException(e.getMessage());
    }
    
    // test whether hour value is an integer greater or equal zero
    mHours = hours.intValue();
    // The value must be a whole number of at least zero. For example, 1.5 or -1 is rejected.
    if (mHours != hours.doubleValue() || mHours < 0) {
      throw new ConfigurationException("invalid hour value: " + hours);
    }
    
    // test whether day value is an integer greater or equal zero
    mDays = days.intValue();
    if (mDays != days.doubleValue() || mDays < 0) {
      throw new ConfigurationException("invalid day value: " + days);
    }
  }
  
  
  /**
   * Process files
   */
  @Override
  public void request(Void ignored) throws ComponentException {
    // get all files in directory
    final File[] files = mDir.listFiles();
    if (files == null) {
      throw new ComponentException("Cannot process directory: " + mDir);
    }
    // An empty directory needs no limit date.
    if (files.length == 0) {
      return;
    }
    
    // get date which defines old files
    final Calendar oldDate = GregorianCalendar.getInstance();
    oldDate.add(Calendar.DAY_OF_MONTH, -mDays);
    oldDate.add(Calendar.HOUR_OF_DAY, -mHours);
    
    // delete old files
    File failed = null;
    for (final File file : files) {
      // finish if component got interrupted
      if (mIsInterrupted) {
        throw new InterruptedComponentException();
      }
      
      // delete file if older than the limit date
      if (file.lastModified() < oldDate.getTimeInMillis()) {
        // A failed deletion is reported once the remaining files have been processed.
        if (!file.delete() && failed == null) {
          failed = file;
        }
      }
    }
    if (failed != null) {
      throw new ComponentException("Cannot delete file: " + failed.getAbsolutePath());
    }
  }
}
