/*
 * Reads dash-prefixed options for host, port, timeout, TLS and an end byte, connects to a server
 * over a plain or TLS socket, and sends a command string that a subclass builds in createCommand.
 * After the text and the optional end byte are written, the output side is half-closed. If a
 * timeout was given, the tool then waits for a single reply byte, where zero means success. Bad
 * options raise ConfigurationException, and connection or reply failures raise ExecutionException.
 * The socket is closed in a finally block.
 */
package com.brirodor.server.tools;

import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

abstract class AbstractCommandSenderTool extends AbstractTool {
  private static final char OPTION_HOST = 'h';
  private static final char OPTION_TIMEOUT = 't';
  private static final char OPTION_PORT = 'p';
  private static final char OPTION_USE_SSL = 'u';
  private static final char OPTION_EOT_BYTE = 'e';

  @SuppressWarnings("checkstyle:FallThrough")
  @Override
  protected void execute(String[] args) throws ConfigurationException, ExecutionException {
    String hostName = "localhost";
    int port = -1;
    int timeout = -1;
    boolean useSsl = false;
    Byte eotByte = null;

    if (args != null) {
      for (String arg : args) {
        // Each option is one letter with its value attached, so "-p8080" gives opt 'p' and value
        // "8080"; shorter arguments, ones without a dash, and unknown letters are skipped.
        if (arg.length() >= 2 && arg.charAt(0) == '-') {
          char opt = arg.charAt(1);
          String value = arg.substring(2);

          switch (opt) {
          case OPTION_HOST:
            hostName = value;
            break;

          case OPTION_PORT:
            try {
              port = Integer.parseInt(value);
            } catch (NumberFormatException e) {
              throw new ConfigurationException("invalid parameter Port: " + value);
            }
            // Zero passes this check; only values outside 0 to 65535 are rejected.
            if (port < 0 || port > 65535) {
              throw new ConfigurationException("invalid parameter Port: " + port);
            }
            break;

          case OPTION_TIMEOUT:
            try {
              timeout = Integer.parseInt(value);
            } catch (NumberFormatException e) {
              throw new ConfigurationException("invalid parameter Timeout: " + value);
            }
            // Zero is kept and later means waiting without limit, while the default -1 means no
            // reply is awaited at all.
            if (timeout < 0) {
              throw new ConfigurationException("invalid parameter Timeout: " + timeout);
            }
            break;

          case OPTION_USE_SSL:
            // Only "true", in any letter case, enables TLS; any other value turns it off.
            useSsl = Boolean.parseBoolean(value);
            break;

          case OPTION_EOT_BYTE:
            if (value.length() != 4 || !value.startsWith("0x")) { // expected form: "0xFF"
              throw new ConfigurationException("invalid parameter EotByte "
                  + "(value must be in range 0x00 - 0xFF): " + value);
            }
            try {
              // "0x1F" parses to 31; "0xFF" parses to 255, which the cast stores as byte -1, and
              // the write below still sends 0xFF because only the low 8 bits are used.
              eotByte = Byte.valueOf((byte) Integer.parseInt(value.substring(2), 16));
            } catch (NumberFormatException e) {
              throw new ConfigurationException("invalid parameter EotByte "
                  + "(value must be in range 0x00 - 0xFF): " + value);
            }
            break;

          default:
            break;
          }
        }
      }
    }
    // This check runs after the loop, so the position of -p among the arguments does not matter.
    if (port == -1) {
      throw new ConfigurationException("missing mandatory parameter -" + OPTION_PORT + "<Port>");
    }

    // The subclass gets the raw arguments, including those already parsed, and picks out its own.
    String message = createCommand(args);

    Socket socket = null;
    try {
      socket = useSsl ? SSLSocketFactory.getDefault().createSocket(hostName, port) : new Socket(hostName, port);
      if (useSsl) {
        SSLParameters sslParameters = ((SSLSocket) socket).getSSLParameters();
        // This makes the handshake check the server certificate against hostName, and
        // startHandshake runs it before any data is written.
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(sslParameters);
        ((SSLSocket) socket).startHandshake();
      }
      OutputStream outputStream = socket.getOutputStream();

      logInfo("sending '" + message + "' command to server (" + hostName + ":" + port + ") ...");
      outputStream.write(message.getBytes("UTF-8"));
      outputStream.flush();
      if (eotByte != null) {
        socket.getOutputStream().write(eotByte.byteValue());
        socket.getOutputStream().flush();
      }
      try {
        // Half-closing tells the server that the command is complete; socket types that throw
        // UnsupportedOperationException, such as SSLSocket, rely only on the end byte.
        socket.shutdownOutput();
      } catch (UnsupportedOperationException e) {
        // ignore
      }

      if (timeout >= 0) {
        logInfo((timeout == 0 ? "waiting infinite for server response..."
            : String.format("waiting %,d ms for server response ...", timeout)));
        socket.setSoTimeout(timeout);
        try {
          // Any byte other than 0 counts as failure, including -1 when the server closes without
          // answering.
          int c = socket.getInputStream().read();
          if (c != 0) {
            throw new ExecutionException("sending command failed");
          }
          logInfo("sending command succeeded");
        } catch (SocketTimeoutException e) {
          throw new ExecutionException(String.format("timeout %,d ms reached", timeout));
        } catch (SocketException e) {
          throw new ExecutionException("sending command finished without exit code");
        }
      }
    } catch (UnknownHostException e) {
      throw new ExecutionException("unknown host: " + e.getMessage());
    } catch (IOException e) {
      throw new ExecutionException(e.getMessage());
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          logStackTrace(e);
        }
      }
    }
  }

  /**
   * Returns the command text that is sent as UTF-8; it runs only after the port check has passed.
   */
  protected abstract String createCommand(String[] args) throws ConfigurationException;
}
