package com.brirodor.server.scheduler;

/**
 *  Command to stop the scheduler.  Called by the user.
 */
public final class Stop
{
    public static void main(String[] pArgs)
    {
        System.exit(Command.execute(Stop.class, pArgs, Scheduler.STOP_SCHEDULER));
    }
}
