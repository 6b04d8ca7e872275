/*
 * Replays archived files. On start, every file in the archive directory is fed, in
 * case-insensitive sorted order, to the child component; later requests are passed straight
 * through. The directory is ArchiveDir, or BaseDir plus "/archive" when only BaseDir is set. With
 * neither, replay is skipped.
 */
package com.brirodor.server.service.component.file;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.util.Arrays;

public class ArchiveDir2File extends AbstractComponent<File, File> {

   private static final String CFG_BASEDIR = "BaseDir";
   private static final String CFG_ARCHIVEDIR = "ArchiveDir";
   private static final String DEF_ARCHIVEDIR = "/archive";

   private final File mArchiveDir;

   public ArchiveDir2File(Configuration cfg, Component<File, ?, ?> child)
      throws ConfigurationException
   {
      super(cfg, child);

      String baseDir = cfg.getTrimmedValue(CFG_BASEDIR);
      // Example: BaseDir "/data" with no ArchiveDir gives "/data/archive"; an explicit ArchiveDir
      // wins over the derived default.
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

   public void start() throws ComponentException, InterruptedException {
      super.start();
      if (mArchiveDir != null) {
         try {
            File[] files = mArchiveDir.listFiles();
            // listFiles returns null when the path is not a readable directory, for instance if it
            // was removed after construction.
            if (files == null) {
               throw new ComponentException("cannot process directory: " + mArchiveDir);
            }

            Arrays.sort(files, SysTool.CASE_INSENSITIVE_FILE_COMPARATOR);
            for (File file : files) {
               mChild.request(file);
            }
         }
         catch (InterruptedComponentException x) {
            throw new InterruptedException();
         }
      }
   }

   public void request(File parameter) throws ComponentException {
      mChild.request(parameter);
   }
}
