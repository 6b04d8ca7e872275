package com.brirodor.server.logging;

import java.io.Serializable;

/**
 * All modules of BriroDor have to implement this interface. It provides the
 * methods to return the IDs of the modules and their descriptions.
 *
 */
public interface LogModule extends Serializable {
	/**
	 * The length of an LogModule ID. The length affects the complete length of
	 * an MsgIdentifier of LogMessage.
	 */
	int LOGMODULE_LEN = 3;

	/**
	 * Returns the ID of the module.
	 *
	 * @return The ID.
	 */
	String getName();

	/**
	 * Returns the description of the logging module.
	 *
	 * @return The description.
	 */
	String getDescription();
}
