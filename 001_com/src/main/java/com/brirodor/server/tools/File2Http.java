package com.brirodor.server.tools;

import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

/**
 * Converts files into HTTP files by copying their data into content of HTTP requests.
 */
public class File2Http extends AbstractTool {
  /**
   * Entry point for executing the tool.
   * 
   * @param args program arguments passed by Java on startup
   */
  public static void main(String ... args) {
    AbstractTool.main(File2Http.class, args);
  }

  /**
   * Default Constructor
   */
  public File2Http() {
    super();
  }

  /**
   * Processes the program's arguments and converts the input file(s) into HTTP file(s).
   * 
   * @param args program's argument passed on startup containing execution parameters
   * @throws ConfigurationException errors detected during configuration processing
   * @throws ExecutionException errors occurred during execution
   */
  @Override
  protected void execute(String[] args) throws ConfigurationException, ExecutionException {
    String arg;
    char argType;
    String value;
    String input = null;
    String output = null;
    // Defaults used when -u or -h is absent: request path "/" and Host header "localhost".
    String context = "/";
    String host = "localhost";
    String contentType = null;
    String filter = null;
    // An option is "-" plus a letter with the value attached, which may be empty. Unknown letters
    // and tokens without "-" are ignored, and a repeated option overrides the earlier one.
    if(args != null && args.length > 0) {
      for(int argIndex = 0; argIndex < args.length; argIndex++) {
        arg = args[argIndex];
        if(arg.length() >= 2 && arg.charAt(0) == '-') {
          argType = arg.charAt(1);
          value = arg.substring(2);
          switch(argType) {
            case 'i':
              input = value;
              break;
            case 'o':
              output = value;
              break;
            case 'u':
              context = value;
              break;
            case 'h':
              host = value;
              break;
            case 'c':
              contentType = value;
              break;
            case 'f':
              filter = value;
              break;
          }
        }
      }
    }
    if(input == null) {
      throw new ConfigurationException("missing mandatory parameter -i<Input>");
    }
    if(output == null) {
      throw new ConfigurationException("missing mandatory parameter -o<Output>");
    }
    if(contentType == null) {
      throw new ConfigurationException("missing mandatory parameter -c<ContentType>");
    }

    File inputFile = new File(input);
    boolean processInputFolder = inputFile.isDirectory();
    boolean processInputFile = inputFile.isFile();
    if(!processInputFolder && !processInputFile) {
      throw new ConfigurationException("unacceptable mandatory parameter -i<Input>");
    }
    File outputFile = new File(output);
    // Output counts as a folder only if it already exists as a directory. Any other path is
    // written as a single file.
    boolean processOutputFolder = outputFile.isDirectory();
    StringBuilder buffer = new StringBuilder();

    File[] fileList = null;
    if(processInputFolder) {
      if(filter == null) {
        fileList = inputFile.listFiles(new FileFilter() {
          @Override
          public boolean accept(File file) {
            return file.isFile();
          }
        });
      }
      else {
        // The filter is the extension without a dot and is matched case-insensitively, e.g. "xml"
        // accepts "a.XML" but not "axml".
        final String filterSuffix = "." + filter.toLowerCase();
        fileList = inputFile.listFiles(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            return name.toLowerCase().endsWith(filterSuffix);
          }
        });
      }
    }

    if(fileList != null) {
      // Sorting by path makes the processing order, and the order of requests in a combined file,
      // independent of the listing order.
      Arrays.sort(fileList);
    }

    // Four modes. Folder to folder gives one .http file per input. File to file and file to folder
    // give one request. Folder to file concatenates one request per input into a single output.
    if(processInputFolder && processOutputFolder) {
      for(File inputSubFile : fileList) {
        // The output name is the full input name plus ".http", e.g. "a.xml" becomes "a.xml.http".
        File outputSubFile = new File(output + "/" + inputSubFile.getName() + ".http");
        buildHttpFile(inputSubFile, outputSubFile, context, host, contentType, buffer);
        logData("Processed file: " + inputSubFile.getName());
      }
    }
    else if(processInputFile && !processOutputFolder) {
      buildHttpFile(inputFile, outputFile, context, host, contentType, buffer);
    }
    else if(processInputFile && processOutputFolder) {
      File outputSubFile = new File(output + "/" + inputFile.getName() + ".http");
      buildHttpFile(inputFile, outputSubFile, context, host, contentType, buffer);
    }
    else if(processInputFolder && !processOutputFolder) {
      buildBigHttpFile(fileList, outputFile, context, host, contentType, buffer);
    }
  }

  /**
   * writes a HTTP request into the outputFile based on the data contained in inputFile
   * 
   * @param inputFile the file with the data that will be embedded into a HTTP request
   * @param outputFile the file where the HTTP request is written to
   * @param context the context to be set as part of the URL
   * @param host the host to be set as part of the URL
   * @param contentType the content type to be set as part of the HTTP request
   * @param buffer the StringBuilder instance assisting in building the HTTP request
   * @throws ExecutionException thrown in case of any error
   */
  private void buildHttpFile(
    File inputFile, File outputFile, String context, String host, String contentType, StringBuilder buffer
  ) throws ExecutionException {
    BufferedInputStream inputStream = null;
    BufferedOutputStream outputStream = null;
    // Content-Length is taken from the file size in bytes, and the body is the raw file content,
    // so both must describe the same bytes.
    long inputFileSize = inputFile.length();
    try {
      inputStream = new BufferedInputStream(new FileInputStream(inputFile));
      try {
        outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        try {
          buildHttpContent(inputStream, outputStream, context, host, contentType, inputFileSize, buffer);
        } catch(InterruptedException e) {
          // An interrupt stops the run, and the message names the file that was being processed.
          throw new ExecutionException("Last processed file : " + inputFile.getName());
        } finally {
          outputStream.close();
        }
      } finally {
        inputStream.close();
      }
    } catch(IOException e) {
      throw new ExecutionException(e.getMessage());
    }
  }

  /**
   * writes a HTTP request into the outputFile based on the data contained in the files
   * in inputFiles
   * 
   * @param inputFiles an array of Files that contain the data that will be embedded into a HTTP request
   * @param outputFile the file where the HTTP request is written to
   * @param context the context to be set as part of the URL
   * @param host the host to be set as part of the URL
   * @param contentType the content type to be set as part of the HTTP request
   * @param buffer the StringBuilder instance assisting in building the HTTP request
   * @throws ExecutionException thrown in case of any error
   */
  private void buildBigHttpFile(
    File[] inputFiles, File outputFile, String context, String host, String contentType, StringBuilder buffer
  ) throws ExecutionException {
    BufferedInputStream inputStream;
    BufferedOutputStream outputStream;
    long inputFileSize;
    try {
      // A single output stream is kept open across all inputs, so the requests follow one another
      // in the file with nothing in between.
      outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
      try {
        for(File input : inputFiles) {
          inputFileSize = input.length();
          inputStream = new BufferedInputStream(new FileInputStream(input));
          try {
            buildHttpContent(inputStream, outputStream, context, host, contentType, inputFileSize, buffer);
          } catch(InterruptedException e) {
            throw new ExecutionException("Last processed file: " + input.getName());
          } finally {
            inputStream.close();
          }
          logData("Processed file: " + input.getName());
        }

      } finally {
        outputStream.close();
      }
    } catch(IOException e) {
      throw new ExecutionException(e.getMessage());
    }
  }

  /**
   * writes a HTTP request into outputStream based on the data read from inputStream
   * 
   * @param inputStream the stream with the data that will be embedded into a HTTP request
   * @param outputStream the stream where the HTTP request is written to
   * @param context the context to be set as part of the URL
   * @param host the host to be set as part of the URL
   * @param contentType the content type to be set as part of the HTTP request
   * @param buffer the StringBuilder instance assisting in building the HTTP request
   * @param inputFileSize the size in bytes of the input file
   * @throws ExecutionException thrown in case of any error
   * @throws InterruptedException thrown in case of a Thread.interrupt
   */
  private void buildHttpContent(
    BufferedInputStream inputStream, BufferedOutputStream outputStream, String context, String host,
    String contentType, long inputFileSize, StringBuilder buffer
  ) throws ExecutionException, InterruptedException {
    // The buffer is shared between calls. It is cleared first so that the headers of the previous
    // request do not leak into this one.
    buffer.setLength(0);
    // HTTP/1.1 header lines end in CRLF, and the empty line ends the header block. The Host header
    // is required by HTTP/1.1.
    buffer.append("POST ").append(context).append(" HTTP/1.1\r\n");
    buffer.append("Host: ").append(host).append("\r\n");
    buffer.append("Content-Type: ").append(contentType).append("\r\n");
    buffer.append("Content-Length: ").append(String.valueOf(inputFileSize)).append("\r\n");
    buffer.append("\r\n");
    try {
      // The headers are encoded as US-ASCII. Any non-ASCII character in a header value is written
      // as '?'.
      outputStream.write(buffer.toString().getBytes("US-ASCII"));
      int bytesRead = 0;
      byte[] dataChunk = new byte[1000];
      // The body is copied byte for byte in chunks of 1000 bytes until read returns -1 at end of
      // input.
      while((bytesRead = inputStream.read(dataChunk)) > 0) {
        outputStream.write(dataChunk, 0, bytesRead);
      }
    } catch(IOException e) {
      throw new ExecutionException(e.getMessage());
    } finally {
      // Thread.interrupted clears the interrupt flag while checking it. The check runs after every
      // file, and an InterruptedException thrown here replaces any ExecutionException from above.
      if(Thread.interrupted()) {
        throw new InterruptedException();
      }
    }
  }

  /**
   * Prints the tool's usage information (command line arguments).
   */
  @Override
  protected void printUsage() {
    logInfo("Converts files into HTTP files by copying their data into content of HTTP requests.");
    logInfo();
    logInfo("java -classpath \"lib/*\" " + File2Http.class.getName() + " -i<Input> -o<Output> -c<ContentType> " + 
      "[-u<URL>] [-h<Host>] [-f<Filter>]");
    logInfo();
    logInfo("<Input>       = Name and path of the source file or directory. If a directory is given, all files in this " +
        "directory will be processed.");
    logInfo("<Output>      = Name and path of the destination HTTP file or directory. If this specifies an existing " +
      "directory, a new HTTP file will be created for each input file. Otherwise, the output will be a single HTTP " +
      "file.");
    logInfo("<ContentType> = Value of the HTTP header field 'Content-Type'.");
    logInfo("<URL>         = Context path of the HttpService that should handle the requests.");
    logInfo("<Host>        = Name or IP address of the machine where the BriroDor-Server is running.");
    logInfo("<Filter>      = Extension of the files that should be processed in the given input directory. For example, " +
      "please set this parameter to \"xml\" if only XML files should be processed. By default, all files of the " +
      "input directory will be processed. This parameter is only used if <Input> refers to a directory and is " +
      "ignored otherwise.");
  }
}
