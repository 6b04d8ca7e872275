package com.brirodor.server.api;

/**
 * {@code Logger}
 *
 */
public interface Logger {
	
	/**
	 * Logs a {@code FATAL} message.
	 * 
	 * @param msg the message to be logged.
	 * @param cause the cause of the failure.
	 */
	public void fatal(String msg, Throwable cause);
	
	/**
	 * Logs a {@code FATAL} message.
	 * 
	 * @param msgId the message ID to be logged.
	 * @param msg the message to be logged.
	 * @param cause the cause of the failure.
	 */
	public void fatal(int msgId, String msg, Throwable cause);
	
	/**
	 * Logs an {@code ERROR} message.
	 * 
	 * @param msg the message to be logged.
	 */
	public void error(String msg);
	
	/**
	 * Logs an {@code ERROR} message.
	 * 
	 * @param msgId the message ID to be logged.
	 * @param msg the message to be logged.
	 */
	public void error(int msgId, String msg);
	
	/**
	 * Logs a {@code WARN} message.
	 * 
	 * @param msg the message to be logged.
	 */
	public void warn(String msg);
	
	/**
	 * Logs a {@code WARN} message.
	 * 
	 * @param msgId the message ID to be logged.
	 * @param msg the message to be logged.
	 */
	public void warn(int msgId, String msg);
	
	/**
	 * Logs an {@code INFO} message.
	 * 
	 * @param msg the message to be logged.
	 */
	public void info(String msg);
	
	/**
	 * Logs an {@code INFO} message.
	 * 
	 * @param msgId the message ID to be logged.
	 * @param msg the message to be logged.
	 */
	public void info(int msgId, String msg);
	
	/**
	 * Logs a {@code DEBUG} message.
	 *
	 * @param msg the message to be logged.
	 */
	public void debug(String msg);
	
	/**
	 * Logs a {@code DEBUG} message.
	 *
	 * @param msgId the message ID to be logged.
	 * @param msg the message to be logged.
	 */
	public void debug(int msgId, String msg);
	
	/**
	 * Logs a {@code TRACE} message.
	 * 
	 * @param msg the message to be logged.
	 */
	public void trace(String msg);
	
	/**
	 * Logs a {@code TRACE} message.
	 * 
	 * @param msgId the message ID to be logged.
	 * @param msg the message to be logged.
	 */
	public void trace(int msgId, String msg);
}
