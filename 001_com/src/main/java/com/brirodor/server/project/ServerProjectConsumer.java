package com.brirodor.server.project;

/**
 * Interface for classes that consume ServerProjects.
 */
public interface ServerProjectConsumer {
	/**
	 * Returns the model ServerProject that consumers work from.
	 */
	public ServerProject getStaticServerProjectModel();
}
