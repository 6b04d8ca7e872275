package com.brirodor.shared.process;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OutputStream Slurper running as Thread for clearing input and output streams of a process.
 */
public class Slurper extends Thread {
	
	/***************************************************************
	 * 
	 * 					Construction
	 * 
	 ***************************************************************/
	
	/**
	 * Reference to the streams of the running process
	 */
	private final InputStream in;
	private final OutputStream out;

	/**
	 * Constructor.
	 * @param in InputStream of the running process (i.e. {@link Process#getErrorStream()})
	 * @param out OutputStream to direct commands of the running process to (i.e. {@link System#out})
	 */
	public Slurper(InputStream in, OutputStream out) {
		// All slurper threads share this name.
		super("Process-StreamSlurper");
		this.in = in;
		this.out = out;
	}
	
	/***************************************************************
	 * 
	 * 						Methods
	 * 
	 ***************************************************************/
	
	public void run() {
		// Copies raw bytes unchanged, in chunks of up to 1000 bytes, until the process closes its
		// stream. out is never flushed or closed here.
		BufferedInputStream bin = new BufferedInputStream(in);

		int bytes;
		byte buffer[] = new byte[1000];
		try {
			while ((bytes = bin.read(buffer)) != -1) {
				// With slurp, both threads write to the same out, so chunks from output and error
				// may interleave.
				out.write(buffer, 0, bytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Attaches two Slurpers (Threads) to the Process to get it it's streams flushed. Output
	 * and Error streams are directed to the given OutputStream.
	 * 
	 * @param process  Process which streams need to get flushed.
	 * @param out      OutputStream which shall receive the process output and error stream.
	 */
	public static void slurp(Process process, OutputStream out) {
		// Error stream watcher (System.err)
		new Slurper(process.getErrorStream(), out).start();

		// Output stream watcher (System.out)
		new Slurper(process.getInputStream(), out).start();
	}
	
}
