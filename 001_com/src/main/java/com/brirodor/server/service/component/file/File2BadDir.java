/*
 * Quarantines files the child component rejects. A ComponentException from the child is logged and
 * the file is copied into the bad directory if one is configured. The request then returns
 * normally, so processing continues with the next file. Interruptions pass through untouched, and
 * only a failed copy turns into an error for the caller. The bad directory is BadDir, or BaseDir
 * plus "/bad", or disabled when neither is set.
 */
package com.brirodor.server.service.component.file;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.IOException;

public class File2BadDir extends AbstractComponent<File, File> {

   private static final String CFG_BASEDIR = "BaseDir";
   private static final String CFG_BADDIR = "BadDir";
   private static final String DEF_BADDIR = "/bad";

   private final File mBadDir;

   public File2BadDir(Configuration cfg, Component<File, ?, ?> child)
      throws ConfigurationException
   {
      super(cfg, child);

      String baseDir = cfg.getTrimmedValue(CFG_BASEDIR);
      String badDir = cfg.getTrimmedValue(
         CFG_BADDIR, baseDir == null ? null : baseDir + DEF_BADDIR);
      try {
         mBadDir = badDir == null ? null : SysTool.ensureDirectory(badDir);
      }
      catch (FileManagementException x) {
         throw new ConfigurationException(x.getMessage());
      }
   }

   public void request(File parameter) throws ComponentException {
      try {
         mChild.request(parameter);
      }
      catch (InterruptedComponentException x) {
         throw x;
      }
      catch (ComponentException x) {
         log(LogCode.SRV_7009, parameter, x.getMessage());
         // Without a bad directory the failure is only logged and swallowed.
         if (mBadDir != null) {
            try {
               // The copy target starts from the original file name and goes through
               // SysTool.getNextFreeFile.
               SysTool.copyFile(parameter,
                  SysTool.getNextFreeFile(new File(mBadDir, parameter.getName())));
               log(LogCode.SRV_7007, parameter, mBadDir);
            }
            catch (IOException y) {
               log(LogCode.SRV_7008,
                  parameter, mBadDir, SysTool.getMessageOrStackTrace(y));
               throw new ComponentException(
                  "could not move file '" + parameter.getName() +
                  "' to bad: " + SysTool.getMessageOrStackTrace(y));
            }
         }
      }
   }
}
