package com.elsatra.accessControl;

import com.elsatra.common.SysTool;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * Klasse zur Überprüfung, ob eine Netzwerkverbindung akzeptiert werden kann.<br>
 * Ein AccessControl enhält eine Liste von IP-Adressen oder Hostnamen, die akzeptiert werden.
 * Zusätzlich können Ausdrücke mit dem Zeichen * benutzt werden, wobei die cidr-Notation nicht
 * untersützt wird.
 * Ein AccessControl wird unveränderlich (immutable) erzeugt.
 * <br><br>
 * Beispielausdrücke:<br>
 * <pre>
 *   10.*.*.*
 *   127.0.0.1
 *   *.*.*.*
 * </pre>
 */
public class AccessControl {
	private final Set<String> mHostList;

	public static AccessControl valueOf(String... hosts) {
		return hosts == null || hosts.length <= 0 ? null : new AccessControl(hosts);
	}

	private AccessControl(String[] hosts) {	mHostList = new TreeSet<>(Arrays.asList(hosts)); }

	public boolean check(Socket socket) {	return check(socket.getInetAddress()); }

	public boolean check(String host) {
		if (host == null)
			return false;
		if (mHostList.contains(host))
			return true;

		try {
			return check(InetAddress.getByName(host));
		} catch (UnknownHostException e) {
			return false;
		}
	}

	private boolean check(InetAddress host)	{
		if (host == null)
			return false;

		String address = host.getHostName();
		if (mHostList.contains(address))
			return true;

		address = host.getHostAddress();
		if (mHostList.contains(address))
			return true;

		String[] adr = getIpAddress(host.getAddress());
		for (int i = adr.length - 1; i >= 0; i--)   {
			adr[i] = "*";
			address = SysTool.toString(adr, ".");
			if (mHostList.contains(address))
				return true;
		}
		return false;
	}

	private static String[] getIpAddress(byte[] adr) {
		String[] adrString = new String[adr.length];
		for (int i = 0; i < adr.length; i++)
		{
			byte b = adr[i];
			int k = 0;
			if (b < 0)
				k = 256 + (int) b;
			else
				k = (int) b;

			adrString[i] = String.valueOf(k);
		}

		return adrString;
	}
}
