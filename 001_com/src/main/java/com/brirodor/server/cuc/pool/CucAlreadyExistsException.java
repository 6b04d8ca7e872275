/*
 * Checked exception that carries, besides its message, the revision string of a calculation model
 * that already exists.
 */
package com.brirodor.server.cuc.pool;

public class CucAlreadyExistsException extends Exception {

    private final String mCucRevision;

    CucAlreadyExistsException(final String message,final String cucRevision) {
        super(message);
        mCucRevision = cucRevision;
    }

	public String getCucRevision() {
		return mCucRevision;
	}
}
