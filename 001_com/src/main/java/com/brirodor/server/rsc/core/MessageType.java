package com.brirodor.server.rsc.core;

/**
 * Kinds of messages collected for the response of a request.
 */
public enum MessageType {
	INFO,
	WARNING,
	ERROR,
	FATAL,
	DEBUG
}
