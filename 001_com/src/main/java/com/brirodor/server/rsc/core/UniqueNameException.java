package com.brirodor.server.rsc.core;

/**
 * Thrown when a table entry is added with a name that already exists.
 */
public class UniqueNameException extends MessageException {

	private static final long serialVersionUID = 1L;

	public UniqueNameException() {
		super("name is not unique");
	}

}
