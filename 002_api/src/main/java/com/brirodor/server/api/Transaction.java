package com.brirodor.server.api;

import java.util.Set;

/**
 * {@code Transaction}
 *
 */
public interface Transaction {
	
	/**
	 * Gets a value from the context.
	 * 
	 * @param name the stored value's name.
	 * @return The value stored under the specified name or null if no value 
	 * is associated with the given name.
	 */
	public String get(String name);
	
	/**
	 * Stores a value onto the context.
	 * 
	 * @param name the value's name under which to store the value.
	 * @param value the value to be stored.
	 */
	public void set(String name, String value);
	
	/**
	 * Removes a value from the context.
	 * 
	 * @param name the value's name.
	 * @return The removed value (or null if there was no value stored with the 
	 * specified name).
	 */
	public String remove(String name);
	
	/**
	 * Gets all value names within this context.
	 * 
	 * @return A set of all value names within this context.
	 */
	public Set<String> getNames();
}
