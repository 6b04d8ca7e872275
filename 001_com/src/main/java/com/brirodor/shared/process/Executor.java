package com.brirodor.shared.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Holds only the most recent process. Each execute replaces it, so waitFor and kill act on the
 * last command started.
 */
public class Executor {

	/***************************************************************
	 * 
	 * 						Construction
	 * 
	 ***************************************************************/
	
	/**
	 * The name of this executor object, used for naming the output stream threads
	 */
	private final String mName;
	
	/**
	 * The process of the last executed command
	 */
	private Process mProcess;
	
	/**
	 * Constructor
	 * @param name Name of this executor object / parent thread, used for naming the output stream threads
	 */
	public Executor(String name) {
		mName = name;
	}

	/***************************************************************
	 * 
	 * 						Accessors
	 * 
	 ***************************************************************/
	
	/**
	 * Returns the name of this executor object
	 */
	public String getName() {
		return mName;
	}
	
	/***************************************************************
	 * 
	 * 							Methods
	 * 
	 ***************************************************************/

	/**
	 * Executes a given command as a <i>new</i> process and redirects its standard output and error output
	 * to stdout and stderr.
	 * @param cmd Command to execute as new process
	 * @throws IOException In case of IO problems
	 */
	public void execute(String cmd) throws IOException {
		execute(cmd, System.out, System.err);
	}
	
	/**
	 * Executes a given command as a <i>new</i> process and redirects its standard output and error output
	 * to the given printstreams.
	 * @param cmd Command to execute as a new process
	 * @param out Output stream for the process
	 * @param err Error stream for the process
	 * @throws IOException In case of IO problems
	 */
	public void execute(String cmd, PrintStream out, PrintStream err) throws IOException {
		// Runtime.exec splits the command string on whitespace, keeps the inherited environment
		// (null) and runs in the JVM's working directory. Both output pipes are drained on their
		// own threads, because a process blocks once a pipe it writes to is full.
		mProcess = Runtime.getRuntime().exec(cmd, null, new File(System.getProperty("user.dir")));
		
		// Start input stream thread
		new Thread(new StreamReader(mProcess.getInputStream(), out), mName + "-command-stdout").start();
		
		// Start error stream thread
		new Thread(new StreamReader(mProcess.getErrorStream(), err), mName + "-command-stderr").start();
	}
	
	/**
	 * Waits for the process, that has been started with {@link #execute(String)} or {@link #execute(String, PrintStream, PrintStream)},
	 * to finish. If interrupted during wait, a process destroy will be issued.
	 * @return the process' exit value - only if the wait was interrupted before the process
	 * finished, "-1" is returned.
	 */
	public int waitFor() {
		try {
			// Returns once the process exits. The reader threads may still be printing after this
			// returns.
			return mProcess.waitFor();
			
		} catch (InterruptedException e) {
			// An interrupt destroys the process, and -1 then stands for the interrupt, not for an
			// exit code.
			mProcess.destroy();
			return -1;
		}
	}
	
	/**
	 * Kills the process, that has been started with {@link #execute(String)} or {@link #execute(String, PrintStream, PrintStream)}.
	 */
	public void kill() {
		// Calling kill or waitFor before any execute throws NullPointerException, since mProcess
		// is still null then.
		mProcess.destroy();
	}
	
	/***************************************************************
	 * 
	 * 					Inner classes
	 * 
	 ***************************************************************/
	
	/**
	 * Runnable implementation to read an input stream and print out the content line by line.
	 */
    private final static class StreamReader implements Runnable {
    	
    	/***************************************************************
    	 * 
    	 * 						Construction
    	 * 
    	 ***************************************************************/
        private final InputStream mIn;
        private final PrintStream mOut;

        /**
         * Constructor
         * @param in InputStream to read from
         * @param out PrintStream to write to
         */
        private StreamReader(InputStream in, PrintStream out) {
            mIn = in;
            mOut = out;
        }

    	/***************************************************************
    	 * 
    	 * 						Methods to be implemented
    	 * 
    	 ***************************************************************/
        @Override
        public void run() {
            // Decodes the process output with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(mIn));
            String line;
            try {
                while((line = reader.readLine()) != null) {
                    mOut.println(line);
                }
            } catch (IOException e) {
            	// Print stack trace to out stream 
                e.printStackTrace(mOut);
            } finally {
                // Runs even after a read error, so the last lines reach the target. The target
                // stream itself is never closed here.
                mOut.flush();
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace(mOut);
                }
            }
        }
    	
    }
	
}
