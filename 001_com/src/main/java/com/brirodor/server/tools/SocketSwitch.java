/*
 * One-way TCP fan-out: bytes from a single sender connected to the input port are copied to every
 * receiver connected to the output port, and whatever the receivers send back is either discarded
 * or saved to one file per connection. execute builds two acceptor threads that share one Vector
 * of IssuerClient threads. IssuerAcceptor starts and lists a client thread for each receiver,
 * AcquirerAcceptor reads the sender and writes to each listed client's socket, and each client
 * removes itself when its connection ends. execute blocks until IssuerAcceptor stops or the main
 * thread is interrupted, then terminates the input acceptor, the output acceptor and every
 * remaining client, in that order.
 */
package com.brirodor.server.tools;

import com.elsatra.common.SysTool;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
 * A TCP socket switch for one input and many outputs (one way).
 */
//------------------------------------------------------------------------------
public final class SocketSwitch extends AbstractTool {
//------------------------------------------------------------------------------
   //---------------------------------------------------------------------------
   public static void main(String[] args) {
   //---------------------------------------------------------------------------
      AbstractTool.main(SocketSwitch.class, args);
   } //................................................................. main ...

   //---------------------------------------------------------------------------
   @Override
   protected void execute(String[] args) throws ConfigurationException, ExecutionException {
   //---------------------------------------------------------------------------
      if (args == null || args.length < 2) {
         // At least <InputPort> <OutputPort> are required; a third argument is the output file
         // path, and any further arguments are ignored.
         throw new ConfigurationException("wrong number of arguments");
      } //..............................................................................

      // Shared list of live receiver threads; Vector methods are synchronized, so adds and removes
      // from the acceptor and client threads can run concurrently.
      final Vector<IssuerClient> clients = new Vector<IssuerClient>();

      final IssuerAcceptor issuerAcceptor;
      final AcquirerAcceptor acquirerAcceptor;
      try {
         // Note the argument order: args[1] is the output port for receivers and args[0] is the
         // input port for the sender. Both server sockets are bound in these constructors before
         // any thread starts, so a port in use is reported as a ConfigurationException.
         issuerAcceptor = new IssuerAcceptor(Integer.parseInt(args[1]), args.length > 2 ? args[2] : null, clients);
         acquirerAcceptor = new AcquirerAcceptor(Integer.parseInt(args[0]), clients);
      }
      catch (NumberFormatException e) {
         throw new ConfigurationException("invalid port number: " + e.getMessage());
      }
      catch (IOException e) {
         throw new ConfigurationException(e.getMessage());
      } //.......................................................................

      try {
         issuerAcceptor.start();
         acquirerAcceptor.start();
         // Only the output acceptor is joined; its accept loop ends only when accept throws, so
         // execute waits here until that happens or the main thread is interrupted.
         issuerAcceptor.join();
      }
      catch (InterruptedException e) {
         /* interrupted: shut everything down */
      }
      finally {
         // The acceptors are stopped before the clients, so no new receiver is added to the list
         // and no sender data is written while the list is being emptied.
         acquirerAcceptor.terminate();
         issuerAcceptor.terminate();

         // A copy is iterated because each client removes itself from the Vector when its run
         // ends, which would otherwise change the list during the loop.
         final IssuerClient[] array = clients.toArray(new IssuerClient[0]);
         // Clients are stopped one after another, each waiting up to a minute for its receiver, so
         // three receivers that stay connected make shutdown take about three minutes.
         for (IssuerClient client : array) {
            client.terminate();
         } //...................................................................
      } //.........................................................................
   } //............................................................. execute ...

   //---------------------------------------------------------------------------
   @Override
   protected void printUsage() {
   //---------------------------------------------------------------------------
      logInfo("Socket switch with one input and possibly many outputs. Data sent to the input port is forwarded to all output connections.");
      logInfo();
      logInfo("java -classpath \"lib/*\" " + getClass().getName() + " <InputPort> <OutputPort> [<OutputFile>]");
      logInfo();
      logInfo("<InputPort>  = IP port that senders connects to. Only one sender can be connected with the SocketSwitch at a time.");
      logInfo("<OutputPort> = IP port that receivers connect to. All connected receivers get data from the input port.");
      logInfo("<OutputFile> = Path of the file where the responses from the receivers should be logged. One file is created per connection.");
   } //........................................................... printUsage ...

   //---------------------------------------------------------------------------
   private static class AcquirerAcceptor extends Thread {
   //---------------------------------------------------------------------------
      private final ServerSocket mServerSocket;
      /**
       * The same Vector that IssuerAcceptor fills; this thread only reads from it.
       */
      private final Vector<IssuerClient> mClients;

      //------------------------------------------------------------------------
      private AcquirerAcceptor(int inputPort, Vector<IssuerClient> clients) throws IOException {
      //------------------------------------------------------------------------
         super("AcquirerAcceptor");
         mServerSocket = new ServerSocket(inputPort);
         mServerSocket.setReuseAddress(true);
         mClients = clients;
      } //........................................................ AcquirerAcceptor ...

      /* (non-Javadoc)
       * @see java.lang.Thread#run()
       */
      //------------------------------------------------------------------------
      @Override
      public void run() {
      //------------------------------------------------------------------------
         try {
            try {

               // Sender connections are served one after another: the next accept happens only
               // after the current sender closes, so a second sender waits until then.
               while (true) {
                  final Socket socket = mServerSocket.accept();
                  try {
                     // The receiver list is copied once per sender connection, so receivers that
                     // connect while a sender is active get data only from the next sender
                     // connection, and receivers that leave stay in the copy until then.
                     final IssuerClient[] clients = mClients.toArray(new IssuerClient[0]);
                     final InputStream inputStream = new BufferedInputStream(socket.getInputStream());
                     final byte[] buffer = new byte[8192];
                     // Each chunk of up to 8192 bytes is written and flushed to every receiver in
                     // turn on this thread, so a receiver that is slow to take data delays the
                     // others.
                     for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
                        for (IssuerClient client : clients) {
                           try {
                              client.mSocket.getOutputStream().write(buffer, 0, read);
                              client.mSocket.getOutputStream().flush();
                           }
                           catch (IOException e) {
                              // A failed write to one receiver is logged, and the remaining
                              // receivers still get the chunk.
                              logStackTrace(e);
                           } //.................................................................
                        } //..................................................................
                     } //.....................................................................
                  }
                  catch (IOException e) {
                     // A read failure on the sender ends only that connection, and the loop goes
                     // back to accept the next sender.
                     logStackTrace(e);
                  }
                  finally {
                     socket.close();
                  } //..........................................................................
               } //...................................................................................

            }
            catch (SocketException e) {
               // accept throws a SocketException once terminate closes the server socket; the
               // interrupt flag, set first in terminate, keeps that expected case out of the log.
               if (!isInterrupted()) {
                  logStackTrace(e);
               } //.......................................................................................
            }
            finally {
               try { mServerSocket.close(); }
               catch (IOException e) { logStackTrace(e); }
            } //...............................................................................................

         }
         catch (Throwable t) {
            logStackTrace(t);
         } //.................................................................................................
      } //............................................................................................... run ...

      //------------------------------------------------------------------------
      private void terminate() {
      //------------------------------------------------------------------------
         try {
            // The interrupt must come before the close so the flag is already set when the blocked
            // accept fails; the close is what actually unblocks accept, because a thread blocked
            // in accept does not react to an interrupt.
            interrupt();
            mServerSocket.close();
            // If a sender is still connected, join waits until that sender closes or its read
            // fails, since closing the server socket does not close sockets it has already
            // accepted.
            join();
         }
         catch (IOException e) {
            logStackTrace(e);
         }
         catch (InterruptedException e) {
            logStackTrace(e);
         } //.............................................................................................
      } //......................................................................................... terminate ...
      //------------------------------------------------------------------------
   } //....................................................................................... AcquirerAcceptor ...

   //---------------------------------------------------------------------------
   private static class IssuerAcceptor extends Thread {
   //---------------------------------------------------------------------------
      private final ServerSocket mServerSocket;
      /**
       * Template for the receiver log files, or null when no output file was given, in which case
       * receiver data is discarded.
       */
      private final File mOutputFile;
      private final Vector<IssuerClient> mClients;

      //------------------------------------------------------------------------
      private IssuerAcceptor(int outputPort, String outputFilePath, Vector<IssuerClient> clients) throws IOException {
      //------------------------------------------------------------------------
         super("IssuerAcceptor");

         mServerSocket = new ServerSocket(outputPort);
         mOutputFile = outputFilePath == null ? null : new File(outputFilePath);
         mClients = clients;
      } //........................................................ IssuerAcceptor ...

      /* (non-Javadoc)
       * @see java.lang.Thread#run()
       */
      //------------------------------------------------------------------------
      public void run() {
      //------------------------------------------------------------------------
         try {
            try {

               while (true) {
                  // Each receiver gets its own IssuerClient thread. It is listed before it starts,
                  // so the acquirer can write to it, and its own removal at the end of run always
                  // finds it in the list.
                  final Socket socket = mServerSocket.accept();
                  final IssuerClient client = new IssuerClient(socket, mOutputFile, mClients);
                  mClients.add(client);
                  client.start();
               } //...................................................................................

            }
            catch (SocketException e) {
               // Inside run, Thread.currentThread() is this thread, so this is the same check as
               // in AcquirerAcceptor: a close caused by terminate is not logged.
               if (!Thread.currentThread().isInterrupted()) {
                  logStackTrace(e);
               } //.......................................................................................
            }
            finally {
               try { mServerSocket.close(); }
               catch (IOException e) { logStackTrace(e); }
            } //...............................................................................................

         }
         catch (Throwable t) {
            logStackTrace(t);
         } //.................................................................................................
      } //............................................................................................... run ...

      //------------------------------------------------------------------------
      private void terminate() {
      //------------------------------------------------------------------------
         try {
            // Same stop sequence as AcquirerAcceptor.terminate; the join returns quickly because
            // this loop hands each accepted socket to a client and holds none open.
            interrupt();
            mServerSocket.close();
            join();
         }
         catch (IOException e) {
            logStackTrace(e);
         }
         catch (InterruptedException e) {
            logStackTrace(e);
         } //.............................................................................................
      } //......................................................................................... terminate ...
      //------------------------------------------------------------------------
   } //....................................................................................... IssuerAcceptor ...

   //---------------------------------------------------------------------------
   private static class IssuerClient extends Thread {
   //---------------------------------------------------------------------------
      private final Socket mSocket;
      /**
       * Null means that receiver data is read and dropped.
       */
      private final File mOutputFile;
      /**
       * Shared list, used both to remove this client when it ends and as the lock for choosing an
       * output file.
       */
      private final Vector<IssuerClient> mClients;

      //------------------------------------------------------------------------
      private IssuerClient(Socket socket, File outputFile, Vector<IssuerClient> clients) {
      //------------------------------------------------------------------------
         super("IssuerClient-" + socket.getLocalPort());

         mSocket = socket;
         mOutputFile = outputFile;
         mClients = clients;
      } //.............................................................. IssuerClient ...

      /* (non-Javadoc)
       * @see java.lang.Thread#run()
       */
      //------------------------------------------------------------------------
      @Override
      public void run() {
      //------------------------------------------------------------------------
         try {
            try {
               final InputStream inputStream = new BufferedInputStream(mSocket.getInputStream());

               // The receiver's stream is drained even without a file, so the thread notices when
               // the receiver disconnects and its finally block can remove it.
               if (mOutputFile == null) {
                  final byte[] buffer = new byte[8192];
                  while (inputStream.read(buffer) != -1) {}
               }
               else {
                  OutputStream outputStream = null;
                  try {
                     // Picking the file with SysTool.getNextFreeFile and opening it both happen
                     // under the shared mClients lock, so these steps in one client thread never
                     // interleave with those of another.
                     synchronized (mClients) {
                        outputStream = new BufferedOutputStream(new FileOutputStream(SysTool.getNextFreeFile(mOutputFile)));
                     } //...................................................................................

                     final byte[] buffer = new byte[8192];
                     // Everything the receiver sends back is copied to this connection's file
                     // until the receiver closes.
                     for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
                        outputStream.write(buffer, 0, read);
                     } //.....................................................................................

                  }
                  finally {
                     if (outputStream != null) {
                        outputStream.close();
                     }
                  } //....................................................................................................

               } //........................................................................................................

            }
            finally {
               // After the close, any write the acquirer still makes to this socket fails with an
               // IOException, which it logs and skips; removal keeps this client out of the next
               // sender's copy of the list.
               mSocket.close();
               mClients.remove(this);
            } //..............................................................................................................

         }
         catch (Throwable t) {
            logStackTrace(t);
         } //........................................................................................................
      } //.................................................................................................... run ...

      //------------------------------------------------------------------------
      public void terminate() {
      //------------------------------------------------------------------------
         try {
            // An interrupt alone does not end a blocked socket read, so the thread is given up to
            // 60000 ms, one minute, to finish on its own when the receiver closes.
            interrupt();
            join(60000);
            // After the wait the socket is closed, which makes a still-blocked read throw so that
            // run reaches its finally block; the last join waits for that.
            mSocket.close();
            join();
         }
         catch (IOException e) {
            logStackTrace(e);
         }
         catch (InterruptedException e) {
            logStackTrace(e);
         } //................................................................................................
      } //............................................................................................ terminate ...
      //------------------------------------------------------------------------
   } //............................................................................................. IssuerClient ...
//------------------------------------------------------------------------------
} //................................................................... SocketSwitch ...
