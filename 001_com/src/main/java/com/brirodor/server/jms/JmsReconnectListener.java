/*
 * Callback through which the connection tells senders it was lost or restored.
 */
package com.brirodor.server.jms;

public interface JmsReconnectListener {

  public void onReconnect(final boolean reconnect) throws JmsException, InterruptedException;

}
