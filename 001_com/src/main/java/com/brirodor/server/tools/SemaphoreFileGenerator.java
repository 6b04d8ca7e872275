/*
 * Writes a semaphore file from command-line options using DataOutputStream. The file holds an
 * optional 8-byte record number, then an optional output file name and an optional zip entry name,
 * each as a length-prefixed modified UTF-8 string. execute collects the options and checks that
 * they form a consistent set. It then writes only the fields that were given, so the file can be
 * empty. The write order matches the order in which SemaphoreFileInfo reads the fields back.
 */
package com.brirodor.server.tools;

import com.brirodor.shared.configuration.ConfigurationException;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Generates a semaphore file.
 */
public class SemaphoreFileGenerator 
extends AbstractTool {

    /**
     * Starts the SemaphoreFileGenerator tool.
     * 
     * @param args <p>The following argument has to be provided:</p>
     * <ul>
     *  <li>-i[InputSemaphoreFile] (name of the semaphore file that will be created).</li>
     * </ul>
     * <p>The following arguments can be provided:</p>
     * <ul>
     *  <li>-r[RecordNumber] (the position where the processing should be resumed if it was interrupted).</li>
     *  <li>-o[Output file name] (name of the output file corresponding to the actual semaphore file).</li>
     *  <li>-z[ZipEntryName] (name of the zip entry).</li>
     * </ul>
     * 
     *The output written to the semaphore file will look like the following:<br/>
     * 123outputFileNamezipEntryName
     * 
     * If no optional parameters are defined, the semaphore file will just be empty. 
     */
    public static void main(final String... args) {
        main(SemaphoreFileGenerator.class, args);
    }

    @Override
    protected void execute(final String[] args) 
    throws ConfigurationException, AbstractTool.ExecutionException {
        
        // recordNumberString records whether -r was given at all, separately from its parsed
        // value, because recordNumber defaults to 0.
        String recordNumberString = null;
        long recordNumber = 0;
        String inputSemaphoreFile = null;
        String outputFile = null;
        String zipEntryName = null;

        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].length() >= 2 && args[i].charAt(0) == '-') {
                    // The value is everything after the two-character flag, so a flag with nothing
                    // after it yields an empty string.
                    final String param = args[i].substring(2);
                    switch (args[i].charAt(1)) {
                    case 'r':
                        recordNumberString = param;
                        if (recordNumberString != null) {
                            try {
                                // An empty or non-numeric value such as -rabc fails parsing and is
                                // rejected, like a negative value.
                                recordNumber = Long.parseLong(recordNumberString);
                            } catch (final NumberFormatException e) {
                                throw new ConfigurationException("unacceptable parameter RecordNumber: " 
                                        + recordNumberString);                            }
                        }
                        if (recordNumber < 0) {
                            throw new ConfigurationException("unacceptable parameter RecordNumber: " 
                                    + recordNumberString);
                        }
                        break;
                    case 'i':
                        inputSemaphoreFile = param;
                        break;
                    case 'o':
                        outputFile = param;
                        break;
                    case 'z':
                        zipEntryName = param;
                        break;
                    default:
                    }
                }
            }
        }
        
        // The checks allow these layouts: nothing, -r, -r with -o, or -r with an -o ending in .zip
        // plus -z. For example, -z without -o, or -o without -r, is rejected.
        if (inputSemaphoreFile == null) {
            throw new ConfigurationException("missing mandatory parameter -i<InputSemaphoreFile>");
        }
        if (!inputSemaphoreFile.endsWith(".sem")) {
            throw new ConfigurationException("unacceptable parameter InputSemaphoreFile: " + inputSemaphoreFile 
                    + " (has to end with \".sem\")");
        }
        if (zipEntryName != null && outputFile == null) {
            throw new ConfigurationException("missing OutputFile parameter");
        }
        // outputFile is not null here, since the check above already rejected -z without -o.
        if (zipEntryName != null && !outputFile.endsWith(".zip")) {
            throw new ConfigurationException("unacceptable parameter OutputFile: " + outputFile 
                    + " (has to end with \".zip\" since ZipEntry is defined)");
        }
        if (outputFile != null && recordNumberString == null) {
            throw new ConfigurationException("missing RecordNumber parameter");
        }
        
        DataOutputStream output = null;
        try {
            // FileOutputStream creates or truncates the named file, so an existing semaphore file
            // is overwritten.
            output = new DataOutputStream(new FileOutputStream(inputSemaphoreFile));
            // With -r123 -oout.zip -zentry the file holds 8 bytes for 123, then 2 + 7 bytes for
            // out.zip and 2 + 5 bytes for entry, 24 bytes in all.
            if (recordNumberString != null) {
                output.writeLong(recordNumber);
            }
            if (outputFile != null) {
                output.writeUTF(outputFile);
            }
            if (zipEntryName != null) {
                output.writeUTF(zipEntryName);
            }
        } catch (final IOException e) {
            throw new AbstractTool.ExecutionException("could not write semaphore file: " 
                    + e.getMessage());
        } finally {
            // output is null only if opening the file failed, in which case nothing needs closing.
            if (output != null) {
                try {
                    output.close();
                } catch (final IOException e) {
                    throw new AbstractTool.ExecutionException("could not close semaphore file: " 
                            + e.getMessage());
                }
            }
        }
    }

    @Override
    protected void printUsage() {
        logInfo("The SemaphoreFileGenerator tool generates semaphore files (for tests).");
        logInfo();
        logInfo("java -classpath \"lib/*\" " + SemaphoreFileGenerator.class.getName() 
                + " -i<InputSemaphoreFile> [-r<RecordNumber>] [-o<OutputFile>] [-z<ZipEntry>]");
        logInfo();
        logInfo("<InputSemaphoreFile>  = Name of the semaphore file that will be created.");
        logInfo("<RecordNumber>        = Positive integer describing the position where " 
                + "the processing should be resumed if it was interrupted.");
        logInfo("<OutputFile>          = Name of the file containing the processing output of the " 
                + "file corresponding to actual semaphore file. The file has to be a ZIP file if " 
                + "ZipEntry is defined.");
        logInfo("<ZipEntry>            = Zip entry name, if output file was a ZIP file.");
    }
}
