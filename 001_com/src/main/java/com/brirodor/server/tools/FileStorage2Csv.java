/*
 * Reads transaction records from a FileStorage file (only the first entry when the name ends in
 * .zip) until the reader throws EOFException. Each record's non-null values are written as one
 * semicolon-separated CSV line. Records are grouped by their exact key list: each distinct header
 * gets its own output file and BufferedWriter, all held in writerMap until the end. The optional
 * append flag lets the first header reuse an existing output file with a matching first line. The
 * optional sort flag orders keys alphabetically.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.brirodor.dataformat.core.DataFormatException;
import com.brirodor.server.core.Transaction;
import com.brirodor.server.io.TransactionReader;
import com.brirodor.server.io.filestorage.FileStorageTransactionReader;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

public class FileStorage2Csv extends AbstractTool {

  public static void main(final String[] args) {
    main(FileStorage2Csv.class, args);
  }

  @Override
  protected void execute(final String[] args) throws ConfigurationException, ExecutionException {

    // sort is only accepted in fourth position, after append.
    if ((args == null) || (args.length < 2) || (args.length > 4)) {
      throw new ConfigurationException("wrong number of arguments");
    }

    // The default charset is used both for reading an existing header and for writing the output.
    final String charsetName = Charset.defaultCharset().name();
    logInfo("using charset = " + charsetName);

    final File inputFile = new File(args[0]);
    if (!inputFile.exists()) {
      throw new IllegalArgumentException(
          "could not find Filestorage file '" + inputFile.getAbsolutePath() + "'");
    }
    if (!inputFile.isFile()) {
      throw new IllegalArgumentException(
          "Filestorage file '" + inputFile.getAbsolutePath() + "' is not a file");
    }
    File outputFile = new File(args[1]);
    boolean append = false;
    boolean sort = false;
    if (args.length > 2) {

      if (!args[2].equalsIgnoreCase("append")) {
        throw new ConfigurationException("illegal argument '" + args[2] + "'");
      }
      append = true;

      if (args.length > 3) {
        if (!args[3].equalsIgnoreCase("sort")) {
          throw new ConfigurationException("illegal argument '" + args[3] + "'");
        }
        sort = true;
      }

    }

    try {

      File currentFile;
      if (append) {
        currentFile = outputFile;
      }
      else {
        // In non-append mode this file is used only in the log message, because each new header
        // picks its own free name further down.
        currentFile = SysTool.getNextFreeFile(outputFile);
        if (!currentFile.getName().equals(outputFile.getName())) {
          logInfo(String.format("'%s' already exists, creating new file '%s'", outputFile, currentFile));
        }

      }

      logInfo(String.format("reading '%s' ...", inputFile.getCanonicalPath()));
      InputStream inputStream = null;
      try {

        final Map<String, BufferedWriter> writerMap = new HashMap<String, BufferedWriter>();

        long count = 0;
        try {

          inputStream = new FileInputStream(inputFile);
          // Only the first zip entry is read; the return value of getNextEntry is not checked.
          if (inputFile.getName().endsWith(".zip")) {
            inputStream = new ZipInputStream(inputStream);
            ((ZipInputStream)inputStream).getNextEntry();
          }
          final TransactionReader transactionReader = new FileStorageTransactionReader();
          final Transaction transaction = new Transaction();
          final StringBuilder keys = new StringBuilder();
          final StringBuilder values = new StringBuilder();

          // needed for escaping quotes
          final String quote = String.valueOf('"');
          // The pattern and replacement double each quote inside a quoted value, as CSV escaping
          // requires.
          final Pattern patternQuote = Pattern.compile(quote, Pattern.LITERAL);
          final String replacementQuote = Matcher.quoteReplacement(quote + quote);

          // The loop has no normal exit: it ends when the reader throws EOFException, which is
          // caught below as normal completion, or when another exception is thrown.
          while (true) {

            // read next record (the reader only adds values, so drop those of the previous record)
            transaction.removeAllVariables();
            transactionReader.read(inputStream, transaction);

            // With sort, a TreeMap orders keys alphabetically, so records with the same keys share
            // one file whatever order getValues gives. Without sort, the header follows the map's
            // own iteration order.
            final Map<String, Object> transactionValues =
                (sort ? new TreeMap<String, Object>(transaction.getValues()) : transaction.getValues());
            if ((transactionValues != null) && (transactionValues.size() > 0)) {

              for (final Map.Entry<String, Object> entry : transactionValues.entrySet()) {

                // collect keys and values
                final Object valueObj = entry.getValue();
                if (valueObj != null) {
                  keys.append(entry.getKey()).append(";");
                  final String value = valueObj.toString();
                  // A value is quoted only if it contains a semicolon, a quote, CR or LF. For
                  // example, a;b becomes "a;b", and say "hi" becomes "say ""hi""".
                  final Object printValue = ((value.indexOf(';') == -1) && (value.indexOf('\"') == -1)
                      && (value.indexOf('\r') == -1) && (value.indexOf('\n') == -1) ? valueObj
                          : quote + patternQuote.matcher(value).replaceAll(replacementQuote) + quote);
                  values.append(printValue).append(";");
                }

              }
              // A record whose values are all null has no keys and is not written.
              if (keys.length() > 0) {
              // The trailing separator is removed and the builder emptied for the next record; for
              // example, "id;name;" gives the header "id;name".
              final String keysStr = keys.substring(0, keys.length() - 1);
              keys.setLength(0);
              BufferedWriter outputStream = writerMap.get(keysStr);

              // create new file
              if (outputStream == null) {

                boolean writeKeys = true;
                // Only the first new header in append mode can reuse outputFile itself. Every
                // later header, and every header in non-append mode, gets a fresh file.
                if (!append || (writerMap.size() != 0)) {

                  currentFile = SysTool.getNextFreeFile(outputFile);

                }
                else if (!outputFile.exists()) {
                  currentFile = outputFile;
                }
                else {

                  // In append mode with an existing file, rows are added under the existing header
                  // only if its first line equals this header exactly; otherwise a new file is
                  // used.
                  final BufferedReader bufferedReader =
                      new BufferedReader(new InputStreamReader(new FileInputStream(outputFile), charsetName));
                  try {
                    final String fileKeysStr = bufferedReader.readLine();
                    if ((fileKeysStr != null) && fileKeysStr.equals(keysStr)) {
                      writeKeys = false;
                    }
                    else {
                      currentFile = SysTool.getNextFreeFile(outputFile);
                    }
                  }
                  finally {
                    bufferedReader.close();
                  }

                }

                // With append set, FileOutputStream adds to the end of the file, or creates the
                // file when it is new.
                outputStream = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(currentFile, append), charsetName));
                if (writeKeys) {
                  outputStream.write(keysStr);
                  outputStream.newLine();
                }

                writerMap.put(keysStr, outputStream);
                logInfo("created new CSV file '" + currentFile.getCanonicalPath() + "'");
              }

              // add record values to output streams
              final String valuesStr = values.substring(0, values.length() - 1);
              values.setLength(0);
              outputStream.write(valuesStr);
              outputStream.newLine();
              }
            }

            // Records with no values are counted too, though nothing is written for them.
            count++;
            if ((count % 10000) == 0) {
              logInfo(String.format("processed %,d records", count));
            }

          }
        }
        catch (final EOFException e) {
          logInfo(String.format("%,d records read from '%s'", count, inputFile.getCanonicalPath()));
        }
        finally {

          // close all files
          for (final BufferedWriter io : writerMap.values()) {
            // Closing each writer flushes its buffered lines.
            io.close();
          }
        }

      }
      finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          }
          catch (final IOException e) {
            logStackTrace(e);
          }
        }
      }

    }
    catch (final DataFormatException e) {
      // Format and I/O errors are rethrown with only their messages.
      throw new ExecutionException(e.getMessage());
    }
    catch (final IOException e) {
      throw new ExecutionException(e.getMessage());
    }

  }

  @Override
  protected void printUsage() {
    logInfo("convert a FileStorage file into CSV");
    logInfo("");
    logInfo("java -classpath lib/rss.jar " + FileStorage2Csv.class.getName()
        + " <FileStorageFile> <CsvFile>");
    logInfo("");
    logInfo("<FileStorageFile>  = Name of the FileStorage file to be read");
    logInfo("<CsvFile>          = Name of the CSV file to be written");
  }
}
