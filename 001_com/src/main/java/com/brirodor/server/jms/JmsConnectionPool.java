package com.brirodor.server.jms;

import java.util.HashMap;
import java.util.Map;

/**
 * Pool of shared JMS connections, keyed by connection name.
 */
public class JmsConnectionPool {
	/**
	 * The map of connections.
	 */
	private static Map<String, JmsConnection> mConnectionMap = null;

	public static synchronized void startup() {
		// startup() must run once before getConnection(), and not again without shutdown().
		assert mConnectionMap == null;

		mConnectionMap = new HashMap<String, JmsConnection>();
	}

	public static synchronized void shutdown() {

		// Calling shutdown() twice, or before startup(), does nothing.
		if (mConnectionMap != null) {
			for (JmsConnection jcon : mConnectionMap.values()) {
				jcon.close();
			}
			mConnectionMap.clear();
			mConnectionMap = null;
		}
	}

	/**
	 * Retrieves a JMS connection for the configuration, creating it if not yet pooled.
	 * @param cfg the JMS connection configuration
	 * @param factory the factory used to create a new connection
	 * @return the JMS connection
	 * @throws JmsException if a connection based on the configuration cannot be
	 *         established
	 */
	static synchronized JmsConnection getConnection(JmsConnectionConfiguration cfg, JmsFactory factory) throws JmsException {
		// Keyed by name only: a later configuration with the same name gets the existing
		// connection, whatever its other settings.
		JmsConnection conn = mConnectionMap.get(cfg.getName());
		if (conn == null) {
			conn = new JmsConnection(cfg, factory);
			mConnectionMap.put(cfg.getName(), conn);
		}
		return conn;
	}
}
