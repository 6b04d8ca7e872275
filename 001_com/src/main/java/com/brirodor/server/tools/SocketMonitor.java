/*
 * Command-line tool that opens one TCP connection, either by listening on a port for a single
 * incoming client or by connecting to a given host and port, then copies every byte it receives to
 * standard output until the peer closes its side. One argument selects server mode and two select
 * client mode. Parsing, connecting and reading all happen in execute, and each failure is turned
 * into a ConfigurationException or an ExecutionException.
 */
package com.brirodor.server.tools;

import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Logs all incoming data from a socket connection to stdout.
 */
//------------------------------------------------------------------------------
public class SocketMonitor extends AbstractTool {
//------------------------------------------------------------------------------
   //---------------------------------------------------------------------------
   public static void main(String[] args) {
   //---------------------------------------------------------------------------
      AbstractTool.main(SocketMonitor.class, args);
   } //................................................................. main ...

   //---------------------------------------------------------------------------
   @Override
   protected void execute(String[] args) throws ConfigurationException, ExecutionException {
   //---------------------------------------------------------------------------
      if (args == null || args.length < 1 || args.length > 2) {
         // Exactly one or two arguments are accepted: <Port> or <Host> <Port>.
         throw new ConfigurationException("wrong number of arguments");
      }

      try {
         // The argument count picks the mode: one argument leaves host null and makes args[0] the
         // port, and two make args[0] the host and args[1] the port, e.g. {"localhost", "4000"}
         // connects to localhost:4000.
         final String host = args.length == 1 ? null : args[0];
         final int port = Integer.parseInt(args.length == 1 ? args[0] : args[1]);

         final Socket socket;
         if (args.length == 1) {
            logInfo("waiting for connection on port " + port + "...");
            // Only one connection is accepted; the listening socket is closed right after accept,
            // or when accept fails, so later clients are refused.
            final ServerSocket serverSocket = new ServerSocket(port);
            try {
               socket = serverSocket.accept();
            }
            finally {
               serverSocket.close();
            } //..................................................................
         }
         else {
            logInfo("connecting to " + host + ":" + port + "...");
            socket = new Socket(host, port);
         } //.........................................................................

         try {
            logInfo("connected, waiting for input...");
            final InputStream inputStream = socket.getInputStream();
            // Each read fills at most 100000 bytes and each chunk is logged and written as it
            // arrives, so one message from the peer may show up as several reads.
            final byte[] buffer = new byte[100000];
            // read returns -1 only when the peer closes its side, which ends the loop; the finally
            // block below then closes the socket.
            for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
               logInfo("received " + read + " bytes");
               System.out.write(buffer, 0, read);
            } //......................................................................
         }
         finally {
            socket.close();
         } //............................................................................
      }
      catch (NumberFormatException e) {
         // A NumberFormatException can only come from parsing the port, so the port argument is
         // quoted back in the message.
         throw new ConfigurationException("'" + (args.length == 1 ? args[0] : args[1]) + "' is not a valid port number");
      }
      catch (UnknownHostException e) {
         throw new ExecutionException(e.getMessage());
      }
      catch (IOException e) {
         throw new ExecutionException(e.getMessage());
      } //..........................................................................
   } //............................................................. execute ...

   //---------------------------------------------------------------------------
   @Override
   protected void printUsage() {
   //---------------------------------------------------------------------------
      logInfo("Logs all incoming data from a socket connection to stdout.");
      logInfo("");
      logInfo("java -classpath lib/rss.jar " + SocketMonitor.class.getName() + " [<Host>] <Port>");
      logInfo("");
      logInfo("<Host> = IP address that the SocketMonitor should connect to. If not given, the tool itself will act as a server socket and wait for a connection.");
      logInfo("<Port> = If Host is defined, IP port that the SocketMonitor should connect to. Otherwise, the tool will wait on this port for a socket connection.");
   } //........................................................... printUsage ...
//------------------------------------------------------------------------------
} //.............................................................. SocketMonitor ...
