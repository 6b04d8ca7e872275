package com.elsatra.common;

import java.io.IOException;

/**
 * Benutzerdefinierte Exception für das Ermittlen oder Benutzen von Dateien.
 */
public class FileManagementException extends IOException {
	public FileManagementException(String msg) {
		super(msg);
	}

	public FileManagementException(String msg, Throwable cause) {
		super(msg + " - " + cause);
	}

	public FileManagementException(Throwable cause) {
		super(cause.getLocalizedMessage());
	}
}
