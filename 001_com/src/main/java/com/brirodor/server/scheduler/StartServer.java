package com.brirodor.server.scheduler;

/**
 *  Command to start the server.  Called by the user.
 */
public final class StartServer
{
    public static void main(String[] pArgs)
    {
        System.exit(Command.execute(StartServer.class, pArgs, Scheduler.START_SERVER));
    }
}
