/*
 * Serves one client connection on its own thread. run repeatedly calls processMsg, which reads one
 * protocol message, checks its version, unpacks the zipped request.xml and either logs the user in
 * or routes the request to a command object found in CommandStore. sendResponse then packs the
 * command XML, the context's messages and its files into a zipped reply with the same package id.
 * A single SessionContext is kept across all messages of the connection and holds the logged-in
 * user, language, tenant and location. The constructor registers the session with the Terminator,
 * and run unregisters it when the loop ends.
 */
package com.brirodor.server.rsc;

import com.elsatra.common.CRC32FilterOutputStream;
import com.elsatra.common.SysTool;
import com.elsatra.terminatable.Terminatable;
import com.elsatra.terminatable.Terminator;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.server.rsc.command.core.CommandEntry;
import com.brirodor.server.rsc.command.core.CommandObject;
import com.brirodor.server.rsc.command.core.CommandStore;
import com.brirodor.server.rsc.command.user.Login;
import com.brirodor.server.rsc.context.SessionContext;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.server.rsc.core.MessageType;
import com.brirodor.server.rsc.core.XmlGlobals;
import com.brirodor.server.rsc.core.XmlParser;
import com.brirodor.server.rsc.language.ComplexMessageException;
import com.brirodor.server.rsc.language.Language;
import com.brirodor.server.rsc.protocol.Protocol;
import com.brirodor.server.rsc.protocol.ProtocolException;
import com.brirodor.server.rsc.protocol.ProtocolSizeException;
import com.brirodor.server.rsc.protocol.ProtocolType;
import com.brirodor.server.rsc.user.UserManagement;
import com.brirodor.shared.compression.ByteFile;
import com.brirodor.shared.compression.TransportFile;
import com.brirodor.shared.compression.Unzip;
import com.brirodor.shared.compression.Zip;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import javax.xml.parsers.ParserConfigurationException;

public class Session extends Thread implements Terminatable {
	private static final Logger	LOG  						 = Logger.getLogger(Session.class);
	
	/**
	 * Entry names inside the zip archives: the incoming request must be named REQUEST, and command
	 * XML is sent back under RESPONSE.
	 */
	public static final String REQUEST	= "request.xml";
	public static final String RESPONSE	= "response.xml";
	
    /**
     * Client protocol versions 2 to 3 inclusive are accepted by checkProtocolVersion.
     */
    private static final int MIN_PROTOCOL_VERSION = 2;
    private static final int MAX_PROTOCOL_VERSION = 3;
    
	/**
	 * Markers hidePassword uses to find password values in CDATA sections before a request is
	 * written to the trace log.
	 */
	private static final String PASSWORD_POSTFIX	= "Password>";
	private static final String CDATA_PREFIX		= "<![CDATA["; 
	private static final String CDATA_POSTFIX		= "]]>"; 
	/**
	 * Charset for all conversions between text and bytes, both for incoming parts and for outgoing
	 * files.
	 */
	private static final String ENCODING			= "UTF-8";
	
	private final SessionContext mContext;
	private final XmlParser 		 mXmlParser;

	private final Socket				 mSocket;
	private final InputStream		 mInputStream;
	private final OutputStream		 mOutputStream;
	private final Terminator		 mTerminator;
	
	/**
	 * Package id of the last message read successfully. Responses echo it, including error
	 * responses when a later read fails before a new id is known.
	 */
	private int mPackageId = 0;
	
	public Session(Terminator terminator, Socket socket) throws IOException, ParserConfigurationException {
		this(terminator, socket, socket.getInputStream(), socket.getOutputStream());
	}
	
	/**
	 * Stream-only variant with no socket, so run and terminate have no socket to close.
	 */
	public Session(Terminator terminator, InputStream inputStream, OutputStream outputStream) throws IOException, ParserConfigurationException {
		this(terminator, null, inputStream, outputStream);
	}
	
	private Session(Terminator terminator, Socket socket, InputStream inputStream, OutputStream outputStream) throws IOException, ParserConfigurationException {
		super("Session");
		
		if ((inputStream == null) || (outputStream == null)) {
			throw new IOException("invalid i/o streams");
		}

		mContext 		    = new SessionContext();
		mXmlParser 		 = new XmlParser();
		mSocket			 = socket;
		mInputStream	 = inputStream;
		mOutputStream	 = outputStream;
		mTerminator 	  = terminator;
		// Registration lets the Terminator call terminate; run calls noLongerTerminatable as its
		// last step.
		mTerminator.terminatable(this);
	}
	
	/***********************************************************************************************************/
	/***********************************************************************************************************/
	/***                                                                                                     ***/
	/***                     Public methods                                                                  ***/
	/***                                                                                                     ***/
	/***********************************************************************************************************/
	/***********************************************************************************************************/

	public void run() {
		// The loop has no normal exit; the session ends only when processMsg throws. The catch
		// clauses pick how that end is logged.
		try {
			while (true) {
				processMsg();				
			}
		}
		catch (InterruptedIOException ex) {
			// A read timeout ends the session with an info log naming the user.
			LOG.log(LogCode.DBG_INFO, "Session for user '" + mContext.getUsername() + "' timed out");
		}
		catch (EOFException ex) {
		}
		catch (SocketException ex) {
			// Thread.interrupted() is true when terminate interrupted this thread before closing
			// the socket, so the expected socket error from a shutdown is not logged as fatal.
			if (!interrupted()) {
				LOG.log(LogCode.DBG_FATAL, "Connection problems between RS-Server and RS-Client: " + SysTool.getMessageOrStackTrace(ex));
			}
		}
		catch (Throwable ex) {
			// Any other failure, including an IOException from an invalid request.xml or a
			// RuntimeException from sendResponse, ends the session here.
			LOG.log(LogCode.DBG_FATAL, SysTool.getStackTrace(ex));
		}
		
		if (mSocket != null) {
			try {
				mSocket.close();
			}
			catch (IOException ex) {
				LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(ex));
			}
		}
		
		// A user set in the context means a login succeeded, so the logout is logged.
		if (mContext.getUser() != null) {
			LOG.log(LogCode.USR_0002, mContext.getUsername());
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.log(LogCode.DBG_DEBUG, "connection closed");
		}
		
		mTerminator.noLongerTerminatable(this);
	}
	
	/***********************************************************************************************************/
	/***********************************************************************************************************/
	/***                                                                                                     ***/
	/***                     Private methods                                                                 ***/
	/***                                                                                                     ***/
	/***********************************************************************************************************/
	/***********************************************************************************************************/

	private void processMsg() throws IOException {		
		try {
			// Reads one whole message; size and format problems arrive as ProtocolSizeException or
			// ProtocolException and are answered in the catch blocks below instead of ending the
			// session.
			Protocol protocol = Protocol.read(mInputStream);
			
			mPackageId = protocol.getPackageId();
	        // The client version is stored before the check, so even the error response for an
	        // unsupported version is written with the client's version.
	        mContext.setClientProtocolVersion(protocol.getProtocolVersion());

            checkProtocolVersion(protocol);
	
			int count = protocol.getDataCount();
			
			// A message with no data parts gets no response at all.
			if (count > 0) {
				List list = new ArrayList();
				boolean xmlOnly = true;
				
				for (int idx = 0; idx < count; idx++) {
					ProtocolType type = protocol.getType(idx);
					byte[] data = protocol.getData(idx);
					
					// Parts with null data are skipped. XML parts are parsed, TXT parts kept as
					// strings, and all other parts kept as raw bytes.
					if (data != null) {
						switch (type) {
							case XML: {
								list.add(mXmlParser.parse(new String(data, ENCODING)));
								break;
							}
							case TXT: {
								list.add(new String(data, ENCODING));
								break;
							}
							default: {
								// The first ZIP part goes to index 0, where the request is read
								// from; later ZIP parts are appended like other binary data.
								if (xmlOnly && (type == ProtocolType.ZIP)) {
									xmlOnly = false;
									list.add(0, data);							
								}
								else {
									list.add(data);
								}								
							}
						}
					}
				}	
				
				count = list.size();
	
				// Only a message containing a ZIP part is processed further; without one no
				// response is sent.
				if (!xmlOnly) {
					// Get files from byte data
					ByteFile[] byteFiles = Unzip.getByteFiles((byte[])list.get(0));
					
					// get request to start it
					ByteFile byteFile = ByteFile.get(byteFiles, REQUEST);
					// Besides request.xml, the unzipped files are passed as byteFiles to
					// processCommand, which is how uploads reach the command objects.
					if (byteFile != null) {
						String text = byteFile.getString();
						CmdEntry cmdRequest;
						try {
							cmdRequest = mXmlParser.parse(text);
						}
						catch (IOException ex) {
							// An invalid request.xml gets a fatal message response, and the
							// exception is then rethrown, which ends the session.
							mContext.addFatal("SrvInvalidXml", "Invalid xml data struct");
							sendResponse(mOutputStream, mPackageId, mContext, null);
							throw ex;
						}
						
						String cmdName = cmdRequest.getName();
						
						// passwdChange only decides whether the trace log masks passwords; it
						// covers a Login request and a Command whose Id refers to the Change
						// Password command. A non-numeric Id just leaves it false.
						boolean passwdChange = cmdName.equals("Login");
						if (!passwdChange && cmdName.equals("Command")) {
							try {
								CommandEntry cmd = CommandStore.get(Integer.parseInt(cmdRequest.getProperty("Id")));
								if (cmd != null) {
									passwdChange = cmd.mCommandObject.getType(mContext).equals("Change Password");
								}
							}
							catch (NumberFormatException ignore) {								
							}
						}
						
						if (LOG.isTraceEnabled()) {
							LOG.log(LogCode.DBG_TRACE, passwdChange ? hidePassword(text) : text);
						}
						
						LOG.log(LogCode.DBG_INFO, "receiving request: " + cmdName);
						
						String tmpStr = cmdRequest.getProperty("Language");
						if (tmpStr != null) {
							// A Language property changes the context language for this and later
							// responses.
							mContext.mLang = Language.forName(tmpStr);
						}
						
						// Login is the only request handled without a logged-in user.
						if (cmdName.equals("Login")) {
							String commands = null;
							Login login = null;
							
							try {
								login = new Login(cmdRequest);
                                
                                // only no or plain encryption is accepted, otherwise we abort
                                if ((login.getCryptType() != null) && (!login.getCryptType().equalsIgnoreCase("Plain"))) {
                                    // A crypt type other than none or Plain is rejected before any
                                    // password check and is reported like a failed login.
                                    throw new ComplexMessageException("SrvLoginFailed", "Login failed: invalid encryption algorithm '" + login.getCryptType() + "'");
                                }
								mContext.setUser(UserManagement.login(login.getLoginname(), login.getPassword()));
								
								// An expired user is logged in but gets only a warning and no
								// command list, so the client has to change the password first;
								// Change Password stays reachable because the user is set.
								if (mContext.getUser().isExpired()) {
									LOG.log(LogCode.USR_0006, mContext.getUsername());
									mContext.addWarning("UsrChangePassword", "change password");
								}
								else {
									LOG.log(LogCode.USR_0001, mContext.getUsername());
									commands = CommandStore.getCommands(mContext, XmlGlobals.IND1);
								}
							}
							catch (ComplexMessageException ex) {
								// login is still null when the Login constructor itself threw, so
								// no login name is available for the failure log.
								if (login != null) {
									LOG.log(LogCode.USR_0003, login.getLoginname());
								}

								mContext.addError(ex.getId(), ex.getMessage());
							}
							
							// commands is still null on failure or expiry, and getCommandsXml is
							// called with that null.
							sendResponse(mOutputStream, mPackageId, mContext, getCommands(commands));
						}
						else if (mContext.getUser() != null) {
							String commands = null;
							
							// A logged-in client can ask for its command list again without
							// logging in.
							if (cmdName.equals("CommandRequest")) {
								commands = getCommands(null);
							}
							else if (cmdName.equals("Command")) {
								try {
									// A null entry is answered with a missing rights error. A
									// non-numeric Id is only written to the debug log, and the
									// response then carries no command XML.
									CommandEntry cmd = CommandStore.get(Integer.parseInt(cmdRequest.getProperty("Id")));
									
									if (cmd != null) {
										CommandObject cmdObj = cmd.mCommandObject;
										LOG.log(LogCode.DBG_INFO, "command " + cmd.mName);
										
										// Change Password receives the whole request, not just its
										// Item child.
										if (cmdObj.getType(mContext).equals("Change Password")) {
											// calls the hidden command object "Change Password" correct as part of the login sequence
											commands = cmdObj.processCommand(mContext, null, cmdRequest, byteFiles);
										}
										else if (cmdObj.getType(mContext).equals(CommandObject.PROJECT_ZIP)) {
                                            // the context is related to the corresponding tenant of the user
											mContext.setTenant(mContext.getUser().getTenant());
											// PROJECT_ZIP commands get the Item child and the
											// uploaded files, after the context is switched to the
											// user's tenant.
											CmdEntry item = cmdRequest.getChild("Item");
											commands = cmdObj.processCommand(mContext, null, item, byteFiles);
										}
										else {
											// Any other command returns its list view, and the
											// context remembers it as the current location.
											commands = cmdObj.getList(mContext);
											mContext.setLocation(cmdObj);
										}
									}
									else {
										mContext.addError("SrvOperationFailed", "Operation failed - missing rights");
									}
								}
								catch (NumberFormatException ex) {
									if (LOG.isDebugEnabled()) {
										LOG.log(LogCode.DBG_DEBUG, SysTool.getStackTrace(ex));
									}
								}
							}
							else if (cmdName.equals("Close")) {
								try {
									CommandEntry cmd = CommandStore.get(Integer.parseInt(cmdRequest.getProperty("Id")));
									if (cmd != null) {
										CommandObject cmdObj = cmd.mCommandObject;
										LOG.log(LogCode.DBG_INFO, "close " + cmd.mName);
										cmdObj.closeCommand(mContext);
									}	
									else {
										mContext.addError("SrvOperationFailed", "close failed");
									}
								}
								catch (NumberFormatException ex) {
									if (LOG.isDebugEnabled()) {
										LOG.log(LogCode.DBG_DEBUG, SysTool.getStackTrace(ex));
									}
								}
							}
							else {
								// Any other request name is treated as the name of a command. A
								// name that is not found sends a response with no command XML and
								// no added error.
								CommandEntry cmd = CommandStore.get(cmdName);
								
								if (cmd != null) {
									CmdEntry command = cmdRequest.getChild("Command");
									String id = (command == null) ? null : command.getProperty("Id");
									CmdEntry item = cmdRequest.getChild("Item");
									commands = cmd.mCommandObject.processCommand(mContext, id, item, byteFiles);
								}
							}

							sendResponse(mOutputStream, mPackageId, mContext, commands);
						}
						else {
							// Every request other than Login is refused until a login succeeds.
							mContext.addError("SrvOperationFailed", "Operation failed - not logged in");
							sendResponse(mOutputStream, mPackageId, mContext, null);
						}
					}
					else {
						mContext.addError("SrvInvalidXml", "Missing request data");
						sendResponse(mOutputStream, mPackageId, mContext, null);
					}
				}
			}
		}
		catch (ProtocolSizeException ex) {
         final String str = ex.getMessage();
         LOG.log(LogCode.SRV_0014, (str == null) ? SysTool.getStackTrace(ex) : str);
         // Tells the client the size limit; the session keeps running and reads the next message.
         mContext.addError("CfgSkipMessage", "The transferred message is too large (max. ${1} bytes).", Protocol.getMaxTransferSize());
         // When the exception has no package id (-1), the id of the last message read successfully
         // is used.
         sendResponse(mOutputStream, (ex.getPackageId() == -1) ? mPackageId : ex.getPackageId(), mContext, null);
		}
		catch (ProtocolException ex) {
         final String str = (ex.getMessage() == null) ? SysTool.getStackTrace(ex) : ex.getMessage();
         LOG.log(LogCode.SRV_0015, str);
         // Protocol errors, including an unsupported version, reach the client as an info message
         // and the session continues.
         mContext.addInfo(null, str);
         sendResponse(mOutputStream, mPackageId, mContext, null);
		}
	}
	
	/**
	 * Wraps an optional command XML fragment in the command list XML of CommandStore for this
	 * session's context.
	 */
	private String getCommands(String commands) {
		return CommandStore.getCommandsXml(mContext, commands);
	}
	
	/**
	 * Send a response to the client.
	 * 
	 * @param outputStream	The output stream to write the messages to
	 * @param packageId	The package id of the response
	 * @param context	The session context
	 * @param commands	A String representation of a valid XML tree or null
	 * 
	 * @return	true if a message could be sent to the client, else false.
	 */
	private boolean sendResponse(OutputStream outputStream, int packageId, SessionContext context, String commands) {
		// files collects everything sent in memory; transport files that are too large are zipped
		// separately below.
		ByteFile[] files = null;
		ByteFile[] byteFiles = context.getByteFiles(true);
		TransportFile[] transportFiles = context.getFiles(true);
		Map messages = context.getMessages();

		// count is the number of file slots: one for commands, one for each non-null message, byte
		// file and, when they fit, transport file. Example: commands, two messages, one byte file
		// and two small transport files give 6.
		int count = (commands == null) ? 0 : 1;
		
		for (Object object : messages.values()) {
			String message = (String)object;
			if (message != null) {
				count++;
			}
		}
		
		if (byteFiles != null) {
			for (ByteFile byteFile : byteFiles) {
				if (byteFile != null) {
					count++;
				}
			}
		}
		
		boolean fitsInMemory = false;
		
		if (transportFiles != null) {
			// Calculate whether all transport files fit in memory or need to be streamed
			long totalSize = 0;
			for (int i=0; i<transportFiles.length; i++) {
				totalSize += transportFiles[i].length();
			}
			
			// Transport files are sent in memory only if their combined length is no more than
			// Protocol.getMaxTransferSize().
			fitsInMemory = (totalSize <= Protocol.getMaxTransferSize());
			
			if (fitsInMemory) {
				for (int i=0; i<transportFiles.length; i++) {
					count += (transportFiles[i] == null) ? 0 : 1;
				}
			}
		}
		
		if (count > 0) {
			int size = 0;
			files = new ByteFile[count];
			
			if (commands != null) {
				ByteFile byteFile = null;
				
				try {
					byteFile = new ByteFile(RESPONSE, commands.getBytes(ENCODING));
				}
				catch (UnsupportedEncodingException ex) {
					LOG.log(LogCode.DBG_FATAL, "Unknown charset: " + ENCODING + '\n' + SysTool.getStackTrace(ex));
				}

				if (LOG.isTraceEnabled()) {
					LOG.log(LogCode.DBG_TRACE, commands);
					LOG.log(LogCode.DBG_TRACE, "Using charset: " + ENCODING);
				}
				
				// A slot stays null when an encoding fails, and such slots are logged as empty
				// file.
				files[size] = byteFile;
				size++;															
			}
			
			for (Map.Entry entry : (Set<Map.Entry>)messages.entrySet()) {
				// Messages of a type without a file name in name4Type are left out.
				String name = name4Type((MessageType)entry.getKey());
				String message = (String)entry.getValue();
				
				if ((name != null) && (message != null)) {
					try {
						files[size] = new ByteFile(name, message.getBytes(ENCODING));
					}
					catch (UnsupportedEncodingException ex) {
						LOG.log(LogCode.DBG_FATAL, "Unknown charset\n" + SysTool.getStackTrace(ex));
					}
					
					size++;
				}
			}
			
			if (byteFiles != null) {
				for (int i=0; i<byteFiles.length; i++) {
					// size < count keeps the copy loops inside the array sized by the counting
					// pass above.
					if (size < count) {
						if (byteFiles[i] != null) {
							files[size] = byteFiles[i];
							size++;
						}
					}
				}
			}
			
			if (fitsInMemory) {
				for (int i=0; i<transportFiles.length; i++) {
					if (size < count) {
						if (transportFiles[i] != null) {
							files[size] = transportFiles[i].toByteFile();
							if (files[size] != null) {
								size++;
							}
						}
					}
				}
				
				// Clearing transportFiles sends everything as one in-memory zip and leaves only
				// too-large files on the separate path.
				transportFiles = null;
			}
		}

		boolean result = false;
		
		try {
			Protocol protocol = new Protocol(packageId, mContext.getClientProtocolVersion());
			
			// streaming of transport files has the highest priority, as these may be large.
			// otherwise if files are set, then archive them
			if (transportFiles != null) {
				CRC32 crc = new CRC32();
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				// Large transport files are zipped together with files into a buffer while a CRC32
				// is computed. The ZIP part header carries the checksum with null data, and the
				// bytes follow as a separate part.
				Zip.dump(files, transportFiles, new CRC32FilterOutputStream(byteStream, crc));
				protocol.addData(ProtocolType.ZIP, null, crc.getValue());
				protocol.addData(byteStream.toByteArray());
			}
			else if (files != null) {
				protocol.addData(ProtocolType.ZIP, Zip.get(files));
			}
			
			// With no files the protocol is still written with no data parts, so every handled
			// request gets a reply with its package id.
			protocol.write(outputStream);
			result = true;
		}
		catch (ProtocolException ex) {
			// A ProtocolException here is rethrown unchecked and ends the session in run; other
			// failures are only logged, and the method returns false.
			throw new RuntimeException(ex);
		}
		catch (Throwable ex) {
			LOG.log(LogCode.DBG_ERROR, "Sending response failed: " + SysTool.getStackTrace(ex));
			return false;
		}
		
		// Logs the name of each file sent, or empty response when nothing was attached.
		StringBuffer buffer = new StringBuffer();
        
		if (files != null) {
			for (ByteFile byteFile : files) {
				if (buffer.length() > 0) {
					buffer.append("\n");
				}
				
				buffer.append("    ==> ");
				
				if (byteFile != null) {
					buffer.append("sending: ").append(byteFile.getName());
				}
				else {
					buffer.append("empty file");
				}
			}
		}

		if (transportFiles != null) {
			for (TransportFile transportFile : transportFiles) {
				if (buffer.length() > 0) {
					buffer.append("\n");
				}
				
				buffer.append("    ==> ");
				
				if (transportFile != null) {
					buffer.append("sending: ").append(transportFile.getName());
				}
				else {
					buffer.append("empty file");
				}
			}
		}
		
		LOG.log(LogCode.DBG_INFO, (buffer.length() <= 0) ? "    ==> empty response" : buffer.toString());
		
		return result;
	}

	/**
	 * Interrupts first so run can tell a shutdown from a connection failure, then closes the
	 * socket to unblock a pending read, and waits until run has finished and unregistered.
	 */
	public void terminate() {
		interrupt();
		
		try { 
			if (mSocket != null) {
				mSocket.close();
			}
			// Without a socket, join waits until the blocking read on the streams returns or
			// fails.
			join();
		}
		catch (IOException ex) {
			LOG.log(LogCode.DBG_ERROR, SysTool.getStackTrace(ex));
		}
		catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Replaces each CDATA value that follows a tag ending in Password> with eight asterisks, but
	 * only when another such tag comes after it. Example: <Password><![CDATA[abc]]></Password>
	 * becomes <Password>********</Password>. Any exception returns the request unchanged, since
	 * request is assigned only at the end.
	 */
	private String hidePassword(String request) {
		try {
			String tmp = request;
			int pos = 0;
			int len = tmp.length();
			
			while ((pos >= 0) && (pos < len)) {
				pos = tmp.indexOf(PASSWORD_POSTFIX, pos);
				if (pos > 0) {
					pos += PASSWORD_POSTFIX.length();

					// search for next char which is non-blank
					while ((pos < len) && Character.isWhitespace(tmp.charAt(pos))) {
						pos++;
					}
				
					if (pos < len) {
						int from = tmp.indexOf(CDATA_PREFIX, pos);
						// The value is masked only when a CDATA end follows the CDATA start;
						// otherwise pos becomes -1 and the scan stops.
						int to = tmp.indexOf(CDATA_POSTFIX, from);
						
						if (to > from) {
							pos = tmp.indexOf(PASSWORD_POSTFIX, to);
							if (pos >= 0) {
								tmp = tmp.substring(0, from) + "********" + tmp.substring(to + CDATA_POSTFIX.length());
								len = tmp.length();
							}
						}
						else {
							pos = -1;
						}
					}
				}
			}
			
			request = tmp;
		}
		catch (Throwable t) {
		}
		
		return request;
	}
	
	/**
	 * Maps a message type to its file name in the response zip; any other type returns null, and
	 * its messages are not sent.
	 */
	private static String name4Type(MessageType type) {
		switch (type) {
			case INFO: {
				return "info.txt";
			}
			case WARNING: {
				return "warning.txt";
			}
			case ERROR: {
				return "error.txt";
			}
			case FATAL: {
				return "fatal.txt";
			}
			case DEBUG: {
				return "debug.txt";
			}
			default: {
			}
		}
		
		return null;
	}
	
	/**
	 * Check whether the protocol version is in the valid range.
	 * 
	 * @param protocol	The protocol to check
	 * 
	 * @throws ProtocolException	If the protocol version is not valid
	 * 
	 */
    public static void checkProtocolVersion(Protocol protocol) throws ProtocolException {
    	// Example: version 1 or 4 is rejected. Version 2 is accepted but logged as old unless the
    	// session context is lenient, and version 3 passes silently.
    	int protocolVersion = protocol.getProtocolVersion();
		if (protocolVersion < MIN_PROTOCOL_VERSION) {
			throw new ProtocolException(
				"The BriroDor-Client is using a communication protocol '" + protocolVersion +
				"' which is no longer supported by BriroDor-Server. At least communication protocol '" +
				MIN_PROTOCOL_VERSION + "' is required.");
		}
      
		if (protocolVersion > MAX_PROTOCOL_VERSION) {
			throw new ProtocolException(
				"The BriroDor-Client is using a newer communication protocol '" + protocolVersion +
				"' than BriroDor-Server '" + MAX_PROTOCOL_VERSION + "'.");
		}

		if (!SessionContext.isLenientOnProtocolVersion()) {
			if (protocolVersion < MAX_PROTOCOL_VERSION) {
				LOG.log(LogCode.SYS_0001_WARN, "The BriroDor-Client is using an old communication protocol '" + protocolVersion + "', BriroDor-Server uses '" + MAX_PROTOCOL_VERSION + "'.");
			}
		}
	}
}
