/*
 * Turns a file into ComponentStreams for the child component: one stream for a plain file, or one
 * per entry for a ".zip" file. Each stream's output goes to a response file in the outgoing
 * directory, or to BlackHoleOutputStream when no response is wanted. Output file and zip entry
 * names can be preset through handleProperty, letting a request continue an existing response. An
 * interrupted request records on the exception which file and entry it reached. The child's finish
 * is called after every stream.
 */
package com.brirodor.server.service.component.file;

import com.elsatra.common.FileManagementException;
import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogLevel;
import com.brirodor.server.service.component.Component;
import com.brirodor.server.service.component.ComponentException;
import com.brirodor.server.service.component.InterruptedComponentException;
import com.brirodor.server.service.component.core.AbstractComponent;
import com.brirodor.server.service.component.core.BlackHoleOutputStream;
import com.brirodor.server.service.component.core.ComponentProperties;
import com.brirodor.server.service.component.core.ComponentStream;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class File2Stream extends AbstractComponent<File, ComponentStream> {

   private static final String CFG_CREATE_RESPONSE = "CreateResponse";
   private static final String CFG_BASEDIR = "BaseDir";
   private static final String CFG_OUTGOINGDIR = "OutgoingDir";
   private static final String CFG_CREATE_SEM_FILE = "CreateSemFile";

   private static final boolean DEF_CREATE_RESPONSE = false;
   private static final String DEF_OUTGOINGDIR = "/outgoing";
   private static final boolean DEF_CREATE_SEM_FILE = false;

   private static final String ZIP_EXT = ".zip";

   private final File mOutgoingDir;
   private final boolean mCreateSemFile;
   /**
    * Set through handleProperty and cleared only when a request finishes without exception, so a
    * failed or interrupted request leaves them for the next one.
    */
   private String mOutputFileName;
   private String mOutputZipEntryName;

   public File2Stream(
      Configuration cfg, Component<ComponentStream, ?, ?> child)
      throws ConfigurationException
   {
      super(cfg, child);

      mSendResponse = cfg.getValue(CFG_CREATE_RESPONSE, DEF_CREATE_RESPONSE);

      if (mSendResponse) {
         mCreateSemFile = cfg.getValue(CFG_CREATE_SEM_FILE, DEF_CREATE_SEM_FILE);
         String baseDir = cfg.getTrimmedValue(CFG_BASEDIR);
         // Without BaseDir, OutgoingDir must be given; with BaseDir "/data" it defaults to
         // "/data/outgoing".
         String outgoingDir =
            baseDir == null
               ? cfg.getTrimmedRequiredValue(CFG_OUTGOINGDIR)
               : cfg.getTrimmedValue(CFG_OUTGOINGDIR, baseDir + DEF_OUTGOINGDIR);

         try {
            mOutgoingDir = SysTool.ensureDirectory(outgoingDir);
            // Tells the child chain that a response is expected; a failure here aborts
            // construction as a configuration error.
            mChild.handleProperty(ComponentProperties.sendResponseProperty, Boolean.TRUE);
         }
         catch (FileManagementException x) {
            throw new ConfigurationException(x.getMessage());
         }
         catch (ComponentException x) {
            throw new ConfigurationException(
               "could not set property for components: " + x.getMessage());
         }
      }
      else {
         mCreateSemFile = false;
         mOutgoingDir = null;
      }
   }

   public void handleProperty(Object key, Object value) throws ComponentException {
      super.handleProperty(key, value);
      // Keys are compared by identity with the shared ComponentProperties constants, so only those
      // exact objects are recognized.
      if (key == ComponentProperties.outputFileProperty) {
         mOutputFileName = (String)value;
      }
      else if (key == ComponentProperties.outputZipEntryProperty) {
         mOutputZipEntryName = (String)value;
      }
   }

   public void request(File parameter) throws ComponentException {
      mChild.handleProperty(ComponentProperties.fileProperty, parameter);
      File tmp = null;
      try {
         // A preset name is used as given inside the outgoing directory; otherwise the input
         // file's name goes through SysTool.getNextFreeFile. With responses off, the output is
         // null and the handlers write to BlackHoleOutputStream.
         File outputFile = mSendResponse
            ? (mOutputFileName == null
              ? SysTool.getNextFreeFile(new File(mOutgoingDir, parameter.getName()))
              : new File(mOutgoingDir, mOutputFileName))
            : null;
         // Held in a variable declared outside the try so the interrupt handler can report the
         // chosen response file.
         tmp = outputFile;

         if (parameter.getName().endsWith(ZIP_EXT)) {
            handleZipFile(parameter, outputFile);
         }
         else {
            handleFile(parameter, outputFile);
         }

         // mCreateSemFile is only true when responses are on, so outputFile is non-null here. The
         // empty ".sem" file is written after the response is complete, and failing to write it is
         // only logged.
         if (mCreateSemFile) {
            File semFile = new File(outputFile.toString() + ".sem");
            try {
               new FileOutputStream(semFile).close();
            }
            catch (IOException x) {
               log(LogCode.SRV_7006, semFile, x.getMessage());
            }
         }
      }
      catch (IOException x) {
         throw new ComponentException(SysTool.getMessageOrStackTrace(x));
      }
      catch (InterruptedComponentException x) {
         if (tmp != null) {
            x.setResponseFileName(tmp.getName());
         }
         throw x;
      }
      mOutputFileName = null;
      mOutputZipEntryName = null;
   }

   private void handleFile(File file, File outputFile) throws ComponentException {
      InputStream in = null;
      OutputStream out = null;
      try {
         in = new BufferedInputStream(new FileInputStream(file));
         // Append mode is used only when a preset output file name exists, so a continued response
         // is extended while a fresh free file starts empty.
         out = outputFile == null
                  ? BlackHoleOutputStream.instance
                  : new BufferedOutputStream(
                       new FileOutputStream(outputFile, mOutputFileName != null));
         mChild.request(new ComponentStream(in, out));
      }
      catch (IOException x) {
         throw new ComponentException(SysTool.getMessageOrStackTrace(x));
      }
      finally {
         // finish runs whether or not the child request failed, and the streams are closed even if
         // finish throws. Close failures are logged at FATAL instead of masking the original
         // outcome.
         try {
            mChild.finish();
         }
         finally {
            if (in != null) {
               try {
                  in.close();
               }
               catch (IOException x) {
                  log(LogLevel.FATAL, SysTool.getStackTrace(x));
               }
            }
            if (out != null) {
               try {
                  out.close();
               }
               catch (IOException x) {
                  log(LogLevel.FATAL, SysTool.getStackTrace(x));
               }
            }
         }
      }
   }

   private void handleZipFile(File file, File outputFile) throws ComponentException {
      ZipFile inZipFile = null;
      OutputStream out = null;
      try {
         if (outputFile != null) {
            // An existing response zip is rebuilt. It is renamed to ".old", its entries are copied
            // into a new zip at the original path up to and including the preset entry, and then
            // the old copy is closed and deleted.
            if (outputFile.exists()) {
               File inFile = new File(outputFile.getAbsolutePath() + ".old");
               SysTool.safeRenameTo(outputFile, inFile);
               out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
               ZipOutputStream outZip = ((ZipOutputStream)out);
               ZipFile inFileZipFile = new ZipFile(inFile);
               try {
                  Enumeration zipEnumerator = inFileZipFile.entries();
                  byte[] buf = new byte[4096*1024];
                  while (zipEnumerator.hasMoreElements()) {
                     ZipEntry entry = (ZipEntry)zipEnumerator.nextElement();
                     outZip.putNextEntry(new ZipEntry(entry.getName()));
                     InputStream is = inFileZipFile.getInputStream(entry);
                     int len = is.read(buf);
                     while (len != -1) {
                        outZip.write(buf, 0, len);
                        len = is.read(buf);
                     }
                     // When no old entry matches the preset name, every old entry is copied and
                     // the new output starts in fresh entries.
                     if (mOutputZipEntryName != null && mOutputZipEntryName.equals(entry.getName())) {
                        break; // this entry stays open and receives the new output; the entries before it are copied
                     }
                  }
               }
               finally {
                  inFileZipFile.close();
               }
               inFile.delete();
            }
            else {
               out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)));
            }
         }
         else {
            out = BlackHoleOutputStream.instance;
         }

         inZipFile = new ZipFile(file);
         Enumeration zipEnumerator = inZipFile.entries();
         if (zipEnumerator != null) {
            while (zipEnumerator.hasMoreElements()) {
               ZipEntry entry = (ZipEntry)zipEnumerator.nextElement();
               // Resuming skips input entries until the preset name; if none matches, the loop
               // stops at the last entry and that one is processed.
               if (mOutputZipEntryName != null) {
                  while (zipEnumerator.hasMoreElements() && !mOutputZipEntryName.equals(entry.getName())) {
                     entry = (ZipEntry)zipEnumerator.nextElement();
                  }
               }
               InputStream in = null;
               try {
                  if (outputFile != null) {
                     // No new entry is opened for the preset entry. This relies on the rebuild
                     // above having left that entry open with its old content, so the new output
                     // is appended after it.
                     if (mOutputZipEntryName == null || !mOutputZipEntryName.equals(entry.getName())) {
                        ((ZipOutputStream)out).putNextEntry(new ZipEntry(entry.getName()));
                     }
                  }
                  in = new BufferedInputStream(inZipFile.getInputStream(entry));
                  mChild.request(new ComponentStream(in, out));
               }
               catch (InterruptedComponentException x) {
                  // Records the entry reached on the rethrown interruption, alongside the file
                  // name added in request.
                  x.setResponseZipEntryName(entry.getName());
                  throw x;
               }
               finally {
                  try {
                     mChild.finish();
                  }
                  finally {
                     // Each entry is closed after finish, even on failure, before the input entry
                     // stream is closed.
                     if (outputFile != null) {
                        ((ZipOutputStream)out).closeEntry();
                     }
                     if (in != null) {
                        in.close();
                     }
                  }
               }
               // Cleared after the first processed entry so every following entry gets its own new
               // zip entry.
               mOutputZipEntryName = null;
            }
         }
      }
      catch (IOException x) {
         throw new ComponentException(SysTool.getMessageOrStackTrace(x));
      }
      finally {
         if (inZipFile != null) {
            try {
               inZipFile.close();
            }
            catch (IOException x) {
               log(LogLevel.FATAL, SysTool.getStackTrace(x));
            }
         }
         // For a real output file, closing the ZipOutputStream also writes the zip's central
         // directory; close failures are logged, not thrown.
         if (out != null) {
            try {
               out.close();
            }
            catch (IOException x) {
               log(LogLevel.FATAL, SysTool.getStackTrace(x));
            }
         }
      }
   }
}
