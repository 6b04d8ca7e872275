package com.brirodor.server.scheduler;

/**
 *  Command to stop the server.  Called by the user.
 */
public final class StopServer
{
    public static void main(String[] pArgs)
    {
        System.exit(Command.execute(StopServer.class, pArgs, Scheduler.STOP_SERVER));
    }
}
