package com.brirodor.server.cluster;

import com.elsatra.common.SysTool;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Creates a receiver on the socket specified by the IP/port.
 * Multicast packets are received from the address
 * specified in the configuration and sent to the {@link MulticastListener}.
 * 
 */
public class MulticastReceiver implements Runnable 
{
	private final static  Logger LOG = Logger.getLogger(MulticastReceiver.class);
	
	private static final int DEF_MULTICAST_TTL = 2;

	/** The listener that should receive the data */
	private MulticastListener mListener = null;

	/** The socked used to listen */
	private MulticastSocket mSocket = null;
	/** The multicast address which should listen ... */
	private InetAddress mMcAddr = null;
	/** ... and sent messages to */
	private int mMcPort;
	/** The TTL of the Multicast Socket */
	private int mMcTTL = DEF_MULTICAST_TTL;
	/** true if receiver should be stopped */
	private volatile boolean mFinished = false;

	
	
	/**
	 * Default constructor. Reads the multicast address, port and
	 * TTL from the configuration. The TTL of the multicast packets
	 * defaults to a default value.
	 * 
	 * @param config
	 * @param listener
	 * @throws ConfigurationException
	 */
	public MulticastReceiver(final Configuration config, final MulticastListener listener) throws ConfigurationException
	{
		this(config.getTrimmedRequiredValue("MulticastAddr"), config.getRequiredIntValue("MulticastPort"), 
				config.getValue("MulticastTTL", DEF_MULTICAST_TTL), listener);
	}
	

	/**
	 * Extended constructor. Uses the multicast-group 
	 * specified by the host, port and TTL parameters. 
	 * 
	 * @param addr
	 * @param port
	 * @param TTL
	 * @param listener
	 */
	public MulticastReceiver(final String addr, final int port, final int TTL, final MulticastListener listener) throws ConfigurationException
	{
		try {
			mMcAddr = InetAddress.getByName(addr);
		} catch (UnknownHostException e) {
			throw new ConfigurationException("MultiCastConnector(): UnknownHostException caught for address '"+addr+"'");
		}
		mMcPort = port;
		mMcTTL = TTL;
		mListener = listener;
	}
	
	
	// ***** interface methods
	
	/**
	 * Creates the socket and starts the listener. This method blocks until 
	 * {@link #finish()} is called.
	 */
	@Override
	public void run() 
	{
		try {
			mSocket = new MulticastSocket(mMcPort);
			mSocket.setReuseAddress(true);
			mSocket.setSoTimeout(Protocol.getReceiveTO());
			mSocket.setTimeToLive(mMcTTL);
			mSocket.joinGroup(mMcAddr);

			// receive packets
			final byte[] buf = new byte[Protocol.getMaxSize()];
			while (mFinished == false) {
				
				final DatagramPacket pack = new DatagramPacket(buf, buf.length);
				try {
					mSocket.receive(pack);
					if (mListener != null)
						if ((pack.getData() != null) && (pack.getLength() > 0))
							mListener.handleProtocolData(Protocol.extractPayload(pack.getAddress().getCanonicalHostName() + ":" + pack.getPort(), pack.getData(), pack.getLength()));
				} catch (SocketTimeoutException e) {
					// this is to test if we should finish
				} catch (IOException e) {
					LOG.log(LogCode.DBG_ERROR, "IOException caught during listening for multicast messages: "+SysTool.getMessageOrStackTrace(e));
				} catch (Exception e) {
					LOG.log(LogCode.DBG_ERROR, e.getClass().getName()+" caught during listening for multicast messages: "+SysTool.getMessageOrStackTrace(e));
				}
			}
		} catch (IOException e) {
			if (mSocket != null)
				mSocket.close();
			mSocket = null;
			LOG.log(LogCode.DBG_ERROR, "connect(): IOException caught during multicast connect: "+SysTool.getMessageOrStackTrace(e));
		}

		if (mSocket != null) {
			try {
				mSocket.leaveGroup(mMcAddr);
			} catch (IOException e) {
				LOG.log(LogCode.DBG_ERROR, "IOException caught during leaving multicast group: "+SysTool.getMessageOrStackTrace(e));
			}
			mSocket.close();
			mSocket = null;
		}
	}

	
	
	/**
	 * This stops the receiver thread
	 */
	public void finish()
	{
		mFinished = true;
	}
}
