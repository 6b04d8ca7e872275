/*
 * Works like a plain ServerSocket, but each accepted client is checked against an AccessControl. A
 * rejected connection is closed and reported by an AccessControlException instead of being
 * returned. A null AccessControl lets every client through.
 */
package com.elsatra.accessControl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlException;

/**
 * ServerSocket zum Akzeptieren ausgewählter Host-Verbindungen
 */
public class AccessControlServerSocket extends ServerSocket {
	private final AccessControl mAccessControl;

	public AccessControlServerSocket(int port, AccessControl accessControl) throws IOException {
		super(port);
		this.mAccessControl = accessControl;
	}

	public AccessControlServerSocket(InetAddress adress, int port, AccessControl accessControl)
		throws IOException {
		// A backlog of 50 queued connections, bound only to the given local address.
		super(port, 50, adress);
		this.mAccessControl = accessControl;
	}

	public Socket accept() throws IOException, AccessControlException {
		Socket s = super.accept();
		if (mAccessControl != null && !mAccessControl.check(s))	{
			// The socket is closed before throwing so that a rejected client is not left
			// connected. A failing close is ignored so that the caller sees the access exception.
			try { s.close(); } catch (IOException e) { }
			throw new AccessControlException("Access denied for client "
				+ s.getInetAddress().getHostAddress()
				+ " on port " + s.getLocalPort());
		}
		return s;
	}
}
