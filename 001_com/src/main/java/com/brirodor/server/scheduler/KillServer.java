package com.brirodor.server.scheduler;

/**
 *  Command to kill the server.  Called by the user.
 */
public final class KillServer
{
    public static void main(String[] pArgs)
    {
        System.exit(Command.execute(KillServer.class, pArgs, Scheduler.KILL_SERVER));
    }
}
