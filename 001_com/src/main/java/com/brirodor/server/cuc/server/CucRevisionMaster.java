/*
 * Runs a server thread that accepts slave connections and gives each new slave the current
 * revisions whose status is in a configured set. It then pushes every later add, update or remove
 * event from CucRevisionService to all connected slaves. A single instance is managed through
 * startup, getInstance and shutdown, and a port of 0 leaves it unstarted. Connected slaves live in
 * mClients, and the Terminator callback removes each one once its thread ends.
 */
package com.brirodor.server.cuc.server;

import com.elsatra.common.SysTool;
import com.elsatra.profile.Profile;
import com.elsatra.terminatable.Terminatable;
import com.elsatra.terminatable.Terminator;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.revision.CucRevision;
import com.brirodor.server.cuc.revision.CucRevisionEvent;
import com.brirodor.server.cuc.revision.CucRevisionEventListener;
import com.brirodor.server.cuc.revision.CucRevisionService;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;
import com.brirodor.shared.configuration.Configuration;
import com.brirodor.shared.configuration.ConfigurationException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CucRevisionMaster extends Thread implements CucRevisionEventListener {
	
	private static final Logger LOG = Logger.getLogger(CucRevisionMaster.class);
	
	private static final int DEF_PORT = 0;
	
	private static CucRevisionMaster mInstance = null;
	public synchronized static void startup(Profile pProfile) throws ConfigurationException {
		// Startup must not run twice without a shutdown in between. The default port 0 starts
		// nothing and leaves getInstance returning null; only a positive port opens the server.
		assert mInstance == null;
		
		Configuration vConfiguration = Configuration.valueOf(pProfile, 
				CucRevisionMaster.class.getSimpleName());
		int port = vConfiguration.getValue("Port", DEF_PORT);
		
		if (port < 0) {
			throw new ConfigurationException(
				"invalid " + vConfiguration.getParameter("Port") + ": " + port);
		}
		else if (port > 0) {
			mInstance = new CucRevisionMaster(vConfiguration, port);
			mInstance.start();
			LOG.log(LogCode.SRV_0094, port);
		}
	}
	public synchronized static CucRevisionMaster getInstance() {
		return mInstance;
	}
	public synchronized static void shutdown() {
		if (mInstance != null) {
			mInstance.terminate();
			mInstance = null;
		}
	}
	
	private final List<CucRevisionMasterClient> mClients = 
		new ArrayList<CucRevisionMasterClient>();
	
	/**
	 * Called when a client thread ends, so finished slaves drop out of the list that events are
	 * sent to.
	 */
	private final Terminator mTerminator = new Terminator(){
		
		@Override
		public void noLongerTerminatable(Terminatable pTerminatable) {
			super.noLongerTerminatable(pTerminatable);
			synchronized (mClients) {
				mClients.remove(pTerminatable);
			}
		}
		
	};
	
	private final ServerSocket mServerSocket;
	private final Set<Status> mStatusSet;
	private final InetAddress mBindAddress;
	
	private CucRevisionMaster(Configuration pConfiguration, int pPort) throws ConfigurationException {
		super(CucRevisionMaster.class.getSimpleName());
		
		String vBindAddress = pConfiguration.getTrimmedValue("BindAddress");
		try {
			// With no BindAddress configured the socket binds to all local addresses; 50 is the
			// accept backlog.
			mBindAddress = vBindAddress == null ? null : InetAddress.getByName(vBindAddress);
			mServerSocket = new ServerSocket(pPort, 50, mBindAddress);
		}
		catch (UnknownHostException e) {
			throw new ConfigurationException("unknown or invalid " + 
				pConfiguration.getParameter("BindAddress") + ": " + vBindAddress);
		}
		catch (IOException e) {
			throw new ConfigurationException("could not start cuc revision master: " +
				SysTool.getMessageOrStackTrace(e));
		}
		// An empty Status list means every status is forwarded. Each value is upper-cased and
		// matched to a constant name, so "deleted" selects DELETED; any unknown value fails
		// startup.
		String[] vStatus = pConfiguration.getTrimmedCsvValues("Status");
		int vSize = vStatus.length;
		if (vSize != 0) {
			mStatusSet = new HashSet<Status>(vSize, 1.0f);
			for (String vS : vStatus) {
				try {
					mStatusSet.add(Status.valueOf(vS.toUpperCase()));
				}
				catch (IllegalArgumentException e) {
					throw new ConfigurationException("invalid " +
						pConfiguration.getParameter("Status") + 
						": unknown value '" + vS + "'");
				}
			}
		}
		else {
			mStatusSet = new HashSet<Status>(Arrays.asList(Status.values()));
		}
	}
	
	@Override
	public void run() {
		// register for incoming cuc revision events
		CucRevisionService.getInstance().addEventListener(this);
		try {
			while (true) {
				// Accept fails with a SocketException once terminate closes the socket, which ends
				// this loop.
				Socket vSocket = mServerSocket.accept();
				String vRemoteSocketAddrStr = vSocket.getInetAddress() + ":" + vSocket.getPort();
				LOG.log(LogCode.SRV_0091, vRemoteSocketAddrStr);
				try {
					CucRevisionMasterClient vClient = new CucRevisionMasterClient(vRemoteSocketAddrStr, vSocket, mTerminator);
					// send all status specific revisions to the connected slave
					// The service lock, taken in the order the events take it, keeps revision
					// events from passing between the snapshot and the registration.
					CucRevision[] vCurrentRevisions;
					CucRevisionService vService = CucRevisionService.getInstance();
					synchronized (vService) {
						vCurrentRevisions = vService.getAllRevisions(mStatusSet);
						vClient.sendCucRevisions(vCurrentRevisions);
						vClient.start();
						synchronized (mClients) {
							mClients.add(vClient);
						}
					}
					LOG.log(LogCode.SRV_0092, vCurrentRevisions.length, vRemoteSocketAddrStr);
				}
				catch (IOException e) {
					LOG.log(LogCode.SRV_0093, vRemoteSocketAddrStr, 
						SysTool.getMessageOrStackTrace(e));
					try {
						vSocket.close();
					}
					catch (IOException e2) {
						LOG.log(LogCode.DBG_ERROR, 
							"[CucRevisionMaster] while closing client socket: " + 
							SysTool.getMessageOrStackTrace(e2));
					}
				}
			}
		}
		catch (SocketException e) {
			// interrupted() tells a shutdown apart from a real socket error; only the latter is
			// rethrown.
			if (!interrupted()) {
				throw new RuntimeException(e);
			}
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			// Runs on every exit path, so events stop reaching this master once the accept loop
			// ends.
			CucRevisionService.getInstance().removeEventListener(this);
			try {
				mServerSocket.close();
			}
			catch (IOException e) {
				LOG.log(LogCode.DBG_ERROR, 
					"[CucRevisionMaster] while closing server socket: " + 
					SysTool.getMessageOrStackTrace(e));
			}
		}
	}
	
	private void terminate() {
		// The interrupt comes before closing, so run sees the interrupt flag when accept fails and
		// does not rethrow.
		interrupt();
		try {
			mServerSocket.close();
			join();
		} 
		catch (IOException e) {
			LOG.log(LogCode.DBG_ERROR, "[CucRevisionMaster] while terminating: " +
				SysTool.getMessageOrStackTrace(e));
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		} 
		finally {
			// Client threads are stopped even if closing or joining failed.
			mTerminator.terminateAll();
		} 
	}
	
	@Override
	public void onEvent(CucRevisionEvent pEvent, CucRevision pRevision) {
		// Only the three AFTER_ events are forwarded; any other event is ignored.
		switch (pEvent) {
			case AFTER_ADD: handleCucRevision(pRevision, pEvent); break;
			case AFTER_UPDATE: handleCucRevision(pRevision, pEvent); break;
			case AFTER_REMOVE: handleCucRevision(pRevision, pEvent); break;
			default: break;
		}
	}
	
	private void handleCucRevision(CucRevision pRevision, CucRevisionEvent pEvent) {
		CucRevisionMasterClient[] vClients;
		synchronized (mClients) {
			// The list is copied under its lock and sending happens outside it. Terminating a
			// failed client joins its thread, whose exit takes the mClients lock through the
			// Terminator, and holding that lock here would block it.
			vClients = mClients.toArray(new CucRevisionMasterClient[0]);
		}
		for (CucRevisionMasterClient vClient : vClients) {
			try {
				// A removal, or an added or updated revision whose status is outside the
				// configured set, becomes a delete signal. For example, an update that moves a
				// revision to a status not listed in Status tells slaves to drop it.
				if (pEvent != CucRevisionEvent.AFTER_REMOVE && mStatusSet.contains(pRevision.getStatus())) {
					if (LOG.isDebugEnabled()) {
					LOG.log(LogCode.DBG_DEBUG, 
						"[CucRevisionMaster] sending " + pRevision.getStatus() + " '" + pRevision + 
						"' to " + vClients.length + " slave(s) (" + pEvent + ")");
					}
					vClient.sendCucRevisions(pRevision);
				}
				else {
					if (LOG.isDebugEnabled()) {
					LOG.log(LogCode.DBG_DEBUG, 
						"[CucRevisionMaster] sending delete signal for " + pRevision.getStatus() + " '" + pRevision + 
						"' to " + vClients.length + " slave(s) (" + pEvent + ")");
					}
					vClient.sendDeleteCucRevision(pRevision);
				}
			} 
			catch (IOException e) {
				LOG.log(LogCode.SRV_0095, vClient, SysTool.getMessageOrStackTrace(e));
				vClient.terminate();
			}
		}
	}

}
