/*
 * Settings for one JMS connection: the name keys the connection pool, the reconnect interval
 * counts seconds, and zero reconnect attempts means retrying without limit.
 */
package com.brirodor.server.jms;

public interface JmsConnectionConfiguration {
	public String getName();
	public String getInitialContextFactory();
	public String getProviderUrl();
	public String getConnectionFactoryBindingName();
	public String getUser();
	public String getPassword();
	public boolean isReconnectEnabled();
	public int getReconnectInterval();
	public int getReconnectAttempts();
}
