/*
 * Maps each administrative command to the exact text a client sends, so that valueOfName can turn
 * a received string back into its constant.
 */
package com.brirodor.server.core;

/**
 * Class representing administrative commands
 *
 */
public enum Command {
	STOP_SERVER("Stop"),
	RELOAD_LOG4J_PROPERTIES("ReloadLog4jProperties"),
	RELOAD_PROJECT_CONFIG("ReloadProjectConfig"),
	SERVICE_CONTROLLER("ServiceController"),
	LOGGING_CONFIG("LoggingConfig"),
	PERFORMANCE_MONITOR("PerformanceMonitor");

	private final String mName;

	Command( String name ) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
	
	/**
	 * Matching is exact and case-sensitive, e.g. "Stop" gives STOP_SERVER but "stop" does not;
	 * unknown or null names give null.
	 */
	public static Command valueOfName( String commandName ) {
		for( Command cmd : Command.values() ) {
			if( cmd.mName.equals(commandName ) ) {
				return cmd;
			}
		}
		return null;
	}

}
