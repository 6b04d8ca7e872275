/*
 * Client side of the scheduler control protocol, shared by the command-line entry points. It
 * resolves the scheduler's host and port, sends one request holding the given command, reads the
 * reply and maps it to a process exit code. A non-zero sub-command in the reply means success, and
 * the socket is closed on every path that opened it.
 */
package com.brirodor.server.scheduler;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.ParseException;

class Command
{
    static int execute(Class<?> pClass, String pArgs[], short pCommand)
    {
        // Stays 2 for a refused command or any exception; 0 means success and 1 means no port
        // could be found.
        int result = 2;
        System.err.println(pClass.getName() + " executing...");

        // Two or more arguments give host then port, ignoring the rest; exactly one is the port,
        // with the host on the loopback address; none or null leaves the port to the Port key of
        // the Scheduler section in scheduler.ini. For example ["srv", "4711"] gives srv:4711, and
        // ["4711"] gives loopback port 4711.
        String host = pArgs != null && pArgs.length > 1 ? pArgs[0] : "127.0.0.1"
                    , port = pArgs != null && pArgs.length >= 1 ? pArgs[pArgs.length > 1 ? 1 : 0] : null;

        if ( port == null )
        {
            try {
                port = Configuration.valueOf(new Profile("scheduler.ini"), "Scheduler").getTrimmedValue("Port");
            } catch ( ParseException e ) {
                System.err.println(pClass.getName() + "cannot load profile: " + e.getMessage());
            } catch ( IOException e ) {
                System.err.println(pClass.getName() + "cannot load profile: " + e.getMessage());
            }
        }

        if ( port != null )
        {
            Socket socket = null;
            try
            {
                socket = new Socket(host, Integer.parseInt(port));

                // Limits the wait for the reply to one minute; a timeout surfaces as an
                // IOException and leaves the result at 2.
                socket.setSoTimeout(60 * 1000);

                InputStream  input  = socket.getInputStream();
                OutputStream output = socket.getOutputStream();

                Protocol p = new Protocol();
                p.mCmd = pCommand;
                p.write(output);
                output.flush();

                p.read(input);

                if ( p.mSubCmd != 0 )
                {
                    System.err.println(pClass.getName() + " successful");
                    result = 0;
                }
                else
                {
                    System.err.println(pClass.getName() + " failed");
                }
            }
            catch ( IOException io_exc )
            {
                System.err.println(SysTool.getStackTrace(io_exc));
            }
            catch ( Throwable thr )
            {
                System.err.println(SysTool.getStackTrace(thr));
            }
            finally
            {
                try
                {
                    if ( socket != null )
                        socket.close();
                }
                catch ( IOException e )
                {
                    System.err.println(pClass.getName() + " ignoring: " + SysTool.getStackTrace(e));
                }
            }
        }
        else
        {
            System.err.println("usage: java " + pClass.getName() + " [scheduler-host] <scheduler-port>");
            result = 1;
        }
        return result;
    }
}
