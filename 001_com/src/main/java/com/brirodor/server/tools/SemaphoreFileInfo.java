/*
 * Prints one line per semaphore file, reading the record number and two strings in the order
 * SemaphoreFileGenerator writes them. execute takes the first argument as either a single file,
 * whose name must end in "sem", or a directory whose ".sem" files are read in sorted order.
 * readSemFile prints whatever fields are present and marks the first missing one. The first I/O
 * error from any file ends execute.
 */
package com.brirodor.server.tools;

import com.brirodor.shared.configuration.ConfigurationException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Class for printing out content of a semaphore file.
 */
public class SemaphoreFileInfo 
extends AbstractTool {

    /**
     * Starts the SemaphoreFileInfo tool.
     * 
     * @param args <p>The following arguments have to be provided:</p>
     * <ul>
     *  <li>An Input file or directory. If a directory is provided, all files in it ending with '.sem' will be printed.
     *      
     * </ul>     
     * Each semaphore file's output will look like the following:<br/>
     * <ul>
     *  <li>file: semaphore_file_name, record number: 123, 
     *      output file: output_file_name, 
     *      zip entry name: zip_entry_name<br/>
     *      
     * </ul>
     */
    public static void main(final String... args) {
        main(SemaphoreFileInfo.class, args);
    }

    @Override
    protected void execute(final String[] args) 
    throws ConfigurationException, AbstractTool.ExecutionException {
        
        String filename = null;

        // Only the first argument is used; any others are ignored.
        if (args != null && args.length > 0) {
            filename = args[0];
        }
        if (filename == null) {
            throw new ConfigurationException("missing mandatory parameter <Input>");
        }
        
        final File file = new File(filename);
        final boolean isDirectory = file.isDirectory();
        final boolean isFile = file.isFile();
        
        // A path that does not exist, or is neither a plain file nor a directory, is rejected.
        if (!isDirectory && !isFile) {
            throw new ConfigurationException("unacceptable mandatory parameter <Input>: " + filename);
        }
        
        if (isFile) {
            if (!file.getName().endsWith("sem")) {
                throw new ConfigurationException("unacceptable mandatory parameter <Input>: " + filename 
                        + " (has to end with \".sem\")");
            }
            
            try {
                readSemFile(file);
            } catch (final IOException e) {
                throw new AbstractTool.ExecutionException(e.getMessage());
            }
        } else {
            // The name is lowercased before the test, so X.SEM is also listed from a directory.
            File[] files = file.listFiles(new FilenameFilter() {
                public boolean accept(final File dir, final String fileName) {
                    return fileName.toLowerCase().endsWith(".sem");
                }
            });
            // listFiles returns null when the directory cannot be read, in which case nothing is
            // printed.
            if (files != null) {
                // File ordering compares path names, so the files are printed in name order.
                Arrays.sort(files);
                for (final File f : files) {
                    try {
                        // The first file that fails stops the loop, so later files are not
                        // printed.
                        readSemFile(f);
                    } catch (final IOException e) {
                        throw new AbstractTool.ExecutionException(e.getMessage());
                    }
                }
            }
        }
    }

    private void readSemFile(final File file) throws IOException, FileNotFoundException {
        final DataInputStream is = new DataInputStream(new FileInputStream(file));
        try {
            final StringBuilder sb = new StringBuilder();
            try {
                sb.append("file: ");
                sb.append(file.getName());
                sb.append(" , record number: ");
                // A file written with -r123 -oout.zip but no -z prints the record number and
                // output name, then hits end of file and ends with "zip entry name:  not in file".
                // An empty file already stops at the record number.
                sb.append(is.readLong());
                sb.append(" , output file: ");
                sb.append(is.readUTF());
                sb.append(" , zip entry name: ");
                sb.append(is.readUTF());
            } catch (final EOFException e) {
                sb.append(" not in file");
            } finally {
                // Printing in finally outputs the partial line even when a non-EOF IOException
                // propagates to the caller.
                System.out.println(sb.toString());
            }
        } finally {
            is.close();
        }
    }
    
    @Override
    protected void printUsage() {
        logInfo("The SemaphoreInfo tool prints the data contained in semaphore files. Input " 
                + "can either be a single semaphore file or a directory which will be scanned for " 
                + "semaphore files. Each processed file generates a new output line of the " 
                + "following format:");
        logInfo("file: filename, record number: 123, output file: outputFileName, " 
                + "zip entry name: zipEntryName");
        logInfo(" Only the data contained in the semaphore file is printed. Therefore " 
                + "the output at least contains a filename.");
        logInfo();
        logInfo("java -classpath \"lib/*\" " + SemaphoreFileInfo.class.getName() + " <Input>");
        logInfo();
        logInfo("<Input>       = Name and path of the source file or directory. " 
                + "If a directory is given, all semaphore files in this directory will be processed.");
    }
}
