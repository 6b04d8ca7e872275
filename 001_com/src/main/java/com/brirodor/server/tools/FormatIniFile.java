/*
 * Aligns the '=' of every key=value line in a text file, in two passes. The first pass copies the
 * file unchanged to name.orig and records the length of the longest trimmed key. The second pass
 * reads that copy back and rewrites the original, padding each key so every '=' starts in the same
 * column. Lines starting with ';' or '#', and lines without '=', are copied unchanged.
 */
package com.brirodor.server.tools;

import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;

public class FormatIniFile extends AbstractTool {

  public static void main(final String... args) {
    main(FormatIniFile.class, args);
  }

  @Override
  protected void execute(final String[] args) throws ConfigurationException, ExecutionException {

    if (args.length != 1) {
      throw new ConfigurationException(
          "wrong number of arguments " + args.length + ", expected 1");
    }

    BufferedReader in = null;
    PrintWriter out = null;
    final String fileName = args[0];
    final String backupFileName = fileName + ".orig";
    BufferedReader sourceFile = null;
    PrintWriter targetFile = null;
    String line = null;
    int maxIndex = 0;

    final String charsetName = Charset.defaultCharset().name();
    logInfo("using charset = " + charsetName);

    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), charsetName));
      // PrintWriter on a file name truncates an existing .orig file, so an earlier backup is
      // replaced.
      out = new PrintWriter(backupFileName, charsetName);

      while ((line = in.readLine()) != null) {
        // Comment lines are skipped when measuring key width, even when they contain '='.
        if (!line.startsWith(";") && !line.startsWith("#")) {
          final int index = line.indexOf("=");
          if (index > -1) {
            final String key = line.substring(0, index).trim();
            if (key.length() > maxIndex) {
              maxIndex = key.length();
            }
          }
        }
        // write line into backup of inputfile
        out.println(line);
      }
      // PrintWriter does not throw on write errors, so checkError, which also flushes, is the only
      // place they are detected.
      if (out.checkError()) {
        throw new ExecutionException("error writing " + backupFileName);
      }

    }
    catch (final FileNotFoundException e) {
      throw new ExecutionException(e.getMessage());
    }
    catch (final IOException e) {
      throw new ExecutionException(e.getMessage());
    }
    finally {

      if (out != null) {
        out.close();
      }

      if (in != null) {
        try {
          in.close();
        }
        catch (final IOException e) {
          throw new RuntimeException(e);
        }
      }

    }

    // The width is one column more than the longest key. For keys "host" and "timeout", maxIndex
    // goes from 7 to 8, so "host" gets 4 spaces, "timeout" gets 1, and both '=' characters land in
    // column 8.
    maxIndex++;
    final String spaces = String.format("%" + maxIndex + "s", "");
    try {

      sourceFile =
          new BufferedReader(new InputStreamReader(new FileInputStream(backupFileName), charsetName));
      targetFile = new PrintWriter(fileName, charsetName);
      while ((line = sourceFile.readLine()) != null) {
        if (!line.startsWith(";") && !line.startsWith("#")) {
          final int index = line.indexOf("=");
          if (index > -1) {
            final String key = line.substring(0, index).trim();
            // The key is trimmed, which removes leading indentation. The rest of the line starts
            // at the '=' with trailing spaces removed, so "host = 80 " becomes "host    = 80".
            line = key + spaces.substring(0, maxIndex - key.length()) + line.substring(index).trim();
          }
        }
        targetFile.println(line);
      }
      // The original file has already been overwritten at this point; its content remains in the
      // .orig copy.
      if (targetFile.checkError()) {
        throw new ExecutionException("error writing " + fileName);
      }

    }
    catch (final FileNotFoundException e) {
      throw new ExecutionException(e.getMessage());
    }
    catch (final IOException e) {
      throw new ExecutionException(e.getMessage());
    }
    finally {

      if (targetFile != null) {
        targetFile.close();
      }

      if (sourceFile != null) {
        try {
          sourceFile.close();
        }
        catch (final IOException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  @Override
  protected void printUsage() {
    logInfo("Format an ini file.");
    logInfo();
    logInfo("java -classpath lib/rss.jar " + FormatIniFile.class.getName() + " <IniFile>");
    logInfo();
    logInfo("<IniFile>  = Name of the INI file");
  }
}
