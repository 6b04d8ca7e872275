package com.brirodor.server.core;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.net.RssServerSocket;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;
import com.brirodor.shared.io.EotInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Class to receive administrative commands.
 * 
 * Class is of the singleton pattern. To start up the receiver, call {@link #startup(Profile, EventHandler)}.
 * To shut down the receiver, call {@link #shutdown()}.
 * 
 * The receiver accepts commands passed by the socket as plain string (see {@link Command})
 * and passes them to the {@link EventHandler}. The result of the handler is written back to the socket as a single byte.
 * 
 */
public final class CommandReceiver extends Thread {
	/** the logger */
    private static final Logger LOG = Logger.getLogger( CommandReceiver.class );

	/** Parameter for the EOT byte */
	private static final String CFG_EOT_BYTE = "EotByte";

	/** the commands are designed as ASCII strings, no command may be 64K or longer */
	private static final int COMMAND_MAX_LENGTH = 65536;

	/** the singleton instance of the object */
	private static CommandReceiver sInstance = null;

	/** the server socket to read information */
	private final RssServerSocket mServerSocket;
	
	/** the event handler to handle incoming data */
	private final EventHandler mEventHandler;

	/** expected EOT byte */
	private final Byte mEotByte;
	
	/** 
	 * Interface for event handlers 
	 */
	public interface EventHandler {
		/**
		 * A command was received from the system.
		 * 
		 * @param command the ASCII command passed
		 * 
		 * @return byte returned by the command processing 
		 */
		int onCommandReceived( String command );
	};

	/**
	 * Create a singleton instance of the RSS command receiver and start the receiver.
	 * If the profile contains an invalid configuration no receiver is started.
	 * 
	 * @param profile the input profile
	 * @param eventHandler the event handler
	 */
	public static synchronized void startup( Profile profile, EventHandler eventHandler ) {
		assert sInstance == null;

		try {
			Configuration cfgGeneral = Configuration.valueOf( profile, "GeneralSettings" );
			// warning if deprecated configuration is used
			if( cfgGeneral.getValue("ServerPort") != null ) {
				LOG.log( LogCode.DBG_WARN, "the parameter ServerPort in [GeneralSettings] is now deprecated. Please configure the parameter Port in [CommandReceiver] instead" );
			}
			Configuration cfgCommandReceiver = Configuration.valueOf( profile, "CommandReceiver" );
			// for backward compatibility, "ServerPort" in previous versions was specified in the [GeneralSettings] section - check this as well
			final int port = cfgCommandReceiver.getValue( "Port", cfgGeneral.getValue( "ServerPort", 0 ) );
			if( port > 0 ) {
				sInstance = new CommandReceiver( cfgCommandReceiver, port, eventHandler );
			    LOG.log( LogCode.SYS_0031, port );
			}
		}
		catch( ConfigurationException e ) {
			LOG.log( LogCode.SYS_0032, e.getMessage() );
		}
	}

	/**
	 * Shut down the RSS command receiver (blocking).
	 */
	public static synchronized void shutdown() {
		if( sInstance != null ) {
			sInstance.terminate();
			sInstance = null;
		}
	}
	
	/**
	 * Create the singleton instance.
	 * 
	 * @param cfg the configuration of the receiver
	 * @param port the port number where this receiver listens on
	 * @param eventHandler the event handler to pass commands to
	 * @throws ConfigurationException if something is wrong with the configuration
	 */
	private CommandReceiver( Configuration cfg, int port, EventHandler eventHandler ) throws ConfigurationException {
		super( "CommandReceiver:" + port );
		mServerSocket = new RssServerSocket( cfg, port );
		mEventHandler = eventHandler;
		mEotByte = ( cfg.getTrimmedValue( CFG_EOT_BYTE ) == null ? null : cfg.getValue( CFG_EOT_BYTE, (byte)0 ) );
		start();
	}
	
	@Override
	public void run() {
		try {
			while( true ) {
				try {
					// loop through waiting for connections
					Socket requester = mServerSocket.accept();
					try {
						// important: if no EOT byte was configured do not install an EotInputStream (even if EOT = 0)
						final String command = readCommand( (mEotByte == null ? requester.getInputStream() : new EotInputStream( requester.getInputStream(), mEotByte ) ) );				

						final int retval = mEventHandler.onCommandReceived( command );
						final OutputStream out = requester.getOutputStream();
						out.write( retval );					
					}
					catch( IOException e ) {
						LOG.log( LogCode.SRV_0032, getName(), requester.getInetAddress().getHostName(), SysTool.getMessageOrStackTrace(e) );
					}
					catch( Throwable t ) {
						// catch everything to keep the receiver running
						LOG.log( LogCode.SRV_0032, getName(), requester.getInetAddress().getHostName(), SysTool.getStackTrace(t) );
					}
					finally {
						requester.close();
						requester = null;
					}
				}
				catch( SocketException e ) {
					// thrown e.g. when the server socket is closed on shutdown
					if( Thread.interrupted() ) {
						throw new InterruptedException();
					}
					LOG.log( LogCode.SRV_0033, getName(), SysTool.getMessageOrStackTrace(e) );
				}
				catch( IOException e ) {
					LOG.log( LogCode.SRV_0033, getName(), SysTool.getMessageOrStackTrace(e) );
				}
			}
		}
		catch( InterruptedException e ) {
			// leave - receiver is stopping
		}
		finally {
			try {
				mServerSocket.close();
			}
			catch( IOException e ) {
				LOG.log( LogCode.SRV_0033, getName(), SysTool.getMessageOrStackTrace(e) );
			}
		}
	}
	
	/**
	 * Read the information from the stream
	 * 
	 * @param stream the stream to read from
	 * @return the output information read from the stream
	 * @throws IOException if there was a read error or the command is too long
	 */
	private String readCommand( InputStream stream ) throws IOException {
		// maximum length of command = COMMAND_MAX_LENGTH
		final byte[] buffer = new byte[COMMAND_MAX_LENGTH];
		int off = 0;

		// command ends when a non-buffered read returns EOF (-1)
		while( off < COMMAND_MAX_LENGTH ) {
			final int len = stream.read( buffer, off, COMMAND_MAX_LENGTH - off );
			if( len == -1 ) {
				break;
			}
			off += len;
		}
		// did the read lead to a buffer overflow (suspicious message size)?
		if( off == COMMAND_MAX_LENGTH ) {
			throw new IOException( "invalid command: " + new String(buffer, 0, 100, "UTF-8") + "..." );
		}
		
		return new String( buffer, 0, off, "UTF-8" );
	}

	/**
	 * Terminate the receiver
	 */
	private synchronized void terminate() {
	    interrupt();
	    try {
	        // this way the server socket is closed immediately
	        mServerSocket.close();
            // and we wait until the thread is finished
	    	join();
	    }
	    catch( InterruptedException e ) {
	    	throw new RuntimeException( e );
	    }
		catch( IOException e ) {
			LOG.log( LogCode.SRV_0033, getName(), SysTool.getMessageOrStackTrace(e) );
		}
	}
}
