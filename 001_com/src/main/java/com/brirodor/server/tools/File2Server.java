/*
 * Sends one or more local files over a plain or SSL TCP socket and can save whatever the peer
 * sends back to a file. The public send overloads split a comma-separated name list and pass it to
 * the private send. The private send checks the inputs and opens the socket. It then starts a
 * single-thread executor that reads the socket input while the calling thread streams each request
 * file out. After the upload it writes the optional EOT byte, half-closes the output and waits for
 * the reader's byte count. execute parses command-line arguments into the same call, and sendAsync
 * runs it on an executor the caller supplies.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class File2Server extends AbstractTool {

  public static void main(final String... args) {
    main(File2Server.class, args);
  }

  /**
   * Runs the six-argument send on the caller's executor, and the future completes with null. An
   * InterruptedException from send is caught, so the future completes normally in that case; any
   * other exception reaches the caller through Future.get.
   */
  public static Future<Void> sendAsync(final ExecutorService executor, final String host, final int port,
      final String requestFileNames, final String responseFileName, final boolean useSsl, final Byte eotByte) {

    return executor.submit(new Callable<Void>() {

      @Override
      public Void call() throws Exception {

        try {
          send(host, port, requestFileNames, responseFileName, useSsl, eotByte);
        }
        catch (InterruptedException e) {
          // ignore error
        }

        return null;
      }

    });
  }

  /**
   * A null response name means the response is still read and counted, but not stored.
   */
  public static void send(final String host, final int port, final String requestFileNames) throws Exception {

    send(host, port, requestFileNames, null);
  }

  /**
   * Uses a plain TCP socket and sends no EOT byte, so the end of the request is signalled only by
   * shutdownOutput.
   */
  public static void send(final String host, final int port, final String requestFileNames,
      final String responseFileName) throws Exception {

    send(host, port, requestFileNames, responseFileName, false, null);
  }

  /**
   * Splits the list into trimmed names and rejects a null result. For example, "a.req, b.req"
   * gives two files, sent in that order over one connection.
   */
  public static void send(final String host, final int port, final String requestFileNames,
      final String responseFileName, final boolean useSsl, final Byte eotByte) throws Exception {

    final String[] parsedRequestFileNames = SysTool.getTokensTrimmed(requestFileNames, ",");
    if (parsedRequestFileNames == null) {
      throw new IllegalArgumentException("missing request file");
    }

    send(host, port, parsedRequestFileNames, responseFileName, useSsl, eotByte);
  }

  private static void send(final String host, final int port, final String[] requestFileNames,
      final String responseFileName, final boolean useSsl, final Byte eotByte)
          throws Exception {

    // Matches the rule in execute that SSL needs an EOT byte: shutdownOutput may be unsupported on
    // SSL sockets, so the peer needs another end-of-request signal.
    assert !useSsl || (eotByte != null);

    // check request files
    final File[] requestFiles = new File[requestFileNames.length];
    // Every request file is checked before any socket is opened, so a missing file fails early;
    // only existence is tested here.
    for (int i = 0; i < requestFileNames.length; i++) {
      requestFiles[i] = new File(requestFileNames[i]);
      if (!requestFiles[i].exists()) {
        throw new Exception("request file " + requestFiles[i] + " not found");
      }
    }

    // check response
    final File requestedResponseFile =
        (responseFileName == null ? null : new File(responseFileName));
    // The file chosen by getNextFreeFile can differ from the requested one, and the comparison
    // further down logs that case.
    final File responseFile =
        (requestedResponseFile == null ? null : SysTool.getNextFreeFile(requestedResponseFile));

    if (responseFile != null) {

      // A bare file name has a null parent, so the current directory is checked for existence and
      // write access instead.
      File parentFile = responseFile.getParentFile();
      if (parentFile == null) {
        parentFile = new File(".");
      }

      if (!parentFile.exists()) {
        throw new Exception("response directory '" + responseFile.getParentFile() + "' not found");
      }
      if (!parentFile.canWrite()) {
        throw new Exception(
            "response directory '" + responseFile.getParentFile() + "' is write protected");
      }

      if (!responseFile.equals(requestedResponseFile)) {
        logInfo("response file " + requestedResponseFile
            + " found. The response will be written to " + responseFile);
      }
    }

    // open the connection to the server
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    // The executor runs the response reader, and the outer finally stops it and waits for it, even
    // when connecting fails.
    try {
      final Socket socket =
          (useSsl ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port));
      try {

        if (useSsl) {
          final SSLParameters sslParams = ((SSLSocket)socket).getSSLParameters();
          // With endpoint identification set to HTTPS, the handshake checks the server certificate
          // against host. Starting the handshake here makes such failures appear before any file
          // data is sent.
          sslParams.setEndpointIdentificationAlgorithm("HTTPS");
          ((SSLSocket)socket).setSSLParameters(sslParams);
          ((SSLSocket)socket).startHandshake();
        }

        // receive the response from the server
        final Future<Long> responseFuture = executor.submit(new Callable<Long>() {

          // The reader is started before any request bytes go out, so the server can answer while
          // the upload is still running; otherwise its replies could pile up in socket buffers and
          // stall both sides.
          @Override
          public Long call() throws IOException {

            long responseSize = 0;

            // make sure the response file does not exist yet
            if (responseFile != null) {
              // The response file is checked again just before it is opened, because time has
              // passed since its name was chosen.
              SysTool.confirmNotExists(responseFile);
            }

            final OutputStream responseStream =
                (responseFile == null ? null : new FileOutputStream(responseFile));
            try {
              final InputStream inputStream = socket.getInputStream();
              // Each read adds only its length bytes to the count. The loop ends only when the
              // server closes its output (read returns -1), so the future completes no earlier
              // than that.
              final byte[] bytes = new byte[100000];
              int length;
              while ((length = inputStream.read(bytes)) != -1) {
                responseSize += length;

                if (responseStream != null) {
                  responseStream.write(bytes, 0, length);
                }
              }

            }
            finally {

              // Closing in finally leaves whatever was received on disk when a read fails.
              if (responseStream != null) {
                responseStream.close();
              }
            }

            return responseSize;
          }

        });

        // send the request to the server
        try {
          // Files are written one after another on the same stream with no separator, so the
          // server receives their concatenation.
          for (final File requestFile : requestFiles) {

            logInfo(
                "sending " + requestFile.getPath() + " to server [" + host + ":" + port + "]...");

            // send the request file
            final FileInputStream requestStream = new FileInputStream(requestFile);
            try {

              final FileChannel fileChannel = requestStream.getChannel();
              final WritableByteChannel socketChannel = Channels.newChannel(socket.getOutputStream());

              // Each transferTo call copies at most 1 MiB starting at position, and the loop stops
              // at the first call that copies 0 bytes, which happens at end of file.
              long position = 0;
              long currentPercentage = 0;
              final long packageSize = 1024L * 1024L;
              final String fileSizeFullString = getSizeString(fileChannel.size());
              long positionIncrement;
              while ((positionIncrement = fileChannel.transferTo(position, packageSize,
                  socketChannel)) != 0) {
                position += positionIncrement;

                // Whole percentages are logged only when they change. For a 3 MiB file, the first
                // 1 MiB chunk gives 1048576*100/3145728 = 33. For an empty file the first transfer
                // returns 0, so this division never runs.
                final long percentage = position * 100 / fileChannel.size();
                if (percentage != currentPercentage) {
                  currentPercentage = percentage;
                  logInfo(getSizeString(position) + " of " + fileSizeFullString + " send ("
                      + percentage + "%)");
                }
              }

            }
            finally {
              requestStream.close();
            }
          }

        }
        finally {

          // send the EOT byte
          if (eotByte != null) {
            // The EOT byte is written in finally, so it is sent even when a file transfer failed
            // part way; write(int) sends the low 8 bits.
            socket.getOutputStream().write(eotByte);
            socket.getOutputStream().flush();
          }

          // this code may fail, depending on the implementation
          // of the SSL context we use. However, it can generally
          // be ignored because this signal is only relevant for
          // pure TCP connections
          try {
            // Half-closing the output lets the server see end of stream while the input stays open
            // for its response.
            socket.shutdownOutput();
          }
          catch (final UnsupportedOperationException ignore) {
            // SSLSocket.shutdownOutput() is implemented to throw
            // UnsupportedOperationException
          }
        }

        try {
          // Blocks until the reader sees end of stream from the server.
          final Long responseSize = responseFuture.get();

          // An empty response leaves no file behind: the empty file the reader created is deleted.
          if (responseSize == 0) {
            logInfo("received no response from server");
            if (responseFile != null) {
              responseFile.delete();
            }
          }
          else if (responseFile == null) {
            logInfo("received " + getSizeString(responseSize) + " from server");
          }
          else {
            logInfo("received " + responseFile.getPath() + " (" + getSizeString(responseSize)
                + ") from server");
          }
        }
        catch (final java.util.concurrent.ExecutionException e) {
          // Rethrows the reader's own exception instead of the executor wrapper. The simple name
          // ExecutionException in this class refers to the tool's exception type, which is why the
          // concurrent one is fully qualified.
          throw (Exception)e.getCause();
        }

      }
      finally {
        // Closing the socket also ends a reader that is still blocked in read.
        socket.close();
      }

    }
    finally {
      // shutdownNow interrupts the reader, and the wait that follows has no practical time limit.
      executor.shutdownNow();
      executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }
  }

  /**
   * Sizes above 5 MiB are shown in MB, sizes above 50 KiB in KB, and anything else in bytes. For
   * example, 102400 gives 0.098 MB and then 100 KB, shown as "100.00 KB", and 6291456 gives "6.00
   * MB". Digit grouping follows the default locale.
   */
  private static String getSizeString(final long sizeValue) {

    final double sizeMb = sizeValue / (1024.0 * 1024.0);
    if (sizeMb > 5) {
      return String.format("%,.2f MB", sizeMb);
    }

    final double sizeKb = sizeMb * 1024.0;
    if (sizeKb > 50) {
      return String.format("%,.2f KB", sizeKb);
    }

    return String.format("%,d Bytes", sizeValue);
  }

  @Override
  protected void execute(final String[] args) throws ConfigurationException, ExecutionException {

    // The layout is host, port and request list. These may be followed by a response name, which
    // is only accepted at index 3, and by UseSSL and EOTBYTE=0xNN in any order.
    if ((args != null) && (args.length >= 3)) {

      String requestFileNames = args[2];
      String responseFileName = null;
      boolean useSsl = false;
      Byte eotByte = null;
      for (int i = 3; i < args.length; i++) {

        final String arg = args[i];

        if (arg != null) {
          if ("UseSSL".equalsIgnoreCase(arg)) {
            if (useSsl) {
              throw new ConfigurationException("duplicate argument: " + arg);
            }

            useSsl = true;
          }
          else if (arg.toUpperCase().startsWith("EOTBYTE=")) {
            if (eotByte != null) {
              throw new ConfigurationException("duplicate argument: " + arg);
            }

            // The prefix is matched case-insensitively, but the value must be exactly four
            // characters starting with a lowercase "0x". For example, "EotByte=0x04" gives 4, and
            // "EotByte=04" is rejected.
            final String eotByteString = arg.substring("EOTBYTE=".length()).trim();
            if (eotByteString.length() != 4 || !eotByteString.startsWith("0x")) {
              throw new ConfigurationException("invalid argument: " + eotByteString
                  + ": EotByte value must be in range 0x00 - 0xFF");
            }

            try {
              // The cast keeps the low 8 bits, so 0xFF becomes the byte -1, which write(int) later
              // sends as 0xFF again.
              eotByte = (byte)Integer.parseInt(eotByteString.substring(2), 16);
            }
            catch (final NumberFormatException e) {
              throw new ConfigurationException("invalid argument: " + eotByteString
                  + ": EotByte value must be in range 0x00 - 0xFF");
            }
          }
          else {
            // Any other argument is taken as the response name only at index 3, so "h 9000 a.req
            // UseSSL out.txt" fails as unknown.
            if (i != 3) {
              throw new ConfigurationException("unknown argument: " + arg);
            }
            responseFileName = arg;
          }
        }

      }

      if (useSsl && eotByte == null) {
        throw new ConfigurationException("missing argument EOT: mandatory when using UseSSL");
      }

      try {

        send(args[0], Integer.parseInt(args[1]), requestFileNames, responseFileName, useSsl,
            eotByte);

      }
      catch (final Exception e) {
        // Every failure from send, including a port that is not a number, becomes an
        // ExecutionException that carries only the message.
        throw new ExecutionException(e.getMessage());
      }

    }
    else {
      throw new ConfigurationException("wrong number of arguments");
    }

  }

  @Override
  protected void printUsage() {

    logInfo(
        "Sends a file to a TCP/IP based service of BriroDor-Server and stores the response in a new file.");
    logInfo();
    logInfo("java -classpath \"lib/*\" " + File2Server.class.getName()
        + " <Host> <Port> <Request> [<Response>] [<UseSSL>] [EotByte=<EotByte>]");
    logInfo();
    logInfo("<Host>     = IP Address of the BriroDor-Server SocketService.");
    logInfo("<Port>     = IP Port of the BriroDor-Server SocketService.");
    logInfo("<Request>  = Comma-separated list of names of the request files.");
    logInfo(
        "<Response> = Name of the response file. If a file with this name already exists, a timestamp followed by a 6 digit counter will automatically be appended to the file name. If this parameter is not given, the response from the BriroDor-Server will not be written to a file.");
    logInfo(
        "<UseSSL>   = If set (\"UseSSL\"), the connection to the BriroDor-Server will be a SSL connection.");
    logInfo(
        "<EotByte>  = Byte used as EOT (End Of Transmission) signal for the output stream. It has to be given by its hexadecimal code value. The value range is 0x00 to 0xFF. This parameter is mandatory if <UseSSL> is set.");
  }
}
