/*
 * Checked exception that carries only a message, with no cause or other state.
 */
package com.brirodor.server.plugin.core;

public class BadPluginException extends Exception {
	public BadPluginException(String msg) {
		super(msg);
	}
}
