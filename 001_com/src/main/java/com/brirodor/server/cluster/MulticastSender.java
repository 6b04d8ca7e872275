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
import java.net.UnknownHostException;
import java.util.Deque;
import java.util.LinkedList;

/**
 * Creates a sender and puts messages to the socket specified by the 
 * given IP/port.
 * Multicast packets are sent to the address specified in the configuration.
 * 
 * All datas are put in a queue and send if possible.
 * 
 */
public class MulticastSender implements Runnable
{
	private final static  Logger LOG = Logger.getLogger(MulticastSender.class);

	/** The default time to live */
	public static final int DEFAULT_TTL = 2;

	/** The multicast address which should listen ... */
	private InetAddress mMcAddr = null;
	/** ... and sent messages to */
	private int mMcPort;
	/** The port to sent messages from */
	private int mPort;
	/** The TTL of the Multicast Socket */
	private int mMcTTL = DEFAULT_TTL;
	/** A queue to hold the data */
	private final Deque<PayloadData> mQueue;
	/** Is the sender thread running */
	private volatile boolean mIsRunning = false;
	/** The time to wait before sending the queued messages */
	private volatile long mWaitTime = 0;

	
	/**
	 * Default constructor. Reads the multicast address, port, TTL
	 * and sender port from the configuration. The TTL of the
	 * multicast packets defaults to a default value.
	 * 
	 * @param config
	 * @throws ConfigurationException
	 */
	public MulticastSender(final Configuration config) throws ConfigurationException
	{
		this(config.getTrimmedRequiredValue("MulticastAddr"), config.getRequiredIntValue("MulticastPort"), 
				config.getValue("MulticastTTL", DEFAULT_TTL), config.getRequiredIntValue("SenderPort"));
	}

	
	/**
	 * Extended constructor. Uses the multicast-group 
	 * specified by the host, port and TTL parameters. 
	 * 
	 * @param addr
	 * @param port
	 * @param TTL
	 * @param srcport
	 */
	public MulticastSender(final String addr, final int port, final int TTL, final int srcport) throws ConfigurationException
	{
		try {
			mMcAddr = InetAddress.getByName(addr);
		} catch (UnknownHostException e) {
			throw new ConfigurationException("MultiCastConnector(): UnknownHostException caught for address '"+addr+"'");
		}
		mMcPort = port;
		mPort = srcport;
		mMcTTL = TTL;
		mQueue = new LinkedList<PayloadData>();
	}

	
	/**
	 * This adds data to the queue if not already present.
	 * 
	 * @param data
	 */
	public void addData(final PayloadData data) 
	{
		synchronized (mQueue) {
			if (mQueue.contains(data) == false)
				mQueue.offerFirst(data);
		}
	}

	
	/**
	 * 
	 * @param milliseconds
	 */
	public void setWaitTime(final long milliseconds)
	{
		mWaitTime = milliseconds;
	}
	
	/**
	 * 
	 * @return true if sender thread is running
	 */
	public boolean isRunning()
	{
		return mIsRunning;
	}

	
	/**
	 * This sends all the entries in the queue
	 * and removes them upon sending.
	 * When the queue is empty, the thread ends.
	 */
	@Override
	public void run() 
	{
		mIsRunning = true;
		if (mWaitTime != 0)
			try {
				Thread.sleep(mWaitTime);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		
		while (mQueue.isEmpty() == false) {
			PayloadData data;
			synchronized (mQueue) {
				data = mQueue.pollLast();
			}
			if ((data != null) && data.isValid()) {
				try {
					final MulticastSocket socket = new MulticastSocket(mPort);
					try {
					socket.setTimeToLive(mMcTTL);
	
					final byte[] sendData = Protocol.createPayload(data.getCmd(), data.getData());
					final DatagramPacket packet = new DatagramPacket(sendData, sendData.length, mMcAddr, mMcPort);
					socket.send(packet);
					} finally {
						socket.close();
					}
				} catch (IOException e) {
					LOG.log(LogCode.DBG_ERROR, "IOException caught while sending "+data+": "+SysTool.getMessageOrStackTrace(e));
				} catch (Exception e) {
					LOG.log(LogCode.DBG_ERROR, "Exception caught while sending "+data+": "+SysTool.getMessageOrStackTrace(e));
				}
        	}
		}
		mWaitTime = 0;
		mIsRunning = false;
	}
}
