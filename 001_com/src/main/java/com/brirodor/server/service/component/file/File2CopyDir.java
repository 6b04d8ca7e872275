/*
 * Mirrors each successfully processed file into a copy directory. The child handles the file
 * first, and only afterwards is it copied under its own name. CopyDir sets the directory, with
 * BaseDir plus "/copy" as the fallback (for example "/data/copy" for BaseDir "/data"). With
 * neither set, copying is off.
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

public class File2CopyDir extends AbstractComponent<File, File> {

   private static final String CFG_BASEDIR = "BaseDir";
   private static final String CFG_COPYDIR = "CopyDir";
   private static final String DEF_COPYDIR = "/copy";

   private final File mCopyDir;

   public File2CopyDir(Configuration cfg, Component<File, ?, ?> child)
      throws ConfigurationException
   {
      super(cfg, child);

      String baseDir = cfg.getTrimmedValue(CFG_BASEDIR);
      String copyDir = cfg.getTrimmedValue(
         CFG_COPYDIR, baseDir == null ? null : baseDir + DEF_COPYDIR);
      try {
         mCopyDir = copyDir == null ? null : SysTool.ensureDirectory(copyDir);
      }
      catch (FileManagementException x) {
         throw new ConfigurationException(x.getMessage());
      }
   }

   public void request(File parameter) throws ComponentException {
      mChild.request(parameter);
      if (mCopyDir != null) {
         try {
            // Unlike the archive and bad directories, the target is the plain name without
            // getNextFreeFile, so a later file with the same name targets the same path.
            SysTool.copyFile(parameter, new File(mCopyDir, parameter.getName()));
         }
         catch (IOException x) {
            throw new ComponentException(
               "could not copy file '" + parameter.getName() +
               "': " + SysTool.getMessageOrStackTrace(x));
         }
      }
   }
}
