package com.brirodor.shared.classloader;

/**
 * Thrown when a class access is not allowed by a SandboxClassLoader.
 */
public class ClassNotAllowedException extends ClassNotFoundException 
{
	/**
	 * As a ClassNotFoundException, a rejected class reaches callers of loadClass like a missing
	 * one.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Constructs a ClassNotAllowedException with the specified detail message.
	 * @param message the detail message, may be null.
	 */
	public ClassNotAllowedException(final String message) {
		super(message);
	}
}
