/*
 * Runs one thread per accepted logging socket, reading serialized LogMessage objects and passing
 * each to the local Logger until the stream fails or ends. The constructor registers the thread
 * with the shared Terminator, and the finally block of run deregisters it after closing the
 * socket. Deserialization resolves only classes that pass isAcceptedClass and refuses proxy
 * classes. terminate closes the socket to unblock the read and then joins, so it returns only
 * after run has finished its cleanup.
 */
package com.brirodor.server.logging.reporter;

import com.elsatra.common.SysTool;
import com.elsatra.terminatable.Terminatable;
import com.elsatra.terminatable.Terminator;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.LogMessage;
import com.brirodor.server.logging.Logger;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

class LoggingServerClient
    extends Thread
    implements Terminatable
{

    private static final Logger LOG = Logger.getLogger(LoggingServerClient.class);

    private final Socket mSocket;
    private final Terminator mTerminator;

    LoggingServerClient(final String name, final Socket s, final Terminator t)
    {
        super(name);
        mSocket = s;
        mTerminator = t;
        // Registering in the constructor, before start, lets terminateAll reach this thread even
        // if it has not yet begun reading.
        t.terminatable(this);
    }

    @Override
    public void run()
    {
        try
        {
            final ObjectInputStream oiStream = new ObjectInputStream(mSocket.getInputStream()) {
                @Override
                protected Class<?> resolveClass(final ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                    // Every class named in the stream is checked before it is loaded; a rejected
                    // name throws InvalidClassException, which ends the connection.
                    if(!isAcceptedClass(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "class not accepted in log stream");
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(final String[] interfaces)
                    throws IOException, ClassNotFoundException
                {
                    throw new InvalidClassException("proxy classes not accepted in log stream");
                }
            };
            // The loop has no normal exit. The client closing the stream raises EOFException, and
            // any object that is not a LogMessage raises ClassCastException; both reach the catch
            // below and are logged.
            while(true)
            {
                final LogMessage lm = (LogMessage)oiStream.readObject();
                // A null object written by the client is skipped rather than logged.
                if (lm != null)
                {
                    LOG.log(lm);
                }
            }
        }
        catch (final Throwable t)
        {
            LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(t));
        }
        finally
        {
            try { mSocket.close(); }
            catch (final IOException e) { LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(e)); }
            // Deregistration happens on every exit path, including after terminate closed the
            // socket.
            mTerminator.noLongerTerminatable(this);
        }
    }

    private static boolean isAcceptedClass(final String className)
    {
        String name = className;
        boolean isArray = false;
        while(name.startsWith("["))
        {
            name = name.substring(1);
            isArray = true;
        }
        if(isArray)
        {
            if(name.startsWith("L") && name.endsWith(";"))
                name = name.substring(1, name.length() - 1);
            else
                return name.length() == 1; // array of primitives
        }
        final int dot = name.lastIndexOf('.');
        final String pkg = (dot < 0 ? "" : name.substring(0, dot));
        return pkg.equals("java.lang")
            || pkg.equals("java.util")
            || pkg.equals("java.math")
            || name.startsWith("com.brirodor.")
            || name.startsWith("com.elsatra.");
    }

    @Override
    public void terminate()
    {
        super.interrupt();
        // an interrupt does not end the blocking read of the socket, closing it does
        try { mSocket.close(); }
        catch (final IOException e) { LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(e)); }
        try
        {
            // Waits for run to finish, so the socket is closed and deregistered before terminate
            // returns.
            join();
        }
        catch(InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
