package com.brirodor.server.core;

/**
 * Exception indicating that a required variable could not be found in the transaction.
 * 
 */
public class RequiredVariableNotFoundException extends Exception {

	public RequiredVariableNotFoundException( String message ) {
		super( message );
	}
}
