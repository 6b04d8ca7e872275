/*
 * Checked plugin failure; AbstractPlugin.handleError throws it with the prefixed error message
 * when AbortOnError holds.
 */
package com.brirodor.server.plugin.core;

public class CheckedPluginException extends Exception {
	public CheckedPluginException(String msg) {
		super(msg);
	}
}
