/*
 * Archives each file after the child component has processed it. The file is handed on first, and
 * only when that call returns normally is a copy written to the archive directory. Files already
 * ending in ".zip" are copied as they are; any other file is packed into a zip named after the
 * original plus ".zip". The directory is ArchiveDir, or BaseDir plus "/archive", and a null
 * directory turns archiving off.
 */
package com.brirodor.server.service.component.file;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.IOException;

public class File2ArchiveDir extends AbstractComponent<File, File> {

   private static final String CFG_BASEDIR = "BaseDir";
   private static final String CFG_ARCHIVEDIR = "ArchiveDir";
   private static final String DEF_ARCHIVEDIR = "/archive";

   private static final String ZIP_EXT = ".zip";

   private final File mArchiveDir;

   public File2ArchiveDir(Configuration cfg, Component<File, ?, ?> child)
      throws ConfigurationException
   {
      super(cfg, child);

      String baseDir = cfg.getTrimmedValue(CFG_BASEDIR);
      String archiveDir = cfg.getTrimmedValue(
         CFG_ARCHIVEDIR, baseDir == null ? null : baseDir + DEF_ARCHIVEDIR);
      try {
         mArchiveDir = 
            archiveDir == null ? null : SysTool.ensureDirectory(archiveDir);
      }
      catch (FileManagementException x) {
         throw new ConfigurationException(x.getMessage());
      }
   }

   public void request(File parameter) throws ComponentException {
      // A child failure propagates before the copy, so failed files never reach the archive.
      mChild.request(parameter);
      if (mArchiveDir != null) {
         String fileName = parameter.getName();
         if (fileName.endsWith(ZIP_EXT)) {
            try {
               // The target name starts from the plain file name and goes through
               // SysTool.getNextFreeFile.
               SysTool.copyFile(
                  parameter, SysTool.getNextFreeFile(new File(mArchiveDir, fileName)));
            }
            catch (IOException x) {
               throw new ComponentException(
                  "could not archive file '" + fileName +
                  "': " + SysTool.getMessageOrStackTrace(x));
            }
         }
         else {
            try {
               // Example: "orders.txt" becomes "orders.txt.zip" in the archive directory before
               // getNextFreeFile is applied.
               SysTool.copyFileToZip(
                  parameter, SysTool.getNextFreeFile(new File(mArchiveDir, fileName + ZIP_EXT)));
            }
            catch (IOException x) {
               throw new ComponentException(
                  "could not archive file '" + fileName +
                  "': " + SysTool.getMessageOrStackTrace(x));
            }
         }
      }
   }
}
