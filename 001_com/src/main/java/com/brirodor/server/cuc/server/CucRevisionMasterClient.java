/*
 * Serves one connected slave: its thread only waits for the slave to close the connection, while
 * the master calls the synchronized send methods to push records. Each message is an init string,
 * the records, then an end string. A record carries bytes, name, revision, two nullable TrxData,
 * the status value and the comment. The client registers with the shared Terminator on
 * construction and deregisters when its thread ends.
 */
package com.brirodor.server.cuc.server;

import com.elsatra.common.SysTool;
import com.elsatra.terminatable.Terminatable;
import com.elsatra.terminatable.Terminator;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.TrxData;
import com.brirodor.server.cuc.revision.CucRevision;
import com.brirodor.server.logging.LogCode;
import com.brirodor.server.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

class CucRevisionMasterClient extends Thread implements Terminatable {
	
	private static final Logger LOG = Logger.getLogger(CucRevisionMasterClient.class);

	private static final String INIT_SIGNAL = "init2";
	private static final String END_SIGNAL = "end";
		
	private final String mName;
	private final Socket mSocket;
	private final InputStream mInputStream;
	private final ObjectOutputStream mOutputStream;
	private final Terminator mTerminator;
	
	CucRevisionMasterClient(String pName, Socket pSocket, 
		Terminator pTerminator) throws IOException  
	{
		super(CucRevisionMasterClient.class.getSimpleName() + " (" + pName + ")");
		mName = pName;
		mSocket = pSocket;
		mTerminator = pTerminator;
		mInputStream = mSocket.getInputStream();
		// Creating the ObjectOutputStream writes the stream header to the slave and can throw, in
		// which case the master closes the socket.
		mOutputStream = new ObjectOutputStream(mSocket.getOutputStream());
		mTerminator.terminatable(this);
	}
	
	@Override
	public void run() {
		try {
			// blocks until the slave closes the connection; any input is unexpected
			int vB = mInputStream.read();
			if (vB != -1) {
				LOG.log(LogCode.SRV_0096, mName, vB);
			}
		}
		catch (IOException e) {
			// Suppresses the log when the error comes from terminate closing the socket.
			if (!interrupted()) {
				LOG.log(LogCode.SRV_0097, mName, SysTool.getMessageOrStackTrace(e));
			}
		}
		finally {
			mTerminator.noLongerTerminatable(this);
		}
	}

	@Override
	public void terminate() {
		interrupt();
		try {
			// Closing the socket unblocks the read in run, so join can return.
			mSocket.close();
			join();
		}
		catch (IOException e) {
			LOG.log(LogCode.DBG_ERROR, "[CucRevisionMaster] while terminating cuc revision slave '" + mName + 
				"': " + SysTool.getMessageOrStackTrace(e));
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
	
	synchronized void sendCucRevisions(CucRevision... pRevisions) throws IOException {
		// Synchronized so the initial snapshot and event sends to this slave never interleave. The
		// end signal is written in finally, so the frame is closed even if a record fails; with no
		// revisions only init and end are sent.
		mOutputStream.writeObject(INIT_SIGNAL);
		try {
			for (CucRevision vR : pRevisions) {
				mOutputStream.writeObject(vR.getBytes());
				mOutputStream.writeObject(vR.getName());
				mOutputStream.writeInt(vR.getRevision());
				TrxData.writeExternalNullable(mOutputStream, vR.getLastChange());
				TrxData.writeExternalNullable(mOutputStream, vR.getConfirmed());
				mOutputStream.writeInt(vR.getStatus().getValue());
				mOutputStream.writeObject(vR.getComment());
				// Reset after each record so later writes do not refer back to objects already
				// sent.
				mOutputStream.reset();
			}
		}
		finally {
			mOutputStream.writeObject(END_SIGNAL);
			mOutputStream.flush();
		}
	}
	
	synchronized void sendDeleteCucRevision(CucRevision pRevision) throws IOException {
		mOutputStream.writeObject(INIT_SIGNAL);
		try {
			// A delete uses the same record layout with empty bytes, no trx data, DELETED status
			// and an empty comment; only name and revision identify the target.
			mOutputStream.writeObject(new byte[0]);
			mOutputStream.writeObject(pRevision.getName());
			mOutputStream.writeInt(pRevision.getRevision());
			TrxData.writeExternalNullable(mOutputStream, null);
			TrxData.writeExternalNullable(mOutputStream, null);
			mOutputStream.writeInt(Status.DELETED.getValue());
			mOutputStream.writeObject("");
			mOutputStream.reset();
		}
		finally {
			mOutputStream.writeObject(END_SIGNAL);
			mOutputStream.flush();
		}
	}
	
	@Override
	public String toString() {
		return mName;
	}
	
}
