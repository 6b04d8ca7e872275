package com.brirodor.server.cluster;

import com.elsatra.common.SysTool;
import com.brirodor.server.core.Command;
import com.brirodor.server.core.CommandReceiver;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents a server in a cluster.
 * 
 * When a BRIRODOR data-server starts up, it
 * creates an instance of this class (using
 * the {@link #startup(Configuration, CommandReceiver.EventHandler)} method) and 
 * registers as a {@link ClusterServerEventListener}.
 * 
 * The {@link ClusterServer} sends a JOIN multicast
 * message which is received by other 
 * {@link ClusterServer}s that are listening on the
 * same multicast port.
 * 
 * After the data-server has finished saving its
 * data it should call the {@link #savingOk(String)} method.
 * 
 * Before shutting down, {@link #prepareShutdown()} makes sure
 * that all other {@link ClusterServer}s are ready.
 * 
 * To decide whether to read existing data or
 * not, the {@link #shouldReadData()} method
 * can be called and returns the status
 * (after joining the cluster).
 */
public class ClusterServer implements MulticastListener 
{
	private final static  Logger LOG = Logger.getLogger(ClusterServer.class);
	
	private static ClusterServer mInstance = null;
	private final static long WAITMILLIS = 500;
	
	/** The event handler which initiates the shutdown */
	private final CommandReceiver.EventHandler mEvtHandler;
	
	/**
	 * Starts the {@link ClusterServer}. All effects are only when
	 * the "ClusterNodes" configuration is non-null.
	 * @throws UnsupportedEncodingException 
	 * @throws UnknownHostException 
	 */
	public static synchronized void startup(final Configuration config, final CommandReceiver.EventHandler handler) 
			throws ConfigurationException, InterruptedException, UnknownHostException, UnsupportedEncodingException
	{
		assert mInstance == null;
		if (config.existsSection()) {
			if (config.getTrimmedValue("ClusterNodes") != null)
				mInstance = new ClusterServer(config, handler);
		}
	}

	/**
	 * Prepares the {@link ClusterServer} to be shut down.
	 * Only valid if {@link ClusterServer} is started.
	 * 
	 * @throws InterruptedException 
	 */
	public static void prepareShutdown() throws InterruptedException
	{
		final ClusterServer instance = getInstance();
		if (instance != null)
			while (instance.allReadyShutdownFirst() == false)
				Thread.sleep(200);
	}
	
	/**
	 * Ends the {@link ClusterServer}
	 */
	public static synchronized void shutdown()
	{
		if (mInstance != null) {
			mInstance.terminate();
			mInstance = null;
		}
	}
	

	/**
	 * Gets the running {@link ClusterServer}. Only valid if
	 * started before.
	 * 
	 * @return The singleton {@link ClusterServer} or null
	 */
	public static synchronized ClusterServer getInstance()
	{
		return mInstance;
	}
	
	// ***** ClassVariables
	private volatile ClusterStatus mStatus = ClusterStatus.NOCLUSTER; 
	private final MulticastReceiver mReceiver;
	private final MulticastSender mSender;
	private final int mNumOfNodes;
	/** The set of all active, not yet shut down nodes */
	private volatile Set<String> mNodes = null;
	private volatile Set<String> mShutdownNodes = null;
	private final ClusterServerEventSupport mEventSupport;
	private final String mHostName;
	private volatile boolean mShouldReadData = true;

	
	// ***** ClassMethods
	
	/**
	 * Private Constructor
	 * @throws UnknownHostException 
	 * @throws UnsupportedEncodingException 
	 */
	private ClusterServer(final Configuration config, final CommandReceiver.EventHandler evtHandler) 
			throws ConfigurationException, InterruptedException, UnknownHostException, UnsupportedEncodingException
	{
		mEvtHandler = evtHandler;
		mNumOfNodes = config.getRequiredIntValue("ClusterNodes");
		mNodes = Collections.synchronizedSet(new HashSet<String>());
		mReceiver = new MulticastReceiver(config, this);
		mSender = new MulticastSender(config);
		mHostName = InetAddress.getLocalHost().getCanonicalHostName() + ":" + config.getRequiredValue("SenderPort");
		mEventSupport = new ClusterServerEventSupport();
		
		// start the receiver thread
		new Thread(mReceiver).start();
		
		mStatus = ClusterStatus.STARTUP;
		sendJoinCommand(true);
	}

	/**
	 * 
	 * @return status
	 */
	public ClusterStatus getStatus()
	{
		return mStatus;
	}

	/**
	 * 
	 * @return numberOfNodes
	 */
	public int getNumberOfNodes()
	{
		return mNumOfNodes;
	}

	
	/**
	 * Returns whether we should read the stored stuff.
	 * This can be evaluated first after the JOIN-message 
	 * was successfully sent.
	 * 
	 * @return true if it should be read, else false
	 */
	public boolean shouldReadData()
	{
		return mShouldReadData;
	}
	
	/**
	 * Send the save ok command including information about
	 * other data the server should persist.
	 * 
	 * @param data Any data other the server wants to persist
	 */
	public void savingOk(final String data)
	{
		try {
			sendSavingOkCommand(data);
		} catch (UnsupportedEncodingException e) {
			LOG.log(LogCode.DBG_ERROR, "UnsupportedEncodingException caught while sendig saving ok: "+SysTool.getMessageOrStackTrace(e));
		}
	}

	/**
	 * Checks whether all nodes have answered the SHUTDOWNFIRST message;
	 * if not, the message is sent again.
	 * 
	 * @return true if not shutting down or all nodes are ready, else false
	 */
	public boolean allReadyShutdownFirst()
	{
		if (mStatus == ClusterStatus.SHUTDOWN) {			
			if (mShutdownNodes.size() < mNodes.size()) {
				sendShutdownFirstCommand();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Registers a {@link ClusterServerEventListener}
	 * 
	 * @param listener
	 */
	public void registerEventListener(final ClusterServerEventListener listener)
	{
		mEventSupport.add(listener);
	}
	
	/**
	 * Unregisters an {@link ClusterServerEventListener}
	 * 
	 * @param listener
	 */
	public void unregisterEventListener(final ClusterServerEventListener listener)
	{
		mEventSupport.remove(listener);
	}
	
	
	// ***** MulticastListener methods
	/**
	 * Called when data was read from the multicast group.
	 * Invalid data is ignored.
	 * 
	 * @param data
	 */
	@Override
	public void handleProtocolData(final PayloadData data)
	{
		if ((data == null) || (data.isValid() == false)) {
			return;
		}
		LOG.log(LogCode.DBG_DEBUG, "received data: " + data.toString() + "  nodes= " + mNodes.size() + "/" + mNumOfNodes );
		
		// handle command
		switch (data.getCmd()) {
		case CMD_JOIN:
			try {
				if (mStatus != ClusterStatus.SHUTDOWN) {
					final ClusterStatus otherStatus = getOperatingStatus(data.getDataAsString());
					if ((mStatus == ClusterStatus.STARTUP) && (otherStatus == ClusterStatus.OPERATING)) {
						// another server is already OPERATING - do not overwrite existing data
						LOG.log(LogCode.DBG_DEBUG, "setting 'mShouldReadData' to FALSE");
						mShouldReadData = false;
					}
					if (mNodes.size() < mNumOfNodes) {
						addNode(mNodes, data);
						if (!data.getHost().equalsIgnoreCase(mHostName)) {
							sendJoinCommand(true);
						}
					} else {
						if (mStatus != ClusterStatus.OPERATING) {
							// if all instances of the data-server are listening we may start operating
							mStatus = ClusterStatus.OPERATING;
							LOG.log(LogCode.DBG_DEBUG, "setting status to "+mStatus);
						} 
						if (otherStatus == ClusterStatus.STARTUP) {
							// try to catch up other data-server
							sendJoinCommand(true);
						}
					}
				}
			} catch (UnsupportedEncodingException e) {
				LOG.log(LogCode.DBG_ERROR, "UnsupportedEncodingException caught while handling CMD_JOIN: "+SysTool.getMessageOrStackTrace(e));
			}
			break;
		case CMD_LEAVE:
			// a LEAVE carries no data; the node is known by its sending host, as added on JOIN
			mNodes.remove(data.getHost());
			break;
		case CMD_SAVE:
			if (mStatus != ClusterStatus.SHUTDOWN) {
				try {
					sendSavingAcceptedCommand();
					mEventSupport.fireEvent(ClusterServerEvent.SAVEDATA, null);
				} catch (Exception e) {
					LOG.log(LogCode.DBG_ERROR, e.getClass().getName()+" caught while handling CMD_SAVE: "+SysTool.getMessageOrStackTrace(e));
				}
			}
			break;
		case CMD_SAVEACCEPTED:
			break;
		case CMD_SAVEOK:
			break;
		case CMD_SHUTDOWN:
			if (mStatus != ClusterStatus.SHUTDOWN) {
				// cluster may immediately switch to shutdown-mode (no more nodes are to be expected)
				mNodes.clear();
				mShutdownNodes = Collections.synchronizedSet(new HashSet<String>());
				mStatus = ClusterStatus.SHUTDOWN;
				sendShutdownAcceptedCommand();
				new Thread() {
					@Override
					public void run() 
					{
						mEvtHandler.onCommandReceived(Command.STOP_SERVER.getName());
					}
				}.start();
			}
			break;
		case CMD_SHUTDOWNACCEPTED:
			if (mStatus == ClusterStatus.SHUTDOWN)
				addNode(mNodes, data);
			break;
		case CMD_SHUTDOWNFIRST:
			if (mStatus == ClusterStatus.SHUTDOWN)
				addNode(mShutdownNodes, data);
			break;
		default:
			// this should not be invoked
		}
	}
	
	
	/**
	 * Ends the {@link ClusterServer}
	 */
	private void terminate()
	{
		LOG.log(LogCode.DBG_DEBUG, "terminating ClusterServer for '"+mHostName+"'");
		if (mStatus == ClusterStatus.SHUTDOWN) {
			sendShutdownOkCommand();
		} else {
			sendLeaveCommand();
		}
		if (mNodes != null)
			mNodes.clear();
		if (mShutdownNodes != null)
			mShutdownNodes.clear();
		mEventSupport.clear();
		mReceiver.finish();
	}
	
	
	/**
	 * Adds the sending host of the data to the given node set.
	 * 
	 * @param nodeset
	 * @param data
	 */
	private synchronized void addNode(final Set<String> nodeset, final PayloadData data) 
	{
		if (data.getHost() != null)
			nodeset.add(data.getHost());
	}

	
	// ***** Send commands

	/**
	 * sends the JOIN-data
	 * @param wait when true then wait before sending, else do not wait
	 * @throws UnsupportedEncodingException 
	 */
	private synchronized void sendJoinCommand(final boolean wait) throws UnsupportedEncodingException
	{
		LOG.log(LogCode.DBG_DEBUG, "sending CMD_JOIN with status="+mStatus);
		startSender(new PayloadData(ProtocolCommand.CMD_JOIN, mHostName, mStatus.getStatus().getBytes(Protocol.getCharset())), wait);
	}
	
	/**
	 * sends the LEAVE-data
	 */
	private synchronized void sendLeaveCommand()
	{
		LOG.log(LogCode.DBG_DEBUG, "sending CMD_LEAVE");
		startSender(new PayloadData(ProtocolCommand.CMD_LEAVE, mHostName, (byte[])null), false);
	}
	
	/**
	 * sends the SAVEACCEPTED-data
	 */
	private synchronized void sendSavingAcceptedCommand()
	{
		LOG.log(LogCode.DBG_DEBUG, "sending CMD_SAVEACCEPTED");
		startSender(new PayloadData(ProtocolCommand.CMD_SAVEACCEPTED, mHostName, (byte[])null), false);
	}

	/**
	 * sends the SAVEOK-data
	 * @throws UnsupportedEncodingException 
	 */
	private synchronized void sendSavingOkCommand(final String data) throws UnsupportedEncodingException
	{
		LOG.log(LogCode.DBG_DEBUG, "sending CMD_SAVEOK");
		final StringBuilder builder = new StringBuilder();
		if (data != null)
			builder.append(data).append(Protocol.getFieldSep());
		builder.append(mEventSupport.size());
		startSender(new PayloadData(ProtocolCommand.CMD_SAVEOK, mHostName, builder.toString().getBytes(Protocol.getCharset())), false);
	}

	/**
	 * sends the SHUTDOWNACCEPTED-data
	 */
	private synchronized void sendShutdownAcceptedCommand()
	{
		LOG.log(LogCode.DBG_DEBUG, "sending CMD_SHUTDOWNACCEPTED");
		startSender(new PayloadData(ProtocolCommand.CMD_SHUTDOWNACCEPTED, mHostName, (byte[])null), false);
	}

	/**
	 * sends the SHUTDOWNFIRST-data
	 */
	private synchronized void sendShutdownFirstCommand()
	{
		LOG.log(LogCode.DBG_DEBUG, "sending CMD_SHUTDOWNFIRST");
		startSender(new PayloadData(ProtocolCommand.CMD_SHUTDOWNFIRST, mHostName, (byte[])null), true);
	}

	/**
	 * sends the SHUTDOWNOK-data
	 */
	private synchronized void sendShutdownOkCommand()
	{
		LOG.log(LogCode.DBG_DEBUG, "sending CMD_SHUTDOWNOK");
		startSender(new PayloadData(ProtocolCommand.CMD_SHUTDOWNOK, mHostName, (byte[])null), false);
	}
	
	
	/**
	 * Add the command to the multicast sender and start
	 * it after waiting for a certain amount of time.
	 * 
	 * @param data
	 * @param wait when true then wait before sending, else do not wait
	 */
	private void startSender(final PayloadData data, final boolean wait)
	{
		mSender.addData(data);
		if (mSender.isRunning() == false) {
			mSender.setWaitTime(wait ? WAITMILLIS : 0);
			new Thread(mSender).start();
		}
	}

	
	/**
	 * Return CMD-status of a JOIN
	 * @param text
	 * @return status
	 */
	private ClusterStatus getOperatingStatus(final String text) 
	{
		return ClusterStatus.valueOfStatus(text);
	}
}
