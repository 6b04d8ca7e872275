package com.elsatra.common;

/**
 * Benutzerdefinierte Exception zum Laden von Klassen.
 */
public class ClassLoadException extends Exception {
	public ClassLoadException(String message) { super(message); }
}
