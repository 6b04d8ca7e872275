/*
 * Starts the scheduler thread from an INI profile, waits for it to finish and turns the outcome
 * into an exit code: 0 after a normal finish, 2 after a configuration error or an interrupted
 * wait.
 */
package com.brirodor.server.scheduler;

import com.brirodor.shared.configuration.ConfigurationException;

/**
 *  Main entry point for the scheduler.
 */
public final class Start
{
    /**
     *  Main entry point.
     */
    public static void main(String[] pArgs)
    {
        String iniFile = Scheduler.INI_FILE_NAME;
        try {
            if ( pArgs != null ) {
                if ( pArgs.length > 1 ) {
                    throw new ConfigurationException("wrong number of parameters " + pArgs.length + ", expected 1 or 0");
                }
                for ( int i = 0 ; i < pArgs.length ; i++ ) {
                    if ( pArgs[i].charAt(0) == '-' ) switch ( pArgs[i].charAt(1) ) {
                        case 'i' :
                            // BriroDor profile INI file
                            iniFile = pArgs[i].substring(2);
                            break;
                    }
                }
            }
            Scheduler s = Scheduler.startScheduler(iniFile);
            try {
                s.join();
                System.exit(0);
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }
        } catch ( ConfigurationException e ) {
            System.err.println("failed to start Scheduler because: " + e.getMessage());
        }
        // Reached only on failure, since a normal finish has already exited with 0.
        System.exit(2);
    }
}
